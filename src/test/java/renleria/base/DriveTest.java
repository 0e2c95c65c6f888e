/*
 * Tests the Google Drive features: connecting and disconnecting an account in Options, save, load,
 * save all, load all, and the toasts shown when no account is set up or the Drive folder is
 * missing. Before each test a DriveStandIn is built on a new temporary folder, an account is added
 * to the AccountManager shadow, and the DriveStandIn's root URL is stored under url_GD. The test
 * reads back what reached Drive from the JSON metadata files in driveDir, each of which holds a
 * title and an id, with the content stored in a file named by that id. Each Drive action is judged
 * finished in three steps: its toast or condition first, then the removal of the progress dialog,
 * then the settling of the book's loaders.
 */
package renleria.base;

import static android.content.DialogInterface.BUTTON_POSITIVE;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Intent;
import android.os.Environment;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.function.BooleanSupplier;

import standin.DriveStandIn;

@RunWith(RobolectricTestRunner.class)
public class DriveTest {

    /**
     * This account name is added to the device in startDrive and written to acc_Name_GD by
     * connected.
     */
    static final String ACCOUNT = "pilot@gmail.com";
    File driveDir;
    DriveStandIn drive;
    /**
     * The name includes nanoTime, so each test's books sit in a folder of their own and save all
     * and load all only move those books.
     */
    File dir;

    @Before
    public void startDrive() throws Exception {
        driveDir = Files.createTempDirectory("drive").toFile();
        drive = new DriveStandIn(driveDir, 0);
        dir = new File(Environment.getExternalStorageDirectory(), "drive" + System.nanoTime());
        // The account is given the com.google type so the account picker and the credential can
        // find it. The last test relies on a name that is missing from this list.
        shadowOf(AccountManager.get(RuntimeEnvironment.getApplication())).addAccount(new Account(ACCOUNT, "com.google"));
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("url_GD", drive.rootUrl()).commit();
    }

    @After
    public void stopDrive() {
        drive.stop();
    }

    /**
     * Writes one rec whose description is the file name, plus one chapter, and returns the
     * absolute path. Because the description is the file name, drive() can spot each book on Drive
     * by its own name.
     */
    String book(String name, String date) throws Exception {
        return Book.write(new File(dir, name), "<rec date=\"" + date + "\"><g name=\"Описание\">" + name + "</g></rec>"
                + "<chapter name=\"Общие\"><per name=\"Полет\"><date>01.01.2020</date></per></chapter>");
    }

    RenleRia connected(String path) {
        // The account must be stored before Book.start so the activity comes up with Drive already
        // switched on.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("acc_Name_GD", ACCOUNT).commit();
        return Book.start(path);
    }

