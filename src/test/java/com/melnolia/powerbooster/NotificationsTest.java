/*
 * Drives the app's battery notifications under Robolectric and checks what the notification
 * manager holds afterwards. Each test either starts NotificationService directly or sets up
 * MainActivity. It then feeds in battery data through local broadcasts, sticky battery intents or
 * screen on/off broadcasts. Results are read back from the shadow notification manager by fixed
 * ids: 100 for the status line, and 104 and 105 for the alerts. Preference switches written with
 * Utils.saveToPreference decide which alerts each test expects.
 */
package com.melnolia.powerbooster;

import static android.os.BatteryManager.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.widget.TextView;

import com.melnolia.powerbooster.Activity.MainActivity;
import com.melnolia.powerbooster.Receivers.BatteryTimeBroadcast;
import com.melnolia.powerbooster.Receivers.ScreenStateReceiver;
import com.melnolia.powerbooster.Services.NotificationService;
import com.melnolia.powerbooster.Utils.Utils;
import com.melnolia.powerbooster.standin.AppHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowNotificationManager;

@RunWith(RobolectricTestRunner.class)
public class NotificationsTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
    private final ShadowNotificationManager nm = shadowOf(manager);

    /**
     * Reads the status notification (id 100) as its text, with " (fixed)" appended when the
     * ongoing flag is set, so one string checks both the text and whether it can be swiped away.
     * It throws if no status notification is posted.
     */
    private String status() {
        Notification n = nm.getNotification(100);
        return n.extras.getCharSequence(Notification.EXTRA_TEXT) + ((n.flags & Notification.FLAG_ONGOING_EVENT) != 0 ? " (fixed)" : "");
    }

    /**
     * Returns 0 when nothing is posted under the id, so an absent alert can be asserted without a
     * null check.
     */
    private int layout(int id) {
        Notification n = nm.getNotification(id);
        return n == null ? 0 : n.contentView.getLayoutId();
    }

    /**
     * Sends the same extras the battery-time broadcast carries, with hour and minute already given
     * as padded strings.
     */
    private void send(String status, int level, String hour, String minute) {
        LocalBroadcastManager.getInstance(app).sendBroadcast(new Intent(BatteryTimeBroadcast.ACTION).putExtra("BatteryStatus", status)
                .putExtra("BatteryPercentage", level).putExtra("BatteryTimeHour", hour).putExtra("BatteryTimeMinute", minute));
        // Local broadcasts are delivered on the main looper, so the looper is idled before any
        // assertion reads the result.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void lowBatteryAlertFromTheAppsStart() throws Exception {
        // The switch is stored before the activity starts, so the low-battery alert is allowed
        // from the first reading.
        Utils.saveToPreference(app, "low_battery_notification", true);
        app.sendStickyBroadcast(AppHost.batteryState(20, BATTERY_STATUS_DISCHARGING));
        Robolectric.buildActivity(MainActivity.class).setup();
        // Gives the app enough run time to make its first battery-time estimate from the level-20
        // sticky intent.
        AppHost.run(12000);
        assertEquals(R.layout.low_notification_layout, layout(105));
        assertEquals("Battery time remaining 04h 59m", status());
    }

    @Test
    public void switchesChooseTheAlerts() {
        Robolectric.buildService(NotificationService.class).create().startCommand(0, 1);
        // Before any battery data arrives, the status shows a placeholder text.
        assertEquals("Calculating Time", status());
        send("Charging", 100, "00", "00");
        assertEquals("Battery charge completed", status());
        // Layout ids are positive, so a sum of 0 means neither alert 104 nor alert 105 was posted
        // while their switches were off.
        assertEquals(0, layout(104) + layout(105));
        for (String on : new String[]{"full_charge", "battery_level", "fixed"}) Utils.saveToPreference(app, on + "_notification", true);
        send("Charging", 100, "00", "00");
        assertEquals(R.layout.full_charge_notification_layout, layout(104));
        assertEquals(R.layout.battery_percentage_notification_layout, layout(105));
        // Inflates the remote views so the texts of the level alert can be read as ordinary views.
        View level = nm.getNotification(105).contentView.apply(app, null);
        assertEquals("100%", ((TextView) level.findViewById(R.id.battery_percentage)).getText().toString());
        assertEquals("Charge time remaining 00h 00m", ((TextView) level.findViewById(R.id.battery_time)).getText().toString());
        // After everything is cleared, the next broadcast must post the status again, now as
        // ongoing because the fixed switch is on.
        manager.cancelAll();
        send("Charging", 50, "01", "05");
        assertEquals("Charge time remaining 01h 05m (fixed)", status());
        Utils.saveToPreference(app, "battery_level_notification", false);
        Utils.saveToPreference(app, "low_battery_notification", true);
        // With the level alert off and the low alert on, 21% discharging posts nothing under 105,
        // while the status stays fixed.
        send("Discharge", 21, "03", "10");
        assertEquals("Battery time remaining 03h 10m (fixed)", status());
        assertNull(nm.getNotification(105));
    }

    @Test
    public void screenOnRefreshesTheStatus() {
        Robolectric.buildService(NotificationService.class).create().startCommand(0, 1);
        // The sticky battery intent is in place before the screen events, so the screen-on path
        // has a level to compute from.
        app.sendStickyBroadcast(AppHost.batteryState(64, BATTERY_STATUS_DISCHARGING));
        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        shadowOf(Looper.getMainLooper()).idle();
        // Screen-off alone does not replace the placeholder text.
        assertEquals("Calculating Time", status());
        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Battery time remaining 08h 47m", status());
    }

    @Test
    public void dismissedStatusWaitsForATenthAndRestartsLeaveNoReceiverBehind() {
        // The service is started twice to check that a repeated start command leaves no extra
        // screen receiver registered once the service is destroyed.
        ServiceController<NotificationService> service = Robolectric.buildService(NotificationService.class).create().startCommand(0, 1).startCommand(0, 2);
        // Once dismissed, the status is only posted again on a later reading: at 35% it stays
        // away, and at 30% it returns.
        manager.cancel(100);
        send("Discharge", 35, "04", "10");
        assertNull(nm.getNotification(100));
        send("Discharge", 30, "03", "50");
        assertEquals("Battery time remaining 03h 50m", status());
        service.destroy();
        // Every receiver still registered after destroy is checked, so any leftover
        // ScreenStateReceiver fails the test.
        for (ShadowApplication.Wrapper left : shadowOf(app).getRegisteredReceivers()) {
            assertFalse(left.getBroadcastReceiver() instanceof ScreenStateReceiver);
        }
    }
}
