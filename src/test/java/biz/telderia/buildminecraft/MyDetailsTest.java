/*
 * Exercises the creation editor against the per-test server, always signed in by @Before. It
 * covers a camera photo for a new item, swiping to and deleting a picture, toggling the moc flag,
 * and a save refused because of a stale version. Most cases open the editor, change something, and
 * save with saveAndWait. They then read the result back from the server through attrOf or the
 * stub's gallery counters.
 */
package biz.telderia.buildminecraft;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.support.v4.content.FileProvider;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;

import java.io.File;
import java.io.OutputStream;
import java.util.HashMap;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/**
 * Native graphics mode gives bitmaps real pixels. The scaling, decode and isRecycled checks below
 * depend on that.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MyDetailsTest {
    @Rule
    public final ServerRule server = new ServerRule();
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void signIn() throws Exception {
        MyCreationTest.signIn(app);
    }

    /**
     * Opens the editor on an existing item and returns only once its picture is shown, so later
     * swipes and saves act on loaded data.
     */
    private MyDetailsActivity open(String id) throws Exception {
        final MyDetailsActivity a = Robolectric.buildActivity(MyDetailsActivity.class,
                new Intent(app, MyDetailsActivity.class).putExtra("id", id)).setup().get();
        final ImageView img = (ImageView) a.findViewById(R.id.img);
        Wait.until("the picture", () -> img.getDrawable() != null);
        return a;
    }

    /**
     * A successful save ends with the activity finishing, so waiting on isFinishing marks the end
     * of the save round trip.
     */
    private static void saveAndWait(final Activity a) throws Exception {
        a.findViewById(R.id.txt_save).performClick();
        Wait.until("the save", a::isFinishing);
    }

    /** Opens an empty editor and plays the camera: a width x height photo goes to the file it was given. */
    private MyDetailsActivity newItemWithPhoto(int width, int height) throws Exception {
        // A camera activity is registered for ACTION_IMAGE_CAPTURE. Without it, no app would
        // resolve the capture intent and the editor would have nothing to start.
        Intent capture = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        ResolveInfo camera = new ResolveInfo();
        camera.activityInfo = new ActivityInfo();
        camera.activityInfo.packageName = "com.example.camera";
        camera.activityInfo.name = "Camera";
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(capture, camera);

        // FileProvider keeps the first test's folders; each test here has folders of its own
        ReflectionHelpers.setStaticField(FileProvider.class, "sCache", new HashMap<>());
        // The editor is opened with new=true, so it has no item id and shows the set-picture
        // button checked below.
        MyDetailsActivity a = Robolectric.buildActivity(MyDetailsActivity.class,
                new Intent(app, MyDetailsActivity.class).putExtra("new", true)).setup().get();
        assertEquals(View.VISIBLE, a.findViewById(R.id.txt_setpic).getVisibility());
        a.findViewById(R.id.txt_setpic).performClick();
        // The editor passes its target file as EXTRA_OUTPUT. The test writes the photo there
        // itself, as a camera app would.
        Intent shot = shadowOf(a).getNextStartedActivityForResult().intent;

        Bitmap photo = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        photo.eraseColor(Color.MAGENTA);
        // The photo is a solid magenta JPEG at quality 90, written through the content resolver to
        // the URI the editor handed out.
        try (OutputStream out = app.getContentResolver().openOutputStream((Uri) shot.getParcelableExtra(MediaStore.EXTRA_OUTPUT))) {
            photo.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        // Delivering RESULT_OK makes the editor read and process the file just written.
        shadowOf(a).receiveResult(shot, Activity.RESULT_OK, null);
        return a;
    }

    @Test
    public void newItemWithCameraPictureSavesAndReopens() throws Exception {
        // The stored copy keeps the aspect ratio at a width of 1000. For example, 1600 x 1200
        // scales by 1000/1600 to 1000 x 750.
        MyDetailsActivity a = newItemWithPhoto(1600, 1200);
        Bitmap stored = BitmapFactory.decodeFile(new File(app.getExternalCacheDir(), "moc_edit/0.jpg").getPath());
        assertEquals(1000, stored.getWidth());
        assertEquals(750, stored.getHeight());

        ((EditText) a.findViewById(R.id.txt_name)).setText("Tower");
        saveAndWait(a);
        assertEquals(a.getString(R.string.mycr_save_ok), ShadowToast.getTextOfLatestToast());
        // The new item is expected to receive id 4 on the server.
        assertEquals("Tower", attrOf(4, "name"));
        assertEquals(1, server.stub.gallery().pictureCount(4));

        MyDetailsActivity again = open("4");
        assertEquals("Tower", ((EditText) again.findViewById(R.id.txt_name)).getText().toString());
    }

    @Test
    public void narrowCameraPictureStaysDrawable() throws Exception {
        // This photo is 800 wide, below the 1000 used above. The shown bitmap must still be usable
        // after the result is handled.
        MyDetailsActivity a = newItemWithPhoto(800, 600);
        ImageView img = (ImageView) a.findViewById(R.id.img);
        assertFalse(((BitmapDrawable) img.getDrawable()).getBitmap().isRecycled());
    }

    /**
     * Fetches one item with the signed-in token and pulls a single attribute from its item_gallery
     * tag. The \b keeps, for example, "name" from matching the end of a longer attribute name.
     */
    private String attrOf(int id, String attr) throws Exception {
        String res = httpclient.executeHttpsPost(app.getString(R.string.url_items), "action=item&item=" + id + "&token="
                + android.preference.PreferenceManager.getDefaultSharedPreferences(app).getString(GalleryAuthActivity.token_key, ""));
        return res.replaceAll(".*<item_gallery [^>]*\\b" + attr + "=\"([^\"]*)\".*", "$1");
    }

    /**
     * Sends a three-event horizontal swipe at y=50 over 20 ms. The MOVE sits halfway, so 300 → 20
     * passes through 160.
     */
    private static void fling(View v, float fromX, float toX) {
        long t = SystemClock.uptimeMillis();
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, fromX, 50, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, (fromX + toX) / 2, 50, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_UP, toX, 50, 0));
    }

    @Test
    public void deletedPictureLeavesTheServerWithOneFewer() throws Exception {
        MyDetailsActivity a = open("2");
        assertEquals("Blue boat", ((EditText) a.findViewById(R.id.txt_name)).getText().toString());
        // A leftward swipe moves from picture 0 to picture 1.
        fling(a.findViewById(R.id.img), 300, 20);        // to the second picture
        assertEquals(1, a.currentPicIndex);

        // The add button opens a popup menu. Its third entry, position 2, deletes the current
        // picture.
        a.findViewById(R.id.btn_add).performClick();
        PopupWindow popup = shadowOf(app).getLatestPopupWindow();
        ListView menu = Screens.find(popup.getContentView(), ListView.class);
        menu.performItemClick(menu.getAdapter().getView(2, null, menu), 2, 2);   // delete
        // Gives the deletion time to take effect before the save reads the picture list.
        Wait.settle(300);

        saveAndWait(a);
        assertEquals(a.getString(R.string.mycr_save_ok), ShadowToast.getTextOfLatestToast());
        assertEquals(1, server.stub.gallery().pictureCount(2));
        // The server counts this save as version 2 of item 2, holding one picture fewer.
        assertEquals(2, server.stub.gallery().version(2));
    }

    @Test
    public void tickingOnlyMocIsSaved() throws Exception {
        // Only the moc checkbox changes. The test checks that the save still goes through and
        // stores moc as "1".
        MyDetailsActivity a = open("2");
        ((CheckBox) a.findViewById(R.id.checkBox)).performClick();
        saveAndWait(a);
        assertEquals(a.getString(R.string.mycr_save_ok), ShadowToast.getTextOfLatestToast());
        assertEquals("1", attrOf(2, "moc"));
    }

    @Test
    public void staleVersionIsRefused() throws Exception {
        MyDetailsActivity a = open("1");
        // The server copy is touched after the editor loaded it, so the version the editor holds
        // no longer matches.
        server.stub.gallery().touch(1);
        ((EditText) a.findViewById(R.id.txt_name)).setText("Red house 2");
        saveAndWait(a);
        // The refusal shows the version-error toast. The name stays "Red house", and the version
        // stays at the 2 reached by touch.
        assertEquals(a.getString(R.string.mycr_v_incorrect), ShadowToast.getTextOfLatestToast());
        assertEquals("Red house", attrOf(1, "name"));
        assertEquals(2, server.stub.gallery().version(1));
    }
}
