/*
 * Shows a web gallery in a WebView and adds native controls around it: three tabs that load list
 * variants, a like button for item pages, a tag filter dialog and a banner ad. BuildWebViewClient
 * reads each finished URL to decide whether an item page is open, sets select_item_id and f_like
 * from the local sdmDB store, and ends the activity after a flagged load error. Tags are fetched
 * once on a background thread into the parallel lists tagIds, tagNames and checkedTags. The dialog
 * in onOptionsItemSelected edits selectedTagIds and saves the chosen ids, joined with "|", in
 * shared preferences under tagsPrefKey, which onCreate reads back for the first load.
 */
package biz.telderia.buildminecraft;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.MobileAds;
import com.google.firebase.analytics.FirebaseAnalytics;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;

public class GalleryActivity extends AppCompatActivity {
    WebView webView;
    private AdView adv = null;
    private ServerDataManager sdm;
    private FrameLayout adf;
    private AdRequest adRequest;
    /**
     * Id of the item whose detail page is shown, or 0 when another page is shown; the like button
     * does nothing below 1.
     */
    private int select_item_id = 0;
    /**
     * Whether the shown item is in the local like store. It picks the button label and whether the
     * next tap sends like or dislike.
     */
    private boolean f_like = true;
    private Button btn_item_like;
    private TextView txt_favorites;
    private TextView txt_featured;
    private TextView txt_recently;

    private Handler handler = new Handler();

    private FirebaseAnalytics mFirebaseAnalytics;
    private sdmDB dbh;

    /**
     * tagIds and tagNames are filled together, so index i in each refers to the same tag, and
     * checkedTags holds one flag per index.
     */
    List< Integer > tagIds = new ArrayList<>();
    List< CharSequence > tagNames = new ArrayList<>();
    /**
     * Ids the user has ticked; backupTagIds is a copy taken when the dialog opens, so Cancel can
     * restore it.
     */
    List< Integer > selectedTagIds = new ArrayList<>();
    List< Integer > backupTagIds = new ArrayList<>();
    /**
     * Stays null until the tag list has been parsed.
     */
    boolean[] checkedTags = null;
    /**
     * Tag ids joined with "|", e.g. "3|7", or empty for no filter.
     */
    String tagsFilter = "";
    static String tagsPrefKey = "tags";

    /**
     * Returns false when startActivity throws, such as when no app handles the intent, so the
     * caller can try another URI.
     */
    private boolean StartLikeActivity(Intent intent) {
        try {
            startActivity(intent);
            return true;
        } catch (Exception ex) {
            return false;
        }
    }


    /**
     * Reports true only when an active network exists and is connected; no active network counts
     * as offline.
     */
    private boolean isNetworkAvailable() {
        ConnectivityManager connectivityManager
                = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        return activeNetworkInfo != null && activeNetworkInfo.isConnected();
    }

    /**
     * Errors are printed and swallowed, so a failed launch leaves the screen as it was.
     */
    private void openFacebookRef() {
        try {
            String fUrl = getFacebookPageURL();
            Intent facebookIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(fUrl));
            startActivity(facebookIntent);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Posted through handler, so the banner is built on the main thread after onCreate returns.
     * adf must already be set, which onCreate does just before calling this.
     */
    private void setup_adv() {
        handler.post(new Runnable() {
            @Override
            public void run() {
                adv = new AdView(GalleryActivity.this);
                adv.setAdSize(AdSize.BANNER);
                adv.setAdUnitId(MainActivity.admob_id);
                adRequest = new AdRequest.Builder()
                        .build();

                if ((adv.getAdSize() != null || adv.getAdUnitId() != null) && adv != null && adRequest != null && !GalleryActivity.this.isFinishing()) {
                    adv.loadAd(adRequest);
                }

                // The view is added even when the ad load is skipped.
                adf.addView(adv);
            }
        });
    }

    /**
     * The analytics instance is fetched on first use and kept for later events.
     */
    void logAnalyticsEvent(String eventName, Bundle params) {
        if (mFirebaseAnalytics == null) {
            mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);
        }
        if (mFirebaseAnalytics == null) {
            return;
        }
        mFirebaseAnalytics.logEvent(eventName, params);

    }

