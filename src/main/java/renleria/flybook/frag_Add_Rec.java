/*
 * Edits one record, new or existing, in a static working copy rec that setRec builds before the
 * fragment resumes. Column names, types and colours come from record 0 of sRecs, and values from
 * the edited record, if there is one. onResume first applies the remembered date, then values
 * saved earlier by saveDataTo, then fills the DatePicker and the column list. Tapping a column
 * opens frag_Dialog_Text, whose result comes back through static setValueLv. Writing or closing
 * hands num and rec, or -1 and null, to the activity's listener. All editing state is static, so
 * it is shared by every instance.
 */
package renleria.flybook;

import android.app.AlertDialog;
import android.app.Fragment;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.DatePicker;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.Spinner;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;

import renleria.base.RenleRia;
import renleria.base.R;

public class frag_Add_Rec extends Fragment implements DatePicker.OnDateChangedListener
{
    /**
     * The hosting activity, cast in onActivityCreated. It receives the finished or discarded
     * record.
     */
    private OnAddRecClickListener mListener;

    //DatePicker
    DatePicker dp;
    //Текущая дата
    TextView tvWeek;
    /**
     * Position 0 holds the st_NeTreb entry. Later positions list every item name of sPers, chapter
     * by chapter.
     */
    Spinner sp_Per;

    /**
     * Weekday pattern chosen in onResume: the full name in landscape, the short form otherwise.
     */
    private SimpleDateFormat df_EE;

    /**
     * One map per column, with keys "z" (header) and "v" (value). Rebuilt in each onResume.
     */
    static ArrayList<Map<String, String>> grafsData;
    static SimpleAdapter adapter;

    /**
     * -1 means a new record. Otherwise this is the index in RenleRia.sRecs the edit replaces.
     */
    static int num;					//	Номер редактируемой записи
    /**
     * Working copy of the record. sRecs is untouched until the listener takes it.
     */
    static REC rec;
    /**
     * Index of the column last tapped. setValueLv writes the dialog's result there.
     */
    static int pos_lv;				//	Номер переданного элемента в списке
    /**
     * Set when the date changes. Cleared by setRec and by the Yes/No buttons, and restored from
     * the saved bundle.
     */
    public static boolean needSave = false;

    /**
     * State passed to setRec. onResume applies it once and then sets it to null.
     */
    Bundle bun;

    @Override
    public void onActivityCreated(Bundle savedInstanceState)
    {
        super.onActivityCreated(savedInstanceState);
        // Keeps this instance, and so its fields, across configuration changes.
        setRetainInstance(true);
        setHasOptionsMenu(true);
        try
        {
            mListener = (OnAddRecClickListener) getActivity();
        }
        catch ( ClassCastException e )
        {
            // Rethrown with a message naming the activity that lacks the interface.
            throw new ClassCastException(getActivity().toString() + " must implement OnAddRecClickListener");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {

        View v = inflater.inflate(R.layout.frag_add_rec, container, false);

        tvWeek = (TextView) v.findViewById(R.id.tv_add_rec_Week);
        tvWeek.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Resets the picker to today. Through the listener set in dp.init, a change of
                // date reaches onDateChanged.
                dp.updateDate(Calendar.getInstance().get(Calendar.YEAR), Calendar.getInstance().get(Calendar.MONTH), Calendar.getInstance().get(Calendar.DAY_OF_MONTH));
            }
        });
        sp_Per = (Spinner) v.findViewById(R.id.sp_add_rec_Per);

        ListView lv = (ListView) v.findViewById(R.id.lv_add_rec);
        grafsData = new ArrayList<Map<String, String>>();

        // getView reads the header, colour and value straight from rec.grafs, so the maps in
        // grafsData mainly set the item count.
        adapter = new SimpleAdapter(getActivity(), grafsData, R.layout.item_rec, new String[] {"z", "v"}, new int[] {R.id.tvZag, R.id.tvData})
        {
            @Override
            public View getView(int pos, View v, ViewGroup parent)
            {
                if ( v == null )
                {
                    LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

                    // With a non-null root, the inflater attaches the row to the new LinearLayout
                    // and returns that wrapper. findViewById still finds the row's views inside
                    // it.
                    v = inflater.inflate(R.layout.item_rec, new LinearLayout(getActivity()));
                }

                TextView tvZag = (TextView) v.findViewById(R.id.tvZag);
                tvZag.setText(rec.grafs.get(pos).name + " (" + rec.grafs.get(pos).type + ")");
                tvZag.setTextColor(rec.grafs.get(pos).color);

                TextView tvData = (TextView) v.findViewById(R.id.tvData);
                tvData.setText(rec.grafs.get(pos).value);

                return v;
            }
        };
        lv.setAdapter(adapter);

