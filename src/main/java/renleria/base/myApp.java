package renleria.base;

import android.app.Application;

/**
 * <p>
 * This class is used only to install the {@link ExceptionHandler}
 */
public class myApp extends Application {
    @Override
    public void onCreate()
    {
        // Set before super.onCreate() so failures during the rest of start-up also reach the
        // handler.
        Thread.setDefaultUncaughtExceptionHandler(new ExceptionHandler(this, true));
        super.onCreate();
    }
}
