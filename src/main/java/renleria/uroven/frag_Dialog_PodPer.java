/*
 * Lets the user choose which other breaks the one being edited in frag_Add_Per depends on
 * (PodPer). The list holds every name in RenleRia.sPers except the edited break's own name. The
 * checks are rebuilt from frag_Add_Per.per.PodPer each time the dialog is created. OK joins the
 * checked names with "¤" and the "not required" button clears the list. Both write straight into
 * the static frag_Add_Per.per, refresh its button through the host's f_addPer and mark the form
 * dirty, even when nothing changed. Cancel leaves PodPer untouched.
 */
package renleria.uroven;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.Arrays;

import renleria.base.RenleRia;
import renleria.base.R;

public class frag_Dialog_PodPer extends DialogFragment  {
	/**
	 * Check states, index-aligned with al; the listener keeps them current while the dialog is
	 * open.
	 */
	boolean[] bo;
	ArrayList<String> al=new ArrayList<String>();
	
	@Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
               
        al.clear();		// заполняем список всеми перерывами, но за исключением текущего
        for (int i = 0; i < RenleRia.sPers.size(); i++)
            for (int j = 0; j < RenleRia.sPers.get(i).size(); j++){
               // Matched by name, so every stored record carrying the edited name is left out.
               if (!RenleRia.sPers.get(i).get(j).Name.equals(frag_Add_Per.per.Name))
                  al.add(RenleRia.sPers.get(i).get(j).Name);
        }                
        
        // Pre-checks the names already in frag_Add_Per.per.PodPer, whole names split on "¤" and trimmed.
        bo=new boolean[al.size()];	// определяем загружаем сохранение состояния выбора
        Arrays.fill(bo, false);
        for (int i = 0; i <al.size(); i++)
        	for (String st : frag_Add_Per.per.PodPer.split("¤"))
        		if (st.trim().equals(al.get(i))) bo[i]=true;
    
        AlertDialog.Builder adb=new AlertDialog.Builder(getActivity())
		.setTitle(R.string.tv_per_PodPer)
		.setMultiChoiceItems(al.toArray(new String[al.size()]), bo, new DialogInterface.OnMultiChoiceClickListener() {			
			@Override
			public void onClick(DialogInterface dialog, int which, boolean isChecked) {
				bo[which]=isChecked;								
			}
		})
		.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				// Names are joined with newlines, trimmed, then converted, so no trailing
				// separator is left; checking A and C gives "A\nC\n", then "A\nC", then "A¤C".
				frag_Add_Per.per.PodPer="";	// сохраняем выбор									
				for (int i = 0; i < bo.length; i++)
					if (bo[i]==true) frag_Add_Per.per.PodPer+=al.get(i)+"\n";
				
				frag_Add_Per.per.PodPer=frag_Add_Per.per.PodPer.trim();
				frag_Add_Per.per.PodPer=frag_Add_Per.per.PodPer.replaceAll("\\n", "¤");
				
				// обновляем кнопку в основном фрагменте
				((RenleRia) getActivity()).f_addPer.set_bt_PodPer(getActivity());
			
				// Marks the form dirty even if the selection is unchanged.
				frag_Add_Per.needSave=true;
             	dialog.dismiss();
         }
		}).setNeutralButton(R.string.st_NeTreb, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				frag_Add_Per.per.PodPer="";
				((RenleRia) getActivity()).f_addPer.set_bt_PodPer(getActivity());
				
				frag_Add_Per.needSave=true;
				dialog.dismiss();
			}
		}).setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				dialog.dismiss();
			}
		})			
		.setCancelable(false);
		return adb.create();
    }	
}
