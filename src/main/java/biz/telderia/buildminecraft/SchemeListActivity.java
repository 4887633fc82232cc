/*
 * Shows the list of building schemes for one category group from a local database, and opens a
 * scheme, downloading it first when the data manager says its data is not valid. During onCreate a
 * background thread checks two ad hostnames and then posts update_list to the main handler, which
 * rebuilds the rows and picks each icon from the download folder or from the bundled assets. The
 * refresh button runs DownloadImgCategoryAsyncXML, which fetches the item list as XML, syncs it
 * into the database, downloads missing or new icons and then refreshes the list. Banner ads,
 * interstitial ads and analytics events are handled alongside.
 */
package biz.telderia.buildminecraft;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.ColorDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.DisplayMetrics;
import android.util.SparseBooleanArray;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.ads.MobileAds;
import com.google.firebase.analytics.FirebaseAnalytics;

import java.io.BufferedWriter;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.InetAddress;
import java.net.URL;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import javax.net.ssl.HttpsURLConnection;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

public class SchemeListActivity extends AppCompatActivity {
    /**
     * Created while the activity is constructed, so its runnables run on that thread's looper. It
     * serves the tap throttle, the list refresh, the ad setup and the error toast.
     */
    Handler handler = new Handler();
    private ArrayList<lItem> data = new ArrayList<>();
    private ArrayAdapterlItem adapter;
    private sdmDB dbHelper;
    private Dialog dialog;
    private List<Bitmap> bitmaps = new ArrayList<>();
    /**
     * Only group this screen handles. It is the suffix of the "catnup" and "cat" env keys and the
     * group parameter of the list request.
     */
    int categoryGroup = 1;
    public ServerDataManager sdm;
    private View btn_update;
    private TextView txt_progress;
    private DownloadStepsDialog stepsDialog;
    private AdView adView = null;
    private AdRequest adRequest;
    private FrameLayout adFrame;
    /**
     * Cleared on each accepted tap and set again one second later, so a second tap within that
     * second is ignored.
     */
    private boolean can_tap = true;
    /**
     * Selection kept in fields so ShowStepActivity can still use it when DownloadResult arrives
     * after a download.
     */
    private String cur_scheme_id = null;
    private lItem cur_item = null;
    private InterstitialAd mInterstitialAd;
    private FirebaseAnalytics mFirebaseAnalytics;
    /**
     * Written by the background check in onCreate and read by update_list. It stays true until the
     * check finishes.
     */
    boolean dnsOk=true;

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_scheme_list);
        Toolbar  toolbar = (Toolbar) findViewById(R.id.toolbar_list);
        setSupportActionBar(toolbar);
        ActionBar ab = getSupportActionBar();
        if (ab != null){
           ab.setDisplayHomeAsUpEnabled(true);
           ab.setDisplayShowHomeEnabled(true);
           ab.setTitle(getResources().getString(R.string.str_title_list));
           ab.setDisplayShowTitleEnabled(true);
        }

        DisplayMetrics metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);
        ListView lv = (ListView) findViewById(R.id.listView);
        adapter = new ArrayAdapterlItem(this, R.layout.list_item, data,metrics.widthPixels);
        adapter.setNotifyOnChange(false);
        lv.setAdapter(adapter);
        lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View v, int position, final long id) {
                if( ! can_tap) return;
                can_tap = false;
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        can_tap = true;
                    }
                }, 1000);
                // The click id is used directly as an index into data, so it must match the row
                // position.
                cur_item = data.get((int) id);
                if(cur_item == null) return;
                cur_scheme_id = cur_item.getID();
                Bundle bundle = new Bundle();
                bundle.putString("item_id",cur_scheme_id);
                logEvent("item_click",bundle);
                // Check if there is data. Otherwise download.
                if(!sdm.is_valid_data(cur_scheme_id)){
                    if(!isNetworkAvailable()){
                            Toast.makeText(getApplicationContext(),getResources().getText(R.string.msg_no_inet), Toast.LENGTH_LONG).show();
                    }else {
                        stepsDialog = new DownloadStepsDialog();
                        stepsDialog.set_param(cur_scheme_id, cur_item.getBitmap(), sdm, SchemeListActivity.this, cur_item.getIconpath());
                        // Showing a fragment dialog while the activity is closing would fail, so
                        // it is skipped then.
                        if (!isFinishing()) stepsDialog.show(getFragmentManager(), "DownloadStepsDialog");
                    }
                }else{
                    ShowStepActivity();
                }

            }
        });
        dbHelper = new sdmDB(this);
        sdm = ServerDataManager.getInstance(getApplicationContext());
        btn_update = findViewById(R.id.btn_update);
        String s = dbHelper.get_env_k("catnup" + categoryGroup);
        // The button stays hidden unless the stored flag exists and is not "0". onPostExecute
        // writes "0" after a successful refresh.
        btn_update.setVisibility(s == null || s.equals("0") ? View.GONE : View.VISIBLE);
        btn_update.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                btn_update.setVisibility(View.GONE);
                new DownloadImgCategoryAsyncXML().execute(new Integer[]{categoryGroup}); // An asynchronous task is already an async oper. No need to run it in a separate thread.

            }
        });
        txt_progress =(TextView) findViewById(R.id.txt_progress);
        // validDns does blocking name lookups, so it runs off the main thread. update_list touches
        // the adapter, so it is posted back through handler. If the activity is finishing, the
        // list is never filled.
        new Thread(new Runnable() {
            public void run() {
                dnsOk = validDns();
                if(!isFinishing()) {
                    handler.post(new Runnable() {
                        public void run() {
                            update_list();
                        }
                    });
                }
            }
        }).start();
        logEvent("list_show",null);
        // AD -------------------------------------------------------------------------------------
        adFrame = (FrameLayout) findViewById(R.id.adv_frame);
        MobileAds.initialize(this, MainActivity.admob_id);
        setup_adv();
        // Only created here. The first load starts in onResume, which runs after onCreate.
        mInterstitialAd = new InterstitialAd(this);
        mInterstitialAd.setAdUnitId(MainActivity.admob_page_id);
    }
    /**
     * Builds the StepActivity extras from cur_item and cur_scheme_id and does nothing if either is
     * null. The interstitial is offered only for paid items.
     */
    private void ShowStepActivity(){
        if (cur_item == null) return;
        if(cur_scheme_id == null) return;
        // Needed value of steps. Used in StepActivity as maxsteps.
        int cntstep = cur_item.getMaxsteps();
        // A list row stores 0 when the step count is unknown, so the count is then asked from the
        // data manager.
        if(cntstep == 0) cntstep = sdm.get_count_steps(cur_scheme_id);
        // Call the activity to view the scheme.
        Intent intent = new Intent( getApplicationContext(),StepActivity.class);
        intent.putExtra("scheme_id",cur_scheme_id);
        intent.putExtra("scheme_name",cur_item.getTxt());
        intent.putExtra("step",1);
        intent.putExtra("maxstep",cntstep);
        intent.putExtra("bricks",cur_item.getBricks());
        startActivityForResult(intent, 1);
        if( cur_item.getPaid() ) show_ad();
    }
    /**
     * Any exception from startActivity, for example when no app handles the intent, turns into
     * false so the caller can try another link.
     */
    private boolean StartBrowserActivity(Intent intent){
        try {
            startActivity(intent);
            return true;
        } catch (Exception ex) {
        }
        return false;
    }
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.scheme_toolbar_like, menu);
        return true;
    }
    @Override
    public boolean onSupportNavigateUp() {
        onBackPressed();
        return true;
    }
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == R.id.action_like) {
            // The Play link is tried first. If no activity takes it, the web link from url_like is
            // opened instead.
            Uri url = Uri.parse(getResources().getString(R.string.url_like_play)); // try open as message if isn't market then try like web page
            Intent newIntent = new Intent(Intent.ACTION_VIEW);
            newIntent.setData(url);
            if(!StartBrowserActivity(newIntent)){
                url = Uri.parse(getResources().getString(R.string.url_like));
                newIntent.setData(url);
                StartBrowserActivity(newIntent);
            }
            logEvent("list_like_web",null);
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
    @Override
    protected void onDestroy(){
        super.onDestroy();
        if (adView != null) adView.destroy();
    }
    @Override
    protected void onPause(){
        super.onPause();
        if (adView != null) adView.pause();
    }
    @Override
    protected void onResume(){
        super.onResume();
        if (adView != null) adView.resume();
        // Each resume starts a new interstitial load unless one is running, so show_ad may find a
        // loaded ad later.
        if(mInterstitialAd != null) {
            if (!mInterstitialAd.isLoading())
                mInterstitialAd.loadAd(new AdRequest.Builder().build());
        }
    }
    private boolean isNetworkAvailable() {
        ConnectivityManager connectivityManager
                = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        return activeNetworkInfo != null && activeNetworkInfo.isConnected();
    }

    /**
     * Recycles each bitmap not yet recycled. Errors are caught per bitmap, so one failure doesn't
     * stop the rest. The list itself is not cleared.
     */
    private void recycle_bitmaps(){
        for (Bitmap b:bitmaps) {
            try {
                if (!b.isRecycled())
                    b.recycle();
            }catch (Exception ex){}
        }
    }

    /**
     * Posted so it runs after onCreate returns. The banner is added to adFrame even when loading
     * is skipped because the activity is finishing.
     */
    private void setup_adv(){
        handler.post(new Runnable() {
            public void run() {
                adView=new AdView(SchemeListActivity.this);
                adView.setAdSize(AdSize.BANNER);
                adView.setAdUnitId(MainActivity.admob_id);
                adRequest=new AdRequest.Builder().build();
                if(adView.getAdSize() != null || adView.getAdUnitId() != null)
                    if(adView !=null && adRequest !=null) {
                        if (!isFinishing()) {
                            adView.loadAd(adRequest);
                        }
                    }
                adFrame.addView(adView);
            }
        });
    }

    /**
     * Rebuilds data from the database for categoryGroup, passing the inverse of dnsOk. A null
     * result closes the activity.
     */
    private void update_list(){
        data.clear();
        recycle_bitmaps();
        List<Bundle> lst = dbHelper.get_list_items(categoryGroup,!this.dnsOk);
        if(lst == null){
            finish();
            return;
        }
        for (Bundle el : lst) {
            String iconpath = el.getString("icon");
            // Rows without an icon name are dropped from the list.
            if (iconpath == null) continue; // Error skip
            if(sdm.is_exists_icon(iconpath)) { // get from server folder
                iconpath = "file://"+sdm.get_items_path()+"/" + iconpath;
            }else{// get from assets folder
                iconpath = "file:///android_asset/items/"+iconpath;
            }
            // The raw icon name stays as the third argument, while the last one carries the
            // resolved URL.
            lItem fItem = new lItem(
                                el.getInt("id"),
                                el.getString("name"),
                                el.getString("icon"),
                                null, // no need bitmap
                    0 ,// no need rating,
                                el.getInt("cnt"),
                                el.getBoolean("paid"),
                                el.getString("bricks"),
                                iconpath // icon url
                                );
            data.add(fItem);
        }
        // Because notify-on-change is off, the adapter learns of the clear and the adds only here,
        // in one refresh.
        adapter.notifyDataSetChanged();
    }

    /**
     * Dismisses the download dialog only when it is visible. On failure it posts an error toast to
     * the handler. On success it opens the step screen for the remembered selection.
     */
    public void DownloadResult(boolean success){

        if(stepsDialog != null){
            if(stepsDialog.isVisible()) {
                stepsDialog.dismiss();
                stepsDialog = null;
            }
        }

        if(!success){
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // Show message. Can't download.
                    Toast.makeText(getApplicationContext(),getResources().getText(R.string.msg_dl_error), Toast.LENGTH_LONG).show();
                }
            });
            return;
        }
        // Download OK. Start next activity
        ShowStepActivity();
    }

      /**
       * Gets the analytics instance lazily on first use and drops the event if none is available.
       */
      void logEvent(String event, Bundle params){
        if(mFirebaseAnalytics == null) mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);
        if(mFirebaseAnalytics == null) return;
        mFirebaseAnalytics.logEvent(event,params);
    }
      /**
       * Shows a modal progress dialog that neither a tap outside nor the back key can close.
       * hideProgressDialog is the only way it goes away.
       */
      void showProgressDialog(){
        dialog = new Dialog(this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
        dialog.setContentView(R.layout.cat_tips);
        dialog.setCanceledOnTouchOutside(false);
        dialog.setCancelable(false);
        DottedProgressBar progressBar = (DottedProgressBar) dialog.findViewById(R.id.pg_update);
        progressBar.startProgress();
        // txt_progress now points into the dialog, so onProgressUpdate writes progress there.
        txt_progress =(TextView)dialog.findViewById(R.id.txt_progress);
        dialog.show();
    }
      /**
       * Leaves the dialog alone when the activity is finishing.
       */
      void hideProgressDialog(){
        if (isFinishing()) return;
        if (dialog != null) dialog.dismiss();
    }

    /**
     * Returns the category number when the list and every attempted icon download succeeded, and
     * null otherwise. onPostExecute marks the category as updated only for a non-null result.
     */
    private class DownloadImgCategoryAsyncXML extends AsyncTask<Integer, Integer, Integer> {
        /**
         * Set in the background before the first publishProgress and read by onProgressUpdate for
         * the "of" total.
         */
        int itemCount = 0;
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            showProgressDialog();
        }
        @Override
        protected Integer doInBackground(Integer... params) {
            int cat = params[0]; // Category
            String dir = sdm.get_items_path();
            if (dir == null)
                return null;
            String httpPost = "group=" + cat;
            String result;
            if (dbHelper == null)
                return null; // error
            File d = new File(dir);
            // The items folder is created when missing. The task fails if it can't be created.
            if (!d.isDirectory() && !d.mkdirs())
                return null; // Error creating uploads folder
            // Ids of items added during this sync. Their icons are downloaded again even if a file
            // with that name exists.
            SparseBooleanArray found = new SparseBooleanArray();
            Document doc;
            try {
                // The body is "group=" plus the category, for example "group=1". The reply is
                // parsed as UTF-8 XML whose root must be list_item.
                result = httpclient.executeHttpsPost(getResources().getString(R.string.url_items_list), httpPost);
                DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
                DocumentBuilder db = dbf.newDocumentBuilder();
                doc = db.parse(new InputSource(new ByteArrayInputStream(result.getBytes("utf-8"))));
                doc.normalize();
                Element rootElement = doc.getDocumentElement();
                if (!rootElement.getTagName().equals("list_item"))
                    return null;
                NodeList nodeItems = rootElement.getChildNodes();
                Element el;
                boolean delete = true;
                for (int i = 0; i < nodeItems.getLength(); i++) {
                    Node node = nodeItems.item(i);
                    if(node.getNodeType() != Node.ELEMENT_NODE) continue;
                    el = (Element) node;
                    if (!el.getTagName().equals("item")) continue;
                    // The stored flags are reset once, at the first item element. A reply with no
                    // item elements leaves them as they were before delete_f_has_list_items runs.
                    if (delete) { // reset flags of stored items
                        dbHelper.count_list_items(cat);
                        dbHelper.unset_f_has_list_items(cat);
                        delete = false;
                    }
                    // A missing or non-numeric attribute makes parseInt throw. The catch then
                    // fails the whole task, although rows written for earlier items stay in the
                    // database.
                    int id = Integer.parseInt(el.getAttribute("ident"));  // Id scheme
                    String s_name = el.getAttribute("name");              // Displayed name.
                    int version = Integer.parseInt(el.getAttribute("version")); // Scheme version (file) stored on the server.
                    String s_icon = el.getAttribute("icon");              // Icon file name.
                    int group = Integer.parseInt(el.getAttribute("group"));  // Category
                    int cnt = Integer.parseInt(el.getAttribute("cnt"));   // Step counter of scheme.
                    int paid = Integer.parseInt(el.getAttribute("paid")); // Paid flag.
                    String bricks = el.getAttribute("bricks");            // The list of blocks.
                    // A result of 0 or less means no stored row for this id and version. The item
                    // is then added with flag 1 and noted in found. Otherwise only its flag is
                    // set.
                    int e = dbHelper.get_list_item(id, version); // Get stored item by id and version.
                    if (e <= 0) {
                        dbHelper.add_list_item(id, s_name, version, s_icon, group, cnt, paid, bricks, 1);
                        found.append(id, true);
                    } else {
                        dbHelper.set_f_has_list_item(id);
                    }
                }
                dbHelper.delete_f_has_list_items(cat);
            } catch (Exception ex) {
                doc = null;
            }
            if(doc == null)
                return null;
            // A cancelled task stops before any icon download.
            if(isCancelled()) {
                return null;
            }
            List<Bundle> lst = dbHelper.get_icons_list_item(cat);
            if(lst == null) {
                return null;
            }
            this.itemCount = lst.size();
            Integer resultCat = cat;
            int i = 0;
            for (Bundle el : lst) {
                String icon = el.getString("icon");
                String name = dir + "/" + icon;
                File f = new File(name);
                // An icon name that resolves outside the items folder, such as one with "..", is
                // not downloaded but still counts in the progress.
                if (!isInsideDir(d, f)) {
                    publishProgress(++i);
                    continue;
                }
                // Downloads when the file is missing or unreadable, is empty, or belongs to an
                // item added in this sync.
                if (!f.canRead() || f.length() == 0 || found.get(el.getInt("id"),false)) {
                    // For id 7 and icon "a.png" the body is "entry=7&name=a.png".
                    String httpPostPack = "entry=" + el.getInt("id") + "&name=" + icon;
                    Boolean err = true;
                    HttpsURLConnection conn = null;
                    InputStream is = null;
                    OutputStream os = null;
                    long total = 0;
                    int lenght;
                    try {

                        URL url = new URL(getString(R.string.url_bricks));
                        conn = (HttpsURLConnection) url.openConnection();
                        conn.setReadTimeout(httpclient.HTTP_TIMEOUT);
                        conn.setConnectTimeout(httpclient.HTTP_TIMEOUT);
                        conn.setRequestMethod("POST");
                        conn.setDoInput(true);
                        conn.setDoOutput(true);
                        //post parameters.
                        BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(conn.getOutputStream(), "utf-8"));
                        writer.write(httpPostPack);
                        writer.close();
                        conn.connect();
                        // Reading the response code makes sure the request has been sent before
                        // the length and content type are read.
                        conn.getResponseCode();
                        lenght = conn.getContentLength();
                        String attachment = conn.getContentType();
                        // Only a binary reply is saved. Any other content type leaves err true, so
                        // finally deletes the icon file, even one that existed before.
                        if (attachment.equals("application/octet-stream")) {
                            is = conn.getInputStream();
                            // Saving to internal storage.
                            os = new FileOutputStream(name, false);
                            byte[] data = new byte[2048];
                            int len = 0;
                            while ((len = is.read(data)) > 0) {
                                total += len;
                                os.write(data, 0, len);
                            }
                            // The bytes written must equal the declared length. For example, 4096
                            // bytes against a declared 5000 deletes the file and makes the task
                            // return null.
                            if (lenght == total) err = false;
                            else resultCat = null; // incomplete file fails the whole update
                            os.close();
                        }
                    } catch (Exception ex) {
                        err = true;
                    } finally {
                        // Failed or partial icons are removed so the next update sees them as
                        // missing. Stream close errors are ignored, and the connection is always
                        // released.
                        if (err) {
                            f.delete();
                        }
                        try {
                            if (is != null) is.close();
                            if (os != null) os.close();
                        } catch (Exception ex) {
                        }
                        if (conn != null) conn.disconnect();
                    }
                }
                // Counts each listed icon, whether it was downloaded, already present or skipped.
                publishProgress(++i);
            }
            return resultCat;
        }

        /**
         * Compares canonical paths, which resolve ".." and links. The added separator keeps a base
         * "/x/items" from accepting "/x/items2/a.png".
         */
        private boolean isInsideDir(File base, File f) {
            try {
                String basePath = base.getCanonicalPath();
                if (!basePath.endsWith(File.separator)) basePath += File.separator;
                return f.getCanonicalPath().startsWith(basePath);
            } catch (IOException ex) {
                return false;
            }
        }

        @Override
        protected void onPostExecute(Integer cat) {
            // Stores the update time under "cat" plus the category and sets "catnup" to "0", so
            // the refresh button stays hidden on the next onCreate.
            if (cat != null) {
                dbHelper.set_env_k("cat" + cat, String.valueOf(Calendar.getInstance().getTimeInMillis()));
                dbHelper.set_env_k("catnup" + cat, "0");
            }
            if(!isCancelled()) {
                // Waits one second, then closes the progress dialog and reloads the rows from the
                // database. The delay applies on failure too.
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        hideProgressDialog();
                        update_list();
                    }
                }, 1000);
            }
            super.onPostExecute(cat);
        }

        @Override
        protected void onProgressUpdate(Integer... progress){
            super.onProgressUpdate(progress);
            // Shows for example "3 of 12", writing into the dialog's text view that
            // showProgressDialog assigned.
            txt_progress.setText(progress[0].toString() + " of " + this.itemCount);
        }

    }

    /**
     * Shows the interstitial only when it is loaded and more than tm_adv times tm_adv_k
     * milliseconds have passed since the last one. That last time is a static on MainActivity, so
     * the interval is shared with other screens using it.
     */
    public void show_ad(){
        long tm_adv_cur = System.currentTimeMillis();
        if (mInterstitialAd != null && mInterstitialAd.isLoaded()) {
            if( (tm_adv_cur - MainActivity.tm_adv_last) > MainActivity.tm_adv * MainActivity.tm_adv_k){
                MainActivity.tm_adv_last = tm_adv_cur;
                mInterstitialAd.show();
            }
        }
    }

    public boolean validDns(){
        String[] hst={"googleads.g.doubleclick.net","media.admob.com"};
        StringBuilder sb = new StringBuilder();
        for(String h:hst){
            try {
                InetAddress i = InetAddress.getByName(h);
                if(i.toString().equals("127.0.0.1") || i.toString().equals("localhost")) {
                    logEvent("NOT_VAILD_DNS",null);
                    return false;
                }
            } catch (UnknownHostException e) {
                // good
            }
        }
        return  true;
    }
}
