/*
 * Stand-in for Google Play services ads (com.google.android.gms.ads.InterstitialAd), which no
 * registry serves. Not the real SDK: it never fills. Each loadAd ends in one
 * onAdFailedToLoad(AdRequest.ERROR_CODE_NO_FILL), posted on the main looper to the listener that
 * is set when it runs (or, if none is set yet, to the next listener set). isLoaded() is always
 * false and show() does nothing.
 */
package com.google.android.gms.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public final class InterstitialAd {
    private final Context mContext;
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private String mAdUnitId;
    private AdListener mAdListener;
    private int mPendingFailures;

    public InterstitialAd(Context context) {
        mContext = context;
    }

    public void setAdUnitId(String adUnitId) {
        mAdUnitId = adUnitId;
    }

    public void setAdListener(AdListener adListener) {
        mAdListener = adListener;
        if (adListener != null && mPendingFailures > 0) {
            postDelivery();
        }
    }

    public void loadAd(AdRequest adRequest) {
        mPendingFailures++;
        postDelivery();
    }

    public boolean isLoaded() {
        return false;
    }

    public void show() {
    }

    private void postDelivery() {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                // Delivered to whatever listener is set now; kept pending while there is none.
                while (mAdListener != null && mPendingFailures > 0) {
                    mPendingFailures--;
                    mAdListener.onAdFailedToLoad(AdRequest.ERROR_CODE_NO_FILL);
                }
            }
        });
    }
}
