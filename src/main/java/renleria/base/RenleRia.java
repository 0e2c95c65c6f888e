/*
 * Hosts the app's single activity. It keeps the records (sRecs), chapter names (sChapters) and
 * per-chapter PER lists (sPers) in static lists, and swaps fragments into android.R.id.content as
 * the fragment listeners call back. Two loaders read and write the file at pathBook.
 * onLoadFinished fills defaults after a failed or empty read, may chain into a save, and a
 * successful save clears needSave. Google Drive copies run on background threads that report
 * through runOnUiThread helpers; an authorization error opens the consent screen, and
 * onActivityResult reruns the same operation.
 */
package renleria.base;

import android.accounts.AccountManager;
import android.app.Activity;
import android.app.FragmentManager;
import android.app.LoaderManager;
import android.content.AsyncTaskLoader;
import android.content.Context;
import android.content.Intent;
import android.content.Loader;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.support.annotation.NonNull;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Toast;

import com.google.api.client.extensions.android.http.AndroidHttp;
import com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAccountCredential;
import com.google.api.client.googleapis.extensions.android.gms.auth.UserRecoverableAuthIOException;
import com.google.api.client.http.FileContent;
import com.google.api.client.http.GenericUrl;
import com.google.api.client.http.HttpResponse;
import com.google.api.client.json.gson.GsonFactory;
import com.google.api.services.drive.Drive;
import com.google.api.services.drive.DriveScopes;
import com.google.api.services.drive.model.FileList;
import com.google.api.services.drive.model.ParentReference;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;

import renleria.flybook.GRAFA;
import renleria.flybook.REC;
import renleria.flybook.frag_Add_Rec;
import renleria.flybook.frag_Model;
import renleria.flybook.frag_Nalet;
import renleria.flybook.frag_Stat;
import renleria.uroven.PER;
import renleria.uroven.frag_Add_Per;
import renleria.uroven.frag_Uroven;

import static android.Manifest.permission.GET_ACCOUNTS;
import static android.Manifest.permission.WRITE_EXTERNAL_STORAGE;

/**
 * Implements the callbacks of every fragment it hosts, so each fragment reports user choices here
 * and this class decides which fragment replaces the content next.
 */
