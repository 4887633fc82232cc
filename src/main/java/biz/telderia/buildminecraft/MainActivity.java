/*
 * Runs the home screen. Its buttons open the scheme list, gallery, pixel-art, video and stream
 * screens, and each of those also tries to show an interstitial ad, limited by static timers. On
 * resume, if category 1 was last refreshed more than a day ago, an AsyncTask fetches an ad
 * configuration XML, stores the ad ids and timing in sdmDB, then posts the category request and
 * compares the item count with the local one to fill the new-items badge. A loading dialog covers
 * the task and is dismissed when it ends, and listeners chain the image animations so that the
 * move-out animation ends by opening the scheme list.
 */
package biz.telderia.buildminecraft;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.util.DisplayMetrics;
import android.util.SparseBooleanArray;
import android.view.View;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.messaging.FirebaseMessaging;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.util.Calendar;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

public class MainActivity extends AppCompatActivity {
    /**
     * Loading dialog created by showTips and dismissed in onPostExecute; each showTips call
     * replaces the reference.
     */
    private Dialog dialog;

    private FirebaseAnalytics mFirebaseAnalytics;
    public static final String Tag = "buildminecraft";

    private ImageView img_car;
    private TextView txt_add;

    /**
     * The listeners set in onCreate link these. car_move_out hides the image and opens the scheme
     * list, car_pulse restores the normal drawable, car_move_out0 leads to car_move, and
     * car_move_out1 leads to car_move0 or car_move1 at random.
     */
    private Animation car_move_out, car_move_out0, car_move_out1, car_pulse, car_move, car_move0, car_move1;

    private sdmDB dbHelper;
    private ServerDataManager serverData;

    private InterstitialAd mInterstitialAd;
    /**
     * Defaults that onCreate replaces with values stored in sdmDB, and that get_ad replaces with
     * the server response; being static, they outlive this activity instance.
     */
    public static String admob_id = "ca-app-pub-0000000000000000/0000000000";
    public static String admob_page_id = "ca-app-pub-0000000000000000/1111111111";
    /**
     * tm_adv is the base gap in milliseconds between interstitials and tm_adv_k multiplies it;
     * tm_adv_last is when one was last shown. With 30000 and k = 2, ads are at least 60 seconds
     * apart.
     */
    public static long tm_adv = 30000, tm_adv_last = 0, tm_adv_k = 1;

    public static final String STR_UPGRADE = "upgrade";

    /**
     * Created on the main thread with the activity, so runnables posted from the background task
     * run on the UI thread.
     */
    private Handler handler = new Handler();

    /**
     * Matched again in onRequestPermissionsResult to recognise this activity's own request.
     */
    int permissionRequestCode = 200;

    private View btn_videos;
    private View videos_sep1;

    private View btn_stream;
    private View stream_sep;

    private void SchemeListShow (){
        Intent scheme_list_intent = new Intent(this, SchemeListActivity.class);
        startActivity(scheme_list_intent);
        show_ad();
    }

    /**
     * Returns false instead of throwing when the intent cannot be started, so callers can retry
     * with a fallback URI.
     */
    private boolean StartBrowserActivity (final Intent intent){
        try {
            startActivity(intent);
        } catch (final Exception e) {
            return false;
        }

        return true;
    }

