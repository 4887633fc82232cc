/*
 * Robolectric tests of MainActivity against ServerRule's stub. They cover the start-up catalogue
 * check that fills the new-items badge, the upgrade config key, refusing permissions, the
 * navigation buttons and the car image's animations. Start-up server work runs off the main
 * thread, so every check that depends on it polls with Wait.until.
 */
package biz.telderia.buildminecraft;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.view.animation.ScaleAnimation;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    @Rule
    public final ServerRule server = new ServerRule();

    @Test
    public void firstResumeShowsNewCatalogueItemsAndVideosButton() throws Exception {
        final MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        final TextView badge = (TextView) a.findViewById(R.id.txt_add);
        Wait.until("the badge", () -> badge.getVisibility() == View.VISIBLE);
        // The stub's catalogue holds one new item, so the badge shows 1 and catnup1 is stored as
        // "1".
        assertEquals("1", badge.getText().toString());
        assertEquals(View.VISIBLE, a.findViewById(R.id.btn_videos).getVisibility());
        assertEquals("1", new sdmDB(a).get_env_k("catnup1"));
    }

    @Test
    public void upgradeInConfigShowsForcedUpdateDialog() throws Exception {
        // Config is set before the activity is built, so the start-up check already sees it.
        server.stub.setConfig("upgrade", "Please update now");
        server.stub.setConfig("videos", "off");
        Robolectric.buildActivity(MainActivity.class).setup();
        // The dialog must both be an AlertDialog and be showing before its message is read.
        Wait.until("the update dialog", () -> ShadowDialog.getLatestDialog() instanceof AlertDialog
                && ShadowDialog.getLatestDialog().isShowing());
        AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Please update now", ((TextView) d.findViewById(android.R.id.message)).getText().toString());
    }

    @Test
    public void asksForPermissionsAndClosesWhenRefused() {
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Setup requests permissions at once. Robolectric records that request as a started
        // activity.
        assertEquals(PackageManager.ACTION_REQUEST_PERMISSIONS, shadowOf(a).getNextStartedActivity().getAction());
        // Request code 200 must match the one MainActivity uses. A refusal must show msgPerm and
        // finish the activity.
        a.onRequestPermissionsResult(200, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"},
                new int[]{PackageManager.PERMISSION_DENIED});
        assertEquals(a.getString(R.string.msgPerm), ShadowToast.getTextOfLatestToast());
        assertTrue(a.isFinishing());
    }

    @Test
    public void buttonsOpenTheirScreens() throws Exception {
        final MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Drops the recorded permission request, so each getNextStartedActivity returns the
        // button's own intent.
        shadowOf(a).clearNextStartedActivities();
        int[] buttons = {R.id.btn_gallery, R.id.btn_pixelart, R.id.btn_videos, R.id.btn_stream};
        Class<?>[] screens = {GalleryActivity.class, PixelArtListActivity.class, VideoListActivity.class, StreamListActivity.class};
        for (int i = 0; i < buttons.length; i++) {
            a.findViewById(buttons[i]).performClick();
            Intent next = shadowOf(a).getNextStartedActivity();
            assertEquals(screens[i].getName(), next.getComponent().getClassName());
        }
        a.findViewById(R.id.btn_more).performClick();
        // The more button opens the url_like_build_play link as the intent's data.
        assertEquals(a.getString(R.string.url_like_build_play), shadowOf(a).getNextStartedActivity().getDataString());
        a.findViewById(R.id.feedback).performClick();
        assertEquals(Intent.ACTION_VIEW, shadowOf(a).getNextStartedActivity().getAction());

        // after the start-up check the car drives in; the scheme list opens once it has driven out
        final View car = a.findViewById(R.id.img_car);
        // Waits until the badge is shown and the car's entry animation has ended (no animation
        // left on the view).
        Wait.until("the car", () -> a.findViewById(R.id.txt_add).getVisibility() == View.VISIBLE && car.getAnimation() == null);
        a.findViewById(R.id.btn_list).performClick();
        // The list button first starts the car's exit animation and delays the start. peek leaves
        // the queue untouched, so the wait below can still find the intent.
        assertTrue(car.getAnimation() != null && shadowOf(a).peekNextStartedActivity() == null);
        Wait.until("the scheme list", () -> shadowOf(a).peekNextStartedActivity() != null);
        Intent next = shadowOf(a).getNextStartedActivity();
        assertEquals(SchemeListActivity.class.getName(), next.getComponent().getClassName());
    }

    @Test
    public void carReactsToTaps() {
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        ImageView car = (ImageView) a.findViewById(R.id.img_car);
        car.performClick();
        // A tap swaps the picture to head_car_r and starts a scale animation.
        assertEquals(R.drawable.head_car_r, shadowOf(car.getDrawable()).getCreatedFromResId());
        assertTrue(car.getAnimation() instanceof ScaleAnimation);   // car_pulse
    }
}
