/*
 * Signs a user in to the gallery service and stores the session token returned by the server. The
 * screen pre-fills the email and password saved in the default shared preferences. A worker thread
 * posts them as a form body to the url_reg endpoint, parses the XML reply and saves its token. The
 * result is an index into Errors: 0 opens MyCreationActivity and closes this screen, and any other
 * value goes through handler to a dialog on the main thread. onCreate starts sign-in by itself
 * when both credentials are stored and the launching intent has no "noauth" extra, which
 * GalleryRegActivity sets.
 */
package biz.telderia.buildminecraft;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import java.io.ByteArrayInputStream;
import java.net.URLEncoder;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.xml.sax.InputSource;

public class GalleryAuthActivity extends AppCompatActivity {

    /**
     * Preference keys shared with GalleryRegActivity, which writes email_key and pwd_key under
     * these same names before it reopens this screen.
     */
    public static String token_key = "token";
    public static String email_key = "email";
    public static String pwd_key = "pwd";

    EditText emailInput;
    EditText passwordInput;
    CheckBox saveCheckBox;
    /**
     * Built in the constructor, so it is bound to the main thread's looper, where activities are
     * created. The worker thread posts its dialog work through it.
     */
    Handler handler;

    public GalleryAuthActivity() {
        handler = new Handler();
    }

