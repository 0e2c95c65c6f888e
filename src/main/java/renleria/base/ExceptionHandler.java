package renleria.base;

import android.content.Context;

import java.io.File;
import java.io.FileWriter;
import java.io.PrintWriter;

/**
 * Writes the stack trace of an uncaught exception to crash.txt in the app's files folder. With
 * chain set, the exception then goes on to the handler that was the default before this one.
 */
public class ExceptionHandler implements Thread.UncaughtExceptionHandler {

    private final Context ctx;
    private final boolean chain;
    private final Thread.UncaughtExceptionHandler previous;

    public ExceptionHandler(Context context, boolean chain) {
        ctx = context;
        this.chain = chain;
        previous = Thread.getDefaultUncaughtExceptionHandler();
    }

    @Override
    public void uncaughtException(Thread thread, Throwable ex) {
        try {
            PrintWriter pw = new PrintWriter(new FileWriter(new File(ctx.getFilesDir(), "crash.txt")));
            ex.printStackTrace(pw);
            pw.close();
        } catch (Exception ignored) {}
        if (chain && previous != null) previous.uncaughtException(thread, ex);
    }
}
