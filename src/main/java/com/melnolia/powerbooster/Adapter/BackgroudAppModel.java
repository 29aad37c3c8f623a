package com.melnolia.powerbooster.Adapter;

import android.content.Context;
import android.graphics.drawable.Drawable;

import java.util.Locale;

/**
 * One app row: name, package, icon, system flag, and its share shown as a bar value and a text.
 */
public class BackgroudAppModel {
    private Context mContext;
    /**
     * Name, package and text start empty rather than null, so the getters return a string before
     * any set call.
     */
    private String appName = "";
    private String packageName = "";
    private Drawable icon;
    private boolean systemApp;
    private int mProgress;
    private String mProgressText = "";

    public BackgroudAppModel(Context context) {
        this.mContext = context;
    }

    public String getAppName() {
        return appName;
    }

    public void setAppName(String appName) {
        this.appName = appName;
    }

    public String getPackageName() {
        return packageName;
    }

    public void setPackageName(String packageName) {
        this.packageName = packageName;
    }

    public Drawable getIcon() {
        return icon;
    }

    public void setIcon(Drawable icon) {
        this.icon = icon;
    }

    public void setSystemApp(boolean systemApp) {
        this.systemApp = systemApp;
    }

    /**
     * The first value becomes the bar position (rounded), the second the text
     * with two decimals, e.g. 12.345 gives 12 and "12.35%".
     */
    public void setPercent(double progress, double progressText) {
        // Math.round rounds halves up, e.g. 12.5 gives 13.
        mProgress = (int) Math.round(progress);
        // Locale.US keeps the decimal point a dot whatever the device locale, so the text never
        // becomes "12,35%".
        mProgressText = String.format(Locale.US, "%.2f%%", progressText);
    }

    public int getmProgress() {
        return mProgress;
    }

    public String getmProgressText() {
        return mProgressText;
    }
}
