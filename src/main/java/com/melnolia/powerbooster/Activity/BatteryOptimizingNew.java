/*
 * Runs a timed battery-optimizing sequence and then shows how much battery time it gained.
 * closeApp starts the chain, and each step hands off to the next through delayed runnables on the
 * shared handler. The steps are closing background apps, brightness, screen timeout, auto sync,
 * Wi-Fi and Bluetooth, and each one adds minutes to extendedTime only when it changes something.
 * The Wi-Fi and Bluetooth steps stop and wait for a button tap, while the others advance on their
 * own. FinishActivity reveals the result cards, and a broadcast receiver that is live between
 * onResume and onPause keeps the remaining-battery figures current. An AsyncTask separately loads
 * a list of promoted apps from a web endpoint into its own RecyclerView.
 */
package com.melnolia.powerbooster.Activity;

import android.animation.ValueAnimator;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.daimajia.androidanimations.library.Techniques;
import com.daimajia.androidanimations.library.YoYo;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.nineoldandroids.animation.Animator;
import com.melnolia.powerbooster.Adapter.AdvertizeAppsAdapter;
import com.melnolia.powerbooster.Adapter.AdvertizeAppsModel;
import com.melnolia.powerbooster.Adapter.AppListAdapter;
import com.melnolia.powerbooster.Adapter.BackgroudAppModel;
import com.melnolia.powerbooster.Listener.CleanUpListener;
import com.melnolia.powerbooster.R;
import com.melnolia.powerbooster.Services.CleanUpTask;
import com.melnolia.powerbooster.Utils.DeviceUtils;
import com.melnolia.powerbooster.Utils.PutUtility;
import com.melnolia.powerbooster.Utils.Utils;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Views are looked up once in initViews, and every later step reuses these fields, so initViews
 * must run before any step method.
 */
public class BatteryOptimizingNew extends AppCompatActivity {
    private TextView scanning_items, extended_hour, extended_min;
    private ProgressBar backgroudapp_loader, advertize_loader;
    private LinearLayout optimized_layout, battery_timing, extended_time_layout, optimizing_layout, advertize_layout;
    private TextView battery_timing_hour, battery_timing_min;
    private ImageView finish_icon;
    /**
     * Running total of gained minutes. initViews resets it to 0, closeApp sets it to 5, and each
     * step that changes a setting adds its share. TimeLayout's counter and FinishActivity's hour
     * and minute split both read it.
     */
    int extendedTime;
    private TextView txt_extend_time;
    public static final int EXTEND_REQUEST_CODE = 101;

    private LinearLayout extend_time_layout;
    private LinearLayout close_app_layout, extend_closeapp_layout;
    private LinearLayout extend_brigthness_layout;
    private LinearLayout extend_lockscreen_layout;
    private LinearLayout extend_sync_layout;
    private LinearLayout extend_wifi_layout, wifi_skip_layout;
    private Button wifi_skip_button, wifi_turnoff_button;
    private LinearLayout extend_bluetooth_layout, bluetooth_skip_layout;
    private Button bluetooth_skip_button, bluetooth_turnoff_button;
    private RecyclerView backgroudAppRecyclerView;
    private TextView backgroudApps;

    private AdvertizeAppsAdapter advertizeAppsAdapter;
    private ArrayList<AdvertizeAppsModel> advertizeAppList;
    RecyclerView advertize_recyclerview;
    /**
     * Requested in onCreate and shown at the end of FinishActivity, but only if it has finished
     * loading by then.
     */
    private InterstitialAd interstitial;
    // Every delayed step is posted here, so leaving the screen can drop the steps still to come.
    private final Handler handler = new Handler();

    @Override
    protected void onResume() {
        super.onResume();
        IntentFilter filter = new IntentFilter("com.jksol.batterysaverapp.GET_BATTERY_DATA");
        // Registered here and unregistered in onPause, so battery updates only reach the views
        // while the screen is in the foreground.
        registerReceiver(ReceiveBatteryDataBroadcast, filter);
    }

