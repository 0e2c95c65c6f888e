/*
 * Robolectric tests of how RenleRia starts on a book. On a new install it writes a default book,
 * remembers its path and shows it. It creates the storage folder only once permissions are
 * granted. It leaves a book it cannot parse unchanged on disk. It lists records by month, newest
 * month first. Every test starts the activity through Book.start and then checks the expandable
 * list's adapter, the options or the file on external storage.
 */
package renleria.base;

import static android.Manifest.permission.GET_ACCOUNTS;
import static android.Manifest.permission.WRITE_EXTERNAL_STORAGE;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageManager;
import android.os.Environment;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    /**
     * The group item is treated as a map whose z entry holds the month heading text.
     */
    static String header(ExpandableListAdapter a, int group) {
        return ((Map<?, ?>) a.getGroup(group)).get("z").toString();
    }

    @Test
    public void newInstallWritesTheDefaultBookAndShowsIt() throws Exception {
        String path = Environment.getExternalStorageDirectory().getAbsolutePath() + "/RenleRia/FlyBook.xml";
        // Removing any earlier book makes this start behave as a first install; delete just
        // returns false if there was none.
        new File(path).delete();
        RenleRia a = Book.start(null);
        // The etp_path_book option must hold the full default path, so this one check covers both
        // where the book went and what was remembered.
        assertEquals(path, RenleRia.Options.getString("etp_path_book", ""));
        String xml = Book.read(path);
        // The default book is checked as raw text for a number type, a time type, a named chapter
        // and a named break entry.
        assertTrue(xml, xml.contains("name=\"Описание\"") && xml.contains("type=\"number\"") && xml.contains("type=\"time\""));
        assertTrue(xml, xml.contains("<chapter name=\"Разное\">") && xml.contains("<per name=\"Название перерыва\">"));
        ExpandableListAdapter list = ((ExpandableListView) a.findViewById(R.id.elv)).getExpandableListAdapter();
        // The default book yields exactly one month group holding one record.
        assertEquals(1, list.getGroupCount());
        assertEquals(1, list.getChildrenCount(0));
        assertTrue(a.getTitle().toString(), a.getTitle().toString().startsWith("RenleRia v.1.0"));
    }

    @Test
    public void theFolderIsMadeOnceTheStoragePermissionIsAllowed() throws Exception {
        File book = new File(Environment.getExternalStorageDirectory(), "RenleRia/FlyBook.xml");
        book.delete();
        // The folder is deleted after its file because File.delete fails on a directory that is
        // not empty.
        book.getParentFile().delete();
        // Started with false as the second argument, the folder must still be absent until the
        // permission result below arrives.
        RenleRia a = Book.start(null, false);
        assertFalse(book.getParentFile().exists());
        shadowOf(a.getApplication()).grantPermissions(WRITE_EXTERNAL_STORAGE, GET_ACCOUNTS);
        // The shadow grants both permissions first, so later permission checks agree with the
        // result that is then delivered with request code 911.
        a.onRequestPermissionsResult(911, new String[]{WRITE_EXTERNAL_STORAGE, GET_ACCOUNTS},
                new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});
        Book.settle(a);
        assertTrue(Book.read(book.getPath()).contains("<chapter name=\"Разное\">"));
    }

    @Test
    public void aBookThatCannotBeReadIsNotOverwritten() throws Exception {
        // The book is a single unclosed rec element, which cannot be parsed.
        String path = Book.write(new File(Environment.getExternalStorageDirectory(), "book/Broken.xml"), "<rec date=\"01.02.2020\">");
        String xml = Book.read(path);
        Book.start(path);
        // Equal text proves nothing was written back, and needSave staying false shows no save is
        // pending.
        assertEquals(xml, Book.read(path));
        assertFalse(RenleRia.needSave);
    }

    @Test
    public void recordsShowGroupedByMonthNewestFirst() throws Exception {
        // Records come out of date order across two months; only the first names its column and
        // type, the later ones give bare values.
        String path = Book.write(new File(Environment.getExternalStorageDirectory(), "book/Pilot.xml"),
                "<rec date=\"03.02.2020\"><g name=\"Полеты\" type=\"number\">2</g></rec>"
                        + "<rec date=\"20.03.2020\"><g>1</g></rec>"
                        + "<rec date=\"05.02.2020\"><g>4</g></rec>"
                        + "<chapter name=\"Общие\"><per name=\"Полет\"><date>01.01.2020</date></per></chapter>");
        RenleRia a = Book.start(path);
        ExpandableListAdapter list = ((ExpandableListView) a.findViewById(R.id.elv)).getExpandableListAdapter();
        // 20.03 makes March group 0; February is group 1 with 05.02 before 03.02, so child 1 is
        // the 03.02 record, whose data reads as column name and value.
        assertEquals(2, list.getGroupCount());
        assertEquals("Март - 2020", header(list, 0));
        assertEquals("Февраль - 2020", header(list, 1));
        assertEquals(2, list.getChildrenCount(1));
        assertTrue(((Map<?, ?>) list.getChild(1, 0)).get("z").toString().startsWith("05.02.2020"));
        assertEquals("Полеты: 2", ((Map<?, ?>) list.getChild(1, 1)).get("d"));
    }
}
