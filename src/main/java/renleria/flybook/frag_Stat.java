/*
 * Lets the user choose a date range and optional AND/OR word filters, then totals each number and
 * time column of the shared record list sRecs over the records that fall in that range and pass
 * the filters, showing one grid cell per non-text column. The range lives in the static calendars
 * beg_Cal and end_Cal, and the filter words are stored in Options under select_AND and select_OR,
 * which is where isSelect reads them. A menu choice sets the range, then set_tvDates, setWords and
 * put_Data_in_Adapter run in that order, and put_Data_in_Adapter asks isSelect about each record.
 * setDates and saveDataTo let other code pass the range, the filter text and a redraw flag through
 * the static bundle bun, which onResume applies once and then clears.
 */
package renleria.flybook;

import android.app.Fragment;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.MultiAutoCompleteTextView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

import renleria.base.RenleRia;
import renleria.base.R;

import static renleria.base.RenleRia.Options;
import static renleria.base.RenleRia.sRecs;

public class frag_Stat extends Fragment implements OnClickListener
{
	public interface OnStatListener
	{
		public void onStat();
	}
		
	/**
	 * Set in onActivityCreated and cleared in onDetach; the close menu item calls onStat on it
	 * only while it is set.
	 */
	private OnStatListener mListener;
	
	TextView tvBeg, tvEnd;
	/**
	 * Static, so the range is shared by every instance and outlives the view. Records are compared
	 * on their full timestamp, so the time-of-day fields take part in every range check. set(year,
	 * month, day) changes only those three fields and keeps the existing time of day.
	 */
	static Calendar beg_Cal = Calendar.getInstance(), end_Cal = Calendar.getInstance();
	Button bt_and, bt_or;
	ArrayAdapter<String> adapter; 
	MultiAutoCompleteTextView m_Sel_AND, m_Sel_OR;
	/**
	 * Backing list of sa_Stat; each map holds the keys z (column name), v (formatted total) and
	 * color.
	 */
	ArrayList<Map<String, Object>> listStat = new ArrayList<Map<String, Object>>();
	SimpleAdapter sa_Stat;
	/**
	 * Filled by setDates and read once by the next onResume, which then sets it back to null.
	 */
	public static Bundle bun = null;
	/**
	 * The same pattern formats the range into tvBeg and tvEnd and parses it back in onClick, so
	 * both sides must keep it.
	 */
	SimpleDateFormat df = new SimpleDateFormat("dd.MM.y", Locale.getDefault());
	public boolean show_stat = false;
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState)
	{
		super.onActivityCreated(savedInstanceState);
		setHasOptionsMenu(true);
        // A retained instance keeps listStat and the other fields when the activity is recreated.
        setRetainInstance(true);
        
        try{
            mListener = (OnStatListener) getActivity();
        } catch (ClassCastException e) {
            throw new ClassCastException(getActivity().toString()
                    + " must implement OnStatListener");
        }
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,	Bundle savedInstanceState)
	{
		// The throwaway LinearLayout lets the layout parameters resolve, and false keeps the view
		// from being attached to it.
		View v = getActivity().getLayoutInflater().inflate(R.layout.frag_stat, new LinearLayout(getActivity()), false);

		tvBeg = (TextView) v.findViewById(R.id.tv_stat_beg);
		tvBeg.setOnClickListener(this);
		tvEnd = (TextView) v.findViewById(R.id.tv_stat_end);
		tvEnd.setOnClickListener(this);

		// One adapter feeds both fields, and setWords refills it whenever the range changes.
		adapter = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_dropdown_item_1line);
				
		m_Sel_AND = (MultiAutoCompleteTextView)v.findViewById(R.id.mactv_select_and);
		// CommaTokenizer appends ", " after each chosen word, so the text stays a comma list that
		// the stat menu item splits on ",".
		m_Sel_AND.setTokenizer(new MultiAutoCompleteTextView.CommaTokenizer());
		m_Sel_AND.setAdapter(adapter);

		m_Sel_OR = (MultiAutoCompleteTextView)v.findViewById(R.id.mactv_select_or);
		m_Sel_OR.setTokenizer(new MultiAutoCompleteTextView.CommaTokenizer());
		m_Sel_OR.setAdapter(adapter);
				
		// Restores the saved filter words as a comma list with a trailing ", ", in the set's own
		// iteration order.
		Set<String> setSt = Options.getStringSet("select_OR", null);
		StringBuilder sb = new StringBuilder();
		if (setSt != null && setSt.size() > 0) {
			for (String s : setSt) sb.append(s).append(", ");
			m_Sel_OR.setText(sb);
		}
		setSt = Options.getStringSet("select_AND", null);
		StringBuilder sb1 = new StringBuilder();
		if (setSt != null && setSt.size() > 0) {
			for (String s : setSt) sb1.append(s).append(", ");
			m_Sel_AND.setText(sb1);
		}
				
		sa_Stat = new SimpleAdapter(getActivity(), listStat, R.layout.item_gv_stat, 
				new String[]{"z", "v"}, new int[]{R.id.tv_Stat_Zag, R.id.tv_Stat_Value}){
			// Inflates its own row if needed and sets the header colour from the stored "color"
			// value, which is parsed back to an int through its string form.
			@Override
			public View getView(int pos, View v, ViewGroup parent) {
				
		        if (v == null) {
		            LayoutInflater vi = (LayoutInflater)getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		            v = vi.inflate(R.layout.item_gv_stat, parent, false);
		        }
		        
		        // Guards the listStat.get(pos) call below.
		        if (listStat.size() >= 1) {
			        TextView tvZ = (TextView) v.findViewById(R.id.tv_Stat_Zag);
			        TextView tvV = (TextView) v.findViewById(R.id.tv_Stat_Value);
			        Map<String, Object> m = listStat.get(pos);
			        tvZ.setText(m.get("z").toString());			        
			        tvZ.setTextColor(Integer.valueOf(m.get("color").toString()).intValue());	            
			        tvV.setText(m.get("v").toString());
		        }
		        
				return v;
			}
		};
		
		GridView gvStat = (GridView)v.findViewById(R.id.gv_stat_rez);
		gvStat.setAdapter(sa_Stat);

		bt_and = (Button) v.findViewById(R.id.bt_and);
		bt_and.setOnClickListener(this);
		bt_or = (Button) v.findViewById(R.id.bt_or);
		bt_or.setOnClickListener(this);
		
		return v;
	}

	@Override
	public void onResume()
	{
		super.onResume();
		// A bundle from setDates overrides the range and filter text. A key that is missing falls
		// back to today's field.
		if (bun != null && bun.size() > 0) {
			beg_Cal.set(Calendar.DAY_OF_MONTH, bun.getInt("Day_1", Calendar.getInstance().get(Calendar.DAY_OF_MONTH)));
			beg_Cal.set(Calendar.MONTH, bun.getInt("Month_1", Calendar.getInstance().get(Calendar.MONTH)));
			beg_Cal.set(Calendar.YEAR, bun.getInt("Year_1", Calendar.getInstance().get(Calendar.YEAR)));
			end_Cal.set(Calendar.DAY_OF_MONTH, bun.getInt("Day_2", Calendar.getInstance().get(Calendar.DAY_OF_MONTH)));
			end_Cal.set(Calendar.MONTH, bun.getInt("Month_2", Calendar.getInstance().get(Calendar.MONTH)));
			end_Cal.set(Calendar.YEAR, bun.getInt("Year_2", Calendar.getInstance().get(Calendar.YEAR)));
			m_Sel_AND.setText(bun.getString("m_Sel_AND", ""));
			m_Sel_OR.setText(bun.getString("m_Sel_OR", ""));
			show_stat = bun.getBoolean("show_stat", false);
		}
		getActivity().setTitle(R.string.menu_stat);
		// set_tvDates runs first so that a reversed range is swapped before setWords and
		// put_Data_in_Adapter read it.
		set_tvDates();
		setWords();
		if (show_stat) put_Data_in_Adapter();
		// show_stat and bun apply to this one resume only, so a later resume keeps the current
		// grid.
		show_stat = false;
		bun = null;
	}

	@Override
	public void onPause()
	{
		super.onPause();
		show_stat = false;
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater)
	{
		if (menu != null) {
			menu.findItem(R.id.menu_item_about).setVisible(false);
			menu.findItem(R.id.menu_item_exit).setVisible(false);
			menu.findItem(R.id.menu_item_opt).setVisible(false);
			menu.findItem(R.id.menu_item_save_load).setVisible(false);
		}
		// The four activity items are hidden, and then this fragment's own items are added.
		inflater.inflate(R.menu.f_stat, menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		Calendar cal = Calendar.getInstance();
		((RenleRia) getActivity()).hideKeyboard();
		boolean result = true;
		// Reused for both fields and cleared before the OR words are added.
		HashSet<String> hsSt = new HashSet<String>();
		
		switch(item.getItemId()){
		case R.id.menu_item_stat_stat:
			// An empty field removes the key, and isSelect then treats that filter as absent, so
			// every record passes it.
			if (m_Sel_AND.getText().toString().trim().length() < 1)  {
				Options.edit().remove("select_AND").apply();
			}
			else{
				// Example: "apple, , pear" splits into "apple", " " and " pear", which trim to
				// "apple", "" and "pear"; only apple and pear are kept.
				for (String s : m_Sel_AND.getText().toString().split(",")) {
					s = s.trim();
					if (s.length() >= 1) hsSt.add(s);
				}
				Options.edit().putStringSet("select_AND", hsSt).apply();
			}
			if (m_Sel_OR.getText().toString().trim().length() < 1)  {
				Options.edit().remove("select_OR").apply();
			}
			else{
				hsSt.clear();
				for (String s : m_Sel_OR.getText().toString().split(",")) {
					s = s.trim();
					if (s.length() >= 1) hsSt.add(s);
				}
				Options.edit().putStringSet("select_OR", hsSt).apply();
			}
			put_Data_in_Adapter();
			break;
		case R.id.menu_item_stat_month:
			// Day 1 to the month's real last day, for example 29 in a February that has 29 days.
			beg_Cal.set(cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), 1);
			end_Cal.set(cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.getActualMaximum(Calendar.DATE));
			set_tvDates();
			setWords();
			put_Data_in_Adapter();
			break;
		case R.id.menu_item_stat_last_month:
			// add rolls the year as well, so January goes back to December of the previous year.
			cal.add(Calendar.MONTH, -1);
			beg_Cal.set(cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), 1);
			end_Cal.set(cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.getActualMaximum(Calendar.DATE));
			set_tvDates();
			setWords();
			put_Data_in_Adapter();
			break;
		case R.id.menu_item_stat_year:
			// Month indexes 0 and 11 are January and December.
			beg_Cal.set(cal.get(Calendar.YEAR), 0, 1);
			end_Cal.set(cal.get(Calendar.YEAR), 11, 31);
			set_tvDates();
			setWords();
			put_Data_in_Adapter();
			break;
		case R.id.menu_item_stat_last_year:
			cal.add(Calendar.YEAR, -1);
			beg_Cal.set(cal.get(Calendar.YEAR), 0, 1);
			end_Cal.set(cal.get(Calendar.YEAR), 11, 31);
			set_tvDates();
			setWords();
			put_Data_in_Adapter();
			break;
		case R.id.menu_item_stat_all:
			// The last record is used as the start and the first as the end, so sRecs is read as
			// newest first. With no records the range stays as it is.
			if (sRecs.size() < 1) break;
			beg_Cal.setTime(sRecs.get(sRecs.size() - 1).calendar.getTime());
			end_Cal.setTime(sRecs.get(0).calendar.getTime());
			set_tvDates();
			setWords();
			put_Data_in_Adapter();
			break;
		case R.id.menu_item_stat_close:
			if (mListener != null) mListener.onStat();
			break;
		default:
			result = super.onOptionsItemSelected(item);
		}
		return result;
	}
	
	@Override
	public void onDetach()
	{
		super.onDetach();
		mListener = null;
	}

	@Override
	public void onClick(View view)
	{
		Calendar cal = Calendar.getInstance();
		
		switch(view.getId()){
		case R.id.tv_stat_beg: 
			try{
				// The dialog opens on the date shown, or on today if the text does not parse.
				cal.setTime(df.parse(tvBeg.getText().toString()));
			}catch(ParseException e){
				cal = Calendar.getInstance();
			}
			frag_Dialog_Date.setData(R.id.tv_stat_beg, 0, 0, cal);
			new frag_Dialog_Date().show(getFragmentManager(), "frag_Dialog_Date");
			break;
		case R.id.tv_stat_end: 
			try{
				cal.setTime(df.parse(tvEnd.getText().toString()));
			}catch(ParseException e){
				cal = Calendar.getInstance();
			}
			frag_Dialog_Date.setData(R.id.tv_stat_end, 0, 0, cal);
			new frag_Dialog_Date().show(getFragmentManager(), "frag_Dialog_Date");
			break;
		case R.id.bt_and: 
			// Clears only the text. The saved select_AND set stays until the stat menu item is
			// chosen again.
			m_Sel_AND.setText("");
			break;
		case R.id.bt_or:
			m_Sel_OR.setText("");
			break;
		}
	}

	/**
	 * Fills the autocomplete list with distinct words longer than two characters from the text
	 * columns of records in the range, inclusive at both ends. Example: "Tea, milk/sugar" splits
	 * on space, dot, comma, colon, semicolon and slash into "Tea", "", "milk" and "sugar"; Tea,
	 * milk and sugar are kept. Matching here is case-sensitive.
	 */
	void setWords()
	{
			HashSet<String> hsSt = new HashSet<String>();
			String[] sSplit;
		
			for (int i=0; i<sRecs.size(); i++){
				if (sRecs.get(i).calendar.compareTo(beg_Cal) > -1 && sRecs.get(i).calendar.compareTo(end_Cal) < 1){
					for (int j=0; j<sRecs.get(i).grafs.size(); j++){
						if (sRecs.get(i).grafs.get(j).type.contains("text")){
							sSplit = sRecs.get(i).grafs.get(j).value.split("[ \\.,:;/]");
							for (String s : sSplit){
								s = s.trim();
								if (s.length() > 2) hsSt.add(s);
							}
						}
					}
				}
			}		
			adapter.clear();
			adapter.addAll(hsSt);
	}

	void set_tvDates()
	{
		tvBeg.setText(df.format(beg_Cal.getTime()));
		tvEnd.setText(df.format(end_Cal.getTime()));
		// Swaps the ends so that beg_Cal is never after end_Cal for the range checks that follow.
		if (beg_Cal.compareTo(end_Cal) > 0){
			Calendar tmpCal = Calendar.getInstance();
			tmpCal.setTime(beg_Cal.getTime());
			beg_Cal.setTime(end_Cal.getTime());
			end_Cal.setTime(tmpCal.getTime());
		}			
	}

	/**
	 * Both ends are cut to midnight, so a record dated on the end day after midnight falls outside
	 * the range. The bundle is applied at the next onResume.
	 */
	public void setDates(Calendar b, Calendar e, Bundle bn)
	{
		bun = bn;
		beg_Cal.setTime(b.getTime());
		beg_Cal.set(Calendar.HOUR_OF_DAY, 0);
		beg_Cal.set(Calendar.MINUTE, 0);
		beg_Cal.set(Calendar.SECOND, 0);
		beg_Cal.set(Calendar.MILLISECOND, 0);
		end_Cal.setTime(e.getTime());
		end_Cal.set(Calendar.HOUR_OF_DAY, 0);
		end_Cal.set(Calendar.MINUTE, 0);
		end_Cal.set(Calendar.SECOND, 0);
		end_Cal.set(Calendar.MILLISECOND, 0);
	}

	void put_Data_in_Adapter()
	{
		// Column count, names and colours are all taken from the first record, so every record is
		// read as having that same column layout. With no records there is nothing to sum.
		if (sRecs.size() < 1) return;
		// One slot per column of the first record.
		double[] dRez = new double[sRecs.get(0).grafs.size()];
		Arrays.fill(dRez, 0);
		int i;
		
		for (i=0; i<sRecs.size(); i++){
			if (sRecs.get(i).calendar.compareTo(beg_Cal) >= 0 && sRecs.get(i).calendar.compareTo(end_Cal) <= 0 && isSelect(i)){
				for (int j=0; j<sRecs.get(i).grafs.size(); j++){
					try{
						// A value that does not parse, such as "", throws and adds nothing; the
						// empty catch lets the loop go on.
						if (sRecs.get(i).grafs.get(j).type.contains("number")) dRez[j] += Double.valueOf(sRecs.get(i).grafs.get(j).value);
					} catch (Exception e) {
					}
					if (sRecs.get(i).grafs.get(j).type.contains("time")) dRez[j] += parseTime(sRecs.get(i).grafs.get(j).value);
				}
			}
		}

		listStat.clear();
		for (i=0; i<dRez.length; i++) {
			// Text columns have no total and get no grid cell.
			if (!sRecs.get(0).grafs.get(i).type.contains("text")) {
				Map<String, Object> m = new HashMap<String, Object>();
				m.put("z", sRecs.get(0).grafs.get(i).name);
				// Number totals are rounded to a whole number, as the month headers show them, and
				// time totals go through timeToStr.
				m.put("v", (sRecs.get(0).grafs.get(i).type.contains("time") ? timeToStr(dRez[i]) : "" + Math.round(dRez[i]))); 
				m.put("color", sRecs.get(0).grafs.get(i).color);
				listStat.add(m);
			}
		}
		// sa_Stat is null until onCreateView has run.
		if (sa_Stat != null) sa_Stat.notifyDataSetChanged();
	}

	public Bundle saveDataTo()
	{
		Bundle rez = new Bundle();
		rez.putInt("Day_1", beg_Cal.get(Calendar.DAY_OF_MONTH));
		rez.putInt("Month_1", beg_Cal.get(Calendar.MONTH));
		rez.putInt("Year_1", beg_Cal.get(Calendar.YEAR));
		rez.putInt("Day_2", end_Cal.get(Calendar.DAY_OF_MONTH));
		rez.putInt("Month_2", end_Cal.get(Calendar.MONTH));
		rez.putInt("Year_2", end_Cal.get(Calendar.YEAR));
		rez.putString("m_Sel_AND", m_Sel_AND.getText().toString());
		rez.putString("m_Sel_OR", m_Sel_OR.getText().toString());
		// True when the grid has rows, so that onResume rebuilds them after this bundle is passed
		// back through setDates.
		rez.putBoolean("show_stat", (sa_Stat.getCount() > 0));
		return rez;
	}

	// A record passes if any OR word and every AND word occurs in its text columns
	boolean isSelect(int n)
	{
		Set<String> setSt = Options.getStringSet("select_OR", null);
		boolean boSum = true;
		
		if (setSt != null && setSt.size() > 0) {
			boSum = false;
			for (String s : setSt) {
				// The word is quoted as a literal, matched case-insensitively and bounded by word
				// edges. Example: "tea" matches "Green Tea" but not "teapot".
				Pattern pattern = Pattern.compile("\\b"+Pattern.quote(s)+"\\b", Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE | Pattern.DOTALL);
				for (int j=0; j<sRecs.get(n).grafs.size(); j++) {
					if (sRecs.get(n).grafs.get(j).type.contains("text")) {
						boSum = pattern.matcher(sRecs.get(n).grafs.get(j).value).find();
						if (boSum) break;
					}
				}
				if (boSum) break;
			}
		}				
		
		if (boSum) {
			boolean boTmp = false;
			setSt = Options.getStringSet("select_AND", null);
			boSum = true;
			if (setSt != null && setSt.size() > 0) {
				for (String s : setSt) {
					boTmp = false;
					Pattern pattern = Pattern.compile("\\b"+Pattern.quote(s)+"\\b", Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE | Pattern.DOTALL);
					for (int j=0; j<sRecs.get(n).grafs.size(); j++) {
						if (sRecs.get(n).grafs.get(j).type.contains("text")) {
							boTmp = pattern.matcher(sRecs.get(n).grafs.get(j).value).find();
							if (boTmp) break;
						}
					}
					// Any AND word with no match in any text column fails the record.
					if (!boSum || !boTmp) {boSum = false; break;}
				}
			}
		}				
		return boSum;
	}

	/**
	 * Reads "h", "h:m" or "h:m:s" as decimal hours, each part divided by 60 to the power of its
	 * position. Example: "1:30" gives 1 + 30/60 = 1.5, and "-0:15" gives -0.25, because the sign
	 * is read once from the leading "-" and every part is taken as its absolute value. Empty or
	 * unparseable text gives 0.
	 */
	static public double parseTime(String s) 
	{
		double x = 0, sig = 1;
		
			if (s.length() != 0){
				if (s.startsWith("-")) sig = -1;
				String[] stSplit = s.trim().split(":");
				try{
					for (int j=0; j<stSplit.length; j++) x += Math.abs(Double.valueOf(stSplit[j]))/Math.pow(60, j)*sig;
				}catch(Exception e){x = 0;}
			}
		return x;
	}

	/**
	 * Example: 1.5 gives h 1, m 30 and "1:30". 2.999 gives m 59.94, which rounds to 60 and carries
	 * to "3:00". -0.25 gives "-0:15".
	 */
	static public String timeToStr (double x)
	{
		double h = Math.floor(Math.abs(x));
		double m = (Math.abs(x) - h)*60;
		m = Math.round(m);
		if (m == 60) {h++; m=0;}
		return (x<0 ? "-" : "")+Math.round(h)+":"+(m<10 ? "0":"")+Math.round(m);
	}
}
