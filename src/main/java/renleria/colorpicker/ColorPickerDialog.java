package renleria.colorpicker;

import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.widget.TextView;

import renleria.base.R;

/**
 * The colour picker: the panel on the left keeps the colour it opened with, a tap on the panel on
 * the right hands the picked colour to the listener and closes the dialog.
 */
public class ColorPickerDialog extends AlertDialog implements ColorPickerView.OnColorChangedListener {

    public interface OnColorChangedListener {
        void onColorChanged(int color);
    }

    private final ColorPickerView picker;
    private final TextView newPanel;
    private OnColorChangedListener listener;

    public ColorPickerDialog(Context context, int color) {
        super(context);
        View v = getLayoutInflater().inflate(R.layout.dialog_color_picker, null);
        setView(v);
        setTitle(R.string.dialog_color_picker);
        picker = (ColorPickerView) v.findViewById(R.id.color_picker_view);
        newPanel = (TextView) v.findViewById(R.id.new_color_panel);
        v.findViewById(R.id.old_color_panel).setBackgroundColor(color);
        picker.setOnColorChangedListener(this);
        picker.setColor(color);
        onColorChanged(picker.getColor());
        newPanel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (listener != null) listener.onColorChanged(picker.getColor());
                dismiss();
            }
        });
    }

    public void setAlphaSliderVisible(boolean visible) {
        picker.setAlphaSliderVisible(visible);
        onColorChanged(picker.getColor());
    }

    public void setOnColorChangedListener(OnColorChangedListener l) {
        listener = l;
    }

    /** Shows the colour picked so far, with its text kept readable on it. */
    @Override
    public void onColorChanged(int color) {
        newPanel.setBackgroundColor(color);
        float[] hsv = new float[3];
        Color.colorToHSV(color, hsv);
        newPanel.setTextColor(hsv[2] > 0.6f && (hsv[1] < 0.5f || Color.alpha(color) < 128) ? Color.BLACK : Color.WHITE);
    }
}
