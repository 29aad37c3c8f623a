/*
 * Stand-in for Google Play services ads (com.google.android.gms.ads.InterstitialAd), which no
 * registry serves. Not the real SDK: it never fills. Each loadAd ends in
 * onAdFailedToLoad(AdRequest.ERROR_CODE_NO_FILL), posted on the main looper to the listener set
 * by then; isLoaded() is always false and show() does nothing.
 */
package com.google.android.gms.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public final class InterstitialAd {
    private AdListener mAdListener;

    public InterstitialAd(Context context) {
    }

    public void setAdUnitId(String adUnitId) {
    }

    public void setAdListener(AdListener adListener) {
        mAdListener = adListener;
    }

    /**
     * No ad unit id is needed here; the real SDK throws when it is missing.
     */
    public void loadAd(AdRequest adRequest) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (mAdListener != null) {
                    mAdListener.onAdFailedToLoad(AdRequest.ERROR_CODE_NO_FILL);
                }
            }
        });
    }

    public boolean isLoaded() {
        return false;
    }

    public void show() {
    }
}
