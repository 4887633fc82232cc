/*
 * Collects an activation code, posts it to the registration URL on a background thread and reads
 * an XML reply whose root result element carries type, token and code attributes. On success it
 * saves the pending password and email from ServerDataManager, plus the returned token, in default
 * shared preferences and opens GalleryAuthActivity. Otherwise it shows a warning dialog whose
 * message is taken from Errors, indexed by the outcome status.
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
import android.widget.EditText;

import java.io.ByteArrayInputStream;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.xml.sax.InputSource;

public class GalleryActivateActivity extends AppCompatActivity {

    Handler handler = new Handler();

    EditText code;

    /**
     * Indexed by the status set in the click handler: 1 is a general failure, 2 a rejected code
     * and 3 an empty field. Slot 0 is success, which shows no dialog, so it is never read.
     */
    private int[] Errors = {
            0,
            R.string.mycr_dlg_err_common,
            R.string.mycr_dlg_err_code,
            R.string.mycr_dlg_err_fill,
    };

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_gallery_activate);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar_list);
        setSupportActionBar(toolbar);
        ActionBar actionbar = getSupportActionBar();
        if (actionbar != null){
            actionbar.setDisplayHomeAsUpEnabled(true);
            actionbar.setDisplayShowHomeEnabled(true);
            actionbar.setTitle(getResources().getString(R.string.galleryRegTopic));
            actionbar.setDisplayShowTitleEnabled(true);
        }

        code = (EditText) findViewById(R.id.act_code);

        Button btn = (Button) findViewById(R.id.act_submit);

        btn.setOnClickListener(new View.OnClickListener() {
        @Override
            public void onClick(View v) {
        // The request and XML parsing run off the main thread, and the dialog is posted back
        // through handler.
        new Thread(new Runnable() {
            public void run() {
                // 0 = activated, otherwise an index into Errors
                int gotoStatus = 1;

                // The body runs once. After a parse, break ends it. A thrown exception jumps to
                // the catch and keeps gotoStatus as last set, so an unexpected failure reports
                // status 1.
                do {
                    try {
                        if (code.getText().toString().equals("")) {
                            gotoStatus = 3;
                            // Throwing here skips the request, and status 3 survives the catch, so
                            // the fill-in message is shown.
                            throw new Exception("Empty form!");
                        }

                        // The body is "action=act&code=" followed by the field text as typed, e.g.
                        // "action=act&code=AB12".
                        String resp = httpclient.executeHttpsPost(getResources().getString(R.string.url_reg),
                                "action=act&code=" + code.getText().toString());

                        InputSource is = new InputSource(new ByteArrayInputStream(resp.getBytes("utf-8")));
                        DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
                        DocumentBuilder db = dbf.newDocumentBuilder();
                        Document dom = db.parse(is);
                        dom.normalize();
                        Element el = dom.getDocumentElement();
                        // A root other than result, or a non-good result with any code but 4005,
                        // leaves status 1.
                        if (el.getTagName().equals("result")) {
                            if (el.getAttribute("type").equals("good")) {
                                String token = el.getAttribute("token");
                                SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
                                if (pref != null) {
                                    SharedPreferences.Editor ed = pref.edit();
                                    // The password and email are taken from ServerDataManager's
                                    // pre_save fields, not from this screen, and stored under
                                    // GalleryAuthActivity's keys next to the new token.
                                    ed.putString(GalleryAuthActivity.pwd_key, ServerDataManager.pre_save_pass);
                                    ed.putString(GalleryAuthActivity.email_key, ServerDataManager.pre_save_email);
                                    ed.putString(GalleryAuthActivity.token_key, token);
                                    ed.apply();
                                }
                                gotoStatus = 0;
                            } else {
                                // Reply code 4005 maps to status 2, the rejected-code message.
                                if (el.getAttribute("code").equals("4005")) {
                                    gotoStatus = 2;
                                }
                            }
                        }


                        break;

                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } while (false);

                // Success opens GalleryAuthActivity with noauth set to true and finishes this
                // activity, so back does not return to the form.
                if (gotoStatus == 0) {
                    Intent i = new Intent(getApplicationContext(), GalleryAuthActivity.class);
                    i.putExtra("noauth", true);
                    startActivity(i);
                    GalleryActivateActivity.this.finish();
                } else {
                    final int errorCode = gotoStatus;
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            AlertDialog.Builder alert = new AlertDialog.Builder(GalleryActivateActivity.this);
                            AlertDialog alertDialog = alert
                                    .setTitle("Warning")
                                    .setCancelable(false)
                                    .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int which) {
                                            dialog.dismiss();
                                            // Only status 1 closes the activity after OK. For a
                                            // rejected or empty code the form stays open for
                                            // another try.
                                            if (errorCode == 1) {
                                                GalleryActivateActivity.this.finish();
                                            }
                                        }
                                    }).setMessage(getResources().getString( Errors[errorCode] ))
                                    .create();
                            // The dialog is skipped if the activity is already closing.
                            if (!GalleryActivateActivity.this.isFinishing()) {
                                alertDialog.show();
                            }
                        }
                    });
                }
                }
            }).start();
        }});
    }

    /**
     * The toolbar up arrow behaves like the back key.
     */
    @Override
    public boolean onSupportNavigateUp() {
        onBackPressed();
        return true;
    }
}
