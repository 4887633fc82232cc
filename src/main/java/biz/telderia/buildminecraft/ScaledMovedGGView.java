/*
 * Displays a pixel-art grid held in PixelArtData and lets the user pan, pinch-zoom, set a cell
 * with a tap and clear one with a long press. Every touch goes to a ScaleGestureDetector and then
 * a GestureDetector, whose callbacks this class implements. Pan and zoom change drawMatrix, which
 * maps the grid bitmap to view pixels. Taps invert drawMatrix to get bitmap coordinates before
 * calling PixelArtData. onSizeChanged fits the grid to the view width and sets the zoom limits and
 * the corner preview; fill_data and set_size rerun it after the grid changes.
 */
package biz.telderia.buildminecraft;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;

public class ScaledMovedGGView extends View implements  GestureDetector.OnGestureListener,ScaleGestureDetector.OnScaleGestureListener {


    /**
     * Focus point of the previous scale step. onScaleBegin seeds it and onScale uses it to pan
     * while pinching.
     */
    float lastFocusX;
    float lastFocusY;
    /**
     * Scratch buffer that the gesture handlers reuse to read translation and scale out of
     * drawMatrix.
     */
    float[] matrixValues = new float[9];

    private Paint canvasPaint;

    /**
     * Holds only a uniform scale plus a translation, so the handlers read MSCALE_X as the scale
     * for both axes.
     */
    private Matrix drawMatrix;

    /**
     * Scales getBmp() and moves it into the bottom-right corner; onSizeChanged rebuilds it.
     */
    private Matrix drawMatrixPreview;
    private Paint previewPaint;
    private Paint clearpaint;
    private Paint matrixpaint;
    private final ScaleGestureDetector mScaleDetector;
    private final GestureDetector  mDetector;
    /**
     * Running zoom that onScale checks against the limits instead of reading the matrix;
     * onSizeChanged resets it to the fit scale.
     */
    private float mScaleFactor = .6f;
    private float mPosX;
    private float mPosY;
    private boolean edited;
    private final PixelArtData pixelartdata;
    private int work_color;
    /**
     * True only while a tap or long press is applied; onTouchEvent, onScale and onScroll do
     * nothing while it is set.
     */
    private boolean state_drawing = false;
    private float scalePreview=3;
    /**
     * onSizeChanged overwrites both limits relative to the fit scale.
     */
    private float maxScaleFactor =10;
    private float minScaleFactor = 1;
    public static final float scalePreviewConst = 0.15f;

