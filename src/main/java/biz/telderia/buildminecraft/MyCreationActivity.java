/*
 * Shows the signed-in user's gallery items as a list, and lets the user publish, unpublish, open
 * or create an item. onCreate reads the saved token and hands over to the sign-in screen when none
 * is stored. It then prepares a writable moc_cache folder and, on a worker thread, checks the
 * token before calling get_data. get_data fetches the item list over HTTPS, parses the XML reply
 * and, on the main thread, replaces the shared data list and starts one UploadIcons task per item.
 * Each task saves that item's preview into the cache folder. Worker threads pass UI work back
 * through handler or runOnUiThread, and changes to data are made inside synchronized blocks on
 * data.
 */
package biz.telderia.buildminecraft;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.MobileAds;

import java.io.BufferedWriter;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.URL;
import java.util.ArrayList;

import javax.net.ssl.HttpsURLConnection;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;

public class MyCreationActivity extends AppCompatActivity {
    /**
     * Null until the runnable posted by setup_adv runs, which is why onPause, onResume and
     * onDestroy check it first.
     */
    private AdView adv = null;
    private AdRequest adRequest;
    private FrameLayout adFrame;

    /**
     * Created while the activity is built on the main thread, so worker threads post their UI
     * updates through it.
     */
    Handler handler = new Handler();
    /**
     * Backing list shared with the adapter; it is only changed on the main thread and inside
     * synchronized(data).
     */
    private ArrayList<cItem> data = new ArrayList<>();
    private ListView lv;
    private ArrayAdaptercItem adapter;
    /**
     * The moc_cache folder where previews are saved as the item id plus .jpg; its path is also
     * given to the adapter.
     */
    private File sdCard;
    /**
     * Empty-list hint, shown only when data is still empty after a load.
     */
    private TextView txt_pmoc;
    /**
     * Request code for MyDetailsActivity; a RESULT_OK return under it reloads the list in
     * onActivityResult.
     */
    private int REQUEST_CODE_MOC = 1;
    /**
     * Session token from the default SharedPreferences, sent in every request body.
     */
    String token = null;

    @Override
    public void onBackPressed() {
        super.onBackPressed();

    }

