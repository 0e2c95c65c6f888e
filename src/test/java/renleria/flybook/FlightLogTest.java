/*
 * Robolectric tests of the flight log screen. Each test writes records plus one chapter to the
 * default book path, starts RenleRia on it, and drives menus, context menus, dialogs and fragment
 * changes through Book helpers. Results are read back from the static lists RenleRia.sRecs and
 * RenleRia.sPers, from the list and statistics grid adapters, from the latest toast and from the
 * saved XML. The records are held newest first, which the rec index checks rely on. Several tests
 * recreate the activity to check that an open editor or statistics view survives a rotation.
 */
package renleria.flybook;

import static android.content.DialogInterface.BUTTON_NEGATIVE;
import static android.content.DialogInterface.BUTTON_NEUTRAL;
import static android.content.DialogInterface.BUTTON_POSITIVE;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.os.Environment;
import android.widget.AutoCompleteTextView;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.GridView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Map;

import renleria.base.Book;
import renleria.base.R;
import renleria.base.RenleRia;

@RunWith(RobolectricTestRunner.class)
public class FlightLogTest {

    /**
     * Two March and February months of records. Only the first record names each column and its
     * type; the later ones give bare values in the same order, so every record has an untyped, a
     * number and a time column.
     */
    static final String RECS =
            "<rec date=\"10.03.2020\"><g name=\"Описание\">Маршрут Ночь</g><g name=\"Полеты\" type=\"number\">2</g><g name=\"Время\" type=\"time\">1:10</g></rec>"
            + "<rec date=\"20.02.2020\"><g>Зона День</g><g>3</g><g>0:40</g></rec>"
            + "<rec date=\"05.02.2020\"><g>Маршрут День</g><g>1</g><g>0:30</g></rec>";
    /**
     * One chapter with a single break dated 01.01.2020, appended to every book these tests open.
     */
    static final String CHAPTER = "<chapter name=\"Общие\"><per name=\"Полет\"><date>01.01.2020</date></per></chapter>";

    /**
     * Path written by the latest open call, read back by the tests that save.
     */
    String path;

    RenleRia open(String recs) throws Exception {
        // Each open overwrites the same file, so a second open within a test starts again from the
        // given records.
        path = Book.write(new File(Environment.getExternalStorageDirectory(), "RenleRia/FlyBook.xml"), recs + CHAPTER);
        return Book.start(path);
    }


    static void recordMenu(RenleRia a, int id, int group, int child) {
        // Packs group and child into the expandable list position a long press would report, with
        // a null view and id 0.
        Book.contextItem(a, id, new ExpandableListView.ExpandableListContextMenuInfo(null,
                ExpandableListView.getPackedPositionForChild(group, child), 0));
    }

    /** Taps a column of the open record editor and types text into its dialog. */
    static void type(RenleRia a, int column, String text) {
        ((ListView) a.findViewById(R.id.lv_add_rec)).performItemClick(null, column, 0);
        // The column's edit dialog must be the current dialog; the text goes into its
        // AutoCompleteTextView and the positive button confirms it.
        AlertDialog d = Book.dialog();
        Book.find(d.getWindow().getDecorView(), AutoCompleteTextView.class).setText(text);
        Book.press(BUTTON_POSITIVE);
    }

    /**
     * Collects the first ten characters of each child's z text, which is its date, across all
     * groups in display order.
     */
    static String shown(RenleRia a) {
        ExpandableListAdapter list = ((ExpandableListView) a.findViewById(R.id.elv)).getExpandableListAdapter();
        StringBuilder sb = new StringBuilder();
        for (int g = 0; g < list.getGroupCount(); g++)
            for (int c = 0; c < list.getChildrenCount(g); c++)
                sb.append(((Map<?, ?>) list.getChild(g, c)).get("z").toString(), 0, 10).append(' ');
        return sb.toString().trim();
    }

    static String rec(int i) {
        // Formats the date as day.month.year and appends each column value after a bar; an empty
        // value leaves two bars together, as in 01.03.2020|||1:45.
        StringBuilder sb = new StringBuilder(new SimpleDateFormat("dd.MM.y").format(RenleRia.sRecs.get(i).calendar.getTime()));
        for (GRAFA g : RenleRia.sRecs.get(i).grafs) sb.append('|').append(g.value);
        return sb.toString();
    }

