/*
 * Shows a settings screen of notification toggles and acts on them. Each toggle is a boolean in
 * preferences, read and written through Utils, and shown as an on or off switch image. LayoutClick
 * handles every row tap by the tapped view's id: it flips the matching flag and its image, and for
 * some rows also schedules an alarm or starts a service. The other rows open feedback, rating,
 * sharing or the About screen. An interstitial ad is requested in onCreate and shown as soon as it
 * finishes loading.
 */
package com.melnolia.powerbooster.Activity;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.ImageView;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;
import com.melnolia.powerbooster.R;
import com.melnolia.powerbooster.Services.BatteryTrack;
import com.melnolia.powerbooster.Services.OptimizeNotification;
import com.melnolia.powerbooster.Utils.Utils;

import java.util.Calendar;

public class MenuActivity extends AppCompatActivity {
    /**
     * Holds the activity itself and serves as the Context for intents and the alarm service; it is
     * set in onCreate before any method that uses it runs.
     */
    private MenuActivity mContext;
    /**
     * Each image shows the switch state of one preference key: low battery, optimize, battery
     * level, fixed notification and full charge.
     */
    private ImageView lowbattery_onoff_img, optimize_onoff_img, battery_level_onoff, fixed_notification_onoff_img, fullcharge_onoff_img;
    private ImageView back_btn;
    private InterstitialAd interstitial;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_menu);

        interstitial = new InterstitialAd(this);
// Insert the Ad Unit ID
        interstitial.setAdUnitId(getResources().getString(R.string.intersial_id));

        AdRequest adRequest = new AdRequest.Builder().build();

// Load ads into Interstitial Ads
        interstitial.loadAd(adRequest);

