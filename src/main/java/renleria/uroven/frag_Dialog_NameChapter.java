/*
 * Asks for a chapter name in a dialog and passes it to the frag_Uroven held by the RenleRia host.
 * initNameChapter must run first to set the static chapter index and the id of the menu item that
 * opened the dialog. Both values go unchanged to setName_Chapter along with the typed text. An
 * empty name only shows a toast and nothing is passed on. The dialog can't be dismissed by back or
 * an outside touch, only by its buttons.
 */
package renleria.uroven;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.widget.EditText;
import android.widget.Toast;

import renleria.base.RenleRia;

public class frag_Dialog_NameChapter extends DialogFragment {
	/**
	 * Static, set by initNameChapter before the dialog is shown. -1 opens an empty field for a new
	 * chapter; any other value prefills from RenleRia.sChapters.
	 */
	private static int NChapter=0;
	/**
	 * Menu item id from initNameChapter, forwarded untouched to setName_Chapter.
	 */
	private static int r_id;
	private EditText et;
	
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		et = new EditText(getActivity());
        et.setTextSize(24);	
		
		// Any non-negative index prefills the field with that chapter's current name for renaming.
		if (NChapter>-1)
			et.setText(RenleRia.sChapters.get(NChapter));
        
		AlertDialog.Builder adb=new AlertDialog.Builder(getActivity())
		.setTitle("Имя раздела")
		.setMessage("Введите имя раздела")
		.setView(et)			
		.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {				 
			@Override
			public void onClick(DialogInterface dialogInterface, int id) {
				
				if (et.getText().toString().length()<1)
	 	 			Toast.makeText(getActivity(), "Невозможно создать раздел с пустым именем!", Toast.LENGTH_LONG).show();
	 			else{
	 				// The host must be RenleRia with f_uroven set.
	 				frag_Uroven frg_uroven=((RenleRia) getActivity()).f_uroven;
		 			frg_uroven.setName_Chapter(r_id, NChapter, et.getText().toString());
	 			}	                        
			}
		}).setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialogInterface, int id) {
				dialogInterface.cancel();				                            
			}
		})			
		.setCancelable(false);
		return adb.create();
	}
	
	public static void initNameChapter(int id_press, int ng){		
		r_id=id_press;
		NChapter=ng;
	}
	
}
