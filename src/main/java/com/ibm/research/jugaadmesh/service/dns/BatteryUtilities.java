package com.ibm.research.jugaadmesh.service.dns;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;

import com.ibm.research.jugaadmesh.service.MessageManager;

/**
 * Helper class that sets a listener for low battery and runs a given action if there is one.
 */
final class BatteryUtilities extends BroadcastReceiver {

  private boolean isMonitoring = false;
  private Service service;
  private Runnable runnable;

  /**
   * Starts monitoring for batter low. If low battery is detected the runable argument is run.
   * @param service the service to monitor battery for
   * @param runnable the Runable to run on low battery.
   */
  public void setBatteryLowActionAndStartMonitoring(Service service, Runnable runnable) {
    // Guards against registering the same receiver twice.
    if (this.isMonitoring) {
      return;
    }
    this.service = service;
    this.runnable = runnable;
    this.isMonitoring = true;
    IntentFilter filter = new IntentFilter();
    filter.addAction(Intent.ACTION_BATTERY_LOW);
    service.registerReceiver(this, filter);
  }
  
  /**
   * Stops monitoring and unregisters the receiver.
   */
  public void stopMonitoringBattery() {
    if (this.isMonitoring) {
      this.isMonitoring = false;
      try {
        // unregisterReceiver throws IllegalArgumentException for a receiver that is not
        // registered; that case is logged and otherwise ignored.
        this.service.unregisterReceiver(this);
      } catch (IllegalArgumentException e) {
        MessageManager.mLog(3, "BatteryUtilities", "IllegalArgumentException while un-registering battery low receiver:" + e.toString());
      }
    }
  }
  
  /**
   * Handles low battery warning
   */
  @Override
  public void onReceive(Context context, Intent intent) {

    if (intent.getAction().equals(Intent.ACTION_BATTERY_LOW)) {

      // Monitoring is stopped first, so a repeated low-battery broadcast cannot run the action a
      // second time.
      this.stopMonitoringBattery();
      MessageManager.mLog(3, "BatteryUtilities", "[BATTERY] BATTERY TOO LOW INTENT RECEIVED - SHUTTING DONW ");

      // A Handler created here binds to the looper of the thread running onReceive, and the action
      // runs on that thread 100 ms later.
      Handler handler = new Handler();
      handler.postDelayed(this.runnable, 100);
    }
  }
}