    lv.setOnItemClickListener(new AdapterView.OnItemClickListener()
    {
        @Override
        public void onItemClick(AdapterView<?> adapterView, View view, int pos, long id)
        {
            pos_lv = pos;
            String[] sList = null;
            // For text columns, the distinct values from the same column index in every record are
            // offered. The HashSet drops duplicates and gives no order. Other types pass a null
            // list.
            if ( rec.grafs.get(pos).type.contains("text") )
            {
                // Values already used in this column, offered as choices
                HashSet<String> hs = new HashSet<String>();
                for ( int i = 0; i < RenleRia.sRecs.size(); i++ )
                {
                    hs.add(RenleRia.sRecs.get(i).grafs.get(pos).value);
                }
                sList = hs.toArray(new String[hs.size()]);
            }
            // The dialog's static data must be set before it is shown.
            frag_Dialog_Text.setText(rec.grafs.get(pos).name + " (" + rec.grafs.get(pos).type + ")", rec.grafs.get(pos).value, sList);
            new frag_Dialog_Text().show(getFragmentManager(), "frag_Dialog_Text");
        }
    });

        dp = (DatePicker) v.findViewById(R.id.dp_add_rec);
        return v;
    }

    @Override
    public void onResume()
    {
        super.onResume();
        if ( getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE )
            df_EE = new SimpleDateFormat("EEEE", Locale.getDefault());
        else
            df_EE = new SimpleDateFormat("EE", Locale.getDefault());

        // Entry 0 means no checklist item. Names follow chapter order so that close_Per can match
        // them by text.
        ArrayAdapter<String> aSp = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_spinner_item);
        aSp.add(getString(R.string.st_NeTreb));
        for ( int i = 0; i < RenleRia.sPers.size(); i++ )
            for ( int j = 0; j < RenleRia.sPers.get(i).size(); j++ )
                aSp.add(RenleRia.sPers.get(i).get(j).Name);
        aSp.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        sp_Per.setAdapter(aSp);

        // With this option on, the remembered date replaces the date of the record being edited as
        // well as the date of a new one, until the user changes something in the editor.
        if ( RenleRia.Options.getBoolean("swp_last_Date", false) && !needSave )
            rec.calendar.setTimeInMillis(RenleRia.Options.getLong("last_Data", rec.calendar.getTimeInMillis()));

        // Runs after the remembered date, so a saved picker date wins. Keys missing from the
        // bundle fall back to today's date, or to an empty value.
        if ( bun != null && bun.size() > 0 )
        {
            rec.calendar.set(bun.getInt("Year", Calendar.getInstance().get(Calendar.YEAR)), bun.getInt("Month", Calendar.getInstance().get(Calendar.MONTH)),
                    bun.getInt("Day", Calendar.getInstance().get(Calendar.DAY_OF_MONTH)));
            for ( int i = 0; i < rec.grafs.size(); i++ )
            {
                rec.grafs.get(i).value = bun.getString("g" + i, "");
            }
            sp_Per.setSelection(bun.getInt("sp_Per", 0));
            needSave = bun.getBoolean("needSave");
        }

        // Shows rec's date and registers this fragment for later changes.
        dp.init(rec.calendar.get(Calendar.YEAR), rec.calendar.get(Calendar.MONTH), rec.calendar.get(Calendar.DAY_OF_MONTH), this);
        // Rebuilt on every resume, so the list matches rec after a restore.
        grafsData.clear();
        for ( int i = 0; i < rec.grafs.size(); i++ )
        {
            Map<String, String> m = new HashMap<String, String>();
            m.put("z", rec.grafs.get(i).name + " (" + rec.grafs.get(i).type + ")");
            m.put("v", rec.grafs.get(i).value);
            grafsData.add(m);
        }
        tvWeek.setText(df_EE.format(rec.calendar.getTime()));
        getActivity().setTitle(R.string.menu_add_rec);
        // Cleared so that later resumes don't re-apply old values over new edits.
        bun = null;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater)
    {

        // Hides the activity-wide items while the editor's own menu is added.
        if ( menu != null )
        {
            menu.findItem(R.id.menu_item_about).setVisible(false);
            menu.findItem(R.id.menu_item_exit).setVisible(false);
            menu.findItem(R.id.menu_item_opt).setVisible(false);
            menu.findItem(R.id.menu_item_save_load).setVisible(false);
        }
        inflater.inflate(R.menu.f_add_rec, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // Handle item selection
        switch ( item.getItemId() )
        {
        case R.id.menu_item_write:
            // When an item is chosen in the spinner, it gets the record's date before the record
            // is handed over.
            if ( sp_Per.getSelectedItemPosition() > 0 )
                close_Per();
            if ( RenleRia.Options.getBoolean("swp_last_Date", false) )
                RenleRia.Options.edit().putLong("last_Data", rec.calendar.getTimeInMillis()).apply();
            if ( mListener != null )
            {
                mListener.onAddRecClick(num, rec);
            }
            break;

        case R.id.menu_item_close:
            // Unsaved date changes trigger a prompt. Otherwise -1 and null report closing without
            // a record.
            if ( needSave )
            {
                show_Dialog_needSave();
            }
            else
            if ( mListener != null )
            {
                mListener.onAddRecClick(-1, null);
            }
            break;

        default:
            return super.onOptionsItemSelected(item);
        }
        return true;
    }

    @Override
    public void onDateChanged(DatePicker datePicker, int y, int m, int d)
    {
        // Only the date fields change, so the midnight time set in setRec stays.
        rec.calendar.set(y, m, d);
        tvWeek.setText(df_EE.format(rec.calendar.getTime()));
        needSave = true;
    }

    /**
     * Finds the chapter i and item j whose name matches the spinner text, and sends them with
     * rec's date to f_uroven.setDate_Per. The break ends only the inner loop, so scanning goes on
     * in the following chapters.
     */
    private void close_Per()
    {
        for ( int i = 0; i < RenleRia.sPers.size(); i++ )
            for ( int j = 0; j < RenleRia.sPers.get(i).size(); j++ )
            {
                if ( RenleRia.sPers.get(i).get(j).Name.equals(sp_Per.getSelectedItem().toString()) )
                {
                    ( (RenleRia) getActivity() ).f_uroven.setDate_Per(rec.calendar.get(Calendar.YEAR), rec.calendar.get(Calendar.MONTH), rec.calendar.get(Calendar.DAY_OF_MONTH), i, j);
                    break;
                }
            }
    }

    /**
     * Called with the text dialog's result. It stores the value in rec and then refreshes the
     * list, whose rows are drawn from rec.
     */
    public static void setValueLv(String s)
    {
        Map<String, String> m = new HashMap<String, String>();
        rec.grafs.get(pos_lv).value = s;
        m.put("z", rec.grafs.get(pos_lv).name + " (" + rec.grafs.get(pos_lv).type + ")");
        m.put("d", s);
        grafsData.set(pos_lv, m);
        adapter.notifyDataSetChanged();
    }

    /**
     * n is the record's index in sRecs, or -1 for a new record. A bundle's "num" overrides n. The
     * time is set to midnight. For example, n = -1 gives today's date at 00:00:00.000 and an empty
     * value in every column. Record 0 of sRecs must exist, because it supplies the column
     * definitions.
     */
    public void setRec(int n, Bundle b)
    {
        bun = b;
        num = b == null ? n : b.getInt("num", n);
        needSave = false;
        rec = new REC();
        if ( num > -1 )
            rec.calendar.setTime(RenleRia.sRecs.get(num).calendar.getTime());
        rec.calendar.set(Calendar.HOUR_OF_DAY, 0);
        rec.calendar.set(Calendar.MINUTE, 0);
        rec.calendar.set(Calendar.SECOND, 0);
        rec.calendar.set(Calendar.MILLISECOND, 0);

        for ( int i = 0; i < RenleRia.sRecs.get(0).grafs.size(); i++ )
        {
            rec.grafs.add(new GRAFA());
            rec.grafs.get(i).name = RenleRia.sRecs.get(0).grafs.get(i).name;
            rec.grafs.get(i).type = RenleRia.sRecs.get(0).grafs.get(i).type;
            rec.grafs.get(i).color = RenleRia.sRecs.get(0).grafs.get(i).color;
            rec.grafs.get(i).value = num < 0 ? "" : RenleRia.sRecs.get(num).grafs.get(i).value;
        }
    }

    /**
     * Uses the same keys that setRec and onResume read back. The date is taken from the picker,
     * and each value goes under "g" plus its column index.
     */
    public Bundle saveDataTo()
    {
        Bundle rez = new Bundle();
        rez.putInt("num", num);
        rez.putInt("Day", dp.getDayOfMonth());
        rez.putInt("Month", dp.getMonth());
        rez.putInt("Year", dp.getYear());
        rez.putBoolean("needSave", needSave);
        rez.putInt("sp_Per", sp_Per.getSelectedItemPosition());
        for ( int i = 0; i < rec.grafs.size(); i++ )
            rez.putString("g" + i, rec.grafs.get(i).value);

        return rez;
    }

    /**
     * Receives -1 and null when the editor closes without saving. Otherwise it gets the index from
     * setRec and the edited copy.
     */
    public interface OnAddRecClickListener
    {
        public void onAddRecClick(int num, REC rec);
    }

    /**
     * Yes hands over the record, after setting the chosen item's date. No discards it. Cancel
     * stays in the editor.
     */
    public void show_Dialog_needSave()
    {
        AlertDialog.Builder dialog = new AlertDialog.Builder(getActivity());
        dialog.setTitle(R.string.st_attention);

        dialog.setMessage("Перерыв был изменен! Сохранить изменения в Летную книжку? ");

        dialog.setIcon(android.R.drawable.ic_dialog_info);
        dialog.setPositiveButton(R.string.st_Yes, new DialogInterface.OnClickListener()
        {

            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                needSave = false;
                if ( sp_Per.getSelectedItemPosition() > 0 )
                    close_Per();
                if ( mListener != null )
                {
                    mListener.onAddRecClick(num, rec);
                }
            }
        });

        dialog.setNeutralButton(R.string.st_No, new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                needSave = false;
                if ( mListener != null )
                {
                    mListener.onAddRecClick(-1, null);
                }
            }
        });

        dialog.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                dialog.dismiss();
            }
        });
        // Back and outside touches don't dismiss it, so one of the three buttons must be pressed.
        dialog.setCancelable(false);
        AlertDialog dlg = dialog.create();
        dlg.show();
    }

}