    /**
     * Message resources indexed by the errorIndex values set in start_auth. 0 means success and
     * has no message, 1 is the default for any unhandled failure, 2 to 4 come from server codes,
     * and 5 marks an empty field. A new index needs an entry here, or Errors[error] throws.
     */
    private int[] Errors = {0, R.string.mycr_dlg_err_common, R.string.reg_activation_code, R.string.mycr_dlg_err_ban, R.string.mycr_dlg_err_auth, R.string.mycr_dlg_err_fill };
    /**
     * Returns at once and does all work on a new thread. The automatic call in onCreate and a
     * later button tap each start their own request.
     */
    private void start_auth()
    {
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                // Starts at 1, so an exception or a reply that matches no branch below ends with
                // the generic message.
                int errorIndex = 1;
                String result = "";
                try {
                    if (passwordInput.getText().toString().equals("") || emailInput.getText().toString().equals("")) {
                        errorIndex = 5;
                        // The throw only jumps to the catch with errorIndex kept at 5, so no
                        // request is sent.
                        throw new Exception("Empty form!");
                    }
                    SharedPreferences shp = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
                    // Credentials are saved before the request, so they are kept even when sign-in
                    // then fails.
                    if(saveCheckBox.isChecked() && shp != null)
                    {
                        SharedPreferences.Editor edit = shp.edit();
                        edit.putString(pwd_key, passwordInput.getText().toString());
                        edit.putString(email_key, emailInput.getText().toString());
                        edit.apply();
                    }
                    // Values are URL-encoded as UTF-8 so that special characters stay inside their
                    // field; an email "a+b@x" is sent as "a%2Bb%40x" and is not read as containing
                    // a space.
                    result = httpclient.executeHttpsPost(
                            getResources().getString(R.string.url_reg),
                            "action=sign&email=" + URLEncoder.encode(emailInput.getText().toString(), "utf-8")
                                    + "&pwd=" + URLEncoder.encode(passwordInput.getText().toString(), "utf-8"));

                    DocumentBuilderFactory dbFactory = DocumentBuilderFactory.newInstance();
                    DocumentBuilder dBuilder = dbFactory.newDocumentBuilder();
                    // The reply is turned back into UTF-8 bytes and parsed as a whole XML
                    // document. A malformed reply throws and leaves errorIndex at 1.
                    Document doc = dBuilder.parse(new InputSource(new ByteArrayInputStream(result.getBytes("utf-8"))));
                    doc.normalize();
                    Element root = doc.getDocumentElement();
                    // Only a root element named "result" is examined; any other root keeps the
                    // default index 1.
                    if(root.getTagName().equals("result"))
                    {
                        if(root.getAttribute("type").equals("good"))
                        {
                            result = root.getAttribute("token");
                            // Success is recorded only when preferences are available to hold the
                            // token. If shp is null, the index stays 1 even for a good reply.
                            if(shp != null)
                            {
                                SharedPreferences.Editor edit = shp.edit();
                                edit.putString(token_key, result);
                                edit.apply();
                                errorIndex = 0;
                            }
                        }
                        else
                        {
                            // Any code other than the three listed keeps the default index 1.
                            String errorId = root.getAttribute("code");
                            if(errorId.equals("4004"))
                                errorIndex = 2;
                            else if(errorId.equals("4007"))
                                errorIndex = 3;
                            else if(errorId.equals("4006"))
                                errorIndex = 4;
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // On success MyCreationActivity takes over and this screen is finished, so Back
                // does not return to the sign-in form.
                if(errorIndex == 0)
                {
                    Intent intent = new Intent(getApplicationContext(), MyCreationActivity.class);
                    startActivity(intent);
                    finish();
                    return;
                }
                // Copied into finals because the anonymous Runnable and click listener capture
                // them.
                final int error = errorIndex;
                final GalleryAuthActivity context = GalleryAuthActivity.this;
                handler.post(new Runnable() {
                    public void run() {
                        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(context);
                        alertDialogBuilder.setTitle("Warning")
                                .setCancelable(false)
                                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int id) {
                                        dialog.dismiss();
                                        // OK on index 2 opens GalleryActivateActivity and closes
                                        // this screen. Index 3 only closes it, and every other
                                        // index leaves the form open for another try.
                                        if(error == 2 || error == 3)
                                        {
                                            if(error == 2) {
                                                Intent intent = new Intent(getApplicationContext(), GalleryActivateActivity.class);
                                                startActivity(intent);
                                            }
                                            finish();
                                        }
                                    }
                                })
                                .setMessage(getResources().getString(Errors[error]));
                        AlertDialog alertDialog = alertDialogBuilder.create();
                        // Skips the dialog when the activity is already finishing, so no window is
                        // attached to a closing screen.
                        if (!context.isFinishing())
                            alertDialog.show();
                    }
                });
            }
        });
        thread.start();
    }
    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }
    @Override
    public boolean onSupportNavigateUp() {
        // Up navigation behaves exactly like the Back key.
        onBackPressed();
        return true;
    }
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_gallery_auth);

        Toolbar toolbar_list = (Toolbar) findViewById(R.id.toolbar_list);
        setSupportActionBar(toolbar_list);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setDisplayShowHomeEnabled(true);
            actionBar.setTitle(getResources().getString(R.string.galleryAuthTopic));
            actionBar.setDisplayShowTitleEnabled(true);
        }

        TextView txtForgot = (TextView)findViewById(R.id.txt_forgot);
        txtForgot.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getApplicationContext(), GalleryForgotActivity.class);
                startActivity(intent);
            }
        });

        emailInput = (EditText)findViewById(R.id.auth_email);
        passwordInput = (EditText)findViewById(R.id.auth_password);
        saveCheckBox = (CheckBox) findViewById(R.id.auth_save);
        // A stored email or password is applied on its own, so the form can open with only the
        // email filled in.
        SharedPreferences shp = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        if(shp != null)
        {
            String email, pass;
            email = shp.getString(email_key, null);
            pass = shp.getString(pwd_key, null);
            if(email != null)
                emailInput.setText(email);
            if(pass != null)
                passwordInput.setText(pass);
            // Auto sign-in needs both values to be non-null. GalleryRegActivity stores an empty
            // password, which still counts as non-null, so it passes "noauth" to stop start_auth;
            // otherwise the empty field would produce index 5.
            if (email != null && pass != null)
            {
                saveCheckBox.setChecked(true);
                if(!getIntent().hasExtra("noauth"))
                    start_auth();
            }
        }

        Button btSign = (Button) findViewById(R.id.auth_signin);
        btSign.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                start_auth();
            }
        });

        // The register link replaces this screen with GalleryRegActivity instead of stacking on
        // top of it.
        TextView txt = (TextView)findViewById(R.id.auth_new);
        txt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getApplicationContext(), GalleryRegActivity.class);
                startActivity(intent);
                finish();
            }
        });
    }
}
