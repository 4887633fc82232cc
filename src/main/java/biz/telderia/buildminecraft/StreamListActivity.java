/*
 * Shows a list of streams stored in a local database and refreshes that database in the background
 * from a remote JSON list, saving a JPEG preview for each stream into a directory. onCreate fills
 * the list from the database, and onResume or the reload menu calls check_start_update. That
 * method compares the current time with the last refresh time stored under STREAM_UPDATE and may
 * start DownloadStreamAsyncXML. The task shows a progress dialog, updates and prunes the stream
 * rows, removes stale previews, downloads missing ones, then saves the time and reloads the list
 * on the UI thread. Tapping a row opens PlayStreamActivity with request code 1, and returning from
 * it may show an interstitial ad.
 */
package biz.telderia.buildminecraft;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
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

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONArray;
import org.json.JSONObject;

public class StreamListActivity extends AppCompatActivity {
    /**
     * Extra key under which the tapped stream's id is passed to PlayStreamActivity.
     */
    public static String extraID = "StreamID";
    /**
     * Key for get_env_k and set_env_k whose value is the last refresh time in milliseconds,
     * written as a decimal string.
     */
    public static final String STREAM_UPDATE = "stream_update";
    private AdRequest adRequest;
    private InterstitialAd mInterstitialAd;
    private AdView adView=null;
    private FrameLayout adFrame;
    private sdmDB dbHelper;

    /**
     * Each bitmap here that is not already recycled is recycled in onDestroy.
     */
    private List<Bitmap> bitmaps = new ArrayList<>();
    Handler uiHandler = new Handler();
    /**
     * Backing list of the adapter, also read by the item click handler; update_list refills it
     * while holding its lock.
     */
    private final ArrayList<sItem> data= new ArrayList<>();
    private ArrayAdaptersItem adapter;
    private ServerDataManager serverDataManager;

    private Dialog dialog;
    private TextView txt_progress;

    /**
     * Non-null from the start of a refresh until its onPostExecute runs; onResume checks it so
     * that returning to the screen does not start a second refresh.
     */
    DownloadStreamAsyncXML updateTask = null;


    /**
     * With no stored time, ltime stays 0 and a refresh always starts. A stored value that is not a
     * number makes Long.parseLong throw.
     */
    private void check_start_update(boolean force)
    {
        String tmx = dbHelper.get_env_k(STREAM_UPDATE);
        long ctime = Calendar.getInstance().getTimeInMillis();
        long ltime = 0;
        if (tmx != null) {
            ltime = Long.parseLong(tmx);
        }
        int tmrec = (force ? 10 : 300);  // 10 sec or 5 min cache timeout
        // Example: a non-forced check with the last refresh at 1,000,000 ms and now at 1,200,000
        // does nothing, because 1,200,000 is not above 1,300,000. A clock set back before ltime
        // also triggers a refresh.
        if (ctime > ltime + (tmrec * 1000) || ctime < ltime) {
            updateTask = new DownloadStreamAsyncXML();
            updateTask.execute();
        }
    }

    /**
     * A null ConnectivityManager or no active network both give false.
     */
    private boolean isNetworkAvailable() {
        ConnectivityManager connectivityManager
                = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = null;
        if (connectivityManager != null) {
            activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        }
        return activeNetworkInfo != null && activeNetworkInfo.isConnected();
    }

    private void setup_adv(){
        // Building the banner is posted to the UI thread, so it runs after onCreate returns, by
        // which time adFrame and MobileAds are set up.
        uiHandler.post(new Runnable() {
            @Override
            public void run() {
                //create new adView
                adView = new AdView(StreamListActivity.this);
                //set up size
                adView.setAdSize(AdSize.BANNER);
                //set up unit id
                adView.setAdUnitId(MainActivity.admob_id);
                adRequest = new AdRequest.Builder()
                        .build();
                if ((adView.getAdSize() != null || adView.getAdUnitId() != null) && adView != null && adRequest != null) {
                    if (!isFinishing()) {
                        // No ad is requested for a finishing activity, but the view is still added
                        // to the frame below.
                        adView.loadAd(adRequest);
                    }
                }
                adFrame.addView(adView);
            }
        });
    }

