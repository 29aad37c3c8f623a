/*
 * Robolectric tests of the battery-time figures. Two tests drive MainActivity's Battery and Charge
 * tabs with sticky battery broadcasts and read the three texts each tab shows. A third calls
 * BatteryTimeBroadcast.onReceive directly and reads the extras of the last broadcast it sends.
 * Expected times depend on the device settings read through DeviceUtils, so that test fixes those
 * settings before estimating.
 */
package com.melnolia.powerbooster;

import static android.os.BatteryManager.*;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContentResolver;
import android.content.Intent;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.TextView;

import com.melnolia.powerbooster.Activity.MainActivity;
import com.melnolia.powerbooster.Fragments.BatteryFragmentWithCache;
import com.melnolia.powerbooster.Fragments.ChargeFragment;
import com.melnolia.powerbooster.Receivers.BatteryTimeBroadcast;
import com.melnolia.powerbooster.Utils.DeviceUtils;
import com.melnolia.powerbooster.Utils.Utils;
import com.melnolia.powerbooster.standin.AppHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class BatteryEstimateTest {
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Returns the view of the first fragment of the given type, or null if none is attached.
     */
    private static View tab(MainActivity a, Class<?> kind) {
        for (Fragment f : a.getSupportFragmentManager().getFragments()) if (kind.isInstance(f)) return f.getView();
        return null;
    }

    private static String shown(View tab) {
        String s = "";
        // Joins percentage, status and timing text, each followed by "|", so one string compares
        // all three.
        for (int id : new int[]{R.id.battery_perc, R.id.battery_status, R.id.battery_timing}) s += ((TextView) tab.findViewById(id)).getText() + "|";
        return s;
    }

    @Test
    public void batteryTabShowsLevelAndTimeAndATapRecomputes() throws Exception {
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        AppHost.run(6000);
        // The broadcast is sticky, so receivers registered after it is sent still get the latest
        // battery state.
        app.sendStickyBroadcast(AppHost.batteryState(64, BATTERY_STATUS_DISCHARGING));
        AppHost.run(9000);
        View battery = tab(a, BatteryFragmentWithCache.class);
        assertEquals("64%|Battery time remaining|08h : 47m|", shown(battery));
        // After the "wifi" preference is set, a tap on the status text must bring the remaining
        // time down by exactly one hour, from 08h : 47m to 07h : 47m.
        Utils.saveToPreference(app, "wifi", true);
        battery.findViewById(R.id.battery_status).performClick();
        AppHost.run(4000);
        assertEquals("64%|Battery time remaining|07h : 47m|", shown(battery));
    }

    @Test
    public void chargeTabShowsChargeTimeAndIgnoresAMissingBattery() throws Exception {
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        ((TabLayout) a.findViewById(R.id.tabs)).getTabAt(2).select();
        AppHost.run(6000);
        app.sendStickyBroadcast(AppHost.batteryState(64, BATTERY_STATUS_CHARGING));
        AppHost.run(9000);
        View charge = tab(a, ChargeFragment.class);
        assertEquals("64%|Charge time remaining|00h : 35m|", shown(charge));
        // Second state: 30%, discharging, with no battery present. The charge tab must keep
        // showing 64% and 00h : 35m unchanged.
        app.sendStickyBroadcast(AppHost.batteryState(30, BATTERY_STATUS_DISCHARGING).putExtra(EXTRA_PRESENT, false));
        AppHost.run(4000);
        assertEquals("64%|Charge time remaining|00h : 35m|", shown(charge));
    }

    private String estimate(int level, int status) {
        new BatteryTimeBroadcast().onReceive(app, AppHost.batteryState(level, status));
        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        // Only the last broadcast matters, since the list also holds every broadcast sent earlier.
        // A missing percentage shows as -1.
        Intent i = sent.get(sent.size() - 1);
        return i.getStringExtra("BatteryStatus") + " " + i.getIntExtra("BatteryPercentage", -1) + "% "
                + i.getStringExtra("BatteryTimeHour") + ":" + i.getStringExtra("BatteryTimeMinute");
    }

    @Test
    public void dischargeAddsTheSettingsGainsAndChargeCountsTheMissingCharge() {
        Utils.saveToPreference(app, "wifi", true);
        Utils.saveToPreference(app, "bluetooth", true);
        ContentResolver.setMasterSyncAutomatically(true);
        // Brightness 255 passes every band in brightnessTimeCalculation and gains 0. A 600000 ms
        // timeout is 600 s, over a minute, so it gains 0. Sync on gains 0.
        DeviceUtils.setScreenBrightness(app.getContentResolver(), 0, 255);
        DeviceUtils.setScreenTimeOut(app.getContentResolver(), 600000);
        assertEquals("Discharge 64% 05:12", estimate(64, BATTERY_STATUS_DISCHARGING));
        // A full battery is still reported under "Discharge", with the longest time, 11:15.
        assertEquals("Discharge 100% 11:15", estimate(100, BATTERY_STATUS_FULL));
        assertEquals("Charging 64% 00:35", estimate(64, BATTERY_STATUS_CHARGING));
        // At 100% while charging, the remaining charge time is 00:00.
        assertEquals("Charging 100% 00:00", estimate(100, BATTERY_STATUS_CHARGING));
    }
}
