/*
 * Shows battery percentage, status and remaining time on one pager page, using data from a
 * broadcast receiver that other code sends to. onAttach schedules the receiver's registration five
 * seconds later, and onDetach cancels that schedule and unregisters. onCreateView must have set
 * mContext before the registration runs, because the posted task uses it. Each broadcast updates
 * the two percentage images, then either prints the charge time as sent or animates the discharge
 * time from the last values kept in preferences. An interstitial ad is requested when the view is
 * created and shown as soon as it loads.
 */
package com.melnolia.powerbooster.Fragments;

import android.animation.AnimatorSet;
import android.animation.ValueAnimator;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;
import com.melnolia.powerbooster.Activity.ToastAdListener;
import com.melnolia.powerbooster.R;
import com.melnolia.powerbooster.Utils.Utils;

public class ChargeFragment extends Fragment{
    /**
     * battery_img shows a fill drawable chosen by percentage band, while battery_level_img shows a
     * three-step progress drawable chosen by different bands.
     */
    private ImageView battery_level_img,battery_img;
    private TextView battery_perc,battery_timing,battery_status;
    private Context mContext;
    private InterstitialAd interstitialAds;
    /**
     * Created in onAttach and used only to delay the receiver registration, so that onDetach can
     * drop a registration that is still pending.
     */
    private Handler handler;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.charge_fragment,
                container, false);
        // Kept in a field because the receiver, the delayed registration and the preference calls
        // all run after this method returns.
        mContext=getActivity();
        initViews(rootView);
        firsttimeloadad();


        return rootView;
    }
    public void initViews(View view) {

        battery_level_img = (ImageView) view.findViewById(R.id.battery_level_img);
        battery_img = (ImageView) view.findViewById(R.id.battery_img);
        battery_perc = (TextView) view.findViewById(R.id.battery_perc);
        battery_timing = (TextView) view.findViewById(R.id.battery_timing);
        battery_status = (TextView) view.findViewById(R.id.battery_status);

    }


    /**
     * Receives only broadcasts matching the filter registered in onAttach, and the action is
     * checked again before any extras are read.
     */
    BroadcastReceiver ReceiveBatteryDataBroadcast = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            if ("com.jksol.batterysaverapp.GET_BATTERY_DATA".equals(intent.getAction())) {
                String BatteryStatus = intent.getStringExtra("BatteryStatus");
                String BatteryTimeHour = intent.getStringExtra("BatteryTimeHour");
                String BatteryTimeMinute = intent.getStringExtra("BatteryTimeMinute");
                // A missing percentage extra falls back to 1, which lands in the lowest band of
                // both images in ChangeBatteryPercentage.
                int BatteryPercentage = intent.getIntExtra("BatteryPercentage", 1);
                // Without a status there is no way to choose between the charging and discharging
                // displays, so the broadcast is ignored.
                if (BatteryStatus == null) {
                    return;
                }

                ChangeBatteryPercentage(BatteryPercentage);
                if (BatteryStatus.equalsIgnoreCase("Charging")) {
                    battery_status.setText(getResources().getString(R.string.battery_charge_time_remaining));
                    // While charging, the hour and minute strings are shown exactly as sent, with
                    // no parsing or animation.
                    battery_timing.setText(BatteryTimeHour + "h : " + BatteryTimeMinute + "m");
                }else{
                    int timeHour;
                    int timeMinute;
                    // Discharge times must parse as integers for the animation. A broadcast with
                    // non-numeric times leaves the status and timing text unchanged, although the
                    // percentage has already been updated above.
                    try {
                        timeHour = Integer.parseInt(BatteryTimeHour);
                        timeMinute = Integer.parseInt(BatteryTimeMinute);
                    } catch (NumberFormatException e) {
                        return;
                    }
                    battery_status.setText(getResources().getString(R.string.battery_time_remaining));
                    // The values saved by the previous discharge broadcast become the animation's
                    // start, defaulting to 0, so the first display counts up from zero hours and
                    // minutes.
                    int lastHour=(int) Utils.getValueFromPreference(mContext,Integer.class,"lastHour",0);
                    int lastMin=(int) Utils.getValueFromPreference(mContext,Integer.class,"lastMin",0);
                    startCountAnimation(lastHour,timeHour,lastMin,timeMinute,battery_timing);

                    // The new values are saved so the next broadcast counts on from them. For
                    // example, 2h 10m followed by 1h 55m animates hours from 2 down to 1 and
                    // minutes from 10 up to 55, each counter separately.
                    Utils.saveToPreference(mContext,"lastHour",timeHour);
                    Utils.saveToPreference(mContext,"lastMin",timeMinute);
                }


            }

        }
    };

    /**
     * Maps a percentage to two images through separate range checks. For 37 the fill is
     * battery_fifty and the step is step_1_completed, and for 100 they are battery_hundread and
     * step_3_completed. Values below 0 or above 100 fall to battery_zero in both.
     */
    private void ChangeBatteryPercentage(int BatteryPercentage) {

        battery_perc.setText(String.valueOf(BatteryPercentage) + "%");
        if (BatteryPercentage >= 0 && BatteryPercentage <= 14) {
            battery_img.setImageResource(R.drawable.battery_zero);
        } else if (BatteryPercentage >= 15 && BatteryPercentage <= 24) {

            battery_img.setImageResource(R.drawable.battery_fifteen);
        } else if (BatteryPercentage >= 25 && BatteryPercentage <= 49) {
            battery_img.setImageResource(R.drawable.battery_fifty);
        } else if (BatteryPercentage >= 50 && BatteryPercentage <= 74) {
            battery_img.setImageResource(R.drawable.battery_seventyfive);
        } else if (BatteryPercentage >= 75 && BatteryPercentage <= 100) {
            battery_img.setImageResource(R.drawable.battery_hundread);
        } else {
            battery_img.setImageResource(R.drawable.battery_zero);
        }


        // The step bands differ from the fill bands: 50 is still step one, 51 to 99 is step two,
        // and only exactly 100 reaches step three.
        if (BatteryPercentage >= 0 && BatteryPercentage <= 50) {
            battery_level_img.setImageResource(R.drawable.step_1_completed);
        } else if (BatteryPercentage >= 51 && BatteryPercentage <= 99) {
            battery_level_img.setImageResource(R.drawable.step_2_completed);
        } else if (BatteryPercentage == 100) {

            battery_level_img.setImageResource(R.drawable.step_3_completed);
        } else {
            battery_level_img.setImageResource(R.drawable.battery_zero);
        }
    }


    /**
     * Counts hours and minutes from their start values to their end values over three seconds,
     * with both animators running together in one AnimatorSet.
     */
    private void startCountAnimation(int starttimenhour, int endtimehour,int strtimemin,int endtimemin, final TextView txtView) {

        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {

                ValueAnimator animatorh = new ValueAnimator();
                animatorh.setObjectValues(starttimenhour, endtimehour);
                animatorh.setDuration(3000);
                animatorh.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                    @Override
                    public void onAnimationUpdate(ValueAnimator animation) {
                        // Each hour frame replaces the whole text, which clears the minutes
                        // appended earlier.
                        txtView.setText(Utils.DigitPad((int) animation.getAnimatedValue()) + "h ");

                    }
                });

                final ValueAnimator animatorm = new ValueAnimator();
                animatorm.setObjectValues(strtimemin, endtimemin);
                animatorm.setDuration(3000);
                animatorm.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                    @Override
                    public void onAnimationUpdate(ValueAnimator animation) {

                        // Appends the minutes to whatever the hour listener last wrote, so the
                        // text reads hours then minutes, in the same form as the branch below.
                        txtView.append(": " + Utils.DigitPad((int) animation.getAnimatedValue()) + "m");
                    }
                });

                AnimatorSet set = new AnimatorSet();
                set
                        .play(animatorh)
                        .with(animatorm);
                set.start();


            } else {
                // ValueAnimator does not exist below Honeycomb, so there the end values are
                // written at once.
                txtView.setText(Utils.DigitPad(endtimehour) + "h : " + Utils.DigitPad(endtimemin) + "m");
            }
        } catch (Exception e) {
            // Any failure while building or starting the animation is shown to the user as a short
            // toast of its message.
            Toast.makeText(mContext,e.getMessage(),Toast.LENGTH_SHORT).show();
        }

    }


    @Override
    public void onDetach() {
        super.onDetach();
        // A registration still pending is dropped, so it cannot fire after detach.
        handler.removeCallbacksAndMessages(null);
        try {
            // Unregistering throws if the five-second delayed registration has not run yet. It is
            // swallowed here.
            mContext.unregisterReceiver(ReceiveBatteryDataBroadcast);
        } catch (Exception e) {

        }

    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        handler = new Handler();
        // Registration waits five seconds after attach. Until it runs, broadcasts are missed and
        // the views keep whatever they showed before.
        handler.postDelayed(new Runnable() {
            public void run() {
                IntentFilter filter1 = new IntentFilter("com.jksol.batterysaverapp.GET_BATTERY_DATA");
                mContext.registerReceiver(ReceiveBatteryDataBroadcast, filter1);
            }
        }, 5000);
    }
    public void firsttimeloadad() {
        // The ad is shown from onAdLoaded, so it appears whenever loading finishes, whichever
        // pager page is visible at that moment.
        interstitialAds = new InterstitialAd(getActivity().getApplicationContext());
        // A final reference lets the anonymous listener reach the same ad instance.
        final InterstitialAd loadingAd = interstitialAds;
        interstitialAds.setAdUnitId(getResources().getString(R.string.intersial_id));
        interstitialAds.loadAd(new AdRequest.Builder().build());
        interstitialAds.setAdListener(new ToastAdListener(getActivity().getApplicationContext()) {
            @Override
            public void onAdLoaded() {
                super.onAdLoaded();
                if (loadingAd.isLoaded()) {
                    loadingAd.show();
                }
            }

            @Override
            public void onAdFailedToLoad(int errorCode) {

                // A failure is only passed to the base listener, and no retry is made here.
                super.onAdFailedToLoad(errorCode);
            }
        });
    }
}
