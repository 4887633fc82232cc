/*
 * Shows a building scheme one step at a time: the step image, a caption, and the bricks that step
 * needs, with previous and next buttons and horizontal flings to move between steps. onCreate
 * reads the scheme and step data from the intent and parses the scheme's brick list into mBricks.
 * If any brick image is missing locally, onCreate starts DownloadBrickAsyncXML, which calls
 * check_step again when it succeeds. check_step sets the caption and button states, then show_step
 * loads the image and the step's bricks, and try_to_show_bricks draws the brick rows once every
 * image exists. The bricks_uploading and bricks_upload_error flags let the background download and
 * the rendering code coordinate. A full wake lock is held between onResume and onPause, and a
 * banner ad fills the ad frame.
 */
package biz.telderia.buildminecraft;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.PowerManager;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.MobileAds;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.squareup.picasso.Picasso;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.URL;
import java.util.ArrayList;
import java.util.Observable;
import java.util.Observer;

import javax.net.ssl.HttpsURLConnection;

public class StepActivity extends AppCompatActivity implements Observer {
    /**
     * scheme_int is parsed from this id in onCreate and is the key for step file names and
     * database lookups.
     */
    private String scheme_id;
    private String scheme_name;
    DottedProgressBar progressBar;
    private int scheme_int;
    private ServerDataManager sdm;
    private TextView txt_step_desc;
    private ImageButton btn_step_prev;
    private ImageButton btn_step_next;
    private ImageView iv_00;

    private Bitmap imageViewBitmap_00;
    /**
     * Both values come from the intent and default to 0. Step 1 is treated as the first step, and
     * a cur_step equal to max_step shows "Done!" instead of a count.
     */
    private Integer max_step;
    private Integer cur_step;
    private sdmDB dbh = null;
    private Handler handler = new Handler();

    private AdRequest adRequest;
    private AdView adv = null;
    private FrameLayout adf;

    /**
     * Bricks of the step on screen, read from the database. The list is left empty when any entry
     * is bad, so the whole-scheme list mBricks is used instead. mBricks also serves as the lock
     * for brick rendering.
     */
    private ArrayList<BrickItem> mBricks_step = new ArrayList<>();
    private final ArrayList<BrickItem> mBricks  = new ArrayList<>();

    /**
     * bricks_valid is false when any intent brick entry is malformed or has no local image.
     * bricks_upload_error is set once a download returns an error, and bricks_uploading is true
     * while the download runs.
     */
    private boolean bricks_valid = false;
    private boolean bricks_upload_error = false;
    private boolean bricks_uploading = false;
    private RelativeLayout rl_bricks;

    /**
     * Acquired in onResume and released and cleared in onPause, so each resume creates a fresh
     * lock.
     */
    PowerManager.WakeLock wakeLock = null;

    private FirebaseAnalytics mFirebaseAnalytics;

    /**
     * Gets the analytics instance on first use and silently drops the event if none is available.
     */
    void logEvent(String name, Bundle params) {
        if (mFirebaseAnalytics == null)
            mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);
        if (mFirebaseAnalytics == null)
            return;
        mFirebaseAnalytics.logEvent(name, params);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Any exception during setup, such as a missing intent extra, is printed and closes the
        // activity.
        try {
            setContentView(R.layout.activity_step);
            Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar_list);
            setSupportActionBar(toolbar);
            ActionBar actionBar = getSupportActionBar();
            if (actionBar != null) {
                actionBar.setDisplayHomeAsUpEnabled(true);
                actionBar.setDisplayShowHomeEnabled(true);
                actionBar.setDisplayShowTitleEnabled(true);
            }
            imageViewBitmap_00 = null;

            Intent intent = getIntent();
            scheme_id = intent.getStringExtra("scheme_id");
            // Integer.valueOf throws on a null or non-numeric id; the outer catch then finishes
            // the activity.
            scheme_int = Integer.valueOf(scheme_id);

