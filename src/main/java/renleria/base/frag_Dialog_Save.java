/*
 * Lets the user tick where to save, the device file and the Google Drive account, with both ticked
 * at first. The click listener keeps bo_Items in step with the ticks. OK runs startSave and then
 * saveFileToGoogleDrive for each ticked target.
 */
package renleria.base;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;

public class frag_Dialog_Save extends DialogFragment {

    /**
     * Index 0 is the device and index 1 is Google Drive, in the same order as the labels.
     */
    boolean[] bo_Items;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        ArrayList<String> st_Items = new ArrayList<String>();
        // Shows only the file name of RenleRia.pathBook. For example, "/sdcard/FlyBook.xml" shows
        // "FlyBook.xml".
        st_Items.add("На устройство (" + new File(RenleRia.pathBook).getName() + ")");
        // The account name comes from "acc_Name_GD" and is blank when none is stored.
        st_Items.add("На Google Диск (" + RenleRia.Options.getString("acc_Name_GD", "") + ")");
        bo_Items = new boolean[2];
        Arrays.fill(bo_Items, true);
        return new AlertDialog.Builder(getActivity())
                .setTitle("Сохранение, укажите куда!")
                .setMultiChoiceItems(st_Items.toArray(new String[st_Items.size()]), bo_Items,
                        new DialogInterface.OnMultiChoiceClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i, boolean b) {
                                bo_Items[i] = b;
                            }
                        })
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Both saves may run one after the other. With nothing ticked, OK does
                        // nothing.
                        if (bo_Items[0]) ((RenleRia) getActivity()).startSave();
                        if (bo_Items[1]) ((RenleRia) getActivity()).saveFileToGoogleDrive();
                    }
                })
                .create();
    }
}
