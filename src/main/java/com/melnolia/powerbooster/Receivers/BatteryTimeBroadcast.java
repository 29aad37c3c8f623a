/*
 * Turns each battery-changed intent into an estimated time to full charge or to empty, and
 * rebroadcasts the result for the app's own components. onReceive reads the wifi and bluetooth
 * preferences and a fresh outgoing intent. showSuccessfulBroadcast then derives a percentage, a
 * remaining charge from getBatteryCapacity and a running mean of the voltages this instance has
 * read. It fills the intent with BatteryPercentage, BatteryStatus, BatteryTimeHour and
 * BatteryTimeMinute extras. sendBatteryData sends it both as a package-restricted broadcast and
 * through LocalBroadcastManager, where NotificationService listens.
 */
package com.melnolia.powerbooster.Receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.BatteryManager;
import android.support.v4.content.LocalBroadcastManager;

import com.melnolia.powerbooster.Utils.DeviceUtils;
import com.melnolia.powerbooster.Utils.PowerProfile;
import com.melnolia.powerbooster.Utils.Utils;

import java.util.ArrayList;
import java.util.List;

public class BatteryTimeBroadcast extends BroadcastReceiver {
    public static final String ACTION = "com.jksol.batterysaverapp.GET_BATTERY_DATA";
    /**
     * Copy of level used for the charge calculation; like level, it keeps its last value when an
     * intent lacks a usable level or scale.
     */
    private float btlevel;
    /**
     * Raw EXTRA_LEVEL value that is sent as BatteryPercentage; it equals a percentage only when
     * the scale is 100, and it is -1 when the extra is absent.
     */
    int DisplayBatteryLevel;
    private double duration;
    /**
     * Percentage taken from the last intent with level >= 0 and scale > 0; it starts at 0.
     */
    float level;
    /**
     * Rebuilt on every onReceive and sent by sendBatteryData.
     */
    private Intent DataSendBroadcast;
    private PowerProfile powerProfile;

    private boolean wifi, bluetooth;
    /**
     * Grows by one entry for each broadcast with a battery present and is not cleared anywhere in
     * this class, so the average below covers every reading this receiver instance has taken.
     */
    List<Number> voltageReadings = new ArrayList<>();

    @Override
    public void onReceive(Context context, Intent intent) {
        // setPackage limits the global copy of the broadcast to this app's own receivers.
        DataSendBroadcast = new Intent(ACTION);
        DataSendBroadcast.setPackage(context.getPackageName());
        // Both preferences read as false when they were never set.
        wifi = (boolean) Utils.getValueFromPreference(context, Boolean.class, "wifi", false);
        bluetooth = (boolean) Utils.getValueFromPreference(context, Boolean.class, "bluetooth", false);
        showSuccessfulBroadcast(context, intent);
    }

