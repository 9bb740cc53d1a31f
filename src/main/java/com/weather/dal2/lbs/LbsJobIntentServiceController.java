package com.weather.dal2.lbs;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.squareup.otto.Subscribe;
import com.weather.dal2.locations.FollowMe;
import com.weather.dal2.system.AppEvent;
import com.weather.util.app.AbstractTwcApplication;

/**
 * Decides when to look for the follow-me location again: at app start, on a manual refresh and when
 * the location providers change. Nothing is looked up while LBS is off.
 */
public class LbsJobIntentServiceController extends BroadcastReceiver {

    private static final LbsJobIntentServiceController INSTANCE = new LbsJobIntentServiceController();

    public static LbsJobIntentServiceController getInstance() {
        return INSTANCE;
    }

    @Override
    public void onReceive(final Context context, final Intent intent) {
        requestUpdate(context);
    }

    public void onManualRefresh() {
        requestUpdate(AbstractTwcApplication.getAppContext());
    }

    @Subscribe
    public void onAppEvent(final AppEvent event) {
        requestUpdate(AbstractTwcApplication.getAppContext());
    }

    private static void requestUpdate(final Context context) {
        if (FollowMe.getInstance().isLbsActive()) {
            LbsJobIntentService.enqueueUpdate(context);
        }
    }
}