            scheme_name = intent.getStringExtra("scheme_name");
            cur_step = intent.getIntExtra("step", 0);
            max_step = intent.getIntExtra("maxstep", 0);
            String bricks = intent.getStringExtra("bricks");

            dbh = new sdmDB(this);
            sdm = ServerDataManager.getInstance(getApplicationContext());

            // finish() does not return from onCreate, so the rest of setup still runs before the
            // activity closes.
            if (!sdm.is_valid_data(scheme_id)) {
                setResult(RESULT_CANCELED);
                finish();
            }

            // The progress bar and brick panel stay visible until try_to_show_bricks or
            // onPostExecute hides them.
            progressBar = (DottedProgressBar) findViewById(R.id.progressBar);
            rl_bricks = (RelativeLayout) findViewById(R.id.rl_bricks);
            rl_bricks.setVisibility(View.VISIBLE);
            progressBar.setVisibility(View.VISIBLE);
            progressBar.startProgress();

            // A placeholder row shows a generic brick with an empty count until the real rows
            // replace it.
            LinearLayout ll = (LinearLayout) findViewById(R.id.ll_bricks);
            ll.removeAllViews();
            LayoutInflater inflater = getLayoutInflater();
            View view = inflater.inflate(R.layout.brick_item, ll, false);
            ImageView imageView = (ImageView) view.findViewById(R.id.img_brick);
            imageView.setImageResource(R.drawable.brick);
            TextView cnt = (TextView) view.findViewById(R.id.txt_cnt);
            cnt.setText("");
            ll.addView(view);

            ArrayList<String> missing_bricks = new ArrayList<>();
            bricks_upload_error = false;
            bricks_valid = true;

            // Each comma-separated entry has the form count x number. For example, "4x3001" gives
            // count "4" and number "3001". An entry without an "x" throws, which marks the list
            // invalid but adds no name to missing_bricks.
            synchronized (mBricks) {
                String[] step_bricks = bricks.split(",");
                for (String brick : step_bricks) {
                    try {
                        String[] b = brick.split("x");
                        BrickItem bi = new BrickItem(b[0], b[1]);
                        mBricks.add(bi);
                        if (!sdm.is_exists_brick(b[1])) {
                            bricks_valid = false;
                            missing_bricks.add(b[1]);
                        }
                    } catch (Exception e) {
                        bricks_valid = false;
                    }
                }
            }

            // When every image is local, the bricks are drawn at once. Otherwise only the missing
            // numbers are fetched. If the list is invalid only because of malformed entries, the
            // download gets an empty list and simply reports success.
            if (bricks_valid) {
                progressBar.stopProgress();
                progressBar.setVisibility(View.GONE);
                try_to_show_bricks();
            } else {
                new DownloadBrickAsyncXML().execute(missing_bricks);
            }

