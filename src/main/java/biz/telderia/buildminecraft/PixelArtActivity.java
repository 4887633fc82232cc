/*
 * Hosts the pixel-art editor screen: it builds two lanes of palette swatches, lets the user choose
 * whether a swatch sets the work (foreground) color or the background, and passes those choices to
 * the ScaledMovedGGView canvas. A stored drawing is loaded from pixelartDB when the launching
 * intent carries an id; otherwise a new square grid is sized from the intent. Saving goes through
 * a naming dialog, which either stores the grid data in the database or writes smgg's bitmap as a
 * PNG to the public Pictures folder. prev_color and prev_f hold the current swatch and target
 * selections, and both click listeners and the picker callback rely on them.
 */
package biz.telderia.buildminecraft;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.google.firebase.analytics.FirebaseAnalytics;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class PixelArtActivity extends AppCompatActivity  implements HSVColorPickerDialog.OnColorSelectedListener {

    // Constants and variables
    private static final String extraID = "id";

    // Elements
    private View ff_cur_sel,fb_cur_sel;
    private View  ff_cur,fb_cur;
    private LinearLayout ll_colors0,ll_colors1;

    private ScaledMovedGGView smgg;

    private FirebaseAnalytics mFirebaseAnalytics;

    /**
     * Swatch currently highlighted; a second tap on this same view opens the HSV picker instead of
     * applying its color again.
     */
    private View prev_color = null;
    /**
     * Selected color target, ff_cur or fb_cur; whether its parent is fb_cur_sel decides if colors
     * go to the background or to the work color.
     */
    private View prev_f = null;

    private pixelartDB db;

    /**
     * Asks for a name, prefilled with the current one. Save stores it, refreshes the title, writes
     * to the gallery when saveAsFile is true or to the database otherwise, and then finishes the
     * activity when setFinish is true. Cancel leaves name unchanged.
     */
    private void SaveDialog(boolean setFinish, boolean saveAsFile){

        final EditText nameInput = new EditText(this);
        nameInput.setHint("Name");
        nameInput.setText(name);

        AlertDialog.Builder builder1 = new AlertDialog.Builder(this)
                .setTitle("Set name")
                .setView(nameInput)
                .setPositiveButton("Save", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        name = nameInput.getText().toString();
                        update_name();
                        if (saveAsFile) {
                            SaveToGallery();
                        } else {
                            SaveDrawing();
                        }
                        dialog.dismiss();
                        if (setFinish)
                            finish();
                    }
                })
                .setNeutralButton("Cancel", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();
                    }
                });
        // The dialog is not shown if the activity is already finishing, since its window is going
        // away.
        if (!isFinishing()) {
            builder1.show();
        }
    }

    /**
     * Reuses drawingId so that repeated saves overwrite the same record; a fresh id is requested
     * only on the first save of a new drawing.
     */
    private void SaveDrawing(){
        if (drawingId == null) {
            drawingId = db.get_new_id();

            // Falls back to "0" when the database returns no id.
            if (drawingId == null) drawingId = "0";
        }

        // Updates or inserts depending on whether the id already exists, passing smgg's grid data,
        // background color and name.
        if (db.has_item(drawingId)) {
            db.update_item(drawingId, smgg.get_data(), smgg.get_bgcolor(), name);
        } else {
            db.add_item(drawingId, smgg.get_data(), smgg.get_bgcolor(), name);
        }

        // Clears the edited state so that onBackPressed stops prompting.
        smgg.set_saved();
        Toast.makeText(this, "Drawing saved", Toast.LENGTH_LONG).show();
    }

    private void SaveToGallery(){
        try {
            // Any IOException from writing the PNG, including a folder that cannot be created or
            // written, ends in the error toast.
            saveImageToExternal(name, smgg.get_bm());
            Toast.makeText(this, "Saved to device Gallery", Toast.LENGTH_LONG).show();
        } catch (IOException e) {
            Toast.makeText(this, "Error! Check free space!", Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Returns false instead of throwing when the launch fails, for example when no activity can
     * take the intent.
     */
    private boolean StartBrowserActivity(Intent intent) {
        try {
            startActivity(intent);
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * If no record matches id, the editor is left untouched; otherwise the name, grid and
     * background color are copied in and the background preview is updated.
     */
    private void get_data_by_id(String id) {
        vpItem it = db.get_item(id);
        if (it != null)
        {
            name = it.name;
            smgg.fill_data(it);
            fb_cur.setBackgroundColor(it.bgColor);
        }
    }

    /**
     * Moves the highlight from the previous target's parent to the parent of v, so only one of the
     * two target containers appears selected.
     */
    private void update_f(View v){
        if (prev_f != null)
            ((View)prev_f.getParent()).setBackgroundColor(Color.TRANSPARENT);
        ((View)v.getParent()).setBackgroundColor(0xff333333);
        prev_f = v;
    }

    View.OnClickListener colorClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Tapping the highlighted swatch again opens the HSV picker, seeded with the
            // background color or the work color depending on the active target; colorSelected
            // receives the result.
            if (prev_color!=null){
               if (prev_color == v) {
                   new HSVColorPickerDialog( PixelArtActivity.this,(prev_f.getParent()==fb_cur_sel)? smgg.get_bgcolor() : smgg.get_work_color(), PixelArtActivity.this ).show();
                   return;
               }
               else prev_color.setBackgroundColor(Color.TRANSPARENT);
            }

            v.setBackgroundColor(0xff333333);
            // Swatches alternate between lanes in onCreate, so lane 0 holds even palette indices
            // and lane 1 odd ones. For example, the third swatch of lane 1 (child 2) maps to 2*2+1
            // = 5.
            int pos = (v.getParent() == ll_colors0)? ll_colors0.indexOfChild(v)*2 : ll_colors1.indexOfChild(v)*2+1;

            int color = colorPalette[pos];

            prev_color = v;
            View u;

            // Applies the palette color to the active target and mirrors it on that target's
            // preview view.
            if (prev_f.getParent()==fb_cur_sel) {
                smgg.set_bg_color(color);
                u = fb_cur;
            }
            else
            {
                smgg.set_work_color(color);
                u = ff_cur;
            }

            u.setBackgroundColor(color);
        }
    };

    private View.OnClickListener fClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            update_f(v);
        }
    };

    /**
     * Gets the analytics instance lazily and logs only if one was obtained.
     */
    void logAnalyticsEvent(String caption, Bundle params) {
        if (mFirebaseAnalytics == null) {
            mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);
        }

        if (mFirebaseAnalytics == null) {
            return;
        }

        mFirebaseAnalytics.logEvent(caption, params);
    }

    @Override
    public void colorSelected(Integer color) {
        // Uses the same lane-to-index mapping as colorClickListener; the picked color replaces
        // that palette entry, so later taps on the swatch reuse it.
        int pos = (prev_color.getParent() == ll_colors0)? ll_colors0.indexOfChild(prev_color)*2 : ll_colors1.indexOfChild(prev_color)*2+1;

        colorPalette[pos] = color;

        // Paints the inner R.id.fi frame, leaving the selection highlight on the outer view in
        // place.
        prev_color.findViewById(R.id.fi).setBackgroundColor(color);

        prev_f.setBackgroundColor(color);
        View u;

        if (prev_f.getParent()==fb_cur_sel) {
            smgg.set_bg_color(color);
            u = fb_cur;
        }
        else
        {
            smgg.set_work_color(color);
            u = ff_cur;
        }
        u.setBackgroundColor(color);
    }

    // Event processing
    @Override
    public boolean onSupportNavigateUp(){
        onBackPressed();
        return true;
    }

    @Override
    public void onBackPressed() {
        // Unsaved edits trigger a prompt: Yes goes through the naming dialog with setFinish true,
        // and NO finishes without saving. With no edits, the default back behaviour runs.
        if (smgg.is_edited()) {
            AlertDialog.Builder builder1 = new AlertDialog.Builder(this)
                    .setTitle("Do you want to save the picture ?")
                    .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.dismiss();
                            SaveDialog(true, false);
                        }
                    })
                    .setNeutralButton("NO", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.dismiss();
                            finish();
                        }
                    });
            if (!isFinishing()) {
                builder1.show();
            }
        } else {
            super.onBackPressed();
        }
    }

    // Override events

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_pixel_art);

        Toolbar myChildToolbar = (Toolbar) findViewById(R.id.toolbar_list);
        setSupportActionBar(myChildToolbar);

        // Get a support ActionBar corresponding to this toolbar
        ActionBar ab = getSupportActionBar();

        if (ab != null) {
            // Enable the Up button
            ab.setDisplayHomeAsUpEnabled(true);
            ab.setDisplayShowHomeEnabled(true);
            ab.setTitle(getResources().getString(R.string.pixelartlistTopic));
            ab.setDisplayShowTitleEnabled(true);
        }

        logAnalyticsEvent("Pixel Art", null);

        // These views must be bound before a stored drawing is loaded, because get_data_by_id
        // writes to fb_cur.
        ff_cur_sel = findViewById(R.id.ff_cur_sel);
        fb_cur_sel = findViewById(R.id.fb_cur_sel);
        ff_cur = findViewById(R.id.ff_cur);
        fb_cur = findViewById(R.id.fb_cur);

        smgg = (ScaledMovedGGView)findViewById(R.id.smgg);

        ll_colors0 = (LinearLayout)findViewById(R.id.lc_0);
        // Removes any existing children so that the lanes contain only the swatches built here,
        // which keeps indexOfChild in step with palette positions.
        ll_colors0.removeAllViews();
        ll_colors1 = (LinearLayout)findViewById(R.id.lc_1);
        ll_colors1.removeAllViews();

        LayoutInflater inflater = getLayoutInflater();
        int line;

        for (int i=0;i<colorPalette.length;i++)
        {
            // Even indices go to lane 0 and odd ones to lane 1.
            line = i & 1;
            View l = inflater.inflate(R.layout.color_btn, (line == 0)? ll_colors0 : ll_colors1, false);
            ((FrameLayout)l.findViewById(R.id.fi)).setBackgroundColor(colorPalette[i]);
            ((line == 0)? ll_colors0 : ll_colors1).addView(l);
            l.setOnClickListener(colorClickListener);
        }
        // The 36 palette entries give 18 per lane.
        colorsPerLane = colorPalette.length >> 1;

        // Selects the foreground target at start so that prev_f is set before any swatch tap reads
        // its parent.
        update_f(ff_cur);
        ff_cur.setOnClickListener(fClick);
        fb_cur.setOnClickListener(fClick);

        db = new pixelartDB(this);

        // Obtener el Intent
        Intent intent = getIntent();

        if (intent.hasExtra(extraID))
        {
            drawingId = intent.getStringExtra(extraID);
            get_data_by_id(drawingId);
        }
        else
        {
            fb_cur.setBackgroundColor(smgg.get_bgcolor());
            // The grid side is a multiple of 16: a size extra of 0, or no extra at all, gives
            // 16×16; 1 gives 32×32; 2 gives 48×48.
            int size = (intent.getIntExtra("size", 0) + 1)*16;
            smgg.set_size(
                    size,
                    size
            );
        }
        // Sets the title from the loaded name, or the default title when the name is empty.
        update_name();

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.opt, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.save) {
            SaveDialog(false,false);
        } else if (item.getItemId() == R.id.saveg) {
            SaveDialog(false, true);
        } else if (item.getItemId() == R.id.clear) {
            Toast.makeText(this, "clear", Toast.LENGTH_LONG).show();
            smgg.ClearDrawing();
        } else if (item.getItemId() == R.id.help) {
            AlertDialog.Builder builder1 = new AlertDialog.Builder(this)
                    .setTitle("Help")
                    .setMessage(R.string.pixelart_help)
                    .setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.dismiss();
                        }
                    });
            if (!isFinishing()) {
                builder1.show();
            }
        }

        // Each item is handled above, but the return value still comes from the superclass.
        return super.onOptionsItemSelected(item);
    }

    // Variables, types, declarations etc..

    // Main type and vars

    int[] colorPalette = new int[]
            {
                    0xffff0000, 0xffaa0000, 0xff880000, 0xff440000,
                    0xff00ff00, 0xff00aa00, 0xff008800, 0xff004400,
                    0xff0000ff, 0xff0000aa, 0xff000088, 0xff000044,
                    0xffffffff, 0xffaaaaaa, 0xff888888, 0xff444444,
                    0xff222222, 0xff000000, 0xffffff00, 0xffaaaa00,
                    0xff888800, 0xff444400, 0xff222200, 0xff111100,
                    0xff00ffff, 0xff00aaaa, 0xff008888, 0xff004444,
                    0xff002222, 0xff001111, 0xffff00ff, 0xffaa00aa,
                    0xff880088, 0xff440044, 0xff220022, 0xff110011
            };

    /**
     * Overwritten in onCreate with half the palette length.
     */
    int colorsPerLane = 1;
    /**
     * Stays null until a stored drawing is opened or the first database save assigns an id.
     */
    String drawingId = null;

    private String name = "";

    /**
     * Subfolder appended to the public Pictures directory for gallery exports.
     */
    private String appFolder = "/BuildMinecraftWorld";

    /**
     * Writes bm as imgName plus ".png" under the Pictures subfolder, replacing any file of the
     * same name, then asks the media scanner to index the file so that it shows in the gallery.
     */
    public void saveImageToExternal(String imgName, Bitmap bm) throws IOException {
        // Create a path where we will place our image in the
        // public pictures directory under the app folder

        File dest = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES + appFolder);
        // Create folder if it doesn't exist
        dest.mkdirs();
        // Create the file
        File file = new File(dest, imgName + ".png");

        // Create an output stream to push bytes to the file
        FileOutputStream out = new FileOutputStream(file);
        try {
            // Compress the bitmap and save in png format
            bm.compress(Bitmap.CompressFormat.PNG, 100, out);
            // Flush the stream
            out.flush();
            // Close stream
            out.close();

            MediaScannerConnection.scanFile(this,new String[]{file.getAbsolutePath()},null,
                    new MediaScannerConnection.OnScanCompletedListener() {
                        @Override
                        public void onScanCompleted(String s, Uri uri) {
                        }
                    });

        } catch (Exception e) {
            // If compressing or flushing fails, the stream is closed quietly and a plain
            // IOException is rethrown, which the caller turns into a toast.
            try {
                out.close();
            } catch (IOException ignored) {
            }
            throw new IOException();
        }
    }

    /**
     * An empty name shows "PixelArt" as the title.
     */
    private void update_name(){
        ActionBar ab = getSupportActionBar();
        if (ab != null) {
            ab.setTitle(name.equals("") ? "PixelArt" : name);
        }
    }

}
