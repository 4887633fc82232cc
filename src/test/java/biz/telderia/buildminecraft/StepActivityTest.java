/*
 * Checks the step viewer with a real download behind it. @Before downloads Creeper through the
 * scheme list, as a user would, and keeps the intent the list started. Each test opens
 * StepActivity from that intent, sometimes after deleting a stored step image or overriding the
 * bricks extra. It checks the step label, the prev/next buttons and the brick list.
 */
package biz.telderia.buildminecraft;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.os.Looper;
import android.widget.TextView;

import biz.telderia.buildminecraft.server.StubServer;

import java.io.File;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class StepActivityTest {
    @Rule
    public final ServerRule server = new ServerRule();
    private final Application app = RuntimeEnvironment.getApplication();

    private Intent viewerIntent;

    /** Downloads the Creeper through the scheme list, as a user does, and keeps the viewer's intent. */
    @Before
    public void downloadCreeper() throws Exception {
        final SchemeListActivity list = Robolectric.buildActivity(SchemeListActivity.class).setup().get();
        final ListView lv = (ListView) list.findViewById(R.id.listView);
        Wait.until("the list", () -> lv.getAdapter().getCount() > 0);
        shadowOf(lv).performItemClick(0);
        shadowOf(Looper.getMainLooper()).idle();
        DownloadStepsDialog dialog = (DownloadStepsDialog) list.getFragmentManager().findFragmentByTag("DownloadStepsDialog");
        dialog.getView().findViewById(R.id.fd_btn_download).performClick();
        Wait.until("the step viewer", () -> shadowOf(list).peekNextStartedActivity() != null);
        // The intent is taken from the list rather than built by hand, so the viewer gets exactly
        // the extras the list sends.
        viewerIntent = shadowOf(list).getNextStartedActivity();
    }

    @Test
    public void stepsMoveAndBricksFillAfterDownload() throws Exception {
        final StepActivity a = Robolectric.buildActivity(StepActivity.class, viewerIntent).setup().get();
        TextView desc = (TextView) a.findViewById(R.id.txt_step_desc);
        final LinearLayout bricks = (LinearLayout) a.findViewById(R.id.ll_bricks);
        // Step 1 of 3 is the first step, so there is nothing before it and prev is disabled.
        assertEquals("1 of 3", desc.getText().toString());
        assertFalse(a.findViewById(R.id.btn_step_prev).isEnabled());

        // step 1 lists its own two bricks once every image is downloaded
        Wait.until("the brick list", () -> bricks.getChildCount() == 2);
        // Step 1 has two bricks, the first needed four times. The brick image is stored under the
        // bricks path.
        assertEquals("4x", ((TextView) bricks.getChildAt(0).findViewById(R.id.txt_cnt)).getText().toString());
        assertEquals(View.GONE, a.findViewById(R.id.rl_bricks).getVisibility());
        assertTrue(new File(ServerDataManager.getInstance(app).get_bricks_path(), "4654582.png").length() > 0);

        // Moving to step 2 shows its three bricks right away, with no wait like the one for step
        // 1.
        a.findViewById(R.id.btn_step_next).performClick();
        assertEquals("2 of 3", desc.getText().toString());
        assertEquals(3, bricks.getChildCount());
        a.findViewById(R.id.btn_step_next).performClick();
        // The last step shows "Done!" instead of "3 of 3" and disables next. Going back returns to
        // "2 of 3".
        assertEquals("Done!", desc.getText().toString());
        assertFalse(a.findViewById(R.id.btn_step_next).isEnabled());
        a.findViewById(R.id.btn_step_prev).performClick();
        assertEquals("2 of 3", desc.getText().toString());
    }

    @Test
    public void stepWithOnlyItsSecondImageIsReachable() throws Exception {
        // Only image 0 of step 2 is deleted, leaving the step with just its second image.
        assertTrue(new File(ServerDataManager.getInstance(app).get_step_full_fname(2006, 2, 0)).delete());
        StepActivity a = Robolectric.buildActivity(StepActivity.class, viewerIntent).setup().get();
        // The step must stay reachable, so next is still enabled.
        assertTrue(a.findViewById(R.id.btn_step_next).isEnabled());
        a.findViewById(R.id.btn_step_next).performClick();
        assertEquals("2 of 3", ((TextView) a.findViewById(R.id.txt_step_desc)).getText().toString());
    }

    @Test
    public void failedBrickDownloadHidesTheList() throws Exception {
        // Bricks are listed as countxid pairs separated by commas. The second id is one the server
        // has no image for.
        Intent intent = new Intent(viewerIntent).putExtra("bricks", "4x4647553,1x9999999");
        // The server is stopped before the viewer opens, so the brick downloads fail.
        server.stub.stop();
        final StepActivity a = Robolectric.buildActivity(StepActivity.class, intent).setup().get();
        Wait.until("the hidden list", () -> a.findViewById(R.id.fl_bricks).getVisibility() == View.GONE);
        // A new server is started because the rule's after() calls stop on whatever stub is set.
        server.stub = StubServer.start();
    }
}
