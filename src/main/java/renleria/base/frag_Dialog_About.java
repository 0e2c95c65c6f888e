/*
 * Builds the About dialog with the app name plus RenleRia.getVersion as its title and the
 * frag_dialog_about layout as its body; OK only closes it.
 */
package renleria.base;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.os.Bundle;

public class frag_Dialog_About extends DialogFragment {

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return new AlertDialog.Builder(getActivity())
                .setTitle(getString(R.string.app_name) + RenleRia.getVersion(getActivity()))
                .setView(getActivity().getLayoutInflater().inflate(R.layout.frag_dialog_about, null))
                .setPositiveButton(android.R.string.ok, null)
                .create();
    }
}
