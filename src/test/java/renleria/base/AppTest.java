/*
 * Checks that ExceptionHandler writes crash.txt and passes the exception on only when chain is
 * set, and that the About menu item opens a dialog with the versioned title and the text from
 * R.string.st_fly_safe.
 */
package renleria.base;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
public class AppTest {

    @Test
    public void uncaughtExceptionIsWrittenAndHandedOn() throws Exception {
        // Running under Robolectric, the application has already installed an ExceptionHandler as
        // the default handler.
        assertTrue(Thread.getDefaultUncaughtExceptionHandler() instanceof ExceptionHandler);
        final Throwable[] handedOn = new Throwable[1];
        Thread.UncaughtExceptionHandler before = Thread.getDefaultUncaughtExceptionHandler();
        // The recorder has to be the default before the handler under test is built, because the
        // constructor captures the current default as the handler to pass on to.
        Thread.setDefaultUncaughtExceptionHandler((t, e) -> handedOn[0] = e);
        try {
            RuntimeException boom = new RuntimeException("boom");
            new ExceptionHandler(RuntimeEnvironment.getApplication(), true).uncaughtException(Thread.currentThread(), boom);
            assertSame(boom, handedOn[0]);
            String trace = Book.read(new File(RuntimeEnvironment.getApplication().getFilesDir(), "crash.txt").getPath());
            // The trace contains this test's class name because boom was created inside this
            // method.
            assertTrue(trace, trace.contains("java.lang.RuntimeException: boom") && trace.contains("AppTest"));

            handedOn[0] = null;
            // FileWriter overwrites crash.txt here, and with chain false the recorder must stay
            // untouched.
            new ExceptionHandler(RuntimeEnvironment.getApplication(), false).uncaughtException(Thread.currentThread(), boom);
            assertEquals(null, handedOn[0]);
        } finally {
            // Restoring the original default keeps later tests on the application's own handler.
            Thread.setDefaultUncaughtExceptionHandler(before);
        }
    }

    @Test
    public void aboutDialogShowsNameVersionAndText() {
        RenleRia a = Book.start(null);
        shadowOf(a).clickMenuItem(R.id.menu_item_about);
        Book.waitFor(() -> ShadowDialog.getLatestDialog() != null);
        AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(d.isShowing());
        // The title is R.string.app_name followed directly by RenleRia.getVersion.
        assertEquals("RenleRia v.1.0", shadowOf(d).getTitle().toString());
        assertTrue(hasText(d.getWindow().getDecorView(), a.getString(R.string.st_fly_safe)));
    }

    static boolean hasText(View v, String text) {
        ArrayList<View> found = new ArrayList<>();
        // Collects every view under v whose displayed text contains text.
        v.findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
        return !found.isEmpty();
    }
}
