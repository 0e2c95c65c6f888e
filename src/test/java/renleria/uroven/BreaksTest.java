/*
 * Robolectric tests for RenleRia's list of breaks, which are grouped into chapters. Each test
 * writes a flight-book XML file through Book.write and starts the activity on it through
 * Book.start. It then drives context menus, dialogs and the break editor, and checks the static
 * RenleRia.sChapters and RenleRia.sPers lists, the text and colour of the list rows, and the
 * latest toast. Every date in the fixtures is set relative to today through daysAgo, so the
 * expected texts such as "in 10 days" hold on whatever day the tests run.
 */
package renleria.uroven;

import static android.content.DialogInterface.BUTTON_NEUTRAL;
import static android.content.DialogInterface.BUTTON_POSITIVE;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Environment;
import android.view.View;
import android.widget.EditText;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Calendar;

import renleria.base.Book;
import renleria.base.R;
import renleria.base.RenleRia;

@RunWith(RobolectricTestRunner.class)
public class BreaksTest {

    /**
     * One format is used both to write the date elements into the fixtures and to compare dates
     * read back, so the two sides always agree on the form, for example 09.05.2021.
     */
    static final SimpleDateFormat DF = new SimpleDateFormat("dd.MM.yyyy");

    /**
     * Subtracts the given number of days from today; a negative argument gives a future date, so
     * daysAgo(-10) is ten days ahead, the expected end date of a break.
     */
    static String daysAgo(int days) {
        Calendar c = Calendar.getInstance();
        c.add(Calendar.DAY_OF_MONTH, -days);
        return DF.format(c.getTime());
    }

    /**
     * Builds one break element. Only the name, the start date, i2, pod_per and per2 vary; i1, i3,
     * a1 and a2 are fixed. The tests treat i2 as the length in months: per("Полет", 5, 0.5, ...)
     * starts five days ago, and half a month counts as 15 days, so it ends ten days from today.
     */
    static String per(String name, int daysAgo, double i2, String podPer, boolean per2) {
        return "<per name=\"" + name + "\"><date>" + daysAgo(daysAgo) + "</date><i1>12.0</i1><i2>" + i2 + "</i2><i3>6.0</i3>"
                + "<pod_per>" + podPer + "</pod_per><per2>" + per2 + "</per2><a1>30</a1><a2>15</a2></per>";
    }

    /**
     * A pilot class and one flight record go ahead of every fixture's chapters.
     */
    static final String RECS = "<pilot_klass>1</pilot_klass><rec date=\"10.03.2020\"><g name=\"Описание\">Маршрут</g></rec>";

    /**
     * In the default fixture, chapter "Общие" holds four half-month breaks that started 5, 20, 40
     * and 80 days ago. Полет names Посадка as its sub-period, and Ночь has per2 false. Chapter
     * "Зона" holds Зона (started 1 day ago, 2 months) and Круг (5 days ago, 1 month).
     */
    RenleRia open() throws Exception {
        return open("<chapter name=\"Общие\">" + per("Полет", 5, 0.5, "Посадка", true) + per("Посадка", 20, 0.5, "", true)
                + per("Ночь", 40, 0.5, "", false) + per("Маршрут", 80, 0.5, "", true) + "</chapter>"
                + "<chapter name=\"Зона\">" + per("Зона", 1, 2.0, "", true) + per("Круг", 5, 1.0, "", true) + "</chapter>");
    }

