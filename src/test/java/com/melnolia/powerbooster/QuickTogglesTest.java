/*
 * Taps the quick toggles on MainActivity and checks both the device setting each one changes and
 * the icon it shows afterwards. tap clicks a control, idles the main looper and returns the
 * resource id of the control's drawable. settings joins timeout, brightness and brightness mode
 * into one string, so each step is checked in a single assertion. Write-settings permission is
 * denied or granted through the app-ops shadow, to cover both paths of the timeout and brightness
 * toggles.
 */
package com.melnolia.powerbooster;

import static android.provider.Settings.System.SCREEN_BRIGHTNESS_MODE;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.*;
import android.content.*;
import android.os.Looper;
import android.provider.Settings;
import android.widget.*;

import com.melnolia.powerbooster.Activity.MainActivity;
import com.melnolia.powerbooster.Utils.DeviceUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.*;

@RunWith(RobolectricTestRunner.class)
public class QuickTogglesTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private MainActivity activity;

    private int tap(int id) {
        activity.findViewById(id).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(((ImageView) activity.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    private String settings() {
        return DeviceUtils.getScreenTimeoutInMillis() + " " + DeviceUtils.getScreenBrightness() + " " + Settings.System.getInt(app.getContentResolver(), SCREEN_BRIGHTNESS_MODE, -1);
    }

    private void writeSettings(int mode) {
        shadowOf((AppOpsManager) app.getSystemService(Context.APP_OPS_SERVICE)).setMode(AppOpsManager.OP_WRITE_SETTINGS, android.os.Process.myUid(), app.getPackageName(), mode);
    }

    @Test
    public void wifiBluetoothAndSyncTogglesSwitchTheSettingAndItsIcon() {
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        for (int i = 0; i < 2; i++) {
            // The expected states are the negation of the current ones, read before tapping. The
            // loop runs twice so each toggle is checked turning both on and off, whatever its
            // starting state.
            boolean wifi = !DeviceUtils.getWifiState(app), bluetooth = !DeviceUtils.getBluetoothState(), sync = !DeviceUtils.getSyncStatus(app);
            assertEquals(wifi ? R.drawable.wifi_enable : R.drawable.wifi_disble, tap(R.id.wifi_control));
            assertEquals(bluetooth ? R.drawable.bluethooth_enable : R.drawable.bluethooth_disble, tap(R.id.bloothtooth_control));
            assertEquals(sync ? R.drawable.sync_enable : R.drawable.sync_disble, tap(R.id.sync_control));
            assertEquals(wifi + " " + bluetooth + " " + sync, DeviceUtils.getWifiState(app) + " " + DeviceUtils.getBluetoothState() + " " + DeviceUtils.getSyncStatus(app));
        }
    }

    @Test
    public void timeoutAndBrightnessAskForThePermissionUntilGrantedThenCycle() {
        DeviceUtils.setScreenTimeOut(app.getContentResolver(), 15000);
        DeviceUtils.setScreenBrightness(app.getContentResolver(), 0, 10);
        // With permission denied, the taps must leave the settings untouched and instead open the
        // system screen for granting write-settings access.
        writeSettings(AppOpsManager.MODE_ERRORED);
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Clears earlier recorded starts, so the two intents read below come from the two taps.
        shadowOf(app).clearNextStartedActivities();
        assertEquals(R.drawable.lock_15sec, tap(R.id.screenlock_control));
        assertEquals(R.drawable.brightness_auto, tap(R.id.brightness_control));
        // Timeout 15000 ms, brightness 10 and manual mode 0 are still the values set before the
        // taps.
        assertEquals("15000 10 0", settings());
        for (int i = 0; i < 2; i++) {
            Intent next = shadowOf(app).getNextStartedActivity();
            assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS + " package:" + app.getPackageName(), next.getAction() + " " + next.getDataString());
        }
        writeSettings(AppOpsManager.MODE_ALLOWED);
        // With permission granted, six taps walk each toggle through its full cycle. The sixth tap
        // wraps back to 15 seconds and to automatic brightness, mode 1.
        int[] locks = {R.drawable.lock_30sec, R.drawable.lock_1min, R.drawable.lock_2min, R.drawable.lock_5min, R.drawable.lock_10min, R.drawable.lock_15sec};
        int[] lights = {R.drawable.brightness_10, R.drawable.brightness_25, R.drawable.brightness_50, R.drawable.brightness_75, R.drawable.brightness_100, R.drawable.brightness_auto};
        String[] steps = {"30000 27 0", "60000 65 0", "120000 129 0", "300000 193 0", "600000 255 0", "15000 26 1"};
        for (int i = 0; i < 6; i++) {
            assertEquals(locks[i], tap(R.id.screenlock_control));
            assertEquals(lights[i], tap(R.id.brightness_control));
            assertEquals(steps[i], settings());
        }
    }
}