    static String stat(RenleRia a) {
        // Joins each grid item's z name and v total as name=total, in grid order.
        ListAdapter grid = ((GridView) a.findViewById(R.id.gv_stat_rez)).getAdapter();
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < grid.getCount(); i++) {
            Map<?, ?> m = (Map<?, ?>) grid.getItem(i);
            sb.append(m.get("z")).append('=').append(m.get("v")).append(' ');
        }
        return sb.toString().trim();
    }

    @Test
    public void newRecordsInBothTimeFormatsAreSortedInAndSaved() throws Exception {
        RenleRia a = open(RECS);
        // With lp_Time at 0, time is typed with a colon, as 1:30.
        RenleRia.Options.edit().putString("lp_Time", "0").commit();
        Book.menu(a, R.id.menu_item_new_rec);
        ((DatePicker) a.findViewById(R.id.dp_add_rec)).updateDate(2020, 1, 25);
        // DatePicker months count from zero, so the date just set is 25 February 2020; the three
        // columns are then typed in order.
        type(a, 0, "Круги");
        type(a, 1, "4");
        type(a, 2, "1:30");
        Book.menu(a, R.id.menu_item_write);
        // Index 1, because the new record sorts after 10.03 and before 20.02.
        assertEquals("25.02.2020|Круги|4|1:30", rec(1));

        // With lp_Time at 1, time is typed as bare digits: 145 is stored as 1:45.
        RenleRia.Options.edit().putString("lp_Time", "1").commit();
        Book.menu(a, R.id.menu_item_new_rec);
        ((DatePicker) a.findViewById(R.id.dp_add_rec)).updateDate(2020, 2, 1);
        type(a, 2, "145");
        Book.menu(a, R.id.menu_item_write);
        // Only the time column was typed, so the first two stay empty; 01.03 takes index 1 between
        // 10.03 and 25.02.
        assertEquals("01.03.2020|||1:45", rec(1));
        assertEquals("10.03.2020 01.03.2020 25.02.2020 20.02.2020 05.02.2020", shown(a));

        Book.menu(a, R.id.menu_item_save);
        Book.settle(a);
        String xml = Book.read(path);
        // The saved XML keeps newest first and writes both time entries in h:mm form.
        assertTrue(xml, xml.indexOf("01.03.2020") < xml.indexOf("25.02.2020") && xml.contains("1:45") && xml.contains("1:30"));
        // A completed save clears needSave.
        assertFalse(RenleRia.needSave);
    }

    @Test
    public void aRememberedDateStartsTheNextRecordAndTheWeekdayTapGivesToday() throws Exception {
        RenleRia a = open(RECS);
        // swp_last_Date makes the next new record start on the date of the last one written.
        RenleRia.Options.edit().putBoolean("swp_last_Date", true).commit();
        Book.menu(a, R.id.menu_item_new_rec);
        ((DatePicker) a.findViewById(R.id.dp_add_rec)).updateDate(2020, 1, 25);
        Book.menu(a, R.id.menu_item_write);
        Book.menu(a, R.id.menu_item_new_rec);
        DatePicker dp = (DatePicker) a.findViewById(R.id.dp_add_rec);
        assertEquals("25.1.2020", dp.getDayOfMonth() + "." + dp.getMonth() + "." + dp.getYear());
        dp.updateDate(2020, 2, 1);
        // Pausing and resuming must leave the picker on the date set just before.
        Book.controller.pause().resume();                              // leaving RenleRia and coming back
        assertEquals("1.2.2020", dp.getDayOfMonth() + "." + dp.getMonth() + "." + dp.getYear());
        // Clicking the weekday label puts the picker on today's date.
        a.findViewById(R.id.tv_add_rec_Week).performClick();
        java.util.Calendar now = java.util.Calendar.getInstance();
        assertEquals(now.get(java.util.Calendar.DAY_OF_MONTH) + "." + now.get(java.util.Calendar.MONTH) + "." + now.get(java.util.Calendar.YEAR),
                dp.getDayOfMonth() + "." + dp.getMonth() + "." + dp.getYear());
    }

    @Test
    public void aRecordWithoutADateTakesTodayAndIsSaved() throws Exception {
        // The 20.02 record loses its date attribute, so it takes today and, being newest, is
        // listed first.
        RenleRia a = open(RECS.replace("<rec date=\"20.02.2020\">", "<rec>"));
        String today = new SimpleDateFormat("dd.MM.yyyy").format(new java.util.Date());
        assertEquals(today + " 10.03.2020 05.02.2020", shown(a));
        Book.menu(a, R.id.menu_item_save);
        Book.settle(a);
        // Saving writes today's date into the record that had none.
        assertTrue(Book.read(path).contains("<rec date=\"" + today + "\">"));
    }

    @Test
    public void minutesOverFiftyNineAreRefused() throws Exception {
        RenleRia a = open(RECS);
        recordMenu(a, R.id.menu_item_change_rec, 0, 0);
        // Minutes of 75 are refused with a toast, and the later write keeps the old time 1:10.
        type(a, 2, "1:75");
        assertEquals("Количество минут в часе\nне может быть больше 59!", ShadowToast.getTextOfLatestToast());
        Book.menu(a, R.id.menu_item_write);
        assertEquals("10.03.2020|Маршрут Ночь|2|1:10", rec(0));
    }

    @Test
    public void editedRecordReplacesTheOldOneAndClosedBreakTakesItsDate() throws Exception {
        RenleRia a = open(RECS);
        // Group 1 is February and child 0 its newest record, 20.02.
        recordMenu(a, R.id.menu_item_change_rec, 1, 0);
        type(a, 1, "5");
        ((Spinner) a.findViewById(R.id.sp_add_rec_Per)).setSelection(1);
        // With the break spinner at entry 1, writing stamps the first chapter's first break with
        // the record's date; the edit replaces the record, so there are still three.
        Book.menu(a, R.id.menu_item_write);
        assertEquals(3, RenleRia.sRecs.size());
        assertEquals("20.02.2020|Зона День|5|0:40", rec(1));
        assertEquals("20.02.2020", new SimpleDateFormat("dd.MM.y").format(RenleRia.sPers.get(0).get(0).calendar.getTime()));
        assertTrue(RenleRia.needSave);
    }

    @Test
    public void closingAnEditorAsksOnlyWhenChanged() throws Exception {
        RenleRia a = open(RECS);
        recordMenu(a, R.id.menu_item_change_rec, 0, 0);
        type(a, 1, "9");
        Book.menu(a, R.id.menu_item_close);
        // Cancel leaves the editor open with its unsaved change.
        Book.press(BUTTON_NEGATIVE);               // Cancel: the editor stays
        assertTrue(a.findViewById(R.id.lv_add_rec) != null);
        a.onBackPressed();
        // No closes the editor without writing, so the old value 2 remains.
        Book.press(BUTTON_NEUTRAL);                // No: the change is dropped
        Book.waitFor(() -> a.findViewById(R.id.elv) != null);
        assertEquals("10.03.2020|Маршрут Ночь|2|1:10", rec(0));

        recordMenu(a, R.id.menu_item_change_rec, 0, 0);
        type(a, 1, "9");
        Book.menu(a, R.id.menu_item_write);
        recordMenu(a, R.id.menu_item_change_rec, 0, 0);
        Book.menu(a, R.id.menu_item_close);             // nothing changed: no question
        Book.waitFor(() -> a.findViewById(R.id.elv) != null);
        assertEquals("10.03.2020|Маршрут Ночь|9|1:10", rec(0));
    }

    @Test
    public void turningTheDeviceKeepsTheRecordEditor() throws Exception {
        RenleRia a = open(RECS);
        // Group 1, child 1 is the 05.02 record; its number column gets 8 before the activity is
        // recreated.
        recordMenu(a, R.id.menu_item_change_rec, 1, 1);
        type(a, 1, "8");
        // recreate rebuilds the activity as a rotation does; the new instance must still show the
        // editor with 8 and day 5.
        RenleRia b = Book.controller.recreate().get();
        Book.waitFor(() -> b.findViewById(R.id.lv_add_rec) != null);
        ListView lv = (ListView) b.findViewById(R.id.lv_add_rec);
        assertEquals("8", ((TextView) lv.getAdapter().getView(1, null, lv).findViewById(R.id.tvData)).getText().toString());
        assertEquals(5, ((DatePicker) b.findViewById(R.id.dp_add_rec)).getDayOfMonth());
        Book.menu(b, R.id.menu_item_write);
        assertEquals(3, RenleRia.sRecs.size());
        // Writing after recreation still replaces the same record, at index 2.
        assertEquals("05.02.2020|Маршрут День|8|0:30", rec(2));
        backLeavesTheFlightLog(b);
    }

    @Test
    public void deleteRemovesTheRecordButNotTheLast() throws Exception {
        RenleRia a = open(RECS);
        // Removes 05.02 and leaves the other two.
        recordMenu(a, R.id.menu_item_del_rec, 1, 1);
        assertEquals("10.03.2020 20.02.2020", shown(a));
        // The first of these deletes removes 10.03; the second finds one record left and is
        // refused.
        recordMenu(a, R.id.menu_item_del_rec, 0, 0);
        recordMenu(a, R.id.menu_item_del_rec, 0, 0);
        assertEquals("Осталась 1 запись, удаление невозможно!", ShadowToast.getTextOfLatestToast());
        assertEquals("20.02.2020", shown(a));
    }

    @Test
    public void filterShowsOnlyRecordsWithItsWords() throws Exception {
        RenleRia a = open(RECS);
        Book.menu(a, R.id.menu_item_select);
        AlertDialog d = Book.dialog();
        ((EditText) d.findViewById(R.id.mactv_select_and)).setText("Маршрут, День");
        // Words in the and field are split at commas and must all appear, so only the Маршрут День
        // record matches.
        Book.press(BUTTON_POSITIVE);
        assertEquals("05.02.2020", shown(a));

        Book.menu(a, R.id.menu_item_select);
        d = Book.dialog();
        ((EditText) d.findViewById(R.id.mactv_select_and)).setText("");
        ((EditText) d.findViewById(R.id.mactv_select_or)).setText("Ночь, Зона");
        // The or field keeps a record containing any of its words, here Ночь or Зона.
        Book.press(BUTTON_POSITIVE);
        assertEquals("10.03.2020 20.02.2020", shown(a));

        Book.menu(a, R.id.menu_item_select);
        // The neutral button clears the filter, so all three records show again.
        Book.press(BUTTON_NEUTRAL);
        assertEquals("10.03.2020 20.02.2020 05.02.2020", shown(a));
    }

    @Test
    public void statisticsSumTheMonthAndNarrowByWords() throws Exception {
        RenleRia a = open(RECS);
        ExpandableListView elv = (ExpandableListView) a.findViewById(R.id.elv);
        // A long press on a month header opens statistics for that month: 01.02 to 29.02, as 2020
        // is a leap year.
        elv.getOnItemLongClickListener().onItemLongClick(elv, null, 1, 0);   // the February header
        Book.waitFor(() -> a.findViewById(R.id.gv_stat_rez) != null);
        assertEquals("01.02.2020", ((TextView) a.findViewById(R.id.tv_stat_beg)).getText().toString());
        assertEquals("29.02.2020", ((TextView) a.findViewById(R.id.tv_stat_end)).getText().toString());
        // February sums 3+1 flights and 0:40+0:30 = 1:10; the untyped column gets no total.
        assertEquals("Полеты=4 Время=1:10", stat(a));

        ((EditText) a.findViewById(R.id.mactv_select_and)).setText("Зона");
        // With Зона in the and field only the 20.02 record counts: 3 and 0:40.
        Book.menu(a, R.id.menu_item_stat_stat);
        assertEquals("Полеты=3 Время=0:40", stat(a));

        a.findViewById(R.id.bt_and).performClick();
        Book.menu(a, R.id.menu_item_stat_stat);
        // The all-period item then counts every record: 2+3+1 = 6 and 1:10+0:40+0:30 = 2:20.
        Book.menu(a, R.id.menu_item_stat_all);
        assertEquals("Полеты=6 Время=2:20", stat(a));

        // Setting the end to 20.02 (month 1 is February) drops 10.03, leaving the February totals
        // 4 and 1:10.
        a.findViewById(R.id.tv_stat_end).performClick();
        android.app.DatePickerDialog dd = (android.app.DatePickerDialog) Book.dialog();
        dd.getDatePicker().updateDate(2020, 1, 20);
        Book.press(BUTTON_POSITIVE);
        assertEquals("20.02.2020", ((TextView) a.findViewById(R.id.tv_stat_end)).getText().toString());
        Book.menu(a, R.id.menu_item_stat_stat);
        assertEquals("Полеты=4 Время=1:10", stat(a));

        Book.menu(a, R.id.menu_item_stat_close);
        backLeavesTheFlightLog(a);
    }

    /** Back as a device does it: the back stack is popped first, which must leave the flight log showing. */
    static void backLeavesTheFlightLog(RenleRia a) {
        // Waits for the list, then requires an empty back stack so the pop below has nothing to
        // undo.
        Book.waitFor(() -> a.findViewById(R.id.elv) != null);
        assertEquals(0, a.getFragmentManager().getBackStackEntryCount());
        a.getFragmentManager().popBackStackImmediate();
        // f_nalet must still be added and the list present after that pop.
        assertTrue(a.f_nalet.isAdded() && a.findViewById(R.id.elv) != null);
    }

    @Test
    public void statisticsRoundNumberTotalsAsTheHeaderDoes() throws Exception {
        // Four number values 1.5+0.8+2.4+3.3 give 8.0, which must be shown as 8.
        RenleRia a = open("<rec date=\"10.03.2020\"><g name=\"Топливо\" type=\"number\">1.5</g></rec>"
                + "<rec date=\"11.03.2020\"><g>0.8</g></rec><rec date=\"12.03.2020\"><g>2.4</g></rec><rec date=\"13.03.2020\"><g>3.3</g></rec>");
        Book.menu(a, R.id.menu_item_stat);
        Book.menu(a, R.id.menu_item_stat_all);
        assertEquals("Топливо=8", stat(a));
    }

    @Test
    public void statisticsFromARecordAndTurningKeepIt() throws Exception {
        RenleRia a = open(RECS);
        // menu_item_year on the 10.03 record gives statistics from 01.01.2020 covering all three
        // records: 6 and 2:20.
        recordMenu(a, R.id.menu_item_year, 0, 0);
        Book.waitFor(() -> a.findViewById(R.id.gv_stat_rez) != null);
        assertEquals("Полеты=6 Время=2:20", stat(a));
        RenleRia b = Book.controller.recreate().get();
        Book.waitFor(() -> b.findViewById(R.id.gv_stat_rez) != null);
        assertEquals("01.01.2020", ((TextView) b.findViewById(R.id.tv_stat_beg)).getText().toString());
        assertEquals("Полеты=6 Время=2:20", stat(b));
        // One pop leaves the statistics; the flight log must then show with nothing left to pop.
        b.getFragmentManager().popBackStackImmediate();             // Back on the statistics
        backLeavesTheFlightLog(b);
    }

    @Test
    public void templateColumnsChangeInEveryRecordAndAreSaved() throws Exception {
        RenleRia a = open(RECS);
        Book.menu(a, R.id.menu_item_model);
        Book.menu(a, R.id.menu_item_grafa_new);
        AlertDialog d = Book.dialog();
        ((EditText) d.findViewById(R.id.et_grafa_name)).setText("Посадки");
        ((Spinner) d.findViewById(R.id.sp_type_grafa)).setSelection(1);
        // A new column named Посадки of type number (spinner entry 1) is appended as the fourth
        // column of every record.
        Book.press(BUTTON_POSITIVE);
        for (REC r : RenleRia.sRecs) {
            assertEquals(4, r.grafs.size());
            assertEquals("Посадки", r.grafs.get(3).name);
            assertEquals("number", r.grafs.get(3).type);
        }
        ListView lv = (ListView) a.findViewById(R.id.lv_model);
        // Moving position 3 up puts Посадки at index 2, both in the records and in the model list.
        Book.contextItem(a, R.id.menu_item_up_model, new android.widget.AdapterView.AdapterContextMenuInfo(null, 3, 0));
        assertEquals("Посадки", RenleRia.sRecs.get(2).grafs.get(2).name);
        assertEquals("Посадки", ((Map<?, ?>) lv.getAdapter().getItem(2)).get("z"));
        // Moving position 0 down swaps the first two columns; values move with them, so Маршрут
        // Ночь becomes the second value.
        Book.contextItem(a, R.id.menu_item_down_model, new android.widget.AdapterView.AdapterContextMenuInfo(null, 0, 0));
        assertEquals("Полеты", RenleRia.sRecs.get(1).grafs.get(0).name);
        assertEquals("Маршрут Ночь", RenleRia.sRecs.get(0).grafs.get(1).value);

        // Column 0 is now Полеты; renaming it to Заходы must show up in the saved XML on the first
        // record's value 2.
        Book.contextItem(a, R.id.menu_item_change_model, new android.widget.AdapterView.AdapterContextMenuInfo(null, 0, 0));
        d = Book.dialog();
        assertEquals("Полеты", ((EditText) d.findViewById(R.id.et_grafa_name)).getText().toString());
        ((EditText) d.findViewById(R.id.et_grafa_name)).setText("Заходы");
        Book.press(BUTTON_POSITIVE);
        Book.menu(a, R.id.menu_item_grafa_back);
        backLeavesTheFlightLog(a);
        Book.menu(a, R.id.menu_item_save);
        Book.settle(a);
        String xml = Book.read(path);
        assertTrue(xml, xml.contains("<g name=\"Заходы\" type=\"number\">2") && xml.contains("<g name=\"Посадки\" type=\"number\">"));
    }

    @Test
    public void theLastColumnIsNotDeleted() throws Exception {
        RenleRia a = open("<rec date=\"10.03.2020\"><g name=\"Описание\">А</g><g name=\"Полеты\" type=\"number\">2</g></rec>"
                + "<rec date=\"11.03.2020\"><g>Б</g><g>3</g></rec>");
        Book.menu(a, R.id.menu_item_model);
        // Deleting column 0 leaves Полеты alone; the second delete is refused with a toast because
        // one column remains.
        Book.contextItem(a, R.id.menu_item_del_model, new android.widget.AdapterView.AdapterContextMenuInfo(null, 0, 0));
        assertEquals("Полеты", RenleRia.sRecs.get(1).grafs.get(0).name);
        Book.contextItem(a, R.id.menu_item_del_model, new android.widget.AdapterView.AdapterContextMenuInfo(null, 0, 0));
        assertEquals("Осталась 1 графа, удаление невозможно", ShadowToast.getTextOfLatestToast());
        assertEquals(1, RenleRia.sRecs.get(0).grafs.size());
    }

    @Test
    public void quitQuestionYesSavesAndNoDiscards() throws Exception {
        RenleRia a = open(RECS);
        recordMenu(a, R.id.menu_item_del_rec, 0, 0);
        // After the deletion, back asks whether to save before leaving.
        a.onBackPressed();
        Book.press(BUTTON_NEUTRAL);                 // Cancel stays
        assertFalse(a.isFinishing());
        a.onBackPressed();
        // No finishes without saving, so the file still holds 10.03.2020.
        Book.press(BUTTON_NEGATIVE);                // No
        assertTrue(a.isFinishing());
        assertTrue(Book.read(path).contains("10.03.2020"));

        // Reopening rewrites the book with the deleted record restored before the Yes case.
        a = open(RECS);
        recordMenu(a, R.id.menu_item_del_rec, 0, 0);
        Book.menu(a, R.id.menu_item_exit);
        // Yes saves before finishing, so the deleted record is gone from the file.
        Book.press(BUTTON_POSITIVE);                // Yes
        Book.settle(a);
        assertTrue(a.isFinishing());
        assertFalse(Book.read(path).contains("10.03.2020"));
    }
}
