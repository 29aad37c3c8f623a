/*
 * Runs a battery dashboard screen. It shows the battery level and the remaining time, quick
 * toggles for Wi-Fi, Bluetooth, sync, screen timeout and brightness, a weather card, a
 * server-fetched app list and the size of the junk cache. onCreateView sets mContext, wires the
 * views, reads the current toggle states and starts the weather load after a 3 s delay. onAttach
 * schedules a receiver registration 5 s later, and that receiver keeps the battery views and
 * toggle icons in step with system broadcasts. onResume binds CleanerService, whose connection
 * makes this fragment its listener and starts a cache scan; onPause unbinds it again.
 */
package com.melnolia.powerbooster.Fragments;

import android.animation.AnimatorSet;
import android.animation.ValueAnimator;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.location.Location;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.text.BidiFormatter;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.format.Formatter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewAnimator;

import com.melnolia.powerbooster.Activity.BatteryOptimizingNew;
import com.melnolia.powerbooster.Activity.CacheCleanerNewActivity;
import com.melnolia.powerbooster.Adapter.AdvertizeAppsAdapter;
import com.melnolia.powerbooster.Adapter.AdvertizeAppsModel;
import com.melnolia.powerbooster.CacheCleaner.model.AppsListItem;
import com.melnolia.powerbooster.CacheCleaner.model.CleanerService;
import com.melnolia.powerbooster.R;
import com.melnolia.powerbooster.Receivers.BatteryTimeBroadcast;
import com.melnolia.powerbooster.Services.BatteryTrack;
import com.melnolia.powerbooster.Utils.DeviceUtils;
import com.melnolia.powerbooster.Utils.MyLocation;
import com.melnolia.powerbooster.Utils.Permission;
import com.melnolia.powerbooster.Utils.PutUtility;
import com.melnolia.powerbooster.Utils.Utils;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Receives clicks from the five control icons and the junk layout through one onClick, and
 * receives cache scan and clean events from CleanerService through OnActionListener.
 */
public class BatteryFragmentWithCache extends Fragment implements View.OnClickListener, CleanerService.OnActionListener {

    /**
     * Each icon mirrors one device setting; a click on it goes to onclickbtn, which changes the
     * setting and swaps the image.
     */
    private ImageView wifi_control, bloothtooth_control, sync_control, screenlock_control, brightness_control;
    private ImageView battery_img;
    private TextView battery_perc;
    private TextView battery_status, battery_timing;
    private Button btn_optimize;
    private LinearLayout weather_loading_layout, weather_layout, weather_permission_layout;
    private ImageView weather_icon;
    private TextView weather_temp, weather_desc;
    private Context mContext;
    private Permission permission;
    /**
     * One receiver instance for ACTION_BATTERY_CHANGED: CallBatteryBroadcast registers it and
     * onDetach unregisters it.
     */
    private BatteryTimeBroadcast batteryTimeBroadcast;
    private String mCleanOnAppStartupKey;
    /**
     * Set in onServiceConnected and cleared in onServiceDisconnected, so it is null before the
     * first connection; updateStorageUsage() checks for that.
     */
    private CleanerService mCleanerService;
    private TextView backgroudApps;

    private RecyclerView advertize_recyclerview;
    private AdvertizeAppsAdapter advertizeAppsAdapter;
    private ProgressBar advertize_loader;
    /**
     * Owned by this fragment; AdvertizeApps.onPostExecute clears and refills it before handing it
     * to the adapter.
     */
    private ArrayList<AdvertizeAppsModel> advertizeAppList;

    private TextView noOfTotalJunkTextView;
    private ViewAnimator va_junk;
    /**
     * Holds the first non-zero cache size seen by updateStorageUsage(); it stays 0 until a scan
     * reports something larger.
     */
    long cache;
    private int cachevalue;
    private RelativeLayout junk_file_layout;

    /**
     * Last states read from DeviceUtils, refreshed in getInitControlState and again at the start
     * of each toggle click.
     */
    private boolean wifistate, bloothtoothstate, syncstate;
    /**
     * Created in onAttach and used only for the delayed receiver registration, so onDetach can
     * cancel that one pending task.
     */
    private Handler handler;

    public BatteryFragmentWithCache() {
    }


