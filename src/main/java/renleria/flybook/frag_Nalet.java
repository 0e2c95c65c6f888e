/*
 * Shows the records in RenleRia.sRecs as an expandable list. Each group is a month label, or a
 * bare year for records outside the current year when the month split is off. Each child is one
 * record: its date, and its grafs as "name: value" lines. put_Data_in_Adapter rebuilds the static
 * monthsData and recsData lists that the adapter reads, keeping only records accepted by
 * f_stat.isSelect, and stores each record's sRecs index under "n". Taps, long presses and both
 * menus become onNaletClick calls on the host activity, which must implement OnNaletClickListener
 * and be a RenleRia.
 */
package renleria.flybook;

import android.app.Fragment;
import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ExpandableListView;
import android.widget.ProgressBar;
import android.widget.SimpleExpandableListAdapter;
import android.widget.TextView;
import android.widget.Toast;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;

import renleria.base.RenleRia;
import renleria.base.R;

public class frag_Nalet extends Fragment
{
	/**
	 * Built in onCreateView over monthsData and recsData; put_Data_in_Adapter does nothing while
	 * it is still null.
	 */
	SimpleExpandableListAdapter adapter;
	// группы, будем их тянуть из RenleRia.sRecs
	public static ArrayList<Map<String, Object>> monthsData = new ArrayList<>();
	// записи, разложенные по группам
	static ArrayList<ArrayList<Map<String, Object>>> recsData = new ArrayList<>();

	ExpandableListView elv;
	/**
	 * Set in onCreateContextMenu and set again from the menu item in onContextItemSelected.
	 */
	ExpandableListView.ExpandableListContextMenuInfo elCmi;
	/**
	 * Null until onCreateView runs, which is why showProgressBar checks it.
	 */
	private ProgressBar pbLoad;

	@Override
	public void onActivityCreated(final Bundle savedInstanceState)
	{
		super.onActivityCreated(savedInstanceState);
		// Retaining the instance keeps the static data and fields across activity recreation;
		// setHasOptionsMenu is needed for onCreateOptionsMenu to be called.
		setRetainInstance(true);
		setHasOptionsMenu(true);
		try
		{
			// A host activity that does not implement the interface fails here, with a message
			// naming the activity.
			mListener = (OnNaletClickListener) getActivity();
		}
		catch (ClassCastException e)
		{
			throw new ClassCastException(getActivity().toString()
					+ " must implement OnNaletClickListener");
		}
	}

