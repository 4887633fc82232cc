/*
 * Draws five evenly spaced dots and, after startProgress, lights the next one every 250 ms through
 * a Runnable that posts itself again on this view. stopProgress clears the shared running flag and
 * removes the pending post. A post that still arrives after the flag is cleared returns at once,
 * so the chain always ends.
 */
package biz.telderia.buildminecraft;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

/**
 * A row of dots; while started, the lit dot steps along the row.
 */
public class DottedProgressBar extends View {
    private static final int DOTS = 5;
    private static final long STEP_MS = 250;

    private final Paint dotPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint litPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private int lit = 0;
    private boolean running = false;

    private final Runnable step = new Runnable() {
        @Override
        public void run() {
            if (!running) return;
            // The index wraps with the modulus: after dot 4 the lit dot returns to 0.
            lit = (lit + 1) % DOTS;
            invalidate();
            postDelayed(this, STEP_MS);
        }
    };

    public DottedProgressBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        dotPaint.setColor(0xFFBDBDBD);
        litPaint.setColor(0xFF2E7D32);
    }

    public void startProgress() {
        // Without this guard a second call would start a second chain of posts, and the dot would
        // step twice as fast.
        if (running) return;
        running = true;
        postDelayed(step, STEP_MS);
    }

    public void stopProgress() {
        running = false;
        removeCallbacks(step);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float cell = getWidth() / (float) DOTS;
        // The radius is a third of the smaller of cell and height. For example, width 500 and
        // height 40 give a cell of 100 and a radius of 40 / 3 ≈ 13.3, so the dots never overlap or
        // get clipped.
        float radius = Math.min(cell, getHeight()) / 3f;
        for (int i = 0; i < DOTS; i++) {
            canvas.drawCircle(cell * i + cell / 2f, getHeight() / 2f, radius, i == lit ? litPaint : dotPaint);
        }
    }
}