    /**
     * Picks one of five battery images by range, while the text always shows the raw number. For
     * example, 60 falls in 50–74 and shows the seventy-five image, and 14 shows the empty image.
     * Any value below 0 or above 100 also falls to the empty image.
     */
    private void ChangeBatteryPercentage(int percentage) {

        battery_perc.setText(String.valueOf(percentage) + "%");
        if (percentage >= 0 && percentage <= 14) {
            battery_img.setImageResource(R.drawable.battery_zero);
        } else if (percentage >= 15 && percentage <= 24) {
            battery_img.setImageResource(R.drawable.battery_fifteen);
        } else if (percentage >= 25 && percentage <= 49) {
            battery_img.setImageResource(R.drawable.battery_fifty);
        } else if (percentage >= 50 && percentage <= 74) {
            battery_img.setImageResource(R.drawable.battery_seventyfive);
        } else if (percentage >= 75 && percentage <= 100) {
            battery_img.setImageResource(R.drawable.battery_hundread);
        } else {
            battery_img.setImageResource(R.drawable.battery_zero);
        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Resources are available in onCreate, so the key string is read once here rather than on
        // each view creation.
        mCleanOnAppStartupKey = getString(R.string.clean_on_app_startup_key);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.battery_fragment, container, false);
        // mContext must be set before InitField and the other setup calls, because those and every
        // later callback and delayed runnable use it.
        mContext = getActivity();
        permission = new Permission(mContext);
        InitField(view);
        getInitControlState();
        WeatherDataInit();
        return view;
    }

