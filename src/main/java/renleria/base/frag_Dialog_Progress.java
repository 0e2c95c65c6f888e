package renleria.base;

import android.app.Dialog;
import android.app.DialogFragment;
import android.app.ProgressDialog;
import android.os.Bundle;

/**
 * Shown while the Drive threads work. The message may be set before the dialog is made.
 */
public class frag_Dialog_Progress extends DialogFragment {

    private String mess = "";

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        ProgressDialog pd = new ProgressDialog(getActivity());
        pd.setTitle(R.string.app_name);
        pd.setMessage(mess);
        pd.setIndeterminate(true);
        setCancelable(false);
        return pd;
    }

    public void setMess(String mess) {
        this.mess = mess;
        if (getDialog() != null) ((ProgressDialog) getDialog()).setMessage(mess);
    }
}
