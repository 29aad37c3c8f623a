/*
 * Keeps a status notification showing the estimated charge or discharge time, and posts optional
 * full-charge, low-battery and battery-level notifications. onStartCommand stores the service as
 * the static mContext, registers a ScreenStateReceiver and a local receiver for
 * BatteryTimeBroadcast.ACTION, and posts an initial notification. Each local broadcast reaches
 * ReceiveBatteryDataBroadcast, which reads the status, hour, minute and percentage extras. It
 * routes them to UpdateNotification and, when the matching preferences are on, to the other
 * notification methods. mContext and mNotificationManager are set in onStartCommand, so those
 * methods depend on it having run first.
 */
package com.melnolia.powerbooster.Services;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.IBinder;
import android.service.notification.StatusBarNotification;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.widget.RemoteViews;

import com.melnolia.powerbooster.Activity.BatteryOptimizingNew;
import com.melnolia.powerbooster.Activity.MainActivity;
import com.melnolia.powerbooster.R;
import com.melnolia.powerbooster.Receivers.BatteryTimeBroadcast;
import com.melnolia.powerbooster.Receivers.ScreenStateReceiver;
import com.melnolia.powerbooster.Utils.OBS;
import com.melnolia.powerbooster.Utils.Utils;

public class NotificationService extends Service {
    /**
     * This is the Notification ID for the OnGoing Notification
     */
    public static final int ONGOING_NOTIFICATION_ID = 703710;

    /**
     * Notification IDs used by this service
     */
    private static final int NOTIF_ID = 100;
    private static final int COMPLETED_NOTIF_ID = 101;
    private static final int FULL_CHARGECOMPLETED_NOTIF_ID = 104;
    /**
     * Shared by LowBatteryNotification and BatteryPercentageNotification, so whichever posts later
     * replaces the other.
     */
    private static final int LOW_BATTERY_OPTIMIZE_NOTIF_ID = 105;
    public static final int LAYOUT_ID = R.layout.full_charge_notification_layout;
    /**
     * Static and assigned in onStartCommand; every notification method and every preference read
     * here goes through it.
     */
    private static Context mContext;
    /**
     * Assigned in onStartCommand after the first GenerateNotification call.
     */
    private NotificationManager mNotificationManager;
    /**
     * This is the receiver for Screen On/Off
     */
    private ScreenStateReceiver mScreenStateReceiver = null;

    /**
     * Builds, but does not post, the status notification for text s. Tapping it brings
     * MainActivity forward, and it alerts only on its first post.
     */
    public NotificationCompat.Builder GenerateNotification(String s) {
        Intent notifyIntent = new Intent(mContext, MainActivity.class);
        notifyIntent.addFlags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
        PendingIntent pendingIntent = PendingIntent.getActivity(mContext, NOTIF_ID, notifyIntent, 0);
        NotificationCompat.Builder builder = new NotificationCompat.Builder(OBS.getInstance().getApplicationContext())
                .setSmallIcon(getNotificationIcon())
                .setContentIntent(pendingIntent)
                .setAutoCancel(false)
                .setOnlyAlertOnce(true)
                .setContentTitle(getResources().getString(R.string.app_name))
                .setContentText(s);
        // With fixed_notification on, the notification is ongoing and cannot be swiped away;
        // otherwise the user can dismiss it.
        if ((boolean) Utils.getValueFromPreference(mContext, Boolean.class, "fixed_notification", false)) {
            builder.setOngoing(true);
        } else builder.setOngoing(false);
        return builder;
    }

