/*
 * Started-only service that keeps one BatteryTimeBroadcast registered for system battery-changed
 * intents while it is alive, and unregisters it when destroyed.
 */
package com.melnolia.powerbooster.Services;

import android.app.Service;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.IBinder;

import com.melnolia.powerbooster.Receivers.BatteryTimeBroadcast;

public class BatteryTrack extends Service {
    public static final String ACTION = "com.jksol.batterysaverapp.GET_BATTERY_DATA";
    BatteryTimeBroadcast batteryTimeBroadcast;
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {

        super.onCreate();
        final IntentFilter theFilter = new IntentFilter();
        /** System Defined Broadcast */
        theFilter.addAction(Intent.ACTION_BATTERY_CHANGED);

        batteryTimeBroadcast = new BatteryTimeBroadcast();
        // Battery-changed is a sticky broadcast that only receivers registered in code can get, so
        // registering here also delivers the current battery state at once.
        this.registerReceiver(batteryTimeBroadcast, theFilter);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Unregisters the same instance that onCreate registered.
        unregisterReceiver(batteryTimeBroadcast);
    }

}