	@Override
	public View onCreateView(final LayoutInflater inflater,
							 final ViewGroup container, final Bundle savedInstanceState)
	{
		View v = inflater.inflate(R.layout.frag_nalet, container, false);
		elv = (ExpandableListView) v.findViewById(R.id.elv);
		pbLoad = (ProgressBar) v.findViewById(R.id.pbLoad);
		// The adapter is handed the two static lists themselves; put_Data_in_Adapter clears and
		// refills those same lists and calls notifyDataSetChanged instead of creating a new
		// adapter.
		adapter = new SimpleExpandableListAdapter(getActivity(), // контекст
				monthsData, // группы
				android.R.layout.simple_expandable_list_item_1,
				new String[]
				{ "z"}, // имена полей для групп
				new int[]
				{ android.R.id.text1}, // элементы View в которые пишем из полей
				recsData, // данные для детей (дочерние элементы)
				R.layout.item_rec, // layout для дочерних эл
				new String[]
				{ "z", "d" }, // имена полей для дочерних эл
				new int[]
				{ R.id.tvZag, R.id.tvData }) // элементы View в которые пишем из
		// полей дочерних эл
		{
			// Overridden so the group title takes its colour and size from Options, defaulting to
			// white and 18.
			@Override
			public View getGroupView(final int groupPos, final boolean isExpanded,
			                         final View v, final ViewGroup parent)
			{
				// A recycled row is reused as is; a new one is inflated only when v is null.
				View rV=v;
				if (v == null) {
					LayoutInflater inflater = (LayoutInflater)getActivity().
							getSystemService(Context.LAYOUT_INFLATER_SERVICE);
					rV = inflater.inflate(android.R.layout.simple_expandable_list_item_1, parent, false);
				}
				TextView tvZag = (TextView) rV.findViewById(android.R.id.text1);
				tvZag.setText(frag_Nalet.monthsData.get(groupPos).get("z").toString());
				tvZag.setTextColor(RenleRia.Options.getInt("color_FlyBook_Font_Group", Color.WHITE));
				tvZag.setTextSize(RenleRia.Options.getInt("size_FlyBook_Font_Group", 18));
				return rV;
			}

			@Override
			public View getChildView(final int groupPosition, final int childPosition,
			                         final boolean isLastChild, View v, final ViewGroup parent)
			{
				View rV=v;
				if (v == null) {
					LayoutInflater inflater = (LayoutInflater)getActivity().
							getSystemService(Context.LAYOUT_INFLATER_SERVICE);
					rV = inflater.inflate(R.layout.item_rec, parent, false);
				}
				// With sRecs empty, the row is returned unchanged.
				if (RenleRia.sRecs.size() >= 1)
				{
					TextView tvZag = (TextView) rV.findViewById(R.id.tvZag);
					TextView tvData = (TextView) rV.findViewById(R.id.tvData);
					// The child map holds "z" (the formatted date), "d" (the joined graf lines)
					// and "n" (the record's index in sRecs).
					Map<String, Object> m = frag_Nalet.recsData.get(groupPosition).get(childPosition);

					String st = m.get("z").toString();
					tvZag.setText(st);
					tvZag.setTextColor(RenleRia.Options.getInt("color_Nalet_Zag_text", Color.YELLOW));

					st = m.get("d").toString();
					// A reused row loses its tint first, and its text when the record has none, so
					// nothing of another record stays.
					tvData.setBackgroundColor(Color.TRANSPARENT);
					// An empty "d", from a record with no grafs, is shown as plain text without
					// spans.
					if(st.length()>=1)
					{
						// n is the record whose grafs built st, so the offsets below follow the
						// same "name: value\n" order that put_Data_in_Adapter wrote.
						int n = Integer.valueOf(m.get("n").toString());
						Spannable ssBlueRed = new SpannableString(st);
						// имя графы - своим цветом, значение - жирным
						int i1 = 0;
						// For each graf, the span from i1 to i2 covers "name:" for the colour. i1
						// then skips the space, and i2 marks the value's end; the bold span also
						// takes the following newline. For "A: 12\nB: 3" this gives colour on
						// 0..2, bold on 3..6, colour on 6..8, then i2 = 10, which is clamped to 9,
						// so bold falls on 9..10.
						for (int i = 0; i < RenleRia.sRecs.get(n).grafs.size(); i++)
						{
							int i2 = i1 + RenleRia.sRecs.get(n).grafs.get(i).name.length() + 1;
							ssBlueRed.setSpan(new ForegroundColorSpan(RenleRia.sRecs.get(n).grafs.get(i).color), i1, i2, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
							i1 = i2 + 1;
							i2 = i1 + RenleRia.sRecs.get(n).grafs.get(i).value.length();
							// The clamps keep the last span inside st, because trim() removed the
							// final newline that the offsets count on.
							if (i1 > st.length() - 1) i1 = st.length() - 1;
							if (i2 > st.length() - 1) i2 = st.length() - 1;
							StyleSpan ss1 = new StyleSpan(android.graphics.Typeface.BOLD);
							ssBlueRed.setSpan(ss1, i1, i2+1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
							i1 = i2 + 1;
						}
						// Both checks run, so a record containing both words ends up with the blue
						// tint.
						if(st.contains("День"))
							tvData.setBackgroundColor(Color.parseColor("#16FF0000"));
						if(st.contains("Ночь"))
							tvData.setBackgroundColor(Color.parseColor("#160000FF"));

						tvData.setText(ssBlueRed);
					}
					else tvData.setText(st);
				}
				return rV;
			}
		};

		elv.setAdapter(adapter);

		//This method should return true if the click was handled. false otherwise.
		elv.setOnChildClickListener(new ExpandableListView.OnChildClickListener()
		{
			@Override
			public boolean onChildClick(final ExpandableListView exLV, final View view,
			                            final int groupPos, final int childPos, final long id)
			{
				// A short tap only shows a hint that editing needs a long press; returning false
				// reports the click as not handled.
				Toast.makeText(exLV.getContext(),
						"Редактировать запись - длинное нажатие", Toast.LENGTH_SHORT).show();
				return false;
			}
		});

		//This method should return true if the long click was consumed, false if
		//the event can still be dispatched to any other views.
		elv.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			@Override
			public boolean onItemLongClick(final AdapterView<?> adapterView, final View view, final int pos, final long id) {

				// The flat position from the list is turned into a packed position so that groups
				// and children can be told apart.
				long elp = ((ExpandableListView) adapterView).getExpandableListPosition(pos);
				// Only a long press on a group sends menu_item_month here. A long press on a child
				// returns false and goes on to the context menu registered below.
				if (ExpandableListView.getPackedPositionType(elp) != ExpandableListView.PACKED_POSITION_TYPE_CHILD) {
					if (mListener != null) {
						int group = ExpandableListView.getPackedPositionGroup(elp);
						// get(0) relies on every group having at least one child, since a group is
						// opened only by the record that first produces its label.
						mListener.onNaletClick(R.id.menu_item_month, Integer.valueOf(recsData.get(group).get(0).get("n").toString()));
					}
				}

				return false;
			}
		});
		// Context menus for children are built in onCreateContextMenu.
		registerForContextMenu(elv);
		return v;
	}

