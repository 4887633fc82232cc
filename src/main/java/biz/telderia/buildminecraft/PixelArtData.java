/*
 * Keeps a pixel-art grid as two bitmaps. dataBitmap holds one pixel per cell and is what getByte
 * exports; displayBitmap is the enlarged on-screen version, where each cell is a solid rectangle
 * overlaid with a tile image. Every edit writes to both, and drawBack rebuilds the display
 * entirely from the data bitmap and the background color. Cell size comes from the tile in init,
 * so init and init_data must both run before drawBack.
 */
package biz.telderia.buildminecraft;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;

import java.io.ByteArrayOutputStream;

class PixelArtData{

    public PixelArtData(Context context, int cols, int rows, int defaultBgColor){
        columns = cols;
        this.rows = rows;
        bgColor = defaultBgColor;

        this.context = context;

        bgPaint = new Paint();
        bgPaint.setColor(bgColor);
        bgPaint.setStyle(Paint.Style.FILL);

        tpaint = new Paint();
        tpaint.setAntiAlias(false); // a cell is one whole pixel of the data bitmap
        tpaint.setColor(Color.TRANSPARENT);
        tpaint.setStyle(Paint.Style.FILL);

        // SRC_OUT with a transparent source leaves zero alpha wherever it draws, so this paint
        // erases data pixels to transparent.
        tpaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_OUT));

        init_data(null);
        init();
        drawBack();
    }

    private void drawBack(){
        Paint p;

        p = new Paint();
        p.setStyle(Paint.Style.FILL);

        // Transparent data pixels draw nothing over this fill, so empty cells show the background
        // color.
        displayCanvas.drawPaint(bgPaint);

        for (int x=0;x<columns;x++)
            for (int y=0;y<rows;y++) {
                p.setColor(dataBitmap.getPixel(x,y));
                displayCanvas.drawRect(cellWidth*x, cellHeight*y, cellWidth*x+cellWidth, cellHeight*y+cellHeight, p);
                displayCanvas.drawBitmap(tileBitmap, cellWidth*x, cellHeight*y, null);
            }
    }

    private void init(){
        if (displayBitmap != null) displayBitmap.recycle();
        // The tile is chosen by column count, with 48 columns as the threshold. The tile's size
        // then sets the cell size, so the display bitmap measures columns*cellWidth by
        // rows*cellHeight.
        tileBitmap = BitmapFactory.decodeResource(context.getResources(), (columns < 48)? R.drawable.pg32x32_k : R.drawable.pg24x24_k);
        cellWidth = tileBitmap.getWidth();
        cellHeight = tileBitmap.getHeight();

        displayBitmap = Bitmap.createBitmap(columns*cellWidth, rows*cellHeight, Bitmap.Config.ARGB_4444);
        displayCanvas = new Canvas(displayBitmap);
    }

    private void init_data(Bitmap bw) {
        if (dataBitmap != null) dataBitmap.recycle();

        // A new grid starts fully transparent; a supplied bitmap is used as it is, and it must be
        // mutable for dataCanvas to draw on it.
        if (bw == null) dataBitmap = Bitmap.createBitmap(columns, rows, Bitmap.Config.ARGB_8888);
        else dataBitmap = bw;

        dataCanvas = new Canvas(dataBitmap);
        if (bw == null) dataCanvas.drawPaint(tpaint);
    }

    public void clear_all(){
        dataCanvas.drawPaint(tpaint);
        drawBack();
    }

    public void clear_in(float x, float y) {
        // Touch coordinates are in display pixels, and integer division picks the cell; for
        // example, with cellWidth 32, an x of 70 gives column 2.
        int coordx = (int)(x / cellWidth);
        int coordy = (int)(y / cellHeight);
        displayCanvas.drawRect(cellWidth*coordx, cellHeight*coordy, cellWidth*coordx+cellWidth, cellHeight*coordy+cellHeight, bgPaint);
        displayCanvas.drawBitmap(tileBitmap, cellWidth*coordx, cellHeight*coordy, null);
        // Erases the cell's data pixel so that exports and later redraws treat the cell as empty.
        dataCanvas.drawPoint(coordx, coordy, tpaint);
    }

    public void fill_data(vpItem it) {
        // Copies the bitmap as mutable ARGB_8888 so that the grid can be edited; the grid
        // dimensions come from the stored bitmap.
        Bitmap tmp = it.bitmap.copy(Bitmap.Config.ARGB_8888, true);

        columns = tmp.getWidth();
        rows = tmp.getHeight();
        bgColor = it.bgColor;
        bgPaint.setColor(bgColor);

        init();
        init_data(tmp);
        drawBack();
    }

    public Bitmap getBm() {
        return displayBitmap;
    }

    public Bitmap getBmp() {
        return dataBitmap;
    }

    /**
     * Returns a PNG of the one-pixel-per-cell grid; the quality argument has no effect on PNG
     * output.
     */
    public byte[] getByte() {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        dataBitmap.compress(Bitmap.CompressFormat.PNG, 100, baos);
        return baos.toByteArray();
    }

    public void set_bg_color(int color){
        bgPaint.setColor(color);
        bgColor = color;
        drawBack();
    }

    /**
     * Discards the current grid and starts a transparent one of the new size.
     */
    public void set_size(int cols, int rows) {
        columns = cols;
        this.rows = rows;

        init_data(null);
        init();
        drawBack();
    }

    /**
     * Paints the touched cell with workColor on both bitmaps and draws the tile over it again on
     * the display.
     */
    public void touch_in(float x, float y, int workColor) {
        Paint paint = new Paint();
        paint.setAntiAlias(false); // a cell is one whole pixel of the data bitmap
        paint.setColor(workColor);
        paint.setStyle(Paint.Style.FILL);
        int coordx = (int)(x / cellWidth);
        int coordy = (int)(y / cellHeight);
        displayCanvas.drawRect(cellWidth*coordx, cellHeight*coordy, cellWidth*coordx+cellWidth, cellHeight*coordy+cellHeight, paint);
        displayCanvas.drawBitmap(tileBitmap, cellWidth*coordx, cellHeight*coordy, null);
        dataCanvas.drawPoint(coordx, coordy, paint);
    }

    // Elements
    Context context;

    int columns;
    int rows;

    int cellWidth;
    int cellHeight;

    Bitmap tileBitmap;

    Bitmap dataBitmap;
    Bitmap displayBitmap;

    Canvas dataCanvas;
    Canvas displayCanvas;

    int bgColor;

    Paint bgPaint;
    private final Paint tpaint;
}
