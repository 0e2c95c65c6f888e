/*
 * Tests the pilots list built from the books in one folder, creating, renaming, cloning and
 * deleting pilots, the folder picker for the book path, and the Options screens for the flight
 * log, the breaks, the header list and the dark theme. For the options tests, the main activity is
 * paused or stopped while Options is open and then resumed, so the list is rebuilt with the new
 * settings. The static helpers open Options on a screen, find that screen's PreferenceFragment,
 * tap a preference by key, pick a colour by touching the picker, and fill in and confirm a
 * pilot-name dialog.
 */
package renleria.base;

import static android.content.DialogInterface.BUTTON_POSITIVE;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.app.Fragment;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Environment;
import android.preference.ListPreference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceFragment;
import android.preference.PreferenceScreen;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class OptionsTest {

    /**
     * The month header in flightLogOptionsReachTheHeaders expects 5, which is the sum of the two
     * recs' number values 2 and 3.
     */
    static final String RECS = "<rec date=\"10.03.2020\"><g name=\"Описание\">Маршрут</g><g name=\"Полеты\" type=\"number\">2</g>"
            + "<g name=\"Время\" type=\"time\">1:10</g></rec><rec date=\"12.03.2020\"><g>Зона</g><g>3</g><g>0:20</g></rec>";
    /**
     * The folder name includes nanoTime, so the list counts only see this test's books.
     */
    final File DIR = new File(Environment.getExternalStorageDirectory(), "pilots" + System.nanoTime());

    String book(String name, String body) throws Exception {
        return Book.write(new File(DIR, name + ".xml"), RECS + body);
    }

    /**
     * The Полет per takes the given date and the Ночь per always has an old fixed date. In
     * pilotsListShowsEveryBookAndOpensOne, a past Полет date puts Полет into 2out, while a future
     * one leaves 2out empty.
     */
    static String chapter(String perDate) {
        return "<chapter name=\"Общие\"><per name=\"Полет\"><date>" + perDate + "</date><i1>1.0</i1></per>"
                + "<per name=\"Ночь\"><date>01.01.2000</date><i1>1.0</i1><per2>false</per2></per></chapter>";
    }

    /** Opens Options on one of its screens, as its header would. */
    static Options options(Class<?> screen) {
        Intent i = new Intent(RuntimeEnvironment.getApplication(), Options.class);
        // Without the extra, Options opens on its list of headers, which
        // backHeaderClosesOptionsAndDarkThemeIsApplied counts.
        if (screen != null) i.putExtra(PreferenceActivity.EXTRA_SHOW_FRAGMENT, screen.getName());
        return Robolectric.buildActivity(Options.class, i).setup().get();
    }

    static PreferenceFragment screen(Options o) {
        // Returns the first PreferenceFragment that is attached and fails the test if there is
        // none.
        for (Fragment f : o.getFragmentManager().getFragments())
            if (f instanceof PreferenceFragment) return (PreferenceFragment) f;
        throw new AssertionError("no screen");
    }

    /** Taps the preference with that key in the screen's list. */
    static void click(PreferenceFragment f, String key) {
        PreferenceScreen s = f.getPreferenceScreen();
        for (int i = 0; i < s.getRootAdapter().getCount(); i++)
            if (key.equals(((android.preference.Preference) s.getRootAdapter().getItem(i)).getKey())) {
                // This calls the screen's own item-click handler at the adapter position, as a tap
                // on that row would, and then idles the looper once.
                s.onItemClick(null, null, i, 0);
                Book.waitFor(() -> true);
                return;
            }
        throw new AssertionError(key);
    }

    static void pickColour(float fx, float fy) {
        AlertDialog d = Book.dialog();
        View v = d.findViewById(R.id.color_picker_view);
        // Touch coordinates are only meaningful after layout has given the picker a size.
        Book.waitFor(() -> v.getWidth() > 0);
        // A single ACTION_DOWN is enough, because the picker applies the position on that event.
        // For example, (0, 0) hits the square's top left and gives white.
        v.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, v.getWidth() * fx, v.getHeight() * fy, 0));
        // Tapping the new-colour panel passes the colour to the preference or dialog listener and
        // closes the picker.
        d.findViewById(R.id.new_color_panel).performClick();
        Book.waitFor(() -> true);
    }

    @Test
    public void pilotsListShowsEveryBookAndOpensOne() throws Exception {
        book("Alpha", chapter("01.01.2000"));
        book("Bravo", chapter("15.12.2099"));
        PreferencesOn("sp_ZamKomEska");
        RenleRia a = Book.start(new File(DIR, "Alpha.xml").getPath());
        ListView lv = (ListView) a.findViewById(android.R.id.list);
        // Both books in the folder are listed, with Alpha first.
        assertEquals(2, lv.getAdapter().getCount());
        Map<?, ?> alpha = (Map<?, ?>) lv.getAdapter().getItem(0);
        assertEquals("Alpha", alpha.get("FIO"));
        assertEquals("Ночь", alpha.get("out"));
        assertEquals("Полет", alpha.get("2out"));
        Map<?, ?> bravo = (Map<?, ?>) lv.getAdapter().getItem(1);
        assertEquals("Ночь", bravo.get("out"));
        assertEquals("", bravo.get("2out"));

        // Opening the second row loads that pilot's book and shows the expandable log. Pressing
        // back returns to the list.
        lv.performItemClick(null, 1, 0);
        Book.settle(a);
        assertTrue(RenleRia.pathBook.endsWith("Bravo.xml"));
        assertEquals(2, RenleRia.sRecs.size());
        assertTrue(a.findViewById(R.id.elv) != null);
        a.onBackPressed();
        Book.settle(a);
        assertEquals(2, ((ListView) a.findViewById(android.R.id.list)).getAdapter().getCount());
    }

    static void PreferencesOn(String key) {
        // Using commit writes the value before the activity that reads it is started.
        android.preference.PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication())
                .edit().putBoolean(key, true).commit();
    }

    static void pilotName(String name) {
        AlertDialog d = Book.dialog();
        // Book.press resets the shadow dialogs, so the next Book.dialog waits for a newly shown
        // dialog.
        Book.find(d.getWindow().getDecorView(), EditText.class).setText(name);
        Book.press(BUTTON_POSITIVE);
    }

    static void pilotMenu(RenleRia a, int id, int pos) {
        // The menu info carries only the list position of the row that was long-tapped.
        Book.contextItem(a, id, new android.widget.AdapterView.AdapterContextMenuInfo(null, pos, 0));
        Book.settle(a);
    }

    @Test
    public void pilotsAreMadeRenamedClonedAndDeleted() throws Exception {
        String alpha = book("Alpha", chapter("01.01.2000"));
        String last = book("Яковлев", chapter("15.12.2099"));
        String alphaXml = Book.read(alpha), lastXml = Book.read(last);
        PreferencesOn("sp_ZamKomEska");
        RenleRia a = Book.start(alpha);
        Book.menu(a, R.id.menu_item_new_pilot);
        pilotName("");
        // An empty name only produces a toast.
        assertEquals("Пустое имя! Работа прекращена!", ShadowToast.getTextOfLatestToast());
        Book.menu(a, R.id.menu_item_new_pilot);
        pilotName("Новый");
        Book.settle(a);
        Book.menu(a, R.id.menu_item_new_pilot);
        // Giving a name whose book already exists must leave that book's file unchanged, which the
        // assert at 894 checks.
        pilotName("Alpha");                                         // a name that has a book already
        Book.settle(a);
        String made = Book.read(new File(DIR, "Новый.xml").getPath());
        // A newly made book contains a Разное chapter.
        assertTrue(made + RenleRia.pathBook, made.contains("<chapter name=\"Разное\">"));
        assertEquals(alphaXml, Book.read(alpha));                  // the new name sorts between the two
        assertEquals(lastXml, Book.read(last));
        assertEquals(3, ((ListView) a.findViewById(android.R.id.list)).getAdapter().getCount());

        // Position 1 is the newly made pilot. Renaming it removes the file with the old name.
        pilotMenu(a, R.id.menu_item_rename_pilot, 1);
        pilotName("Орлов");
        Book.settle(a);
        assertFalse(new File(DIR, "Новый.xml").exists());
        pilotMenu(a, R.id.menu_item_rename_pilot, 1);
        // Renaming to the name of an existing book leaves that book unchanged.
        pilotName("Яковлев");
        Book.settle(a);
        assertEquals(lastXml, Book.read(last));
        pilotMenu(a, R.id.menu_item_clone_pilot, 1);
        // Cloning writes a _clone copy that is equal to the original.
        assertEquals(Book.read(new File(DIR, "Орлов.xml").getPath()), Book.read(new File(DIR, "Орлов_clone.xml").getPath()));
        String clone = Book.write(new File(DIR, "Орлов_clone.xml"), RECS + chapter("01.01.2001")), cloneXml = Book.read(clone);
        pilotMenu(a, R.id.menu_item_clone_pilot, 1);                // an earlier copy is kept
        assertEquals(cloneXml, Book.read(clone));
        // After deleting Alpha there are still three rows, because the clone was added earlier.
        pilotMenu(a, R.id.menu_item_del_pilot, 0);
        Book.press(BUTTON_POSITIVE);
        Book.settle(a);
        assertFalse(new File(DIR, "Alpha.xml").exists());
        assertEquals(3, ((ListView) a.findViewById(android.R.id.list)).getAdapter().getCount());
    }

    @Test
    public void bookPickedInTheFolderDialogIsShownOnReturn() throws Exception {
        String alpha = book("Alpha", chapter("01.01.2000"));
        Book.write(new File(DIR, "more/Bravo.xml"), "<rec date=\"01.05.2021\"><g name=\"Описание\">Браво</g></rec>" + chapter("01.01.2000"));
        RenleRia a = Book.start(alpha);
        // Pausing and then stopping the main activity around opening Options copies how Options
        // covers it. The start and resume at 937 make it load the newly chosen book.
        Book.controller.pause();
        Options o = options(frag_Opt_General.class);
        Book.controller.stop();
        click(screen(o), "etp_path_book");
        AlertDialog d = Book.dialog();
        ListView folders = (ListView) d.findViewById(R.id.lv_PickFolder);
        // Row 0 is the "..." entry for going up a level, and the folder's own entries follow.
        assertEquals("...", ((Map<?, ?>) folders.getAdapter().getItem(0)).get("text"));
        assertEquals("Alpha.xml", ((Map<?, ?>) folders.getAdapter().getItem(1)).get("text"));
        folders.performItemClick(null, 2, 0);                       // into "more"
        folders.performItemClick(null, 1, 0);                       // Bravo.xml
        // Picking a file fills its name into the file-name field.
        assertEquals("Bravo.xml", ((EditText) d.findViewById(R.id.et_Name_File)).getText().toString());
        Book.press(BUTTON_POSITIVE);
        assertEquals(new File(DIR, "more/Bravo.xml").getPath(), RenleRia.Options.getString("etp_path_book", ""));
        o.finish();
        Book.controller.start().resume();
        Book.settle(a);
        assertEquals("Описание: Браво", ((Map<?, ?>) ((ExpandableListView) a.findViewById(R.id.elv)).getExpandableListAdapter().getChild(0, 0)).get("d"));

        click(screen(options(frag_Opt_General.class)), "etp_path_book");
        ListView up = (ListView) Book.dialog().findViewById(R.id.lv_PickFolder);
        // The loop taps "..." up to 30 times and stops as soon as the root toast appears.
        for (int i = 0; i < 30 && !"Корневой каталог, подняться выше невозможно!".equals(ShadowToast.getTextOfLatestToast()); i++)
            up.performItemClick(null, 0, 0);
        assertEquals("Корневой каталог, подняться выше невозможно!", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void flightLogOptionsReachTheHeaders() throws Exception {
        RenleRia a = Book.start(book("Alpha", chapter("01.01.2000")));
        Book.controller.pause();
        PreferenceFragment f = screen(options(renleria.base.frag_Opt_Nalet.class));
        Book.controller.stop();
        click(f, "lp_Month_Grafa");
        // Row 1 chooses the number group Полеты to be summed in each month header.
        Book.dialog().getListView().performItemClick(null, 1, 0);  // "Полеты (number)"
        click(f, "color_Nalet_Zag_text");
        pickColour(0f, 0f);                                         // white at the top left
        click(f, "font_Group_Nalet");
        ((EditText) Book.dialog().findViewById(R.id.et_Size)).setText("99999999999");
        Book.press(BUTTON_POSITIVE);
        assertEquals(18, RenleRia.Options.getInt("size_FlyBook_Font_Group", 0));
        click(f, "font_Group_Nalet");
        AlertDialog d = Book.dialog();
        ((EditText) d.findViewById(R.id.et_Size)).setText("24");
        d.findViewById(R.id.bt_color).performClick();
        // This picks a point near the left edge halfway down the square. Saturation is close to 0
        // and value falls below 1, so the colour is a grey rather than white, as the assert at 976
        // checks.
        pickColour(0.01f, 0.5f);
        d.getButton(BUTTON_POSITIVE).performClick();
        Book.controller.start().resume();
        Book.settle(a);

        ExpandableListView elv = (ExpandableListView) a.findViewById(R.id.elv);
        TextView header = (TextView) elv.getExpandableListAdapter().getGroupView(0, false, null, elv).findViewById(android.R.id.text1);
        // The header shows the month and year of the recs, followed by the sum 2 + 3 = 5.
        assertEquals("Март - 2020 - ( 5 )", header.getText().toString());
        // The font size is stored in sp, so the text size in pixels is 24 times scaledDensity.
        assertEquals(24f * a.getResources().getDisplayMetrics().scaledDensity, header.getTextSize(), 0.01);
        assertEquals(RenleRia.Options.getInt("color_FlyBook_Font_Group", Color.WHITE), header.getCurrentTextColor());
        assertTrue(header.getCurrentTextColor() != Color.WHITE);
        TextView zag = (TextView) elv.getExpandableListAdapter().getChildView(0, 0, false, null, elv).findViewById(R.id.tvZag);
        // The white picked at 957 for color_Nalet_Zag_text reaches the header text of each row.
        assertEquals(Color.WHITE, zag.getCurrentTextColor());
    }

    @Test
    public void backHeaderClosesOptionsAndDarkThemeIsApplied() throws Exception {
        Book.start(book("Alpha", chapter("01.01.2000")));
        Options o = options(null);
        ListView headers = o.getListView();
        assertEquals(4, headers.getAdapter().getCount());
        // The fourth header, at position 3, closes Options instead of opening a screen.
        headers.performItemClick(null, 3, 0);
        Book.waitFor(() -> true);
        assertTrue(o.isFinishing());

        // The switch starts off, so one click stores true.
        click(screen(options(frag_Opt_General.class)), "DarkTheme");
        assertTrue(RenleRia.Options.getBoolean("DarkTheme", false));
        TypedValue bg = new TypedValue();
        // Only activities created after the change read the dark theme, so a new Options and, at
        // 997, a new main activity are checked.
        Options dark = options(null);
        dark.getTheme().resolveAttribute(android.R.attr.colorBackground, bg, true);
        assertEquals(Color.BLACK, bg.data);
        RenleRia a = Book.start(book("Bravo", chapter("01.01.2000")));
        a.getTheme().resolveAttribute(android.R.attr.colorBackground, bg, true);
        assertEquals(Color.BLACK, bg.data);
    }

    @Test
    public void breaksOptionsSetClassInfoColoursAndFontAndTheBookIsKept() throws Exception {
        // The book starts at class 1 and has a single per with the three values 12, 6 and 3.
        String path = book("Alpha", "<pilot_klass>1</pilot_klass><chapter name=\"Общие\"><per name=\"Полет\"><date>01.01.2000</date>"
                + "<i1>12.0</i1><i2>6.0</i2><i3>3.0</i3></per></chapter>");
        RenleRia a = Book.start(path);
        Book.menu(a, R.id.menu_item_uroven);
        // The packed position selects child 0 of group 0, and the menu item sets that per's date
        // to today.
        Book.contextItem(a, R.id.menu_item_today_per, new ExpandableListView.ExpandableListContextMenuInfo(null,
                ExpandableListView.getPackedPositionForChild(0, 0), 0));
        String today = new SimpleDateFormat("dd.MM.yyyy").format(new Date());
        Book.controller.pause().stop().saveInstanceState(new Bundle());   // Android 9 and later
        PreferenceFragment n = screen(options(frag_Opt_Nalet.class));
        // The entries are "not required" followed by the book's typed group names.
        assertEquals("[Не требуется, Полеты (number), Время (time)]",
                Arrays.toString(((ListPreference) n.findPreference("lp_Month_Grafa")).getEntries()));
        PreferenceFragment f = screen(options(frag_Opt_Uroven.class));
        click(f, "lp_uroven_klass");
        // Row 2 stores the value "2", while the summary shows the text for that row.
        Book.dialog().getListView().performItemClick(null, 2, 0);
        Book.waitFor(() -> true);
        assertEquals("2", RenleRia.Options.getString("lp_uroven_klass", ""));
        assertEquals("3 класс", f.findPreference("lp_uroven_klass").getSummary());
        click(f, "etp_uroven_info");
        AlertDialog d = Book.dialog();
        Book.find(d.getWindow().getDecorView(), EditText.class).setText("Командир звена");
        Book.press(BUTTON_POSITIVE);
        click(f, "color_Uroven_Ok");
        pickColour(0f, 0f);
        // The preference's picker opens with the stored colour's alpha and shows the alpha slider,
        // so the picked white can keep a partial alpha. Both sides are made opaque so that only
        // the RGB is compared.
        assertEquals(Color.WHITE | 0xFF000000, RenleRia.Options.getInt("color_Uroven_Ok", 0) | 0xFF000000);
        // The default item resets both colours to their partly transparent default values.
        click(f, "default_color_Uroven");
        assertEquals(Color.parseColor("#8000C000"), RenleRia.Options.getInt("color_Uroven_Ok", 0));
        assertEquals(Color.parseColor("#80C000C0"), RenleRia.Options.getInt("color_Uroven_2Out", 0));
        // As on the flight log screen, a size too large for an int is stored as 18, while 30 is
        // stored as entered.
        click(f, "font_Group_Uroven");
        ((EditText) Book.dialog().findViewById(R.id.et_Size)).setText("99999999999");
        Book.press(BUTTON_POSITIVE);
        assertEquals(18, RenleRia.Options.getInt("size_Uroven_Font_Group", 0));
        click(f, "font_Group_Uroven");
        d = Book.dialog();
        ((EditText) d.findViewById(R.id.et_Size)).setText("30");
        Book.press(BUTTON_POSITIVE);
        assertEquals(30, RenleRia.Options.getInt("size_Uroven_Font_Group", 0));
        Book.controller.restart().resume();
        Book.settle(a);

        ExpandableListView elv = (ExpandableListView) a.findViewById(R.id.elv);
        TextView row = (TextView) elv.getExpandableListAdapter().getChildView(0, 0, false, null, elv).findViewById(R.id.tvData);
        // The row text starts with today's date and contains the month count for the per.
        assertTrue(row.getText().toString(), row.getText().toString().startsWith(today + " - ") && row.getText().toString().contains("(3.0мес.)"));
        // Changing the date from the context menu marks the book as needing a save.
        assertTrue(RenleRia.needSave);
        Book.menu(a, R.id.menu_item_save);
        Book.settle(a);
        String xml = Book.read(path);
        // Saving writes the new class, the info text and today's date into the book file.
        assertTrue(xml, xml.contains("<pilot_klass>2</pilot_klass>") && xml.contains("<pilot_info>Командир звена</pilot_info>") && xml.contains(today));
        a.finish();
        Book.controller.pause().stop();
        // After the activity finishes and stops, the static rec and per lists are empty.
        assertTrue(RenleRia.sRecs.isEmpty() && RenleRia.sPers.isEmpty());
    }
}