    public void InitField(View view) {


        // Opens the optimizing screen only when the modify-system permission is already held;
        // otherwise it only asks for the permission, so the user has to tap again after granting
        // it.
        btn_optimize = (Button) view.findViewById(R.id.btn_optimize);
        btn_optimize.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (permission.getModifySystemPermissionState()) {
                    Intent mIntent = new Intent(mContext, BatteryOptimizingNew.class);
                    startActivity(mIntent);
                } else {
                    permission.ModifySystemPermission();
                }
            }
        });

        // The recycler gets its layout manager now, but its adapter is set only after the
        // background request returns at least one app.
        advertizeAppList = new ArrayList<>();
        advertize_loader = (ProgressBar) view.findViewById(R.id.advertize_loader);
        advertize_recyclerview = (RecyclerView) view.findViewById(R.id.advertize_recyclerview);
        LinearLayoutManager linearLayoutManager1 = new LinearLayoutManager(mContext, LinearLayoutManager.VERTICAL, false);
        advertize_recyclerview.setLayoutManager(linearLayoutManager1);
        // The request runs off the main thread, and its onPostExecute touches the list and
        // recycler on the main thread.
        new AdvertizeApps().execute();


        weather_loading_layout = (LinearLayout) view.findViewById(R.id.weather_loading_layout);
        weather_permission_layout = (LinearLayout) view.findViewById(R.id.weather_permission_layout);
        weather_layout = (LinearLayout) view.findViewById(R.id.weather_layout);
        weather_icon = (ImageView) view.findViewById(R.id.weather_icon);
        weather_temp = (TextView) view.findViewById(R.id.weather_temp);
        weather_desc = (TextView) view.findViewById(R.id.weather_desc);


        va_junk = (ViewAnimator) view.findViewById(R.id.va_junk);
        noOfTotalJunkTextView = (TextView) view.findViewById(R.id.tv_junk_2);
        junk_file_layout = (RelativeLayout) view.findViewById(R.id.junk_file_layout);
        // A tap on the junk layout goes through onClick to onclickbtn, which opens the cache
        // cleaner screen.
        junk_file_layout.setOnClickListener(this);

        wifi_control = (ImageView) view.findViewById(R.id.wifi_control);
        bloothtooth_control = (ImageView) view.findViewById(R.id.bloothtooth_control);
        sync_control = (ImageView) view.findViewById(R.id.sync_control);
        screenlock_control = (ImageView) view.findViewById(R.id.screenlock_control);
        brightness_control = (ImageView) view.findViewById(R.id.brightness_control);


        // All five icons share this fragment as their listener; onclickbtn tells them apart by
        // view id.
        wifi_control.setOnClickListener(this);
        bloothtooth_control.setOnClickListener(this);
        sync_control.setOnClickListener(this);
        screenlock_control.setOnClickListener(this);
        brightness_control.setOnClickListener(this);


        battery_img = (ImageView) view.findViewById(R.id.battery_img);
        battery_perc = (TextView) view.findViewById(R.id.battery_perc);
        battery_timing = (TextView) view.findViewById(R.id.battery_timing);
        battery_status = (TextView) view.findViewById(R.id.battery_status);
        // A tap on the status text registers this receiver for battery changes, which refreshes
        // the time estimate.
        batteryTimeBroadcast = new BatteryTimeBroadcast();
        battery_status.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                CallBatteryBroadcast();
            }
        });


        // The PendingIntent uses request code 0 and no flags, so each call here yields a matching
        // PendingIntent, and AlarmManager.set replaces any alarm still pending for it instead of
        // stacking another one.
        Intent intent = new Intent(mContext, BatteryTrack.class);
        PendingIntent pintent = PendingIntent.getService(mContext, 0, intent, 0);
        AlarmManager alarm = (AlarmManager) mContext.getSystemService(Context.ALARM_SERVICE);
        // Start the battery tracking service once, 10 seconds from now
        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(System.currentTimeMillis());
        cal.add(Calendar.SECOND, 10);
        alarm.set(AlarmManager.RTC_WAKEUP, cal.getTimeInMillis(), pintent);
    }

    /**
     * Sets each toggle icon from the live device state. It runs from onCreateView and again from
     * the delayed onAttach task, so the icons catch up with changes made during the first seconds.
     */
    private void getInitControlState() {
        // get Current wifi state
        wifistate = DeviceUtils.getWifiState(mContext);
        if (wifistate) {
            wifi_control.setImageResource(R.drawable.wifi_enable);
        } else {
            wifi_control.setImageResource(R.drawable.wifi_disble);
        }
        // get current blootooth state
        bloothtoothstate = DeviceUtils.getBluetoothState();
        if (bloothtoothstate) {
            bloothtooth_control.setImageResource(R.drawable.bluethooth_enable);
        } else {
            bloothtooth_control.setImageResource(R.drawable.bluethooth_disble);
        }
        // If reading the sync state throws, the error is swallowed: syncstate keeps its old value
        // and the sync icon keeps whatever image it already had.
        try {
            syncstate = DeviceUtils.getSyncStatus(mContext);
            if (syncstate) {
                sync_control.setImageResource(R.drawable.sync_enable);
            } else {
                sync_control.setImageResource(R.drawable.sync_disble);
            }

        } catch (Exception e) {
        }

        // The timeout and brightness icons come from system settings, not from stored fields, so
        // they are read fresh here.
        setScreenlockTime();
        SetBrightnessIcon();
    }


    /**
     * Shows only the loading card, then checks the location permission after 3 s. If the check
     * returns true it loads the weather; otherwise it swaps to the permission card, whose tap
     * handler retries.
     */
    public void WeatherDataInit() {
        weather_loading_layout.setVisibility(View.VISIBLE);
        weather_layout.setVisibility(View.GONE);
        weather_permission_layout.setVisibility(View.GONE);

        // This Handler is a separate instance from the handler field, so
        // removeCallbacksAndMessages in onDetach does not reach this delayed task.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                if (permission.AccessLocation_Permission()) {

                    loadWeatherData(mContext);
                } else {
                    weather_loading_layout.setVisibility(View.GONE);
                    weather_layout.setVisibility(View.GONE);
                    weather_permission_layout.setVisibility(View.VISIBLE);
                }
            }
        }, 3000);
        weather_permission_layout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Toast.makeText(mContext, "Wokring", Toast.LENGTH_SHORT).show();
                // With permission but GPS off, the tap only opens the location settings screen, so
                // the card needs another tap after GPS is turned on to start loading.
                if (permission.AccessLocation_Permission()) {
                    if (!Utils.checkGPSEnable(mContext)) {
                        Intent intent = new Intent(android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                        startActivity(intent);
                    } else {
                        loadWeatherData(mContext);
                    }
                }


            }
        });

    }

    /**
     * Shows the loading card and asks MyLocation for a location. Its callback turns the
     * coordinates into a query string, starts the weather request through Utils and registers a
     * finish listener that fills the card. If getLocation returns false, no callback is expected,
     * so the permission card replaces the spinner at once.
     */
    public void loadWeatherData(Context context) {

        weather_loading_layout.setVisibility(View.VISIBLE);
        weather_layout.setVisibility(View.GONE);
        weather_permission_layout.setVisibility(View.GONE);
        MyLocation myLocation = new MyLocation();
        boolean locationRequested = myLocation.getLocation(mContext, new MyLocation.LocationResult() {
            @Override
            public void gotLocation(Location location) {
                // For example, latitude 12.5 and longitude 77.6 give "lat=12.5&lon=77.6".
                String locationParms = "lat=" + location.getLatitude() + "&" +
                        "lon=" + location.getLongitude();
                Utils utils = new Utils();
                utils.getWetherData(locationParms);
                utils.setFinishListener(new Utils.OnFinishListener() {
                    @Override
                    public void onFinished(String address, String icon, Bitmap bitmap, String keyword, String des, String temp) {
                        // If icon is null, equalsIgnoreCase throws, and the catch still hides the
                        // spinner and shows the card without setting the icon, temperature or
                        // description.
                        try {
                            // Three fixed icon codes (01d, 02d, and 03d or 04d) map to bundled
                            // drawables; any other code uses the bitmap delivered with the result.
                            if (icon.equalsIgnoreCase("01d")) {
                                weather_icon.setImageResource(R.drawable.weather_sun);

                            } else if (icon.equalsIgnoreCase("02d")) {
                                weather_icon.setImageResource(R.drawable.weather_clear_sky);
                            } else if (icon.equalsIgnoreCase("03d") || icon.equalsIgnoreCase("04d")) {
                                weather_icon.setImageResource(R.drawable.weather_rainy);
                            } else {
                                weather_icon.setImageBitmap(bitmap);
                            }

                            // For example, temp "25°C" and address "Springfield" show "25°C -
                            // Springfield".
                            weather_temp.setText(temp + " - " + address);
                            weather_desc.setText(des);
                            weather_loading_layout.setVisibility(View.GONE);
                            weather_layout.setVisibility(View.VISIBLE);
                            weather_permission_layout.setVisibility(View.GONE);
                        } catch (Exception e) {
                            weather_loading_layout.setVisibility(View.GONE);
                            weather_layout.setVisibility(View.VISIBLE);
                            weather_permission_layout.setVisibility(View.GONE);
                        }


                    }

                });


            }
        });
        // Without this, a failed location request would leave the loading card spinning forever.
        if (!locationRequested) {
            weather_loading_layout.setVisibility(View.GONE);
            weather_layout.setVisibility(View.GONE);
            weather_permission_layout.setVisibility(View.VISIBLE);
        }

    }

    @Override
    public void onResume() {
        super.onResume();
        // Binding here pairs with the unbind in onPause, so the service connection is held only
        // while the fragment is resumed.
        getCaches();

    }

    @Override
    public void onPause() {
        super.onPause();
        // Unbinds through the application context, the same context getCaches binds through; bind
        // and unbind must use the same context and connection.
        getActivity().getApplication().unbindService(mServiceConnection);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Handles only the location permission request.
        if (requestCode == Permission.LOCATION_REQUEST_CODE) {
            // Only the first result is checked, so the request is expected to carry one
            // permission. An empty array, as when a request is cancelled, counts as not granted.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                loadWeatherData(mContext);
            } else {
                weather_loading_layout.setVisibility(View.GONE);
                weather_layout.setVisibility(View.GONE);
                weather_permission_layout.setVisibility(View.VISIBLE);
            }
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // A registration still pending is dropped, so it cannot fire after detach.
        handler.removeCallbacksAndMessages(null);
        try {
            // Each unregister call has its own try: if the fragment detaches before the delayed
            // registration has run, the first call throws, and the second must still run.
            mContext.unregisterReceiver(ReceiveBatteryDataBroadcast);
        } catch (Exception e) {
        }
        try {
            mContext.unregisterReceiver(batteryTimeBroadcast);
        } catch (Exception e) {
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // Custom action whose extras the receiver reads: BatteryStatus, BatteryTimeHour,
                // BatteryTimeMinute and BatteryPercentage.
                IntentFilter mFilter = new IntentFilter("com.jksol.batterysaverapp.GET_BATTERY_DATA");
                mContext.registerReceiver(ReceiveBatteryDataBroadcast, mFilter);

                IntentFilter mIntentFilter = new IntentFilter();
                mIntentFilter.addAction(WifiManager.WIFI_STATE_CHANGED_ACTION);
                mContext.registerReceiver(ReceiveBatteryDataBroadcast, mIntentFilter);

                IntentFilter intentFilter = new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED);
                mContext.registerReceiver(ReceiveBatteryDataBroadcast, intentFilter);
                getInitControlState();
            }
        }, 5000);

    }

    /**
     * Handles three actions in one receiver: the custom battery-data action updates the level and
     * time, and Wi-Fi or Bluetooth state changes update their icons and stored flags.
     */
    BroadcastReceiver ReceiveBatteryDataBroadcast = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {


            String action = intent.getAction();
            if (action.equals("com.jksol.batterysaverapp.GET_BATTERY_DATA")) {
                String Battery_Status = intent.getStringExtra("BatteryStatus");
                String BatteryTimeHour = intent.getStringExtra("BatteryTimeHour");
                String BatteryTimeMinute = intent.getStringExtra("BatteryTimeMinute");
                // If the percentage extra is missing, the default 1 shows as "1%" with the empty
                // battery image.
                int BatteryPercentage = intent.getIntExtra("BatteryPercentage", 1);
                ChangeBatteryPercentage(BatteryPercentage);
                // While charging, the hour and minute strings are shown as they arrive. Otherwise
                // they are parsed and animated.
                if ("Charging".equalsIgnoreCase(Battery_Status)) {
                    battery_status.setText(getResources().getString(R.string.battery_charge_time_remaining));
                    battery_timing.setText(BatteryTimeHour + "h : " + BatteryTimeMinute + "m");
                } else {
                    int hour;
                    int minute;
                    try {
                        hour = Integer.parseInt(BatteryTimeHour);
                        minute = Integer.parseInt(BatteryTimeMinute);
                    } catch (NumberFormatException e) {
                        // A non-numeric or missing hour or minute ends handling here: the
                        // percentage has already been updated, but the status and time text stay
                        // as they were.
                        return;
                    }
                    battery_status.setText(getResources().getString(R.string.battery_time_remaining));
                    // The animation starts from the values saved by the last broadcast (0 the
                    // first time) and saves the new ones for the next run. For example, last 2h
                    // 10m and new 3h 5m count hours 2→3 and minutes 10→5 over 3 s.
                    int lastHour = (Integer) Utils.getValueFromPreference(mContext, Integer.class, "lastHour", 0);
                    int lastMin = (Integer) Utils.getValueFromPreference(mContext, Integer.class, "lastMin", 0);
                    startCountAnimation(lastHour, hour, lastMin, minute, battery_timing);
                    Utils.saveToPreference(mContext, "lastHour", hour);
                    Utils.saveToPreference(mContext, "lastMin", minute);
                }

            }

            // Every state other than ENABLED, including enabling, disabling and the -1 default,
            // shows the disabled icon and stores false.
            if (action.equals(WifiManager.WIFI_STATE_CHANGED_ACTION)) {
                int wifi_state = intent.getIntExtra(WifiManager.EXTRA_WIFI_STATE, -1);
                if (wifi_state == WifiManager.WIFI_STATE_ENABLED) {
                    wifi_control.setImageResource(R.drawable.wifi_enable);
                    Utils.saveToPreference(mContext, "wifi", true);
                } else {
                    wifi_control.setImageResource(R.drawable.wifi_disble);
                    Utils.saveToPreference(mContext, "wifi", false);
                }
                // Re-registers the battery receiver so the time estimate is recomputed after the
                // radio change.
                CallBatteryBroadcast();
            }
            if (action.equals(BluetoothAdapter.ACTION_STATE_CHANGED)) {
                // Only STATE_OFF and STATE_ON change the icon and the stored flag; turning-on,
                // turning-off and error states leave both as they were, though the battery refresh
                // below still runs.
                final int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR);
                switch (state) {
                    case BluetoothAdapter.STATE_OFF:
                        bloothtooth_control.setImageResource(R.drawable.bluethooth_disble);
                        Utils.saveToPreference(mContext, "bluetooth", false);
                        break;
                    case BluetoothAdapter.STATE_ON:
                        bloothtooth_control.setImageResource(R.drawable.bluethooth_enable);
                        Utils.saveToPreference(mContext, "bluetooth", true);
                        break;
                }
                CallBatteryBroadcast();
            }

        }
    };

    /**
     * Steps the screen timeout through the cycle 15→30→60→120→300→600→15 seconds. Any value
     * outside the cycle, such as 45 s, resets to 15 s. The new value is written in milliseconds,
     * and then the icon is refreshed from the setting.
     */
    public void screenlockTime() {
        int defaultTimeOUt = 15;
        // Integer division truncates, so a timeout of 45500 ms reads as 45 s and goes to the reset
        // branch.
        int currentTimeOut = DeviceUtils.getScreenTimeoutInMillis() / 1000;

        if (currentTimeOut == 15) {
            defaultTimeOUt = 30;
        } else if (currentTimeOut == 30) {
            defaultTimeOUt = 60;
        } else if (currentTimeOut == 60) {
            defaultTimeOUt = 120;
        } else if (currentTimeOut == 120) {
            defaultTimeOUt = 300;
        } else if (currentTimeOut == 300) {
            defaultTimeOUt = 600;
        } else if (currentTimeOut == 600) {
            defaultTimeOUt = 15;
        } else {
            defaultTimeOUt = 15;
        }

        if (defaultTimeOUt >= 0) {
            DeviceUtils.setScreenTimeOut(mContext.getContentResolver(), defaultTimeOUt * 1000);
            setScreenlockTime();
        }
    }

    /**
     * Moves brightness up to the next step on the 0–255 scale: 27, 65, 129, 193, 255. At 255, it
     * wraps to automatic mode with value 26.
     */
    public void BrightnessChange() {
        int currentBrightness = DeviceUtils.getScreenBrightness();

        if (currentBrightness >= 0 && currentBrightness <= 26) {
            DeviceUtils.setScreenBrightness(mContext.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS_MODE_MANUAL, 27);
        } else if (currentBrightness >= 27 && currentBrightness <= 64) {

            DeviceUtils.setScreenBrightness(mContext.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS_MODE_MANUAL, 65);
        } else if (currentBrightness >= 65 && currentBrightness <= 128) {
            DeviceUtils.setScreenBrightness(mContext.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS_MODE_MANUAL, 129);
        } else if (currentBrightness >= 129 && currentBrightness <= 192) {
            DeviceUtils.setScreenBrightness(mContext.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS_MODE_MANUAL, 193);
        } else if (currentBrightness >= 193 && currentBrightness <= 254) {
            DeviceUtils.setScreenBrightness(mContext.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS_MODE_MANUAL, 255);
        } else {
            // Besides 255, any value outside 0–254, such as a negative reading, also lands here
            // and switches to automatic mode.
            DeviceUtils.setScreenBrightness(mContext.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS_MODE_AUTOMATIC, 26);
        }
        // After the wrap-around write of 26, the next read falls in 0–26, so the icon shows auto.
        SetBrightnessIcon();
    }

    /**
     * Only the six exact timeouts get their own icon; any other value, such as 45 s, shows the
     * 15-second icon, the same fallback screenlockTime uses.
     */
    public void setScreenlockTime() {
        int currentTimeOut = DeviceUtils.getScreenTimeoutInMillis() / 1000;

        if (currentTimeOut == 15) {
            screenlock_control.setImageResource(R.drawable.lock_15sec);
        } else if (currentTimeOut == 30) {
            screenlock_control.setImageResource(R.drawable.lock_30sec);
        } else if (currentTimeOut == 60) {
            screenlock_control.setImageResource(R.drawable.lock_1min);
        } else if (currentTimeOut == 120) {
            screenlock_control.setImageResource(R.drawable.lock_2min);
        } else if (currentTimeOut == 300) {
            screenlock_control.setImageResource(R.drawable.lock_5min);
        } else if (currentTimeOut == 600) {
            screenlock_control.setImageResource(R.drawable.lock_10min);
        } else {
            screenlock_control.setImageResource(R.drawable.lock_15sec);
        }

    }

    /**
     * Uses the same ranges as BrightnessChange. A value of 0–26 shows the auto icon, which matches
     * the wrap-around step that sets automatic mode with value 26.
     */
    public void SetBrightnessIcon() {
        int currentBrightness = DeviceUtils.getScreenBrightness();

        if (currentBrightness >= 0 && currentBrightness <= 26) {

            brightness_control.setImageResource(R.drawable.brightness_auto);
        } else if (currentBrightness >= 27 && currentBrightness <= 64) {

            brightness_control.setImageResource(R.drawable.brightness_10);
        } else if (currentBrightness >= 65 && currentBrightness <= 128) {

            brightness_control.setImageResource(R.drawable.brightness_25);
        } else if (currentBrightness >= 129 && currentBrightness <= 192) {

            brightness_control.setImageResource(R.drawable.brightness_50);
        } else if (currentBrightness >= 193 && currentBrightness <= 254) {

            brightness_control.setImageResource(R.drawable.brightness_75);
        } else {

            // Covers 255 and any value outside the ranges above.
            brightness_control.setImageResource(R.drawable.brightness_100);
        }
    }

    /**
     * ACTION_BATTERY_CHANGED is a sticky broadcast, so registering delivers the latest battery
     * intent to the receiver right away, giving a fresh estimate. Any exception from registration
     * is ignored.
     */
    public synchronized void CallBatteryBroadcast() {
        try {
            IntentFilter ifilter = new IntentFilter();
            ifilter.addAction(Intent.ACTION_BATTERY_CHANGED);
            mContext.registerReceiver(batteryTimeBroadcast, ifilter);
        } catch (Exception e) {

        }
    }

    @Override
    public void onClick(View v) {
        onclickbtn(v);
    }

    /**
     * Dispatches by view id. The Wi-Fi and Bluetooth branches read the live state, flip it, and
     * set the icon and stored flag right away; the state-change broadcast later sets them again
     * from the state the system reports.
     */
    private void onclickbtn(View v) {
        switch (v.getId()) {
            case R.id.wifi_control:
                wifistate = DeviceUtils.getWifiState(mContext);
                bloothtoothstate = DeviceUtils.getBluetoothState();

                if (wifistate) {
                    DeviceUtils.turnOnWifi(mContext, false);
                    wifi_control.setImageResource(R.drawable.wifi_disble);
                    Utils.saveToPreference(mContext, "wifi", false);
                } else {
                    DeviceUtils.turnOnWifi(mContext, true);
                    wifi_control.setImageResource(R.drawable.wifi_enable);
                    Utils.saveToPreference(mContext, "wifi", true);
                }
                CallBatteryBroadcast();
                break;
            case R.id.bloothtooth_control:

                bloothtoothstate = DeviceUtils.getBluetoothState();
                wifistate = DeviceUtils.getWifiState(mContext);

                if (bloothtoothstate) {
                    DeviceUtils.turnOnBluetooth(false);
                    bloothtooth_control.setImageResource(R.drawable.bluethooth_disble);
                    Utils.saveToPreference(mContext, "bluetooth", false);
                } else {
                    DeviceUtils.turnOnBluetooth(true);
                    bloothtooth_control.setImageResource(R.drawable.bluethooth_enable);
                    Utils.saveToPreference(mContext, "bluetooth", true);
                }
                CallBatteryBroadcast();
                break;
            case R.id.sync_control:
                // If reading or writing sync fails, the stack trace is printed, the icon stays
                // unchanged and no battery refresh runs.
                try {
                    if (DeviceUtils.getSyncStatus(mContext)) {
                        DeviceUtils.setSync(mContext, false);
                        sync_control.setImageResource(R.drawable.sync_disble);
                    } else {

                        DeviceUtils.setSync(mContext, true);
                        sync_control.setImageResource(R.drawable.sync_enable);
                    }
                    CallBatteryBroadcast();
                } catch (Exception e) {
                    e.printStackTrace();
                }

                break;
            case R.id.screenlock_control:
                // Screen timeout and brightness can change only with the modify-system permission.
                // Without it the user is asked, and the battery refresh runs either way.
                if (permission.getModifySystemPermissionState()) {
                    screenlockTime();
                } else {
                    permission.ModifySystemPermission();
                }
                CallBatteryBroadcast();
                break;
            case R.id.brightness_control:
                if (permission.getModifySystemPermissionState()) {
                    BrightnessChange();
                } else {
                    permission.ModifySystemPermission();
                }
                CallBatteryBroadcast();
                break;
            // Opens the cache cleaner screen; the bound service's next scan after return refreshes
            // the size shown here.
            case R.id.junk_file_layout: {
                Intent itApp = new Intent(mContext, CacheCleanerNewActivity.class);
                startActivity(itApp);
            }
            break;
        }
    }

    /**
     * Animates hours and minutes together over 3 s. On each frame the hour listener replaces the
     * text with the hour part, and the minute listener appends the minute part, so one TextView
     * shows both values.
     */
    private void startCountAnimation(int sh, int eh, int sm, int em, final TextView txtView) {
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                ValueAnimator animator = new ValueAnimator();
                animator.setObjectValues(sh, eh);
                animator.setDuration(3000);
                animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                    @Override
                    public void onAnimationUpdate(ValueAnimator animation) {
                        txtView.setText(Utils.DigitPad((Integer) animation.getAnimatedValue()) + "h ");
                    }
                });
                ValueAnimator animator1 = new ValueAnimator();
                animator1.setObjectValues(sm, em);
                animator1.setDuration(3000);
                animator1.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                    @Override
                    public void onAnimationUpdate(ValueAnimator animation) {
                        txtView.append(": " + Utils.DigitPad((Integer) animation.getAnimatedValue()) + "m");
                    }
                });

                AnimatorSet set = new AnimatorSet();
                set.playTogether(animator, animator1);
                set.start();

            } else {
                // On versions without ValueAnimator, the final values are shown at once with the
                // same layout.
                txtView.setText(Utils.DigitPad(eh) + "h : " + Utils.DigitPad(em) + "m");
            }
        } catch (Exception e) {
            // Any failure while building the animation shows its message in a toast and leaves the
            // text as it was.
            Toast.makeText(mContext, e.getMessage(), Toast.LENGTH_SHORT).show();
        }
    }


    /**
     * Posts group_id=1 through PutUtility in the background and, on the main thread, parses the
     * JSON reply into AdvertizeAppsModel items for the recycler.
     */
    private class AdvertizeApps extends AsyncTask<Void, Integer, String> {

        private String res;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected String doInBackground(Void... params) {
            // A single space marks a missing reply: it stays as the result when postData throws,
            // and onPostExecute skips it.
            res = " ";
            PutUtility p = new PutUtility();
            try {

                p.setParam("group_id", "1");
                res = p.postData("");

            } catch (Exception e) {
                e.printStackTrace();
            }
            return res;
        }

        @Override
        protected void onPostExecute(String response) {
            super.onPostExecute(response);
            if (response != null && response != " " && !response.equals(" ")) {

                try {
                    JSONObject json_data = new JSONObject(response);
                    // Both "status_code" and "msg" must be present; getString throws JSONException
                    // if either is missing, which the catch below absorbs, leaving the list
                    // unchanged.
                    String status = json_data.getString("status_code");
                    json_data.getString("msg");
                    // Only status "1" fills the list; any other status leaves the earlier list and
                    // adapter as they are.
                    if (status.equalsIgnoreCase("1")) {

                        JSONArray jArray = json_data.getJSONArray("app_data");

                        // The list is cleared before the refill so that a repeated request does
                        // not duplicate entries. A missing field in any item throws partway
                        // through the loop, leaving a partial list and no new adapter.
                        advertizeAppList.clear();
                        for (int i = 0; i < jArray.length(); i++) {
                            JSONObject json_data1 = jArray.getJSONObject(i);
                            AdvertizeAppsModel appModel = new AdvertizeAppsModel();
                            appModel.setApp_id(json_data1.getString("app_id"));
                            appModel.setApp_name(json_data1.getString("app_name"));
                            appModel.setApp_package_name(json_data1.getString("app_package_name"));
                            appModel.setApp_group_id(json_data1.getString("app_group_id"));
                            appModel.setApp_icon(json_data1.getString("app_icon"));
                            appModel.setApp_icon_s3(json_data1.getString("app_icon_s3"));
                            appModel.setApp_is_active(json_data1.getString("app_is_active"));
                            appModel.setApp_order(json_data1.getString("app_order"));
                            appModel.setApp_created(json_data1.getString("app_created"));

                            advertizeAppList.add(appModel);
                        }


                        // An empty app_data array sets no adapter, so the recycler stays empty.
                        if (advertizeAppList.size() > 0) {

                            advertizeAppsAdapter = new AdvertizeAppsAdapter(mContext, advertizeAppList);
                            advertize_recyclerview.setAdapter(advertizeAppsAdapter);
                        }


                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Binds through the application context with BIND_AUTO_CREATE, which starts the service if
     * needed; the scan itself starts in onServiceConnected.
     */
    private void getCaches() {
        getActivity()
                .getApplication()
                .bindService(new Intent(getActivity(), CleanerService.class),
                        mServiceConnection,
                        Context.BIND_AUTO_CREATE);
    }


    /**
     * Reads the cache size from the service, or uses 0 while it is not connected, and then shows
     * it. It runs on connection, before the scan, and again when the scan completes.
     */
    private void updateStorageUsage() {

        long cacheSize = 0;


        if (mCleanerService != null) {
            cacheSize = mCleanerService.getCacheSize();
        }

        // The first non-zero size is kept, while the display always uses the latest size.
        if (cache == 0) {
            cache = cacheSize;
        }
        cachevalue = 1;
        updateStorageUsage(cacheSize);

    }

    @Override
    public void onScanStarted(Context context) {
        // Switches the junk card to its second child while the scan runs; unlike the later
        // callbacks, there is no isAdded check here.
        va_junk.setDisplayedChild(1);
    }

    @Override
    public void onScanProgressUpdated(Context context, int current, int max) {

    }

    @Override
    public void onScanCompleted(Context context, List<AppsListItem> apps) {
        // Scan results can arrive after the fragment is detached; the isAdded check avoids
        // updating views and formatting with a context the fragment no longer owns.
        if (isAdded()) {

            va_junk.setDisplayedChild(1);
            updateStorageUsage();
        }
    }

    @Override
    public void onCleanStarted(Context context) {
        if (isAdded()) {

            va_junk.setDisplayedChild(1);
        }
    }

    @Override
    public void onCleanCompleted(Context context, boolean cacheOnly) {


    }

    /**
     * Formats the byte count in short form, such as 1.5 MB, and wraps it with BidiFormatter so it
     * reads correctly inside right-to-left text.
     */
    public void updateStorageUsage(long cacheSize) {
        BidiFormatter bidiFormatter = BidiFormatter.getInstance();

        String totalCacheSizeString = bidiFormatter.unicodeWrap(Formatter.formatShortFileSize(mContext, cacheSize));
        noOfTotalJunkTextView.setText(totalCacheSizeString);
    }

    private ServiceConnection mServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            // The listener is set before scanCache, so the scan start and completion callbacks
            // reach this fragment. The size shown first is whatever the service already holds.
            mCleanerService = ((CleanerService.CleanerServiceBinder) iBinder).getService();

            mCleanerService.setOnActionListener(BatteryFragmentWithCache.this);
            updateStorageUsage();

            mCleanerService.scanCache();
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            // Clears the listener before dropping the reference, so the service keeps no pointer
            // back to this fragment.
            mCleanerService.setOnActionListener(null);
            mCleanerService = null;
        }
    };


}
