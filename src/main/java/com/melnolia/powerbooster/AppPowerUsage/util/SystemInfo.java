package com.melnolia.powerbooster.AppPowerUsage.util;

import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;

/**
 * Names, icons and ids for uids, looked up through the PackageManager. A uid that holds several
 * packages (a shared uid) is described by its first package.
 */
public class SystemInfo {
    private static SystemInfo sInstance;

    private SystemInfo() {
    }

    /**
     * synchronized so two threads calling this first at the same moment still share one instance.
     */
    public static synchronized SystemInfo getInstance() {
        if (sInstance == null) {
            sInstance = new SystemInfo();
        }
        return sInstance;
    }

    /**
     * Label of the uid's first package, or, for a uid with no package, a readable name; never null.
     */
    public String getUidName(int uid, PackageManager pm) {
        String packageName = getFirstPackage(uid, pm);
        if (packageName != null) {
            try {
                return pm.getApplicationLabel(pm.getApplicationInfo(packageName, 0)).toString();
            } catch (PackageManager.NameNotFoundException e) {
                // A package that vanished between the two lookups is named by its package name.
                return packageName;
            }
        }
        // Reached only when the uid has no package; any unlisted uid reads like "uid 1234".
        switch (uid) {
            case 0:
                return "Kernel";
            case 1000:
                return "Android System";
            case 1013:
                return "Media Server";
            case 2000:
                return "Debug Shell";
            default:
                return "uid " + uid;
        }
    }

    /**
     * Icon of the uid's first package, or the default activity icon.
     */
    public Drawable getUidIcon(int uid, PackageManager pm) {
        String packageName = getFirstPackage(uid, pm);
        if (packageName != null) {
            try {
                return pm.getApplicationIcon(packageName);
            } catch (PackageManager.NameNotFoundException e) {
                // Falls back to the default icon below.
            }
        }
        return pm.getDefaultActivityIcon();
    }

    /**
     * "package@uid" for the uid's first package, or null when the uid has no package.
     */
    public String getAppId(int uid, PackageManager pm) {
        String packageName = getFirstPackage(uid, pm);
        if (packageName == null) {
            return null;
        }
        // E.g. uid 10057 gives "<package>@10057".
        return packageName + "@" + uid;
    }

    private String getFirstPackage(int uid, PackageManager pm) {
        String[] packages = pm.getPackagesForUid(uid);
        // getPackagesForUid returns null for a uid with no packages; an empty array is treated the
        // same.
        return packages == null || packages.length == 0 ? null : packages[0];
    }
}
