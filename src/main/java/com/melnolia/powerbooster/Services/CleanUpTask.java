package com.melnolia.powerbooster.Services;

import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;

import com.melnolia.powerbooster.Adapter.BackgroudAppModel;
import com.melnolia.powerbooster.Listener.CleanUpListener;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * Kills the background processes of every other running app and hands the closed apps (name,
 * icon, package) to the listener. This app's own process is never touched.
 */
public class CleanUpTask extends AsyncTask<Void, String, ArrayList<BackgroudAppModel>> {
    private Context mContext;
    private CleanUpListener mCleanUpListener;

    public CleanUpTask(Context context) {
        this.mContext = context;
    }

    public void setCleanerListener(CleanUpListener cleanUpListener) {
        this.mCleanUpListener = cleanUpListener;
    }

    @Override
    protected ArrayList<BackgroudAppModel> doInBackground(Void... params) {
        ArrayList<BackgroudAppModel> closedApps = new ArrayList<BackgroudAppModel>();
        String ownPackage = mContext.getPackageName();
        ActivityManager activityManager = (ActivityManager) mContext.getSystemService(Context.ACTIVITY_SERVICE);
        PackageManager pm = mContext.getPackageManager();
        if (activityManager == null || pm == null) {
            return closedApps;
        }

        List<ActivityManager.RunningAppProcessInfo> processes = activityManager.getRunningAppProcesses();
        if (processes == null) {
            return closedApps;
        }

        // A package can run several processes, so each one is handled once.
        Set<String> seen = new LinkedHashSet<String>();
        seen.add(ownPackage);
        for (ActivityManager.RunningAppProcessInfo process : processes) {
            if (isCancelled()) {
                break;
            }
            List<String> packages = packagesOf(process);
            // A process that also hosts this app is left alone, so killing it cannot hit this app.
            if (packages.contains(ownPackage) || isOwnProcess(process.processName, ownPackage)) {
                continue;
            }
            for (String packageName : packages) {
                if (!seen.add(packageName)) {
                    continue;
                }
                try {
                    activityManager.killBackgroundProcesses(packageName);
                } catch (SecurityException e) {
                    e.printStackTrace();
                }

                ApplicationInfo ai;
                try {
                    ai = pm.getApplicationInfo(packageName, 0);
                } catch (PackageManager.NameNotFoundException e) {
                    continue;
                }
                String appName = String.valueOf(pm.getApplicationLabel(ai));
                BackgroudAppModel model = new BackgroudAppModel(mContext);
                model.setAppName(appName);
                model.setPackageName(packageName);
                try {
                    model.setIcon(pm.getApplicationIcon(ai));
                } catch (Exception e) {
                    model.setIcon(pm.getDefaultActivityIcon());
                }
                model.setSystemApp((ai.flags & ApplicationInfo.FLAG_SYSTEM) != 0);
                closedApps.add(model);
                publishProgress(appName);
            }
        }
        return closedApps;
    }

    /**
     * The packages in the process, or the process name without its ":suffix" when the list is
     * missing.
     */
    private List<String> packagesOf(ActivityManager.RunningAppProcessInfo process) {
        List<String> packages = new ArrayList<String>();
        if (process.pkgList != null && process.pkgList.length > 0) {
            for (String pkg : process.pkgList) {
                if (pkg != null && pkg.length() > 0) {
                    packages.add(pkg);
                }
            }
        } else if (process.processName != null) {
            String name = process.processName;
            int colon = name.indexOf(':');
            if (colon >= 0) {
                name = name.substring(0, colon);
            }
            if (name.length() > 0) {
                packages.add(name);
            }
        }
        return packages;
    }

    private boolean isOwnProcess(String processName, String ownPackage) {
        return processName != null && (processName.equals(ownPackage) || processName.startsWith(ownPackage + ":"));
    }

    @Override
    protected void onProgressUpdate(String... values) {
        super.onProgressUpdate(values);
        if (mCleanUpListener != null && values != null && values.length > 0) {
            mCleanUpListener.progessUpdate(values[0]);
        }
    }

    @Override
    protected void onPostExecute(ArrayList<BackgroudAppModel> result) {
        super.onPostExecute(result);
        if (mCleanUpListener != null) {
            mCleanUpListener.cleaningComplete(result);
        }
    }
}