	@Override
	public void onResume()
	{
		super.onResume();
		// An empty sRecs means nothing is loaded yet, so the activity, which must be RenleRia, is
		// asked to load. It is expected to fill the list later.
		if (RenleRia.sRecs.size() > 0) // данные уже загружены
		{
			// Data loaded before this resume may have left the loading bar showing.
			if (pbLoad.getVisibility() == View.VISIBLE)
				showProgressBar(false);
			put_Data_in_Adapter();
		} else {
			((RenleRia) getActivity()).startLoad();
		}
		// The title is the app name followed by the version from RenleRia.getVersion.
		getActivity().setTitle(getString(R.string.app_name)
				+ RenleRia.getVersion(getActivity()));
	}

	// обработчик нажатий, реализуется активностью
	public interface OnNaletClickListener
	{
		/**
		 * id is the menu item id. num is a record index in sRecs, or -1 when no record applies.
		 */
		public void onNaletClick(int id, int num);
	}

	/**
	 * Set in onActivityCreated and cleared in onDetach; several handlers check it for null before
	 * calling.
	 */
	private OnNaletClickListener mListener;

	public frag_Nalet()
	{
		// Required empty public constructor
	}

	@Override
	public void onDetach()
	{
		super.onDetach();
		// Dropped so the fragment keeps no reference to an activity it has left.
		mListener = null;
	}

	@Override
	public void onCreateOptionsMenu(final Menu menu, final MenuInflater inflater)
	{
		inflater.inflate(R.menu.f_nalet, menu);
	}