    /**
     * Called from doInBackground, so it runs off the UI thread and touches views only through
     * handler. Any network or parse failure is swallowed and leaves the previous static values in
     * place.
     */
    private void get_ad(){
        try {
            String ver = "8";

            String req = getResources().getString(R.string.url_ad) + ver;

            String items = httpclient.executeHttpGet(req);
            DocumentBuilderFactory dfactory = DocumentBuilderFactory.newInstance();
            DocumentBuilder docBuilder = dfactory.newDocumentBuilder();
            // The response text is turned into UTF-8 bytes before parsing; a null response throws
            // here and ends the method.
            Document doc = docBuilder.parse(new InputSource(new ByteArrayInputStream(items.getBytes("utf-8"))));
            doc.normalize();
            final Element root = doc.getDocumentElement();
            NodeList nodes = root.getChildNodes();
            int items_num = nodes.getLength();
            for (int i = 0; i < items_num; ++i) {
                Node item = nodes.item(i);
                if(item.getNodeType() == Node.ELEMENT_NODE){
                    Element obj = (Element)item;
                    // The "admob" element carries the interstitial id in data, plus optional
                    // upgrade, sopt and nom attributes.
                    if(obj.getAttribute("name").equals("admob")){
                        admob_id = obj.getAttribute("data");
                        if(obj.hasAttribute(STR_UPGRADE)){
                            final String upgradeMessage = obj.getAttribute(STR_UPGRADE);

                            // The dialog must be built on the UI thread, so it is posted to the
                            // handler; the check skips it once the activity is gone.
                            if(!isDestroyed()) {
                                handler.post(new Runnable() {
                                    public void run() {

                                        AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this, R.style.UpdateAlertDialog);

                                        builder.setCancelable(false)
                                                .setTitle("Warning!")
                                                .setMessage((upgradeMessage != null) && (upgradeMessage.length() > 0) ? upgradeMessage : "Need to update the App!")
                                                .setCancelable(false)
                                                .setPositiveButton("OK",
                                                        new DialogInterface.OnClickListener() {
                                                            public void onClick(DialogInterface dialog, int whichButton) {
                                                                // Tries the store URI first and the web URI if no
                                                                // app handles it, then finishes the activity either
                                                                // way.
                                                                Uri uri = Uri.parse(getResources().getString(R.string.url_like_play));
                                                                Intent goToMarket = new Intent(Intent.ACTION_VIEW).setData(uri);
                                                                if (!StartBrowserActivity(goToMarket)) {
                                                                    goToMarket.setData(Uri.parse(getResources().getString(R.string.url_like)));
                                                                    StartBrowserActivity(goToMarket);
                                                                }
                                                                finish();
                                                            }
                                                        });
                                        AlertDialog alertDialog = builder.create();
                                        if (!isFinishing()) {
                                            alertDialog.show();
                                        }
                                    }
                                });
                            }
                        }

                        // Reset before parsing, so a missing or non-numeric sopt leaves 0.
                        serverData.show_opt = 0;
                        if(obj.hasAttribute("sopt")) {
                            try {
                                serverData.show_opt = Integer.valueOf(obj.getAttribute("sopt"));
                            } catch (final Exception e) {
                            }
                        }

                        // If nom is absent, the videos entry is shown now; if present, only the
                        // flag is set and saved, and onCreate reads serverData.nom to hide the
                        // entry.
                        if(!obj.hasAttribute("nom")) {
                            if (!isFinishing()) {
                                handler.post(new Runnable() {
                                    public void run() {
                                        btn_videos.setVisibility(View.VISIBLE);
                                        videos_sep1.setVisibility(View.VISIBLE);
                                    }
                                });
                            }
                            serverData.nom = false;
                        }else{
                            serverData.nom = true;
                        }

                        serverData.save_nom();

                    }else if(obj.getAttribute("name").equals("admobpage")){
                        admob_page_id = obj.getAttribute("data");
                        try {
                            // timeout is in seconds, so "45" gives 45000 ms. If timeout or k fails
                            // to parse, tm_adv becomes 60000 and tm_adv_k keeps its previous
                            // value.
                            tm_adv = (Long.valueOf(obj.getAttribute("timeout")) * 1000);
                            if(obj.hasAttribute("k")){
                                tm_adv_k = Integer.valueOf(obj.getAttribute("k"));
                            }else{
                                tm_adv_k = 1;
                            }
                        } catch (final Exception e) {
                            tm_adv = 60000;
                        }
                    }
                }
            }
        } catch (final Exception e) {
        }
    }

    /**
     * Random value from 5 to 9: Math.random() times 5, truncated, gives 0 to 4, and 5 is added.
     */
    private int get_max_clicks(){
        return ((int)(5 * (Math.random())) + 5);
    }

    /**
     * Reads the timestamp that onPostExecute stores under "cat" plus the group. It returns true
     * when there is no stamp (ltm stays 0), more than 86,400,000 ms have passed, or the clock is
     * earlier than the stamp. Example: a stamp of 1,000 and a current time of 86,401,001 give
     * true.
     */
    private boolean is_need_start_update(int group_id){
        String s_dt = dbHelper.get_env_k("cat" + group_id);
        long tm = Calendar.getInstance().getTimeInMillis();
        long ltm = 0;
        if(s_dt != null){
            ltm = Long.parseLong(s_dt);
        }

        if((tm > ltm + 1000 * 60 * 60 * 24) || (tm < ltm)){
            return true;
        }
        return false;
    }

    /**
     * True from API 23 on, where permissions are granted at run time.
     */
    private boolean shouldAskPermission() {
        return(Build.VERSION.SDK_INT>Build.VERSION_CODES.LOLLIPOP_MR1);
    }

    /**
     * onResume starts a download only while task is null and currentCategory is -1; this class
     * never resets either, so one instance runs at most one update.
     */
    private DownloadCategoryAsyncXML task = null;
    int currentCategory = -1;

    /**
     * Non-cancelable, untitled dialog with a transparent background and an animated dotted
     * progress bar; it stays until onPostExecute dismisses it.
     */
    private void showTips(){
        dialog = new Dialog(this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialog.setContentView(R.layout.cat_tips);
        dialog.setCanceledOnTouchOutside(false);
        dialog.setCancelable(false);
        DottedProgressBar dottedProgressBar = (DottedProgressBar) dialog.findViewById(R.id.pg_update);
        dottedProgressBar.startProgress();

        dialog.show();
    }

    private void try_to_show_btn(Integer group, Integer new_items_num){
        if(isDestroyed()){
            return;
        }
        // The badge shows only a positive count; zero leaves it as it was.
        if(new_items_num > 0){
            txt_add.setText(String.valueOf(new_items_num));
            txt_add.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Takes a group id and returns the same id on success or null on any failure; new_items
     * carries the count of added items to onPostExecute.
     */
    private class DownloadCategoryAsyncXML extends AsyncTask<Integer, Void, Integer>{
        Integer group;
        Integer new_items = 0;
        @Override
        protected Integer doInBackground(Integer ...groups) {
            // This local shadows the group field, which is assigned further down only once the
            // directory checks pass.
            Integer group = groups[0];
            // The ad config is refreshed first so the values stored just below come from this
            // response.
            get_ad();
            if(dbHelper == null){
                return (null);
            }

            {
                // Stored so the next onCreate can restore them before any network reply arrives.
                dbHelper.set_env_k("admob_id", admob_id);
                dbHelper.set_env_k("admob_page_id", admob_page_id);
                dbHelper.set_env_k("admob_k", "" + tm_adv_k);
                dbHelper.set_env_k("admob_tm", "" + tm_adv);
            }

            // The items directory must exist or be creatable; otherwise the category list is not
            // fetched.
            String items_path = serverData.get_items_path();
            if(items_path == null){
                return (null);
            }

            boolean success = true;
            File dir = new File(items_path);
            if(!dir.isDirectory()){
                if(!dir.mkdirs()){
                    success = false;
                }
            }

            if(!success){
                return (null);
            }

            this.group = group;
            // Form-encoded POST body, for example "group=1".
            String data = "group=" + group;
            SparseBooleanArray li_arr = new SparseBooleanArray();
            try {
                String items = httpclient.executeHttpsPost(getResources().getString(R.string.url_items_list), data);
                DocumentBuilderFactory dfactory = DocumentBuilderFactory.newInstance();
                DocumentBuilder docBuilder = dfactory.newDocumentBuilder();
                Document doc = docBuilder.parse(new InputSource(new ByteArrayInputStream(items.getBytes("utf-8"))));
                doc.normalize();
                Element root = doc.getDocumentElement();
                // Any root tag other than list_item counts as a failure.
                if(root.getTagName().equals("list_item")) {
                    Node item = root.getFirstChild();
                    boolean first = true;
                    int old_num = -1;
                    int num = 0;
                    while (item != null) {
                        if(item.getNodeType() == Node.ELEMENT_NODE){
                            Element obj = (Element)item;
                            if(obj.getTagName().equals("item")){
                                // The local count is read once, at the first item element. With no
                                // items, old_num stays -1 and new_items stays 0.
                                if(first){
                                    old_num = dbHelper.count_list_items(group);
                                    first = false;
                                }
                                num++;
                            }
                        }
                        item = item.getNextSibling();
                        if(item == null){
                            break;
                        }
                    }

                    // Example: 12 items from the server and 9 stored locally give new_items 3; an
                    // equal or smaller server count leaves 0.
                    if(old_num != -1) {
                        if(num > old_num) {
                            new_items = num - old_num;
                        }
                    }
                }else {
                    return (null);
                }
            }catch(Exception e){
                return (null);
            }
            return group;
        }

        @Override
        protected void onPostExecute(Integer group) {
            if(group != null) {
                // Written only on success, so a failed fetch keeps the old stamp that
                // is_need_start_update checks.
                dbHelper.set_env_k("cat" + group, String.valueOf(Calendar.getInstance().getTimeInMillis()));
                if(new_items > 0){
                    // A pending count is stored only when none is pending (null or "0"), so an
                    // earlier unseen count is not overwritten.
                    String key = "catnup" + group;
                    String s = dbHelper.get_env_k(key);
                    if((s == null) || (s.equals("0"))){
                        dbHelper.set_env_k(key, "" + new_items);
                    }
                }
                try_to_show_btn(group, new_items);
            }

            // Posted whether or not the fetch succeeded, so the loading dialog always closes and
            // the image always starts moving.
            handler.post(new Runnable() {
                public void run() {
                    // The loading dialog also goes when the activity is finishing, so its window
                    // is not leaked.
                    if(dialog != null && !isDestroyed()){
                        dialog.dismiss();
                    }
                    if (!isFinishing()) {
                        img_car.startAnimation(car_move);
                    }
                }
            });
            super.onPostExecute(group);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // onPreExecute already runs on the UI thread; posting defers showTips until the
            // current message has been handled.
            handler.post(new Runnable() {
                public void run() {
                    showTips();
                }
            });
        }
    }

    /**
     * Taps left before a tap sends the image away; refilled with 5 to 9 each time it runs out.
     */
    private int stive_click = 0;

    /**
     * The analytics instance is fetched lazily on first use and reused after that.
     */
    void logAnalyticsEvent(String event_name, Bundle param){
        if(mFirebaseAnalytics == null){
            mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);
        }

        if(mFirebaseAnalytics == null){
            return;
        }

        mFirebaseAnalytics.logEvent(event_name, param);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        if (shouldAskPermission()){
            String[] perms = {"android.permission.READ_EXTERNAL_STORAGE", "android.permission.WRITE_EXTERNAL_STORAGE", "android.permission.ACCESS_NETWORK_STATE", "android.permission.INTERNET", "android.permission.WAKE_LOCK"};

            if(Build.VERSION.SDK_INT>=23){
                if ((ActivityCompat.checkSelfPermission(this,"android.permission.INTERNET")!=PackageManager.PERMISSION_GRANTED) ||
                        (ActivityCompat.checkSelfPermission(this,"android.permission.READ_EXTERNAL_STORAGE")!=PackageManager.PERMISSION_GRANTED) ||
                        (ActivityCompat.checkSelfPermission(this,"android.permission.ACCESS_NETWORK_STATE")!=PackageManager.PERMISSION_GRANTED) ||
                        (ActivityCompat.checkSelfPermission(this,"android.permission.WRITE_EXTERNAL_STORAGE")!=PackageManager.PERMISSION_GRANTED) ||
                        (ActivityCompat.checkSelfPermission(this,"android.permission.WAKE_LOCK")!=PackageManager.PERMISSION_GRANTED)) {

                    // All five permissions are requested if any is missing;
                    // onRequestPermissionsResult finishes the activity if any is denied.
                    requestPermissions(perms, permissionRequestCode);
                }
            }
        }

        findViewById(R.id.btn_list).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // With no animation attached to the image, car_move_out plays and its end listener
                // opens the list; otherwise the list opens at once.
                if(img_car.getAnimation() == null){
                    img_car.startAnimation(car_move_out);
                }else{
                    SchemeListShow();
                }
            }
        });

        findViewById(R.id.btn_gallery).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                logAnalyticsEvent("click_gallery", null);
                Intent intent = new Intent(MainActivity.this, GalleryActivity.class);
                startActivity(intent);
                show_ad();
            }
        });

        findViewById(R.id.btn_pixelart).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                logAnalyticsEvent("click_pixelart", null);
                Intent intent = new Intent(MainActivity.this, PixelArtListActivity.class);
                startActivity(intent);
                show_ad();
            }
        });

        {
            View btn_more = findViewById(R.id.btn_more);
            btn_more.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Uri uri = Uri.parse(getResources().getString(R.string.url_like_build_play));
                    Intent goToMarket = new Intent(Intent.ACTION_VIEW).setData(uri);
                    if(!StartBrowserActivity(goToMarket)){
                        goToMarket.setData(Uri.parse(getResources().getString(R.string.url_like_build)));
                        StartBrowserActivity(goToMarket);
                        logAnalyticsEvent("more_web", null);
                    }else{
                        logAnalyticsEvent("more_gp", null);
                    }
                }
            });

            // getPackageInfo throws when the package is absent, which leaves isInstalled false.
            PackageManager PM = getPackageManager();
            boolean isInstalled = false;
            try {
                PM.getPackageInfo("com.telderia.build", 0);
                isInstalled = true;
            } catch (Exception e) {
                isInstalled = false;
            }

            if (isInstalled) {
                logAnalyticsEvent("has_main_app", null);
                btn_more.setVisibility(View.GONE);
                findViewById(R.id.sep2).setVisibility(View.GONE);
                // Doubles the ad gap, but a stored admob_k read later in onCreate replaces this
                // value when present.
                tm_adv_k = 2;
            }
        }
        try {
            // Subscribes to the "news" messaging topic; any failure is ignored.
            FirebaseMessaging.getInstance().subscribeToTopic("news");
        } catch (Exception e) {
        }

        findViewById(R.id.feedback).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent;
                try {
                    logAnalyticsEvent("feedback_app", null);
                    // If the social app's package is installed, its own page URI is opened; if the
                    // lookup throws, the web page is used instead.
                    MainActivity.this.getPackageManager().getPackageInfo("com.facebook.katana", 0);
                    intent = new Intent(Intent.ACTION_VIEW, Uri.parse("fb://page/000000000000000"));
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                } catch (Exception e) {
                    logAnalyticsEvent("feedback_web", null);
                    intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://facebook.com/example-page/"));
                }
                try {
                    startActivity(intent);
                }catch (Exception e){};
            }
        });

        {
            TextView txt_ver = (TextView)findViewById(R.id.txt_ver);
            String strVer = "1.5";
            txt_ver.setText(strVer);
        }
        img_car = (ImageView)findViewById(R.id.img_car);
        // Scales the image from a 1242-pixel-wide design to the screen width. At 1080 px, s ≈
        // 0.8696, so width = 303·s/1.2 ≈ 219, height ≈ 332, left = 905·s·1.05 ≈ 826 and top =
        // 150·s·0.85 ≈ 110.
        DisplayMetrics metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(img_car.getLayoutParams());
        float w = metrics.widthPixels;
        float base_width = 1242.0f;
        float asp = 1.2f;
        float s = w / base_width;
        params.width = (int) ((303.0f * s) / asp);
        params.height = (int)(382.0f * s);
        params.leftMargin = (int) (905.0f * s * 1.05);
        params.topMargin = (int) (150.0f * s * 0.85);
        img_car.setLayoutParams(params);
        ImageView img_bg = (ImageView)findViewById(R.id.img_bg);

        car_move0 = AnimationUtils.loadAnimation(this, R.anim.car_move0);
        car_move1 = AnimationUtils.loadAnimation(this, R.anim.car_move1);

        car_move_out0 = AnimationUtils.loadAnimation(this, R.anim.car_move_out0);
        car_move_out1 = AnimationUtils.loadAnimation(this, R.anim.car_move_out1);
        car_move_out0.setAnimationListener(new Animation.AnimationListener() {
            public void onAnimationStart(Animation arg0) {
            }

            public void onAnimationRepeat(Animation arg0) {
            }

            public void onAnimationEnd(Animation arg0) {
                img_car.startAnimation(car_move);
            }
        });

        car_move_out1.setAnimationListener(new Animation.AnimationListener() {
            public void onAnimationStart(Animation arg0) {
            }

            public void onAnimationRepeat(Animation arg0) {
            }

            public void onAnimationEnd(Animation arg0) {
                img_car.startAnimation(Math.random() > 0.5 ? car_move0 : car_move1);
            }
        });

        car_pulse = AnimationUtils.loadAnimation(this, R.anim.car_pulse);
        car_pulse.setAnimationListener(new Animation.AnimationListener() {
            public void onAnimationStart(Animation arg0) {
            }
            public void onAnimationRepeat(Animation arg0) {
            }
            public void onAnimationEnd(Animation arg0) {
                // Restores the normal drawable that the tap handler swapped for head_car_r before
                // the pulse.
                img_car.setImageResource(R.drawable.head_car);
            }
        });


        car_move = AnimationUtils.loadAnimation(this, R.anim.car_move);
        car_move.setAnimationListener(new Animation.AnimationListener() {
            public void onAnimationStart(Animation arg0) {
                // Made visible at the start because car_move_out leaves the image invisible.
                img_car.setVisibility(View.VISIBLE);
            }
            public void onAnimationRepeat(Animation arg0) {
            }
            public void onAnimationEnd(Animation arg0) {
            }
        });

        car_move_out = AnimationUtils.loadAnimation(this, R.anim.car_move_out);
        car_move_out.setAnimationListener(new Animation.AnimationListener() {
            public void onAnimationStart(Animation arg0) {
            }
            public void onAnimationRepeat(Animation arg0) {
            }
            public void onAnimationEnd(Animation arg0) {
                // Hidden before the list opens; onResume or the task's end later runs car_move,
                // which shows it again.
                img_car.setVisibility(View.INVISIBLE);
                SchemeListShow();
            }
        });

        stive_click = get_max_clicks();
        img_car.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // When the counter reaches zero the image leaves and the list opens; until then
                // each tap plays a pulse with the alternate drawable.
                if(stive_click <= 0){
                    stive_click = get_max_clicks();
                    img_car.startAnimation(car_move_out);
                }else {
                    --stive_click;
                    img_car.setImageResource(R.drawable.head_car_r);
                    img_car.startAnimation(car_pulse);
                }
                logAnalyticsEvent("car_click", null);
            }
        });

        txt_add = (TextView)findViewById(R.id.txt_add);

        // Must be set before onResume, because the download task reads dbHelper and returns null
        // while it is missing.
        dbHelper = new sdmDB(this);
        serverData = ServerDataManager.getInstance(getApplicationContext());

        btn_videos = findViewById(R.id.btn_videos);
        btn_videos.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                logAnalyticsEvent("click_videos", null);
                Intent intent = new Intent(MainActivity.this, VideoListActivity.class);
                startActivity(intent);
                show_ad();
            }
        });

        videos_sep1 = findViewById(R.id.sep1);


        // Uses the nom flag from an earlier server response to hide the videos entry and its
        // separator.
        if(serverData.nom){
            btn_videos.setVisibility(View.GONE);
            videos_sep1.setVisibility(View.GONE);
        }

        btn_stream = findViewById(R.id.btn_stream);
        stream_sep = findViewById(R.id.sep2_0);

        btn_stream.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                logAnalyticsEvent("click_stream", null);
                Intent intent = new Intent(MainActivity.this, StreamListActivity.class);
                startActivity(intent);
                show_ad();
            }
        });

        {
            // Restores the ad config that doInBackground saved; each value replaces a default only
            // if it was stored.
            String tmAdm = dbHelper.get_env_k("admob_id");
            String tmAdmPg = dbHelper.get_env_k("admob_page_id");
            String tmAdm_k = dbHelper.get_env_k("admob_k");
            String tmAdm_tm = dbHelper.get_env_k("admob_tm");
            if(tmAdm != null) {
                admob_id = tmAdm;
            }
            if(tmAdmPg != null) {
                admob_page_id = tmAdmPg;
            }
            if(tmAdm_k != null) {
                tm_adv_k = Integer.parseInt(tmAdm_k);
            }
            if(tmAdm_tm != null) {
                tm_adv = Integer.parseInt(tmAdm_tm);
            }
        }

        // The unit id is set only here, so a later change to admob_page_id by get_ad does not
        // affect this instance.
        mInterstitialAd = new InterstitialAd(this);
        mInterstitialAd.setAdUnitId(admob_page_id);
        logAnalyticsEvent("app_open", null);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if(requestCode == permissionRequestCode){
            boolean bAllow = true;
            for(int i = 0; i < grantResults.length; ++i) {
                if(!(grantResults[i] == PackageManager.PERMISSION_GRANTED)){
                    bAllow = false;
                }
            }
            if(!bAllow){
                Toast.makeText(this, getString(R.string.msgPerm), Toast.LENGTH_LONG).show();
                finish();
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Starts the download only on the first eligible resume with stale data. In every other
        // case the image animation starts here, because otherwise only onPostExecute starts it.
        if(((task == null) && (currentCategory == -1)) && (is_need_start_update(1))){
            currentCategory = 1;
            task = new DownloadCategoryAsyncXML();
            task.execute(new Integer[]{currentCategory});
        }else{
            img_car.startAnimation(car_move);
        }

        if(mInterstitialAd != null) {
            // Loads a fresh ad on each resume unless a load is already running, so an ad that was
            // shown gets replaced.
            if (!mInterstitialAd.isLoading()) {
                AdRequest adRequest = new AdRequest.Builder().build();
                mInterstitialAd.loadAd(adRequest);
            }
        }
    }

    /**
     * Shows the ad only if it is loaded and more than tm_adv·tm_adv_k ms have passed since the
     * last one. Example: 30000, k = 1 and a last show at 100000 need a current time above 130000.
     * tm_adv_last is static, so every instance shares it.
     */
    public void show_ad(){
        long tm = System.currentTimeMillis();
        if(mInterstitialAd != null) {
            if (mInterstitialAd.isLoaded() && ((tm - tm_adv_last) > (tm_adv * tm_adv_k))) {
                tm_adv_last = tm;
                mInterstitialAd.show();
            }
        }
    }

}
