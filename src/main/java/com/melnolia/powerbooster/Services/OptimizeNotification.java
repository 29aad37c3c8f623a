/*
 * Posts a reminder notification only when started with the OptimizeBattery action while the saved
 * "battery_optimize_notification" preference is true. onStartCommand checks both conditions, calls
 * showNotification if they hold, and stops the service on every start whatever the outcome.
 * showNotification wraps an intent for BatteryOptimizingNew in a PendingIntent and posts it under
 * one fixed id, so a newer reminder replaces one still showing.
 */
package com.melnolia.powerbooster.Services;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;

import com.melnolia.powerbooster.Activity.BatteryOptimizingNew;
import com.melnolia.powerbooster.R;
import com.melnolia.powerbooster.Utils.Utils;

/**
 * Started by the reminder alarm MenuActivity sets. While the optimize switch is on, it posts a
 * notification that opens BatteryOptimizingNew, then stops.
 */
public class OptimizeNotification extends Service {
    public static final String ACTION_OPTIMIZE = "OptimizeBattery";
    private static final int OPTIMIZE_NOTIF_ID = 106;

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Any other action only stops the service.
        if (ACTION_OPTIMIZE.equals(intent.getAction())) {
            // The default false means no reminder until the preference has been saved as true.
            boolean optimize = (boolean) Utils.getValueFromPreference(this, Boolean.class, "battery_optimize_notification", false);
            if (optimize) {
                showNotification();
            }
        }
        // START_NOT_STICKY keeps the system from recreating the service after it is killed.
        stopSelf();
        return START_NOT_STICKY;
    }

    private void showNotification() {
        Intent notifyIntent = new Intent(this, BatteryOptimizingNew.class);
        // The context here is a service, not an activity, so starting an activity from it needs a
        // new task.
        notifyIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, notifyIntent, 0);

        NotificationCompat.Builder builder = new NotificationCompat.Builder(this)
                .setSmallIcon(R.drawable.ic_logo)
                .setContentTitle(getResources().getString(R.string.app_name))
                .setContentText("Optimize your battery now")
                .setContentIntent(pendingIntent)
                .setAutoCancel(true);

        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.notify(OPTIMIZE_NOTIF_ID, builder.build());
    }
}