    /**
     * Must run on the UI thread because it notifies the adapter; both callers, onCreate and the
     * posted runnable in onPostExecute, meet this.
     */
    private void update_list()
    {
        synchronized (data) {
            data.clear();
            adapter.clear();
            dbHelper.fill_list_stream(data);
            adapter.notifyDataSetChanged();
        }

    }

    private String videoID;
    private FirebaseAnalytics mFirebaseAnalytics;

    /**
     * The analytics instance is fetched on first use; params may be null, as the list and reload
     * events pass.
     */
    void logFirebaseEvent(String nm, Bundle params) {
        if (mFirebaseAnalytics == null) {
            mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);
        }
        if (mFirebaseAnalytics == null) {
            return;
        }
        mFirebaseAnalytics.logEvent(nm, params);
    }

    /**
     * Builds a new dialog that cannot be cancelled. It also rebinds txt_progress, which
     * onProgressUpdate writes to, so it must run before any progress is published.
     */
    void showProgressDialog() {
        dialog = new Dialog(this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        if (dialog.getWindow() != null)
            dialog.getWindow().setBackgroundDrawable(
                    new ColorDrawable(Color.TRANSPARENT));
        dialog.setContentView(R.layout.cat_tips);
        dialog.setCanceledOnTouchOutside(false);
        dialog.setCancelable(false);
        DottedProgressBar dotProgressBar = (DottedProgressBar) dialog.findViewById(R.id.pg_update);
        dotProgressBar.startProgress();
        txt_progress = (TextView) dialog.findViewById(R.id.txt_progress);
        // Show dialog
        if (!dialog.isShowing()) {
            dialog.show();
        }
    }

    /**
     * A finishing activity is left alone and its dialog is not dismissed.
     */
    void dismissProgressDialog() {
        if (isFinishing()) {
            return;
        }
        if (dialog != null) {
            dialog.dismiss();
        }
    }

    /**
     * The result is 1 on success and null on any failure or cancellation; onPostExecute runs in
     * both cases.
     */
    private class DownloadStreamAsyncXML extends AsyncTask<Void, Integer, Integer> {

        /**
         * Number of previews queued for download, set before the first publishProgress so the text
         * reads correctly.
         */
        int maxProgress;

        @Override
        protected Integer doInBackground(Void... voids) {
            // Without a storage path, a database or a usable directory, the task ends with no
            // network access at all.
            String path = serverDataManager.get_stream_path();
            if (path == null){
                return null;
            }
            if (dbHelper == null){
                return null;
            }
            File dir = new File(path);
            if (!dir.isDirectory()) {
                if (!dir.mkdirs()){
                    return null;
                }
            }

            // Maps a stream id to its medium preview URL, or to null when the entry has no
            // preview, for each stream whose JPEG is not yet readable.
            HashMap<String, String > fz = new HashMap<String, String>();

            Integer res = 1;
            try {
                String xmlUrl = getResources().getString(R.string.url_stream_list);
                String result = null;
                // Any failure in the request or in parsing the JSON lands in the catch below and
                // sets res to null.
                result = httpclient.executeHttpsGet(xmlUrl, getResources().getString(R.string.twitch_clientid));

                JSONObject json_object = new JSONObject(result);
                JSONArray ja = json_object.getJSONArray("streams");
                // Once the answer is read, every row is unflagged and re-flagged only if it appears
                // in it. Rows still unflagged are removed below.
                dbHelper.unset_f_has_list_stream();
                for (int i = 0; i < ja.length(); i++) {
                    JSONObject jo1 = ja.getJSONObject(i);
                    // Entries without a channel object are skipped, so they are not flagged and
                    // are removed with the stale rows.
                    if (jo1.has("channel")) {
                        JSONObject chan = jo1.getJSONObject("channel");
                        String _id = jo1.getString("_id");
                        // -1 means no row exists for this id; a new row is added with its flag
                        // already set to 1.
                        int id = dbHelper.has_list_stream(_id);
                        if (id == -1) {
                            dbHelper.add_stream(_id, chan.getString("name"), chan.getString("display_name"), chan.getString("status"), jo1.getString("created_at"), 1);
                        } else {
                            dbHelper.set_f_has_stream(_id);
                        }
                        File file = new File(path + "/" + _id + ".jpg");
                        if (!file.canRead()) {
                            fz.put(_id, (jo1.has("preview") ? jo1.getJSONObject("preview").getString("medium") : null));
                        }
                    }
                }
            } catch (Exception e) {
                res = null;
            }
            // Returning here skips the deletions below, so a failed or cancelled fetch never
            // empties the stored list.
            if (res == null || isCancelled()) {
                return null;
            }

            // Preview files are removed before the rows, because the ids of unflagged rows cannot
            // be read back after delete_no_f_has_stream.
            List<String> lst = dbHelper.get_stream_no_f_has();
            for (String xz : lst) {
                File file = new File(path + "/" + xz + ".jpg");
                if (file.canRead()) {
                    file.delete();
                }
            }
            dbHelper.delete_no_f_has_stream();
            maxProgress = fz.size();
            int i = 0;
            // The counter i advances for every entry, including those with no link, so the
            // progress text ends at maxProgress. Example: three entries, one with a null link,
            // publish 1, 2 and 3 of 3.
            for (String xz : fz.keySet()) {
                String link = fz.get(xz);
                File file = new File(path + "/" + xz + ".jpg");
                if (!file.canRead() && link != null) {
                    InputStream input = null;
                    OutputStream output = null;
                    HttpsURLConnection connection = null;
                    try {
                        URL url = new URL(link);
                        connection = (HttpsURLConnection) url.openConnection();
                        connection.setReadTimeout(httpclient.HTTP_TIMEOUT);
                        connection.setConnectTimeout(httpclient.HTTP_TIMEOUT);
                        connection.setRequestMethod("GET");
                        connection.setDoInput(true);
                        connection.connect();
                        // skip error responses and non-JPEG content
                        if (connection.getResponseCode() == HttpsURLConnection.HTTP_OK
                                && connection.getContentType().equals("image/jpeg")) {
                            // getContentLength returns -1 when the server sends no length; that
                            // never equals total, so such a file is deleted below as well.
                            int fileLength = connection.getContentLength();

                            // download the file
                            input = connection.getInputStream();
                            output = new FileOutputStream(path + "/" + xz + ".jpg", false);

                            // This local buffer hides the activity's data list within this block.
                            byte data[] = new byte[2048];
                            long total = 0;
                            int count;
                            while ((count = input.read(data)) > 0) {
                                total += count;
                                output.write(data, 0, count);
                            }
                            // drop incomplete downloads
                            if (fileLength != total) {
                                output.close();
                                output = null;
                                file = new File(path + "/" + xz + ".jpg");
                                file.delete();
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        // a broken download leaves no partial preview behind; finally closes it
                        if (output != null) file.delete();
                    } finally {
                        try {
                            if (input != null) {
                                input.close();
                            }
                            if (output != null) {
                                output.close();
                            }
                        } catch (Exception ignored) {
                        }
                        if (connection != null) {
                            connection.disconnect();
                        }
                    }
                }
                // Progress is published from the background thread and shown by onProgressUpdate
                // on the UI thread.
                ++i;
                publishProgress(i);
            }
            return res;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // onPreExecute runs on the UI thread before doInBackground, so the dialog and
            // txt_progress exist before any progress arrives.
            showProgressDialog();
        }


        @Override
        protected void onProgressUpdate(Integer... values) {
            super.onProgressUpdate(values);
            // Example: after the second of five previews the text reads "2 of 5".
            txt_progress.setText(values[0] + " of " + maxProgress);
        }

        protected void onPostExecute(Integer res) {
            updateTask = null;
            // The time is stored even when res is null. A failed fetch is therefore not retried
            // until 5 minutes pass, or 10 seconds for a forced reload.
            dbHelper.set_env_k(STREAM_UPDATE, String.valueOf(Calendar.getInstance().getTimeInMillis()));
                uiHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (!isFinishing()) {
                            update_list();
                        }
                dismissProgressDialog();
                    }
                });

            super.onPostExecute(res);
        }

    }


    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The adapter is bound to data before update_list fills it, and adFrame is set before
        // setup_adv posts its runnable, which reads it.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_stream_list);
        Toolbar toolbar = (Toolbar)findViewById(R.id.toolbar_list);
        setSupportActionBar(toolbar);
        final ActionBar ab = getSupportActionBar();
        if (ab != null) {
            ab.setDisplayHomeAsUpEnabled(true); // show back button
            ab.setDisplayShowHomeEnabled(true);
            ab.setTitle(getResources().getString(R.string.str_title_stream));
            ab.setDisplayShowTitleEnabled(true);
        }

        dbHelper = new sdmDB(this);
        serverDataManager = ServerDataManager.getInstance(getApplicationContext());

        ListView lv = (ListView)findViewById(R.id.listView);
        adapter = new ArrayAdaptersItem(this, R.layout.stream_list_item, data,
                serverDataManager.get_stream_path());
        lv.setAdapter(adapter);
        lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, final View view, int position, long id) {
                // The row id is used directly as an index into data.
                sItem xx = data.get((int)id);

                videoID = xx.streamId;
                // Log event
                Bundle invenParams = new Bundle();
                invenParams.putString(FirebaseAnalytics.Param.ITEM_ID, videoID);

                logFirebaseEvent( "stream_click", invenParams);

                if(!isNetworkAvailable()){
                    Toast.makeText(getApplicationContext(), getResources().getText(R.string.msg_no_inet), Toast.LENGTH_LONG).show();
                } else {
                    Intent i=new Intent(StreamListActivity.this, PlayStreamActivity.class);
                    i.putExtra(extraID, videoID);
                    // Request code 1 is matched in onActivityResult to offer an interstitial when
                    // the player returns.
                    startActivityForResult(i, 1);
                }
            }
        });

        // Log event
        logFirebaseEvent( "stream_list", null);

        update_list();
        mInterstitialAd = new InterstitialAd(this);
        mInterstitialAd.setAdUnitId(MainActivity.admob_page_id);
        adFrame = (FrameLayout)this.findViewById(R.id.adv_frame);

        // MobileAds is initialised here, before the posted banner runnable runs.
        MobileAds.initialize(this, MainActivity.admob_id);
        setup_adv();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.stream_toolbar_reload, menu);
        return true;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (adView != null) {
            adView.destroy();
        }

        for (Bitmap b : bitmaps) {
            try {
                if(!b.isRecycled()) {
                    b.recycle();
                }
            }catch (Exception ignored){}
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.action_reload) {
            // Log event
            logFirebaseEvent( "stream_reload", null);
            // A forced check only waits out a 10-second window since the last refresh. Unlike
            // onResume, it does not look at updateTask first.
            check_start_update(true);
            return true;
        }
        return super.onOptionsItemSelected(item);

    }

    @Override
    protected void onPause() {
        super.onPause();
        if (adView != null) {
            adView.pause();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (adView != null) {
            adView.resume();
        }
        // Only a non-forced check runs here, and only when no refresh is in progress; reopening
        // the screen within 5 minutes reuses the stored list.
        if (updateTask == null) {
            check_start_update(false);
        }
        // A new interstitial is requested on each resume unless one is already loading, so one may
        // be ready when show_ad is called.
        if (mInterstitialAd != null && !mInterstitialAd.isLoading()) {
            mInterstitialAd.loadAd(new AdRequest.Builder().build());
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // Only returns from PlayStreamActivity, started with code 1, lead to an ad; other results
        // are ignored.
        if (requestCode == 1) {
            show_ad();

        }
    }

    @Override
    public boolean onSupportNavigateUp() {
        onBackPressed();
        return true;
    }

    /**
     * The interval is tracked in the static MainActivity.tm_adv_last, so it is shared with other
     * screens that update it. Example: if tm_adv times tm_adv_k is 60,000 and the last ad ran at
     * 100,000 ms, the next ad can show only after 160,000 ms.
     */
    public void show_ad(){
        long tmx = System.currentTimeMillis();
        if (mInterstitialAd != null && mInterstitialAd.isLoaded() && (tmx - MainActivity.tm_adv_last) > (MainActivity.tm_adv * MainActivity.tm_adv_k)) {
            MainActivity.tm_adv_last = tmx;
            mInterstitialAd.show();
        }
    }

}
