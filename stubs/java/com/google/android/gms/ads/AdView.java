/*
 * Stand-in for Google Play services ads (com.google.android.gms.ads.AdView), which no registry
 * serves. Not the real SDK: a plain view usable from a layout that never fills. It takes no room
 * unless the layout gives it an exact size, and each loadAd ends in one
 * onAdFailedToLoad(AdRequest.ERROR_CODE_NO_FILL), posted on the main looper to the listener that
 * is set when it runs (or, if none is set yet, to the next listener set).
 */
package com.google.android.gms.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.View;

public class AdView extends View {
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private AdListener mAdListener;
    private int mPendingFailures;

    public AdView(Context context) {
        super(context);
    }

    public AdView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public AdView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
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

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        setMeasuredDimension(resolveSize(0, widthMeasureSpec), resolveSize(0, heightMeasureSpec));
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
