/*
 * Edits one entry of the grafs lists held by every record in RenleRia.sRecs: its name, type and
 * color. The static setData must run first. It stores the target index, the action text and the
 * starting values in static fields, which onResume copies into the views and the color picker
 * updates. On OK the entry is appended, inserted or overwritten at the same index in every record,
 * both lists are reloaded through put_Data_in_Adapter, and RenleRia.needSave is set.
 */
package renleria.flybook;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import renleria.base.RenleRia;
import renleria.base.R;
import renleria.colorpicker.ColorPickerDialog;

public class frag_Dialog_Grafa extends DialogFragment implements View.OnClickListener {

    static int num;
    /**
     * The OK handler appends when this contains "add", inserts at num when it contains "ins", and
     * otherwise overwrites the entry at num.
     */
    static String action;
    EditText et_name;
    Spinner sp_type;
    Button bt_color;
    static int color;
    static int type;
    static String name;
    TextView tv_color;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        View v = getActivity().getLayoutInflater().inflate(R.layout.frag_dialog_grafa, new LinearLayout(getActivity()), false);

        et_name = (EditText) v.findViewById(R.id.et_grafa_name);
        tv_color = (TextView) v.findViewById(R.id.tv_color);
        tv_color.setOnClickListener(this);
        bt_color = (Button) v.findViewById(R.id.bt_color_grafa);
        bt_color.setOnClickListener(this);

        sp_type = (Spinner) v.findViewById(R.id.sp_type_grafa);

        return new AlertDialog.Builder(getActivity())
                .setTitle("Графа записи")
                .setView(v)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // Appending to every record keeps all grafs lists the same length, so num
                        // read from record 0 is the new last index everywhere: three entries give
                        // num 3.
                        if (action.contains("add")) {
                            for (int i = 0; i < RenleRia.sRecs.size(); i++) {
                                RenleRia.sRecs.get(i).grafs.add(new GRAFA());
                            }
                            num = RenleRia.sRecs.get(0).grafs.size() - 1;
                        }
                        // Inserting at num shifts the later entries of each record up by one, in
                        // step across all records.
                        if (action.contains("ins")) {
                            for (int i = 0; i < RenleRia.sRecs.size(); i++) {
                                RenleRia.sRecs.get(i).grafs.add(num, new GRAFA());
                            }
                        }
                        // Every record gets the same values, which is why setData can read from
                        // record 0 alone; the type is saved as the spinner item's text, not its
                        // position.
                        for (int i = 0; i < RenleRia.sRecs.size(); i++) {
                            RenleRia.sRecs.get(i).grafs.get(num).name = et_name.getText().toString();
                            RenleRia.sRecs.get(i).grafs.get(num).type = sp_type.getSelectedItem().toString();
                            RenleRia.sRecs.get(i).grafs.get(num).color = color;
                        }
                        ((RenleRia) getActivity()).f_nalet.put_Data_in_Adapter();
                        frag_Model.put_Data_in_Adapter();
                        frag_Model.adapter.notifyDataSetChanged();
                        RenleRia.needSave = true;
                    }
                })
                .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                })
                .setCancelable(false)
                .create();
    }

    @Override
    public void onResume() {
        super.onResume();
        et_name.setText(name);
        sp_type.setSelection(type);
        bt_color.setBackgroundColor(color);
        // toHexString gives eight digits for an opaque color, and substring(2) drops the alpha
        // pair, so Color.WHITE, ffffffff, shows as #FFFFFF.
        tv_color.setText("#" + Integer.toHexString(color).substring(2).toUpperCase());
    }

    @Override
    public void onPause() {
        super.onPause();
        // The typed name and chosen type are kept for the next onResume.
        name = et_name.getText().toString();
        type = sp_type.getSelectedItemPosition();
    }

    @Override
    public void onClick(View v) {
        ColorPickerDialog cpd = new ColorPickerDialog(v.getContext(), color);
        cpd.setOnColorChangedListener(new ColorPickerDialog.OnColorChangedListener() {
            public void onColorChanged(int mColor) {
                color = mColor;
                bt_color.setBackgroundColor(color);
                tv_color.setText("#" + Integer.toHexString(color).substring(2).toUpperCase());
                RenleRia.needSave = true;
            }
        });
        cpd.show();
    }

    /**
     * A negative n gives defaults for a new entry; otherwise values come from record 0. The type
     * text maps to spinner positions 0, 1 and 2, and the time check runs last, so it wins when
     * both words appear.
     */
    static void setData(String act, int n) {
        num = n;
        action = act;
        if (n < 0) {
            name = "Новое имя";
            type = 0;
            color = Color.WHITE;
        } else {
            name = RenleRia.sRecs.get(0).grafs.get(n).name;
            type = 0;

            if (RenleRia.sRecs.get(0).grafs.get(n).type.contains("number"))
                type = 1;
            if (RenleRia.sRecs.get(0).grafs.get(n).type.contains("time"))
                type = 2;

            color = RenleRia.sRecs.get(0).grafs.get(n).color;
        }
    }
}