    public ScaledMovedGGView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);


        setupPaint();



        mScaleDetector = new ScaleGestureDetector(context, this);


        mDetector = new GestureDetector(context, this);

        pixelartdata = new PixelArtData(getContext(),16,16,0xFF008800);

        work_color = Color.WHITE;
        edited = false;
    }


    private void setupPaint() {

        clearpaint = new Paint();
        clearpaint.setColor(Color.TRANSPARENT);
        clearpaint.setStyle(Paint.Style.FILL);

        matrixpaint= new Paint();
        matrixpaint.setFilterBitmap(true);

        previewPaint = new Paint(Paint.DITHER_FLAG);
        previewPaint.setColor(0x88888888);

        previewPaint.setStyle(Paint.Style.FILL);

        canvasPaint = new Paint();

        drawMatrix = new Matrix();
        drawMatrix.postScale(mScaleFactor,mScaleFactor);

        drawMatrixPreview = new Matrix();

        drawMatrixPreview.postScale(scalePreview,scalePreview);

    }

    public void ClearDrawing() {
        pixelartdata.clear_all();
        invalidate();
        edited = true;
    }

    public void fill_data(vpItem item) {
        pixelartdata.fill_data(item);
        // the fit, zoom limits and preview follow the loaded grid size
        onSizeChanged(getWidth(), getHeight(), getWidth(), getHeight());
        invalidate();
    }

    public int get_bgcolor() {
        return pixelartdata.bgColor;
    }

    public Bitmap get_bm() {
        return pixelartdata.getBm();
    }

    public byte[] get_data() {
        return pixelartdata.getByte();
    }

    public int get_work_color() {
        return work_color;
    }

    public boolean is_edited() {
        return edited;
    }

    @Override
    public boolean onDown(MotionEvent motionEvent) {
        return true;
    }

    @Override
    protected void onDraw(Canvas canvas) {

        canvas.drawPaint(clearpaint);
        canvas.drawBitmap(pixelartdata.getBm(),drawMatrix,canvasPaint);


        //будем рисовать превью
        canvas.drawRect(getWidth() - pixelartdata.getBmp().getWidth() * scalePreview, getHeight() - pixelartdata.getBmp().getHeight() * scalePreview
                ,getWidth(),getHeight(),previewPaint);
        // drawMatrixPreview already sits in the same corner as the gray rectangle above, so the
        // preview lands on that backdrop.
        canvas.drawBitmap(pixelartdata.getBmp(),drawMatrixPreview,canvasPaint);

    }


    @Override
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
        return false;
    }

    @Override
    public void onLongPress(MotionEvent e) {
        state_drawing=true;
        drawMatrix.getValues(matrixValues);
        float tx = matrixValues[Matrix.MTRANS_X];
        float ty = matrixValues[Matrix.MTRANS_Y];
        float scale = matrixValues[Matrix.MSCALE_X];

        // Undoes drawMatrix: with tx 40 and scale 20, a press at x 240 gives bitmap x 10.
        float x = (e.getX()-tx)/ scale ;
        float y = (e.getY()-ty)/scale;

        pixelartdata.clear_in(x, y);
        edited = true;


        state_drawing=false;
        invalidate();

    }

    @Override
    public boolean onScale(ScaleGestureDetector scaleGestureDetector) {
        if (state_drawing) return false;
        float tmpscalefactor = mScaleFactor*scaleGestureDetector.getScaleFactor();

        // A step that would leave the range is refused rather than clamped, so zoom can stop short
        // of a limit.
        if (tmpscalefactor>maxScaleFactor) return false;
        if (tmpscalefactor < minScaleFactor) return false;


        mScaleFactor = tmpscalefactor;
        Matrix matrix = new Matrix();
        float fx = scaleGestureDetector.getFocusX();
        float fy = scaleGestureDetector.getFocusY();

        matrix.postTranslate(-fx,-fy);
        matrix.postScale(scaleGestureDetector.getScaleFactor(), scaleGestureDetector.getScaleFactor());
        // Scales about the focus, then adds the focus drift since the last step, so the content
        // also follows the fingers. Example: focus 100 then 110 shifts the image 10 px further.
        matrix.postTranslate(fx - lastFocusX + fx,fy - lastFocusY + fy) ;

        drawMatrix.postConcat(matrix);


        // Stored so the next step's drift is measured from this focus.
        lastFocusX = fx;
        lastFocusY = fy;
        postInvalidate();
        return true;
    }

    @Override
    public boolean onScaleBegin(ScaleGestureDetector scaleGestureDetector) {


        // Seeding here makes the first onScale step have zero drift.
        lastFocusX = scaleGestureDetector.getFocusX();
        lastFocusY = scaleGestureDetector.getFocusY();

        return true;
    }

    @Override
    public void onScaleEnd(ScaleGestureDetector scaleGestureDetector) {

    }

    @Override
    public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
        if (state_drawing) return false;
        drawMatrix.getValues(matrixValues);
        float tx = matrixValues[Matrix.MTRANS_X];
        float ty = matrixValues[Matrix.MTRANS_Y];
        float scale = matrixValues[Matrix.MSCALE_X];

        // The scroll distances are the previous position minus the current one, so the image
        // moves by their negation.
        float tmptx = tx-distanceX;
        float tmpty = ty-distanceY;


        // keep the picture from being dragged more than 50 px past the view edges
        if (tmptx>50&&distanceX<0) distanceX = 0;
        else if (tmptx+pixelartdata.getBm().getWidth()*scale<getWidth()-50&&distanceX>0) distanceX = 0;

        // Only motion pushing the picture further out is cancelled. With its top edge at 60,
        // dragging down is blocked, but dragging up still works.
        if (tmpty>50&&distanceY<0) distanceY = 0;
        else if (tmpty+pixelartdata.getBm().getHeight()*scale<getHeight()-50&&distanceY>0) distanceY = 0;

        // Returns false when nothing moved, so onTouchEvent falls through to the superclass
        // handler.
        if (distanceX==0&&distanceY==0) return false;
        drawMatrix.postTranslate(-distanceX,-distanceY);
        postInvalidate();
        return true;


    }

    @Override
    public void onShowPress(MotionEvent motionEvent) {

    }

    @Override
    public boolean onSingleTapUp(MotionEvent e) {
        state_drawing=true;
        drawMatrix.getValues(matrixValues);
        float tx = matrixValues[Matrix.MTRANS_X];
        float ty = matrixValues[Matrix.MTRANS_Y];
        float scale = matrixValues[Matrix.MSCALE_X];

        // Same screen-to-bitmap inversion as onLongPress; PixelArtData receives fractional bitmap
        // coordinates.
        float x = (e.getX()-tx)/ scale ;
        float y = (e.getY()-ty)/scale;

        pixelartdata.touch_in(x, y,work_color);
        edited = true;

        state_drawing=false;
        postInvalidate();
        return true;
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // Fit scale is view width over bitmap width. Example: a 1080 px view and a 16 px bitmap
        // give 67.5, so max is 540 and min is 22.5. setScale also drops any earlier pan.
        mScaleFactor = (1f*w)/ pixelartdata.getBm().getWidth();
        drawMatrix.setScale(mScaleFactor, mScaleFactor);
        maxScaleFactor = mScaleFactor*8;
        minScaleFactor = mScaleFactor/3;


        // The preview is 15% of the view width. Example: 1080 × 0.15 = 162 px over 16 px gives
        // scale 10.125, then a translate pins it bottom-right.
        scalePreview=(w*scalePreviewConst)/ pixelartdata.getBmp().getWidth();
        drawMatrixPreview.setScale(scalePreview,scalePreview);
        drawMatrixPreview.postTranslate( w - pixelartdata.getBmp().getWidth() * scalePreview
                ,h - pixelartdata.getBmp().getHeight() * scalePreview);

    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Touches that arrive while a tap is being applied are not handled.
        if (state_drawing) return false;
            // The scale detector's result is ignored, so the gesture detector still sees every
            // event, pinches included.
            mScaleDetector.onTouchEvent(event);

        if (mDetector.onTouchEvent(event))
            return true;


        return super.onTouchEvent(event);
    }

    public void set_bg_color(int color) {
        pixelartdata.set_bg_color(color);
        invalidate();
        edited = true;
    }

    /**
     * Clears the unsaved-changes flag that the editing methods set.
     */
    public void set_saved() {
        edited = false;
    }

    public void set_size(int w, int h) {
        pixelartdata.set_size(w,h);
        // Refits with the current view size because the bitmap dimensions changed; this resets
        // zoom and pan.
        onSizeChanged(getWidth(), getHeight(), getWidth(), getHeight());
        invalidate();
    }

    public void set_work_color(int color) {
        work_color=color;
    }
}
