/*
 * Covers MenuActivity: the notification switches, the reminder alarm, and the feedback, rate,
 * share and about rows. open builds the menu for an intent and keeps it in the menu field, which
 * icon and tap read. A test calls open again to check what a fresh screen draws from stored
 * preferences. tap clicks, idles the main looper and returns the next activity the menu started.
 * reminder finds the scheduled alarm whose pending intent targets a class ending in
 * OptimizeNotification.
 */
package com.melnolia.powerbooster;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.*;
import android.content.*;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.melnolia.powerbooster.Activity.*;
import com.melnolia.powerbooster.standin.AppHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
    private MenuActivity menu;

    private MenuActivity open(Intent intent) {
        return menu = Robolectric.buildActivity(MenuActivity.class, intent).setup().get();
    }

    /**
     * Returns null when no such alarm is scheduled.
     */
    private ScheduledAlarm reminder() {
        for (ScheduledAlarm alarm : alarms.getScheduledAlarms())
            if (shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName().endsWith(".OptimizeNotification")) return alarm;
        return null;
    }

    private int icon(int id) {
        return shadowOf(((ImageView) menu.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    private Intent tap(int id) {
        menu.findViewById(id).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(menu).getNextStartedActivity();
    }

    @Test
    public void switchesFlipAreStoredAndDrawnAndTheReminderIsSetTwelveHoursAhead() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.menu_btn).performClick();
        // The menu is opened with the exact intent that MainActivity's menu button started.
        open(shadowOf(main).getNextStartedActivity());
        int[] rows = {R.id.low_battery_noti_layout, R.id.battery_optimize_noti_layout, R.id.battery_level_noti_layout, R.id.fixed_noti_layout, R.id.full_charge_noti_layout};
        int[] images = {R.id.lowbattery_onoff, R.id.optimize_onoff, R.id.battery_level_onoff, R.id.fixed_notification_onoff, R.id.fullcharge_onoff};
        String[] keys = {"low_battery_notification", "battery_optimize_notification", "battery_level_notification", "fixed_notification", "full_charge_notification"};
        int[] drawn = {R.drawable.switch_off, R.drawable.switch_on};
        // The first pass turns every switch on and the second turns every one off. When on is 1,
        // each switch must be drawn off, stored as true, then drawn on; when on is 0, the reverse
        // holds.
        for (int on = 1; on >= 0; on--) {
            for (int i = 0; i < 5; i++) {
                assertEquals(drawn[1 - on], icon(images[i]));
                tap(rows[i]);
                // The default passed is the opposite of the expected value, so a key that was
                // never written fails the check.
                assertEquals(on == 1, PreferenceManager.getDefaultSharedPreferences(app).getBoolean(keys[i], on == 0));
                assertEquals(drawn[on], icon(images[i]));
            }
            // Reopening the screen checks that the switches are drawn from the stored values, not
            // from state kept by the old screen.
            open(null);
        }
        // The reminder must fire about 12 hours from now, within one minute, and it is still
        // scheduled even though the optimize switch ended off.
        assertEquals(12 * 3600_000L, reminder().getTriggerAtMs() - System.currentTimeMillis(), 60_000);
    }

    @Test
    public void reminderAlarmPostsTheOptimizeNotificationOnlyWhileItsSwitchIsOn() throws Exception {
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        open(null);
        // Two taps leave the optimize switch off again, since switches start off.
        tap(R.id.battery_optimize_noti_layout);
        tap(R.id.battery_optimize_noti_layout);
        // Firing the alarm while the switch is off must post nothing.
        alarms.fireAlarm(reminder());
        AppHost.run(250);
        assertEquals(0, shadowOf(notifications).getAllNotifications().size());
        tap(R.id.battery_optimize_noti_layout);
        alarms.fireAlarm(reminder());
        AppHost.run(250);
        Notification shown = shadowOf(notifications).getAllNotifications().get(0);
        // The posted reminder opens BatteryOptimizingNew when tapped.
        assertEquals(BatteryOptimizingNew.class.getName(), shadowOf(shown.contentIntent).getSavedIntent().getComponent().getClassName());
    }

    @Test
    public void feedbackRateShareAndAboutStartTheirIntents() {
        open(null);
        Intent mail = tap(R.id.feedback);
        // Without activity checking, the first send intent, aimed at one fixed mail app package,
        // is recorded as started.
        assertEquals(Intent.ACTION_SEND + " message/rfc822 com.google.android.gm", mail.getAction() + " " + mail.getType() + " " + mail.getPackage());
        // With activity checking on, starting an intent that no app resolves fails, so the
        // feedback row must fall back to a chooser. A resolve entry is added so the chooser itself
        // can start.
        shadowOf(app).checkActivities(true);
        ResolveInfo chooser = new ResolveInfo();
        chooser.activityInfo = new ActivityInfo();
        chooser.activityInfo.packageName = "android";
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_CHOOSER), chooser);
        Intent anyMail = tap(R.id.feedback).getParcelableExtra(Intent.EXTRA_INTENT);
        // The wrapped send intent has no package, so any mail app can take it.
        assertEquals(Intent.ACTION_SEND + " message/rfc822 null", anyMail.getAction() + " " + anyMail.getType() + " " + anyMail.getPackage());
        shadowOf(app).checkActivities(false);
        String market = "market://details?id=" + app.getPackageName();
        assertEquals(market, tap(R.id.giverating).getDataString());
        // Sharing goes through a chooser whose wrapped intent carries the store link in its text.
        Intent share = tap(R.id.share_us).getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("Check out my app at: " + market, share.getStringExtra(Intent.EXTRA_TEXT));

        Intent toAbout = tap(R.id.about_app);
        assertEquals(About.class.getName(), toAbout.getComponent().getClassName());
        About about = Robolectric.buildActivity(About.class, toAbout).setup().get();
        assertEquals("Power Booster Version 1.0", ((TextView) about.findViewById(R.id.about_app_name)).getText() + " " + ((TextView) about.findViewById(R.id.about_version)).getText());
        // The back button finishes the about screen.
        about.findViewById(R.id.back_btn).performClick();
        assertTrue(about.isFinishing());
    }
}
