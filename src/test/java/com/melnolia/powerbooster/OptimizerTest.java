/*
 * Exercises the two optimizer screens, BatteryOptimizingNew and BatteryOptimizing, against a
 * prepared device state. Each test uses the device helper to write brightness, screen timeout,
 * sync, wifi, bluetooth and the running process list. It then starts a screen, lets AppHost.run
 * pass the time each step needs, and taps the wifi and bluetooth buttons as they come up.
 * Assertions check which settings were lowered, which processes were closed and how many minutes
 * of battery time are reported. A StandInServer is started before each test and stopped after it,
 * and write-settings permission is granted up front so the screens can change system settings.
 */
package com.melnolia.powerbooster;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AppOpsManager;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.os.BatteryManager;
import android.os.Looper;
import android.os.Process;
import android.provider.Settings;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import com.melnolia.powerbooster.Activity.BatteryOptimizing;
import com.melnolia.powerbooster.Activity.BatteryOptimizingNew;
import com.melnolia.powerbooster.Activity.MainActivity;
import com.melnolia.powerbooster.Misc.CircleProgressBarSimple;
import com.melnolia.powerbooster.Utils.DeviceUtils;
import com.melnolia.powerbooster.Utils.Utils;
import com.melnolia.powerbooster.standin.AppHost;
import com.melnolia.powerbooster.standin.StandInServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivityManager;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class OptimizerTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final ContentResolver resolver = app.getContentResolver();
    private final WifiManager wifi = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
    /**
     * Shadow of the activity manager, used both to set the running processes and to read the last
     * package the optimizer handed over for closing.
     */
    private final ShadowActivityManager am = shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE));
    private StandInServer server;

    @Before
    public void grant() throws Exception {
        // Started before every test, because the full optimizer screen ends by listing promoted
        // apps fetched from it.
        server = StandInServer.start(StandInServer.DEFAULT_PORT);
        // Grants permission to write system settings; without it, the brightness and timeout steps
        // could not change anything.
        shadowOf((AppOpsManager) app.getSystemService(Context.APP_OPS_SERVICE))
                .setMode(AppOpsManager.OP_WRITE_SETTINGS, Process.myUid(), app.getPackageName(), AppOpsManager.MODE_ALLOWED);
    }

    @After
    public void stop() {
        server.stop();
    }

    /**
     * Puts the device in a known state. Every running package except the app's own is installed
     * with uid 10070 plus its index. Every package, the app's own included, is listed as a running
     * process with pid 2000 plus its index, so the optimizer sees its own process and must leave
     * it out.
     */
    private void device(int brightness, int timeoutMs, boolean sync, String... running) {
        Settings.System.putInt(resolver, Settings.System.SCREEN_BRIGHTNESS, brightness);
        Settings.System.putInt(resolver, Settings.System.SCREEN_OFF_TIMEOUT, timeoutMs);
        ContentResolver.setMasterSyncAutomatically(sync);
        wifi.setWifiEnabled(true);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        List<ActivityManager.RunningAppProcessInfo> processes = new ArrayList<>();
        for (int i = 0; i < running.length; i++) {
            if (!running[i].equals(app.getPackageName())) AppHost.installApp(running[i], 10070 + i, 1);
            processes.add(new ActivityManager.RunningAppProcessInfo(running[i], 2000 + i, new String[]{running[i]}));
        }
        am.setProcesses(processes);
    }

    /**
     * Minutes the optimizer is expected to report: a base of 5, plus the three DeviceUtils
     * estimates as computed at call time (the tests call this after the settings are lowered),
     * plus 60 and 45, which appear only in tests that tap both turn-off buttons. For example, a
     * total of 125 shows as hour "02" and minute "05".
     */
    private int expectedGain() {
        return 5 + DeviceUtils.brightnessTimeCalculation() + DeviceUtils.screenlockTimeCalculation() + DeviceUtils.syncTimeCalculate() + 60 + 45;
    }

    private String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /**
     * The lowered values the optimizer is expected to leave: brightness 65, a 30000 ms timeout,
     * and sync, wifi and bluetooth all off.
     */
    private void assertLowered() {
        assertEquals(65, Settings.System.getInt(resolver, Settings.System.SCREEN_BRIGHTNESS, -1));
        assertEquals(30000, Settings.System.getInt(resolver, Settings.System.SCREEN_OFF_TIMEOUT, -1));
        assertFalse(ContentResolver.getMasterSyncAutomatically());
        assertFalse(wifi.isWifiEnabled());
        assertFalse(BluetoothAdapter.getDefaultAdapter().isEnabled());
    }

    @Test
    public void optimizeButtonClosesAppsLowersSettingsAndShowsTimeGained() throws Exception {
        // Two other apps and the app's own package are running, so only the two others should
        // appear in the grid.
        device(200, 120000, true, "com.example.mail", "com.example.maps", app.getPackageName());
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Lets MainActivity settle before the optimize button is tapped.
        AppHost.run(1000);
        main.findViewById(R.id.btn_optimize).performClick();
        Intent started = shadowOf(main).getNextStartedActivity();
        assertEquals(BatteryOptimizingNew.class.getName(), started.getComponent().getClassName());
        BatteryOptimizingNew opt = Robolectric.buildActivity(BatteryOptimizingNew.class, started).setup().get();
        AppHost.run(1000);
        RecyclerView grid = opt.findViewById(R.id.backgroudAppRecyclerView);
        assertEquals(2, grid.getAdapter().getItemCount());
        assertEquals("mail", ((TextView) grid.getChildAt(0).findViewById(R.id.appname)).getText());
        assertEquals("maps", ((TextView) grid.getChildAt(1).findViewById(R.id.appname)).getText());
        // Maps, the later of the two listed apps, is the last package handed to the activity
        // manager for closing.
        assertEquals("com.example.maps", am.getBackgroundPackage());
        // Waits until the wifi step is on screen before tapping its button.
        AppHost.run(16000);
        opt.findViewById(R.id.wifi_turnoff_button).performClick();
        AppHost.run(5000);
        opt.findViewById(R.id.bluetooth_turnoff_button).performClick();
        AppHost.run(4000);
        // A fresh sticky battery intent lets the screen compute the remaining battery time it
        // shows at the end.
        app.sendStickyBroadcast(AppHost.batteryState(50, BatteryManager.BATTERY_STATUS_DISCHARGING));
        AppHost.run(3000);
        assertLowered();
        int gain = expectedGain();
        // The gained minutes are split into hours and minutes and padded with Utils.DigitPad,
        // matching how the screen renders them.
        assertEquals(Utils.DigitPad(gain / 60), text(opt, R.id.extended_hour));
        assertEquals(Utils.DigitPad(gain % 60), text(opt, R.id.extended_min));
        // The last battery-data broadcast the app sent is the source for the remaining time shown
        // on the finished screen.
        Intent left = null;
        for (Intent sent : shadowOf(app).getBroadcastIntents()) {
            if ("com.jksol.batterysaverapp.GET_BATTERY_DATA".equals(sent.getAction())) left = sent;
        }
        assertEquals(left.getStringExtra("BatteryTimeHour"), text(opt, R.id.battery_timing_hour));
        assertEquals(left.getStringExtra("BatteryTimeMinute"), text(opt, R.id.battery_timing_min));
        assertTrue(opt.findViewById(R.id.optimized_layout).isShown());
        // The finished screen lists the three promoted apps served by StandInServer with its
        // default data.
        assertEquals(3, ((RecyclerView) opt.findViewById(R.id.advertize_recyclerview)).getAdapter().getItemCount());
    }

    @Test
    public void compactOptimizerReturnsExtendedTimeToItsCaller() throws Exception {
        device(200, 120000, true, "com.example.mail");
        BatteryOptimizing opt = Robolectric.buildActivity(BatteryOptimizing.class).setup().get();
        // Waits until the compact screen reaches its wifi step.
        AppHost.run(13500);
        opt.findViewById(R.id.wifi_turnoff_button).performClick();
        AppHost.run(5000);
        opt.findViewById(R.id.bluetooth_turnoff_button).performClick();
        AppHost.run(4000);
        assertLowered();
        // When done, the compact screen finishes itself and returns to its caller, with the
        // request code as result code and the gained minutes as a string extra.
        assertTrue(opt.isFinishing());
        // The progress bar ends near 20, checked within half a unit.
        assertEquals(20f, ((CircleProgressBarSimple) opt.findViewById(R.id.custom_progressBar)).getProgress(), 0.5f);
        assertEquals(BatteryOptimizing.EXTEND_REQUEST_CODE, shadowOf(opt).getResultCode());
        assertEquals(String.valueOf(expectedGain()), shadowOf(opt).getResultIntent().getStringExtra("ExtendedTime"));
    }

    @Test
    public void settingsAlreadyLowAreSkippedSkipAddsNothingAndOwnProcessIsKept() throws Exception {
        // Brightness 30, a 30000 ms timeout and sync off are already at or below the optimizer's
        // targets, and only the app's own process runs.
        device(30, 30000, false, app.getPackageName());
        BatteryOptimizingNew opt = Robolectric.buildActivity(BatteryOptimizingNew.class).setup().get();
        AppHost.run(8000);
        // With nothing to close, the app list gets no adapter and no package is handed to the
        // activity manager.
        assertNull(((RecyclerView) opt.findViewById(R.id.backgroudAppRecyclerView)).getAdapter());
        assertNull(am.getBackgroundPackage());
        opt.findViewById(R.id.wifi_skip_button).performClick();
        AppHost.run(4500);
        opt.findViewById(R.id.bluetooth_skip_button).performClick();
        AppHost.run(2000);
        // With both steps skipped and nothing lowered, only the base 5 minutes remain: 5 / 60 = 0
        // hours and 5 % 60 = 5 minutes, shown as "00" and "05".
        assertEquals("00", text(opt, R.id.extended_hour));
        assertEquals("05", text(opt, R.id.extended_min));
        // A setting already below its target is left as it was, not raised to brightness 65.
        assertEquals(30, Settings.System.getInt(resolver, Settings.System.SCREEN_BRIGHTNESS, -1));
        assertEquals(30000, Settings.System.getInt(resolver, Settings.System.SCREEN_OFF_TIMEOUT, -1));
        assertTrue(wifi.isWifiEnabled());
        assertTrue(BluetoothAdapter.getDefaultAdapter().isEnabled());
    }

    @Test
    public void leavingMidwayStopsTheStepsStillToCome() throws Exception {
        device(200, 120000, true);
        BatteryOptimizing compact = Robolectric.buildActivity(BatteryOptimizing.class).setup().get();
        // Closes the compact screen right after setup, before any step has run.
        compact.findViewById(R.id.close_btn).performClick();
        ActivityController<BatteryOptimizingNew> full = Robolectric.buildActivity(BatteryOptimizingNew.class).setup();
        AppHost.run(1000);
        // The full screen is left by a back press after one second and then torn down through its
        // lifecycle.
        full.get().onBackPressed();
        full.pause().stop().destroy();
        // Gives any still-scheduled step 20000 ms to run; none of them may change a setting.
        AppHost.run(20000);
        assertEquals(200, Settings.System.getInt(resolver, Settings.System.SCREEN_BRIGHTNESS, -1));
        assertEquals(120000, Settings.System.getInt(resolver, Settings.System.SCREEN_OFF_TIMEOUT, -1));
        assertTrue(ContentResolver.getMasterSyncAutomatically());
        // A compact screen closed early reports a cancelled result.
        assertEquals(Activity.RESULT_CANCELED, shadowOf(compact).getResultCode());
        // A next scheduled time of 0 means no delayed task is left on the main looper.
        assertEquals(0, shadowOf(Looper.getMainLooper()).getNextScheduledTaskTime().toMillis());
    }
}