    private int getNotificationIcon() {
        // From Lollipop on, the small icon is drawn as a white silhouette from its alpha channel,
        // so the transparent logo is used there.
        boolean useWhiteIcon = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP);
        return useWhiteIcon ? R.drawable.trans_logo : R.drawable.ic_logo;
    }

    /**
     * Notification Updater
     *
     * @param s       Notification String
     * @param battery battery level
     */
    private void UpdateNotification(String s, int battery) {
        NotificationCompat.Builder builder = GenerateNotification(s);

        if ((boolean) Utils.getValueFromPreference(mContext, Boolean.class, "fixed_notification", false)) {

            // With fixed_notification on, every update is re-posted under NOTIF_ID and replaces
            // the previous text.
            mNotificationManager.notify(NOTIF_ID, builder.build());
        } else {
            // Without the fixed preference the text is refreshed only while the status
            // notification is still shown, or at each multiple of 10 percent.
            if (isNotificationVisible()) {
                mNotificationManager.notify(NOTIF_ID, builder.build());
            } else if (battery == 10 || battery == 20 || battery == 30 || battery == 40 || battery == 50 || battery == 60 || battery == 70 || battery == 80 || battery == 90 || battery == 100) {
                mNotificationManager.notify(NOTIF_ID, builder.build());
            }
        }
    }

    /**
     * Notification Visibility ID
     *
     * @return notification visibility and notification id
     */
    private boolean isNotificationVisible() {
        // From Marshmallow on the shown notifications can be read back, so a dismissed one counts
        // as gone; GenerateNotification has just made the PendingIntent probed below.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // getActiveNotifications returns only this app's notifications, so matching the id is
            // enough.
            for (StatusBarNotification shown : mNotificationManager.getActiveNotifications()) {
                if (shown.getId() == NOTIF_ID) return true;
            }
            return false;
        }
        Intent notificationIntent = new Intent(mContext, MainActivity.class);
        PendingIntent test = PendingIntent.getActivity(mContext, NOTIF_ID, notificationIntent, PendingIntent.FLAG_NO_CREATE);
        return test != null;
    }

    /**
     * Generate Full Charge Notification and Descriptive notification
     */
    private void FullChargeNotification() {
        // Posted under its own id and cancelled on tap. It alerts again on every call because
        // setOnlyAlertOnce is false. The receiver calls it on each charging update that reads 00h
        // 00m while full_charge_notification is on.
        Intent intent = new Intent(mContext, MainActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
        PendingIntent pii = PendingIntent.getActivity(mContext, 0, intent, 0);

        RemoteViews views = new RemoteViews(mContext.getPackageName(),
                R.layout.full_charge_notification_layout);
        views.setImageViewResource(R.id.notiappicon,
                R.drawable.logo);
        views.setImageViewResource(R.id.button,
                R.drawable.full_battery);


        NotificationCompat.Builder notification = new NotificationCompat.Builder(OBS.getInstance().getApplicationContext())
                .setSmallIcon(R.drawable.full_battery)
                .setContentIntent(pii)
                .setAutoCancel(true)
                .setOnlyAlertOnce(false)
                .setContentText(getResources().getString(R.string.chargecompleted))
                .setContentTitle(getResources().getString(R.string.app_name));
        // From Jelly Bean on, the custom layout replaces the standard content; on older releases
        // the title and text are overwritten with the charge-completed and remove-charger strings.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            notification = notification
                    .setContent(views);
        } else {
            notification = notification.setContentTitle(getResources().getString(R.string.chargecompleted))
                    .setContentText(getResources().getString(R.string.removecharger));
        }

        mNotificationManager.notify(FULL_CHARGECOMPLETED_NOTIF_ID,
                notification.build());
    }

    private void LowBatteryNotification() {
        // Tapping the low-battery notification opens BatteryOptimizingNew rather than
        // MainActivity.
        Intent intent = new Intent(mContext, BatteryOptimizingNew.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
        PendingIntent pii = PendingIntent.getActivity(mContext, 0, intent, 0);

        RemoteViews views = new RemoteViews(mContext.getPackageName(),
                R.layout.low_notification_layout);
        views.setImageViewResource(R.id.notiappicon,
                R.drawable.logo);
        views.setImageViewResource(R.id.button,
                R.drawable.charger);


        NotificationCompat.Builder notification = new NotificationCompat.Builder(OBS.getInstance().getApplicationContext())
                .setSmallIcon(R.drawable.charger)
                .setContentIntent(pii)
                .setAutoCancel(true)
                .setOnlyAlertOnce(false)
                .setContentText(getResources().getString(R.string.lowbattery))
                .setContentTitle(getResources().getString(R.string.app_name));
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            notification = notification
                    .setContent(views);
        } else {
            notification = notification.setContentTitle(getResources().getString(R.string.lowbattery))
                    .setContentText(getResources().getString(R.string.connectcharge));
        }

        mNotificationManager.notify(LOW_BATTERY_OPTIMIZE_NOTIF_ID,
                notification.build());
    }

    private void BatteryPercentageNotification(int battery, String timepercentage) {
        // Posts only at exactly 20, 40, 60, 80 or 100; a value such as 35 or 41 posts nothing.
        if (battery == 20 || battery == 40 || battery == 60 || battery == 80 || battery == 100) {
            Intent intent = new Intent(mContext, MainActivity.class);
            PendingIntent pii = PendingIntent.getActivity(mContext, 0, intent, 0);
            RemoteViews views = new RemoteViews(mContext.getPackageName(),
                    R.layout.battery_percentage_notification_layout);
            // For these five values the image becomes battery_fifteen at 20, battery_fifty at 40,
            // battery_seventyfive at 60, and battery_hundread at 80 and 100.
            ChangeBatteryPercentage(views, battery);
            views.setImageViewResource(R.id.notiappicon,
                    R.drawable.logo);
            views.setTextViewText(R.id.battery_percentage, String.valueOf(battery) + "%");
            views.setTextViewText(R.id.battery_time, timepercentage);

            NotificationCompat.Builder notification = new NotificationCompat.Builder(OBS.getInstance().getApplicationContext())
                    .setSmallIcon(R.drawable.logo)
                    .setContentIntent(pii)
                    .setAutoCancel(true)
                    .setOnlyAlertOnce(false)
                    .setContentText(getResources().getString(R.string.lowbattery))
                    .setContentTitle(getResources().getString(R.string.app_name));
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                notification = notification
                        .setContent(views);
            } else {
                // Before Jelly Bean the title shows the bare number and the text shows the time
                // string.
                notification = notification.setContentTitle(String.valueOf(battery))
                        .setContentText(timepercentage);
            }

            // Uses the low-battery id, so at 20 while discharging this replaces the low-battery
            // notification posted just before it.
            mNotificationManager.notify(LOW_BATTERY_OPTIMIZE_NOTIF_ID,
                    notification.build());
        }

    }

    private void ChangeBatteryPercentage(RemoteViews views, int battery) {
        // The bands are inclusive and checked in order; any value outside 0 to 100 falls through
        // to battery_zero.
        if (battery >= 0 && battery <= 14) {
            views.setImageViewResource(R.id.battery_img,
                    R.drawable.battery_zero);
        } else if (battery >= 15 && battery <= 24) {
            views.setImageViewResource(R.id.battery_img,
                    R.drawable.battery_fifteen);
        } else if (battery >= 25 && battery <= 49) {
            views.setImageViewResource(R.id.battery_img,
                    R.drawable.battery_fifty);
        } else if (battery >= 50 && battery <= 74) {
            views.setImageViewResource(R.id.battery_img,
                    R.drawable.battery_seventyfive);
        } else if (battery >= 75 && battery <= 100) {
            views.setImageViewResource(R.id.battery_img,
                    R.drawable.battery_hundread);
        } else views.setImageViewResource(R.id.battery_img,
                R.drawable.battery_zero);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Both receivers are registered on the first start only; later starts must not add
        // duplicate registrations.
        mContext = this;
        if (mScreenStateReceiver == null) {
            regScreenStateReceiver();
            regBatteryStateReceiver();
        }
        // Each start re-posts the status notification with placeholder text, which stays until
        // battery data arrives.
        NotificationCompat.Builder builder = GenerateNotification("Calculating Time");
        // The local receiver is registered above, before the manager is fetched.
        // LocalBroadcastManager delivers on the main thread after this method returns, so the
        // receiver sees the manager already set.
        mNotificationManager =
                (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        mNotificationManager.notify(NOTIF_ID, builder.build());
        // START_STICKY asks the system to recreate the service after it is killed; the intent
        // argument is not read here.
        return START_STICKY;
    }

    private void regScreenStateReceiver() {
        final IntentFilter theFilter = new IntentFilter();
        /** System Defined Broadcast */
        theFilter.addAction(Intent.ACTION_SCREEN_OFF);
        theFilter.addAction(Intent.ACTION_SCREEN_ON);

        mScreenStateReceiver = new ScreenStateReceiver();
        // Screen on and off broadcasts reach only receivers registered in code, so this receiver
        // is registered at runtime.
        this.registerReceiver(mScreenStateReceiver, theFilter);
    }

    private void regBatteryStateReceiver() {
        final IntentFilter theFilter = new IntentFilter();
        theFilter.addAction(BatteryTimeBroadcast.ACTION);
        // Registered with LocalBroadcastManager, so only the local copy sent by
        // BatteryTimeBroadcast.sendBatteryData arrives here.
        LocalBroadcastManager.getInstance(this).registerReceiver(ReceiveBatteryDataBroadcast, theFilter);
    }

    @Override
    public void onDestroy() {
        // Releases both registrations made in onStartCommand.
        unregisterReceiver(mScreenStateReceiver);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(ReceiveBatteryDataBroadcast);
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * This is the receiver for Battery Data
     */
    BroadcastReceiver ReceiveBatteryDataBroadcast = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String status = intent.getStringExtra("BatteryStatus");
            String hour = intent.getStringExtra("BatteryTimeHour");
            String minute = intent.getStringExtra("BatteryTimeMinute");
            // Battery defaults to 1 when the extra is missing.
            int Battery = intent.getIntExtra("BatteryPercentage", 1);
            // An intent missing any of the three strings is ignored.
            if (status == null || hour == null || minute == null) {
                return;
            }

            // BatteryTimeBroadcast sends either Charging or Discharge, so any value other than
            // Charging is handled as discharging.
            if (status.equalsIgnoreCase("Charging")) {
                // A charging estimate padded as 00h 00m is treated as a finished charge.
                if (hour.equals("00") && minute.equals("00")) {
                    UpdateNotification(getResources().getString(R.string.battery_charge_completed), Battery);
                    boolean fullchrg = (boolean) Utils.getValueFromPreference(mContext, Boolean.class, "full_charge_notification", false);
                    if (fullchrg) {
                        FullChargeNotification();
                    }
                } else {
                    UpdateNotification(getResources().getString(R.string.battery_charge_time_remaining) + " " + hour + "h " + minute + "m", Battery);
                }
                // While charging, the battery-level notification carries the charge-time text.
                boolean batterylevelnotification = (boolean) Utils.getValueFromPreference(mContext, Boolean.class, "battery_level_notification", false);
                if (batterylevelnotification) {
                    BatteryPercentageNotification(Battery, getResources().getString(R.string.battery_charge_time_remaining) + " " + hour + "h " + minute + "m");
                }

            } else {
                boolean lowbatteryoptimizenotif = (boolean) Utils.getValueFromPreference(mContext, Boolean.class, "low_battery_notification", false);
                if (lowbatteryoptimizenotif) {
                    // While the preference is on, the low-battery notification is re-posted on
                    // every discharge update at or below 20.
                    if (Battery <= 20) {
                        LowBatteryNotification();
                    }
                }

                // The status text is updated after the low-battery check, so it is refreshed even
                // when the low-battery notification fires.
                UpdateNotification(getResources().getString(R.string.battery_time_remaining) + " " + hour + "h " + minute + "m", Battery);
                boolean batterylevelnotification = (boolean) Utils.getValueFromPreference(mContext, Boolean.class, "battery_level_notification", false);
                if (batterylevelnotification) {
                    BatteryPercentageNotification(Battery, getResources().getString(R.string.battery_time_remaining) + " " + hour + "h " + minute + "m");
                }

            }
        }
    };
}
