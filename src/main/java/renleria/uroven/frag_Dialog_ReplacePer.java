/*
 * Shows a dialog where the user picks a target chapter from a spinner and moves one break there.
 * The break is given as group index NGroup and child index NChild, which are set by initReplace
 * before the dialog is shown. OK checks the choice against RenleRia.sPers and, if it is allowed,
 * passes target, source group and child to replace_Per on the host activity.
 */
package renleria.uroven;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.widget.ArrayAdapter;
import android.widget.Spinner;
import android.widget.Toast;

import renleria.base.RenleRia;

public class frag_Dialog_ReplacePer extends DialogFragment {

    private Spinner sp;
    /**
     * Static, so the values are shared by every instance and stay set until initReplace runs
     * again; both start at 0.
     */
    private static int NGroup = 0, NChild = 0;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        sp = new Spinner(getActivity());
        // Spinner positions follow RenleRia.sChapters, so a selected position is used directly as
        // a group index into RenleRia.sPers.
        ArrayAdapter<String> adapter = new ArrayAdapter<>(getActivity(), android.R.layout.simple_spinner_item, RenleRia.sChapters);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        sp.setAdapter(adapter);
        // Cancel is disabled at the end of the chain, so only the OK or Cancel button closes the
        // dialog.
        AlertDialog.Builder adb = new AlertDialog.Builder(getActivity())
                // заголовок
                .setTitle("Перемещение перерыва")
                    // сообщение
                .setMessage("Выберите раздел куда переместить перерыв")
                .setView(sp)
                    // кнопка положительного ответа
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    // The host activity must be a RenleRia, because the move is sent through its
                    // f_uroven field.
                    public void onClick(DialogInterface dialogInterface, int id) {
                        // A negative position, such as -1 with an empty chapter list, means
                        // nothing is selected, so OK does nothing.
                        if (sp.getSelectedItemPosition() >= 0) {
                            // проверка на действие, если раздел исходный, то отменяем
                            if (sp.getSelectedItemPosition() == NGroup) {
                                Toast.makeText(getActivity(), "Перемещение перерыва в исходный раздел,\nдействие отменено!", Toast.LENGTH_LONG).show();
                            } else if (RenleRia.sPers.get(NGroup).size() < 2) {
                                // The source group must have at least two entries; with only one,
                                // the move is refused so the group is never left empty.
                                Toast.makeText(getActivity(), "Остался 1 перерыв в этом разделе,\nперемещение невозможно!", Toast.LENGTH_LONG).show();
                            } else {
                                // вызываем соответствующую функцию
                                ((RenleRia)getActivity()).f_uroven.replace_Per(sp.getSelectedItemPosition(), NGroup, NChild);
                            }
                        }
                    }
                })
                    // кнопка негативного ответа
                .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialogInterface, int id) {
                        dialogInterface.cancel();
                    }
                })
                    // cancelable
                .setCancelable(false);
        // создаем диалог
        return adb.create();
    }

    /**
     * Call before showing the dialog: ng is the source group index and nc is the break's index
     * within it.
     */
    public static void initReplace(int ng, int nc) {
        NGroup = ng;
        NChild = nc;
    }
}
