/*
 * Shows a two-level list of chapters and the breaks (PER entries) in each chapter, with each
 * break's start date, computed end date, days left and a status colour. The data lives in the
 * static lists RenleRia.sChapters and RenleRia.sPers. put_Data_in_Adapter copies them into the
 * chapters and pers maps that the adapter reads. Every edit here (context-menu actions,
 * setDate_Per, setName_Chapter, replace_Per) changes the static lists, then calls
 * put_Data_in_Adapter and sets RenleRia.needSave. Requests to add, insert, edit or open another
 * screen are passed to the host activity through OnUrovenClickListener; naming, dates and moves go
 * through dialog fragments.
 */
package renleria.uroven;

import android.app.Activity;
import android.app.Fragment;
import android.graphics.Color;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListView;
import android.widget.ProgressBar;
import android.widget.SimpleExpandableListAdapter;
import android.widget.TextView;
import android.widget.Toast;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import renleria.base.RenleRia;
import renleria.base.R;
import renleria.flybook.frag_Dialog_Date;

public class frag_Uroven extends Fragment {

	/**
	 * Created in onCreateView, so it stays null until the view exists; put_Data_in_Adapter and
	 * collapseChapters check for that.
	 */
	SimpleExpandableListAdapter adapter;
	ExpandableListView elv;
	private ProgressBar pbLoad;
	/**
	 * Set in onContextItemSelected from the long-pressed position; NChild is -1 when a chapter row
	 * was pressed.
	 */
	int NGroup, NChild;
	ExpandableListView.ExpandableListContextMenuInfo elCmi;
	SimpleDateFormat df = new SimpleDateFormat("dd.MM.y", Locale.getDefault());
	/**
	 * Group rows for the adapter, one map per chapter with key "z". The adapter keeps this list
	 * object, so it is cleared and refilled in place rather than replaced.
	 */
	ArrayList<Map<String, Object>> chapters = new ArrayList<Map<String, Object>>();

	/**
	 * One list of child maps per chapter, in the same order as chapters, with keys z, d, com, dOst
	 * and dOst2.
	 */
	ArrayList<ArrayList<Map<String, Object>>> pers = new ArrayList<ArrayList<Map<String, Object>>>();
	private OnUrovenClickListener mListener;

	/**
	 * itemId is the menu item id; ng and nc are group and child positions, or -1 where they don't
	 * apply.
	 */
	public interface OnUrovenClickListener {
		public void onUrovenClick(int itemId, int ng, int nc);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// Retaining the instance keeps chapters and pers across activity re-creation, while
		// onCreateView still builds fresh views and a new adapter.
		setRetainInstance(true);
		setHasOptionsMenu(true);
		try {
			// The host activity must implement the interface; otherwise the ClassCastException is
			// rethrown with a clearer message.
			mListener = (OnUrovenClickListener) getActivity();
		} catch (ClassCastException e) {
			throw new ClassCastException(getActivity().toString()
					+ " must implement OnUrovenClickListener");
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.frag_nalet, container, false);
		elv = (ExpandableListView) v.findViewById(R.id.elv);
		pbLoad = (ProgressBar) v.findViewById(R.id.pbLoad);

