/*
 * Runs a timed chain of battery-saving steps on one screen, shows each applied step as an animated
 * card, and returns the total extended time to the caller. The order is fixed: close apps,
 * brightness, screen timeout, sync, Wi-Fi, Bluetooth, then finish. A step that applies adds to
 * extendedTime, hides its card after 1500 ms through TimeLayout, and starts the next step at 3000
 * ms. A step that does not apply calls the next one at once. The Wi-Fi and Bluetooth steps wait
 * for a skip or turn-off tap. All delayed work goes through chainHandler, so closing or destroying
 * the screen cancels what is still pending.
 */
package com.melnolia.powerbooster.Activity;

import android.animation.ValueAnimator;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;
import com.melnolia.powerbooster.Misc.CircleProgressBarSimple;
import com.melnolia.powerbooster.R;
import com.melnolia.powerbooster.Services.CleanUpTask;
import com.melnolia.powerbooster.Utils.DeviceUtils;
import com.melnolia.powerbooster.Utils.Utils;

public class BatteryOptimizing extends AppCompatActivity {

    /**
     * Progress ring whose value is set to the percentage passed to each TimeLayout call, so it is
     * replaced rather than added to; for example 10 after closing apps, then 20 after each applied
     * step, and 0 after a Wi-Fi skip.
     */
    private CircleProgressBarSimple circleProgressBar;
    private LinearLayout extend_time_layout;
    private LinearLayout extend_closeapp_layout;
    private LinearLayout extend_brigthness_layout;
    private LinearLayout extend_lockscreen_layout;
    private LinearLayout extend_sync_layout;
    private LinearLayout extend_wifi_layout;
    private LinearLayout extend_bluetooth_layout;
    /**
     * Holds the Wi-Fi skip and turn-off buttons; it slides in 1000 ms after the Wi-Fi card
     * appears.
     */
    private LinearLayout wifi_skip_layout;
    private LinearLayout bluetooth_skip_layout;
    private TextView txt_extend_time;
    private Button wifi_skip_button;
    private Button wifi_turnoff_button;
    private Button bluetooth_skip_button;
    private Button bluetooth_turnoff_button;


    /**
     * Replaced by a new instance on every firsttimeloadad call, so it only refers to the most
     * recent ad request.
     */
    private InterstitialAd interstitialAds;

    /**
     * Every step of the chain is posted here, so closing the screen can drop the steps still to
     * come.
     */
    private final Handler chainHandler = new Handler();

    /**
     * Running total for the chain: closeApp sets it to 5, each applied step adds its share,
     * TimeLayout counts up to it, and FinishActivity returns it as a string.
     */
    int extendedTime;