    RenleRia open(String chapters) throws Exception {
        // Writes the file to RenleRia/FlyBook.xml under external storage; the returned path is
        // what Book.start opens.
        String path = Book.write(new File(Environment.getExternalStorageDirectory(), "RenleRia/FlyBook.xml"), RECS + chapters);
        // show_FlyBook is set to false and committed before the start, so the activity opens on
        // the list of breaks rather than on the flight log.
        android.preference.PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication())
                .edit().putBoolean("show_FlyBook", false).commit();
        return Book.start(path);
    }

    static ExpandableListAdapter list(RenleRia a) {
        // Groups of this adapter are chapters and children are breaks, as the group map's "z" key
        // and the row tests show.
        return ((ExpandableListView) a.findViewById(R.id.elv)).getExpandableListAdapter();
    }

    static View row(RenleRia a, int group, int child) {
        // Passing null as the old view makes the adapter build a new row from the current data, so
        // a row is checked right after each change without a layout pass.
        return list(a).getChildView(group, child, false, null, (ExpandableListView) a.findViewById(R.id.elv));
    }

    static String text(View row) {
        return ((TextView) row.findViewById(R.id.tvData)).getText().toString();
    }

    static int colour(View row) {
        // The state colour is read as the ColorDrawable behind the tvZag header of the row.
        return ((ColorDrawable) row.findViewById(R.id.tvZag).getBackground()).getColor();
    }

    /**
     * Each name is followed by a comma, so two breaks give "Зона,Круг," and an empty chapter gives
     * "".
     */
    static String names(int group) {
        StringBuilder sb = new StringBuilder();
        for (PER p : RenleRia.sPers.get(group)) sb.append(p.Name).append(',');
        return sb.toString();
    }

    static String date(int group, int child) {
        // Reads the break's start date from its calendar and formats it like the fixture dates, so
        // it can be compared with daysAgo.
        return DF.format(RenleRia.sPers.get(group).get(child).calendar.getTime());
    }

    /**
     * Chooses a context-menu item for a break as if it had been long-pressed. Only the packed
     * group and child position is filled in; the view is null and the id is 0.
     */
    static void breakMenu(RenleRia a, int id, int group, int child) {
        Book.contextItem(a, id, new ExpandableListView.ExpandableListContextMenuInfo(null,
                ExpandableListView.getPackedPositionForChild(group, child), 0));
    }

    /**
     * Does the same for a chapter header, with a packed group position.
     */
    static void chapterMenu(RenleRia a, int id, int group) {
        Book.contextItem(a, id, new ExpandableListView.ExpandableListContextMenuInfo(null,
                ExpandableListView.getPackedPositionForGroup(group), 0));
    }


    /**
     * Types the name into the first EditText of the open dialog and confirms it. It serves the
     * new, insert and rename chapter dialogs alike.
     */
    static void nameChapter(String name) {
        AlertDialog d = Book.dialog();
        Book.find(d.getWindow().getDecorView(), EditText.class).setText(name);
        Book.press(BUTTON_POSITIVE);
    }

    @Test
    public void listShowsEndDatesDaysLeftAndStateColours() throws Exception {
        RenleRia a = open();
        assertEquals("Общие", ((java.util.Map<?, ?>) list(a).getGroup(0)).get("z"));
        View polet = row(a, 0, 0);
        // Полет started 5 days ago and runs half a month (15 days), so it ends ten days from
        // today, and the row shows both dates and the length.
        assertEquals(daysAgo(5) + " - " + daysAgo(-10) + " (0.5мес.)\nВыйдет через 10д.", text(polet));
        assertEquals(Color.parseColor("#800000C0"), colour(polet));                  // al2
        // Посадка started 20 days ago, and 15 days after that is 5 days ago, so it reads as out
        // for 5 days; the message is passed so a failure shows the whole row text.
        assertTrue(text(row(a, 0, 1)), text(row(a, 0, 1)).contains("Вышел - 5д. назад.\nДвойной: "));
        assertEquals(Color.parseColor("#80C00000"), colour(row(a, 0, 1)));           // Out, double running
        assertEquals(Color.parseColor("#80C00000"), colour(row(a, 0, 2)));           // Out, no double
        assertEquals(Color.parseColor("#80C000C0"), colour(row(a, 0, 3)));           // 2Out
        assertEquals(Color.parseColor("#8000C000"), colour(row(a, 1, 0)));           // Ok
        assertEquals(Color.parseColor("#8000C0C0"), colour(row(a, 1, 1)));           // al1
    }

    @Test
    public void switchingToTheFlightLogAndBackIsRemembered() throws Exception {
        RenleRia a = open();
        Book.menu(a, R.id.menu_item_flybook);
        // The title begins with the app name once the flight log is shown, and the preference has
        // been switched to true.
        Book.waitFor(() -> a.getTitle().toString().startsWith("RenleRia"));
        assertTrue(RenleRia.Options.getBoolean("show_FlyBook", false));
        Book.menu(a, R.id.menu_item_uroven);
        Book.waitFor(() -> a.getTitle().toString().startsWith(a.getString(R.string.menu_uroven)));
        // After the activity is destroyed, Book.start(null) opens a new one without writing the
        // file again, so only the saved preference can bring back the level view.
        Book.controller.pause().stop().destroy();
        RenleRia b = Book.start(null);
        assertTrue(b.getTitle().toString().startsWith(b.getString(R.string.menu_uroven)));
    }

    @Test
    public void todayYesterdayAndSetDayPullTheSubPeriods() throws Exception {
        RenleRia a = open();
        // Setting Полет to yesterday also moves Посадка, its sub-period, while Ночь keeps its
        // date.
        breakMenu(a, R.id.menu_item_yesterday_per, 0, 0);
        assertEquals(daysAgo(1), date(0, 0));
        assertEquals(daysAgo(1), date(0, 1));                 // Посадка is named in PodPer
        assertEquals(daysAgo(40), date(0, 2));
        // Setting Посадка to today leaves Полет at yesterday, so the pull goes only from a break
        // to its sub-period; either change sets needSave.
        breakMenu(a, R.id.menu_item_today_per, 0, 1);
        assertEquals(daysAgo(0), date(0, 1));
        assertEquals(daysAgo(1), date(0, 0));
        assertTrue(RenleRia.needSave);

        breakMenu(a, R.id.menu_item_set_day, 1, 1);
        DatePickerDialog d = (DatePickerDialog) Book.dialog();
        // DatePicker months count from 0, so month 4 is May and the date reads 09.05.2021.
        d.getDatePicker().updateDate(2021, 4, 9);
        Book.press(BUTTON_POSITIVE);
        assertEquals("09.05.2021", date(1, 1));
    }

    @Test
    public void chaptersAreMadeRenamedMovedAndDeleted() throws Exception {
        RenleRia a = open();
        // A new chapter is appended at the end with one default break, "Название перерыва".
        Book.menu(a, R.id.menu_item_new_chapter);
        nameChapter("Новый");
        assertEquals("[Общие, Зона, Новый]", RenleRia.sChapters.toString());
        assertEquals("Название перерыва,", names(2));
        Book.menu(a, R.id.menu_item_new_chapter);
        nameChapter("");
        assertEquals("Невозможно создать раздел с пустым именем!", ShadowToast.getTextOfLatestToast());
        // Inserting at chapter 1 puts the new chapter before Зона; renaming chapter 0 then turns
        // Общие into Первый.
        chapterMenu(a, R.id.menu_item_ins_chapter, 1);
        nameChapter("Второй");
        chapterMenu(a, R.id.menu_item_rename_chapter, 0);
        nameChapter("Первый");
        assertEquals("[Первый, Второй, Зона, Новый]", RenleRia.sChapters.toString());
        chapterMenu(a, R.id.menu_item_up_chapter, 0);
        assertEquals("Это первый раздел, поднять его выше невозможно!", ShadowToast.getTextOfLatestToast());
        chapterMenu(a, R.id.menu_item_down_chapter, 3);
        assertEquals("Это крайний раздел, опустить его ниже невозможно!", ShadowToast.getTextOfLatestToast());
        // Moving chapter 0 down swaps Первый and Второй, and moving the last one up swaps Новый
        // and Зона. Зона keeps its breaks, which is what names(3) checks.
        chapterMenu(a, R.id.menu_item_down_chapter, 0);
        chapterMenu(a, R.id.menu_item_up_chapter, 3);
        assertEquals("[Второй, Первый, Новый, Зона]", RenleRia.sChapters.toString());
        assertEquals("Зона,Круг,", names(3));
        // Three deletions at index 0 remove Второй, Первый and Новый; the fourth is refused
        // because only Зона is left.
        for (int i = 0; i < 4; i++) chapterMenu(a, R.id.menu_item_del_chapter, 0);
        assertEquals("Остался 1 раздел, удаление невозможно!", ShadowToast.getTextOfLatestToast());
        assertEquals("[Зона]", RenleRia.sChapters.toString());
        assertEquals(1, RenleRia.sPers.size());
    }

    @Test
    public void breaksAreClonedMovedAndDeletedWithTheirRefusals() throws Exception {
        RenleRia a = open();
        // The clone takes the original's place with " [клон]" added to its name, and the original
        // moves down one.
        breakMenu(a, R.id.menu_item_klon_per, 1, 0);
        assertEquals("Зона [клон],Зона,Круг,", names(1));
        breakMenu(a, R.id.menu_item_up_per, 1, 0);
        assertEquals("Это первый перерыв в разделе,\nподнять его выше невозможно!", ShadowToast.getTextOfLatestToast());
        breakMenu(a, R.id.menu_item_down_per, 1, 2);
        assertEquals("Это крайний перерыв в разделе,\nопустить его ниже невозможно!", ShadowToast.getTextOfLatestToast());
        // The clone moves from 0 to 1, and then Круг moves up from 2 over it.
        breakMenu(a, R.id.menu_item_down_per, 1, 0);
        breakMenu(a, R.id.menu_item_up_per, 1, 2);
        assertEquals("Зона,Круг,Зона [клон],", names(1));

        breakMenu(a, R.id.menu_item_replace_per, 1, 1);
        AlertDialog d = Book.dialog();
        // Spinner entry 1 is the break's own chapter, so the move is refused; entry 0 moves Круг
        // to the end of Общие.
        Book.find(d.getWindow().getDecorView(), Spinner.class).setSelection(1);
        Book.press(BUTTON_POSITIVE);
        assertEquals("Перемещение перерыва в исходный раздел,\nдействие отменено!", ShadowToast.getTextOfLatestToast());
        breakMenu(a, R.id.menu_item_replace_per, 1, 1);
        d = Book.dialog();
        Book.find(d.getWindow().getDecorView(), Spinner.class).setSelection(0);
        Book.press(BUTTON_POSITIVE);
        assertEquals("Зона,Зона [клон],", names(1));
        assertEquals("Полет,Посадка,Ночь,Маршрут,Круг,", names(0));

        // Deleting the clone leaves Зона alone in its chapter, so both the later deletion and the
        // later move of it are refused.
        breakMenu(a, R.id.menu_item_del_per, 1, 1);
        breakMenu(a, R.id.menu_item_del_per, 1, 0);
        assertEquals("Остался 1 перерыв в этом разделе,\nудаление невозможно!", ShadowToast.getTextOfLatestToast());
        breakMenu(a, R.id.menu_item_replace_per, 1, 0);
        d = Book.dialog();
        Book.find(d.getWindow().getDecorView(), Spinner.class).setSelection(0);
        Book.press(BUTTON_POSITIVE);
        assertEquals("Остался 1 перерыв в этом разделе,\nперемещение невозможно!", ShadowToast.getTextOfLatestToast());
        assertEquals("Зона,", names(1));
    }

    /**
     * The editor's fields are looked up on the activity itself, by id.
     */
    static void field(RenleRia a, int id, String text) {
        ((EditText) a.findViewById(id)).setText(text);
    }

    @Test
    public void editorRenamesInPodPerAddsAndInsertsAndRefusesAnEmptyName() throws Exception {
        RenleRia a = open();
        breakMenu(a, R.id.menu_item_edit_per, 0, 1);
        assertEquals("Посадка", ((EditText) a.findViewById(R.id.et_per_Name)).getText().toString());
        field(a, R.id.et_per_Name, "");
        Book.menu(a, R.id.menu_per_write);
        assertEquals("Невозможно сохранить перерыв с пустым названием (именем)!", ShadowToast.getTextOfLatestToast());
        // A rename also changes the name in Полет's sub-period field, and the 2kl field sets i2 to
        // 3 months, while the start date is kept.
        field(a, R.id.et_per_Name, "Посадки");
        field(a, R.id.et_per_2kl, "3");
        Book.menu(a, R.id.menu_per_write);
        assertEquals("Полет,Посадки,Ночь,Маршрут,", names(0));
        assertEquals("Посадки", RenleRia.sPers.get(0).get(0).PodPer);
        assertEquals(3.0, RenleRia.sPers.get(0).get(1).i2, 0);
        assertEquals(daysAgo(20), date(0, 1));

        chapterMenu(a, R.id.menu_item_add_per, 1);
        field(a, R.id.et_per_Name, "Полигон");
        a.findViewById(R.id.bt_per_PodPer).performClick();
        AlertDialog d = Book.dialog();
        // The choice list holds every break across the chapters in order: Полет, Посадки, Ночь,
        // Маршрут, Зона, so position 4 is Зона.
        d.getListView().performItemClick(null, 4, 0);                  // "Зона"
        Book.press(BUTTON_POSITIVE);
        assertEquals("Зона", ((TextView) a.findViewById(R.id.bt_per_PodPer)).getText().toString());
        Book.menu(a, R.id.menu_per_write);
        assertEquals("Зона,Круг,Полигон,", names(1));
        assertEquals("Зона", RenleRia.sPers.get(1).get(2).PodPer);

        // Inserting at Круг opens the editor with an empty name and places the new break before
        // Круг. Полет's sub-period is left alone.
        breakMenu(a, R.id.menu_item_ins_per, 1, 1);
        assertEquals("", ((EditText) a.findViewById(R.id.et_per_Name)).getText().toString());
        field(a, R.id.et_per_Name, "Стрельба");
        Book.menu(a, R.id.menu_per_write);
        assertEquals("Зона,Стрельба,Круг,Полигон,", names(1));
        assertEquals("Посадки", RenleRia.sPers.get(0).get(0).PodPer);
    }

    @Test
    public void aNewBreakThatRanOutYesterdaySaysSo() throws Exception {
        RenleRia a = open();
        // The added break is appended after Зона and Круг, so it is child 2 of chapter 1.
        chapterMenu(a, R.id.menu_item_add_per, 1);
        field(a, R.id.et_per_Name, "Полигон");
        field(a, R.id.et_per_2kl, "0.5");
        Book.menu(a, R.id.menu_per_write);
        breakMenu(a, R.id.menu_item_set_day, 1, 2);
        Calendar c = Calendar.getInstance();
        c.add(Calendar.DAY_OF_MONTH, -16);                               // 15 days of half a month end yesterday
        ((DatePickerDialog) Book.dialog()).getDatePicker().updateDate(c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH));
        Book.press(BUTTON_POSITIVE);
        assertTrue(text(row(a, 1, 2)), text(row(a, 1, 2)).contains("Вышел вчера."));
    }

    @Test
    public void subPeriodDialogTicksWholeNamesOnly() throws Exception {
        // The fixture has two names where one contains the other. Confirming the sub-period dialog
        // unchanged must keep only "Посадка ночью", and must not also tick "Посадка" because it
        // appears within that name.
        RenleRia a = open("<chapter name=\"Общие\">" + per("Заход ILS", 5, 0.5, "Посадка ночью", true)
                + per("Посадка ночью", 20, 0.5, "", true) + per("Посадка", 20, 0.5, "", true) + "</chapter>");
        breakMenu(a, R.id.menu_item_edit_per, 0, 0);
        a.findViewById(R.id.bt_per_PodPer).performClick();
        Book.press(BUTTON_POSITIVE);
        Book.menu(a, R.id.menu_per_write);
        assertEquals("Посадка ночью", RenleRia.sPers.get(0).get(0).PodPer);
    }

    @Test
    public void backFromAChangedBreakAsksAndTurningKeepsTheEditor() throws Exception {
        RenleRia a = open();
        breakMenu(a, R.id.menu_item_edit_per, 1, 1);
        field(a, R.id.et_per_Comm, "Ночью");
        // recreate returns a new activity, and the editor and the unsaved comment must survive the
        // rebuild.
        RenleRia b = Book.controller.recreate().get();
        Book.waitFor(() -> b.findViewById(R.id.et_per_Comm) != null);
        assertEquals("Ночью", ((EditText) b.findViewById(R.id.et_per_Comm)).getText().toString());
        assertEquals("Круг", ((EditText) b.findViewById(R.id.et_per_Name)).getText().toString());
        b.onBackPressed();
        Book.press(BUTTON_POSITIVE);                                    // Yes writes it
        // Saving through the back prompt changes only the comment; Круг's date and place in its
        // chapter stay the same.
        assertEquals("Ночью", RenleRia.sPers.get(1).get(1).Comm);
        assertEquals(daysAgo(5), date(1, 1));
        assertEquals("Зона,Круг,", names(1));

        breakMenu(b, R.id.menu_item_edit_per, 1, 0);
        field(b, R.id.et_per_Comm, "Днем");
        // Declining through the menu's back item drops the edit. The list comes back, and no
        // editor entry is left on the fragment back stack.
        Book.menu(b, R.id.menu_per_back);
        Book.press(BUTTON_NEUTRAL);                                     // No drops it
        assertEquals("", RenleRia.sPers.get(1).get(0).Comm);
        Book.waitFor(() -> b.findViewById(R.id.elv) != null);
        assertEquals(0, b.getFragmentManager().getBackStackEntryCount());
    }
}
