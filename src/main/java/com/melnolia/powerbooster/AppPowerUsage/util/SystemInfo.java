package com.melnolia.powerbooster.AppPowerUsage.util;

import android.content.pm.ApplicationInfo;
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

    public static synchronized SystemInfo getInstance() {
        if (sInstance == null) {
            sInstance = new SystemInfo();
        }
        return sInstance;
    }

    /**
     * Label of the uid's first package, its package name when it has no label, or, for a uid with
     * no package, a readable name; never null.
     */
    public String getUidName(int uid, PackageManager pm) {
        String packageName = getFirstPackage(uid, pm);
        if (packageName != null) {
            try {
                ApplicationInfo ai = pm.getApplicationInfo(packageName, 0);
                CharSequence label = pm.getApplicationLabel(ai);
                if (label != null && label.length() > 0) {
                    return label.toString();
                }
            } catch (PackageManager.NameNotFoundException e) {
            } catch (RuntimeException e) {
            }
            return packageName;
        }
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
                Drawable icon = pm.getApplicationIcon(packageName);
                if (icon != null) {
                    return icon;
                }
            } catch (PackageManager.NameNotFoundException e) {
            } catch (RuntimeException e) {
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
        return packageName + "@" + uid;
    }

    private String getFirstPackage(int uid, PackageManager pm) {
        String[] packages = null;
        try {
            packages = pm.getPackagesForUid(uid);
        } catch (RuntimeException e) {
        }
        if (packages == null || packages.length == 0 || packages[0] == null || packages[0].length() == 0) {
            return null;
        }
        return packages[0];
    }
}