    /**
     * Given to setResult as the result code, not used as a request code here.
     */
    public static final int EXTEND_REQUEST_CODE = 101;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_battery_optimizing);

        initViews();

        // Must follow initViews, because the chain starts here and every step uses the views bound
        // there.
        closeApp();

    }

    @Override
    protected void onDestroy() {
        // Drops every pending step and card animation, so nothing touches views or calls finish
        // after the screen is destroyed.
        chainHandler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }


    public void initViews() {


        extendedTime = 0;

        ImageView close_btn = (ImageView) findViewById(R.id.close_btn);

        close_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Cancels the pending chain before finishing, so no later step changes settings or
                // sets a result after the user closes the screen.
                chainHandler.removeCallbacksAndMessages(null);
                finish();
            }
        });

        circleProgressBar = (CircleProgressBarSimple) findViewById(R.id.custom_progressBar);
        // Ring starts empty; the first TimeLayout call moves it to 10.
        circleProgressBar.setProgressWithAnimation(0);
        circleProgressBar.setStrokeWidth(9);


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
    }


    /**
     * First step: shows the close-apps card, starts the CleanUpTask, and sets the baseline time.
     * Both delays count from now, so the card hides at 1500 ms and brightness starts at 3000 ms.
     * At that same moment TimeLayout's own 1500 ms runnable hides the time panel.
     */
    public void closeApp() {
        extend_closeapp_layout.setVisibility(View.VISIBLE);
        Animation animation = AnimationUtils.loadAnimation(this, R.anim.zoom_enter);

        extend_closeapp_layout.startAnimation(animation);


        CleanUpTask mCustomBackgroundTimer = new CleanUpTask(this);
        mCustomBackgroundTimer.execute();

        // Assigned, not added, so each run of the chain starts from 5.
        extendedTime = 5;

        chainHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                Animation animation = AnimationUtils.loadAnimation(BatteryOptimizing.this, R.anim.zoom_out);
                extend_closeapp_layout.startAnimation(animation);
                extend_closeapp_layout.setVisibility(View.GONE);

                TimeLayout(10);
            }
        }, 1500);

        chainHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                brignessSetting();
            }
        }, 3000);
    }


    /**
     * Applies only when brightness is in 65..255. Example: 200 is lowered to 65 in manual mode and
     * adds brightnessTimeCalculation's value, while 40 is left alone and adds nothing. 65 itself
     * also counts and is set to 65 again.
     */
    public void brignessSetting() {
        int currentBrightness = DeviceUtils.getScreenBrightness();

        if (currentBrightness >= 65 && currentBrightness <= 255) {

            DeviceUtils.setScreenBrightness(this.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS_MODE_MANUAL, 65);
            int brightnessTime = DeviceUtils.brightnessTimeCalculation();
            extendedTime += brightnessTime;


            extend_brigthness_layout.setVisibility(View.VISIBLE);
            Animation animation = AnimationUtils.loadAnimation(this, R.anim.zoom_enter);

            extend_brigthness_layout.startAnimation(animation);
            chainHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    Animation animation = AnimationUtils.loadAnimation(BatteryOptimizing.this, R.anim.zoom_out);
                    extend_brigthness_layout.startAnimation(animation);
                    extend_brigthness_layout.setVisibility(View.GONE);
                    TimeLayout(20);
                }
            }, 1500);

            chainHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    screenTimeoutSetting();
                }
            }, 3000);

        } else {
            // Skipped step: the next step runs at once with no card and no delay.
            screenTimeoutSetting();
        }

    }

    /**
     * Converts the timeout to whole seconds by integer division, so 45500 ms becomes 45. It
     * applies only for 60..600 s: 120000 ms becomes 120 and is cut to 30 s, while 30000 ms becomes
     * 30 and is skipped.
     */
    public void screenTimeoutSetting() {

        int currentScreenTimeOutInSeconds = DeviceUtils.getScreenTimeoutInMillis() / 1000;

        if (currentScreenTimeOutInSeconds >= 60 && currentScreenTimeOutInSeconds <= 600) {
            DeviceUtils.setScreenTimeOut(this.getContentResolver(), 30 * 1000);
            int screenlockTime = DeviceUtils.screenlockTimeCalculation();
            extendedTime += screenlockTime;


            extend_lockscreen_layout.setVisibility(View.VISIBLE);
            Animation animation = AnimationUtils.loadAnimation(this, R.anim.zoom_enter);

            extend_lockscreen_layout.startAnimation(animation);
            chainHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    Animation animation = AnimationUtils.loadAnimation(BatteryOptimizing.this, R.anim.zoom_out);
                    extend_lockscreen_layout.startAnimation(animation);
                    extend_lockscreen_layout.setVisibility(View.GONE);


                    TimeLayout(20);
                }
            }, 1500);

            chainHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    syncSetting();
                }
            }, 3000);
        } else {
            syncSetting();
        }


    }

    public void syncSetting() {
        // Starts an ad load on every call, whether or not sync is on.
        firsttimeloadad();

        // Turns sync off only if it is on, and adds syncTimeCalculate's value only then.
        if (DeviceUtils.getSyncStatus(this)) {

            DeviceUtils.setSync(this, false);

            int syncTime = DeviceUtils.syncTimeCalculate();
            extendedTime += syncTime;

            extend_sync_layout.setVisibility(View.VISIBLE);
            Animation animation = AnimationUtils.loadAnimation(this, R.anim.zoom_enter);

            extend_sync_layout.startAnimation(animation);

            chainHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    Animation animation = AnimationUtils.loadAnimation(BatteryOptimizing.this, R.anim.zoom_out);
                    extend_sync_layout.startAnimation(animation);
                    extend_sync_layout.setVisibility(View.GONE);

                    TimeLayout(20);
                }
            }, 1500);

            chainHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    wifiSetting();
                }
            }, 3000);
        } else {
            wifiSetting();

        }

    }

    /**
     * If Wi-Fi is on, shows the card and slides in the buttons after 1000 ms, then waits for a
     * tap; otherwise it goes straight to Bluetooth. The button listeners are attached in both
     * cases.
     */
    public void wifiSetting() {
        if (DeviceUtils.getWifiState(this)) {

            extend_wifi_layout.setVisibility(View.VISIBLE);
            Animation animation = AnimationUtils.loadAnimation(this, R.anim.zoom_enter);

            extend_wifi_layout.startAnimation(animation);

            chainHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    wifi_skip_layout.setVisibility(View.VISIBLE);
                    Animation animation = AnimationUtils.loadAnimation(BatteryOptimizing.this, R.anim.abc_slide_in_bottom);
                    wifi_skip_layout.startAnimation(animation);

                }
            }, 1000);


        } else {
            bluetoothSetting();

        }
        wifi_skip_button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Animation animation = AnimationUtils.loadAnimation(BatteryOptimizing.this, R.anim.zoom_out);
                extend_wifi_layout.startAnimation(animation);
                extend_wifi_layout.setVisibility(View.GONE);
                Animation animation1 = AnimationUtils.loadAnimation(BatteryOptimizing.this, R.anim.abc_slide_out_bottom);
                wifi_skip_layout.startAnimation(animation1);
                wifi_skip_layout.setVisibility(View.GONE);
                // A skip adds no time and sets the ring to 0.
                TimeLayout(0);

                chainHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // Bluetooth starts 3000 ms after the skip tap.
                        bluetoothSetting();
                    }
                }, 3000);

            }
        });

        wifi_turnoff_button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The card stays up for 1500 ms; its buttons take no second choice meanwhile.
                wifi_skip_button.setEnabled(false);
                // Both buttons stay disabled after this, so the step cannot run twice.
                wifi_turnoff_button.setEnabled(false);
                DeviceUtils.turnOnWifi(BatteryOptimizing.this, false);
                Utils.saveToPreference(BatteryOptimizing.this, "wifi", false);

                // Turning Wi-Fi off adds a fixed 60.
                extendedTime += 60;

                chainHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        Animation animation = AnimationUtils.loadAnimation(BatteryOptimizing.this, R.anim.zoom_out);
                        extend_wifi_layout.startAnimation(animation);
                        extend_wifi_layout.setVisibility(View.GONE);
                        Animation animation1 = AnimationUtils.loadAnimation(BatteryOptimizing.this, R.anim.abc_slide_out_bottom);
                        wifi_skip_layout.startAnimation(animation1);
                        wifi_skip_layout.setVisibility(View.GONE);


                        TimeLayout(20);
                    }
                }, 1500);

                chainHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        bluetoothSetting();
                    }
                }, 3000);
            }
        });

    }

    /**
     * Same pattern as wifiSetting: if Bluetooth is on, it waits for a tap, otherwise it finishes
     * at once. Every branch ends in FinishActivity.
     */
    public void bluetoothSetting() {
        if (DeviceUtils.getBluetoothState()) {

            extend_bluetooth_layout.setVisibility(View.VISIBLE);
            Animation animation = AnimationUtils.loadAnimation(this, R.anim.zoom_enter);

            extend_bluetooth_layout.startAnimation(animation);

            chainHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    bluetooth_skip_layout.setVisibility(View.VISIBLE);
                    Animation animation = AnimationUtils.loadAnimation(BatteryOptimizing.this, R.anim.abc_slide_in_bottom);
                    bluetooth_skip_layout.startAnimation(animation);

                }
            }, 1000);


        } else {
            FinishActivity();

        }
        bluetooth_skip_button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Unlike the turn-off path, a skip loads an ad and finishes immediately, without a
                // time panel or delay.
                firsttimeloadad();
                Animation animation = AnimationUtils.loadAnimation(BatteryOptimizing.this, R.anim.zoom_out);
                extend_bluetooth_layout.startAnimation(animation);
                extend_bluetooth_layout.setVisibility(View.GONE);
                Animation animation1 = AnimationUtils.loadAnimation(BatteryOptimizing.this, R.anim.abc_slide_out_bottom);
                bluetooth_skip_layout.startAnimation(animation1);
                bluetooth_skip_layout.setVisibility(View.GONE);
                FinishActivity();

            }
        });

        bluetooth_turnoff_button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                bluetooth_skip_button.setEnabled(false);
                bluetooth_turnoff_button.setEnabled(false);
                firsttimeloadad();
                DeviceUtils.turnOnBluetooth(false);
                Utils.saveToPreference(BatteryOptimizing.this, "bluetooth", false);
                // Turning Bluetooth off adds a fixed 45.
                extendedTime += 45;

                chainHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {

                        Animation animation = AnimationUtils.loadAnimation(BatteryOptimizing.this, R.anim.zoom_out);
                        extend_bluetooth_layout.startAnimation(animation);
                        extend_bluetooth_layout.setVisibility(View.GONE);
                        Animation animation1 = AnimationUtils.loadAnimation(BatteryOptimizing.this, R.anim.abc_slide_out_bottom);
                        bluetooth_skip_layout.startAnimation(animation1);
                        bluetooth_skip_layout.setVisibility(View.GONE);

                        TimeLayout(20);
                    }
                }, 1500);

                chainHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        FinishActivity();
                    }
                }, 3000);
            }
        });
    }


    /**
     * Returns extendedTime as a decimal string under "ExtendedTime". For example, if only closing
     * apps and the Wi-Fi turn-off applied, 5 + 60 = 65 and "65" is returned. It also starts one
     * more ad load before finishing.
     */
    public void FinishActivity() {
        firsttimeloadad();

        Intent intent = new Intent();
        intent.putExtra("ExtendedTime", String.valueOf(extendedTime));
        setResult(EXTEND_REQUEST_CODE, intent);
        finish();//finishing activity
        // Overrides the exit transition and must come right after finish.
        overridePendingTransition(android.R.anim.fade_in, R.anim.zoom_out);
    }


    /**
     * Slides the time panel in, counts from 0 to the current total at 500 ms, then slides the
     * panel out and sets the ring to percentage at 1500 ms. The value is an absolute position, not
     * an increment.
     */
    public void TimeLayout(final int percentage) {
        extend_time_layout.setVisibility(View.VISIBLE);
        Animation animation = AnimationUtils.loadAnimation(this, android.R.anim.slide_in_left);
        extend_time_layout.startAnimation(animation);

        chainHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // Reads extendedTime when the runnable runs, 500 ms later, not when it is posted.
                startCountAnimation(0, extendedTime, txt_extend_time);
            }
        }, 500);

        chainHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                Animation animation = AnimationUtils.loadAnimation(BatteryOptimizing.this, android.R.anim.slide_out_right);
                extend_time_layout.startAnimation(animation);
                extend_time_layout.setVisibility(View.GONE);

                circleProgressBar.setProgressWithAnimation(percentage);


            }
        }, 1500);

    }

    /**
     * Animates whole numbers from startValue to endValue over 400 ms and writes each frame through
     * Utils.DigitPad. Any exception while setting up is shown as a short toast instead of being
     * thrown.
     */
    private void startCountAnimation(int startValue, final int endValue, final TextView txtView) {
        try {
            ValueAnimator animator = new ValueAnimator();
            animator.setObjectValues(startValue, endValue);
            animator.setDuration(400);
            animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {

                @Override
                public void onAnimationUpdate(ValueAnimator animation) {
                    txtView.setText(Utils.DigitPad((int) animation.getAnimatedValue()));
                }
            });
            animator.start();
        } catch (Exception e) {
            Toast.makeText(BatteryOptimizing.this, e.getMessage(), Toast.LENGTH_SHORT).show();
        }
    }


    /**
     * Creates and loads a new interstitial on each call and shows it as soon as it is loaded. It
     * is called from syncSetting, both Bluetooth buttons and FinishActivity, so one run can start
     * several loads.
     */
    public void firsttimeloadad() {
        interstitialAds = new InterstitialAd(getApplicationContext());
        // Captures this instance, so the listener shows the ad it loaded even after a later call
        // replaces interstitialAds.
        final InterstitialAd loadingAd = interstitialAds;
        interstitialAds.setAdUnitId(getResources().getString(R.string.intersial_id));

        AdRequest adRequest = new AdRequest.Builder().build();

        interstitialAds.loadAd(adRequest);

        interstitialAds.setAdListener(new ToastAdListener(getApplicationContext()) {
            @Override
            public void onAdLoaded() {
                super.onAdLoaded();
                if (loadingAd.isLoaded()) {
                    loadingAd.show();
                }
            }

            @Override
            public void onAdFailedToLoad(int i) {
                super.onAdFailedToLoad(i);
            }
        });


    }


}
