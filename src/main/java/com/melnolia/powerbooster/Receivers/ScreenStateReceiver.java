package com.melnolia.powerbooster.Receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

/**
 * Registered by NotificationService for screen on/off. On screen on, the sticky battery state is
 * run through BatteryTimeBroadcast again, so the status notification shows a fresh estimate.
 */
public class ScreenStateReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        // Screen off and any other action do nothing.
        if (!Intent.ACTION_SCREEN_ON.equals(intent.getAction())) {
            return;
        }
        // A null receiver only reads the current sticky intent and registers nothing.
        Intent batteryStatus = context.getApplicationContext().registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
        // null when there is no sticky battery intent; then nothing is updated.
        if (batteryStatus != null) {
            new BatteryTimeBroadcast().onReceive(context, batteryStatus);
        }
    }
}
