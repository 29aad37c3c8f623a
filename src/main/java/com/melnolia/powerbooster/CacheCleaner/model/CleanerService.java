/*
 * scanCache and cleanCache share two busy flags, so only one AsyncTask runs at a time, and a call
 * made while either task is busy is dropped, not queued. Each task builds the package-to-folders
 * map through getCacheFolders and works on it in doInBackground. Back on the main thread, it
 * clears its flag, updates mCacheSize and reports to whichever listener is set at that moment.
 * Clients bind through CleanerServiceBinder, which hands back this same instance, then set a
 * listener before they scan or clean.
 */
package com.melnolia.powerbooster.CacheCleaner.model;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Binder;
import android.os.Environment;
import android.os.IBinder;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Bound service that measures and deletes the cache folders this app can reach: its own cache
 * dirs, and each installed package's Android/data/<package>/cache on external storage. Work runs
 * off the main thread; the listener is called on the main thread and may be null.
 */
public class CleanerService extends Service {

    public interface OnActionListener {
        void onScanStarted(Context context);

        void onScanProgressUpdated(Context context, int current, int max);

        void onScanCompleted(Context context, List<AppsListItem> apps);

        void onCleanStarted(Context context);

        void onCleanCompleted(Context context, boolean cacheOnly);
    }

    public class CleanerServiceBinder extends Binder {
        public CleanerService getService() {
            return CleanerService.this;
        }
    }

    private final IBinder mBinder = new CleanerServiceBinder();
    private OnActionListener mOnActionListener;
    /**
     * Set just before a task is executed and cleared in that task's onPostExecute; while either
     * flag is true, both entry points return at once.
     */
    private boolean mIsScanning = false;
    private boolean mIsCleaning = false;
    private long mCacheSize = 0;

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    /**
     * Only one listener is held: a new one replaces the old, and null silences reports while tasks
     * keep running.
     */
    public void setOnActionListener(OnActionListener listener) {
        mOnActionListener = listener;
    }

    /**
     * The total of the last finished scan; 0 before any scan and right after a clean.
     */
    public long getCacheSize() {
        return mCacheSize;
    }

    /**
     * Starts a scan unless a scan or clean is already running; a running scan still reports its
     * result to whichever listener is set when it ends.
     */
    public void scanCache() {
        if (mIsScanning || mIsCleaning) {
            return;
        }
        mIsScanning = true;
        new TaskScan().execute();
    }

    public void cleanCache() {
        if (mIsScanning || mIsCleaning) {
            return;
        }
        mIsCleaning = true;
        new TaskClean().execute();
    }

    /**
     * Every installed package with the cache folders of it that this app can reach.
     */
    private Map<String, List<File>> getCacheFolders() {
        // LinkedHashMap keeps the order of getInstalledPackages, so progress steps and the result
        // list follow that order.
        Map<String, List<File>> folders = new LinkedHashMap<String, List<File>>();
        File externalStorage = Environment.getExternalStorageDirectory();
        for (PackageInfo info : getPackageManager().getInstalledPackages(0)) {
            List<File> dirs = new ArrayList<File>();
            // Only this app's own package also gets its internal cache dir; no other package's
            // internal storage is listed.
            if (info.packageName.equals(getPackageName())) {
                dirs.add(getCacheDir());
            }
            // Added for every package even when the path does not exist; such a path adds 0 bytes
            // and has nothing to delete.
            dirs.add(new File(externalStorage, "Android/data/" + info.packageName + "/cache"));
            folders.put(info.packageName, dirs);
        }
        return folders;
    }

    private static long getFolderSize(File file) {
        // listFiles returns null for a plain file or a missing or unlistable path, which ends the
        // recursion with that file's own length; e.g. a folder with files of 100 and 250 bytes and
        // an empty subfolder totals 350.
        File[] children = file.listFiles();
        if (children == null) {
            return file.length();
        }
        long size = 0;
        for (File child : children) {
            size += getFolderSize(child);
        }
        return size;
    }

    /**
     * Deletes everything inside the folder and keeps the folder itself.
     */
    private static void deleteContents(File dir) {
        File[] children = dir.listFiles();
        if (children == null) {
            return;
        }
        for (File child : children) {
            // Children are emptied first because File.delete fails on a non-empty directory;
            // delete results are not checked.
            deleteContents(child);
            child.delete();
        }
    }

    private class TaskScan extends AsyncTask<Void, Integer, List<AppsListItem>> {
        private long mTotal = 0;

        @Override
        protected void onPreExecute() {
            if (mOnActionListener != null) {
                mOnActionListener.onScanStarted(CleanerService.this);
            }
        }

        @Override
        protected List<AppsListItem> doInBackground(Void... params) {
            List<AppsListItem> apps = new ArrayList<AppsListItem>();
            Map<String, List<File>> folders = getCacheFolders();
            PackageManager pm = getPackageManager();
            // max counts every package, so progress runs from 1 to max, including packages that
            // hold no cache.
            int max = folders.size();
            int current = 0;
            for (Map.Entry<String, List<File>> entry : folders.entrySet()) {
                long size = 0;
                for (File dir : entry.getValue()) {
                    size += getFolderSize(dir);
                }
                // Packages whose folders total 0 bytes still count for progress, but they are left
                // out of the list and the total.
                if (size > 0) {
                    apps.add(newItem(pm, entry.getKey(), size));
                    mTotal += size;
                }
                current++;
                publishProgress(current, max);
            }
            return apps;
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
            if (mOnActionListener != null) {
                mOnActionListener.onScanProgressUpdated(CleanerService.this, values[0], values[1]);
            }
        }

        @Override
        protected void onPostExecute(List<AppsListItem> result) {
            // mTotal belongs to this task instance, so each scan starts from 0, and the service's
            // total changes only once the scan is done.
            mCacheSize = mTotal;
            mIsScanning = false;
            if (mOnActionListener != null) {
                mOnActionListener.onScanCompleted(CleanerService.this, result);
            }
        }
    }

    private AppsListItem newItem(PackageManager pm, String packageName, long size) {
        String name = packageName;
        Drawable icon = null;
        try {
            ApplicationInfo ai = pm.getApplicationInfo(packageName, 0);
            name = String.valueOf(pm.getApplicationLabel(ai));
            icon = pm.getApplicationIcon(ai);
        } catch (PackageManager.NameNotFoundException e) {
            // Unknown to the PackageManager: listed under its package name with no icon.
        }
        return new AppsListItem(packageName, name, icon, size);
    }

    private class TaskClean extends AsyncTask<Void, Void, Void> {

        @Override
        protected void onPreExecute() {
            if (mOnActionListener != null) {
                mOnActionListener.onCleanStarted(CleanerService.this);
            }
        }

        @Override
        protected Void doInBackground(Void... params) {
            for (List<File> dirs : getCacheFolders().values()) {
                for (File dir : dirs) {
                    deleteContents(dir);
                }
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            // Reset without measuring; what the clean actually left is known only after the next
            // scan.
            mCacheSize = 0;
            mIsCleaning = false;
            if (mOnActionListener != null) {
                // This task always reports cacheOnly as true.
                mOnActionListener.onCleanCompleted(CleanerService.this, true);
            }
        }
    }

    @Override
    public void onDestroy() {
        // After destroy, a task still running finds no listener and reports nothing.
        mOnActionListener = null;
        super.onDestroy();
    }
}
