/*
 * Robolectric tests of GalleryActivity, whose WebView is the first child of frame_browser. They
 * check the URLs loaded for the list tabs and the tag filter, the like button driven by finished
 * detail pages, closing on main-frame load errors, and the menu's targets. The shadow WebView
 * never loads anything, so a test reports page ends by calling the activity's own WebViewClient.
 * Server calls are awaited with Wait.until or by idling the main looper.
 */
package biz.telderia.buildminecraft;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.net.Uri;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ListView;

import biz.telderia.buildminecraft.server.StubServer;

import java.util.HashMap;
import java.util.Map;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The WebView only records here: the test plays the engine's part by reporting finished pages. */
@RunWith(RobolectricTestRunner.class)
public class GalleryTest {
    /**
     * The list page. Tabs and filters add query strings to it, and detail pages share its host.
     */
    private static final String LIST = "https://localhost:8443/gallery.php";
    @Rule
    public final ServerRule server = new ServerRule();
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Relies on the layout placing the WebView as frame_browser's first child.
     */
    private static WebView web(GalleryActivity a) {
        return (WebView) ((FrameLayout) a.findViewById(R.id.frame_browser)).getChildAt(0);
    }

    private static void pageFinished(WebView web, String url) {
        WebViewClient client = shadowOf(web).getWebViewClient();
        client.onPageFinished(web, url);
    }

    @Test
    public void listTabsAndLikes() throws Exception {
        // A local like for item 3 recorded before start must show up as ids=3 in the favourites
        // URL.
        new sdmDB(app).add_like(3);
        final GalleryActivity a = Robolectric.buildActivity(GalleryActivity.class).setup().get();
        WebView web = web(a);
        assertEquals(LIST, shadowOf(web).getLastLoadedUrl());
        a.findViewById(R.id.txt_recently).performClick();
        assertEquals(LIST + "?type=recent", shadowOf(web).getLastLoadedUrl());
        a.findViewById(R.id.txt_favotites).performClick();
        assertEquals(LIST + "?type=favorites&ids=3", shadowOf(web).getLastLoadedUrl());

        final Button like = (Button) a.findViewById(R.id.btn_item_like);
        // A details page URL is what makes the like button appear.
        pageFinished(web, "https://localhost:8443/details.php?id=1");
        assertEquals(View.VISIBLE, like.getVisibility());
        assertEquals("LIKE", like.getText().toString());
        like.performClick();
        // The button is disabled while the request runs, so the wait needs it enabled again and
        // relabelled. The stub count for item 1 goes from 3 to 4.
        Wait.until("the like", () -> like.isEnabled() && like.getText().toString().equals("Remove LIKE"));
        assertEquals(4, server.stub.gallery().likes(1));
        assertTrue(new sdmDB(app).has_like(1));
        like.performClick();
        Wait.until("the dislike", () -> like.isEnabled() && like.getText().toString().equals("LIKE"));
        assertEquals(3, server.stub.gallery().likes(1));

        // Back on the list page the button is hidden but still takes up space (INVISIBLE, not
        // GONE).
        pageFinished(web, LIST);
        assertEquals(View.INVISIBLE, like.getVisibility());
    }

    @Test
    public void tagFilterIsLoadedAndKept() throws Exception {
        final GalleryActivity a = Robolectric.buildActivity(GalleryActivity.class).setup().get();
        // checkedTags becomes non-null once the tag list has arrived from the server.
        Wait.until("the tags", () -> a.checkedTags != null);
        shadowOf(a).clickMenuItem(R.id.menu_tags);
        AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
        ListView tags = d.getListView();
        assertEquals(4, tags.getAdapter().getCount());
        // Picking row 1 must give tags=2, so the filter uses the tag's id, not its row position.
        tags.performItemClick(tags.getAdapter().getView(1, null, tags), 1, 1);   // Vehicles
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Runs the work posted after OK, which reloads the page.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(LIST + "?tags=2", shadowOf(web(a)).getLastLoadedUrl());
        // The filter saved under tagsPrefKey is what lets a fresh activity open straight on the
        // filtered list.
        assertEquals("2", PreferenceManager.getDefaultSharedPreferences(app).getString(GalleryActivity.tagsPrefKey, null));

        GalleryActivity again = Robolectric.buildActivity(GalleryActivity.class).setup().get();
        assertEquals(LIST + "?tags=2", shadowOf(web(again)).getLastLoadedUrl());
    }

    @Test
    public void tagOkBeforeTagsLoadKeepsTheFilter() throws Exception {
        // commit writes at once, so the saved filter is in place before the activity reads it.
        // Stopping the stub keeps the tag list from loading.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString(GalleryActivity.tagsPrefKey, "2").commit();
        server.stub.stop();
        GalleryActivity a = Robolectric.buildActivity(GalleryActivity.class).setup().get();
        shadowOf(a).clickMenuItem(R.id.menu_tags);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(LIST + "?tags=2", shadowOf(web(a)).getLastLoadedUrl());
        assertEquals("2", PreferenceManager.getDefaultSharedPreferences(app).getString(GalleryActivity.tagsPrefKey, null));
        // A running stub replaces the stopped one in the rule.
        server.stub = StubServer.start();
    }

    /**
     * A minimal request for LIST. mainFrame chooses between a failed page and a failed resource
     * inside it.
     */
    private static WebResourceRequest request(final boolean mainFrame) {
        return new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(LIST); }
            public boolean isForMainFrame() { return mainFrame; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return false; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return new HashMap<>(); }
        };
    }

    @Test
    public void failedPageClosesTheScreen() {
        GalleryActivity a = Robolectric.buildActivity(GalleryActivity.class).setup().get();
        WebView web = web(a);
        WebViewClient client = shadowOf(web).getWebViewClient();
        // a failed image on the page leaves the screen open
        client.onReceivedError(web, request(false), null);
        client.onPageFinished(web, LIST);
        assertFalse(a.isFinishing());
        // Only a main-frame failure, followed by the page end, closes the screen.
        client.onReceivedError(web, request(true), null);
        client.onPageFinished(web, LIST);
        assertTrue(a.isFinishing());

        a = Robolectric.buildActivity(GalleryActivity.class).setup().get();
        web = web(a);
        client = shadowOf(web).getWebViewClient();
        // The older four-argument callback must also close the screen and show the err_internet
        // toast.
        client.onReceivedError(web, -2, "host lookup", LIST);
        client.onPageFinished(web, LIST);
        assertEquals(a.getString(R.string.err_internet), ShadowToast.getTextOfLatestToast());
        assertTrue(a.isFinishing());
    }

    @Test
    public void menuOpensMyCreationsAndAccount() {
        GalleryActivity a = Robolectric.buildActivity(GalleryActivity.class).setup().get();
        shadowOf(a).clickMenuItem(R.id.my_creations);
        assertEquals(MyCreationActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
        shadowOf(a).clickMenuItem(R.id.my_account);
        // The account item opens sign-in with noauth set, so it does not sign in on its own.
        assertTrue(shadowOf(a).getNextStartedActivity().getBooleanExtra("noauth", false));
    }
}
