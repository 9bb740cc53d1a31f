package com.weather.dal2.system;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.weather.dal2.lbs.LbsJobIntentServiceController;
import com.weather.util.log.LogUtils;
import com.weather.util.log.LoggingMetaTags;

/**
 * Receives the system broadcasts registered at app start (user present, power, location providers
 * and mode, airplane mode). Each may change where the device is or whether a position can be found,
 * so each asks the LBS controller for a new follow-me position.
 */
public class SystemBroadcastReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(final Context context, final Intent intent) {
        LogUtils.d("SystemBroadcastReceiver", LoggingMetaTags.TWC_BROADCASTS, "onReceive: intent=%s", intent);
        LbsJobIntentServiceController.getInstance().onReceive(context, intent);
    }
}
