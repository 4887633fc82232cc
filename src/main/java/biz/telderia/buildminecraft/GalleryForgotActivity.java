/*
 * Requests a password reset for an email address. On submit, a worker thread posts action=reset
 * with the URL-encoded email to the url_reg endpoint and reads the XML reply. The outcome is an
 * index into Errors: 0 opens GalleryAuthActivity and closes this screen, and any other value is
 * passed to handler and shown in a dialog on the main thread.
 */
package biz.telderia.buildminecraft;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import java.io.ByteArrayInputStream;
import java.net.URLEncoder;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.xml.sax.InputSource;

public class GalleryForgotActivity extends AppCompatActivity {

    EditText emailInput;
    Handler handler;

    public GalleryForgotActivity() {
        // Created here so it is bound to the main thread's looper, which lets the worker thread
        // post dialog work back to the UI.
        handler = new Handler();
    }

    /**
     * Indexed by errorIndex: 0 is success with no message, 1 is the default for exceptions and
     * unmatched replies, 2 comes from server code "4006", and 3 marks an empty email field.
     */
    private int[] Errors = {0, R.string.mycr_dlg_err_common, R.string.mycr_dlg_err_login, R.string.mycr_dlg_err_fill };
    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }
    @Override
    public boolean onSupportNavigateUp() {
        // Up navigation is routed through onBackPressed, so both act the same.
        onBackPressed();
        return true;
    }
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_gallery_forgot);

        Toolbar toolbar_list = (Toolbar) findViewById(R.id.toolbar_list);
        setSupportActionBar(toolbar_list);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setDisplayShowHomeEnabled(true);
            actionBar.setTitle(getResources().getString(R.string.galleryForgotTopic));
            actionBar.setDisplayShowTitleEnabled(true);
        }

        emailInput = (EditText) findViewById(R.id.auth_email);

        Button btSubmit = (Button) findViewById(R.id.act_submit);
        btSubmit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Each tap starts a new thread for the request and parsing; the button stays
                // enabled, so repeated taps send repeated requests.
                Thread thread = new Thread(new Runnable() {
                    @Override
                    public void run() {
                        // Defaults to 1 so that every failure path, including a silently caught
                        // exception, ends with the generic message.
                        int errorIndex = 1;
                        String result = "";
                        try {
                            if (emailInput.getText().toString().equals("")) {
                                errorIndex = 3;
                                // The throw only skips the request while keeping index 3.
                                throw new Exception("Empty form!");
                            }
                            result = httpclient.executeHttpsPost(
                                    getResources().getString(R.string.url_reg),
                                    "action=reset&email=" + URLEncoder.encode(emailInput.getText().toString(), "utf-8"));

                            DocumentBuilderFactory dbFactory = DocumentBuilderFactory.newInstance();
                            DocumentBuilder dBuilder = dbFactory.newDocumentBuilder();
                            // A reply that is not well-formed XML throws here and keeps index 1.
                            Document doc = dBuilder.parse(new InputSource(new ByteArrayInputStream(result.getBytes("utf-8"))));
                            doc.normalize();
                            Element root = doc.getDocumentElement();
                            // A root element other than "result" keeps the default index 1.
                            if(root.getTagName().equals("result"))
                            {
                                if(root.getAttribute("type").equals("good"))
                                {
                                    errorIndex = 0;
                                }
                                else
                                {
                                    String errorId = root.getAttribute("code");
                                    // Codes other than "4006" keep the default index 1.
                                    if(errorId.equals("4006"))
                                        errorIndex = 2;
                                }
                            }
                        } catch (Exception e) {

                        }
                        // Success opens the sign-in screen. Because GalleryAuthActivity signs in
                        // by itself when both credentials are stored and no "noauth" extra is
                        // present, it may start a request right away.
                        if(errorIndex == 0)
                        {
                            Intent intent = new Intent(getApplicationContext(), GalleryAuthActivity.class);
                            startActivity(intent);
                            finish();
                            return;
                        }
                        // Copied into finals so the anonymous Runnable and listener can capture
                        // them.
                        final int error = errorIndex;
                        final GalleryForgotActivity context = GalleryForgotActivity.this;
                        handler.post(new Runnable() {
                            public void run() {
                                AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(context);
                                alertDialogBuilder.setTitle("Warning")
                                        .setCancelable(false)
                                        .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialog, int id) {
                                                dialog.dismiss();
                                                // Only the generic error (index 1) closes this
                                                // screen. Index 2 and the empty-field case keep it
                                                // open so the email can be corrected.
                                                if(error == 1)
                                                    finish();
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
