/*
 * Registers itself as a receiver for the system battery-low broadcast on a given service, and runs
 * the caller's runnable 100 ms after that broadcast arrives. setBatteryLowActionAndStartMonitoring
 * must be called first, because it stores the service and runnable that stopMonitoringBattery and
 * onReceive later use. isMonitoring keeps the receiver registered at most once.
 */
package com.ibm.research.jugaadmesh.service;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;

/**
 *  Inform the app of a battery low event.
 */
final class BatteryUtilities extends BroadcastReceiver {

    private boolean isMonitoring = false;
    private Service service;
    private Runnable runnable;

    public void setBatteryLowActionAndStartMonitoring(Service service, Runnable r){
        // Repeat calls while monitoring are ignored, so the first service and runnable stay in
        // force until monitoring stops.
        if(!isMonitoring) {
            this.service = service;
            this.runnable = r;
            isMonitoring = true;
            IntentFilter filter = new IntentFilter();
            filter.addAction(Intent.ACTION_BATTERY_LOW);
            service.registerReceiver(this, filter);
        }
    }

    public void stopMonitoringBattery() {
        if(isMonitoring) {
            isMonitoring = false;
            try {
                service.unregisterReceiver(this);
            }catch(IllegalArgumentException e){
                MessageManager.mLog(3, "BatteryUtilities", "IllegalArgumentException while un-registering battery low receiver:" + e.toString());
            }
        }
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if(intent.getAction().equals(Intent.ACTION_BATTERY_LOW)){
            // Unregistering first means a second battery-low broadcast cannot post the runnable
            // again.
            stopMonitoringBattery();
            MessageManager.mLog(3, "BatteryUtilities", "[BATTERY] BATTERY TOO LOW INTENT RECEIVED - SHUTTING DONW ");
            // A no-argument Handler binds to the calling thread's looper. Receivers registered
            // without a scheduler run onReceive on the main thread.
            Handler h = new Handler();
            h.postDelayed(runnable, 100);
        }
    }
}