public class RenleRia extends Activity implements LoaderManager.LoaderCallbacks<String>,
        frag_Nalet.OnNaletClickListener,
        frag_Uroven.OnUrovenClickListener,
        frag_Add_Rec.OnAddRecClickListener,
        frag_Add_Per.OnAddPerClickListener,
        frag_Model.OnModelClickListener,
        frag_Stat.OnStatListener,
        frag_ZamKomEska.OnZamKomEskaClickListener
{
    /**
     * Shared by setGoogleDrive, the Drive threads and onActivityResult, which asks it for the
     * account chooser intent after a refused authorization.
     */
    public static GoogleAccountCredential credential;
    /**
     * Built only by setGoogleDrive, so the Drive methods expect a gmail account to have been set
     * first; the menu checks isUseGoogleDrive before calling them.
     */
    public static Drive driveService;
    /**
     * Request codes for startActivityForResult; each authorization code tells onActivityResult
     * which Drive operation to run again once consent is given.
     */
    static final int REQUEST_ACCOUNT_PICKER = 1;
    static final int REQUEST_AUTHORIZATION_SAVE = 2;
    static final int REQUEST_AUTHORIZATION_LOAD = 3;
    static final int REQUEST_AUTHORIZATION_SAVE_ALL = 4;
    static final int REQUEST_AUTHORIZATION_LOAD_ALL = 5;

    /**
     * Loader ids used by startLoad, startSave, onCreateLoader and onLoadFinished; both loaders
     * share this activity's LoaderManager.
     */
    private static final int ID_LOADER_LOAD_XML = 0;
    private static final int ID_LOADER_SAVE_XML = 1;

    /**
     * Static so the static helpers checkPath, setGoogleDrive and isUseGoogleDrive can read
     * preferences; it is assigned at the start of onCreate.
     */
    public static SharedPreferences Options;
    /**
     * Full path of the book file, read from the etp_path_book preference; checkPath substitutes a
     * default when it is empty.
     */
    public static String pathBook;
    /**
     * Dirty flag for sRecs and sPers: set by the editors' callbacks and by onLoadFinished, cleared
     * when the save loader reports a message not starting with the error word.
     */
    public static boolean needSave = false;
    /**
     * When the sp_ZamKomEska preference is on, true makes onStart show f_zamkomeska instead of the
     * book views; OnZamKomEskaClick clears it and going back sets it again.
     */
    public static boolean show_zamkomeska = true;
    /**
     * Static lists survive a recreated activity, so a rotation keeps edits without reloading;
     * onStop clears them only when finishing.
     */
    public static ArrayList<REC> sRecs = new ArrayList<>();
    public static ArrayList<String> sChapters = new ArrayList<>();
    /**
     * Holds one inner list per entry of sChapters, indexed by the same group number that
     * onAddPerClick receives.
     */
    public static ArrayList<ArrayList<PER>> sPers = new ArrayList<>();
    /**
     * Cleared after an account is chosen so that the next onStart skips its fragment replacement
     * once; onStart then sets it back to true.
     */
    boolean show_Nalet = true;

    /**
     * Fragments are created once per activity instance and reused, so isAdded on these fields
     * tells which screen is showing.
     */
    public frag_Nalet f_nalet = new frag_Nalet();
    public frag_Uroven f_uroven = new frag_Uroven();
    frag_ZamKomEska f_zamkomeska = new frag_ZamKomEska();
    frag_Add_Rec f_addRec = new frag_Add_Rec();
    public frag_Add_Per f_addPer = new frag_Add_Per();
    public frag_Stat f_stat = new frag_Stat();
    frag_Model f_model = new frag_Model();

    /**
     * Progress dialog shown and updated only through showProgress and setMessage_P_Dialog, which
     * post to the UI thread.
     */
    frag_Dialog_Progress f_d_Progress = new frag_Dialog_Progress();

    //-------------------------------------------------------------------------
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Preferences are read before super.onCreate because setTheme only takes effect when it is
        // applied before the views are created.
        Options = PreferenceManager.getDefaultSharedPreferences(this);
        if (Options.getBoolean("DarkTheme", false)) {
            setTheme(R.style.DarkTheme);
        }
        super.onCreate(savedInstanceState);

        // Keeps the screen on for as long as this activity's window is visible.
        this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        // Runtime permissions exist only from Android M; older versions grant them at install, so
        // the request is skipped there.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (checkSelfPermission(WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED ||
                    checkSelfPermission(GET_ACCOUNTS) != PackageManager.PERMISSION_GRANTED){
                // 911 is matched in onRequestPermissionsResult; storage and accounts are asked
                // together in one dialog.
                requestPermissions(new String[]{WRITE_EXTERNAL_STORAGE, GET_ACCOUNTS}, 911);
            }
        }

        pathBook = Options.getString("etp_path_book", "");
        // Without the storage permission the folder cannot be made yet, so checkPath then waits
        // for the user's answer in onRequestPermissionsResult.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M || checkSelfPermission(WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED)
            checkPath(this);

        //---Google Drive---------------------------------------------------------------------------
        credential = GoogleAccountCredential.usingOAuth2(getBaseContext(), Collections.singletonList(DriveScopes.DRIVE));
        // The fallback is the localized off text, which does not contain gmail.com, so Drive stays
        // unset until an account has been chosen.
        String stAcc = Options.getString("acc_Name_GD", getString(R.string.st_Off));
        // Only a stored account name containing gmail.com builds driveService; isUseGoogleDrive
        // applies the same test before any Drive menu action.
        if (stAcc.contains("gmail.com")) setGoogleDrive(stAcc);
        //------------------------------------------------------------------------------------------
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults){
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        switch (requestCode){
            case 911:
                // Any single denied permission closes the activity. Once allowed, the folder is made
                // and the book is read again from it.
                for (int grantResult : grantResults){
                    if (grantResult != PackageManager.PERMISSION_GRANTED){
                        Toast.makeText(this, "Sorry, the app was not allowed to permissons. Closed.", Toast.LENGTH_LONG).show();
                        finish();
                        return;
                    }
                }
                Toast.makeText(this, "The app was allowed to permissons.", Toast.LENGTH_LONG).show();
                checkPath(this);
                // The book is reloaded here because onStart may have tried to load before storage
                // access was granted.
                startLoad();
                break;
        }
    }


    //---Google Drive---------------------------------------------------------------------------
    static void setGoogleDrive(String accName){
        // The credential must carry an account name before any Drive request can obtain a token.
        credential.setSelectedAccountName(accName);
        // The root URL comes from the url_GD preference and defaults to the library's standard
        // Drive endpoint; the HTTP transport and Gson parser are the library's Android helpers.
        driveService = new Drive.Builder(AndroidHttp.newCompatibleTransport(),
                new GsonFactory(), credential).setRootUrl(Options.getString("url_GD", Drive.DEFAULT_ROOT_URL)).build();
    }

    public static boolean isUseGoogleDrive(){
        return Options.getString("acc_Name_GD", "").contains("gmail.com");
    }

    /**
     * Uploads the single book at pathBook into the RenleRia folder of the Drive root. The folder
     * is created when missing, then the file is inserted under it or, when a file with the same
     * title exists there, updated in place. Network calls run on a new thread, and the UI is
     * touched only through the runOnUiThread helpers.
     */
    public void saveFileToGoogleDrive(){
        Thread t = new Thread(new Runnable() {
            @Override
            public void run() {
            try {
                showProgress(true);
                File fileBook = new File(pathBook);
                setMessage_P_Dialog("Работаю! Подождите...\n\nСохраняю на Google Диск.");
                FileContent fileContent = new FileContent("text/xml", fileBook);
                com.google.api.services.drive.model.File file;
                com.google.api.services.drive.model.File body = new com.google.api.services.drive.model.File();

                // This is the Drive v2 query syntax. It finds a non-trashed folder titled RenleRia
                // directly under root.
                Drive.Files.List request = driveService.files().list().setQ("mimeType='application/vnd.google-apps.folder' and title='RenleRia' and trashed=false and 'root' in parents");
                // When several folders match, the first returned item is used.
                FileList files = request.execute();
                // An empty result means no such folder, so it is created as a Drive folder by its
                // mime type before the book is placed in it.
                if (files.getItems().size() < 1) {
                    body.setTitle("RenleRia");
                    body.setMimeType("application/vnd.google-apps.folder");
                    file = driveService.files().insert(body).execute();
                    // A null insert result ends the thread after closing the progress dialog,
                    // without uploading.
                    if (file == null){
                        showToast("Ошибка создания папки RenleRia на Google Диск!");
                        showProgress(false);
                        return;
                    }
                    else showToast("Папка RenleRia на Google Диск - Создана успешно!");
                }
                else file = files.getItems().get(0);

                // Lookup is by exact title inside the folder found above, so a book of the same
                // name elsewhere on Drive is not touched.
                request = driveService.files().list().setQ("title='" + fileBook.getName() + "' and trashed=false and '" + file.getId() + "' in parents");
                files = request.execute();
                if (files.getItems().size() < 1) {
                    body.setTitle(fileBook.getName());
                    body.setMimeType("text/xml");
                    // The parent reference places the new file inside the RenleRia folder rather
                    // than in the Drive root.
                    body.setParents(Collections.singletonList(new ParentReference().setId(file.getId())));

                    com.google.api.services.drive.model.File fileOut = driveService.files().insert(body, fileContent).execute();
                    if (fileOut != null)
                        showToast("Файл " + fileBook.getName() + " на Google Диск - Создан успешно!");
                    else
                        showToast("Ошибка создания файла " + fileBook.getName() + " на Google Диск!");
                }
                else {
                    // When titles repeat, only the first match is updated.
                    file = files.getItems().get(0);
                    com.google.api.services.drive.model.File fileOut = driveService.files().update(file.getId(), body, fileContent).execute();
                    if (fileOut != null) showToast("Файл " + fileBook.getName() + " на Google Диск - Обновлен успешно!");
                    else showToast("Ошибка обновления файла " + fileBook.getName() + " на Google Диск!");
                }

                showProgress(false);
            }
            catch (UserRecoverableAuthIOException e) {
                showProgress(false);
                // The exception carries the consent intent; onActivityResult reruns this upload
                // when the result is OK and offers the account chooser otherwise.
                startActivityForResult(e.getIntent(), REQUEST_AUTHORIZATION_SAVE);
            }
            catch (Exception e){
                // Any other failure, network or I/O, ends with one generic toast and closes the
                // dialog.
                showToast("Ошибка! Возможно проблемы с интернетом.");
                showProgress(false);
            }
            }
        });
        t.start();
    }

    /**
     * Uploads every .xml file found in the folder that holds pathBook, using for each file the
     * same find-or-create-folder and insert-or-update steps as saveFileToGoogleDrive. The folder
     * is looked up again on every pass. The first error ends the whole run, and the files handled
     * before it stay uploaded.
     */
    public void saveAllFilesToGoogleDrive(){
        Thread t = new Thread(new Runnable() {
            @Override
            public void run() {
                showProgress(true);
                File folder = (new File(pathBook)).getParentFile();
                File[] files = folder.listFiles();
                for (File fileBook : files) {
                    // Subfolders and files whose names do not end in .xml are skipped; for example
                    // FlyBook.xml is sent and FlyBook.bak is not.
                    if (fileBook.isDirectory() || !fileBook.getName().endsWith(".xml")) continue;
                    try {
                        setMessage_P_Dialog("Работаю! Подождите...\n\nСохраняю на Google Диск.");
                        FileContent fileContent = new FileContent("text/xml", fileBook);
                        com.google.api.services.drive.model.File file;
                        com.google.api.services.drive.model.File body = new com.google.api.services.drive.model.File();

                        Drive.Files.List request = driveService.files().list().setQ("mimeType='application/vnd.google-apps.folder' and title='RenleRia' and trashed=false and 'root' in parents");
                        FileList folders = request.execute();
                        if (folders.getItems().size() < 1) {
                            body.setTitle("RenleRia");
                            body.setMimeType("application/vnd.google-apps.folder");
                            file = driveService.files().insert(body).execute();
                            if (file == null) {
                                showToast("Ошибка создания папки RenleRia на Google Диск!");
                                showProgress(false);
                                // Returning here also leaves the remaining files unsent.
                                return;
                            } else
                                showToast("Папка RenleRia на Google Диск - Создана успешно!");
                        } else file = folders.getItems().get(0);

                        request = driveService.files().list().setQ("title='" + fileBook.getName() + "' and trashed=false and '" + file.getId() + "' in parents");
                        folders = request.execute();
                        if (folders.getItems().size() < 1) {
                            body.setTitle(fileBook.getName());
                            body.setMimeType("text/xml");
                            body.setParents(Collections.singletonList(new ParentReference().setId(file.getId())));

                            com.google.api.services.drive.model.File fileOut = driveService.files().insert(body, fileContent).execute();
                            if (fileOut != null)
                                showToast("Файл " + fileBook.getName() + " на Google Диск - Создан успешно!");
                            else
                                showToast("Ошибка создания файла " + fileBook.getName() + " на Google Диск!");
                        } else {
                            file = folders.getItems().get(0);
                            com.google.api.services.drive.model.File fileOut = driveService.files().update(file.getId(), body, fileContent).execute();
                            if (fileOut != null)
                                showToast("Файл " + fileBook.getName() + " на Google Диск - Обновлен успешно!");
                            else
                                showToast("Ошибка обновления файла " + fileBook.getName() + " на Google Диск!");
                        }
                    } catch (UserRecoverableAuthIOException e) {
                        // After consent, onActivityResult calls saveAllFilesToGoogleDrive for this
                        // request code.
                        showProgress(false);
                        startActivityForResult(e.getIntent(), REQUEST_AUTHORIZATION_SAVE_ALL);
                        return;
                    } catch (Exception e) {
                        showToast("Ошибка! Возможно проблемы с интернетом.");
                        showProgress(false);
                        // One failed file stops the loop, so later files are not tried.
                        return;
                    }
                }

                showProgress(false);
            }
        });
        t.start();
    }

    /**
     * Downloads the Drive copy whose title equals the local book's file name from the RenleRia
     * folder, overwrites pathBook with it and reloads the lists through startLoad. A missing
     * folder or a missing file only shows a toast and leaves the local book unchanged.
     */
    public void loadFileFromGoogleDrive(){
        Thread t = new Thread(new Runnable() {
            @Override
            public void run() {
            try {
            showProgress(true);
            File fileBook = new File(pathBook);
            setMessage_P_Dialog("Работаю! Подождите...\n\nСоединяюсь с Google Диском.");
            com.google.api.services.drive.model.File file;

            Drive.Files.List request = driveService.files().list().setQ("mimeType='application/vnd.google-apps.folder' and title='RenleRia' and trashed=false and 'root' in parents");
            FileList files = request.execute();
            if (files.getItems().size() < 1) {
                showToast("Папка программы на Google Диск - не найдена!");
                showProgress(false);
                return;
            }
            file = files.getItems().get(0);

            request = driveService.files().list().setQ("title='" + fileBook.getName() + "' and trashed=false and '" + file.getId() + "' in parents");
            files = request.execute();
            if (files.getItems().size() < 1) {
                showToast("Файл " + fileBook.getName() + " на Google Диск - не найден!");
                showProgress(false);
                return;
            }

            setMessage_P_Dialog("Работаю! Подождите...\n\nФайл найден идет скачивание.");
            file = files.getItems().get(0);
            // Content is fetched over the drive's own request factory, so the credential's
            // authorization is attached to the download.
            HttpResponse resp = driveService.getRequestFactory().buildGetRequest(new GenericUrl(file.getDownloadUrl())).execute();
            // The copy moves 1024-byte chunks and stops when read returns -1. Both streams are
            // closed on an error too.
            try (InputStream in = resp.getContent(); OutputStream out = new FileOutputStream(fileBook)) {
                byte[] buf = new byte[1024]; int len;
                while ((len = in.read(buf)) > 0) { out.write(buf, 0, len); }
            }
            showToast("Загрузка " + fileBook.getName() + " - Успешно!");

            // The downloaded file replaces the book on disk, so the loader must run again to
            // refresh sRecs and sPers.
            startLoad();
            showProgress(false);
            }
            catch (UserRecoverableAuthIOException e) {
                showProgress(false);
                startActivityForResult(e.getIntent(), REQUEST_AUTHORIZATION_LOAD);
            }
            catch (Exception e){
                showToast("Ошибка! Возможно проблемы с интернетом.");
                showProgress(false);
            }
            }
        });
        t.start();
    }

    /**
     * Downloads every file whose title contains .xml from the Drive RenleRia folder into the local
     * book folder, overwriting files with the same names, then reloads the current book. Any error
     * ends the run, and the files already written are kept.
     */
    public void loadAllFilesFromGoogleDrive(){
        Thread t = new Thread(new Runnable() {
            @Override
            public void run() {
            try {
            showProgress(true);
            setMessage_P_Dialog("Работаю! Подождите...\n\nСоединяюсь с Google Диском.");
            com.google.api.services.drive.model.File folder;

            Drive.Files.List request = driveService.files().list().setQ("mimeType='application/vnd.google-apps.folder' and title='RenleRia' and trashed=false and 'root' in parents");
            FileList folders = request.execute();
            if (folders.getItems().size() < 1) {
                showToast("Папка программы на Google Диск - не найдена!");
                showProgress(false);
                return;
            }
            folder = folders.getItems().get(0);

            // Candidates are any non-trashed file in the RenleRia folder whose title contains
            // ".xml".
            request = driveService.files().list().setQ("title contains '.xml' and trashed=false and '" + folder.getId() + "' in parents");
            FileList files = request.execute();
            if (files.getItems().size() < 1) {
                showToast("Файлы летных книжек на Google Диск - не найдены!");
                showProgress(false);
                return;
            }

            setMessage_P_Dialog("Работаю! Подождите...\n\nФайлы найдены, идет скачивание.");
            // Each title is resolved against the directory of the current book, so all files land
            // beside it.
            String dirBook = (new File(pathBook)).getParent();
            File folderBook = new File(dirBook + "/").getCanonicalFile();
            for (com.google.api.services.drive.model.File file : files.getItems()){
                File fileBook = new File(dirBook + "/" + file.getTitle());
                // A title whose resolved path leaves the book folder, such as one containing a
                // path separator or .., is skipped instead of being written.
                if (!folderBook.equals(fileBook.getCanonicalFile().getParentFile())) continue;

                HttpResponse resp = driveService.getRequestFactory().buildGetRequest(new GenericUrl(file.getDownloadUrl())).execute();
                try (InputStream in = resp.getContent(); OutputStream out = new FileOutputStream(fileBook)) {
                    byte[] buf = new byte[1024]; int len;
                    while ((len = in.read(buf)) > 0) { out.write(buf, 0, len); }
                }
                showToast("Загрузка " + fileBook.getName() + " - Успешно!");
            }

            showProgress(false);
            // The reload runs after every download so that a replaced copy of the current book is
            // read again.
            startLoad();
            }
            catch (UserRecoverableAuthIOException e) {
                showProgress(false);
                startActivityForResult(e.getIntent(), REQUEST_AUTHORIZATION_LOAD_ALL);
            }
            catch (Exception e){
                showToast("Ошибка! Возможно проблемы с интернетом.");
                showProgress(false);
            }
            }
        });
        t.start();
    }
    //------------------------------------------------------------------------------------------

    @Override
    protected void onSaveInstanceState(@NonNull Bundle outState) {
        // Only one fragment name can be kept under the key fragment; if more than one editor were
        // added, the later check wins. Each fragment adds its own fields to the bundle through
        // saveDataTo.
        if (f_addPer.isAdded()){
            outState.putAll(f_addPer.saveDataTo());
            outState.putString("fragment", "f_addPer");
        }
        if (f_addRec.isAdded()){
            outState.putAll(f_addRec.saveDataTo());
            outState.putString("fragment", "f_addRec");
        }
        if (f_stat.isAdded()) {
            outState.putAll(f_stat.saveDataTo());
            outState.putString("fragment", "f_stat");
        }
    }

    @Override
    protected void onRestoreInstanceState(@NonNull Bundle savedInstanceState) {
        // These are substring matches against the names stored in onSaveInstanceState. The saved
        // bundle, not the group and child arguments, supplies the fragment's data. Each is put back
        // as it was opened: the editors without a back stack entry, statistics with one.
        if (savedInstanceState.getString("fragment", "").contains("addPer")) {
            // Group 0 and child -1 are placeholders here; as noted above, the saved bundle
            // supplies the data.
            frag_Add_Per.initAddPer(R.id.menu_item_add_per, 0, -1, savedInstanceState);
            getFragmentManager().beginTransaction().replace(android.R.id.content, f_addPer).commit();
        }
        if (savedInstanceState.getString("fragment", "").contains("addRec")) {
            f_addRec.setRec(-1, savedInstanceState);
            getFragmentManager().beginTransaction().replace(android.R.id.content, f_addRec).commit();
        }
        if (savedInstanceState.getString("fragment", "").contains("stat")) {
            f_stat.setDates(Calendar.getInstance(), Calendar.getInstance(), savedInstanceState);
            getFragmentManager().beginTransaction().replace(android.R.id.content, f_stat).addToBackStack(null).commit();
        }
    }

    @Override
    protected void onStart() {
        // Either list being empty counts as not loaded. This covers the first start, the return
        // after onStop cleared the lists on finishing, and OnZamKomEskaClick clearing them.
        if (sRecs.size() < 1 || sPers.size() < 1){
            startLoad();
        }
        // The show_FlyBook preference chooses between the records view and the PER view; a view
        // already added is not replaced again.
        if (show_Nalet) {
            if (Options.getBoolean("sp_ZamKomEska", false) && show_zamkomeska) {
                getFragmentManager().beginTransaction().replace(android.R.id.content, f_zamkomeska).commit();
            } else {
                if (Options.getBoolean("show_FlyBook", true) && !f_nalet.isAdded()) {
                    getFragmentManager().beginTransaction().replace(android.R.id.content, f_nalet).commit();
                }
                if (!Options.getBoolean("show_FlyBook", true) && !f_uroven.isAdded()) {
                    getFragmentManager().beginTransaction().replace(android.R.id.content, f_uroven).commit();
                }
            }
        }
        else show_Nalet = true;

        super.onStart();
    }

    @Override
    protected void onStop() {
        // The static lists are dropped only when the activity finishes, and onStart of the next
        // start reloads them from the file because they are then empty. A covered or turned
        // activity keeps them.
        if (isFinishing()){
            // Clearing here makes a later start of the activity in the same process read the file
            // again instead of showing stale lists.
            sRecs.clear();
            sPers.clear();
            sChapters.clear();
        }
        super.onStop();
    }

    @Override
    public void onBackPressed() {
        // From the two main views, back first asks about unsaved changes through frag_Dialog_Quit,
        // then falls back to the f_zamkomeska screen when that option is on, and only otherwise
        // leaves the activity.
        if (f_nalet.isAdded() || f_uroven.isAdded()) {
            if (needSave) {
                new frag_Dialog_Quit().show(getFragmentManager(), "frag_Dialog_Quit");
                return;
            } else if (Options.getBoolean("sp_ZamKomEska", false)) {
                getFragmentManager().beginTransaction().replace(android.R.id.content, f_zamkomeska).commit();
                show_zamkomeska = true;
                return;
            }
        }
        if (f_addRec.isAdded()) {
            // The editors keep their own needSave flags; a dirty editor shows its confirmation
            // dialog, and a clean one returns to the matching list view.
            if (frag_Add_Rec.needSave) {
                f_addRec.show_Dialog_needSave();
            }
            else {
                getFragmentManager().beginTransaction().replace(android.R.id.content, f_nalet).commit();
            }
        }
        else if (f_addPer.isAdded()) {
            if (frag_Add_Per.needSave) {
                f_addPer.show_Dialog_needSave();
            }
            else {
                getFragmentManager().beginTransaction().replace(android.R.id.content, f_uroven).commit();
            }
        }
        else super.onBackPressed();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.renleria, menu);

        return true;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
        case REQUEST_ACCOUNT_PICKER:
            // The chosen account is stored and shown in the settings summary; a cancelled or empty
            // result changes nothing.
            if (resultCode == RESULT_OK && data != null && data.getExtras() != null) {
                String accountName = data.getStringExtra(AccountManager.KEY_ACCOUNT_NAME);
                if (accountName != null) {
                setGoogleDrive(accountName);
                Options.edit().putString("acc_Name_GD", accountName).apply();
                // This relies on frag_Opt_General having created p_GD, that is, on the chooser
                // having been opened from that settings screen.
                frag_Opt_General.p_GD.setSummary(accountName);
                // Suppresses one fragment replacement in the following onStart.
                show_Nalet = false;
                }
            }
            break;
        case REQUEST_AUTHORIZATION_SAVE:
            // For each authorization code, consent reruns the same Drive operation from the start,
            // and a refusal opens the account chooser so another account can be picked.
            if (resultCode == RESULT_OK) saveFileToGoogleDrive();
            else startActivityForResult(credential.newChooseAccountIntent(), REQUEST_ACCOUNT_PICKER);
            break;
        case REQUEST_AUTHORIZATION_LOAD:
            if (resultCode == RESULT_OK) loadFileFromGoogleDrive();
            else startActivityForResult(credential.newChooseAccountIntent(), REQUEST_ACCOUNT_PICKER);
            break;
        case REQUEST_AUTHORIZATION_SAVE_ALL:
            if (resultCode == RESULT_OK) saveAllFilesToGoogleDrive();
            else startActivityForResult(credential.newChooseAccountIntent(), REQUEST_ACCOUNT_PICKER);
            break;
        case REQUEST_AUTHORIZATION_LOAD_ALL:
            if (resultCode == RESULT_OK) loadAllFilesFromGoogleDrive();
            else startActivityForResult(credential.newChooseAccountIntent(), REQUEST_ACCOUNT_PICKER);
            break;
        }
    }

    // для работы с интерфейсом во вспомогательном потоке-------------------------------------
    void showToast(final String toast){
        // Toasts must be shown from the main thread, so the Drive threads post them here.
        runOnUiThread(new Runnable() {
        @Override
        public void run() {
        Toast.makeText(getApplicationContext(), toast, Toast.LENGTH_SHORT).show();
        }});
    }

    void setMessage_P_Dialog(final String mes){
        runOnUiThread(new Runnable() {
        @Override
        public void run() {
        f_d_Progress.setMess(mes);
        }});
    }

    void showProgress(final boolean show){
        runOnUiThread(new Runnable() {
        @Override
        public void run() {
        // Each call posts separately, so a show and a dismiss from a worker thread run in the
        // order they were posted.
        if (show) f_d_Progress.show(getFragmentManager(), "frag_d_Progress");
        else f_d_Progress.dismiss();
        }});
    }
    //----------------------------------------------------------------------------------------------

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.menu_item_load:
                // Loading needs Drive; without a gmail account only a hint is shown.
                if (isUseGoogleDrive()) loadFileFromGoogleDrive();
                else Toast.makeText(this, "Подключите Google Диск в Настройках.", Toast.LENGTH_LONG).show();
                break;
            case R.id.menu_item_save:
                // With Drive on, frag_Dialog_Save decides where to save; without it the book is
                // written locally through the save loader.
                if (isUseGoogleDrive()) new frag_Dialog_Save().show(getFragmentManager(), "frag_Dialog_Save");
                else startSave();
                break;
            case R.id.menu_item_about:
                new frag_Dialog_About().show(getFragmentManager(), "frag_Dialog_About");
                break;
            case R.id.menu_item_opt:
                startActivity(new Intent(this, Options.class));
                break;
            case R.id.menu_item_exit:
                // Exit follows the same rules as onBackPressed from the main views, except that it
                // finishes instead of passing back to the system.
                if (f_nalet.isAdded() || f_uroven.isAdded()) {
                    if (needSave) {
                        new frag_Dialog_Quit().show(getFragmentManager(), "frag_Dialog_Quit");
                        break;
                    } else if (Options.getBoolean("sp_ZamKomEska", false)) {
                        getFragmentManager().beginTransaction().replace(android.R.id.content, f_zamkomeska).commit();
                        show_zamkomeska = true;
                        break;
                    }
                }
                finish();
                break;
            case R.id.menu_item_load_all:
                if (isUseGoogleDrive()) loadAllFilesFromGoogleDrive();
                else Toast.makeText(this, "Подключите Google Диск в Настройках.", Toast.LENGTH_LONG).show();
                break;
            case R.id.menu_item_save_all:
                if (isUseGoogleDrive()) saveAllFilesToGoogleDrive();
                else Toast.makeText(this, "Подключите Google Диск в Настройках.", Toast.LENGTH_LONG).show();
                break;
            default:
                return super.onOptionsItemSelected(item);
        }
        return true;
    }

    @Override
    public Loader<String> onCreateLoader(int id, Bundle bundle) {
        // An unknown id yields null.
        AsyncTaskLoader<String> loader = null;
        switch (id){
            case ID_LOADER_LOAD_XML:
                loader = new load_XML(this);
                break;
            case ID_LOADER_SAVE_XML:
                loader = new save_XML(this);
                break;
        }

        return loader;
    }

    @Override
    public void onLoadFinished(Loader<String> loader, String s) {
        switch (loader.getId()){
            case ID_LOADER_LOAD_XML:
                // The finished loader is destroyed so that the next initLoader with this id
                // creates a fresh loader instead of handing back the old one and its result.
                getLoaderManager().destroyLoader(ID_LOADER_LOAD_XML);
                // A failed read, or a read that produced no records, replaces sRecs with one
                // record of three columns: text, number and time, with the values Любой текст, 0
                // and 0:00 and their colours.
                if (s.contains("Error") || sRecs.size() < 1){
                    sRecs.clear();
                    sRecs.add(new REC());

                    sRecs.get(0).grafs.add(new GRAFA());
                    sRecs.get(0).grafs.get(0).name = "Описание";
                    sRecs.get(0).grafs.get(0).type = "text";
                    sRecs.get(0).grafs.get(0).color = Color.parseColor("#00FF00");
                    sRecs.get(0).grafs.get(0).value = "Любой текст";

                    sRecs.get(0).grafs.add(new GRAFA());
                    sRecs.get(0).grafs.get(1).name = "Количество полетов";
                    sRecs.get(0).grafs.get(1).type = "number";
                    sRecs.get(0).grafs.get(1).color = Color.parseColor("#8080FF");
                    sRecs.get(0).grafs.get(1).value = "0";

                    sRecs.get(0).grafs.add(new GRAFA());
                    sRecs.get(0).grafs.get(2).name = "Общее время";
                    sRecs.get(0).grafs.get(2).type = "time";
                    sRecs.get(0).grafs.get(2).color = Color.parseColor("#00FFFF");
                    sRecs.get(0).grafs.get(2).value = "0:00";

                    Toast.makeText(this, "Создана летная книжка по умолчанию", Toast.LENGTH_LONG).show();
                }
                // The chapters and sPers are rebuilt together so that sPers keeps exactly one
                // inner list per chapter. Only this branch sets needSave, which makes the defaults
                // get written to the file just below: when the book was read, or when its file is
                // missing or empty. A book that exists but cannot be read is never overwritten.
                if (s.contains("Error") || sChapters.size() < 1){
                    sChapters.clear();
                    sChapters.add("Разное");
                    sPers.clear();
                    sPers.add(new ArrayList<PER>());
                    // One PER with preset values is placed in the single chapter Разное.
                    sPers.get(0).add(new PER());
                    sPers.get(0).get(0).Name = "Название перерыва";
                    sPers.get(0).get(0).Comm = "Комментарий к перерыву";
                    sPers.get(0).get(0).i1 = 12;
                    sPers.get(0).get(0).i2 = 6;
                    sPers.get(0).get(0).i3 = 3;
                    sPers.get(0).get(0).z_Color = Color.WHITE;
                    sPers.get(0).get(0).a1 = 30;
                    sPers.get(0).get(0).a2 = 15;
                    if (!s.contains("Error") || new File(pathBook).length() < 1) needSave = true;
                    Toast.makeText(this, "Создан перерыв по умолчанию", Toast.LENGTH_LONG).show();
                }
                // This writes back whatever the load or its defaults left marked as dirty. The
                // pilots list then goes on to its next book only once that save has reported.
                if (needSave) startSave();
                // Both list views are refreshed whether or not the defaults were used.
                f_nalet.put_Data_in_Adapter();
                f_uroven.put_Data_in_Adapter();
                // When a save was started, addItem waits until the save loader finishes, so it is
                // called once per load either way.
                if (f_zamkomeska.isAdded() && !needSave) f_zamkomeska.addItem();
                break;
            case ID_LOADER_SAVE_XML:
                // Destroyed for the same reason as the load loader, so each startSave runs a new
                // save.
                getLoaderManager().destroyLoader(ID_LOADER_SAVE_XML);
                // needSave is cleared once the save loader reports success, and its message is
                // shown as is.
                if (!s.startsWith("Ошибка")) needSave = false;
                Toast.makeText(this, s, Toast.LENGTH_LONG).show();
                // Lets f_zamkomeska go on only after the write has completed, whatever its
                // outcome.
                if (f_zamkomeska.isAdded()) f_zamkomeska.addItem();
                break;
        }
    }

    @Override
    public void onLoaderReset(Loader<String> stringLoader) { }

    public void startLoad(){
        // initLoader alone would not start an AsyncTaskLoader that has no cached result; forceLoad
        // runs the background read now.
        getLoaderManager().initLoader(ID_LOADER_LOAD_XML, null, this)
                .forceLoad();
    }

    public void startSave(){
        // The target file is passed through a static field, so it must be set before the loader is
        // created and started.
        save_XML.pilotFile = new File(pathBook);
        getLoaderManager().initLoader(ID_LOADER_SAVE_XML, null, this)
                .forceLoad();
    }

    @Override
    public void OnZamKomEskaClick() {
        // Emptying both lists makes the views start blank and lets the next onStart reload from
        // pathBook, which may have changed on the f_zamkomeska screen.
        sPers.clear();
        sRecs.clear();
        if (Options.getBoolean("show_FlyBook", true) && !f_nalet.isAdded()) {
            getFragmentManager().beginTransaction().replace(android.R.id.content, f_nalet).commit();
        }
        if (!Options.getBoolean("show_FlyBook", true) && !f_uroven.isAdded()) {
            getFragmentManager().beginTransaction().replace(android.R.id.content, f_uroven).commit();
        }
        // Cleared so that onStart shows the book views rather than f_zamkomeska.
        show_zamkomeska = false;
    }

    @Override
    public void onNaletClick(int id, int num) {
        // Both calendars start at the current moment; each case then moves the start, the end or
        // both to the period of record num.
        Calendar cal_beg = Calendar.getInstance();
        Calendar cal_end = Calendar.getInstance();
        switch (id){
            case R.id.menu_item_change_rec:
                f_addRec.setRec(num, null);
                getFragmentManager().beginTransaction().replace(android.R.id.content, f_addRec).commit();
                break;
            case R.id.menu_item_now:
                // Start is the date of record num at the current time of day, and the end stays
                // now.
                cal_beg.set(sRecs.get(num).calendar.get(Calendar.YEAR), sRecs.get(num).calendar.get(Calendar.MONTH), sRecs.get(num).calendar.get(Calendar.DAY_OF_MONTH));
                f_stat.setDates(cal_beg, cal_end, null);
                f_stat.show_stat = true;
                getFragmentManager().beginTransaction().replace(android.R.id.content, f_stat).addToBackStack(null).commit();
                break;
            case R.id.menu_item_month:
                cal_beg.set(sRecs.get(num).calendar.get(Calendar.YEAR), sRecs.get(num).calendar.get(Calendar.MONTH), 1);
                // Covers the record's whole month; for example a record in February 2024 gives 1
                // to 29 February, since the last day comes from getActualMaximum on the record's
                // own calendar.
                cal_end.set(sRecs.get(num).calendar.get(Calendar.YEAR), sRecs.get(num).calendar.get(Calendar.MONTH), sRecs.get(num).calendar.getActualMaximum(Calendar.DAY_OF_MONTH));
                f_stat.setDates(cal_beg, cal_end, null);
                f_stat.show_stat = true;
                getFragmentManager().beginTransaction().replace(android.R.id.content, f_stat).addToBackStack(null).commit();
                break;
            case R.id.menu_item_year:
                // Months are zero-based, so 0 and 11 span 1 January to 31 December of the record's
                // year.
                cal_beg.set(sRecs.get(num).calendar.get(Calendar.YEAR), 0, 1);
                cal_end.set(sRecs.get(num).calendar.get(Calendar.YEAR), 11, 31);
                f_stat.setDates(cal_beg, cal_end, null);
                f_stat.show_stat = true;
                getFragmentManager().beginTransaction().replace(android.R.id.content, f_stat).addToBackStack(null).commit();
                break;
            case R.id.menu_item_stat:
                // Both dates are now, and show_stat is left unchanged here, unlike the three dated
                // cases.
                f_stat.setDates(cal_beg, cal_end, null);
                getFragmentManager().beginTransaction().replace(android.R.id.content, f_stat).addToBackStack(null).commit();
                break;
            case R.id.menu_item_model:
                getFragmentManager().beginTransaction().replace(android.R.id.content, f_model).addToBackStack(null).commit();
                break;
            case R.id.menu_item_uroven:
                // The choice of view is stored, so onStart shows this same view on later starts.
                Options.edit().putBoolean("show_FlyBook", false).apply();
                getFragmentManager().beginTransaction().replace(android.R.id.content, f_uroven).commit();
                break;
            case R.id.menu_item_new_rec:
                f_addRec.setRec(-1, null);
                getFragmentManager().beginTransaction().replace(android.R.id.content, f_addRec).commit();
                break;
        }
    }

    @Override
    public void onUrovenClick(int id, int groupNum, int childNum) {
        switch (id){
            case R.id.menu_item_flybook:
                Options.edit().putBoolean("show_FlyBook", true).apply();
                getFragmentManager().beginTransaction().replace(android.R.id.content, f_nalet).commit();
                break;
            case R.id.menu_item_ins_per:
                frag_Add_Per.initAddPer(R.id.menu_item_ins_per, groupNum, childNum, null);
                getFragmentManager().beginTransaction().replace(android.R.id.content, f_addPer).commit();
                break;
            case R.id.menu_item_add_per:
                frag_Add_Per.initAddPer(R.id.menu_item_add_per, groupNum, childNum, null);
                getFragmentManager().beginTransaction().replace(android.R.id.content, f_addPer).commit();
                break;
            case R.id.menu_item_edit_per:
                frag_Add_Per.initAddPer(R.id.menu_item_edit_per, groupNum, childNum, null);
                getFragmentManager().beginTransaction().replace(android.R.id.content, f_addPer).commit();
                break;
        }
    }

    @Override
    public void onAddRecClick(int index, REC rec) {
        // The list view is shown even when rec is null, which returns from the editor without
        // changes.
        getFragmentManager().beginTransaction().replace(android.R.id.content, f_nalet).commit();
        if (rec != null){
            // A negative index adds a new record; otherwise the record at index is replaced.
            if (index < 0) sRecs.add(rec);
            else sRecs.set(index, rec);
            // Records are kept newest first by comparing d2 with d1; a record without a calendar
            // compares as equal to any other.
            Collections.sort(sRecs, new Comparator<REC>() {
                @Override
                public int compare(REC d1, REC d2) {
                    if (d1.calendar != null && d2.calendar != null){
                        return d2.calendar.compareTo(d1.calendar);
                    }
                    return 0;
                }
            });
            hideKeyboard();
            f_nalet.put_Data_in_Adapter();
            needSave = true;
        }
    }

    @Override
    public void onAddPerClick(int id, int groupNum, int childNum, PER per) {
        hideKeyboard();
        switch (id){
            case R.id.menu_item_ins_per:
                // Insertion at childNum shifts that PER and the ones after it down within group
                // groupNum.
                if (groupNum > -1 && childNum > -1 && per != null){
                    sPers.get(groupNum).add(childNum, per);
                }
                break;
            case R.id.menu_item_add_per:
                if (groupNum > -1 && per != null) sPers.get(groupNum).add(per);
                break;
            case R.id.menu_item_edit_per:
                if (groupNum > -1 && childNum > -1 && per != null){
                    sPers.get(groupNum).set(childNum, per);
                }
                break;
        }
        f_uroven.put_Data_in_Adapter();
        // needSave is set after every return from the editor, including when per is null and the
        // list was left unchanged.
        needSave = true;
        getFragmentManager().beginTransaction().replace(android.R.id.content, f_uroven).commit();
    }

    @Override
    public void onModelClick() {
        // The statistics and model screens are opened with addToBackStack, so the whole stack is
        // popped before f_nalet is shown, leaving back with nothing to undo.
        getFragmentManager().popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
        getFragmentManager().beginTransaction().replace(android.R.id.content, f_nalet).commit();
    }

    @Override
    public void onStat() {
        hideKeyboard();
        getFragmentManager().popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
        getFragmentManager().beginTransaction().replace(android.R.id.content, f_nalet).commit();
    }

    /**
     * An empty path falls back to RenleRia/FlyBook.xml on external storage and is stored. Options
     * must already be set.
     */
    static void checkPath(Context ctx){
        // A null pathBook is read again from preferences, since this static method may run before
        // onCreate has set it.
        if(pathBook == null) pathBook = Options.getString("etp_path_book", "");
        if (pathBook.length() < 1) {
            pathBook = Environment.getExternalStorageDirectory().getAbsolutePath() + "/RenleRia/FlyBook.xml";
            Options.edit().putString("etp_path_book", pathBook).apply();
        }

        // Only the parent directory is created, not the book file; for the default path that is
        // RenleRia on external storage.
        File dir = new File((new File(pathBook)).getParent());
        if (!dir.exists()){
            if (!dir.mkdirs()){
                Toast.makeText(ctx, dir.getPath() + "\nОшибка записи в память телефона,\nзавершение работы программы!", Toast.LENGTH_LONG).show();
                // The whole process ends when the folder cannot be made, because no book could be
                // read or written without it.
                System.exit(0);
            }
        }
    }

    public static String getVersion(Context ctx) {
        String version = "";
        try {
            // Asks the package manager for this package's versionName and returns it after a
            // leading space and v.; any failure returns an empty string.
            PackageInfo pInfo = ctx.getPackageManager().getPackageInfo("renleria.base", 0);
            version = (" v." + pInfo.versionName);
        } catch (Exception ignored) {}
        return version;
    }

    public void hideKeyboard(){
        // The window token of the focused view is needed to close the keyboard; without a focused
        // view nothing happens.
        View view = this.getCurrentFocus();
        if (view != null) {
            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(view.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
        }
    }

    public void showKeyboard(){
        View view = this.getCurrentFocus();
        if (view != null) {
            InputMethodManager manager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            // Uses the same focused-view token as hideKeyboard with the SHOW_IMPLICIT flag;
            // without a focused view nothing happens.
            manager.showSoftInputFromInputMethod(view.getWindowToken(), InputMethodManager.SHOW_IMPLICIT);
        }
    }
}