		// The key arrays map group "z" to text1 and child "z", "d" and "com" to the three text
		// views, but both row methods are overridden below to add options-driven styling.
		adapter = new SimpleExpandableListAdapter(getActivity(), chapters,
				android.R.layout.simple_expandable_list_item_1,
				new String[] { "z" }, new int[] { android.R.id.text1 }, pers,
				R.layout.item_per, new String[] { "z", "d", "com" },
				new int[] { R.id.tvZag, R.id.tvData, R.id.tvCom }) {

			@Override
			public View getGroupView(int groupPos, boolean isExpanded,
					View v, ViewGroup parent) {
				if (v == null) {
					LayoutInflater inflater = (LayoutInflater) getActivity()
							.getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
					v = inflater
							.inflate(android.R.layout.simple_expandable_list_item_1, parent, false);
				}

				TextView tvZag = (TextView) v.findViewById(android.R.id.text1);
				tvZag.setText(chapters.get(groupPos).get("z").toString());

				// Colour and size are read from Options on every bind, so changed settings show
				// once rows are redrawn. The defaults are white and 18.
				tvZag.setTextColor(RenleRia.Options.getInt("color_Uroven_Font_Group", Color.WHITE));
				tvZag.setTextSize(RenleRia.Options.getInt("size_Uroven_Font_Group",18));

				return v;
			}

			@Override
			public View getChildView(int groupPosition, int childPosition,
					boolean isLastChild, View v, ViewGroup parent) {
				if (v == null) {
					LayoutInflater inflater = (LayoutInflater) getActivity()
							.getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
					v = inflater.inflate(R.layout.item_per, parent, false);
				}
				// While the shared list is empty, the row view is returned without being filled.
				// sPers is indexed with the same positions as pers, so the two must stay aligned;
				// put_Data_in_Adapter keeps them aligned.
				if (RenleRia.sPers.size() >= 1) {

					TextView tvZag = (TextView) v.findViewById(R.id.tvZag);
					TextView tvData = (TextView) v.findViewById(R.id.tvData);
					TextView tvCom = (TextView) v.findViewById(R.id.tvCom);

					Map<String, Object> m = pers.get(groupPosition).get(
							childPosition);
					tvZag.setText(m.get("z").toString());
					tvZag.setTextColor(RenleRia.sPers.get(groupPosition)
							.get(childPosition).z_Color);

					tvData.setText(m.get("d").toString());
					tvCom.setText(m.get("com").toString());

					// Both values were stored as boxed Long in put_Data_in_Adapter. dOst2 is 0
					// unless the double period was computed.
					long dOst = (Long) m.get("dOst");
					long dOst2 = (Long) m.get("dOst2");

					// Each later check overrides the earlier ones. With a1=30 and a2=15: dOst 40
					// keeps the Ok colour, 20 gives al1, 10 gives al2, -3 gives Out (dOst2 stays 0
					// when no double period), and a negative dOst2 gives 2Out.
					int color = RenleRia.Options.getInt("color_Uroven_Ok", Color.parseColor("#8000C000"));

					if (dOst > RenleRia.sPers.get(groupPosition)
							.get(childPosition).a2
							&& dOst <= RenleRia.sPers.get(groupPosition)
									.get(childPosition).a1)
						color = RenleRia.Options.getInt("color_Uroven_al1", Color.parseColor("#8000C0C0"));

					if (dOst >= 0
							&& dOst <= RenleRia.sPers.get(groupPosition)
									.get(childPosition).a2)
						color = RenleRia.Options.getInt("color_Uroven_al2", Color.parseColor("#800000C0"));

					if (dOst < 0 && dOst2 >= 0)
						color = RenleRia.Options.getInt("color_Uroven_Out", Color.parseColor("#80C00000"));
					if (dOst2 < 0)
						color = RenleRia.Options.getInt("color_Uroven_2Out", Color.parseColor("#80C000C0"));

					tvZag.setBackgroundColor(color);
					tvData.setBackgroundColor(color);
					tvCom.setBackgroundColor(color);

				}
				return v;
			}
		};

