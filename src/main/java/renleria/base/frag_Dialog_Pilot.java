/*
 * Asks for a pilot name in an EditText prefilled with stName. On Yes, an empty name is refused
 * with a toast. Otherwise the folder is the parent of RenleRia.pathBook, and the static mode
 * chooses the action. Mode 0 creates "<name>.xml"; mode 1 renames "<stName>.xml" to "<name>.xml".
 * Both branches then refresh the activity's f_zamkomeska list through put_Data_in_Adapter. mode
 * and stName are static and shared. initPilot must set them before the dialog is shown, and the
 * last call wins.
 */
package renleria.base;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.widget.EditText;
import android.widget.Toast;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;

/**
 * Creates or renames a pilot's .xml file in the folder of RenleRia.pathBook. initPilot sets the
 * mode and the current name before showing.
 */
public class frag_Dialog_Pilot extends DialogFragment {

    /**
     * Constant-initialized final fields are compile-time constants, which the switch cases need.
     * Callers of initPilot pass 0 for add and 1 for rename.
     */
    final private int MODE_ADD_NEW = 0;
    final private int MODE_RENAME = 1;
    static int mode;
    static String stName = "";
    EditText etName;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // The input is built in code instead of from a layout, and starts with the name given to
        // initPilot.
        etName = new EditText(getActivity());
        etName.setText(stName);
        return new AlertDialog.Builder(getActivity())
                .setTitle("Введите имя летчика")
                .setView(etName)
                .setPositiveButton(R.string.st_Yes, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Only an empty name is rejected. Any other text, spaces included, becomes
                        // part of the file name.
                        if (etName.getText().toString().length() < 1)
                            Toast.makeText(getActivity(), "Пустое имя! Работа прекращена!", Toast.LENGTH_LONG).show();
                        else {
                            File f = new File(RenleRia.pathBook);
                            // The target folder is that of the open book. For example,
                            // "/sdcard/Books/Pilot.xml" gives "/sdcard/Books".
                            String stPath = f.getParent();
                            switch (mode) {
                                case MODE_ADD_NEW:
                                    Writer writer;
                                    try {
                                        // Writing "" creates an empty file. An existing file with
                                        // the same name is opened for appending, so that pilot's
                                        // book is kept as it was.
                                        writer = new BufferedWriter(new OutputStreamWriter(
                                                new FileOutputStream(stPath + File.separator + etName.getText().toString() + ".xml", true), "utf-8"));
                                        writer.write("");
                                        writer.close();
                                    } catch (IOException e) {
                                        Toast.makeText(getActivity(), etName.getText().toString() + " - ошибка при создании!", Toast.LENGTH_LONG).show();
                                    }
                                    ((RenleRia) getActivity()).f_zamkomeska.put_Data_in_Adapter();
                                    break;
                                case MODE_RENAME:
                                    // The old name comes from initPilot and the new one from the
                                    // field. For example, "A" edited to "B" renames A.xml to B.xml
                                    // in the same folder.
                                    File oldfile = new File(stPath + File.separator + stName + ".xml");
                                    File newfile = new File(stPath + File.separator + etName.getText().toString() + ".xml");
                                    // renameTo reports failure by returning false rather than
                                    // throwing. The result reaches the user only through the
                                    // toast. Another pilot's file is never replaced.
                                    if (!newfile.exists() && oldfile.renameTo(newfile))
                                        Toast.makeText(getActivity(), stName + " в " + etName.getText().toString() + " - переименован успешно!", Toast.LENGTH_LONG).show();
                                    else Toast.makeText(getActivity(), stName + " - ошибка при переименовании!", Toast.LENGTH_LONG).show();
                                    ((RenleRia) getActivity()).f_zamkomeska.put_Data_in_Adapter();
                                    break;
                            }
                        }
                    }
                })
                .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                })
                .setCancelable(false)
                .create();
    }

    /**
     * m should be 0 (add) or 1 (rename). Any other value makes Yes do nothing after the empty-name
     * check.
     */
    static void initPilot(String name, int m) {
        stName = name;
        mode = m;
    }
}