    /**
     * The toolbar up arrow acts like the back button and reports the event as handled.
     */
    @Override
    public boolean onSupportNavigateUp() {
        onBackPressed();
        return true;
    }

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_my_creation);
        setSupportActionBar((Toolbar) findViewById(R.id.toolbar_list));
        ActionBar actionBar = getSupportActionBar();
        boolean ok = true;
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setDisplayShowHomeEnabled(true);
            actionBar.setTitle(getResources().getString(R.string.galleryMC));
            actionBar.setDisplayShowTitleEnabled(true);
        }
        // The token is read under GalleryAuthActivity.token_key; without one the activity opens
        // sign-in and returns before any views, threads or ads are set up.
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        if (prefs != null) {
            token = prefs.getString(GalleryAuthActivity.token_key, null);
        }
        if (token == null) {
            startActivity(new Intent(getApplicationContext(), GalleryAuthActivity.class));
            finish();
            return;
        }
        // Prefers the external cache and falls back to the internal cache when it is missing or
        // not writable; ok becomes false only when no folder is available or moc_cache cannot be
        // used.
        File cacheDir = getExternalCacheDir();
        if (cacheDir == null || !cacheDir.canWrite()) {
            cacheDir = getCacheDir();
            if (cacheDir == null) ok = false;
        }
        if (ok) {
            sdCard = new File(cacheDir.getAbsolutePath() + "/moc_cache");
            // An existing folder must be writable; otherwise mkdir must succeed in creating it.
            if (sdCard.isDirectory()) ok = sdCard.canWrite();
            else ok = sdCard.mkdir();
        }
        if (!ok) {
            Toast.makeText(this, R.string.mycr_no_storage, Toast.LENGTH_SHORT).show();
            finish();
            return;
        }
        lv = (ListView) findViewById(R.id.listCr);
        // The three callbacks, in order: set_private_public with true, set_private_public with
        // false, and opening MyDetailsActivity for the item's id.
        adapter = new ArrayAdaptercItem(this, R.layout.my_creation_item, data, sdCard.getAbsolutePath(), new OnClickBtn() {
            @Override
            public void Click(cItem item, ProgressBar bar) {
                set_private_public(item, true, bar);
            }
        }, new OnClickBtn() {
            @Override
            public void Click(cItem item, ProgressBar bar) {
                set_private_public(item, false, bar);
            }
        }, new OnClickBtn() {
            @Override
            public void Click(cItem item, ProgressBar bar) {
                Intent intent = new Intent(getApplicationContext(), MyDetailsActivity.class);
                intent.putExtra("id", item.getId());
                startActivityForResult(intent, REQUEST_CODE_MOC);
            }
        });
        // Automatic notify is off, so each change to data must be followed by an explicit
        // notifyDataSetChanged, as in get_data and the publish handler.
        adapter.setNotifyOnChange(false);
        lv.setAdapter(adapter);
        (findViewById(R.id.txt_new)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getApplicationContext(), MyDetailsActivity.class);
                // Sends new=true instead of an id; a RESULT_OK return reloads the list.
                intent.putExtra("new", true);
                startActivityForResult(intent, REQUEST_CODE_MOC);
            }
        });
        txt_pmoc = (TextView) findViewById(R.id.txt_pmoc);
        // Stays hidden until get_data knows whether the list is empty.
        txt_pmoc.setVisibility(View.INVISIBLE);
        // Проверка токена и первичная загрузка
        new Thread(new Runnable() {
            @Override
            public void run() {
                int status = 1; // 0 - OK, 1 - ошибка, 2 - отсутствуют права
                try {
                    // A result element with type good means the token is valid and code 4010 means
                    // it was rejected; any other reply, or a network or parse exception, leaves
                    // status at 1.
                    String body = "action=check&token=" + token;
                    String res = httpclient.executeHttpsPost(getResources().getString(R.string.url_reg), body);
                    DocumentBuilderFactory builderFactory = DocumentBuilderFactory.newInstance();
                    DocumentBuilder builder = builderFactory.newDocumentBuilder();
                    Document document = builder.parse(new InputSource(new ByteArrayInputStream(res.getBytes("utf-8"))));
                    document.normalize();
                    Element rootElement = document.getDocumentElement();
                    if (rootElement.getTagName().equals("result")) {
                        if (rootElement.getAttribute("type").equals("good")) {
                            // Writes the same token back; status becomes 0 only when preferences
                            // are available.
                            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
                            if (prefs != null) {
                                SharedPreferences.Editor ed = prefs.edit();
                                ed.putString(GalleryAuthActivity.token_key, token);
                                ed.apply();
                                status = 0;
                            }
                        } else if (rootElement.getAttribute("code").equals("4010")) status = 2;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // A rejected token goes to sign-in; any other failure shows a non-cancelable
                // dialog whose OK button closes this screen.
                if (status == 2) {
                    Intent intent = new Intent(getApplicationContext(), GalleryAuthActivity.class);
                    startActivity(intent);
                    finish();
                } else if (status != 0) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            AlertDialog.Builder builder = new AlertDialog.Builder(MyCreationActivity.this);
                            builder.setTitle("Warning").setCancelable(false).setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int id) {
                                    dialog.dismiss();
                                    MyCreationActivity.this.finish();
                                }
                            }).setMessage(getResources().getString(R.string.mycr_dlg_err_common));
                            AlertDialog alertDialog = builder.create();
                            // Not shown once the activity is finishing, so no dialog is opened on
                            // a screen that is closing.
                            if (!isFinishing()) alertDialog.show();
                        }
                    });
                } else {
                    // get_data does network I/O, so it stays on this worker thread; it posts the
                    // list swap itself.
                    get_data();
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            adapter.notifyDataSetChanged();
                        }
                    });
                }
            }
        }).start();
        adFrame = (FrameLayout) findViewById(R.id.adv_frame);
        // The ads SDK is initialized before setup_adv posts the banner creation.
        MobileAds.initialize(this, MainActivity.admob_id);
        setup_adv();
    }

    /**
     * Must run off the main thread. Posts action=list, builds a new cItem list from each
     * item_gallery child of a good result, and hands it to the main thread; any reply other than
     * good leaves items null and the shown list unchanged.
     */
    private void get_data() {
        int status = 3; // 2 - OK, 3 - ошибка, 4 - нужна авторизация
        // Filled here and swapped into data on the main thread, where the list view reads it.
        ArrayList<cItem> items = null;
        try {
            String body = "action=list&token=" + token;
            String res = httpclient.executeHttpsPost(getResources().getString(R.string.url_items), body);
            DocumentBuilderFactory builderFactory = DocumentBuilderFactory.newInstance();
            DocumentBuilder builder = builderFactory.newDocumentBuilder();
            Document document = builder.parse(new InputSource(new ByteArrayInputStream(res.getBytes("utf-8"))));
            document.normalize();
            Element rootElement = document.getDocumentElement();
            if (rootElement.getTagName().equals("result")) {
                if (rootElement.getAttribute("type").equals("good")) {
                    // Replaced only after a good reply, so a failed refresh leaves the old list in
                    // place.
                    items = new ArrayList<>();
                    // Walks only the direct children of result; text and other non-element nodes
                    // between tags are skipped.
                    Node nNode = rootElement.getFirstChild();
                    while (nNode != null) {
                        if (nNode.getNodeType() == Node.ELEMENT_NODE) {
                            Element eElement = (Element) nNode;
                            if (eElement.getTagName().equals("item_gallery")) {
                                String id = eElement.getAttribute("id");
                                String name = eElement.getAttribute("name");
                                // Backslashes are removed from the name, so a\\b shows as ab; ver
                                // and cnt are parsed as int, and the item is public only when pub
                                // is 1.
                                items.add(new cItem(id, name.replace("\\", ""), "", Integer.parseInt(eElement.getAttribute("ver")), Integer.parseInt(eElement.getAttribute("cnt")), eElement.getAttribute("status"), eElement.getAttribute("pub").equals("1")));
                            }
                        }
                        nNode = nNode.getNextSibling();
                    }
                    status = 2;
                } else if (rootElement.getAttribute("code").equals("4010")) status = 4;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // On a rejected token the user goes to sign-in; the posted runnable below still runs and,
        // with items null, only updates the empty-list hint.
        if (status == 4) {
            startActivity(new Intent(getApplicationContext(), GalleryAuthActivity.class));
            finish();
        }
        // Copied into a final local so the main-thread runnable can capture it.
        final ArrayList<cItem> loaded = items;
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (loaded != null) {
                    synchronized (data) {
                        data.clear();
                        data.addAll(loaded);
                    }
                    adapter.notifyDataSetChanged();
                    // one icon download per item, started once the item is in the list
                    for (cItem it : loaded) new UploadIcons().execute(it.getId());
                }
                // Uses the current list even after a failed load, so a failed refresh over a
                // non-empty list keeps the hint hidden.
                txt_pmoc.setVisibility(data.size() > 0 ? View.INVISIBLE : View.VISIBLE);
            }
        });
    }

    /**
     * Called from the adapter's buttons with mode true to publish and false to unpublish. Shows
     * the given progress bar, sends action=publish with value 1 or 0 on a worker thread, and on
     * success sets ispublic on the matching item in data.
     */
    private void set_private_public(final cItem mc, final boolean mode, final ProgressBar pb) {
        // runOnUiThread lets this be called from any thread; on the main thread it runs at once.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                pb.setVisibility(View.VISIBLE);
            }
        });
        new Thread(new Runnable() {
            @Override
            public void run() {
                int status = 1; // 0 - OK, 1 - ошибка, 2 - надо авторизоваться
                try {
                    String body = "action=publish&token=" + token + "&value=" + (mode ? 1 : 0) + "&item=" + mc.getId();
                    String res = httpclient.executeHttpsPost(getResources().getString(R.string.url_items), body);
                    DocumentBuilderFactory builderFactory = DocumentBuilderFactory.newInstance();
                    DocumentBuilder builder = builderFactory.newDocumentBuilder();
                    Document document = builder.parse(new InputSource(new ByteArrayInputStream(res.getBytes("utf-8"))));
                    document.normalize();
                    Element rootElement = document.getDocumentElement();
                    if (rootElement.getTagName().equals("result")) {
                        if (rootElement.getAttribute("type").equals("good")) status = 0;
                        else if (rootElement.getAttribute("code").equals("4010")) status = 2;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // Code 4010 goes to sign-in; other failures hide the bar and show the same closing
                // dialog as the token check.
                if (status == 2) {
                    Intent intent = new Intent(getApplicationContext(), GalleryAuthActivity.class);
                    startActivity(intent);
                    finish();
                } else if (status != 0) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            pb.setVisibility(View.INVISIBLE);
                            AlertDialog.Builder builder = new AlertDialog.Builder(MyCreationActivity.this);
                            builder.setTitle("Warning").setCancelable(false).setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int id) {
                                    dialog.dismiss();
                                    MyCreationActivity.this.finish();
                                }
                            }).setMessage(getResources().getString(R.string.mycr_dlg_err_common));
                            AlertDialog alertDialog = builder.create();
                            if (!isFinishing()) alertDialog.show();
                        }
                    });
                } else {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            pb.setVisibility(View.INVISIBLE);
                            // Same lock as UploadIcons.onPostExecute, which also walks and
                            // changes this list.
                            synchronized (data) {
                                // Matches by id and changes only the first match; the value stored
                                // is the mode that was sent, not one read from the reply.
                                for (cItem el : data) {
                                    if (el.getId().equals(mc.getId())) {
                                        el.ispublic = mode;
                                        break;
                                    }
                                }
                            }
                            adapter.notifyDataSetChanged();
                        }
                    });
                }
            }
        }).start();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (adv != null) {
            adv.destroy();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (adv != null) {
            // Keeps the banner in step with the activity lifecycle; it is released in onDestroy.
            adv.pause();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (adv != null) {
            adv.resume();
        }
    }

    /**
     * Builds the banner on the main thread through handler and adds it to adv_frame. The load is
     * skipped when the activity is finishing, but the view is still added.
     */
    private void setup_adv() {
        handler.post(new Runnable() {
            @Override
            public void run() {
                adv = new AdView(MyCreationActivity.this);
                adv.setAdSize(AdSize.BANNER);
                // The same MainActivity.admob_id that onCreate passed to MobileAds.initialize.
                adv.setAdUnitId(MainActivity.admob_id);
                adRequest = new AdRequest.Builder().build();
                if ((adv.getAdSize() != null || adv.getAdUnitId() != null) && adv != null && adRequest != null && !isFinishing())
                    adv.loadAd(adRequest);
                adFrame.addView(adv);
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only a RESULT_OK return from MyDetailsActivity reloads the list; get_data runs on a new
        // thread because it does network I/O.
        if (requestCode == REQUEST_CODE_MOC && resultCode == RESULT_OK) {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    get_data();
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            adapter.notifyDataSetChanged();
                        }
                    });
                }
            }).start();
        }
    }

    /**
     * Downloads one item's preview and saves it in the cache folder, then marks the item uploaded
     * and refreshes the adapter. get_data's main-thread runnable starts one task per loaded item.
     */
    class UploadIcons extends AsyncTask<String, Void, String> {

        @Override
        protected String doInBackground(String... params) {
            String result = null;
            String mocid = params[0];
            // The item id and token are sent under action=preview to the items endpoint.
            String body = "action=preview&item=" + mocid + "&token=" + token;
            URL url;
            HttpsURLConnection conn = null;
            InputStream is = null;
            OutputStream os = null;
            try {
                String items_url = getResources().getString(R.string.url_items);
                url = new URL(items_url);
                conn = (HttpsURLConnection) url.openConnection();
                conn.setReadTimeout(httpclient.HTTP_TIMEOUT);
                conn.setConnectTimeout(httpclient.HTTP_TIMEOUT);
                conn.setRequestMethod("POST");
                conn.setDoInput(true);
                conn.setDoOutput(true);
                BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(conn.getOutputStream(), "utf-8"));
                writer.write(body);
                writer.close();
                conn.connect();
                // Status and length are read to complete the request; neither value is checked.
                conn.getResponseCode();
                conn.getContentLength();
                // Only an application/octet-stream reply is saved; any other content type returns
                // null and leaves the item unmarked, and a missing type throws and also ends in
                // null.
                if (!conn.getContentType().equals("application/octet-stream")) {
                    conn.disconnect();
                    return null;
                }
                is = conn.getInputStream();
                // Overwrites any earlier file for this id, so a repeated load replaces the
                // preview.
                os = new FileOutputStream(sdCard.getAbsolutePath() + "/" + mocid + ".jpg", false);
                // Copies in 2048-byte chunks until read returns -1 at the end of the stream.
                byte[] buffer = new byte[2048];
                int len;
                while ((len = is.read(buffer)) != -1) {
                    os.write(buffer, 0, len);
                }
                conn.disconnect();
                // Set only after the whole body is written; any exception keeps result null.
                result = mocid;
            } catch (Exception ignore) {
            } finally {
                // Streams are closed only when a connection exists, which covers every path where
                // is or os can be non-null.
                if (conn != null) {
                    try {
                        if (is != null) is.close();
                        if (os != null) os.close();
                    } catch (Exception ignore) {
                    }
                    conn.disconnect();
                }
            }
            return result;
        }

        @Override
        protected void onPostExecute(String mocid) {
            // Runs on the main thread; null means the download failed and nothing changes. Every
            // item with that id is marked, not just the first.
            if (mocid != null) {
                synchronized (data) {
                    for (cItem el : data) {
                        if (el.getId().equals(mocid)) {
                            el.uploaded = true;
                        }
                    }
                }
                adapter.notifyDataSetChanged();
            }
        }

    }

}
