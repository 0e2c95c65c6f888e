package renleria.base;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.AlertDialog;
import android.os.Looper;
import android.view.ContextMenu;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.preference.PreferenceManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.function.BooleanSupplier;

import renleria.flybook.frag_Nalet;

/** Writes books and starts RenleRia on them, as the launcher would. */
public final class Book {

    /** The activity that start opened last, for turning the device. */
    public static ActivityController<RenleRia> controller;

    private Book() {}

    /** A book file with the given rec and chapter elements inside its data element. */
    public static String write(File file, String body) throws Exception {
        file.getParentFile().mkdirs();
        try (OutputStreamWriter w = new OutputStreamWriter(new FileOutputStream(file), StandardCharsets.UTF_8)) {
            w.write("<?xml version='1.0' encoding='UTF-8' standalone='yes' ?>\n<data>" + body + "</data>");
        }
        return file.getAbsolutePath();
    }

    public static String read(String path) throws Exception {
        return new String(Files.readAllBytes(new File(path).toPath()), StandardCharsets.UTF_8);
    }

    /** Starts RenleRia on the book at path (null: the default path) and waits for it to load. */
    public static RenleRia start(String path) {
        return start(path, true);
    }

    /** The same, with the permissions allowed already or still to be asked. */
    public static RenleRia start(String path, boolean allowed) {
        Application app = RuntimeEnvironment.getApplication();
        if (allowed) shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.GET_ACCOUNTS);
        else shadowOf(app).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.GET_ACCOUNTS);
        if (path != null)
            PreferenceManager.getDefaultSharedPreferences(app).edit().putString("etp_path_book", path).commit();
        RenleRia.sRecs.clear();
        RenleRia.sPers.clear();
        RenleRia.sChapters.clear();
        frag_Nalet.monthsData.clear();
        RenleRia.needSave = false;
        RenleRia.show_zamkomeska = true;
        RenleRia.pathBook = null;
        controller = Robolectric.buildActivity(RenleRia.class).setup();
        RenleRia activity = controller.get();
        settle(activity);
        return activity;
    }

    /** Waits until the book's load and save loaders have reported. */
    public static void settle(RenleRia activity) {
        waitFor(() -> activity.getLoaderManager().getLoader(0) == null
                && activity.getLoaderManager().getLoader(1) == null);
    }

    /** Picks an item of the action bar's menus, as a tap would. */
    public static void menu(RenleRia activity, int id) {
        shadowOf(activity).clickMenuItem(id);
        waitFor(() -> true);
    }

    /** Picks an item of a long-tap menu, as the list's context menu hands it to the fragments. */
    public static void contextItem(RenleRia activity, int id, ContextMenu.ContextMenuInfo info) {
        activity.onMenuItemSelected(Window.FEATURE_CONTEXT_MENU, new RoboMenuItem(id) {
            @Override
            public ContextMenu.ContextMenuInfo getMenuInfo() {
                return info;
            }
        });
        waitFor(() -> true);
    }

    /** The dialog shown last, once it shows. */
    public static AlertDialog dialog() {
        waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    /** Presses a button of the dialog shown last and lets the app react. */
    public static void press(int button) {
        AlertDialog d = dialog();
        d.getButton(button).performClick();
        ShadowDialog.reset();
        waitFor(() -> true);
    }

    /** The first view of that class under root. */
    public static <T extends View> T find(View root, Class<T> type) {
        if (type.isInstance(root)) return type.cast(root);
        if (root instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                T t = find(((ViewGroup) root).getChildAt(i), type);
                if (t != null) return t;
            }
        return null;
    }

    /** Idles the main looper while the loaders and threads work, until done holds. */
    public static void waitFor(BooleanSupplier done) {
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (done.getAsBoolean()) return;
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
            try { Thread.sleep(2); } catch (InterruptedException e) { throw new AssertionError(e); }
        }
    }
}