// Prepare an Interstitial Ad Listener
        interstitial.setAdListener(new AdListener() {
            public void onAdLoaded() {
                // Call displayInterstitial() function
                displayInterstitial();
            }
        });
        // This must come before initSetting, because startOptimizeNotification builds its intent
        // and gets the alarm service through mContext.
        mContext = MenuActivity.this;
        // initView has to run first, because initSetting sets images on the views it finds.
        initView();
        initSetting();
    }

    private void initView() {
        back_btn = (ImageView) findViewById(R.id.back_btn);
        back_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
        lowbattery_onoff_img = (ImageView) findViewById(R.id.lowbattery_onoff);
        optimize_onoff_img = (ImageView) findViewById(R.id.optimize_onoff);
        battery_level_onoff = (ImageView) findViewById(R.id.battery_level_onoff);
        fixed_notification_onoff_img = (ImageView) findViewById(R.id.fixed_notification_onoff);
        fullcharge_onoff_img = (ImageView) findViewById(R.id.fullcharge_onoff);
    }

    private void initSetting() {
        // getMenu returns false for a key that was never saved, so every toggle starts in the off
        // state.
        boolean flag = getMenu("low_battery_notification");
        onoffbtn(lowbattery_onoff_img, flag);


        boolean flag1 = getMenu("battery_optimize_notification");
        onoffbtn(optimize_onoff_img, flag1);
        // Each time the screen is created with the optimize flag on, the alarm is scheduled again.
        startOptimizeNotification();

        boolean flag2 = getMenu("battery_level_notification");
        onoffbtn(battery_level_onoff, flag2);

        boolean flag3 = getMenu("fixed_notification");
        onoffbtn(fixed_notification_onoff_img, flag3);

        boolean flag4 = getMenu("full_charge_notification");
        onoffbtn(fullcharge_onoff_img, flag4);
    }

    /**
     * When the optimize flag is on, sets a one-time RTC_WAKEUP alarm 12 hours from now that starts
     * OptimizeNotification with action "OptimizeBattery". Request code 0 and the same intent give
     * an equal PendingIntent each time, and AlarmManager.set replaces an earlier alarm for an
     * equal PendingIntent, so repeated calls move the time later instead of adding alarms. When
     * the flag is off, the method returns without touching the alarm.
     */
    public void startOptimizeNotification() {
        boolean flag1 = getMenu("battery_optimize_notification");
        if (flag1) {
            Intent intent = new Intent(mContext, OptimizeNotification.class);
            intent.setAction("OptimizeBattery");
            PendingIntent pIntent = PendingIntent.getService(mContext, 0, intent, 0);
            AlarmManager alarm = (AlarmManager) mContext.getSystemService(Context.ALARM_SERVICE);
            Calendar cal = Calendar.getInstance();
            cal.setTimeInMillis(System.currentTimeMillis());
            // Calendar carries past midnight: at 21:00, adding 12 hours gives 09:00 the next day.
            cal.add(Calendar.HOUR_OF_DAY, 12);
            alarm.set(AlarmManager.RTC_WAKEUP, cal.getTimeInMillis(), pIntent);
        }
    }

    /**
     * Each toggle case reads the stored flag, saves its opposite and redraws the switch to match.
     * Ids not listed here do nothing.
     */
    public void LayoutClick(View view) {
        switch (view.getId()) {
            case R.id.low_battery_noti_layout:
                if (getMenu("low_battery_notification")) {
                    saveMenu("low_battery_notification", false);
                    onoffbtn(lowbattery_onoff_img, false);
                } else {
                    saveMenu("low_battery_notification", true);
                    onoffbtn(lowbattery_onoff_img, true);
                }
                break;
            case R.id.battery_optimize_noti_layout:
                if (getMenu("battery_optimize_notification")) {
                    saveMenu("battery_optimize_notification", false);
                    onoffbtn(optimize_onoff_img, false);
                } else {
                    saveMenu("battery_optimize_notification", true);
                    onoffbtn(optimize_onoff_img, true);
                }
                // Runs after the new value is saved, so an alarm is scheduled only when the toggle
                // has just turned on.
                startOptimizeNotification();
                break;
            case R.id.battery_level_noti_layout:
                if (getMenu("battery_level_notification")) {
                    saveMenu("battery_level_notification", false);
                    onoffbtn(battery_level_onoff, false);
                } else {
                    saveMenu("battery_level_notification", true);
                    onoffbtn(battery_level_onoff, true);
                }
                break;
            case R.id.fixed_noti_layout:
                if (getMenu("fixed_notification")) {
                    saveMenu("fixed_notification", false);
                    onoffbtn(fixed_notification_onoff_img, false);
                } else {
                    saveMenu("fixed_notification", true);
                    onoffbtn(fixed_notification_onoff_img, true);
                }
                // BatteryTrack is started on every tap of this row, whether the flag was just
                // turned on or off.
                startService(new Intent(mContext, BatteryTrack.class));
                break;
            case R.id.full_charge_noti_layout:
                if (getMenu("full_charge_notification")) {
                    saveMenu("full_charge_notification", false);
                    onoffbtn(fullcharge_onoff_img, false);
                } else {
                    saveMenu("full_charge_notification", true);
                    onoffbtn(fullcharge_onoff_img, true);
                }
                break;
            // The message/rfc822 type limits the send intent to apps that handle email.
            case R.id.feedback:
                Intent send = new Intent(Intent.ACTION_SEND);
                send.putExtra(Intent.EXTRA_EMAIL, new String[]{"feedback@mail.example"});
                send.putExtra(Intent.EXTRA_SUBJECT, "Battery Saver App Feedback");
                send.setType("message/rfc822");
                // Limited to the Gmail package; without it installed, any mail app can be chosen.
                send.setPackage("com.google.android.gm");
                try {
                    startActivity(send);
                } catch (ActivityNotFoundException anfe) {
                    // Clearing the package lets the chooser offer every app that can handle the
                    // email intent.
                    send.setPackage(null);
                    startActivity(Intent.createChooser(send, getResources().getText(R.string.app_name)));
                }
                break;
            // Tries the Play Store's market: link first, and opens the web store page instead if
            // no activity handles market:.
            case R.id.giverating:
                String myapppackage = getPackageName();
                try {
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + myapppackage)));
                } catch (ActivityNotFoundException anfe) {
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + myapppackage)));
                }
                break;
            // Shares a plain-text store link built from this app's own package name, through a
            // chooser.
            case R.id.share_us:
                Intent sendIntent = new Intent();
                sendIntent.setAction(Intent.ACTION_SEND);
                String shareBody = getPackageName();
                try {
                    sendIntent.putExtra(Intent.EXTRA_TEXT, "Check out my app at: "
                            + Uri.parse("market://details?id=" + shareBody));
                } catch (ActivityNotFoundException anfe) {
                    sendIntent.putExtra(Intent.EXTRA_TEXT, "Check out my app at: "
                            + Uri.parse("https://play.google.com/store/apps/details?id="
                            + shareBody));
                }
                sendIntent.setType("text/plain");
                startActivity(Intent.createChooser(sendIntent, getResources().getText(R.string.app_name)));
                break;
            case R.id.about_app:
                Intent intent = new Intent(MenuActivity.this, About.class);
                startActivity(intent);
                break;

        }
    }

    private void saveMenu(String key, boolean value) {
        Utils.saveToPreference(MenuActivity.this, key, value);
    }

    /**
     * The preference value is cast to boolean, with false as the default for a missing key.
     */
    private boolean getMenu(String key) {
        return (boolean) Utils.getValueFromPreference(MenuActivity.this, Boolean.class, key, false);
    }

    /**
     * Picks the switch_on or switch_off drawable from the flag.
     */
    private void onoffbtn(ImageView imageView, boolean flag) {
        if (flag) {
            imageView.setImageResource(R.drawable.switch_on);
        } else {
            imageView.setImageResource(R.drawable.switch_off);
        }
    }

    /**
     * The isLoaded check keeps show from being called before an ad is ready.
     */
    public void displayInterstitial() {
        if (interstitial.isLoaded()) {
            interstitial.show();
        }
    }
}
