/*
 * Stand-in for Google Play services ads (com.google.android.gms.ads.AdListener), which no
 * registry serves. Not the real SDK: every callback is empty, as in the real base class.
 */
package com.google.android.gms.ads;

public abstract class AdListener {
    public void onAdClosed() {
    }

    public void onAdFailedToLoad(int errorCode) {
    }

    public void onAdLeftApplication() {
    }

    public void onAdOpened() {
    }

    public void onAdLoaded() {
    }
}
