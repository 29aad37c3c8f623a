/*
 * Wraps the device-wide Wi-Fi, Bluetooth, auto-sync, brightness and screen-timeout settings as
 * static getters and setters, and turns each current state into minutes of extra battery time.
 * Each *Calculate method reads one getter and maps that state to a fixed gain: radios and sync
 * that are off gain minutes, and lower brightness and shorter timeouts gain more. Getters that
 * take no Context read through OBS.getInstance, so they need the application object to exist
 * first.
 */
package com.melnolia.powerbooster.Utils;

import android.bluetooth.BluetoothAdapter;
import android.content.ContentResolver;
import android.content.Context;
import android.net.wifi.WifiManager;
import android.provider.Settings;

/**
 * Reads and changes the device settings behind the quick toggles, and gives the minutes of battery
 * time each setting gains in its current state.
 */
public class DeviceUtils {

    public static boolean getWifiState(Context context) {
        // The Wi-Fi manager is taken from the application context, not the caller's context.
        WifiManager wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        return wifiManager.isWifiEnabled();
    }

    public static void turnOnWifi(Context context, boolean enable) {
        WifiManager wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        wifiManager.setWifiEnabled(enable);
    }

    public static boolean getBluetoothState() {
        BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        // A device with no adapter reads as off, so bluetoothTimeCalculate gives it the 45-minute
        // gain.
        return bluetoothAdapter != null && bluetoothAdapter.isEnabled();
    }

    public static void turnOnBluetooth(boolean enable) {
        BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        // With no adapter there is nothing to switch.
        if (bluetoothAdapter == null) {
            return;
        }
        if (enable) {
            bluetoothAdapter.enable();
        } else {
            bluetoothAdapter.disable();
        }
    }

    /**
     * The master auto-sync switch.
     */
    public static boolean getSyncStatus(Context context) {
        // The context is not used; the switch is one device-wide setting.
        return ContentResolver.getMasterSyncAutomatically();
    }

    public static void setSync(Context context, boolean enable) {
        ContentResolver.setMasterSyncAutomatically(enable);
    }

    /**
     * Brightness on the 0–255 scale.
     */
    public static int getScreenBrightness() {
        // A missing setting reads as 0, which falls in the 60-minute band of
        // brightnessTimeCalculation.
        return Settings.System.getInt(OBS.getInstance().getContentResolver(), Settings.System.SCREEN_BRIGHTNESS, 0);
    }

    /**
     * Mode 0 is manual and 1 automatic brightness.
     */
    public static void setScreenBrightness(ContentResolver contentResolver, int mode, int value) {
        // The mode is written first; the value is written in either mode.
        Settings.System.putInt(contentResolver, Settings.System.SCREEN_BRIGHTNESS_MODE, mode);
        Settings.System.putInt(contentResolver, Settings.System.SCREEN_BRIGHTNESS, value);
    }

    public static int getScreenTimeoutInMillis() {
        // A missing setting reads as 15000 ms, which screenlockTimeCalculation turns into 15 s and
        // a 30-minute gain.
        return Settings.System.getInt(OBS.getInstance().getContentResolver(), Settings.System.SCREEN_OFF_TIMEOUT, 15000);
    }

    public static void setScreenTimeOut(ContentResolver contentResolver, int millis) {
        Settings.System.putInt(contentResolver, Settings.System.SCREEN_OFF_TIMEOUT, millis);
    }

    public static int wifiTimeCalculate() {
        // 60 minutes when Wi-Fi is off, none when it is on.
        return getWifiState(OBS.getInstance()) ? 0 : 60;
    }

    public static int bluetoothTimeCalculate() {
        return getBluetoothState() ? 0 : 45;
    }

    public static int syncTimeCalculate() {
        return getSyncStatus(OBS.getInstance()) ? 0 : 20;
    }

    /**
     * Same bands as the brightness icons: the lower the brightness, the more minutes; full
     * brightness gains none.
     */
    public static int brightnessTimeCalculation() {
        int brightness = getScreenBrightness();
        // Bands are checked in rising order and the first match wins. For example, 100 fails ≤26
        // and ≤64, then meets ≤128 and gives 30. The value 255 passes every check and gives 0.
        if (brightness >= 0 && brightness <= 26) {
            return 60;
        } else if (brightness <= 64) {
            return 45;
        } else if (brightness <= 128) {
            return 30;
        } else if (brightness <= 192) {
            return 20;
        } else if (brightness <= 254) {
            return 10;
        }
        return 0;
    }

    /**
     * The shorter the screen timeout, the more minutes; past a minute it gains none.
     */
    public static int screenlockTimeCalculation() {
        // Integer division drops the milliseconds. For example, 15999 ms becomes 15 s and gains 30
        // minutes, while 600000 ms becomes 600 s and gains 0.
        int seconds = getScreenTimeoutInMillis() / 1000;
        if (seconds <= 15) {
            return 30;
        } else if (seconds <= 30) {
            return 20;
        } else if (seconds <= 60) {
            return 10;
        }
        return 0;
    }
}
