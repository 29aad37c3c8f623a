/*
 * Stand-in for Google Play services ads (com.google.android.gms.ads.AdRequest), which no registry
 * serves. Not the real SDK: a request carries nothing, since no ad is ever served.
 */
package com.google.android.gms.ads;

public final class AdRequest {
    /** The code every load ends with here: the ad server had no ad to fill the request. */
    public static final int ERROR_CODE_NO_FILL = 3;

    private AdRequest() {
    }

    public static final class Builder {
        public Builder() {
        }

        public AdRequest build() {
            return new AdRequest();
        }
    }
}