    /** The bytes of the Drive file with that title, or null. */
    byte[] onDrive(String title) throws Exception {
        // Only the metadata files end in .json. For each one, the title is compared and the id
        // names the file holding the content.
        for (File f : driveDir.listFiles((d, n) -> n.endsWith(".json"))) {
            JsonObject meta = JsonParser.parseString(new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8)).getAsJsonObject();
            if (meta.get("title").getAsString().equals(title)) {
                File bytes = new File(driveDir, meta.get("id").getAsString());
                // An entry without a content file, such as the program's Drive folder, gives an
                // empty array instead of null, so a check for non-null still finds it.
                return bytes.exists() ? Files.readAllBytes(bytes.toPath()) : new byte[0];
            }
        }
        return null;
    }

    /** Waits for the Drive thread to reach done, for its progress dialog to go and the book to settle. */
    static void driveDone(RenleRia a, BooleanSupplier done) {
        Book.waitFor(done);
        // This check waits until done has held, because the dialog fragment is not yet added
        // before the thread starts and the check would pass too early.
        Book.waitFor(() -> !a.f_d_Progress.isAdded());
        Book.settle(a);
    }

    static BooleanSupplier toast(String text) {
        // The whole text of the latest toast must match.
        return () -> text.equals(ShadowToast.getTextOfLatestToast());
    }

    /**
     * The returned supplier polls the Drive copy of title for the text contains. Any read or parse
     * error counts as not there yet, so waitFor keeps polling.
     */
    BooleanSupplier drive(String title, String contains) {
        return () -> {
            try {
                byte[] b = onDrive(title);
                return b != null && new String(b, StandardCharsets.UTF_8).contains(contains);
            } catch (Exception e) {
                return false;
            }
        };
    }


    @Test
    public void accountIsConnectedInOptionsAndASecondClickDisconnects() throws Exception {
        RenleRia a = Book.start(book("FlyBook.xml", "01.02.2020"));
        assertFalse(RenleRia.isUseGoogleDrive());
        Options o = OptionsTest.options(frag_Opt_General.class);
        PreferenceFragment general = OptionsTest.screen(o);
        // The first click starts the account picker for a result, and the test then plays back the
        // picked account as that result.
        OptionsTest.click(general, "p_GoogleDrive");
        ShadowActivity.IntentForResult picker = shadowOf(o).getNextStartedActivityForResult();
        assertEquals(RenleRia.REQUEST_ACCOUNT_PICKER, picker.requestCode);
        shadowOf(o).receiveResult(picker.intent, Activity.RESULT_OK, new Intent().putExtra(AccountManager.KEY_ACCOUNT_NAME, ACCOUNT));
        assertEquals(ACCOUNT, RenleRia.Options.getString("acc_Name_GD", ""));
        assertEquals(ACCOUNT, general.findPreference("p_GoogleDrive").getSummary());
        assertEquals(ACCOUNT, RenleRia.credential.getSelectedAccountName());
        assertTrue(RenleRia.isUseGoogleDrive());

        // A second click on the same preference turns Drive off again.
        OptionsTest.click(general, "p_GoogleDrive");
        assertEquals(a.getString(R.string.st_Off), general.findPreference("p_GoogleDrive").getSummary());
        assertFalse(RenleRia.isUseGoogleDrive());
    }

    @Test
    public void saveWritesLocallyAndToDriveThenUpdatesTheSameFile() throws Exception {
        String path = book("FlyBook.xml", "01.02.2020");
        RenleRia a = connected(path);
        Book.menu(a, R.id.menu_item_save);
        Book.press(BUTTON_POSITIVE);                                       // both targets ticked
        // The first save creates both the program's folder and the file on Drive.
        driveDone(a, toast("Файл FlyBook.xml на Google Диск - Создан успешно!"));
        assertTrue(onDrive("RenleRia") != null);
        assertTrue(new String(onDrive("FlyBook.xml"), StandardCharsets.UTF_8).contains("<rec date=\"01.02.2020\""));
        assertTrue(Book.read(path).contains("creator=\"RenleRia v.1.0"));  // written by save_XML

        Book.menu(a, R.id.menu_item_save);
        Book.press(BUTTON_POSITIVE);
        // The second save updates the existing Drive file, so its content now equals the rewritten
        // local book.
        driveDone(a, toast("Файл FlyBook.xml на Google Диск - Обновлен успешно!"));
        assertEquals(Book.read(path), new String(onDrive("FlyBook.xml"), StandardCharsets.UTF_8));
        // Exactly three entries show that the second save made no second folder or file.
        assertEquals(3, driveDir.list().length);                           // one folder, one file and its bytes
    }

    @Test
    public void loadReplacesTheLocalBookWithDrivesCopy() throws Exception {
        String path = book("FlyBook.xml", "01.02.2020");
        RenleRia a = connected(path);
        Book.menu(a, R.id.menu_item_save_all);
        driveDone(a, toast("Файл FlyBook.xml на Google Диск - Создан успешно!"));
        // The local book is rewritten with a later date, so a successful load has to bring the
        // uploaded date back.
        book("FlyBook.xml", "05.05.2021");
        // The current list is kept by reference. Reloading the book puts a new list in sRecs,
        // which the identity check at 700 detects.
        Object before = RenleRia.sRecs;
        Book.menu(a, R.id.menu_item_load);
        driveDone(a, () -> RenleRia.sRecs != before);                     // read again once downloaded
        assertEquals("Загрузка FlyBook.xml - Успешно!", ShadowToast.getTextOfLatestToast());
        assertEquals(new String(onDrive("FlyBook.xml"), StandardCharsets.UTF_8), Book.read(path));
        assertEquals("01.02.2020", new java.text.SimpleDateFormat("dd.MM.yyyy").format(RenleRia.sRecs.get(0).calendar.getTime()));
    }

    @Test
    public void saveAllAndLoadAllMoveEveryBookOfTheFolder() throws Exception {
        String alpha = book("Alpha.xml", "01.02.2020");
        String bravo = book("Bravo.xml", "02.02.2020");
        RenleRia a = connected(alpha);
        Book.menu(a, R.id.menu_item_save_all);
        // Waits until both books are on Drive, each with its own name as its description.
        driveDone(a, () -> drive("Alpha.xml", "Alpha").getAsBoolean() && drive("Bravo.xml", "Bravo").getAsBoolean());
        assertEquals(Book.read(alpha), new String(onDrive("Alpha.xml"), StandardCharsets.UTF_8));
        assertEquals(Book.read(bravo), new String(onDrive("Bravo.xml"), StandardCharsets.UTF_8));

        String bravoBefore = Book.read(bravo);
        // One book is deleted and the other is changed locally, so load all has to both recreate a
        // missing file and replace a changed one.
        new File(bravo).delete();
        book("Alpha.xml", "09.09.2021");
        Object before = RenleRia.sRecs;
        Book.menu(a, R.id.menu_item_load_all);
        driveDone(a, () -> RenleRia.sRecs != before);
        assertEquals("01.02.2020", new java.text.SimpleDateFormat("dd.MM.yyyy").format(RenleRia.sRecs.get(0).calendar.getTime()));
        assertEquals(bravoBefore, Book.read(bravo));
    }

    @Test
    public void driveItemsAskForAnAccountAndSayWhatIsMissing() throws Exception {
        RenleRia a = Book.start(book("FlyBook.xml", "01.02.2020"));
        for (int id : new int[]{R.id.menu_item_load, R.id.menu_item_load_all, R.id.menu_item_save_all}) {
            // Resetting first stops a toast from the previous item from satisfying the check.
            ShadowToast.reset();
            Book.menu(a, id);
            assertEquals("Подключите Google Диск в Настройках.", ShadowToast.getTextOfLatestToast());
        }
        // The first activity is closed before a new one is started on the connected account.
        Book.controller.pause().stop().destroy();

        // Nothing has been uploaded, so the first Drive load finds no program folder.
        a = connected(new File(dir, "FlyBook.xml").getPath());
        Book.menu(a, R.id.menu_item_load);
        driveDone(a, toast("Папка программы на Google Диск - не найдена!"));

        RenleRia.setGoogleDrive("stranger@gmail.com");                    // no such account on the device
        Book.menu(a, R.id.menu_item_load);
        driveDone(a, toast("Ошибка! Возможно проблемы с интернетом."));
    }
}
