/*
 * Drives the creations list through a local server started per test by ServerRule. One case has no
 * stored token and one has a token the server will not accept; both must end on
 * GalleryAuthActivity. The other case signs in first, then expects two uploaded items with cached
 * previews. It publishes one item, checks the gallery listing, and follows the editor links.
 * signIn is static so MyDetailsTest can run the same sign-in in its @Before.
 */
package biz.telderia.buildminecraft;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MyCreationTest {
    @Rule
    public final ServerRule server = new ServerRule();
    private final Application app = RuntimeEnvironment.getApplication();

    /** Signs the seeded builder in, as GalleryAuthActivity does, and stores the token. */
    static void signIn(Application app) throws Exception {
        // The e-mail is form-encoded, so %40 is the @ sign. The response comes from the server
        // that ServerRule started for this test.
        String res = httpclient.executeHttpsPost(app.getString(R.string.url_reg), "action=sign&email=builder%40example.com&pwd=secret");
        // Only a line containing token="…" is reduced to the quoted value, because .* does not
        // cross newlines. If no line matches, replaceAll changes nothing and the whole response is
        // stored as the token.
        String token = res.replaceAll(".*token=\"([^\"]+)\".*", "$1");
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString(GalleryAuthActivity.token_key, token).apply();
    }

    @Test
    public void withoutTokenOpensSignIn() throws Exception {
        // With no token stored, the activity starts the sign-in screen and finishes at once, so
        // the intent can be read straight away without waiting.
        MyCreationActivity a = Robolectric.buildActivity(MyCreationActivity.class).setup().get();
        assertEquals(GalleryAuthActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
        assertTrue(a.isFinishing());

        // Here a token is present but the server does not accept it. The redirect is therefore
        // waited for through Screens.next rather than read immediately.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString(GalleryAuthActivity.token_key, "dead").apply();
        MyCreationActivity b = Robolectric.buildActivity(MyCreationActivity.class).setup().get();
        assertEquals(GalleryAuthActivity.class.getName(), Screens.next(b).getComponent().getClassName());
    }

    @Test
    public void listsItemsWithPreviewsAndPublishes() throws Exception {
        signIn(app);
        final MyCreationActivity a = Robolectric.buildActivity(MyCreationActivity.class).setup().get();
        final ListView lv = (ListView) a.findViewById(R.id.listCr);
        // Both conditions must hold together: the adapter is filled first, and the uploaded flags
        // may turn true later. Waiting on the count alone could make the file checks below run too
        // early.
        Wait.until("the items", () -> lv.getAdapter().getCount() == 2
                && ((cItem) lv.getAdapter().getItem(0)).uploaded && ((cItem) lv.getAdapter().getItem(1)).uploaded);
        File cache = new File(app.getExternalCacheDir(), "moc_cache");
        assertTrue(new File(cache, "1.jpg").length() > 0);
        assertTrue(new File(cache, "2.jpg").length() > 0);

        // A view is built fresh from the adapter instead of read from the list, so it reflects the
        // item's current fields.
        View boat = lv.getAdapter().getView(1, null, lv);
        assertEquals("Blue boat", ((TextView) boat.findViewById(R.id.txt_name)).getText().toString());
        assertEquals(View.VISIBLE, boat.findViewById(R.id.txt_public).getVisibility());
        // Publishing goes through the server. The row is rebuilt after the wait so the swapped
        // public/private labels can be checked.
        boat.findViewById(R.id.txt_public).performClick();
        Wait.until("the publish", () -> ((cItem) lv.getAdapter().getItem(1)).ispublic);
        boat = lv.getAdapter().getView(1, null, lv);
        assertEquals(View.VISIBLE, boat.findViewById(R.id.txt_private).getVisibility());
        assertEquals(View.INVISIBLE, boat.findViewById(R.id.txt_public).getVisibility());
        // the gallery now lists it
        assertTrue(httpclient.executeHttpGet(app.getString(R.string.url_gallery_list)).contains("details.php?id=2"));

        // Tapping the picture opens the editor for item "2", the same id the gallery listing now
        // links to.
        boat.findViewById(R.id.img).performClick();
        Intent edit = shadowOf(a).getNextStartedActivity();
        assertEquals("2", edit.getStringExtra("id"));
        // The new-creation button opens the same editor with new=true instead of an id.
        a.findViewById(R.id.txt_new).performClick();
        assertTrue(shadowOf(a).getNextStartedActivity().getBooleanExtra("new", false));
    }
}
