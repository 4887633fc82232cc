/*
 * Robolectric tests for the stream list, the stream player page and the video list. The
 * stream-list test starts the in-process StubServer, drives StreamListActivity through resume,
 * pause and its reload menu, and checks the list rows, the preview files on disk, how often the
 * directory is asked, and what a row click starts. Because the list is filled by background work,
 * those tests poll with Wait.until and Wait.settle, which keep the main looper running between
 * checks. Both stream tests clear the cached ServerDataManager instance before touching it. The
 * video tests start no server.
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
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.ConnectivityManager;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import biz.telderia.buildminecraft.server.StubServer;

import java.io.File;
import java.nio.file.Files;
import java.util.Calendar;
import java.util.Collections;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class StreamsAndVideosTest {

    /**
     * Returns the text of the TextView with this id inside a list row. It throws
     * ClassCastException if that view is not a TextView, and NullPointerException if the row has
     * no view with that id.
     */
    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    @Test
    public void streamListFillsFromDirectoryAndOpensPlayer() throws Exception {
        // Cleared first so that this test does not reuse a manager left behind by an earlier test.
        ServerDataManager.instance = null;
        Application app = RuntimeEnvironment.getApplication();
        StubServer server = StubServer.start();
        try {
            // a stream the directory no longer lists goes, with its preview
            new sdmDB(app).add_stream("999", "gone", "Gone", "old", "2020-01-01", 1);
            // The preview is named after the stale id and sits in the folder where the list keeps
            // its previews, so the test can check that it is deleted together with the database
            // row.
            File stale = new File(ServerDataManager.getInstance(app).get_stream_path(), "999.jpg");
            stale.getParentFile().mkdirs();
            Files.write(stale.toPath(), new byte[]{1});
            // setup() runs create, start and resume. That first resume makes the single GET
            // /streams that the cache checks below count.
            ActivityController<StreamListActivity> c = Robolectric.buildActivity(StreamListActivity.class).setup();
            final StreamListActivity a = c.get();
            final ListView lv = (ListView) a.findViewById(R.id.listView);
            // Until the fetch ends, the list holds only the stale row. A count of 2 therefore
            // means the directory's entries have replaced it.
            Wait.until("the streams", () -> lv.getAdapter().getCount() == 2);
            View first = lv.getAdapter().getView(0, null, lv);
            assertEquals("CraftQueen", text(first, R.id.video_item_name));
            assertEquals("Pixel art marathon", text(first, R.id.video_item_description));
            String dir = ServerDataManager.getInstance(app).get_stream_path();
            // Previews are stored as <id>.jpg under the stream path. A non-zero length shows that
            // bytes fetched from /preview/ were written.
            assertTrue(new File(dir, "1002.jpg").length() > 0);
            assertTrue(new File(dir, "1001.jpg").length() > 0);
            assertFalse(stale.exists());

            // a second resume inside the cache window asks the directory nothing
            c.pause().resume();
            Wait.settle(500);
            // The server's request log keeps every request it has seen. A count still at 1 shows
            // that this resume used the stored list.
            assertEquals(1, Collections.frequency(server.requests(), "GET /streams"));
            // a minute later only the reload menu (10 s window) asks again
            new sdmDB(app).set_env_k(StreamListActivity.STREAM_UPDATE, String.valueOf(Calendar.getInstance().getTimeInMillis() - 60000));
            c.pause().resume();
            Wait.settle(500);
            assertEquals(1, Collections.frequency(server.requests(), "GET /streams"));
            shadowOf(a).clickMenuItem(R.id.action_reload);
            // The reload fetch runs in the background, so the test polls the log until the second
            // GET arrives. The settle call then lets the list update finish before the clicks.
            Wait.until("the reload", () -> Collections.frequency(server.requests(), "GET /streams") == 2);
            Wait.settle(500);

            shadowOf(lv).performItemClick(0);
            Intent play = shadowOf(a).getNextStartedActivity();
            assertEquals(PlayStreamActivity.class.getName(), play.getComponent().getClassName());
            // The extra carries the lower-case channel name, not the display name shown in the
            // row.
            assertEquals("craftqueen", play.getStringExtra(StreamListActivity.extraID));

            ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
            // With no active network, the click must start nothing and only show the msg_no_inet
            // toast.
            shadowOf(cm).setActiveNetworkInfo(null);
            shadowOf(lv).performItemClick(1);
            assertNull(shadowOf(a).getNextStartedActivity());
            assertEquals(a.getString(R.string.msg_no_inet), ShadowToast.getTextOfLatestToast());
        } finally {
            server.stop();
        }
    }

    @Test
    public void failedRefreshKeepsTheShownList() throws Exception {
        ServerDataManager.instance = null;
        new sdmDB(RuntimeEnvironment.getApplication()).add_stream("999", "kept", "Kept", "old", "2020-01-01", 1);
        // The stored row is shown straight from the database, before any fetch has ended.
        final StreamListActivity a = Robolectric.buildActivity(StreamListActivity.class).setup().get();
        ListView lv = (ListView) a.findViewById(R.id.listView);
        assertEquals(1, lv.getAdapter().getCount());
        // no server runs, so the directory can't be reached
        Wait.until("the refresh", () -> a.updateTask == null);
        Wait.settle(300);
        // The failed fetch must leave the database row on screen instead of emptying the list.
        assertEquals(1, lv.getAdapter().getCount());
    }

    @Test
    public void playerLoadsTheChannel() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), PlayStreamActivity.class)
                .putExtra(StreamListActivity.extraID, "somechannel");
        PlayStreamActivity a = Robolectric.buildActivity(PlayStreamActivity.class, intent).setup().get();
        WebView web = (WebView) a.findViewById(R.id.webView);
        // The WebView loads the /player page at localhost:8443 with the extra as the channel
        // parameter. The action bar title shows the same extra.
        assertEquals("https://localhost:8443/player?channel=somechannel", shadowOf(web).getLastLoadedUrl());
        assertEquals("somechannel", a.getSupportActionBar().getTitle());
    }

    @Test
    public void videoListShowsTopicThenVideosAndOpensOne() {
        VideoListActivity a = Robolectric.buildActivity(VideoListActivity.class).setup().get();
        ListView lv = (ListView) a.findViewById(R.id.listView);
        // Five rows: one topic header followed by four videos.
        assertEquals(5, lv.getAdapter().getCount());
        View header = lv.getAdapter().getView(0, null, lv);
        assertEquals("City", text(header, R.id.video_topic_name));
        // The header row reuses the row layout with the video name view hidden.
        assertEquals(View.GONE, header.findViewById(R.id.video_item_name).getVisibility());
        String[] names = {"LEGO WAR IN THE PACIFIC 2", "LEGO CITY FILMS 3", "Lego Zombie Fighters", "LEGO CITY FILMS 2"};
        String[] lengths = {"7:30", "5:31", "1:08", "5:18"};
        for (int i = 0; i < 4; i++) {
            // Video rows start at position 1, after the header. Their description view holds the
            // video length.
            View row = lv.getAdapter().getView(i + 1, null, lv);
            assertEquals(names[i], text(row, R.id.video_item_name));
            assertEquals(lengths[i], text(row, R.id.video_item_description));
        }

        shadowOf(lv).performItemClick(0);
        // Clicking the header row starts nothing.
        assertNull(shadowOf(a).getNextStartedActivity());
        shadowOf(lv).performItemClick(3);
        // Row 3 is the third video, "Lego Zombie Fighters". Opening it sends ACTION_VIEW with a
        // URL that ends in that video's id.
        Intent view = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertTrue(view.getDataString().endsWith("JZqruEZIusE"));
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void videoRowShowsItsAssetImage() {
        VideoListActivity a = Robolectric.buildActivity(VideoListActivity.class).setup().get();
        ListView lv = (ListView) a.findViewById(R.id.listView);
        // Row 1 is the first video row, not the header.
        ImageView img = (ImageView) lv.getAdapter().getView(1, null, lv).findViewById(R.id.video_item_image);
        // pnGgdc86IIA.jpg: a red shape in the middle
        int middle = ((BitmapDrawable) img.getDrawable()).getBitmap().getPixel(48, 27);
        // The test checks a colour range rather than an exact value, so small decoding differences
        // still pass.
        assertTrue(Color.red(middle) > 150 && Color.green(middle) < 100);
    }
}