	@Override
	public boolean onOptionsItemSelected(final MenuItem item)
	{
		// true marks the item as handled. menu_item_uroven returns false after notifying the
		// listener, and unknown items fall back to the superclass.
		boolean res = true;
		switch (item.getItemId())
		{
		case R.id.menu_item_new_rec:
			mListener.onNaletClick(R.id.menu_item_new_rec, -1);
			break;
		case R.id.menu_item_select:
			// Opens the selection dialog.
			new frag_Dialog_Select().show(getFragmentManager(), "frag_Dialog_Select");
			break;
		case R.id.menu_item_stat:
			mListener.onNaletClick(R.id.menu_item_stat, -1);
			break;
		case R.id.menu_item_collapse: // свернуть все
			// Collapses every group by index, from 0 to the adapter's group count.
			int count = adapter.getGroupCount();
			for (int i = 0; i < count; i++)
				elv.collapseGroup(i);
			break;
		case R.id.menu_item_model:
			mListener.onNaletClick(R.id.menu_item_model, -1);
			break;
		case R.id.menu_item_uroven:
			mListener.onNaletClick(R.id.menu_item_uroven, -1);
			res = false;
			break;
		default:
			res = super.onOptionsItemSelected(item);
			break;
		}
		return res;
	}

	@Override
	public void onCreateContextMenu(final ContextMenu menu, final View v, final ContextMenu.ContextMenuInfo menuInfo)
	{
		super.onCreateContextMenu(menu, v, menuInfo);

		// Record items are offered only for child rows; a group row gets no items from this
		// fragment.
		elCmi = (ExpandableListView.ExpandableListContextMenuInfo) menuInfo;

		if (ExpandableListView.getPackedPositionType(elCmi.packedPosition) == ExpandableListView.PACKED_POSITION_TYPE_CHILD)
		{
			getActivity().getMenuInflater().inflate(R.menu.long_tap_rec, menu);
		}
	}

	@Override
	public boolean onContextItemSelected(final MenuItem item)
	{
		elCmi = (ExpandableListView.ExpandableListContextMenuInfo) item.getMenuInfo();
		if (ExpandableListView.getPackedPositionType(elCmi.packedPosition) == ExpandableListView.PACKED_POSITION_TYPE_CHILD)
		{
			// Group and child positions index recsData, whose "n" value gives the record's
			// position in sRecs.
			int NGroup = ExpandableListView.getPackedPositionGroup(elCmi.packedPosition);
			int NChild = ExpandableListView.getPackedPositionChild(elCmi.packedPosition);
			switch (item.getItemId())
			{
				case R.id.menu_item_change_rec:
					if (mListener != null) {
                        Map<String,Object> hm = recsData.get(NGroup).get(NChild);
                        mListener.onNaletClick(R.id.menu_item_change_rec, Integer.valueOf(hm.get("n").toString()));
					}
				break;
				case R.id.menu_item_del_rec:
					// At least one record must remain, so a delete with fewer than two records
					// only shows a toast.
					if (RenleRia.sRecs.size() < 2)
						Toast.makeText(getActivity(),
								"Осталась 1 запись, удаление невозможно!",
								Toast.LENGTH_LONG).show();
					else {
						// NChild is reused to hold the sRecs index. After the removal,
						// put_Data_in_Adapter rebuilds every group, so the "n" values follow the
						// shifted indices, and needSave records the change.
						NChild=Integer.valueOf(recsData.get(NGroup).get(NChild).get("n").toString());
						RenleRia.sRecs.remove(NChild);
						put_Data_in_Adapter();
						RenleRia.needSave = true;
					}
				break;
                case R.id.menu_item_now:
                    Map<String,Object> hm = recsData.get(NGroup).get(NChild);
                    if (mListener != null) {
                        mListener.onNaletClick(R.id.menu_item_now, Integer.valueOf(hm.get("n").toString()));
                    }
				break;
                case R.id.menu_item_month:
                    hm = recsData.get(NGroup).get(NChild);
                    if (mListener != null) {
                        mListener.onNaletClick(R.id.menu_item_month, Integer.valueOf(hm.get("n").toString()));
                    }
				break;
                case R.id.menu_item_year:
                    hm = recsData.get(NGroup).get(NChild);
                    if (mListener != null) {
                        mListener.onNaletClick(R.id.menu_item_year, Integer.valueOf(hm.get("n").toString()));
                    }
                    break;
				default:
			}
		}
		
		// Every path returns false, even after a menu item has been acted on.
		return false;
	}

