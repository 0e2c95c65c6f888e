package renleria.colorpicker;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.preference.Preference;
import android.util.AttributeSet;

/**
 * A colour setting for the XML screens. Its value comes from android:defaultValue ("#AARRGGBB")
 * until a colour is set; a click opens ColorPickerDialog with the alpha slider.
 */
public class ColorPickerPreference extends Preference implements ColorPickerDialog.OnColorChangedListener {

    private int value = Color.BLACK;

    public ColorPickerPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected Object onGetDefaultValue(TypedArray a, int index) {
        String s = a.getString(index);
        return s == null ? Color.BLACK : Color.parseColor(s);
    }

    @Override
    protected void onSetInitialValue(boolean restorePersistedValue, Object defaultValue) {
        onColorChanged(restorePersistedValue ? getPersistedInt(value) : (Integer) defaultValue);
    }

    public int getValue() {
        return value;
    }

    /** Keeps the colour under the key and shows it as the icon. */
    @Override
    public void onColorChanged(int color) {
        value = color;
        persistInt(color);
        GradientDrawable swatch = new GradientDrawable();
        swatch.setColor(color);
        swatch.setStroke(2, Color.GRAY);
        int size = (int) (32 * getContext().getResources().getDisplayMetrics().density);
        swatch.setSize(size, size);
        setIcon(swatch);
    }

    @Override
    protected void onClick() {
        ColorPickerDialog cpd = new ColorPickerDialog(getContext(), value);
        cpd.setAlphaSliderVisible(true);
        cpd.setOnColorChangedListener(new ColorPickerDialog.OnColorChangedListener() {
            @Override
            public void onColorChanged(int color) {
                callChangeListener(color);
                ColorPickerPreference.this.onColorChanged(color);
            }
        });
        cpd.show();
    }
}