    private void showSuccessfulBroadcast(Context context, Intent intent) {
        int BatteryVoltageLevel = intent.getIntExtra(BatteryManager.EXTRA_VOLTAGE, -1);
        DisplayBatteryLevel = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
        boolean present = intent.getBooleanExtra(BatteryManager.EXTRA_PRESENT, false);
        int scale = intent.getIntExtra(BatteryManager.EXTRA_SCALE, -1);
        int level = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
        int status = intent.getIntExtra(BatteryManager.EXTRA_STATUS, 0);

        if (present) {
            // The division is done on ints before the float store, so level 7 on scale 9 gives 77,
            // not 77.8.
            if (level >= 0 && scale > 0) {
                this.level = (level * 100) / scale;
            }
            btlevel = this.level;

            // Capacity times percent over 100: 3000 at 50 gives 1500. If getBatteryCapacity falls
            // back to 0, this value and both levels below are 0.
            double remainingCharge = getBatteryCapacity(context) * btlevel * 0.01;
            // A missing EXTRA_VOLTAGE adds -1 to the readings.
            voltageReadings.add(BatteryVoltageLevel);

            double averageVoltage = 0.0;
            Integer sum = 0;
            if (!voltageReadings.isEmpty()) {
                for (Number number : voltageReadings) {
                    sum += number.intValue();
                }
                averageVoltage = sum.doubleValue() / voltageReadings.size();
            }

            // charge still left and charge still missing
            double currentLevel = remainingCharge / 1000;
            // With a capacity of 3000 and 1500 remaining, currentLevel and missingLevel are both
            // 1.5.
            double missingLevel = (getBatteryCapacity(context) - remainingCharge) / 1000;

            // A mean voltage of 4000 gives a ratio of 0.4.
            double voltageTimeRatio = averageVoltage / 10000;

            DataSendBroadcast.putExtra("BatteryPercentage", DisplayBatteryLevel);

            // Only the charging status takes this branch; full, not charging, discharging and
            // unknown all use the discharge estimate.
            if (getStatusString(status).equals("Charging")) {
                // Worked: (1.5 / 0.4) × 0.5 = 1.875, which splits into Hour 1 and minute 52.5;
                // these are cast to 1 and 52 before padding.
                duration = (((missingLevel / voltageTimeRatio) * (this.level / 100.0F)));
                double HourValue = duration % 1;
                double Hour = duration - HourValue;
                double minute = HourValue * 60;
                DataSendBroadcast.putExtra("BatteryStatus", "Charging");
                DataSendBroadcast.putExtra("BatteryTimeHour", Utils.DigitPad((int) Hour));
                DataSendBroadcast.putExtra("BatteryTimeMinute", Utils.DigitPad((int) minute));
                sendBatteryData(context);
            } else {
                // Same formula as the charging case, but using the charge still left instead of
                // the charge still missing.
                duration = (((currentLevel / voltageTimeRatio) * (this.level / 100.0F)));

                double HourVal = duration % 1;
                double Hours = duration - HourVal;
                double MinuteValue = HourVal * 60;
                // Converts the base estimate to minutes and multiplies it by four: 1.875 h gives
                // 60 × 4 + 52.5 × 4 = 450 minutes.
                double Total = (Hours * 60) * 4 + (MinuteValue * 4);

                try {
                    double addingValue = 0;

                    double bluetoothDis = 0;
                    // Adds 60 minutes when the wifi preference is off and 45 when bluetooth is
                    // off. These come on top of a fixed 60 and the three DeviceUtils terms.
                    if (wifi) {
                        addingValue = 0;
                    } else {
                        addingValue = 60;
                    }

                    if (bluetooth) {
                        bluetoothDis = 0;
                    } else {
                        bluetoothDis = 45;
                    }
                    Total = (Total + 60 + addingValue + bluetoothDis + DeviceUtils.syncTimeCalculate() + DeviceUtils.brightnessTimeCalculation() + DeviceUtils.screenlockTimeCalculation());
                } catch (Exception e) {
                    Total = (Total + 60 + DeviceUtils.wifiTimeCalculate() + DeviceUtils.bluetoothTimeCalculate() + DeviceUtils.syncTimeCalculate() + DeviceUtils.brightnessTimeCalculation() + DeviceUtils.screenlockTimeCalculation());
                }
                // Total is in minutes: 510 gives hour 8.5, cast to 8, and minute 30.
                double hour = Total / 60;
                double minute = Total % 60;
                DataSendBroadcast.putExtra("BatteryStatus", "Discharge");
                DataSendBroadcast.putExtra("BatteryTimeHour", Utils.DigitPad((int) hour));
                DataSendBroadcast.putExtra("BatteryTimeMinute", Utils.DigitPad((int) minute));
                sendBatteryData(context);

            }

        }
    }


    private void sendBatteryData(Context context) {
        // The same intent is sent twice, once to this package's registered receivers and once
        // locally; NotificationService registers only for the local copy.
        context.sendBroadcast(DataSendBroadcast);
        LocalBroadcastManager.getInstance(context).sendBroadcast(DataSendBroadcast);
    }

    /**
     * Reads the platform's internal PowerProfile by reflection and asks it for its
     * battery.capacity value. A failure in either step is printed and leaves the result at 0. If
     * the constructor fails, the target stays null, so the invoke also fails and 0 is returned.
     */
    public double getBatteryCapacity(Context mContext) {//get battery capacity
        Object mPowerProfile = null;
        double batteryCapacity = 0;
        final String POWER_PROFILE_CLASS = "com.android.internal.os.PowerProfile";

        try {
            mPowerProfile = Class.forName(POWER_PROFILE_CLASS)
                    .getConstructor(Context.class).newInstance(mContext);

        } catch (Exception e) {
            e.printStackTrace();
        }

        try {
            batteryCapacity = (double) Class
                    .forName(POWER_PROFILE_CLASS)
                    .getMethod("getAveragePower", java.lang.String.class)
                    .invoke(mPowerProfile, "battery.capacity");

        } catch (Exception e) {
            e.printStackTrace();
        }
        return batteryCapacity;
    }

    /**
     * Maps BatteryManager status codes to labels; any code not listed, including the default 0
     * used above, gives Unknown.
     */
    private String getStatusString(int status) {
        String strStatus = "Unknown";
        switch (status) {
            case BatteryManager.BATTERY_STATUS_CHARGING:
                strStatus = "Charging";
                break;
            case BatteryManager.BATTERY_STATUS_DISCHARGING:
                strStatus = "Discharging";
                break;
            case BatteryManager.BATTERY_STATUS_FULL:
                strStatus = "Full";
                break;
            case BatteryManager.BATTERY_STATUS_NOT_CHARGING:
                strStatus = "Not Charging";
                break;
        }
        return strStatus;
    }
}