	/**
	 * INVISIBLE hides the bar but keeps its place in the layout.
	 */
	public void showProgressBar(final boolean needShow)
	{
		if (pbLoad != null)
            if(needShow) pbLoad.setVisibility(View.VISIBLE);
            else pbLoad.setVisibility(View.INVISIBLE);

	}

    /**
     * Builds the total for a group label from the graf named in lp_Month_Grafa over one month, or
     * over the whole year of cal when za_god is set. An empty option name returns "". A record
     * counts when its calendar lies within the range, and only its first graf whose name starts
     * stName is used. Number grafs are parsed as double and time grafs through
     * frag_Stat.parseTime, and a parse failure skips that record.
     */
    private String getMonth_Grafa(Calendar cal, boolean za_god){
        String rez;
        String stName=RenleRia.Options.getString("lp_Month_Grafa","");
        if(stName.length()<1) rez="";
        else {
            Calendar beg_Cal = Calendar.getInstance(), end_Cal = Calendar.getInstance();
            beg_Cal.setTime(cal.getTime());
            if(za_god) beg_Cal.set(Calendar.MONTH, Calendar.JANUARY);
            beg_Cal.set(Calendar.DAY_OF_MONTH, 1);
            // The range runs from the first day's start to the last day's end, whatever time of
            // day cal holds.
            beg_Cal.set(Calendar.HOUR_OF_DAY, 0);
            beg_Cal.set(Calendar.MINUTE, 0);
            beg_Cal.set(Calendar.SECOND, 0);
            beg_Cal.set(Calendar.MILLISECOND, 0);
            end_Cal.setTime(cal.getTime());
            if(za_god) end_Cal.set(Calendar.MONTH, Calendar.DECEMBER);
            // getActualMaximum uses the month already set, so in year mode it gives 31 for
            // December, and for February it gives 28 or 29.
            end_Cal.set(Calendar.DAY_OF_MONTH,end_Cal.getActualMaximum(Calendar.DAY_OF_MONTH));
            end_Cal.set(Calendar.HOUR_OF_DAY, 23);
            end_Cal.set(Calendar.MINUTE, 59);
            end_Cal.set(Calendar.SECOND, 59);
            end_Cal.set(Calendar.MILLISECOND, 999);
            double d=0,dRez_All=0,dRez_Sel=0;
            for (int i = 0; i < RenleRia.sRecs.size(); i++) {
                if (RenleRia.sRecs.get(i).calendar.compareTo(beg_Cal) >= 0
                        && RenleRia.sRecs.get(i).calendar.compareTo(end_Cal) <= 0) {
                    for (int j = 0; j < RenleRia.sRecs.get(i).grafs.size(); j++) {
                        if (stName.startsWith(RenleRia.sRecs.get(i).grafs.get(j).name)) {
                            try {
                                if (RenleRia.sRecs.get(i).grafs.get(j).type.contains("number"))
                                    d=Double.parseDouble(RenleRia.sRecs.get(i).grafs.get(j).value);
                                if (RenleRia.sRecs.get(i).grafs.get(j).type.contains("time"))
                                    d=frag_Stat.parseTime(RenleRia.sRecs.get(i).grafs.get(j).value);
                                dRez_All += d;
                                // The same isSelect filter as the list decides what goes into the
                                // selected sum.
                                if(((RenleRia) getActivity()).f_stat.isSelect(i))
                                    dRez_Sel += d;
                                break;
                            } catch (Exception e) {
                                break;
                            }
                        }
                    }
                }
            }
            // The result shows "all / selected" only when the selected sum is smaller. For
            // example, 10.4 and 6.6 give "10 / 7"; if "time" appears in the name, time format is
            // used instead.
            if(dRez_Sel<dRez_All)
                if(stName.contains("time"))
                    rez=frag_Stat.timeToStr(dRez_All)+" / "+frag_Stat.timeToStr(dRez_Sel);
                else
                    rez=Long.toString(Math.round(dRez_All))+" / "+Long.toString(Math.round(dRez_Sel));
            else
                if(stName.contains("time")) rez=frag_Stat.timeToStr(dRez_All);
                else rez=Long.toString(Math.round(dRez_All));
        }
        return rez;
    }