    /**
     * Picks one of three Facebook string resources. The app package at version code 3002850 or
     * higher gets str_fbp1_url, an older install gets str_fbp_url, and no install gets str_fb_url.
     */
    public String getFacebookPageURL() {
        PackageManager packageManager = this.getPackageManager();
        try {
            int versionCode = packageManager.getPackageInfo("com.facebook.katana", 0).versionCode;
            if (versionCode >= 3002850) {
                return getResources().getString(R.string.str_fbp1_url);
            } else {
                return getResources().getString(R.string.str_fbp_url);
            }
        } catch (PackageManager.NameNotFoundException e) {
            return getResources().getString(R.string.str_fb_url);
        }
    }


    /**
     * Loads every link inside this WebView. After each page it either sets the like button and
     * select_item_id or, if an error was flagged, ends the activity.
     */
    class BuildWebViewClient extends WebViewClient {

        /**
         * Set by a load error of the page itself and cleared when a new link is followed. It is
         * checked once the page finishes.
         */
        boolean hasError = false;

        @Override
        public void onPageFinished(WebView view, String url) {
            if (hasError) {
                Toast.makeText(GalleryActivity.this, getResources().getString(R.string.err_internet), Toast.LENGTH_LONG).show();
                GalleryActivity.this.finish();
            } else {

                // A URL ending "details.php?id=42" splits into two parts and gives item 42, while
                // any other URL gives one part and hides the button. All text after the marker
                // goes to parseInt.
                String[] cols = url.split("details\\.php\\?id=");

                btn_item_like.setVisibility(cols.length > 1 ? View.VISIBLE : View.INVISIBLE);
                if (cols.length > 1) {
                    btn_item_like.setVisibility(View.VISIBLE);
                    select_item_id = Integer.parseInt(cols[1]);
                    // The label comes from the local like store, not from the page.
                    f_like = dbh.has_like(select_item_id);
                    btn_item_like.setText(f_like ? "Remove LIKE" : "LIKE");
                } else {
                    btn_item_like.setVisibility(View.INVISIBLE);
                    select_item_id = 0;
                }
            }
        }

        /**
         * This older callback has no request object, so any reported error counts, not only one
         * for the main page.
         */
        @Override
        public void onReceivedError(WebView view, int errorCode,
                                    String description, String failingUrl) {
            // Handle the error
            hasError = true;

        }

        @Override
        public void onReceivedError(final WebView view, WebResourceRequest req, WebResourceError rerr) {
            // Only the page itself counts; a failed image or script on it does not.
            if (req.isForMainFrame()) hasError = true;
        }

