/*
 * Registers a new account. The submit button stays disabled until the accept box is checked; a
 * worker thread then posts name, email and password to the url_reg endpoint and parses the XML
 * reply. On success the email and password go into ServerDataManager.pre_save_email and
 * pre_save_pass, and GalleryActivateActivity replaces this screen. Failures map to an Errors index
 * shown in a dialog on the main thread through handler. For index 2, the dialog's OK button stores
 * the email under GalleryAuthActivity's keys and opens sign-in with the "noauth" extra.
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
import android.widget.CompoundButton;
import android.widget.EditText;

import java.io.ByteArrayInputStream;
import java.net.URLEncoder;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.xml.sax.InputSource;

public class GalleryRegActivity extends AppCompatActivity {
    EditText nameInput;
    EditText emailInput;
    EditText passwordInput;
    Button submitButton;
    Handler handler;

    public GalleryRegActivity() {
        // Bound to the main thread's looper, where the activity is created, so posts from the
        // worker thread run on the UI thread.
        handler = new Handler();
    }

    /**
     * Indexed by errorIndex: 0 is success with no message, 1 is the default for exceptions and
     * unmatched replies, 2 comes from server code "4003", and 4 marks an empty field.
     */
    private int[] Errors = {0, R.string.mycr_dlg_err_common, R.string.mycr_dlg_err_already, R.string.mycr_dlg_err_wait, R.string.mycr_dlg_err_fill };
    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }
    @Override
    public boolean onSupportNavigateUp() {
        // Up navigation is routed through onBackPressed.
        onBackPressed();
        return true;
    }
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_gallery_reg);

        Toolbar toolbar_list = (Toolbar) findViewById(R.id.toolbar_list);
        setSupportActionBar(toolbar_list);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setDisplayShowHomeEnabled(true);
            actionBar.setTitle(getResources().getString(R.string.galleryRegTopic));
            actionBar.setDisplayShowTitleEnabled(true);
        }

        nameInput = (EditText)findViewById(R.id.reg_name);
        emailInput = (EditText)findViewById(R.id.reg_email);
        passwordInput = (EditText)findViewById(R.id.reg_password);
        CheckBox checkBox = (CheckBox) findViewById(R.id.reg_accept);
        // The listener reads submitButton, which is assigned a few lines below. This works because
        // the listener only fires on a later user change, after onCreate has set the field.
        checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                submitButton.setEnabled(isChecked);
            }
        });
        submitButton = (Button)findViewById(R.id.reg_submit);
        // Starts disabled so nothing can be submitted until the box is checked; unchecking it
        // disables the button again.
        submitButton.setEnabled(false);
        submitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Each tap runs the request and parsing on a new thread, so the UI thread never
                // waits on the network.
                Thread thread = new Thread(new Runnable() {
                    @Override
                    public void run() {
                        // Starts at 1, so an exception or a reply outside the handled branches
                        // ends with the generic message.
                        int errorIndex = 1;
                        String result = "";
                        try {
                            // All three fields must be non-empty. Only the exact empty string is
                            // rejected, so a value of spaces alone passes.
                            if (nameInput.getText().toString().equals("") || emailInput.getText().toString().equals("") || passwordInput.getText().toString().equals("")) {
                                errorIndex = 4;
                                throw new Exception("Empty form!");
                            }

                            // Each value is URL-encoded as UTF-8 so it cannot split the form body;
                            // a name "A&B" is sent as "A%26B".
                            result = httpclient.executeHttpsPost(
                                    getResources().getString(R.string.url_reg),
                                    "action=reg&name=" + URLEncoder.encode(nameInput.getText().toString(), "utf-8")
                                            + "&email=" + URLEncoder.encode(emailInput.getText().toString(), "utf-8")
                                            + "&pwd=" + URLEncoder.encode(passwordInput.getText().toString(), "utf-8"));

                            DocumentBuilderFactory dbFactory = DocumentBuilderFactory.newInstance();
                            DocumentBuilder dBuilder = dbFactory.newDocumentBuilder();
                            // A malformed reply throws here and keeps index 1, after the stack
                            // trace is printed.
                            Document doc = dBuilder.parse(new InputSource(new ByteArrayInputStream(result.getBytes("utf-8"))));
                            doc.normalize();
                            Element root = doc.getDocumentElement();
                            if(root.getTagName().equals("result"))
                            {
                                if(root.getAttribute("type").equals("good"))
                                {
                                    // The new credentials go into static fields of
                                    // ServerDataManager, not into preferences.
                                    ServerDataManager.pre_save_email = emailInput.getText().toString();
                                    ServerDataManager.pre_save_pass = passwordInput.getText().toString();
                                    errorIndex = 0;
                                }
                                else
                                {
                                    String errorId = root.getAttribute("code");
                                    // Code "4004" is treated like success and also leads to
                                    // GalleryActivateActivity. It skips the assignments above, so
                                    // pre_save_email and pre_save_pass keep whatever values they
                                    // already held.
                                    if(errorId.equals("4004"))
                                        errorIndex = 0;
                                    else if (errorId.equals("4003"))
                                        errorIndex = 2;
                                }
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        // Both success paths finish this screen, so Back from activation does not
                        // return to the registration form.
                        if(errorIndex == 0)
                        {
                            Intent intent = new Intent(getApplicationContext(), GalleryActivateActivity.class);
                            startActivity(intent);
                            finish();
                            return;
                        }
                        // Copied into finals so the anonymous Runnable and listener can capture
                        // them.
                        final int error = errorIndex;
                        final GalleryRegActivity context = GalleryRegActivity.this;
                        handler.post(new Runnable() {
                            public void run() {
                                AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(context);
                                alertDialogBuilder.setTitle("Warning")
                                        .setCancelable(false)
                                        .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialog, int id) {
                                                dialog.dismiss();
                                                if(error == 2 || error == 3)
                                                {
                                                    // Only index 2 acts on OK; other indices leave the
                                                    // form open for editing.
                                                    if(error == 2)
                                                    {
                                                        // Stores the email with an empty password under
                                                        // GalleryAuthActivity's keys, so the sign-in form
                                                        // opens with the email filled in. The empty password
                                                        // is non-null, which would make that screen sign in
                                                        // by itself.
                                                        SharedPreferences shp = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
                                                        if(shp != null)
                                                        {
                                                            SharedPreferences.Editor edit = shp.edit();
                                                            edit.putString(GalleryAuthActivity.pwd_key, "");
                                                            edit.putString(GalleryAuthActivity.email_key, emailInput.getText().toString());
                                                            edit.apply();
                                                        }
                                                        Intent intent = new Intent(getApplicationContext(), GalleryAuthActivity.class);
                                                        // Without this extra, GalleryAuthActivity would call
                                                        // start_auth in onCreate and, with the empty
                                                        // password, show its fill-in error.
                                                        intent.putExtra("noauth", true);
                                                        startActivity(intent);
                                                        finish();
                                                    }
                                                }
                                            }
                                        })
                                        .setMessage(getResources().getString(Errors[error]));
                                AlertDialog alertDialog = alertDialogBuilder.create();
                                // The dialog is skipped when the activity is already finishing.
                                if (!context.isFinishing())
                                    alertDialog.show();
                            }
                        });
                    }
                });
                thread.start();
            }
        });
    }
}
