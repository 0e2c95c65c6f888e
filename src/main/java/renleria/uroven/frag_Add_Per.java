/*
 * Edits one break record in a form backed by the static `per`. onResume fills the views from one
 * of three sources: a Bundle handed in through initAddPer, the stored entry
 * RenleRia.sPers[NGroup][NChild] when editing, or the PER defaults. Every text edit, switch click,
 * color pick or PodPer choice sets the static needSave flag. frag_Dialog_PodPer writes the chosen
 * names straight into `per` and calls set_bt_PodPer to refresh the button. Saving rejects an empty
 * name, renames this break inside every stored PodPer list, parses the numbers with fallbacks and
 * hands `per` to the host activity; leaving with unsaved edits asks first.
 */
package renleria.uroven;

import android.app.AlertDialog;
import android.app.Fragment;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import renleria.base.RenleRia;
import renleria.base.R;
import renleria.colorpicker.ColorPickerDialog;

/**
 * The host activity must implement OnAddPerClickListener. The id, NGroup, NChild, per, needSave
 * and bun fields are static, so initAddPer and frag_Dialog_PodPer can set or read them without an
 * instance.
 */
public class frag_Add_Per extends Fragment implements View.OnClickListener {	
	EditText et_Name, et_1kl, et_2kl, et_3kl, et_Comm, et_A1, et_A2;
	Button bt_PodPer,bt_Color;
	Switch sw_2Per;
	TextView tv_Color;
	/**
	 * Current break color as an ARGB int, shown as "#RRGGBB" by dropping the alpha digits; e.g.
	 * 0xFFFFFFFF gives "ffffffff", substring(2) gives "FFFFFF".
	 */
	int color;	
	/**
	 * id is the menu item that opened the form, and only R.id.menu_item_edit_per is tested here;
	 * when editing, NGroup and NChild index RenleRia.sPers.
	 */
	static int id, NGroup, NChild;		
	
	/**
	 * Shared with frag_Dialog_PodPer, which reads Name and PodPer and rewrites PodPer; onResume
	 * replaces it with a new PER each time.
	 */
	static PER per;
	/**
	 * Dirty flag: set by text changes, switch clicks, color picks and the PodPer dialog; onResume
	 * and the Yes/No answers of the save dialog reset it.
	 */
	public static boolean needSave=false;
	/**
	 * Read once in onResume and then cleared; null or empty means load from RenleRia.sPers or
	 * defaults.
	 */
	static Bundle bun;	// при изменении ориентации экрана, здесь сохраним информацию
	
	/**
	 * Shared by all seven text fields; any change marks the form dirty.
	 */
	private TextWatcher twChange = new TextWatcher() {
		public void afterTextChanged(Editable s) {}
		public void beforeTextChanged(CharSequence s, int start, int count,int after) {}
		public void onTextChanged(CharSequence s, int start, int before,int count) {
			if (!needSave) needSave=true;
		}
	};
	
	private OnAddPerClickListener mListener;

    /**
     * Receives id, NGroup, NChild and the filled per on save, or id, -1, -1 and null when leaving
     * without saving.
     */
    public interface OnAddPerClickListener {
		public void onAddPerClick(int id, int NGroup, int NChild, PER per);
    }
	
	@Override
    public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// Keeps this fragment instance across configuration changes; options menu callbacks only
		// arrive after setHasOptionsMenu(true).
		setRetainInstance(true); 
		setHasOptionsMenu(true);
		
        try {
            // Fails at attach time with a readable message if the host can't receive results.
            mListener = (OnAddPerClickListener) getActivity();
        } catch (ClassCastException e) {
            throw new ClassCastException(getActivity().toString() + " must implement OnAddPerClickListener");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.frag_add_per, container, false);
        
        et_Name=(EditText)v.findViewById(R.id.et_per_Name);
		et_Name.addTextChangedListener(twChange);
		
		et_1kl=(EditText)v.findViewById(R.id.et_per_1kl);
		et_1kl.addTextChangedListener(twChange);
		
		et_2kl=(EditText)v.findViewById(R.id.et_per_2kl);
		et_2kl.addTextChangedListener(twChange);
		
		et_3kl=(EditText)v.findViewById(R.id.et_per_3kl);
		et_3kl.addTextChangedListener(twChange);
		
		et_Comm=(EditText)v.findViewById(R.id.et_per_Comm);	 
		et_Comm.addTextChangedListener(twChange);
		
		et_A1=(EditText)v.findViewById(R.id.et_per_A1);			
		et_A1.addTextChangedListener(twChange);
		
		et_A2=(EditText)v.findViewById(R.id.et_per_A2);	 		
		et_A2.addTextChangedListener(twChange);
		
