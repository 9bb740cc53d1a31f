/*
 * Holds a splash screen for a configured time, then opens onboarding. onCreate records the start
 * time, asks for a limited weather refresh only when a location already exists, and initializes
 * mobile ads. Each onResume posts StartupRunnable after whatever part of the splash time remains,
 * and onPause removes it, so leaving the screen delays the hand-off instead of firing it in the
 * background. The runnable launches OnBoardActivity, passing whether a refresh was requested, and
 * finishes the splash.
 */
package com.weather.alps;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;

import com.google.android.gms.ads.MobileAds;
import com.weather.alps.onboard.OnBoardActivity;
import com.weather.commons.app.TWCBaseActivity;
import com.weather.commons.locations.LocationManager;
import com.weather.dal2.weatherconnections.NetworkStatus;
import com.weather.dal2.weatherconnections.WeatherRequestManager;
import com.weather.util.log.LogUtil;
import com.weather.util.log.LoggingMetaTags;

public class SplashScreenActivity extends TWCBaseActivity {
    private Handler handler;
    /**
     * Uptime in milliseconds when doSplashyWork began; every elapsed-time calculation is measured
     * from it.
     */
    private long startTime;
    private long splashScreenTime;
    /**
     * True only when a location existed at creation and a refresh was requested; this is not a
     * report that the refresh finished.
     */
    private boolean isWeatherRefreshed;

    private final Runnable startupRunnable = new StartupRunnable();

    private final class StartupRunnable implements Runnable {
        @Override
        public void run() {
            LogUtil.d("SplashScreenActivity", LoggingMetaTags.TWC_UI,
                    "StartupRunnable: run at elapsed %sms", SystemClock.uptimeMillis() - startTime);

            Intent intent = new Intent(SplashScreenActivity.this, OnBoardActivity.class);
            intent.putExtra("com.weather.alps.SplashScreenActivity.weather_refreshed", isWeatherRefreshed);
            SplashScreenActivity.this.startActivity(intent);
            // Finishing removes the splash from the back stack, so Back from onboarding does not
            // return here.
            SplashScreenActivity.this.finish();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        LogUtil.d("SplashScreenActivity", LoggingMetaTags.TWC_UI, "onCreate");
        super.onCreate(savedInstanceState);

        // Total splash duration in milliseconds, read from an integer resource.
        splashScreenTime = getResources().getInteger(R.integer.splashScreenTime);
        handler = new Handler();

        doSplashyWork();

        LogUtil.d("SplashScreenActivity", LoggingMetaTags.TWC_UI, "onCreate: done");
    }

    private void doSplashyWork() {
        startTime = SystemClock.uptimeMillis();

        LogUtil.d("SplashScreenActivity", LoggingMetaTags.TWC_UI,
                "doSplashyWork: start splash timer. startTime=%s, splashScreenTime=%sms", startTime, splashScreenTime);

        LogUtil.d("SplashScreenActivity", LoggingMetaTags.TWC_UI,
                "doSplashyWork: check/refresh weather");

        if (LocationManager.getInstance().hasLocation()) {
            final NetworkStatus networkStatus = new NetworkStatus(getApplicationContext());
            WeatherRequestManager.getInstance().doLimitedRefresh(networkStatus);
            isWeatherRefreshed = true;
        }

        LogUtil.d("SplashScreenActivity", LoggingMetaTags.TWC_UI,
                "doSplashyWork: initialize ads");

        MobileAds.initialize(this);
    }

    @Override
    protected void onResume() {
        LogUtil.d("SplashScreenActivity", LoggingMetaTags.TWC_UI, "onResume");
        super.onResume();

        final long elapsed = SystemClock.uptimeMillis() - startTime;

        // Example: splashScreenTime 2000 ms and resume 300 ms after start gives 1700 ms. A resume
        // after 2500 ms gives -500, and Handler treats a negative delay as zero, so onboarding
        // starts as soon as possible.
        final long remainingSplashDuration = splashScreenTime - elapsed;

        LogUtil.d("SplashScreenActivity", LoggingMetaTags.TWC_UI,
                "onResume: remainingSplashDuration=%sms", remainingSplashDuration);

        handler.postDelayed(startupRunnable, remainingSplashDuration);

        LogUtil.d("SplashScreenActivity", LoggingMetaTags.TWC_UI, "onResume: done");
    }

    @Override
    protected void onPause() {
        LogUtil.d("SplashScreenActivity", LoggingMetaTags.TWC_UI,
                "onPause: elapsed=%sms", SystemClock.uptimeMillis() - startTime);

        // Cancels the pending hand-off; the next onResume posts it again with a recomputed
        // remainder.
        handler.removeCallbacks(startupRunnable);
        super.onPause();
    }
}
