/*
 * Builds an alert dialog whose content is a swatch above three seek bars: hue from 0 to 360, and
 * saturation and value from 0 to 100. The bars start from the HSV form of the initial colour.
 * Every bar change calls updatePreview, which repaints the swatch from getColor. OK passes that
 * same colour to the listener, so what is shown is what is returned.
 */
package biz.telderia.buildminecraft;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

/**
 * Colour picker: hue, saturation and value bars starting from the given colour, a swatch of the
 * colour being made, and OK, which hands the opaque colour to the listener. Cancel changes nothing.
 */
public class HSVColorPickerDialog extends AlertDialog {

    public interface OnColorSelectedListener {
        void colorSelected(Integer color);
    }

    private final View preview;
    final SeekBar hueBar;
    final SeekBar satBar;
    final SeekBar valBar;

    public HSVColorPickerDialog(Context context, int initialColor, final OnColorSelectedListener listener) {
        super(context);
        float[] hsv = new float[3];
        // colorToHSV fills hsv with hue in degrees and with saturation and value as fractions from
        // 0 to 1. Alpha in the initial colour is dropped here.
        Color.colorToHSV(initialColor, hsv);

        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.VERTICAL);
        // 16 dp converted to pixels: at density 2 this gives 32 px of padding and a swatch 96 px
        // tall (three times the padding).
        int pad = (int) (16 * context.getResources().getDisplayMetrics().density);
        layout.setPadding(pad, pad, pad, pad);

        preview = new View(context);
        layout.addView(preview, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, pad * 3));

        hueBar = addBar(context, layout, "Hue", 360, Math.round(hsv[0]));
        // Fractions become whole percents, so 0.456 becomes 46. The colour that OK returns can
        // therefore differ slightly from the initial one even if no bar is touched.
        satBar = addBar(context, layout, "Saturation", 100, Math.round(hsv[1] * 100));
        valBar = addBar(context, layout, "Value", 100, Math.round(hsv[2] * 100));
        // Needed because addBar sets each bar's progress before attaching its listener, so nothing
        // has painted the swatch yet.
        updatePreview();

        setTitle("Pick a colour");
        setView(layout);
        setButton(BUTTON_POSITIVE, "OK", new OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // The listener must be non-null. The int colour is boxed into an Integer here.
                listener.colorSelected(getColor());
            }
        });
        setButton(BUTTON_NEGATIVE, "Cancel", new OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
    }

    private SeekBar addBar(Context context, LinearLayout layout, String label, int max, int value) {
        TextView caption = new TextView(context);
        caption.setText(label);
        layout.addView(caption);
        SeekBar bar = new SeekBar(context);
        bar.setMax(max);
        // Progress is set before the listener is attached, so building a bar never calls
        // updatePreview while later bar fields are still unassigned.
        bar.setProgress(value);
        bar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                updatePreview();
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });
        layout.addView(bar);
        return bar;
    }

    /** The colour the three bars make, fully opaque. */
    int getColor() {
        // HSVToColor with no alpha gives an opaque colour. For example, hue 120 with saturation
        // and value at 100 gives 0xFF00FF00.
        return Color.HSVToColor(new float[]{hueBar.getProgress(), satBar.getProgress() / 100f, valBar.getProgress() / 100f});
    }

    private void updatePreview() {
        preview.setBackgroundColor(getColor());
    }
}