    @Override
    protected void onDestroy() {
        // Drops every pending step, so no delayed runnable animates or changes settings once the
        // activity is gone.
        handler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Mirrors the registration in onResume; the two calls must stay paired or the unregister
        // call fails.
        unregisterReceiver(ReceiveBatteryDataBroadcast);
    }

    /**
     * Updates the remaining-battery card from extras in the broadcast. The hours and minutes
     * arrive as ready-made strings and are shown unchanged.
     */
    BroadcastReceiver ReceiveBatteryDataBroadcast = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals("com.jksol.batterysaverapp.GET_BATTERY_DATA")) {
                String BatteryStatus = intent.getStringExtra("BatteryStatus");
                String BatteryTimeHour = intent.getStringExtra("BatteryTimeHour");
                String BatteryTimeMinute = intent.getStringExtra("BatteryTimeMinute");
                // While the device is charging, no remaining-time figure applies, so the whole
                // card is hidden. FinishActivity later makes it visible again at 900 ms, and the
                // next broadcast can hide it once more.
                if (BatteryStatus.equalsIgnoreCase("Charging")) {
                    battery_timing.setVisibility(View.GONE);
                } else {
                    battery_timing.setVisibility(View.VISIBLE);
                    battery_timing_hour.setText(BatteryTimeHour);
                    battery_timing_min.setText(BatteryTimeMinute);
                }
            }
        }
    };



    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_battery_optimizing_new);
        AdView mAdView = findViewById(R.id.adView);
        AdRequest adRequest = new AdRequest.Builder().build();
        // The banner loads on its own while the optimizing sequence runs.
        mAdView.loadAd(adRequest);
        interstitial = new InterstitialAd(BatteryOptimizingNew.this);
        interstitial.setAdUnitId(getResources().getString(R.string.intersial_id));
        AdRequest adRequest1 = new AdRequest.Builder().build();
        // The interstitial starts loading now so that it has the full length of the sequence to
        // become ready before FinishActivity checks it.
        interstitial.loadAd(adRequest1);
        // initViews must come first because closeApp and every later step use the view fields it
        // fills.
        initViews();
        closeApp();
    }

    public void initViews() {
        advertizeAppList = new ArrayList<AdvertizeAppsModel>();
        ImageView back_btn = (ImageView) findViewById(R.id.back_btn);
        back_btn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Clears the queued steps before leaving; otherwise the chain would keep changing
                // device settings after the screen closes.
                handler.removeCallbacksAndMessages(null);
                finish();
            }
        });
        TextView toolbar_title = (TextView) findViewById(R.id.toolbar_title);
        toolbar_title.setText("Optimizing");
        finish_icon = (ImageView) findViewById(R.id.finish_icon);
        // Starts the finish icon's endless pulse here, even though the icon's layout only becomes
        // visible in FinishActivity.
        doYoyo(Techniques.Pulse, finish_icon);

        advertize_loader = (ProgressBar) findViewById(R.id.advertize_loader);
        advertize_recyclerview = (RecyclerView) findViewById(R.id.advertize_recyclerview);
        RecyclerView.LayoutManager mLayoutManager = new LinearLayoutManager(BatteryOptimizingNew.this, LinearLayoutManager.VERTICAL, false);
        advertize_recyclerview.setLayoutManager(mLayoutManager);
        // The promoted-app fetch runs alongside the optimizing chain, and its results are only
        // seen once FinishActivity reveals advertize_layout.
        new AdvertizeApps().execute();

        close_app_layout = (LinearLayout) findViewById(R.id.close_app_layout);
        backgroudapp_loader = (ProgressBar) findViewById(R.id.backgroudapp_loader);
        optimized_layout = (LinearLayout) findViewById(R.id.optimized_layout);
        battery_timing_hour = (TextView) findViewById(R.id.battery_timing_hour);
        battery_timing_min = (TextView) findViewById(R.id.battery_timing_min);
        extended_hour = (TextView) findViewById(R.id.extended_hour);
        extended_min = (TextView) findViewById(R.id.extended_min);
        battery_timing = (LinearLayout) findViewById(R.id.battery_timing);
        extended_time_layout = (LinearLayout) findViewById(R.id.extended_time_layout);
        advertize_layout = (LinearLayout) findViewById(R.id.advertize_layout);
        optimizing_layout = (LinearLayout) findViewById(R.id.optimizing_layout);
        // Starts the gained-time total from zero; closeApp then sets it to its 5-minute base.
        extendedTime = 0;

        // ***************************** Extending Layout Section ***********************************//
        scanning_items = (TextView) findViewById(R.id.scanning_items);

        extend_time_layout = (LinearLayout) findViewById(R.id.extend_time_layout);
        txt_extend_time = (TextView) findViewById(R.id.txt_extend_time);

        extend_closeapp_layout = (LinearLayout) findViewById(R.id.extend_closeapp_layout);

        extend_brigthness_layout = (LinearLayout) findViewById(R.id.extend_brigthness_layout);

        extend_lockscreen_layout = (LinearLayout) findViewById(R.id.extend_lockscreen_layout);

        extend_sync_layout = (LinearLayout) findViewById(R.id.extend_sync_layout);

        extend_wifi_layout = (LinearLayout) findViewById(R.id.extend_wifi_layout);
        wifi_skip_layout = (LinearLayout) findViewById(R.id.wifi_skip_layout);
        wifi_skip_button = (Button) findViewById(R.id.wifi_skip_button);
        wifi_turnoff_button = (Button) findViewById(R.id.wifi_turnoff_button);


        extend_bluetooth_layout = (LinearLayout) findViewById(R.id.extend_bluetooth_layout);
        bluetooth_skip_layout = (LinearLayout) findViewById(R.id.bluetooth_skip_layout);
        bluetooth_skip_button = (Button) findViewById(R.id.bluetooth_skip_button);
        bluetooth_turnoff_button = (Button) findViewById(R.id.bluetooth_turnoff_button);

        //  for memory clean app recyclerview
        backgroudAppRecyclerView = (RecyclerView) findViewById(R.id.backgroudAppRecyclerView);

        // Lays out the closed-app icons six per row.
        mLayoutManager = new GridLayoutManager(this, 6);
        backgroudAppRecyclerView.setLayoutManager(mLayoutManager);
    }


    /**
     * Plays the animation for 600 ms and restarts it from onAnimationEnd, so the pulse loops until
     * the activity is finishing.
     */
    public void doYoyo(final Techniques techniques, final View v) {
        YoYo.with(techniques)
                .duration(600)
                .interpolate(new LinearInterpolator())
                .withListener(new Animator.AnimatorListener() {
                    public void onAnimationStart(Animator animator) {
                    }

                    public void onAnimationRepeat(Animator animator) {
                    }

                    public void onAnimationEnd(Animator animator) {
                        if (!isFinishing()) doYoyo(techniques, v);
                    }

                    public void onAnimationCancel(Animator animator) {
                    }
                })
                .playOn(v);
    }

    // ****************************** Closing App Background Process Section *****************************//
    public void closeApp() {
        // First step of the chain, and it sets the pace for the rest. At 0 ms the close-app card
        // appears and the cleanup task starts. At 5 s the card hides and the gained-time counter
        // shows. At 6.5 s the brightness step begins.
        extend_closeapp_layout.setVisibility(View.VISIBLE);
        scanning_items.setText("Closing Backgroud Applications");
        Animation animation = AnimationUtils.loadAnimation(BatteryOptimizingNew.this, R.anim.zoom_enter);
        extend_closeapp_layout.startAnimation(animation);

        CleanUpTask cleanUpTask = new CleanUpTask(BatteryOptimizingNew.this);
        close_app_layout.setVisibility(View.VISIBLE);
        // The listener only acts on the final list; progress updates are ignored.
        cleanUpTask.setCleanerListener(new CleanUpListener() {
            @Override
            public void cleaningComplete(ArrayList<BackgroudAppModel> backgroudAppList) {
                // An empty result leaves the grid without an adapter, and the sequence still
                // continues on its fixed timer.
                if (backgroudAppList.size() > 0) {
                    final AppListAdapter backgroudAppListAdapter = new AppListAdapter(BatteryOptimizingNew.this, backgroudAppList);
                    backgroudAppRecyclerView.setAdapter(backgroudAppListAdapter);
                    // The icons shown in the grid are cleared from the adapter 3 s and again 4 s
                    // after the list arrives.
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            backgroudAppListAdapter.removeAllItem();
                        }
                    }, 3000);
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            backgroudAppListAdapter.removeAllItem();
                        }
                    }, 4000);
                }
            }

            @Override
            public void progessUpdate(String progess) {
            }
        });
        cleanUpTask.execute();
        // Base gain for closing background apps. It is set before the 5 s runnable so that
        // TimeLayout's counter, which reads the field 500 ms later, counts up to 5.
        extendedTime = 5;
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                Animation animation = AnimationUtils.loadAnimation(BatteryOptimizingNew.this, R.anim.zoom_out);
                extend_closeapp_layout.startAnimation(animation);
                extend_closeapp_layout.setVisibility(View.GONE);
                close_app_layout.setVisibility(View.GONE);
                // TimeLayout counts from 0 to the current extendedTime; the number passed in does
                // not change what it shows.
                TimeLayout(10);
            }
        }, 5000);
        // Starts exactly when TimeLayout's 1.5 s hide runs (5 s + 1.5 s), so the next step begins
        // as the counter slides away.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                brignessSetting();
            }
        }, 6500);
    }

    // ****************************** Optimiazing brightness Section *****************************//

    public void brignessSetting() {
        // Each settings step follows the same pattern. It returns at once to the next step when it
        // has nothing to change; otherwise it shows its card, hides the card and shows the counter
        // at 1.5 s, and moves on at 3 s.
        scanning_items.setText("Optimizing Screen Brigthness");
        int brightness = DeviceUtils.getScreenBrightness();
        // Brightness is only lowered when it lies in 65..255. For example, 200 is set to 65 and
        // adds brightnessTimeCalculation minutes, while 40 is skipped.
        if (brightness < 65 || brightness > 255) {
            screenTimeoutSetting();
        } else {
            // Switches the brightness mode to manual at the same time, so automatic brightness
            // does not raise the level again.
            DeviceUtils.setScreenBrightness(getContentResolver(), Settings.System.SCREEN_BRIGHTNESS_MODE_MANUAL, 65);
            // The gain is added before the card shows, so the counter that appears 1.5 s later
            // already includes it.
            extendedTime += DeviceUtils.brightnessTimeCalculation();
            extend_brigthness_layout.setVisibility(View.VISIBLE);
            Animation animation = AnimationUtils.loadAnimation(BatteryOptimizingNew.this, R.anim.zoom_enter);
            extend_brigthness_layout.startAnimation(animation);
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    Animation animation = AnimationUtils.loadAnimation(BatteryOptimizingNew.this, R.anim.zoom_out);
                    extend_brigthness_layout.startAnimation(animation);
                    extend_brigthness_layout.setVisibility(View.GONE);
                    TimeLayout(20);
                }
            }, 1500);
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    screenTimeoutSetting();
                }
            }, 3000);
        }
    }


    // ****************************** Optimiazing Screen Timeout period Section *****************************//
    public void screenTimeoutSetting() {
        scanning_items.setText("Setting screen timeout");
        // Converts the timeout to seconds before the range check. For example, 120000 ms becomes
        // 120 s, which is within 60..600 and is cut to 30 s. 30000 ms becomes 30 s and is left
        // alone, and so is 1800000 ms, which becomes 1800 s.
        int screenTimeout = DeviceUtils.getScreenTimeoutInMillis() / 1000;
        if (screenTimeout < 60 || screenTimeout > 600) {
            syncSetting();
        } else {
            // Lowers the timeout to 30 s; the next check would then fall below 60 s, so a second
            // run of this step skips it.
            DeviceUtils.setScreenTimeOut(getContentResolver(), 30 * 1000);
            extendedTime += DeviceUtils.screenlockTimeCalculation();
            extend_lockscreen_layout.setVisibility(View.VISIBLE);
            Animation animation = AnimationUtils.loadAnimation(BatteryOptimizingNew.this, R.anim.zoom_enter);
            extend_lockscreen_layout.startAnimation(animation);
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    Animation animation = AnimationUtils.loadAnimation(BatteryOptimizingNew.this, R.anim.zoom_out);
                    extend_lockscreen_layout.startAnimation(animation);
                    extend_lockscreen_layout.setVisibility(View.GONE);
                    TimeLayout(20);
                }
            }, 1500);
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    syncSetting();
                }
            }, 3000);
        }
    }


    // ****************************** Optimiazing Sync Section *****************************//

    public void syncSetting() {
        scanning_items.setText("Turing Off Auto Sync");
        boolean syncState = DeviceUtils.getSyncStatus(BatteryOptimizingNew.this);
        // Acts only when auto sync is on. Turning it off adds syncTimeCalculate minutes and
        // follows the 1.5 s and 3 s pattern; otherwise the Wi-Fi step runs at once.
        if (syncState) {
            DeviceUtils.setSync(BatteryOptimizingNew.this, false);
            extendedTime += DeviceUtils.syncTimeCalculate();
            extend_sync_layout.setVisibility(View.VISIBLE);
            Animation animation = AnimationUtils.loadAnimation(BatteryOptimizingNew.this, R.anim.zoom_enter);
            extend_sync_layout.startAnimation(animation);
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    Animation animation = AnimationUtils.loadAnimation(BatteryOptimizingNew.this, R.anim.zoom_out);
                    extend_sync_layout.startAnimation(animation);
                    extend_sync_layout.setVisibility(View.GONE);
                    TimeLayout(20);
                }
            }, 1500);
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    wifiSetting();
                }
            }, 3000);
        } else {
            wifiSetting();
        }
    }


    // ****************************** Optimiazing Wifi Section *****************************//
    public void wifiSetting() {
        // Unlike the earlier steps, Wi-Fi does not advance on a timer. When Wi-Fi is on, the chain
        // waits for the skip or turn-off button.
        scanning_items.setText("Wifi");
        boolean wifiState = DeviceUtils.getWifiState(BatteryOptimizingNew.this);
        if (wifiState) {
            extend_wifi_layout.setVisibility(View.VISIBLE);
            Animation animation = AnimationUtils.loadAnimation(BatteryOptimizingNew.this, R.anim.zoom_enter);
            extend_wifi_layout.startAnimation(animation);
            // The choice buttons slide in 1 s after the card, so the card's zoom-in plays first.
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    wifi_skip_layout.setVisibility(View.VISIBLE);
                    Animation animation = AnimationUtils.loadAnimation(BatteryOptimizingNew.this, R.anim.abc_slide_in_bottom);
                    wifi_skip_layout.startAnimation(animation);
                }
            }, 1000);
        } else {
            // With Wi-Fi off, the step goes straight to Bluetooth without showing the card.
            bluetoothSetting();
        }
        // The click listeners are attached even when Wi-Fi is off; their buttons sit in the hidden
        // skip layout and only appear when the card is shown.
        wifi_skip_button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Animation animation = AnimationUtils.loadAnimation(BatteryOptimizingNew.this, R.anim.zoom_out);
                extend_wifi_layout.startAnimation(animation);
                extend_wifi_layout.setVisibility(View.GONE);
                Animation animation2 = AnimationUtils.loadAnimation(BatteryOptimizingNew.this, R.anim.abc_slide_out_bottom);
                wifi_skip_layout.startAnimation(animation2);
                wifi_skip_layout.setVisibility(View.GONE);
                // Skipping adds no minutes, yet the counter still replays from 0 up to the
                // unchanged total before Bluetooth starts 3 s later.
                TimeLayout(0);
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        bluetoothSetting();
                    }
                }, 3000);
            }
        });

        wifi_turnoff_button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The card stays up for 1.5 s; its buttons take no second choice meanwhile.
                wifi_skip_button.setEnabled(false);
                wifi_turnoff_button.setEnabled(false);
                // The false argument switches Wi-Fi off.
                DeviceUtils.turnOnWifi(BatteryOptimizingNew.this, false);
                // Records under the "wifi" key that Wi-Fi is now off.
                Utils.saveToPreference(BatteryOptimizingNew.this, "wifi", false);
                // A fixed 60-minute gain, unlike the earlier steps, which ask DeviceUtils for
                // their amount.
                extendedTime += 60;
                // Hides the card and shows the counter at 1.5 s, then moves on to Bluetooth at 3
                // s, the same pacing as the automatic steps.
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        Animation animation = AnimationUtils.loadAnimation(BatteryOptimizingNew.this, R.anim.zoom_out);
                        extend_wifi_layout.startAnimation(animation);
                        extend_wifi_layout.setVisibility(View.GONE);
                        Animation animation2 = AnimationUtils.loadAnimation(BatteryOptimizingNew.this, R.anim.abc_slide_out_bottom);
                        wifi_skip_layout.startAnimation(animation2);
                        wifi_skip_layout.setVisibility(View.GONE);
                        TimeLayout(20);
                    }
                }, 1500);
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        bluetoothSetting();
                    }
                }, 3000);
            }
        });

    }

    // ****************************** Optimiazing Bluetooth Section *****************************//
    public void bluetoothSetting() {
        // Has the same structure as the Wi-Fi step, but it is the last step, so each of its
        // branches ends in FinishActivity.
        scanning_items.setText("Bluetooth");
        boolean bluetoothState = DeviceUtils.getBluetoothState();
        if (bluetoothState) {
            extend_bluetooth_layout.setVisibility(View.VISIBLE);
            Animation animation = AnimationUtils.loadAnimation(BatteryOptimizingNew.this, R.anim.zoom_enter);
            extend_bluetooth_layout.startAnimation(animation);
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    bluetooth_skip_layout.setVisibility(View.VISIBLE);
                    Animation animation = AnimationUtils.loadAnimation(BatteryOptimizingNew.this, R.anim.abc_slide_in_bottom);
                    bluetooth_skip_layout.startAnimation(animation);
                }
            }, 1000);
        } else {
            // With Bluetooth off, the step moves straight to the result screen.
            FinishActivity();
        }
        bluetooth_skip_button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Animation animation = AnimationUtils.loadAnimation(BatteryOptimizingNew.this, R.anim.zoom_out);
                extend_bluetooth_layout.startAnimation(animation);
                extend_bluetooth_layout.setVisibility(View.GONE);
                Animation animation2 = AnimationUtils.loadAnimation(BatteryOptimizingNew.this, R.anim.abc_slide_out_bottom);
                bluetooth_skip_layout.startAnimation(animation2);
                bluetooth_skip_layout.setVisibility(View.GONE);
                // Skipping finishes right away, with no counter replay and no delay, unlike the
                // Wi-Fi skip path.
                FinishActivity();
            }
        });

        bluetooth_turnoff_button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Both buttons are disabled so that a second tap during the 1.5 s card display
                // cannot start a second finish sequence.
                bluetooth_skip_button.setEnabled(false);
                bluetooth_turnoff_button.setEnabled(false);
                // The false argument switches Bluetooth off.
                DeviceUtils.turnOnBluetooth(false);
                Utils.saveToPreference(BatteryOptimizingNew.this, "bluetooth", false);
                // A fixed 45-minute gain for turning Bluetooth off.
                extendedTime += 45;
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        Animation animation = AnimationUtils.loadAnimation(BatteryOptimizingNew.this, R.anim.zoom_out);
                        extend_bluetooth_layout.startAnimation(animation);
                        extend_bluetooth_layout.setVisibility(View.GONE);
                        Animation animation2 = AnimationUtils.loadAnimation(BatteryOptimizingNew.this, R.anim.abc_slide_out_bottom);
                        bluetooth_skip_layout.startAnimation(animation2);
                        bluetooth_skip_layout.setVisibility(View.GONE);
                        TimeLayout(20);
                    }
                }, 1500);
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        FinishActivity();
                    }
                }, 3000);
            }
        });
    }

    // ***************************** Optimiazation Finishing Section *****************************//

    public void FinishActivity() {
        // Swaps the step cards for the result screen. The optimizing layout zooms out at once,
        // then the result cards slide in one after another at 500, 900, 1100 and 1300 ms.
        Animation animation = AnimationUtils.loadAnimation(BatteryOptimizingNew.this, R.anim.zoom_out);
        optimizing_layout.startAnimation(animation);
        optimizing_layout.setVisibility(View.GONE);
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                optimized_layout.setVisibility(View.VISIBLE);
                Animation animation = AnimationUtils.loadAnimation(BatteryOptimizingNew.this, R.anim.abc_slide_in_bottom);
                optimized_layout.startAnimation(animation);
            }
        }, 500);
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                battery_timing.setVisibility(View.VISIBLE);
                Animation animation = AnimationUtils.loadAnimation(BatteryOptimizingNew.this, R.anim.abc_slide_in_bottom);
                battery_timing.startAnimation(animation);
            }
        }, 900);
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                extended_time_layout.setVisibility(View.VISIBLE);
                Animation animation = AnimationUtils.loadAnimation(BatteryOptimizingNew.this, R.anim.abc_slide_in_bottom);
                extended_time_layout.startAnimation(animation);
            }
        }, 1100);
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                advertize_layout.setVisibility(View.VISIBLE);
                Animation animation = AnimationUtils.loadAnimation(BatteryOptimizingNew.this, R.anim.abc_slide_in_bottom);
                advertize_layout.startAnimation(animation);
            }
        }, 1300);
        // The two divisions are integer divisions done before widening to double. For example, an
        // extendedTime of 125 gives 2 hours and 5 minutes, and a total of 59 gives 0 and 59.
        double hours = extendedTime / 60;
        double minute = extendedTime % 60;
        // These values are set at once, even though the card that holds them only appears at 1100
        // ms.
        extended_hour.setText(Utils.DigitPad((int) hours));
        extended_min.setText(Utils.DigitPad((int) minute));
        // If the ad has not finished loading, nothing is shown and there is no retry.
        if (interstitial.isLoaded()) {
            interstitial.show();
        }
    }

    /**
     * Slides the gained-time badge in, starts counting up at 500 ms and slides it out at 1.5 s.
     * Callers start their next step at or after that 1.5 s mark so that the badge never overlaps
     * itself.
     */
    public void TimeLayout(int extendTime) {

        extend_time_layout.setVisibility(View.VISIBLE);
        Animation animation = AnimationUtils.loadAnimation(BatteryOptimizingNew.this, android.R.anim.slide_in_left);
        extend_time_layout.startAnimation(animation);

        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // extendedTime is read when this runnable runs, 500 ms after the call, so any gain
                // added in that gap is included too.
                startCountAnimation(0, extendedTime, txt_extend_time);
            }
        }, 500);

        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                Animation animation = AnimationUtils.loadAnimation(BatteryOptimizingNew.this, android.R.anim.slide_out_right);
                extend_time_layout.startAnimation(animation);
                extend_time_layout.setVisibility(View.GONE);
            }
        }, 1500);
    }

    /**
     * Animates the text from startFrom to endTo over 400 ms, for example 0 to 5 as in closeApp.
     * Any exception raised while setting it up or starting it is shown as a toast rather than
     * ending the sequence.
     */
    private void startCountAnimation(int startFrom, int endTo, final TextView txtView) {
        try {
            ValueAnimator animator = new ValueAnimator();
            // Boxed Integer values make ValueAnimator interpolate as integers, which is why the
            // update listener can cast the animated value to int.
            animator.setObjectValues(startFrom, endTo);
            animator.setDuration(400);
            animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {

                @Override
                public void onAnimationUpdate(ValueAnimator animation) {
                    // Each frame's integer is formatted by Utils.DigitPad, the same formatting
                    // FinishActivity uses for hours and minutes.
                    txtView.setText(Utils.DigitPad((int) animation.getAnimatedValue()));
                }
            });
            animator.start();
        } catch (Exception e) {
            Toast.makeText(BatteryOptimizingNew.this, e.getMessage(), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Fetches the promoted-app list in the background and fills advertize_recyclerview on the UI
     * thread. Every outcome of onPostExecute hides the loader.
     */
    private class AdvertizeApps extends AsyncTask<Void, Integer, String> {
        private String res;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            advertize_loader.setVisibility(View.VISIBLE);
        }

        @Override
        protected String doInBackground(Void... params) {
            res = "";
            PutUtility webclient = new PutUtility();
            try {
                // Posts group_id 1 to the endpoint; any exception is only printed, and the value
                // already in res is returned.
                webclient.setParam("group_id", "1");
                res = webclient.postData("");
            } catch (Exception e) {
                e.printStackTrace();
            }
            return res;
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            // A null result skips parsing and only hides the loader.
            if (result == null || result == " " || result.equals(" ")) {
                advertize_loader.setVisibility(View.GONE);
            } else {
                try {
                    JSONObject jsonObject = new JSONObject(result);
                    String status_code = jsonObject.getString("status_code");
                    // Fetched only so that a response without "msg" fails as a JSONException; the
                    // value itself is not used.
                    jsonObject.getString("msg");
                    // Only status "1" counts as success; any other code hides the loader and
                    // leaves the list empty.
                    if (status_code.equalsIgnoreCase("1")) {
                        advertize_loader.setVisibility(View.GONE);
                        JSONArray app_data = jsonObject.getJSONArray("app_data");
                        // The list is cleared before refilling, so a repeated run does not
                        // duplicate entries.
                        advertizeAppList.clear();
                        for (int i = 0; i < app_data.length(); i++) {
                            // Every field is required: one missing key throws a JSONException,
                            // which drops all entries not yet added and ends in the catch block.
                            JSONObject jo = app_data.getJSONObject(i);
                            AdvertizeAppsModel bean = new AdvertizeAppsModel();
                            bean.setApp_id(jo.getString("app_id"));
                            bean.setApp_name(jo.getString("app_name"));
                            bean.setApp_package_name(jo.getString("app_package_name"));
                            bean.setApp_group_id(jo.getString("app_group_id"));
                            bean.setApp_icon(jo.getString("app_icon"));
                            bean.setApp_icon_s3(jo.getString("app_icon_s3"));
                            bean.setApp_is_active(jo.getString("app_is_active"));
                            bean.setApp_order(jo.getString("app_order"));
                            bean.setApp_created(jo.getString("app_created"));
                            advertizeAppList.add(bean);
                        }
                        // The adapter is only set when at least one app was parsed; an empty array
                        // leaves the list without an adapter.
                        if (advertizeAppList.size() > 0) {
                            // The application context is used, so the adapter does not hold a
                            // reference to this activity.
                            advertizeAppsAdapter = new AdvertizeAppsAdapter(getApplicationContext(), advertizeAppList);
                            advertize_recyclerview.setAdapter(advertizeAppsAdapter);
                        }
                        advertize_loader.setVisibility(View.GONE);
                    } else {
                        advertize_loader.setVisibility(View.GONE);
                    }
                } catch (JSONException e) {
                    // A malformed body or a missing key lands here, so the loader never stays
                    // spinning.
                    advertize_loader.setVisibility(View.GONE);
                    e.printStackTrace();
                }
            }
        }
    }
}
