package com.melnolia.powerbooster.Services;

import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;

import com.melnolia.powerbooster.Adapter.BackgroudAppModel;
import com.melnolia.powerbooster.Listener.CleanUpListener;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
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
        List<ActivityManager.RunningAppProcessInfo> processes = activityManager.getRunningAppProcesses();
        // getRunningAppProcesses can return null; the listener then gets an empty list.
        if (processes == null) {
            return closedApps;
        }
        // A package can run several processes, so each one is handled once.
        Set<String> seen = new HashSet<String>();
        // E.g. a process "<package>:remote" with no package list is taken as "<package>".
        for (ActivityManager.RunningAppProcessInfo process : processes) {
            // Without a package list, the process name without its ":suffix" names the package.
            List<String> packages = Arrays.asList(process.pkgList != null ? process.pkgList : new String[]{process.processName.split(":")[0]});
            // A process that hosts this app is left alone, so killing it cannot hit this app.
            if (packages.contains(ownPackage)) {
                continue;
            }
            for (String packageName : packages) {
                // A package met again in a later process is skipped, so it is killed and listed
                // once.
                if (!seen.add(packageName)) {
                    continue;
                }
                // Killed before the lookup, so a package the PackageManager cannot find is still
                // killed, just not listed.
                activityManager.killBackgroundProcesses(packageName);
                try {
                    ApplicationInfo ai = pm.getApplicationInfo(packageName, 0);
                    BackgroudAppModel model = new BackgroudAppModel(mContext);
                    model.setAppName(String.valueOf(pm.getApplicationLabel(ai)));
                    model.setPackageName(packageName);
                    model.setIcon(pm.getApplicationIcon(ai));
                    closedApps.add(model);
                    // Each listed app is announced by its label as it is added; the final list
                    // keeps the order the processes came in.
                    publishProgress(model.getAppName());
                } catch (PackageManager.NameNotFoundException e) {
                    // Not an installed app: nothing to show for it.
                }
            }
        }
        return closedApps;
    }

    @Override
    protected void onProgressUpdate(String... values) {
        super.onProgressUpdate(values);
        if (mCleanUpListener != null) {
            mCleanUpListener.progessUpdate(values[0]);
        }
    }

    @Override
    protected void onPostExecute(ArrayList<BackgroudAppModel> result) {
        super.onPostExecute(result);
        if (mCleanUpListener != null) {
            // Called even when nothing was closed, then with an empty list.
            mCleanUpListener.cleaningComplete(result);
        }
    }
}