        @Override
        public void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse error) {
            if (Build.VERSION.SDK_INT >= 21) {

                // Only an exact match of the bare list URL counts. With a query such as
                // "?type=recent" or "?tags=3" the request URL differs and is not flagged.
                if (request.getUrl().toString().equals(getResources().getString(R.string.url_gallery_list)))
                    hasError = true;
            }
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // Each followed link starts a fresh load, so an error from the previous page must not
            // end this one.
            hasError = false;
            view.loadUrl(url);
            return true; // indicates webView has handled this request
        }

    }

    @Override
    public void onBackPressed() {
        if (webView.canGoBack()) {
            webView.goBack();
            // The button is hidden at once; onPageFinished shows it again if the back step lands
            // on a detail page.
            btn_item_like.setVisibility(View.INVISIBLE);
        } else
            super.onBackPressed();
    }



    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_gallery);


        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar_list);
        setSupportActionBar(toolbar);
        ActionBar actionbar = getSupportActionBar();
        if (actionbar != null) {
            actionbar.setDisplayHomeAsUpEnabled(true);
            actionbar.setDisplayShowHomeEnabled(true);
            actionbar.setTitle(getResources().getString(R.string.str_title_gallery));
            actionbar.setDisplayShowTitleEnabled(true);
        }

        // dbh is created before the WebView, because BuildWebViewClient reads it in
        // onPageFinished.
        dbh = new sdmDB(this);

        sdm = ServerDataManager.getInstance(getApplicationContext());
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        if (pref != null) {
            // The saved filter is read before the first page load below, which uses it.
            tagsFilter = pref.getString(tagsPrefKey, "");
        }


        btn_item_like = (Button) findViewById(R.id.btn_item_like);
        btn_item_like.setVisibility(View.INVISIBLE);
        btn_item_like.setEnabled(true);

        btn_item_like.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // A value below 1 means no detail page is open.
                if (select_item_id < 1) return;

                // The button stays disabled until the reply is handled, so taps cannot start
                // overlapping requests.
                btn_item_like.setEnabled(false);
                // The item and its state are taken now, as the user may open another page before
                // the request returns.
                final int item_id = select_item_id;
                final boolean liked = f_like;
                new Thread(new Runnable() {
                    public void run() {
                        try {

                            // A liked item sends "action=dislike&item=42" and an unliked one sends
                            // "action=like&item=42".
                            String resp = httpclient.executeHttpsPost(getResources().getString(R.string.url_items),
                                    "action=" + (liked ? "dis" : "") + "like&item=" + item_id);

                            // The local store changes only if the POST returned without
                            // throwing. On failure the label is redrawn unchanged.
                            if (liked) {
                                dbh.del_like(item_id);
                            } else {
                                dbh.add_like(item_id);
                            }

                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                // f_like follows the local store for the page now shown.
                                f_like = dbh.has_like(select_item_id);
                                btn_item_like.setText(f_like ? "Remove LIKE" : "LIKE");
                                btn_item_like.setEnabled(true);
                            }
                        });

                    }
                }).start();
            }
        });

        txt_favorites = (TextView) findViewById(R.id.txt_favotites);
        txt_favorites.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The tapped tab turns black and the other two turn gray, and each tab handler
                // does the same.
                txt_favorites.setTextColor(getResources().getColor(R.color.colorBlack));
                txt_recently.setTextColor(getResources().getColor(R.color.colorGrayCC));
                txt_featured.setTextColor(getResources().getColor(R.color.colorGrayCC));

                // Liked ids 3 and 7 give "ids=3|7"; a null list leaves the current page loaded.
                ArrayList<String> ids = dbh.get_likes_ids();

                if (ids != null) {
                    String sids = TextUtils.join("|", ids);
                    webView.loadUrl(getResources().getString(R.string.url_gallery_list) + "?type=favorites&ids=" + sids);
                }
            }
        });

        txt_recently = (TextView) findViewById(R.id.txt_recently);
        txt_recently.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                txt_recently.setTextColor(getResources().getColor(R.color.colorBlack));
                txt_favorites.setTextColor(getResources().getColor(R.color.colorGrayCC));
                txt_featured.setTextColor(getResources().getColor(R.color.colorGrayCC));
                webView.loadUrl(getResources().getString(R.string.url_gallery_list) + "?type=recent");
            }
        });

        txt_featured = (TextView) findViewById(R.id.txt_featured);
        txt_featured.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                txt_featured.setTextColor(getResources().getColor(R.color.colorBlack));
                txt_favorites.setTextColor(getResources().getColor(R.color.colorGrayCC));
                txt_recently.setTextColor(getResources().getColor(R.color.colorGrayCC));
                webView.loadUrl(getResources().getString(R.string.url_gallery_list) + "?type=featured");
            }
        });

        try {

            // The WebView is built in code and placed in frame_browser. If any step throws, a
            // toast is shown and the activity finishes.
            webView = new WebView(this);
            webView.setWebViewClient(new BuildWebViewClient());

            webView.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
            webView.getSettings().setJavaScriptEnabled(true);
            webView.getSettings().setDomStorageEnabled(true);

            FrameLayout fl = (FrameLayout) findViewById(R.id.frame_browser);
            fl.addView(webView);
            // The first page uses the saved filter, e.g. "?tags=3|7", or the bare list URL when
            // the filter is empty.
            webView.loadUrl(getResources().getString(R.string.url_gallery_list) +
                    (tagsFilter.equals("") ? "" : "?tags=" + tagsFilter));

        } catch (Exception e) {
            Toast.makeText(this, getResources().getString(R.string.msg_em_error), Toast.LENGTH_LONG).show();
            finish();
        }

        new Thread(new Runnable() {
            public void run() {
                try {

                    // Posts an empty body to url_tags. The reply must have a root tags element
                    // whose tag children carry tag_id and name attributes.
                    String resp = httpclient.executeHttpsPost(getResources().getString(R.string.url_tags), "");

                        InputSource is = new InputSource(new ByteArrayInputStream(resp.getBytes("utf-8")));
                        DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
                        DocumentBuilder db = dbf.newDocumentBuilder();
                        Document dom = db.parse(is);
                        dom.normalize();
                        Element el = dom.getDocumentElement();
                        if (el.getTagName().equals("tags")) {
                            selectedTagIds.clear();
                            try {
                                // A saved filter "3|7" becomes [3, 7]. Empty pieces are skipped,
                                // and a non-number stops parsing but keeps the ids read so far.
                                for (String s_id : tagsFilter.split("\\|")){
                                    if (!s_id.equals("")) selectedTagIds.add(Integer.parseInt(s_id));
                                }
                            }
                            catch (Exception e) {}
                            tagNames.clear();
                            tagIds.clear();
                            // Walks the root's children in order. Text nodes between elements are
                            // skipped and only tag elements are added.
                            Node thisNode = el.getFirstChild();
                            do {
                                if (thisNode == null) break;
                                if (thisNode.getNodeType() == Node.ELEMENT_NODE) {
                                    Element element = (Element) thisNode;
                                    if (element.getTagName().equals("tag")) {
                                        int id = Integer.parseInt(element.getAttribute("tag_id"));
                                        String tagName = element.getAttribute("name");
                                        tagNames.add(tagName);

                                        tagIds.add(id);
                                    }
                                }

                            } while ((thisNode = thisNode.getNextSibling()) != null);

                            int num = tagNames.size();
                            checkedTags = new boolean[num];

                            // With ids [1, 3, 5] and selection [3], the flags are [false, true,
                            // false].
                            for (int i = 0; i < num; i++)
                                checkedTags[i] = selectedTagIds.lastIndexOf(tagIds.get(i)) != -1;
                        }

                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }).start();


        adf = (FrameLayout) findViewById(R.id.adv_frame);
        // Initialization is requested before setup_adv posts the banner load.
        MobileAds.initialize(this, MainActivity.admob_id);
        setup_adv();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.gallery, menu);
        return true;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        if (adv != null) {
            adv.destroy();
        }

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        Intent intent;

        //noinspection SimplifiableIfStatement
        if (id == R.id.my_creations) {
            logAnalyticsEvent("my_creation", null);
            intent = new Intent(getApplicationContext(), MyCreationActivity.class);
            startActivity(intent);
            return false;
        }

        if (id == R.id.my_account) {
            logAnalyticsEvent("my_account", null);
            intent = new Intent(getApplicationContext(), GalleryAuthActivity.class);
            intent.putExtra("noauth", true);
            startActivity(intent);
            return false;
        }

        if (id == R.id.facebook) {
            logAnalyticsEvent("MOC_facebook", null);
            openFacebookRef();
            return false;
        }

        if (id == R.id.menu_tags) {
            logAnalyticsEvent("tags_click", null);
            // Flags are rebuilt from selectedTagIds, so ticks from an earlier cancelled dialog are
            // undone before showing.
            if (checkedTags != null) {
                for (int i = 0; i < checkedTags.length; i++)
                    checkedTags[i] = selectedTagIds.lastIndexOf(tagIds.get(i)) != -1;
            }
            // A copy, not a reference, so changes made in the dialog do not alter the backup.
            backupTagIds = new ArrayList<>(selectedTagIds);
            AlertDialog.Builder alert = new AlertDialog.Builder(this);
            AlertDialog alertDialog = alert
                    .setTitle("Select TAGs")
                    .setCancelable(true)
                    .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            // With no tags loaded there is nothing to choose, so the filter stays.
                            if (checkedTags == null) return;
                            List<Integer> id_list = new ArrayList<>();

                            for (int i = 0; i < checkedTags.length; i++)
                                if (checkedTags[i]) id_list.add(tagIds.get(i));

                            // Built from checkedTags, which the dialog updates in place as boxes
                            // are toggled. Ticks on ids 1 and 5 give "1|5" and load "?tags=1|5".
                            tagsFilter = TextUtils.join("|", id_list);
                            webView.loadUrl(getResources().getString(R.string.url_gallery_list) +
                                    (tagsFilter.equals("") ? "" : "?tags=" + tagsFilter));
                            SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
                            if (pref != null) {
                                SharedPreferences.Editor ed = pref.edit();
                                ed.putString(tagsPrefKey, tagsFilter);
                                ed.apply();
                            }

                            // All three tabs turn gray, since the list now follows the tag filter
                            // rather than a tab.
                            txt_recently.setTextColor(getResources().getColor(R.color.colorGrayCC));
                            txt_featured.setTextColor(getResources().getColor(R.color.colorGrayCC));
                            txt_favorites.setTextColor(getResources().getColor(R.color.colorGrayCC));
                            dialog.dismiss();
                        }
                    }).setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            // Restores the selection; checkedTags is corrected from it the next
                            // time the dialog opens.
                            selectedTagIds = backupTagIds;
                            dialog.dismiss();
                        }
                    }).setMultiChoiceItems(tagNames.toArray(new CharSequence[tagNames.size()]), checkedTags
                            , new DialogInterface.OnMultiChoiceClickListener() {

                                // indexSelected contains the index of item (of which checkbox checked)
                                @Override
                                public void onClick(DialogInterface dialog, int indexSelected,
                                                    boolean isChecked) {
                                    if (isChecked) {
                                        // Ticking adds the tag's id to the selection.
                                        selectedTagIds.add(tagIds.get(indexSelected));
                                    } else if (selectedTagIds.contains(tagIds.get(indexSelected))) {
                                        // tagIds.get returns an Integer, so remove(Object) is
                                        // chosen and removes that id value, not the element at an
                                        // index.
                                        selectedTagIds.remove(tagIds.get(indexSelected));
                                    }
                                }
                            })
                    .create();
            if (!GalleryActivity.this.isFinishing()) {
                alertDialog.show();
            }
        }

        if (id == R.id.my_like) {

            logAnalyticsEvent("MOC_like", null);

            // The Play URI is tried first; if no app opens it, the web URL is tried.
            Uri marketUri = Uri.parse(getResources().getString(R.string.url_like_play));
            Intent goMarket = new Intent(Intent.ACTION_VIEW);
            goMarket.setData(marketUri);
            if (!StartLikeActivity(goMarket)) {
                goMarket.setData(Uri.parse(getResources().getString(R.string.url_like)));
                StartLikeActivity(goMarket);
            }
            return false;
        }

        // The tags branch also ends here after showing its dialog.
        return false;
    }

    @Override
    protected void onPause() {
        super.onPause();
        // adv stays null until the runnable posted by setup_adv has run.
        if (adv != null) {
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

    @Override
    public boolean onSupportNavigateUp() {
        // The up arrow steps back through web history before leaving the activity.
        onBackPressed();
        return true;
    }
}
