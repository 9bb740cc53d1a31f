package com.weather.util.app;

import android.annotation.SuppressLint;
import android.app.Application;
import android.content.Context;

/**
 * The base of the app's Application: keeps the application context for the code that has no other
 * Context at hand.
 */
public abstract class AbstractTwcApplication extends Application {
    @SuppressLint("StaticFieldLeak") // the application context lives as long as the process
    private static Context appContext;

    @Override
    public void onCreate() {
        appContext = getApplicationContext();
        super.onCreate();
    }

    /**
     * @return the application context; null before the Application's onCreate
     */
    public static Context getAppContext() {
        return appContext;
    }
}
