package com.melnolia.powerbooster.CacheCleaner.model;

import android.graphics.drawable.Drawable;

/**
 * One package found by a cache scan, with the bytes its reachable cache folders hold.
 */
public class AppsListItem {
    private String mPackageName;
    private String mApplicationName;
    private Drawable mIcon;
    /**
     * Bytes summed over the package's cache folders; scans create items only for totals above
     * zero.
     */
    private long mCacheSize;

    public AppsListItem(String packageName, String applicationName, Drawable icon, long cacheSize) {
        mPackageName = packageName;
        mApplicationName = applicationName;
        // null when the PackageManager does not know the package.
        mIcon = icon;
        mCacheSize = cacheSize;
    }

    public long getCacheSize() {
        return mCacheSize;
    }
}
