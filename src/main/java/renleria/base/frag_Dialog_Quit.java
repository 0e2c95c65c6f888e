/*
 * Asks whether to save a changed flight book before leaving it. The outcome depends on the
 * "sp_ZamKomEska" option. "Нет" drops the changes, then shows the f_zamkomeska fragment when the
 * option is on or finishes the activity when it is off. "Да" starts a save and finishes only when
 * the option is off. Cancel just closes the dialog.
 */
package renleria.base;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;

public class frag_Dialog_Quit extends DialogFragment {

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return new AlertDialog.Builder(getActivity())
                .setTitle(R.string.st_attention)
                .setMessage("Летная книжка была изменена, сохранить изменения?")
                .setIcon(android.R.drawable.ic_dialog_info)
                .setNegativeButton("Нет", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        // Marks the changes as discarded before leaving the book.
                        RenleRia.needSave = false;
                        if (RenleRia.Options.getBoolean("sp_ZamKomEska", false)) {
                            // Instead of exiting, the content area is replaced with the activity's
                            // f_zamkomeska fragment, and show_zamkomeska records that it is
                            // showing.
                            getActivity().getFragmentManager().beginTransaction().replace(
                                    android.R.id.content,
                                    ((RenleRia) getActivity()).f_zamkomeska).commit();
                            RenleRia.show_zamkomeska = true;
                        } else getActivity().finish();
                    }
                })
                .setNeutralButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        dialogInterface.dismiss();
                    }
                })
                .setPositiveButton("Да", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        ((RenleRia) getActivity()).startSave();
                        // With the option on, the activity stays open after the save starts.
                        if (!RenleRia.Options.getBoolean("sp_ZamKomEska", false)) getActivity().finish();
                    }
                })
                .create();
    }
}
