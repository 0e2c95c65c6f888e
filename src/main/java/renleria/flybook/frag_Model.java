/*
 * Shows and edits the column layout ("grafs") that every record in RenleRia.sRecs shares, using
 * record 0 as the template. put_Data_in_Adapter rebuilds the static grafsModel list from record 0,
 * and the adapter built in onCreateView renders that list. Long-press menu items delete or move a
 * column at the same index in every record, then refresh this list and f_nalet's list and set
 * needSave. Adding, changing and inserting go through frag_Dialog_Grafa.setData followed by
 * showing that dialog. When there are no records, onResume calls the host's onModelClick instead
 * of filling the list.
 */
package renleria.flybook;

import android.app.Fragment;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import renleria.base.RenleRia;
import renleria.base.R;

public class frag_Model extends Fragment {

	private OnModelClickListener mListener;

	/**
	 * Holds one map per column: "z" is the column name and "d" is the type and colour text. It is
	 * static so put_Data_in_Adapter can refill it without an instance, and edits to it need
	 * adapter.notifyDataSetChanged to reach the screen.
	 */
	static ArrayList<Map<String, String>> grafsModel = new ArrayList<>(); 

	public interface OnModelClickListener {public void onModelClick();}

    static SimpleAdapter adapter;
    
    @Override
	public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        setRetainInstance(true);
        setHasOptionsMenu(true);
	try {
	    // The host activity must implement OnModelClickListener; otherwise the cast fails and is
	    // rethrown with a clearer message.
	    mListener = (OnModelClickListener) getActivity();
	} catch (ClassCastException e) {
	    throw new ClassCastException(getActivity().toString() + " must implement OnModelClickListener");
	}
    }

    @Override
	public void onDetach() {
	    super.onDetach();
	    mListener = null;
	}
	
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,  Bundle savedInstanceState) {
        View v =  inflater.inflate(R.layout.frag_model, container, false);
        // Built again on each view creation, binding key "z" to tvZag and key "d" to tvData.
        adapter = new SimpleAdapter(this.getActivity(), grafsModel, R.layout.item_rec, new String[]{"z", "d"}, new int[]{R.id.tvZag, R.id.tvData}) {
            @Override
            public void setViewText(TextView v, String t) {
                super.setViewText(v, t);
                // header color from options, the color value is drawn in its own color
                if (v.getId() == R.id.tvZag)
                      v.setTextColor(RenleRia.Options.getInt("color_Nalet_Zag_text", Color.YELLOW));
                if (v.getId()==R.id.tvData) {
                    Spannable span = new SpannableString(t);
                    // Matches the "Цвет: #RRGGBB" text that put_Data_in_Adapter writes. The span
                    // covers the whole match, label included, so for a colour of 0xFF33AA00 the
                    // text "Цвет: #33AA00" is drawn in that green.
                    Pattern p = Pattern.compile("Цвет: (#[\\dABCDEF]+)");	
                    Matcher m = p.matcher(t);
                    if (m.find()) {
                        int color = Color.WHITE;
                        // If parsing fails, the span stays white.
                        try {
                			color = Color.parseColor(m.group(1));
                		} catch (Exception e) {}
                        span.setSpan(new ForegroundColorSpan(color), m.start(), m.end(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    }
                    v.setText(span);
                }
            }
        };  
        ListView lv = (ListView) v.findViewById(R.id.lv_model);
        lv.setAdapter(adapter); 
        lv.setOnItemClickListener( 
                new AdapterView.OnItemClickListener() { 
                  @Override 
                  public void onItemClick(AdapterView<?> parent, View view, int position, long id) { 
                    Toast.makeText(view.getContext(),
                        "Редактировать шаблон - длинное нажатие!", Toast.LENGTH_SHORT).show();
                  } 
                }
              );

        registerForContextMenu(lv);
        return v;
    }
    
    @Override
    public void onResume() {
    	super.onResume();
    	// With no records there is no record 0 for put_Data_in_Adapter to read, so the host is
    	// notified instead.
    	if ((RenleRia.sRecs.size()<1)&&(mListener!=null)) mListener.onModelClick();
    	else put_Data_in_Adapter();
    	getActivity().setTitle(R.string.menu_model);
    }

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Hides the activity's general items before adding this screen's own menu.
        if (menu != null) {
			menu.findItem(R.id.menu_item_about).setVisible(false);
			menu.findItem(R.id.menu_item_exit).setVisible(false);
			menu.findItem(R.id.menu_item_opt).setVisible(false);
			menu.findItem(R.id.menu_item_save_load).setVisible(false);	
        }
		inflater.inflate(R.menu.f_model, menu);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result = true;
		switch (item.getItemId()) {
		case R.id.menu_item_grafa_new:
			// setData must be called before show; -1 means no list position applies when adding.
			frag_Dialog_Grafa.setData("add", -1);
			new frag_Dialog_Grafa().show(getFragmentManager(), "frag_Dialog_Grafa");
			break;
		case R.id.menu_item_grafa_back:
    	if (mListener!=null) mListener.onModelClick();
			break;
		default:
			result = super.onOptionsItemSelected(item);
		}
		return result;
	}
	
	@Override// long pressing
	public void onCreateContextMenu(ContextMenu menu, View v,ContextMenu.ContextMenuInfo menuInfo) {
	    super.onCreateContextMenu(menu, v, menuInfo);
	    getActivity().getMenuInflater().inflate(R.menu.long_tap_model, menu);   
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		AdapterView.AdapterContextMenuInfo acmi = 
				(AdapterView.AdapterContextMenuInfo)item.getMenuInfo();
		switch (item.getItemId()) {
	    case R.id.menu_item_change_model: 	    	
	    	frag_Dialog_Grafa.setData("change", acmi.position);
	    	new frag_Dialog_Grafa().show(getFragmentManager(), "frag_Dialog_Grafa");
	    	break;
	    case R.id.menu_item_ins_model: 
	    	frag_Dialog_Grafa.setData("ins", acmi.position);
	    	new frag_Dialog_Grafa().show(getFragmentManager(), "frag_Dialog_Grafa");
	    	break;
	    case R.id.menu_item_del_model: 
	    	// Only record 0 is checked, since every record keeps the same column count. At least
	    	// one column must always remain.
	    	if (RenleRia.sRecs.get(0).grafs.size()<2) {
	    		Toast.makeText(getActivity(),
	    				"Осталась 1 графа, удаление невозможно", Toast.LENGTH_LONG).show();
	    		}
	    	else {
        	// The same index is removed from every record so that all records stay aligned with
        	// the template.
        	for (int i = 0; i < RenleRia.sRecs.size(); i++){
        		RenleRia.sRecs.get(i).grafs.remove(acmi.position);
        		}
        	((RenleRia)getActivity()).f_nalet.put_Data_in_Adapter();
        	grafsModel.remove(acmi.position);
        	adapter.notifyDataSetChanged();
    		RenleRia.needSave = true;
	    	}
	    	break;
	    case R.id.menu_item_up_model: if (acmi.position>=1) {
        	for (int i = 0; i < RenleRia.sRecs.size(); i++){
        		// The move uses add-then-remove. For position 2 in [A,B,C,D], adding C at index 1
        		// gives [A,C,B,C,D], and removing index 3 gives [A,C,B,D].
        		RenleRia.sRecs.get(i).grafs.add(acmi.position-1,RenleRia.sRecs.get(i).grafs.get(acmi.position));
                RenleRia.sRecs.get(i).grafs.remove(acmi.position+1);
        		}
                ((RenleRia)getActivity()).f_nalet.put_Data_in_Adapter();
                grafsModel.add(acmi.position-1, grafsModel.get(acmi.position));
                grafsModel.remove(acmi.position+1);
                adapter.notifyDataSetChanged();
        		RenleRia.needSave = true;
	    }
	    break;
	    // The guard ensures a next column exists.
	    case R.id.menu_item_down_model: if (acmi.position<=grafsModel.size()-2) {
        	for (int i = 0; i < RenleRia.sRecs.size(); i++){
        		// For position 1 in [A,B,C,D], adding C at index 1 gives [A,C,B,C,D], and removing
        		// index 3 gives [A,C,B,D], so B moves down.
        		RenleRia.sRecs.get(i).grafs.add(acmi.position,RenleRia.sRecs.get(i).grafs.get(acmi.position+1));
                RenleRia.sRecs.get(i).grafs.remove(acmi.position+2);
        		}
                ((RenleRia)getActivity()).f_nalet.put_Data_in_Adapter();
                grafsModel.add(acmi.position,grafsModel.get(acmi.position+1));
                grafsModel.remove(acmi.position+2);
                adapter.notifyDataSetChanged();
        		RenleRia.needSave = true;
	    	}
	    break;
	  }	
		// Returns true for every item, including ids not handled above.
		return true;
	}
	
	
	
	/**
	 * Reads only record 0, because that record is the template for all the others.
	 */
	static void put_Data_in_Adapter() {
		grafsModel.clear();
		for (int i=0; i<RenleRia.sRecs.get(0).grafs.size(); i++) {
			Map<String, String> m = new HashMap<String, String>();
			m.put("z", RenleRia.sRecs.get(0).grafs.get(i).name);
			m.put("d", "Тип: "+RenleRia.sRecs.get(0).grafs.get(i).type
					+"\nЦвет: #"+ Integer.toHexString(RenleRia.sRecs.get(0).grafs.get(i).color).substring(2).toUpperCase());
			grafsModel.add(m);
		}
	}
	
	
}
