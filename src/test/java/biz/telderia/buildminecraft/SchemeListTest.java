/*
 * Tests the scheme catalogue screen against the per-test server. It checks seeded rows and lock
 * icons, the update button driven by the catnup1 key in sdmDB, and downloading a scheme's steps
 * through DownloadStepsDialog into StepActivity. It also covers the dialog's behaviour after
 * recreation, a download the server cannot serve, and a tap with no network. tapScheme is the
 * shared path from a list tap to the dialog fragment.
 */
package biz.telderia.buildminecraft;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SchemeListTest {
    @Rule
    public final ServerRule server = new ServerRule();
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * The list fills asynchronously. Waiting for at least one row keeps tests from reading an
     * empty adapter.
     */
    private SchemeListActivity openList() throws Exception {
        final SchemeListActivity a = Robolectric.buildActivity(SchemeListActivity.class).setup().get();
        final ListView lv = (ListView) a.findViewById(R.id.listView);
        Wait.until("the list", () -> lv.getAdapter().getCount() > 0);
        return a;
    }

    private static View row(ListView lv, int i) {
        return lv.getAdapter().getView(i, null, lv);
    }

    private static String text(View v, int id) {
        return ((TextView) v.findViewById(id)).getText().toString();
    }

    @Test
    public void listsTheSeededCatalogue() throws Exception {
        SchemeListActivity a = openList();
        ListView lv = (ListView) a.findViewById(R.id.listView);
        // The seeded catalogue has five schemes. Creeper is row 0 and Sheep is row 2.
        assertEquals(5, lv.getAdapter().getCount());
        View creeper = row(lv, 0);
        assertEquals("Creeper", text(creeper, R.id.txt_name));
        assertEquals("Total bricks 17", text(creeper, R.id.txt_info));
        // Creeper has no lock icon while Sheep shows one, so both states of img_lock are checked.
        assertEquals(View.INVISIBLE, creeper.findViewById(R.id.img_lock).getVisibility());
        View sheep = row(lv, 2);
        assertEquals("Sheep", text(sheep, R.id.txt_name));
        assertEquals(View.VISIBLE, sheep.findViewById(R.id.img_lock).getVisibility());
        // With catnup1 not set to "1", the update button stays hidden.
        assertEquals(View.GONE, a.findViewById(R.id.btn_update).getVisibility());
        assertEquals("file:///android_asset/items/ico2006.png", ((lItem) lv.getAdapter().getItem(0)).getIconpath());
    }

    @Test
    public void updateButtonAddsNewSchemeAndStoresIcons() throws Exception {
        // Setting catnup1 to "1" before the screen opens is what makes the update button appear.
        new sdmDB(app).set_env_k("catnup1", "1");
        final SchemeListActivity a = openList();
        final ListView lv = (ListView) a.findViewById(R.id.listView);
        View update = a.findViewById(R.id.btn_update);
        assertEquals(View.VISIBLE, update.getVisibility());
        update.performClick();
        // The update adds one scheme, Zombie, taking the count from 5 to 6.
        Wait.until("the new scheme", () -> lv.getAdapter().getCount() == 6);

        String items = ServerDataManager.getInstance(app).get_items_path();
        assertTrue(new File(items, "ico2010.png").length() > 0);
        assertTrue(new File(items, "ico1078.png").length() > 0);
        // A finished update resets catnup1 to "0" and hides the button again.
        assertEquals("0", new sdmDB(app).get_env_k("catnup1"));
        assertEquals(View.GONE, update.getVisibility());
        boolean zombie = false;
        for (int i = 0; i < 6; i++) {
            lItem it = (lItem) lv.getAdapter().getItem(i);
            if (it.getTxt().equals("Zombie")) {
                zombie = true;
                assertEquals("file://" + items + "/ico2010.png", it.getIconpath());
            }
        }
        assertTrue(zombie);
        // The update is also expected to post to bricks.php on the server.
        assertTrue(server.stub.requests().contains("POST /bricks.php"));
    }

    private DownloadStepsDialog tapScheme(SchemeListActivity a, int position) {
        ListView lv = (ListView) a.findViewById(R.id.listView);
        shadowOf(lv).performItemClick(position);
        // Idling lets the dialog fragment's transaction run. The method returns null when no
        // dialog was shown, which the no-network case relies on.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        return (DownloadStepsDialog) a.getFragmentManager().findFragmentByTag("DownloadStepsDialog");
    }

    @Test
    public void downloadOfCompleteSchemeStoresStepsAndOpensViewer() throws Exception {
        final SchemeListActivity a = openList();
        DownloadStepsDialog dialog = tapScheme(a, 0);
        ((Button) dialog.getView().findViewById(R.id.fd_btn_download)).performClick();
        Wait.until("the step viewer", () -> shadowOf(a).peekNextStartedActivity() != null);

        Intent next = shadowOf(a).getNextStartedActivity();
        assertEquals(StepActivity.class.getName(), next.getComponent().getClassName());
        // Creeper is scheme 2006 with three steps. The viewer always starts at step 1.
        assertEquals("2006", next.getStringExtra("scheme_id"));
        assertEquals("Creeper", next.getStringExtra("scheme_name"));
        assertEquals(1, next.getIntExtra("step", 0));
        assertEquals(3, next.getIntExtra("maxstep", 0));
        // After the download, is_valid_data reports the scheme's stored data as complete.
        assertTrue(ServerDataManager.getInstance(app).is_valid_data("2006"));

        // with its steps stored, the scheme opens the viewer at once
        Wait.settle(1200);
        // Once the steps are stored, a second tap skips the dialog and starts StepActivity
        // directly.
        tapScheme(a, 0);
        assertEquals(StepActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void downloadDialogRecreatedBySystemClosesItself() throws Exception {
        ActivityController<SchemeListActivity> c = Robolectric.buildActivity(SchemeListActivity.class).setup();
        final ListView lv = (ListView) c.get().findViewById(R.id.listView);
        Wait.until("the list", () -> lv.getAdapter().getCount() > 0);
        tapScheme(c.get(), 0);
        // Recreating the activity also restores the dialog fragment. The fragment is expected to
        // dismiss itself, so none is left under its tag.
        c.recreate();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertNull(c.get().getFragmentManager().findFragmentByTag("DownloadStepsDialog"));
    }

    @Test
    public void downloadOfSchemeTheServerLacksShowsError() throws Exception {
        final SchemeListActivity a = openList();
        // Row 1 is scheme 1075, which the server cannot supply.
        DownloadStepsDialog dialog = tapScheme(a, 1);
        ((Button) dialog.getView().findViewById(R.id.fd_btn_download)).performClick();
        Wait.until("the error", () -> a.getString(R.string.msg_dl_error).equals(ShadowToast.getTextOfLatestToast()));
        assertNull(shadowOf(a).getNextStartedActivity());
        // The failure toast appears, no viewer starts, and nothing is marked valid for 1075.
        assertFalse(ServerDataManager.getInstance(app).is_valid_data("1075"));
    }

    @Test
    public void tapWithoutNetworkSaysSo() throws Exception {
        SchemeListActivity a = openList();
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null active network makes the tap show the no-internet toast without opening the
        // dialog.
        shadowOf(cm).setActiveNetworkInfo(null);
        assertNull(tapScheme(a, 0));
        assertEquals(a.getString(R.string.msg_no_inet), ShadowToast.getTextOfLatestToast());
    }
}