		elv.setAdapter(adapter);
		elv.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
			@Override
			public boolean onChildClick(ExpandableListView exLV, View view,
					int groupPos, int childPos, long id) {
				// A short tap only shows a hint that long-pressing edits the break; returning
				// false leaves the click unconsumed.
				Toast.makeText(
						exLV.getContext(),
						"Редактировать перерыв - длинное нажатие!",
						Toast.LENGTH_SHORT).show();
				return false;
			}
		});

		// Long presses on rows open the menus built in onCreateContextMenu.
		registerForContextMenu(elv);
		return v;
	}

	@Override
	public void onResume() {
		super.onResume();
		// With no data loaded yet, the activity is asked to load it. Otherwise the lists are
		// rebuilt, so a class or colour set in Options shows on return.
		if (RenleRia.sPers.size() > 0) {
			if (pbLoad.getVisibility() == View.VISIBLE) {
				showProgressBar(false);
			}
			put_Data_in_Adapter();
		} else
			((RenleRia) getActivity()).startLoad();
		// Every chapter starts collapsed each time the fragment resumes.
		collapseChapters();
		getActivity().setTitle(
				getString(R.string.menu_uroven) + " - " + df.format(Calendar.getInstance().getTime()));
	}

	

	@Override
	public void onDetach() {
		super.onDetach();
		// Dropped so the fragment holds no reference to a detached activity.
		mListener = null;
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		inflater.inflate(R.menu.f_uroven, menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) { // обработчик нажатия
															// пунктов меню
		boolean result = false;
		switch (item.getItemId()) {
		case R.id.menu_item_new_chapter:
			// Group -1 because a new chapter is appended at the end in setName_Chapter.
			frag_Dialog_NameChapter.initNameChapter(R.id.menu_item_new_chapter, -1);
			new frag_Dialog_NameChapter().show(getFragmentManager(), "frag_Dialog_NameChapter");
			break;
		case R.id.menu_item_collapse_chapters: // свернуть все разделы
			collapseChapters();
			break;
		case R.id.menu_item_flybook:
			// Passed to the activity with no group or child.
			mListener.onUrovenClick(R.id.menu_item_flybook, -1, -1);
			break;
		default:
			result = super.onOptionsItemSelected(item);
		}

		return result;
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v,
			ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		// A long press on a break inflates the break menu; anything else inflates the chapter
		// menu.
		elCmi = (ExpandableListView.ExpandableListContextMenuInfo) menuInfo; // инициализируем
															// данные списка по
															// которым
															// осуществляется
															// долгое нажатие
		if (ExpandableListView.getPackedPositionType(elCmi.packedPosition) == ExpandableListView.PACKED_POSITION_TYPE_CHILD) {
			getActivity().getMenuInflater().inflate(R.menu.long_tap_per, menu);
		} else {
			getActivity().getMenuInflater().inflate(R.menu.long_tap_chapter,
					menu);
		}

	}

	public boolean onContextItemSelected(MenuItem item) {
		boolean idReturn = false;
		// The menu info is read again from the selected item, so the positions match the row the
		// menu was opened for.
		elCmi = (ExpandableListView.ExpandableListContextMenuInfo) item.getMenuInfo();
		if (ExpandableListView.getPackedPositionType(elCmi.packedPosition) == ExpandableListView.PACKED_POSITION_TYPE_CHILD) {
			NGroup = ExpandableListView.getPackedPositionGroup(elCmi.packedPosition);
			NChild = ExpandableListView.getPackedPositionChild(elCmi.packedPosition);
		} else {
			NGroup = ExpandableListView.getPackedPositionGroup(elCmi.packedPosition);
			NChild = -1;
		}
		// Current time, used by the today and yesterday actions below.
		Calendar calNow = Calendar.getInstance();
		switch (item.getItemId()) {
		case R.id.menu_item_add_per:
			mListener.onUrovenClick(R.id.menu_item_add_per, NGroup, -1);
			idReturn = true;
			break;
		case R.id.menu_item_ins_chapter:
			frag_Dialog_NameChapter.initNameChapter(R.id.menu_item_ins_chapter, NGroup);
			new frag_Dialog_NameChapter().show(getFragmentManager(), "frag_Dialog_NameChapter");
			break;
		case R.id.menu_item_rename_chapter:
			frag_Dialog_NameChapter.initNameChapter(R.id.menu_item_rename_chapter, NGroup);
			new frag_Dialog_NameChapter().show(getFragmentManager(), "frag_Dialog_NameChapter");
			break;
		case R.id.menu_item_del_chapter:
			// At least one chapter is always kept.
			if (RenleRia.sPers.size() < 2) {
				Toast.makeText(
						getActivity(),
						"Остался 1 раздел, удаление невозможно!",
						Toast.LENGTH_LONG).show();
			} else {
				// Both lists are removed at the same index so chapter names and break lists stay
				// paired.
				RenleRia.sPers.remove(NGroup);
				RenleRia.sChapters.remove(NGroup);
				put_Data_in_Adapter();
				RenleRia.needSave = true;
			}
			break;
		case R.id.menu_item_up_chapter:
			if (NGroup < 1) {
				Toast.makeText(
						getActivity(),
						"Это первый раздел, поднять его выше невозможно!",
						Toast.LENGTH_LONG).show();
			} else {
				// Moves up without a temporary: for [A,B,C] with NGroup=2, adding C at 1 gives
				// [A,C,B,C], and removing index 3 gives [A,C,B].
				RenleRia.sPers.add(NGroup - 1, RenleRia.sPers.get(NGroup));
				RenleRia.sPers.remove(NGroup + 1);
				RenleRia.sChapters.add(NGroup - 1, RenleRia.sChapters.get(NGroup));
				RenleRia.sChapters.remove(NGroup + 1);
				put_Data_in_Adapter();
				RenleRia.needSave = true;
			}
			break;
		case R.id.menu_item_down_chapter:
			// The last index, size-1, cannot move down. For size 3, only NGroup 0 and 1 pass.
			if (NGroup > RenleRia.sPers.size() - 2) {
				Toast.makeText(
						getActivity(),
						"Это крайний раздел, опустить его ниже невозможно!",
						Toast.LENGTH_LONG).show();
			} else {
				// Moves down: for [A,B,C] with NGroup=0, adding B at 0 gives [B,A,B,C], and
				// removing index 2 gives [B,A,C].
				RenleRia.sPers.add(NGroup, RenleRia.sPers.get(NGroup + 1));
				RenleRia.sPers.remove(NGroup + 2);
				RenleRia.sChapters.add(NGroup, RenleRia.sChapters
						.get(NGroup + 1));
				RenleRia.sChapters.remove(NGroup + 2);
				put_Data_in_Adapter();
				RenleRia.needSave = true;
			}
			break;
		case R.id.menu_item_today_per:
			setDate_Per(calNow.get(Calendar.YEAR), calNow.get(Calendar.MONTH),
					calNow.get(Calendar.DAY_OF_MONTH), NGroup, NChild);
			break;
		case R.id.menu_item_yesterday_per:
			// Calendar.add rolls over month and year, so the first of a month gives the last day
			// of the previous one.
			calNow.add(Calendar.DAY_OF_MONTH, -1);
			setDate_Per(calNow.get(Calendar.YEAR), calNow.get(Calendar.MONTH),
					calNow.get(Calendar.DAY_OF_MONTH), NGroup, NChild);
			break;
		case R.id.menu_item_set_day:
			// The dialog starts from the break's current date.
			frag_Dialog_Date.setData(R.id.menu_item_set_day, NGroup, NChild, RenleRia.sPers.get(NGroup).get(NChild).calendar);
			new frag_Dialog_Date().show(getFragmentManager(), "frag_Dialog_Date");
			break;
		case R.id.menu_item_edit_per:
			mListener.onUrovenClick(R.id.menu_item_edit_per, NGroup, NChild);
			break;
		case R.id.menu_item_klon_per:
			// Each field is copied into a new PER. The calendar is copied by time value, so the
			// clone gets its own Calendar instead of sharing the original's.
			PER per = new PER();
			per.Name = RenleRia.sPers.get(NGroup).get(NChild).Name + " [клон]";
			per.calendar.setTime(RenleRia.sPers.get(NGroup).get(NChild).calendar.getTime());
			per.Comm = RenleRia.sPers.get(NGroup).get(NChild).Comm;
			per.PodPer = RenleRia.sPers.get(NGroup).get(NChild).PodPer;
			per.i1 = RenleRia.sPers.get(NGroup).get(NChild).i1;
			per.i2 = RenleRia.sPers.get(NGroup).get(NChild).i2;
			per.i3 = RenleRia.sPers.get(NGroup).get(NChild).i3;
			per.a1 = RenleRia.sPers.get(NGroup).get(NChild).a1;
			per.a2 = RenleRia.sPers.get(NGroup).get(NChild).a2;
			per.z_Color = RenleRia.sPers.get(NGroup).get(NChild).z_Color;
			per.Check2Per = RenleRia.sPers.get(NGroup).get(NChild).Check2Per;
			// Inserted at NChild, so the clone appears above the original, which shifts down by
			// one.
			RenleRia.sPers.get(NGroup).add(NChild, per);
			put_Data_in_Adapter();
			RenleRia.needSave = true;
			break;
		case R.id.menu_item_ins_per:
			mListener.onUrovenClick(R.id.menu_item_ins_per, NGroup, NChild);
			break;
		case R.id.menu_item_replace_per:
			frag_Dialog_ReplacePer.initReplace(NGroup, NChild);
			new frag_Dialog_ReplacePer().show(getFragmentManager(), "frag_Dialog_ReplacePer");
			break;
		case R.id.menu_item_del_per:
			// At least one break is always kept in each chapter.
			if (RenleRia.sPers.get(NGroup).size() < 2) {
				Toast.makeText(getActivity(),
						"Остался 1 перерыв в этом разделе,\nудаление невозможно!",
						Toast.LENGTH_LONG).show();
			} else {
				RenleRia.sPers.get(NGroup).remove(NChild);
				put_Data_in_Adapter();
				RenleRia.needSave = true;
			}
			break;
		case R.id.menu_item_up_per:
			if (NChild < 1) {
				Toast.makeText(getActivity(),
						"Это первый перерыв в разделе,\nподнять его выше невозможно!",
						Toast.LENGTH_LONG).show();
			} else {
				// Same insert-then-remove swap as for chapters, applied within one chapter.
				RenleRia.sPers.get(NGroup).add(NChild - 1,
						RenleRia.sPers.get(NGroup).get(NChild));
				RenleRia.sPers.get(NGroup).remove(NChild + 1);
				put_Data_in_Adapter();
				RenleRia.needSave = true;
			}
			break;
		case R.id.menu_item_down_per:
			if (NChild > RenleRia.sPers.get(NGroup).size() - 2) {
				Toast.makeText(getActivity(),
						"Это крайний перерыв в разделе,\nопустить его ниже невозможно!",
						Toast.LENGTH_LONG).show();
			} else {
				RenleRia.sPers.get(NGroup).add(NChild,
						RenleRia.sPers.get(NGroup).get(NChild + 1));
				RenleRia.sPers.get(NGroup).remove(NChild + 2);
				put_Data_in_Adapter();
				RenleRia.needSave = true;
			}
			break;
		}
		return idReturn;
	}

	/**
	 * Collapses every group; before onCreateView the adapter is null and nothing happens.
	 */
	private void collapseChapters() {
		if (adapter != null) {
			int count = adapter.getGroupCount();
			for (int i = 0; i < count; i++) {
				elv.collapseGroup(i);
			}
		}
	}

	public void showProgressBar(boolean show) {
		// Null before onCreateView, so calls made earlier are ignored.
		if (pbLoad != null) {
			if (show) {
				pbLoad.setVisibility(View.VISIBLE);
			} else
				pbLoad.setVisibility(View.INVISIBLE);
		}

	}

	/**
	 * m is zero-based as from Calendar.MONTH. set changes only the date fields and keeps the time
	 * of day. The break's PodPer holds names separated by "¤". Any break, in any chapter, whose
	 * name matches one of those names and whose calendar is earlier than the new date is given the
	 * same date recursively. That in turn reaches the matching break's own PodPer names.
	 */
	public void setDate_Per(int y, int m, int d, int ng, int nc) {
		RenleRia.sPers.get(ng).get(nc).calendar.set(y, m, d);
		if (RenleRia.sPers.get(ng).get(nc).PodPer.length() > 0) {
			String[] stSplit = RenleRia.sPers.get(ng).get(nc).PodPer.split("¤");
			for (String st : stSplit) {
				for (int i = 0; i < RenleRia.sPers.size(); i++)
					for (int j = 0; j < RenleRia.sPers.get(i).size(); j++)
						if (st.trim().equals(RenleRia.sPers.get(i).get(j).Name)
								&& RenleRia.sPers.get(ng).get(nc).calendar
										.compareTo(RenleRia.sPers.get(i).get(j).calendar) > 0) {
							setDate_Per(y, m, d, i, j);
						}
			}
		}
		put_Data_in_Adapter();
		RenleRia.needSave = true;
	}

	/**
	 * id selects the action. Appending and inserting both add the chapter name and its own break
	 * list with one default break, keeping sChapters and sPers the same length. Rename only
	 * replaces the name at ng.
	 */
	public void setName_Chapter(int id, int ng, String name) {
		switch (id) {
		case R.id.menu_item_new_chapter:
			RenleRia.sChapters.add(name);
			// Index of the chapter just appended, which is also the index of its new break list.
			int i = RenleRia.sChapters.size() - 1;
			RenleRia.sPers.add(new ArrayList<PER>());
			RenleRia.sPers.get(i).add(new PER());
			RenleRia.sPers.get(i).get(0).Name = "Название перерыва";
			RenleRia.sPers.get(i).get(0).Comm = "Комментарий к перерыву";
			// Periods in months for classes 1 to 3, picked in put_Data_in_Adapter by the class
			// option.
			RenleRia.sPers.get(i).get(0).i1 = 12;
			RenleRia.sPers.get(i).get(0).i2 = 6.0;
			RenleRia.sPers.get(i).get(0).i3 = 3.0;
			RenleRia.sPers.get(i).get(0).z_Color = Color.WHITE;
			// Day thresholds used by getChildView: at most a1 days left gives al1, and at most a2
			// gives al2.
			RenleRia.sPers.get(i).get(0).a1 = 30;
			RenleRia.sPers.get(i).get(0).a2 = 15;
			break;
		case R.id.menu_item_ins_chapter:
			RenleRia.sChapters.add(ng, name);
			RenleRia.sPers.add(ng, new ArrayList<PER>());
			RenleRia.sPers.get(ng).add(new PER());
			RenleRia.sPers.get(ng).get(0).Name = "Название перерыва";
			RenleRia.sPers.get(ng).get(0).Comm = "Комментарий к перерыву";
			RenleRia.sPers.get(ng).get(0).i1 = 12;
			RenleRia.sPers.get(ng).get(0).i2 = 6.0;
			RenleRia.sPers.get(ng).get(0).i3 = 3.0;
			RenleRia.sPers.get(ng).get(0).z_Color = Color.WHITE;
			RenleRia.sPers.get(ng).get(0).a1 = 30;
			RenleRia.sPers.get(ng).get(0).a2 = 15;
			break;
		case R.id.menu_item_rename_chapter:
			RenleRia.sChapters.set(ng, name);
			break;
		}
		put_Data_in_Adapter();
		RenleRia.needSave = true;
	}

	/**
	 * Appends the break at the end of chapter kuda, then removes it from its old place. Adding
	 * first keeps the reference. When kuda equals ng, [A,B,C] with nc=0 becomes [A,B,C,A] and then
	 * [B,C,A].
	 */
	public void replace_Per(int kuda, int ng, int nc) {
		RenleRia.sPers.get(kuda).add(RenleRia.sPers.get(ng).get(nc));
		RenleRia.sPers.get(ng).remove(nc);
		put_Data_in_Adapter();
		RenleRia.needSave = true;
	}

	/**
	 * Rebuilds both adapter lists from the shared data and refreshes the list. For each break it
	 * computes the end date, the days left (dOst) and, if set, a double-period result (dOst2).
	 */
	public void put_Data_in_Adapter() {
		if (adapter != null) {
			chapters.clear();
			pers.clear();
			// The option is stored zero-based, so "0" to "2" give klass 1 to 3; any other value
			// falls back to i1. A non-numeric string makes Integer.valueOf throw
			// NumberFormatException.
			int klass = Integer.valueOf(RenleRia.Options.getString("lp_uroven_klass", "0"))+1;
				
		for (int i = 0; i < RenleRia.sChapters.size(); i++) {
			Map<String, Object> hm = new HashMap<String, Object>();
			hm.put("z", RenleRia.sChapters.get(i));
			chapters.add(hm);
			ArrayList<Map<String, Object>> tmp_pers = new ArrayList<Map<String, Object>>();
			for (int j = 0; j < RenleRia.sPers.get(i).size(); j++) {
				// Length of the break period in months for the chosen class.
				double iMec = RenleRia.sPers.get(i).get(j).i1;
				if (klass == 2)
					iMec = RenleRia.sPers.get(i).get(j).i2;
				if (klass == 3)
					iMec = RenleRia.sPers.get(i).get(j).i3;

				// Starts as now, then is overwritten with the start date before the months are
				// added.
				Calendar cEnd = Calendar.getInstance();
				Calendar cNow = Calendar.getInstance();
				cNow.set(Calendar.HOUR_OF_DAY, 0);
				cNow.set(Calendar.MINUTE, 0);
				cNow.set(Calendar.SECOND, 0);
				cNow.set(Calendar.MILLISECOND, 0);
				cEnd.setTime(RenleRia.sPers.get(i).get(j).calendar.getTime());
				// The cast keeps the whole months; the fractional part is added as days next.
				cEnd.add(Calendar.MONTH, (int) iMec);
				// Fractional months become days at 30 per month: 6.5 gives 6 months plus 15 days,
				// and 12 gives exactly 12 months. The cast truncates, so only whole days are
				// added; the small margin keeps 6.1 at 3 days despite floating error.
				cEnd.add(Calendar.DAY_OF_MONTH, (int) (30.0 * (iMec - (int) iMec) + 1e-9));
				// cNow is today at midnight, and the division rounds down, so any time of yesterday
				// counts as -1. 0 means the period ends today, and negative values mean it has
				// already run out.
				long dOst = (long) Math.floor((cEnd.getTimeInMillis() - cNow.getTimeInMillis()) / 86400000.0);
				Map<String, Object> hm1 = new HashMap<String, Object>();
				hm1.put(
						"z",
						RenleRia.sPers.get(i).get(j).Name);
				// For example, "01.01.24 - 01.07.24 (6.0мес.)" followed by a newline and one
				// status line. iMec prints as a double.
				String stDay = df.format(RenleRia.sPers.get(i).get(j).calendar.getTime()) + " - "
						+ df.format(cEnd.getTime()) + " ("
						+ iMec + "мес.)\n";
				// The five checks cover every value of dOst, so exactly one status line is
				// appended.
				if (dOst < -1)
					stDay = stDay + "Вышел - " + Math.abs(dOst) + "д. назад.";
				if (dOst == -1)
					stDay = stDay + "Вышел вчера.";
				if (dOst == 0)
					stDay = stDay + "Сегодня крайний день.";
				if (dOst == 1)
					stDay = stDay + "Завтра крайний день.";
				if (dOst > 1)
					stDay = stDay + "Выйдет через " + Math.abs(dOst) + "д.";
				// Stays 0 when no double period applies, so getChildView never picks the 2Out
				// colour in that case.
				long dOst2 = 0;
				// Computed only for breaks with Check2Per set whose single period has already
				// ended. The period is doubled and measured from the same start date, so 12 months
				// becomes 24.
				if (RenleRia.sPers.get(i).get(j).Check2Per && dOst<0) {
					iMec = iMec * 2.0;
					cEnd.setTime(RenleRia.sPers.get(i).get(j).calendar.getTime());
					cEnd.add(Calendar.MONTH, (int) iMec);
					cEnd.add(Calendar.DAY_OF_MONTH, (int) (30.0 * (iMec - (int) iMec) + 1e-9));
					dOst2 = (long) Math.floor((cEnd.getTimeInMillis() - cNow.getTimeInMillis()) / 86400000.0);
					stDay = stDay +
							"\nДвойной: " + df.format(RenleRia.sPers.get(i).get(j).calendar.getTime()) + " - "
							+ df.format(cEnd.getTime())+".\n";
					if (dOst2 < -1)
						stDay = stDay + "Вышел - " + Math.abs(dOst2) + "д. назад.";
					if (dOst2 == -1)
						stDay = stDay + "Вышел вчера.";
					if (dOst2 == 0)
						stDay = stDay + "Сегодня крайний день.";
					if (dOst2 == 1)
						stDay = stDay + "Завтра крайний день.";
					if (dOst2 > 1)
						stDay = stDay + "Выйдет через " + Math.abs(dOst2) + "д.";
				}
				
				hm1.put("d", stDay);
				hm1.put("com", RenleRia.sPers.get(i)
						.get(j).Comm);
				// Stored for getChildView, which picks the row colour from them.
				hm1.put("dOst", dOst);
				hm1.put("dOst2", dOst2);
				tmp_pers.add(hm1);
			}
			pers.add(tmp_pers);
		}
		// Redraws the list from the refilled maps and hides the loading indicator.
		adapter.notifyDataSetChanged();
		showProgressBar(false);
		}
	}
}
