/*
 * Stand-in for Google Play services ads (com.google.android.gms.ads.AdView), which no registry
 * serves. Not the real SDK: a plain view usable from a layout that never fills, so it takes no room.
 */
package com.google.android.gms.ads;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

public class AdView extends View {

    public AdView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * No ad server answers here: nothing is loaded.
     */
    public void loadAd(AdRequest adRequest) {
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Only an exact size gives room; for wrap_content this always measures 0, unlike the real
        // AdView, which sizes itself to its ad.
        setMeasuredDimension(resolveSize(0, widthMeasureSpec), resolveSize(0, heightMeasureSpec));
    }
}