            // Opens the reference link in whatever app handles it; a failure to start one is
            // ignored.
            TextView txt_ref = (TextView) findViewById(R.id.txt_ref);
            txt_ref.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Uri uri = Uri.parse(getResources().getString(R.string.str_refurl));
                    Intent in = new Intent(Intent.ACTION_VIEW);
                    in.setData(uri);
                    StartBrowserActivity(in);
                }
            });

            iv_00 = (ImageView) findViewById(R.id.step_img_00);

            if (actionBar != null) actionBar.setTitle(scheme_name);

            txt_step_desc = (TextView) findViewById(R.id.txt_step_desc);

            btn_step_prev = (ImageButton) findViewById(R.id.btn_step_prev);

            // At step 1 the target stays 1, so a tap only reloads step 1. The move happens only
            // when a file of either type exists for the target step.
            btn_step_prev.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    synchronized (cur_step) {
                        int prev_step;
                        if (cur_step == 1)
                            prev_step = cur_step;
                        else
                            prev_step = cur_step - 1;

                        if (has_file_step(prev_step, 0) || has_file_step(prev_step, 1)) {
                            cur_step = prev_step;
                            check_step();
                        }
                    }
                }
            });

            btn_step_prev.setVisibility(View.VISIBLE);

            btn_step_next = (ImageButton) findViewById(R.id.btn_step_next);

            btn_step_next.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    synchronized (cur_step) {
                        int next_step = cur_step + 1;
                        // Moving requires a file of either type for the target step, as
                        // check_step does. With none, the tap does nothing.
                        if (has_file_step(next_step, 0) || has_file_step(next_step, 1)) {
                            cur_step = next_step;
                            check_step();
                        }
                    }
                }
            });
            btn_step_next.setVisibility(View.VISIBLE);

            // The image and its frame share one detector. Each listener returns the inverse of the
            // detector's result, so it claims the events the detector leaves unhandled.
            gd = new GestureDetector(this, new swGestureDetection());
            iv_00.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    return !gd.onTouchEvent(event);
                }
            });

            FrameLayout frame = (FrameLayout) findViewById(R.id.frame_step);
            frame.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    return !gd.onTouchEvent(event);
                }
            });

            // Records which scheme was opened, by id and name.
            Bundle params = new Bundle();
            params.putString("item_id", scheme_id);
            params.putString("item_name", scheme_name);
            logEvent("show_item", params);

            // Draws the starting step from the intent before the ad is set up.
            check_step();

            adf = (FrameLayout) findViewById(R.id.adv_frame);
            // The same id string is passed both to the SDK initialiser and, in setup_adv, to the
            // banner as its ad unit.
            MobileAds.initialize(this, MainActivity.admob_id);

            setup_adv();
        } catch (Exception e) {
            e.printStackTrace();
            finish();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflates the toolbar menu whose like action is handled in onOptionsItemSelected.
        getMenuInflater().inflate(R.menu.scheme_toolbar_like, menu);
        return true;
    }

    @Override
    protected void onDestroy() {
        // Releases the ad view, then recycles the held bitmap if one is set and not already
        // recycled.
        if (adv != null)
            adv.destroy();
        if ((imageViewBitmap_00 != null) && (!imageViewBitmap_00.isRecycled())) {
            try {
                imageViewBitmap_00.recycle();
            } catch (Exception e) {
                // ignore error
            }
            imageViewBitmap_00 = null;
        }
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Tries the store link first. If starting that activity throws, the web link is opened
        // instead, and the event name records which path was taken.
        if (item.getItemId() == R.id.action_like) {
            Uri uri = Uri.parse(getResources().getString(R.string.url_like_play));
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setData(uri);
            boolean user_agent_is_gp = StartBrowserActivity(intent);

            String str_event;
            if (!user_agent_is_gp) {
                intent.setData(Uri.parse(getResources().getString(R.string.url_like)));
                StartBrowserActivity(intent);
                str_event = "item_like_web";
            }
            else
                str_event = "item_like_gp";

            logEvent(str_event, null);

            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPause() {
        // Pauses the ad and drops the wake lock so the screen may turn off while the activity is
        // hidden.
        if (adv != null)
            adv.pause();
        if (wakeLock != null) {
            try {
                if (wakeLock.isHeld())
                    wakeLock.release();
            } catch (Exception e) {
                // ignore error
            }
            wakeLock = null;
        }
        super.onPause();
    }

    @Override
    protected void onResume() {
        // FULL_WAKE_LOCK keeps the screen on while the steps are shown. If acquire fails, the
        // unheld lock is still released safely by the isHeld check in onPause.
        if (wakeLock == null) {
            PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
            try {
                wakeLock = pm.newWakeLock(PowerManager.FULL_WAKE_LOCK,
                        "buildminecraft");
                wakeLock.acquire();
            } catch (Exception e) {
                // ignore error
            }
        }
        if (adv != null)
            adv.resume();
        super.onResume();
    }

    @Override
    public boolean onSupportNavigateUp() {
        onBackPressed();
        return true;
    }

    @Override
    public void update(Observable observable, Object o) {
    }

    /**
     * Returns true only when startActivity did not throw, for example when some app can handle the
     * intent.
     */
    private boolean StartBrowserActivity(Intent intent) {
        boolean can_user_agent = false;

        try {
            startActivity(intent);
            can_user_agent = true;
        } catch (Exception e) {
            ; // ignore error
        }
        return can_user_agent;
    }

    /**
     * Builds the caption from the step numbers; cur_step 3 with max_step 10 gives "3 of 10".
     * Previous is disabled only at step 1. Next is enabled only when cur_step < max_step and step
     * cur_step+1 has a file of either type.
     */
    private void check_step() {
        synchronized (cur_step) {
            String caption;
            if (cur_step.equals(max_step))
                caption = "Done!";
            else
                caption = cur_step.toString() + " of " + max_step.toString();
            txt_step_desc.setText(caption);

            if (cur_step == 1) {
                btn_step_prev.setEnabled(false);
                btn_step_prev.setAlpha(0.2f);
            } else {
                btn_step_prev.setAlpha(1f);
                btn_step_prev.setEnabled(true);
            }

            if ((has_file_step(cur_step + 1, 0) ||
                    has_file_step(cur_step + 1, 1)) && (cur_step < max_step)) {
                btn_step_next.setAlpha(1f);
                btn_step_next.setEnabled(true);
            } else {
                btn_step_next.setAlpha(0.2f);
                btn_step_next.setEnabled(false);
            }

            show_step();
        }
    }

    /**
     * Returns null when there is no data manager or its storage is not writable; the download then
     * returns "err".
     */
    private String get_bricks_path()  {
        if ((sdm == null) || (!sdm.is_write_data()))
            return null;

        return sdm.get_bricks_path();
    }

    private String get_f_name(int step, int step_type) {
        if (sdm == null)
            return null;

        return sdm.get_step_full_fname(scheme_int, step, step_type);
    }

    /**
     * step_type 0 and 1 are the two kinds of step file checked throughout. This returns false when
     * storage is not writable, when no file name is produced, or when the file does not exist.
     */
    private boolean has_file_step(int step, int step_type) {
        String fname;

        if ((sdm == null) || (!sdm.is_write_data()))
            return false;

        fname = sdm.get_step_full_fname(scheme_int, step, step_type);

        if (fname == null)
            return false;

        return (new File(fname)).exists();
    }

    /**
     * Posted to the handler, so the banner is built on the main thread after onCreate's current
     * work. The ad is loaded only when the activity isn't finishing, but the view is always added
     * to the frame.
     */
    private void setup_adv() {
        handler.post(new Runnable() {
            @Override
            public void run() {
                adv = new AdView(StepActivity.this);
                adv.setAdSize(AdSize.BANNER);
                adv.setAdUnitId(MainActivity.admob_id);
                adRequest = new AdRequest.Builder().build();
                if (((adv.getAdSize() != null) || (adv.getAdUnitId() != null)) &&
                        (adv != null) && (adRequest != null) && (!isFinishing()))
                    adv.loadAd(adRequest);
                adf.addView(adv);
            }
        });
    }

    /**
     * A type 1 file is preferred over type 0, and the method returns without drawing when neither
     * exists. The step's brick string uses the same count x number format as the intent list.
     */
    private void show_step() {
        synchronized (cur_step) {
            File f;
            int step_type;

            if (has_file_step(cur_step, 1))
                step_type = 1;
            else if (has_file_step(cur_step, 0))
                step_type = 0;
            else
                return;

            String f_name = get_f_name(cur_step, step_type);

            if (f_name == null)
                return;

            f = new File(f_name);

            if (f.exists()) {
                Picasso.with(this).load(f).into(iv_00);

                String bricks = dbh.get_step_bricks(scheme_int, cur_step, step_type);
                mBricks_step.clear();

                boolean step_valid = true;
                for (String brick : bricks.split(",")) {
                    try {
                        String[] b = brick.split("x");
                        BrickItem bi = new BrickItem(b[0], b[1]);
                        mBricks_step.add(bi);
                        if (!sdm.is_exists_brick(b[1]))
                            step_valid = false;
                    } catch (Exception e) {
                        step_valid = false;
                    }
                }

                // When any entry is malformed or lacks an image, the step list is emptied, so
                // try_to_show_bricks falls back to the whole-scheme list.
                if (!step_valid)
                    mBricks_step.clear();

                try_to_show_bricks();
            }
        }
    }

    /**
     * Does nothing while a download runs or after destruction. After a failed download it hides
     * the brick panel and removes its rows.
     */
    private void try_to_show_bricks() {
        if (bricks_uploading)
            return;

        if (isDestroyed())
            return;

        if (bricks_upload_error) {
            progressBar.stopProgress();
            LinearLayout ll = (LinearLayout) findViewById(R.id.ll_bricks);
            progressBar.setVisibility(View.GONE);
            rl_bricks.setVisibility(View.GONE);
            ll.removeAllViews();
            return;
        }

        ArrayList<BrickItem> step_bricks;

        // The current step's own list wins over the scheme list whenever it has entries.
        if (mBricks_step.size() > 0)
            step_bricks = mBricks_step;
        else
            step_bricks = mBricks;

        // Rows are drawn only when every brick in the chosen list has an image; otherwise the
        // placeholder stays until a later call.
        synchronized (mBricks) {
            boolean all_exists = true;

            for (BrickItem brick : step_bricks) {
                if (!sdm.is_exists_brick(brick.num))
                    all_exists = false;
            }

            if (!all_exists)
                return;

            LinearLayout ll = (LinearLayout) findViewById(R.id.ll_bricks);

            progressBar.stopProgress();
            progressBar.setVisibility(View.GONE);
            rl_bricks.setVisibility(View.GONE);
            ll.removeAllViews();

            File file;
            LayoutInflater inflater = getLayoutInflater();

            for (BrickItem brick : step_bricks) {

                View view = inflater.inflate(R.layout.brick_item, ll, false);
                ImageView imageView = (ImageView) view.findViewById(R.id.img_brick);
                if (imageView == null)
                    continue;

                // Images are stored as <bricks path>/<number>.png, the same name the download
                // writes. A brick whose file is gone is skipped, and its count text reads like
                // "4x".
                file = new File(sdm.get_bricks_path() + "/" + brick.num + ".png");
                if (file.exists()) {
                    ll.addView(view);
                    Picasso.with(this).load(file).into(imageView);
                    TextView cnt = (TextView) view.findViewById(R.id.txt_cnt);
                    cnt.setText(brick.cnt + "x");
                }
            }
        }
    }

    /**
     * Fetches each missing brick image with one HTTPS POST per brick. The body names the brick as
     * <number>.png, and the reply is stored in the bricks directory.
     */
    private class DownloadBrickAsyncXML extends AsyncTask<ArrayList<String>, Void, String> {

        @Override
        protected String doInBackground(ArrayList<String>... param) {

            // Set on the background thread so that try_to_show_bricks skips drawing while images
            // are still arriving.
            bricks_uploading = true;

            InputStream input;
            OutputStream output;
            HttpsURLConnection connection;
            BufferedWriter writer;
            URL url;
            String error = null;

            String bricks_path = get_bricks_path();

            if (bricks_path == null)
                return "err";

            // Creates the bricks directory when needed; failing to create it aborts with "err"
            // before any request.
            File dir = new File(bricks_path);
            if (!dir.isDirectory())
                if (!dir.mkdirs())
                    return "err";

            // a failed brick marks the result but the remaining bricks are still loaded
            for (String brick_num : param[0]) {
                // Bricks that became available since the list was built are not fetched again.
                if ((sdm != null) && sdm.is_exists_brick(brick_num))
                    continue;

                input = null;
                output = null;
                connection = null;
                try {
                    url = new URL(getString(R.string.url_bricks));
                    connection = (HttpsURLConnection) url.openConnection();
                    connection.setReadTimeout(httpclient.HTTP_TIMEOUT);
                    connection.setConnectTimeout(httpclient.HTTP_TIMEOUT);
                    connection.setRequestMethod("POST");
                    connection.setDoInput(true);
                    connection.setDoOutput(true);
                    String data = "entry=details" +
                            "&name=" + brick_num + ".png";
                    writer = new BufferedWriter(new OutputStreamWriter(connection.getOutputStream(), "utf-8"));
                    writer.write(data);
                    writer.close();
                    connection.connect();
                    // This call forces the request to complete. The status code is not checked,
                    // and the content type alone decides what is kept.
                    connection.getResponseCode();
                    // The length is -1 when the server sends none. Since total is never negative,
                    // such a reply always counts as a size mismatch.
                    int contentLength = connection.getContentLength();

                    String contentType = connection.getContentType();

                    // Only an octet-stream response is written to disk. Any other content type
                    // leaves this brick missing and yields "type". A null content type throws and
                    // yields "err".
                    if (contentType.equals("application/octet-stream")) {

                        input = connection.getInputStream();

                        String fname = bricks_path + "/" + brick_num + ".png";

                        output = new FileOutputStream(fname, false);

                        // Copies the stream in 2048-byte chunks until read returns 0 or -1.
                        byte data2[] = new byte[2048];
                        long total = 0;

                        int count;
                        while ((count = input.read(data2)) > 0) {
                            total += count;

                            output.write(data2, 0, count);
                        }

                        // For example, a header of 5120 bytes with only 4096 received gives
                        // "size", and the partial file is deleted.
                        if (contentLength != total) {
                            error = "size";
                            // output is closed and nulled here so the finally block does not close
                            // it again.
                            output.close();
                            (new File(fname)).delete();
                            output = null;
                        }
                    } else {
                        error = "type";
                    }
                } catch (Exception e) {
                    error = "err";
                    // a broken download leaves no partial brick behind; finally closes it
                    if (output != null) new File(bricks_path + "/" + brick_num + ".png").delete();
                } finally {
                    try {
                        if (input != null)
                            input.close();
                        if (output != null)
                            output.close();
                    } catch (Exception ignored) {
                    }
                    // Each brick uses its own connection, released after every attempt whether it
                    // succeeded or not.
                    if (connection != null)
                        connection.disconnect();
                }
            }

            // Only the last failure's code survives. A null result means nothing failed, and
            // onPostExecute treats that as success; unavailable storage returns "err".
            return error;
        }

        @Override
        protected void onPostExecute(String error) {
            super.onPostExecute(error);

            bricks_uploading = false;

            if (error == null) {
                check_step();
            } else {
                bricks_upload_error = true;

                if (!isDestroyed()) {
                    progressBar.stopProgress();
                    FrameLayout fl = (FrameLayout) findViewById(R.id.fl_bricks);
                    fl.setVisibility(View.GONE);
                }
            }
        }
    }

    /**
     * Created in onCreate and used by the touch listeners on the step image and its frame.
     */
    private GestureDetector gd;

    /**
     * A fling ending right of its start calls the previous button's listener, and one ending left
     * calls the next button's. Velocity is ignored, and equal raw x positions are left unhandled.
     */
    class swGestureDetection extends GestureDetector.SimpleOnGestureListener {

        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
            if (e1.getRawX() < e2.getRawX()) {
                // callOnClick runs the listener even when the button is disabled, so the
                // listener's own file check is what limits a swipe.
                btn_step_prev.callOnClick();
                return true;
            } else if (e1.getRawX() > e2.getRawX()) {
                btn_step_next.callOnClick();
                return true;
            }
            return false;
        }
    }
}
