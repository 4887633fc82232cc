/*
 * Robolectric tests that walk the gallery account screens against the stub backend from
 * ServerRule: registration, activation by mailed code, sign-in with typed or saved credentials,
 * error dialogs and password reset. Each step clicks a real button, then reads the shown warning
 * through Screens.warning or the started intent through Screens.next. The next activity is built
 * from that intent, so the chain holds only if each screen passes its extras on. Email, password
 * and token travel between screens in default shared preferences, which the tests read and edit
 * directly.
 */
package biz.telderia.buildminecraft;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.support.v7.app.AlertDialog;
import android.widget.CheckBox;
import android.widget.EditText;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class AccountTest {
    /**
     * server.stub is the backend the screens call. Its gallery() view lets a test read the last
     * mail sent to an address and like counts.
     */
    @Rule
    public final ServerRule server = new ServerRule();
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Sets the text directly, with no key events or focus changes.
     */
    static void type(Activity a, int id, String text) {
        ((EditText) a.findViewById(id)).setText(text);
    }

    private SharedPreferences prefs() {
        return PreferenceManager.getDefaultSharedPreferences(app);
    }

    @Test
    public void registerActivateAndSignIn() throws Exception {
        GalleryRegActivity reg = Robolectric.buildActivity(GalleryRegActivity.class).setup().get();
        // Submit stays disabled until the terms box is checked.
        assertFalse(reg.findViewById(R.id.reg_submit).isEnabled());
        ((CheckBox) reg.findViewById(R.id.reg_accept)).setChecked(true);
        assertTrue(reg.findViewById(R.id.reg_submit).isEnabled());
        // All fields are empty, so the screen must show the fill-in warning and stay put.
        reg.findViewById(R.id.reg_submit).performClick();
        assertEquals(reg.getString(R.string.mycr_dlg_err_fill), Screens.warning());
        // The warning is dismissed so it does not stay over the form for the next attempt.
        ShadowDialog.getLatestDialog().dismiss();

        type(reg, R.id.reg_name, "Ann");
        type(reg, R.id.reg_email, "ann@example.com");
        type(reg, R.id.reg_password, "pw1");
        reg.findViewById(R.id.reg_submit).performClick();
        Intent activate = Screens.next(reg);
        assertEquals(GalleryActivateActivity.class.getName(), activate.getComponent().getClassName());

        String mail = server.stub.gallery().lastMail("ann@example.com");
        // The code is the mail's last space-separated word: "Your code is 4821" gives "4821".
        String code = mail.substring(mail.lastIndexOf(' ') + 1);
        // Built from the intent registration started, so it receives whatever extras registration
        // put in it.
        GalleryActivateActivity act = Robolectric.buildActivity(GalleryActivateActivity.class, activate).setup().get();
        type(act, R.id.act_code, code);
        act.findViewById(R.id.act_submit).performClick();
        Intent auth = Screens.next(act);
        assertEquals(GalleryAuthActivity.class.getName(), auth.getComponent().getClassName());
        // Activation must have saved the email under email_key for the sign-in screen.
        assertEquals("ann@example.com", prefs().getString(GalleryAuthActivity.email_key, null));

        // the saved credentials are filled in; noauth waits for the tap
        GalleryAuthActivity sign = Robolectric.buildActivity(GalleryAuthActivity.class, auth).setup().get();
        assertEquals("pw1", ((EditText) sign.findViewById(R.id.auth_password)).getText().toString());
        // The token is removed first, so the check at the end proves this sign-in stored a new
        // one.
        prefs().edit().remove(GalleryAuthActivity.token_key).apply();
        sign.findViewById(R.id.auth_signin).performClick();
        assertEquals(MyCreationActivity.class.getName(), Screens.next(sign).getComponent().getClassName());
        assertNotNull(prefs().getString(GalleryAuthActivity.token_key, null));
    }

    @Test
    public void signInErrors() throws Exception {
        GalleryAuthActivity sign = Robolectric.buildActivity(GalleryAuthActivity.class).setup().get();
        // Three failures in turn: blank fields, wrong password for a known account, then a banned
        // account. Each has its own message.
        sign.findViewById(R.id.auth_signin).performClick();
        assertEquals(sign.getString(R.string.mycr_dlg_err_fill), Screens.warning());
        ShadowDialog.getLatestDialog().dismiss();

        type(sign, R.id.auth_email, "builder@example.com");
        type(sign, R.id.auth_password, "wrong");
        sign.findViewById(R.id.auth_signin).performClick();
        assertEquals(sign.getString(R.string.mycr_dlg_err_auth), Screens.warning());
        ShadowDialog.getLatestDialog().dismiss();

        type(sign, R.id.auth_email, "banned@example.com");
        type(sign, R.id.auth_password, "secret");
        sign.findViewById(R.id.auth_signin).performClick();
        assertEquals(sign.getString(R.string.mycr_dlg_err_ban), Screens.warning());
    }

    @Test
    public void pendingAccountGoesToActivationAndKnownEmailToSignIn() throws Exception {
        // Registering straight through httpclient leaves the account pending, since it is never
        // activated. %40 is the URL-encoded @.
        httpclient.executeHttpsPost(app.getString(R.string.url_reg), "action=reg&name=Bo&email=bo%40example.com&pwd=pw");
        GalleryAuthActivity sign = Robolectric.buildActivity(GalleryAuthActivity.class).setup().get();
        type(sign, R.id.auth_email, "bo@example.com");
        type(sign, R.id.auth_password, "pw");
        sign.findViewById(R.id.auth_signin).performClick();
        assertEquals(sign.getString(R.string.reg_activation_code), Screens.warning());
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertEquals(GalleryActivateActivity.class.getName(), Screens.next(sign).getComponent().getClassName());

        GalleryRegActivity reg = Robolectric.buildActivity(GalleryRegActivity.class).setup().get();
        type(reg, R.id.reg_name, "Builder");
        type(reg, R.id.reg_email, "builder@example.com");
        type(reg, R.id.reg_password, "x");
        ((CheckBox) reg.findViewById(R.id.reg_accept)).setChecked(true);
        reg.findViewById(R.id.reg_submit).performClick();
        assertEquals(reg.getString(R.string.mycr_dlg_err_already), Screens.warning());
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Intent auth = Screens.next(reg);
        assertEquals(GalleryAuthActivity.class.getName(), auth.getComponent().getClassName());
        assertTrue(auth.hasExtra("noauth"));
    }

    @Test
    public void forgotPasswordMailsANewOneThatSignsIn() throws Exception {
        GalleryForgotActivity forgot = Robolectric.buildActivity(GalleryForgotActivity.class).setup().get();
        type(forgot, R.id.auth_email, "nobody@example.com");
        forgot.findViewById(R.id.act_submit).performClick();
        // An unknown email must give the login error, not move on.
        assertEquals(forgot.getString(R.string.mycr_dlg_err_login), Screens.warning());
        ShadowDialog.getLatestDialog().dismiss();

        type(forgot, R.id.auth_email, "builder@example.com");
        forgot.findViewById(R.id.act_submit).performClick();
        assertEquals(GalleryAuthActivity.class.getName(), Screens.next(forgot).getComponent().getClassName());
        String mail = server.stub.gallery().lastMail("builder@example.com");
        // The reset mail ends with the new password, taken the same way as the activation code.
        String pwd = mail.substring(mail.lastIndexOf(' ') + 1);

        // saved credentials sign in by themselves
        prefs().edit().putString(GalleryAuthActivity.email_key, "builder@example.com")
                .putString(GalleryAuthActivity.pwd_key, pwd).apply();
        // With email and password saved and no noauth extra, the sign-in screen signs in during
        // setup, so its next screen is already My creations.
        GalleryAuthActivity sign = Robolectric.buildActivity(GalleryAuthActivity.class).setup().get();
        assertEquals(MyCreationActivity.class.getName(), Screens.next(sign).getComponent().getClassName());
    }
}
