/*
 * Shows a dialog for one font group's size and color, reading the stored values from
 * RenleRia.Options when it is built. The color label and color button both open a
 * ColorPickerDialog. Its callback changes the shared color field and refreshes the preview. Save
 * stores the working color and the typed size, Reset stores the defaults, and Cancel closes the
 * dialog. Until Save or Reset is pressed, nothing is written.
 */
package renleria.base;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ScrollView;
import android.widget.TextView;

import renleria.colorpicker.ColorPickerDialog;

/**
 * Edits the size and color of one font group, stored in RenleRia.Options under
 * "color_Uroven_Font_Group" and "size_Uroven_Font_Group". The defaults are opaque white and 18.
 */
public class frag_Dialog_Font_Uroven extends DialogFragment implements View.OnClickListener {

    EditText et_Size;
    TextView tv_color;
    Button bt_color;
    /**
     * Working color shared by the picker callback and Save. It is loaded from the stored value and
     * persisted only on Save.
     */
    int color;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // The ScrollView only provides layout parameters. attachToRoot false returns the view
        // unattached, ready for setView.
        View v = getActivity().getLayoutInflater().inflate(R.layout.dialog_font_group, new ScrollView(getActivity()), false);
        color = RenleRia.Options.getInt("color_Uroven_Font_Group", Color.WHITE);

        et_Size = (EditText) v.findViewById(R.id.et_Size);
        et_Size.setText("" + RenleRia.Options.getInt("size_Uroven_Font_Group", 18));
        tv_color = (TextView) v.findViewById(R.id.tv_color);
        tv_color.setOnClickListener(this);
        bt_color = (Button) v.findViewById(R.id.bt_color);
        bt_color.setOnClickListener(this);
        bt_color.setBackgroundColor(color);
        // Hex of the ARGB int. For example, opaque white 0xFFFFFFFF shows as " #FFFFFFFF".
        tv_color.setText(" #" + Integer.toHexString(color).toUpperCase());

        return new AlertDialog.Builder(getActivity())
                .setTitle("Настройки шрифт для перерывов")
                .setView(v)
                .setPositiveButton(R.string.st_Save, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // An empty size field, or one too long to be a whole number, falls back to
                        // the default 18 before it is parsed.
                        if (!et_Size.getText().toString().matches("\\d{1,9}")) et_Size.setText("18");
                        // Two separate editors are applied asynchronously, color first, then size.
                        RenleRia.Options.edit()
                                .putInt("color_Uroven_Font_Group", color)
                                .apply();
                        // After the digit check, at most 9 digits remain, so 999999999 is the
                        // largest value and fits an int. A typed "0" is stored as 0.
                        RenleRia.Options.edit()
                                .putInt("size_Uroven_Font_Group", Integer.valueOf(et_Size.getText().toString()))
                                .apply();
                    }
                })
                .setNeutralButton(R.string.st_Reset, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Reset writes white and 18 straight away, discarding any typed size and
                        // picked color.
                        RenleRia.Options.edit()
                                .putInt("color_Uroven_Font_Group", Color.WHITE)
                                .apply();
                        RenleRia.Options.edit()
                                .putInt("size_Uroven_Font_Group", 18)
                                .apply();
                    }
                })
                .setNegativeButton(R.string.st_Cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // setCancelable(false) blocks back and outside taps, leaving these buttons
                        // as the only way to close.
                        dialog.cancel();
                    }
                })
                .setCancelable(false)
                .create();
    }

    @Override
    public void onClick(View v) {
        // Reached from both the label and the button. The picker starts at the working color and
        // shows its alpha slider.
        ColorPickerDialog cpd = new ColorPickerDialog(v.getContext(), color);
        cpd.setAlphaSliderVisible(true);
        cpd.setOnColorChangedListener(new ColorPickerDialog.OnColorChangedListener() {
            @Override
            public void onColorChanged(int col) {
                // Updates only the working color and preview. Storage changes only when Save is
                // pressed.
                color = col;
                bt_color.setBackgroundColor(color);
                tv_color.setText(" #" + Integer.toHexString(color).toUpperCase());
            }
        });
        cpd.show();
    }
}