		sw_2Per=(Switch)v.findViewById(R.id.sw_2Per);
		// A click listener rather than a checked-change listener, so the setChecked calls in
		// onResume don't mark the form dirty.
		sw_2Per.setOnClickListener(this);
		
		bt_Color=(Button)v.findViewById(R.id.bt_per_color);
		bt_Color.setOnClickListener(this);
		
		tv_Color=(TextView)v.findViewById(R.id.tv_per_color);
		// Both the color swatch and its hex label open the picker.
		tv_Color.setOnClickListener(this);
		
		bt_PodPer=(Button)v.findViewById(R.id.bt_per_PodPer);		
		bt_PodPer.setOnClickListener(this);
				
		return v;
    }

    @Override
    public void onResume() {
        super.onResume();

        // A fresh PER on every resume; only PodPer (and an edited break's name and date) is kept in
        // it, the other values go straight to the views.
        per=new PER();
        // A non-empty bun takes priority over stored data and restores exactly what saveDataTo
        // captured, including the dirty flag.
        if (bun!=null && bun.size()>0){
        	id=bun.getInt("id");
        	NGroup=bun.getInt("NGroup");
    		NChild=bun.getInt("NChild");
    		// Name and date still come from the stored entry, so write_Per's rename check compares
    		// against the stored name, not the half-edited text.
    		if (id==R.id.menu_item_edit_per){
    			per.Name=RenleRia.sPers.get(NGroup).get(NChild).Name;
    			per.calendar.setTime(RenleRia.sPers.get(NGroup).get(NChild).calendar.getTime());
    		}
        	
        	// A missing key falls back to white, matching the PER default.
        	color= bun.getInt("color", Color.WHITE);
			bt_Color.setBackgroundColor(color); 
			tv_Color.setText("#"+Integer.toHexString(color).substring(2).toUpperCase());
			// PodPer is restored into per, not into a view; set_bt_PodPer below renders it on the
			// button.
			per.PodPer=bun.getString("bt_PodPer","");
			sw_2Per.setChecked(bun.getBoolean("sw_2Per",true));
        	
			et_Name.setText(bun.getString("et_Name",""));
			et_Comm.setText(bun.getString("et_Comm",""));
			et_1kl.setText(bun.getString("et_1kl",""));
			et_2kl.setText(bun.getString("et_2kl",""));
			et_3kl.setText(bun.getString("et_3kl",""));
			et_A1.setText(bun.getString("et_A1",""));
			et_A2.setText(bun.getString("et_A2",""));
			
			// Must follow the setText calls above, which fire twChange and would otherwise always
			// leave the form dirty.
			needSave=bun.getBoolean("needSave");	// грязной была первоначально или нет
			
        }else{			
        	// Any id other than edit keeps the PER defaults: empty name and comment, 6, 6, 6, 30,
        	// 15, white, switch on.
        	if (id==R.id.menu_item_edit_per){	// редактируем перерыв			
				per.Name=RenleRia.sPers.get(NGroup).get(NChild).Name;
				per.calendar.setTime(RenleRia.sPers.get(NGroup).get(NChild).calendar.getTime());
				per.Comm=RenleRia.sPers.get(NGroup).get(NChild).Comm;
				per.PodPer=RenleRia.sPers.get(NGroup).get(NChild).PodPer;
				per.i1=RenleRia.sPers.get(NGroup).get(NChild).i1;
				per.i2=RenleRia.sPers.get(NGroup).get(NChild).i2;
				per.i3=RenleRia.sPers.get(NGroup).get(NChild).i3;
				per.a1=RenleRia.sPers.get(NGroup).get(NChild).a1;
				per.a2=RenleRia.sPers.get(NGroup).get(NChild).a2;
				per.z_Color=RenleRia.sPers.get(NGroup).get(NChild).z_Color;
				per.Check2Per=RenleRia.sPers.get(NGroup).get(NChild).Check2Per;
			}
        	et_Name.setText(per.Name);
			et_Comm.setText(per.Comm);
			// Concatenation prints doubles with a decimal part, so the default 6 shows as "6.0".
			et_1kl.setText(""+per.i1);
			et_2kl.setText(""+per.i2);
			et_3kl.setText(""+per.i3);
			et_A1.setText(""+per.a1);
			et_A2.setText(""+per.a2);
			color=per.z_Color;
			bt_Color.setBackgroundColor(color); 
			tv_Color.setText("#"+Integer.toHexString(color).substring(2).toUpperCase());
			sw_2Per.setChecked(per.Check2Per);						
				
			// Reset after the setText calls, which have just set the flag through twChange.
			needSave=false;			
        }		
		// Runs after per.PodPer is filled by either branch so the button matches it.
		set_bt_PodPer(getActivity());
		getActivity().setTitle(R.string.menu_edit_per);
		bun= null;
     }
 
     @Override
     public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
    	 // Hides the host's general items, then adds this form's own save and back items.
    	 if (menu!=null){	// прячем ненужные пункты меню
    		 menu.findItem(R.id.menu_item_about).setVisible(false);
    		 menu.findItem(R.id.menu_item_exit).setVisible(false);
    		 menu.findItem(R.id.menu_item_opt).setVisible(false);
    		 menu.findItem(R.id.menu_item_save_load).setVisible(false);
    	 }    	 
    	 inflater.inflate(R.menu.f_add_per, menu);
     }
     
     @Override
     public boolean onOptionsItemSelected(MenuItem item) {
    	 boolean b=true;
    	 switch (item.getItemId()) {
    	 	case R.id.menu_per_write:    	 				
    	 		write_Per();    	 				
    	 		break;
    	 	case R.id.menu_per_back:
    	 		// Back with unsaved edits asks first; otherwise the listener gets -1, -1 and null
    	 		// to signal no result.
    	 		if (needSave)	// надо сохранить, предлагаем 
    	 			show_Dialog_needSave();    	 			
    	 		else if (mListener != null) {
    	 			mListener.onAddPerClick(id, -1,-1,null);
    			}
    	 		break;
    	 		
    	 	default: b=super.onOptionsItemSelected(item);break;    	 		
	    }    	 
    	 return b;
    }
     
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.bt_per_PodPer	:			
			// The dialog edits frag_Add_Per.per.PodPer directly and refreshes the button itself.
			new frag_Dialog_PodPer().show(getFragmentManager(), "frag_Dialog_PodPer");
			break;
		case R.id.sw_2Per:
			if (!needSave) needSave=true;
			break;
		case R.id.bt_per_color:
		case R.id.tv_per_color:	
			// The picker starts at the current color; the callback updates the field, swatch and
			// label and marks the form dirty.
			final ColorPickerDialog cpd=new ColorPickerDialog(v.getContext(),color);
			cpd.setOnColorChangedListener(new ColorPickerDialog.OnColorChangedListener() {			
				@Override
				public void onColorChanged(int col) {
					color=col;
					bt_Color.setBackgroundColor(color);
					tv_Color.setText("#"+Integer.toHexString(color).substring(2).toUpperCase());	
					if (!needSave) needSave=true;
				}
			});
			cpd.show();	
			break;
		default:
			break;
		}		
	}
	
	/**
	 * Takes a Context because frag_Dialog_PodPer also calls it. The "not required" text shows when
	 * PodPer is empty. Otherwise each "¤"-separated name goes on its own line and trim drops the
	 * final newline; e.g. "A¤B" becomes "A\nB\n" and then "A\nB".
	 */
	void set_bt_PodPer(Context ctx){
		// отображаем компоненты предпериода
 		String st_bt=ctx.getString(R.string.st_NeTreb);		
 		if (frag_Add_Per.per.PodPer.length()>0){// если подпериод задан, выводим каждый с новой строки
 			String[] stSplit=frag_Add_Per.per.PodPer.split("¤");
 			st_bt="";
 			for (String st:stSplit)	st_bt+=st+"\n";
 		}
 		bt_PodPer.setText(st_bt.trim());	 
	}
	
	/**
	 * Stays silent beyond the toast when the name is empty; otherwise per is fully overwritten
	 * from the views before the listener is called.
	 */
	private void write_Per() {
		if (et_Name.getText().toString().length()<1)	// вывод сообщения и не сохранение
 			Toast.makeText(getActivity(), "Невозможно сохранить перерыв с пустым названием (именем)!", Toast.LENGTH_LONG).show();
 		else{ 
 			// Runs only when the typed name differs from the name loaded into per. Every stored
 			// PodPer list is split on "¤", any part equal to the old name after trimming is
 			// replaced, and the parts are rejoined; e.g. old "X", new "Y" turns "A¤X" into "A¤Y".
 			if (!per.Name.equals(et_Name.getText().toString())){ // было изменено имя 		
 				// переименование предпериода в других периодах							
 				for (int i = 0; i < RenleRia.sPers.size(); i++)
 					for (int j = 0; j < RenleRia.sPers.get(i).size(); j++)
 						if (RenleRia.sPers.get(i).get(j).PodPer.length()>=1){
 							String[] stSplit=RenleRia.sPers.get(i).get(j).PodPer.split("¤");
 							for (int k = 0; k < stSplit.length; k++) 
 								if (stSplit[k].trim().equals(per.Name))	stSplit[k]=et_Name.getText().toString();
 									
 							// Rejoined as the first part followed by "¤" and each later part, so
 							// lists without a match are rebuilt with the same separators.
 							RenleRia.sPers.get(i).get(j).PodPer=stSplit[0];
 							for (int k = 1; k < stSplit.length; k++)
 								RenleRia.sPers.get(i).get(j).PodPer+="¤"+stSplit[k];
 						}
 			}
				
 			per.Name=et_Name.getText().toString();
 			per.Comm=et_Comm.getText().toString();				
 			// PodPer is read back from the button text, not from per: the "not required" text
 			// means none, otherwise line breaks become "¤" again.
 			if (bt_PodPer.getText().toString().contains(getString(R.string.st_NeTreb)))
 				per.PodPer="";
 			else
 				per.PodPer=bt_PodPer.getText().toString().replaceAll("\\n", "¤");
 				
 			// Empty or unparseable input falls back to the PER defaults; e.g. "abc" in et_1kl
 			// throws NumberFormatException and stores 6.
 			try	{
 				per.i1=Double.valueOf(et_1kl.getText().toString());
 			} catch (Exception e) {	per.i1=6;}
 			try	{
 				per.i2=Double.valueOf(et_2kl.getText().toString());
 			} catch (Exception e) {	per.i2=6;}
 			try	{
 				per.i3=Double.valueOf(et_3kl.getText().toString());
 			} catch (Exception e) {	per.i3=6;}
 				
 			// Same fallback rule for the integer bounds: 30 for a1 and 15 for a2.
 			try	{ // сохраняем границы перехожности
 				per.a1=Integer.valueOf(et_A1.getText().toString());
 			} catch (Exception e) {	per.a1=30;}
 			try	{
 				per.a2=Integer.valueOf(et_A2.getText().toString());
 			} catch (Exception e) {	per.a2=15;}		
 				
 			per.z_Color=color;		// запоминаем цвет перерыва
 			per.Check2Per=sw_2Per.isChecked();		// запоминаем положение свича
 			
 			if (mListener != null) {
				mListener.onAddPerClick(id, NGroup,NChild,per);
			}
 		}
	}
	
	/**
	 * The dialog can't be dismissed by back or outside touch. Yes clears the flag and calls
	 * write_Per, which may still refuse an empty name. No clears the flag and leaves with no
	 * result. Cancel only closes the dialog, keeping the form and flag as they are.
	 */
	public void show_Dialog_needSave(){						// выводим диалог о необходимости сохранения в память
		new AlertDialog.Builder(getActivity())
        .setTitle(R.string.st_attention)
        .setMessage("Запись была изменена! Сохранить изменения в Летнюю книжку? ")
        .setIcon(android.R.drawable.ic_dialog_info)
        .setPositiveButton(R.string.st_Yes, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
            	needSave=false;
            	write_Per();
            }})
        .setNeutralButton(R.string.st_No, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
            	needSave=false;
            	if (mListener != null) {
        			mListener.onAddPerClick(id, -1,-1,null);
        		}
            }})
        .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
            	dialog.cancel();
            }})
        .setCancelable(false)
        .create().show();		
	}
	
	/**
	 * Call before the fragment resumes. Pass a Bundle from saveDataTo to restore a form, or null
	 * to load from stored data or defaults; the values are static, so they outlive the fragment
	 * instance.
	 */
	public static void initAddPer(int id_press, int ng, int nc,Bundle b){
		id=id_press;
		NGroup=ng;
		NChild=nc;
		bun=b;
	}
	
	/**
	 * Needs the views to exist. It writes the keys onResume reads back; PodPer is taken from per,
	 * not from the button text, and the dirty flag is kept so a restored form stays dirty.
	 */
	public Bundle saveDataTo(){
		Bundle rez=new Bundle();
		
		rez.putString("et_Name", et_Name.getText().toString());
		rez.putString("et_1kl", et_1kl.getText().toString());
		rez.putString("et_2kl", et_2kl.getText().toString());
		rez.putString("et_3kl", et_3kl.getText().toString());
		rez.putString("et_Comm", et_Comm.getText().toString());
		rez.putString("et_A1", et_A1.getText().toString());
		rez.putString("et_A2", et_A2.getText().toString());
		rez.putString("bt_PodPer", per.PodPer);
		rez.putBoolean("sw_2Per", sw_2Per.isChecked()); 
		rez.putInt("color", color); 
		
		rez.putInt("id", id); 
		rez.putInt("NGroup", NGroup); 
		rez.putInt("NChild", NChild); 	
		
		rez.putBoolean("needSave", needSave); 
		
		return rez;
	}
}