    /**
     * Clears both static lists and refills them from sRecs in index order, keeping only selected
     * records, then refreshes the adapter and hides the loading bar.
     */
    public void put_Data_in_Adapter(){
		if (adapter!=null)
	        {
                int cur_year = Calendar.getInstance().get(Calendar.YEAR);
	            // add returns true only the first time a label is seen, and only then is a new
	            // group opened; each record goes into whichever group is current.
	            HashSet<String> hsMonths=new HashSet<>();
				String[] stM=elv.getContext().getResources().getStringArray(R.array.Month);
	            // Child title format: day, month, full year and the short day name in the default
	            // locale.
	            SimpleDateFormat df = new SimpleDateFormat("dd.MM.y - EE", Locale.getDefault());
	            String st;

	            monthsData.clear();
	            recsData.clear();

	            ArrayList<Map<String,Object>> recData=new ArrayList<>();
	            for(int i=0; i<RenleRia.sRecs.size();i++)
	            {
                    if(((RenleRia)elv.getContext()).f_stat.isSelect(i))
                    {
                        // When swp_Month is off, a record from another year is labelled with its
                        // year alone. Otherwise R.array.Month is indexed by the zero-based
                        // Calendar.MONTH, and the year is added.
                        if (!RenleRia.Options.getBoolean("swp_Month", true) && RenleRia.sRecs.get(i).calendar.get(Calendar.YEAR) != cur_year)
                            st = "" + RenleRia.sRecs.get(i).calendar.get(Calendar.YEAR);
                        else
                            st = stM[RenleRia.sRecs.get(i).calendar.get(Calendar.MONTH)] + " - " + RenleRia.sRecs.get(i).calendar.get(Calendar.YEAR);

                        if(hsMonths.add(st))
                        {
                            // Totals are added unless lp_Month_Grafa contains the st_NeTreb text.
                            // za_god is true when the label is shorter than five characters, which
                            // is only the case for a bare year.
                            if(!RenleRia.Options.getString("lp_Month_Grafa",elv.getContext().getString(R.string.st_NeTreb)).contains(elv.getContext().getString(R.string.st_NeTreb)))
                            {
                                st+=" - ( "+getMonth_Grafa(RenleRia.sRecs.get(i).calendar, (st.length()<5))+" )";
                            }
                            //labels
                            final Map<String, Object> hm = new HashMap<>();
                            hm.put("z", st);
                            // Opening a new group first commits the previous group's child list;
                            // the last group's list is added after the loop.
                            if (monthsData.size() > 0) {
                                recsData.add(recData);
                                recData = new ArrayList<>();
                            }
                            monthsData.add(hm);
                        }
                        final Map<String, Object> hm = new HashMap<>();
                        //записи сразу в хешмап
                        hm.put("z", df.format(RenleRia.sRecs.get(i).calendar.getTime()));

                        st = "";
                        for (int j = 0; j < RenleRia.sRecs.get(i).grafs.size(); j++) {
                            st += RenleRia.sRecs.get(i).grafs.get(j).name + ": "
                                    + RenleRia.sRecs.get(i).grafs.get(j).value + "\n";
                        }
                        hm.put("d", st.trim());
                        // Stored as an Integer; readers recover it through toString and
                        // Integer.valueOf.
                        hm.put("n", i);
                        recData.add(hm);
                    }
	            }
	            // If no record is selected, recsData gets one empty list while monthsData stays
	            // empty.
	            recsData.add(recData);
	            adapter.notifyDataSetChanged();
	            showProgressBar(false);
	        }
	}
}
