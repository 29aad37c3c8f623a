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
import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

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
    private boolean mIsScanning = false;
    private boolean mIsCleaning = false;
    private long mCacheSize = 0;

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    public void setOnActionListener(OnActionListener listener) {
        mOnActionListener = listener;
    }

    /**
     * The total of the last finished scan; 0 before any scan and right after a clean.
     */
    public long getCacheSize() {
        return mCacheSize;
    }

    public boolean isScanning() {
        return mIsScanning;
    }

    public boolean isCleaning() {
        return mIsCleaning;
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
     * Every installed package with the cache folders of it that this app can reach. This app's
     * own package comes first and always.
     */
    private Map<String, List<File>> getCacheFolders() {
        Map<String, List<File>> folders = new LinkedHashMap<String, List<File>>();
        Set<String> packages = new LinkedHashSet<String>();
        packages.add(getPackageName());
        try {
            List<PackageInfo> installed = getPackageManager().getInstalledPackages(0);
            if (installed != null) {
                for (PackageInfo info : installed) {
                    if (info != null && info.packageName != null) {
                        packages.add(info.packageName);
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        File externalStorage = Environment.getExternalStorageDirectory();
        // A folder reached twice, such as the own external cache dir, is counted once.
        Set<String> seenPaths = new LinkedHashSet<String>();
        for (String packageName : packages) {
            List<File> dirs = new ArrayList<File>();
            if (packageName.equals(getPackageName())) {
                addFolder(dirs, seenPaths, getCacheDir());
                addFolder(dirs, seenPaths, getExternalCacheDir());
            }
            if (externalStorage != null) {
                addFolder(dirs, seenPaths, new File(externalStorage, "Android/data/" + packageName + "/cache"));
            }
            folders.put(packageName, dirs);
        }
        return folders;
    }

    private void addFolder(List<File> dirs, Set<String> seenPaths, File dir) {
        if (dir == null) {
            return;
        }
        String path;
        try {
            path = dir.getCanonicalPath();
        } catch (IOException e) {
            path = dir.getAbsolutePath();
        }
        if (seenPaths.add(path)) {
            dirs.add(dir);
        }
    }

    private static long getFolderSize(File file) {
        if (file == null || !file.exists()) {
            return 0;
        }
        if (!file.isDirectory()) {
            return file.length();
        }
        long size = 0;
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                if (child.isDirectory() && isSymlink(child)) {
                    continue;
                }
                size += getFolderSize(child);
            }
        }
        return size;
    }

    /**
     * Deletes everything inside the folder and keeps the folder itself. Linked folders are
     * removed as links, never followed.
     */
    private static boolean deleteContents(File dir) {
        boolean success = true;
        File[] children = dir.listFiles();
        if (children == null) {
            return success;
        }
        for (File child : children) {
            if (child.isDirectory() && !isSymlink(child)) {
                success &= deleteContents(child);
            }
            if (!child.delete() && child.exists()) {
                success = false;
            }
        }
        return success;
    }

    private static boolean isSymlink(File file) {
        try {
            File parent = file.getParentFile();
            File canonicalDir = parent == null ? file : new File(parent.getCanonicalFile(), file.getName());
            return !canonicalDir.getCanonicalFile().equals(canonicalDir.getAbsoluteFile());
        } catch (IOException e) {
            return true;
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
            int max = folders.size();
            int current = 0;
            for (Map.Entry<String, List<File>> entry : folders.entrySet()) {
                long size = 0;
                for (File dir : entry.getValue()) {
                    size += getFolderSize(dir);
                }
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
            mCacheSize = mTotal;
            mIsScanning = false;
            if (mOnActionListener != null) {
                mOnActionListener.onScanCompleted(CleanerService.this, result);
            }
        }

        @Override
        protected void onCancelled(List<AppsListItem> result) {
            mIsScanning = false;
        }
    }

    private AppsListItem newItem(PackageManager pm, String packageName, long size) {
        String name = packageName;
        Drawable icon = null;
        try {
            ApplicationInfo ai = pm.getApplicationInfo(packageName, 0);
            name = String.valueOf(pm.getApplicationLabel(ai));
            icon = pm.getApplicationIcon(ai);
        } catch (Exception e) {
            // Unknown to the PackageManager: listed under its package name with no icon.
        }
        return new AppsListItem(packageName, name, icon, size);
    }

    private class TaskClean extends AsyncTask<Void, Void, Boolean> {

        @Override
        protected void onPreExecute() {
            if (mOnActionListener != null) {
                mOnActionListener.onCleanStarted(CleanerService.this);
            }
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            boolean success = true;
            for (List<File> dirs : getCacheFolders().values()) {
                for (File dir : dirs) {
                    if (dir.isDirectory()) {
                        success &= deleteContents(dir);
                    }
                }
            }
            return success;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            mCacheSize = 0;
            mIsCleaning = false;
            if (mOnActionListener != null) {
                mOnActionListener.onCleanCompleted(CleanerService.this, true);
            }
        }

        @Override
        protected void onCancelled(Boolean result) {
            mIsCleaning = false;
        }
    }

    @Override
    public void onDestroy() {
        mOnActionListener = null;
        super.onDestroy();
    }
}
