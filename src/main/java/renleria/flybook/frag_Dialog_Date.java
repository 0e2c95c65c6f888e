/*
 * A date picker dialog whose starting date and target come from static fields that setData fills
 * before the dialog is shown. onDateSet uses id to route the chosen date to the statistics start
 * or end calendar, refreshing f_stat, or to f_uroven.setDate_Per with chapter ng and item nc.
 */
package renleria.flybook;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.os.Bundle;
import android.widget.DatePicker;

import java.util.Calendar;

import renleria.base.RenleRia;
import renleria.base.R;

public class frag_Dialog_Date extends DialogFragment implements DatePickerDialog.OnDateSetListener
{

    static int day, month, year;
    static int id, ng, nc;
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState)
    {
        DatePickerDialog dialog = new DatePickerDialog(getActivity(), this, year, month, day);
        return dialog;
    }

    @Override
    public void onDateSet(DatePicker datePicker, int y, int m, int d)
    {
        // Skips the callback when the picker is not on screen.
        if ( !datePicker.isShown() )
            return;
        switch ( id )
        {
        case R.id.tv_stat_beg:
            frag_Stat.beg_Cal.set(y,  m,  d);
            ((RenleRia)getActivity()).f_stat.set_tvDates();
            ((RenleRia)getActivity()).f_stat.setWords();
            break;
        case  R.id.tv_stat_end:
            frag_Stat.end_Cal.set(y,  m,  d);
            ((RenleRia)getActivity()).f_stat.set_tvDates();
            ((RenleRia)getActivity()).f_stat.setWords();
            break;
        case R.id.menu_item_set_day:
            ((RenleRia)getActivity()).f_uroven.setDate_Per(y,  m,  d, ng, nc);
            break;
        }
    }

    /**
     * i picks the target in onDateSet. Day, month and year are copied from cal, with the month
     * 0-based as Calendar gives it.
     */
    public static void setData(int i, int NG, int NC, Calendar cal)
    {
        id = i;
        ng = NG;
        nc = NC;
        day = cal.get(Calendar.DAY_OF_MONTH);
        month = cal.get(Calendar.MONTH);
        year  = cal.get(Calendar.YEAR);
    }
}
