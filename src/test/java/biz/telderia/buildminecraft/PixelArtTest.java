/*
 * Covers the pixel-art screens with no server involved. The list test seeds a drawing straight
 * into pixelartDB, then opens, deletes and creates drawings from the list. The editor tests paint
 * cells by dispatching touches to ScaledMovedGGView and choose colours from the palette rows. They
 * save through the menu helper and read pixels back by decoding the view's data with vpItem.
 * Touches must idle the main looper, because long presses and dialog clicks run as posted work.
 */
package biz.telderia.buildminecraft;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v7.app.AlertDialog;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

/**
 * Native graphics mode gives the encoded PNGs and decoded bitmaps real pixel values to compare.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PixelArtTest {

    /**
     * Builds a size x size PNG in which only pixel (0,0) has the colour and the rest stay
     * transparent zero. The list test needs only its dimensions.
     */
    private static byte[] png(int size, int color) {
        Bitmap b = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        b.setPixel(0, 0, color);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        b.compress(Bitmap.CompressFormat.PNG, 100, out);
        return out.toByteArray();
    }

    @Test
    public void listShowsOpensDeletesAndStartsNewDrawings() {
        Application app = RuntimeEnvironment.getApplication();
        // The drawing is stored under id "7" with a 16-pixel image, which the row must report as
        // "16 x 16".
        new pixelartDB(app).add_item("7", png(16, Color.RED), Color.BLUE, "House");
        PixelArtListActivity a = Robolectric.buildActivity(PixelArtListActivity.class).setup().get();
        assertEquals("Pixel Art", a.getSupportActionBar().getTitle());
        ListView lv = (ListView) a.findViewById(R.id.listView);
        assertEquals(1, lv.getAdapter().getCount());
        View row = lv.getAdapter().getView(0, null, lv);
        assertEquals("House", ((TextView) row.findViewById(R.id.txt_name)).getText().toString());
        assertEquals("16 x 16", ((TextView) row.findViewById(R.id.txt_sz)).getText().toString());

        shadowOf(lv).performItemClick(0);
        Intent open = shadowOf(a).getNextStartedActivity();
        assertEquals(PixelArtActivity.class.getName(), open.getComponent().getClassName());
        assertEquals("7", open.getStringExtra("id"));

        // Deleting from the row removes the drawing from both the adapter and the database.
        row.findViewById(R.id.img_del).performClick();
        assertEquals(0, lv.getAdapter().getCount());
        assertNull(new pixelartDB(app).get_item("7"));

        a.findViewById(R.id.txt_new).performClick();
        AlertDialog sizes = (AlertDialog) ShadowDialog.getLatestDialog();
        ListView choices = sizes.getListView();
        // Picking the second size entry, position 1, starts the editor with size extra 1.
        choices.performItemClick(choices.getAdapter().getView(1, null, choices), 1, 1);
        Intent created = shadowOf(a).getNextStartedActivity();
        assertEquals(1, created.getIntExtra("size", -1));
    }

    /**
     * Holds the touch by advancing the main looper clock by holdMillis before lifting. The view's
     * long-press timer only fires when looper time passes, so 10 ms acts as a tap and 700 ms as a
     * long press.
     */
    private static void touch(View v, float x, float y, long holdMillis) {
        long t = SystemClock.uptimeMillis();
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(holdMillis));
        long u = SystemClock.uptimeMillis();
        v.dispatchTouchEvent(MotionEvent.obtain(t, u, MotionEvent.ACTION_UP, x, y, 0));
        // Idling after ACTION_UP runs whatever the release posted before the test reads the
        // drawing.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Save (to the database) or Save to Gallery, under a name typed into the name dialog. */
    private static void save(PixelArtActivity a, int menuItem, String name) {
        // The menu item opens a name dialog. Its only EditText is found by type, filled in, and
        // confirmed with the positive button.
        shadowOf(a).clickMenuItem(menuItem);
        AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
        Screens.find(d.getWindow().getDecorView(), EditText.class).setText(name);
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void tapPaintsLongPressClearsAndSavedDrawingReopens() {
        Application app = RuntimeEnvironment.getApplication();
        PixelArtActivity a = Robolectric.buildActivity(PixelArtActivity.class,
                new Intent(app, PixelArtActivity.class).putExtra("size", 0)).setup().get();
        ScaledMovedGGView smgg = (ScaledMovedGGView) a.findViewById(R.id.smgg);
        LinearLayout row0 = (LinearLayout) a.findViewById(R.id.lc_0);
        row0.getChildAt(0).performClick();              // red
        // Size 0 gives a 16-cell grid, so a cell is width/16. Coordinates at 0.5 and 1.5 cells hit
        // the centres of cells (0,0) and (1,0).
        float cell = smgg.getWidth() / 16f;
        touch(smgg, cell * 0.5f, cell * 0.5f, 10);       // paints cell (0,0)
        touch(smgg, cell * 1.5f, cell * 0.5f, 10);       // paints cell (1,0)
        // The same cell held for 700 ms is cleared rather than painted, leaving transparent 0 at
        // (1,0).
        touch(smgg, cell * 1.5f, cell * 0.5f, 700);      // long press clears cell (1,0)
        save(a, R.id.save, "Flag");

        pixelartDB db = new pixelartDB(app);
        vpItem saved = db.get_item(a.drawingId);
        assertEquals("Flag", saved.name);
        // 0xffff0000 is opaque red from the first swatch of row lc_0. The drawing is stored at one
        // pixel per cell, hence the width of 16.
        assertEquals(0xffff0000, saved.getBitmap().getPixel(0, 0));
        assertEquals(0, saved.getBitmap().getPixel(1, 0));
        assertEquals(16, saved.getBitmap().getWidth());

        // Reopening by id must restore the name as the title and the painted pixels from the
        // database.
        PixelArtActivity again = Robolectric.buildActivity(PixelArtActivity.class,
                new Intent(app, PixelArtActivity.class).putExtra("id", a.drawingId)).setup().get();
        assertEquals("Flag", again.getSupportActionBar().getTitle());
        byte[] data = ((ScaledMovedGGView) again.findViewById(R.id.smgg)).get_data();
        // Only the data argument matters for decoding. The other constructor arguments are
        // placeholders.
        Bitmap reopened = new vpItem("x", data, "", "", 0).getBitmap();
        assertEquals(0xffff0000, reopened.getPixel(0, 0));
        assertEquals(0, reopened.getPixel(1, 0));
    }

    @Test
    public void pickerColourGoesToPaletteAndPainting() {
        Application app = RuntimeEnvironment.getApplication();
        PixelArtActivity a = Robolectric.buildActivity(PixelArtActivity.class,
                new Intent(app, PixelArtActivity.class).putExtra("size", 1)).setup().get();
        ScaledMovedGGView smgg = (ScaledMovedGGView) a.findViewById(R.id.smgg);
        View swatch = ((LinearLayout) a.findViewById(R.id.lc_1)).getChildAt(0);
        swatch.performClick();
        swatch.performClick();                           // a second tap opens the picker
        HSVColorPickerDialog picker = (HSVColorPickerDialog) ShadowDialog.getLatestDialog();
        // Hue 240 with saturation and value at 100 is pure blue, opaque 0xff0000ff.
        picker.hueBar.setProgress(240);
        picker.satBar.setProgress(100);
        picker.valBar.setProgress(100);
        picker.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        // The chosen colour has to reach both the swatch background and slot 1 of colorPalette,
        // which painting then uses.
        assertEquals(0xff0000ff, ((ColorDrawable) swatch.findViewById(R.id.fi).getBackground()).getColor());
        assertEquals(0xff0000ff, a.colorPalette[1]);
        // Size 1 gives a 32-cell grid. The point (2.5, 3.5) cells lands in cell (2,3).
        float cell = smgg.getWidth() / 32f;
        touch(smgg, cell * 2.5f, cell * 3.5f, 10);
        Bitmap data = new vpItem("x", smgg.get_data(), "", "", 0).getBitmap();
        assertEquals(0xff0000ff, data.getPixel(2, 3));

        // a PNG to Pictures, then back asks to save the still unsaved drawing
        save(a, R.id.saveg, "Blue");
        // Saving to the gallery writes Blue.png into the public Pictures folder under
        // BuildMinecraftWorld.
        File png = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "BuildMinecraftWorld/Blue.png");
        // The exported image is expected to be 32 * 32 = 1024 pixels wide for the 32-cell drawing.
        assertEquals(32 * 32, BitmapFactory.decodeFile(png.getPath()).getWidth());
        // The gallery export does not count as saving the drawing, so the edited flag stays set.
        assertTrue(smgg.is_edited());
        // Back on an unsaved drawing must show a dialog and keep the activity open.
        a.onBackPressed();
        AlertDialog ask = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(ask.isShowing() && !a.isFinishing());
    }
}
