/*
 * Lists apps by their share of measured energy use, read from a counter service reached through
 * the OBS singleton. The service is looked up five seconds after the view is created, and if it is
 * found the list is built at once. Later resumes rebuild the list only once the service is known.
 * Each refresh deserializes UidInfo entries, turns energy into percentages of the non-system
 * total, drops tiny entries and the booster itself, and fills a new adapter with name, package,
 * icon and system-app flag.
 */
package com.melnolia.powerbooster.Fragments;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Process;
import android.os.RemoteException;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.melnolia.powerbooster.Adapter.AppPowerUsageListAdapter;
import com.melnolia.powerbooster.Adapter.BackgroudAppModel;
import com.melnolia.powerbooster.AppPowerUsage.service.UidInfo;
import com.melnolia.powerbooster.AppPowerUsage.util.SystemInfo;
import com.melnolia.powerbooster.R;
import com.melnolia.powerbooster.Utils.OBS;
import com.melnolia.powerbooster.service.ICounterService;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.OptionalDataException;
import java.io.StreamCorruptedException;
import java.util.ArrayList;
import java.util.Arrays;

public class UsageFragment extends Fragment {
    private RecyclerView power_usage_recyclerView;
    /**
     * Compared against percentages, so entries below one tenth of a percent are not listed.
     */
    private final static double HIDE_UID_THRESHOLD = 0.1;
    private final static String KEY_APP_LIST = "app_list";
    private Context mContext;
    private ICounterService mCounterService;
    private AppPowerUsageListAdapter backgroudAppListAdapter;
    private TextView gettingapp_info;
    ArrayList<String> SystemApp=new ArrayList<>();
    private Handler handler;


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.usage_fragment, container, false);

        SystemApp.add("Kernel");
        SystemApp.add("Debug Shell");
        SystemApp.add("Media Server");
        SystemApp.add("Install");
        SystemApp.add("System UI");
        mContext = getActivity();
        gettingapp_info=(TextView)rootView.findViewById(R.id.gettingapp_info);
        power_usage_recyclerView = (RecyclerView) rootView.findViewById(R.id.power_usage);
        LinearLayoutManager mLayoutManager = new LinearLayoutManager(mContext, LinearLayoutManager.VERTICAL, false);
        power_usage_recyclerView.setLayoutManager(mLayoutManager);
            handler = new Handler();
        // If the service is still null when this runs, onResume cannot refresh either, because
        // this task is the only place mCounterService is set.
        handler.postDelayed(new Runnable() {
            public void run() {
                mCounterService = OBS.getInstance().getCounterService();
                if (mCounterService!=null)
                refreshStats();
            }
        }, 5000);

        return rootView;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // The delayed first refresh needs the activity, so it is dropped once the view is gone.
        handler.removeCallbacksAndMessages(null);
    }

    @Override
    public void onResume() {
        super.onResume();

        // Before the delayed lookup has run, the field is null and resuming does nothing.
        if (mCounterService!=null) {
            refreshStats();
        }
    }

    private void refreshStats() {

        try {
            int mode = 3;
            int noUidMask = mCounterService.getNoUidMask();
            byte[] buf = mCounterService.getUidInfo(mode, noUidMask);

            if (buf == null) return;

            ByteArrayInputStream bais = new ByteArrayInputStream(buf);
            ObjectInputStream ois = new ObjectInputStream(bais);
            // The service returns a serialized UidInfo array. Any stream or class error ends the
            // refresh in the catch blocks below and leaves the shown list unchanged.
            UidInfo[] entries = (UidInfo[]) ois.readObject();

            double totalCount = 0;
            for (UidInfo e : entries) {
                // The system uid is left out of the total, so percentages are shares of the
                // remaining apps.
                if (e.uid == Process.SYSTEM_UID) continue; // filter system Android

                // Energy is copied into key, the field the percentage is computed from, and
                // labelled in joules.
                e.key = e.totalEnergy;
                e.unit = "J";
                totalCount += e.key;
            }
            // With no energy recorded, the divisor becomes 1, so every percentage is 0 and every
            // entry falls below the threshold, which leaves an empty list. Otherwise, for example,
            // 30 J and 10 J give a total of 40 and shares of 75 and 25.
            if (totalCount == 0.0) {
                totalCount = 1;
            }

            // This loop also gives the system uid a percentage, using a key that was never set in
            // the first loop, but that entry is skipped later.
            for (UidInfo e : entries) {
                e.percentage = e.key / totalCount * 100.0;
            }

            // Sorted by UidInfo's own ordering, which sets the order of rows in the list.
            Arrays.sort(entries);

            ArrayList<BackgroudAppModel> mObjOriginalAppList = new ArrayList<BackgroudAppModel>();

            //for each app
            for (int i = 0; i < entries.length; i++) {
                //filter very small values
                UidInfo e = entries[i];
                double percentage = e.percentage;
                // exclude system Android (already covered) and these real low
                // values
                if (e.uid == Process.SYSTEM_UID || percentage < HIDE_UID_THRESHOLD) continue;

                // This needs the activity, so a refresh must not run after the fragment is
                // detached.
                PackageManager pm = getActivity().getPackageManager();
                SystemInfo mSysInfo = SystemInfo.getInstance();
                String appName = mSysInfo.getUidName(e.uid, pm);
                // The booster itself is left out by matching its display name.
                if (appName.equals(getString(R.string.app_name))) continue;
                Drawable uidIcon = mSysInfo.getUidIcon(e.uid, pm);


                BackgroudAppModel mObjAppPowerUsage = new BackgroudAppModel(mContext);
                String appId = mSysInfo.getAppId(e.uid, pm);
                String appContainingPackage = "";
                if (appId != null) {
                    // Only the text before the first '@' is used as the package name. With no
                    // appId the package stays empty, so the lookup below fails and the system flag
                    // is not set.
                    appContainingPackage = appId.substring(0,appId.indexOf("@"));
                }
                mObjAppPowerUsage.setAppName(appName);
                mObjAppPowerUsage.setPackageName(appContainingPackage);
                mObjAppPowerUsage.setIcon(uidIcon);
                mObjAppPowerUsage.setPercent(percentage, percentage);
                // A package that cannot be resolved is still listed, with no system flag set here.
                try {
                    ApplicationInfo ai = pm.getApplicationInfo(appContainingPackage, 0);
                    if ((ai.flags & ApplicationInfo.FLAG_SYSTEM) != 0) {
                        mObjAppPowerUsage.setSystemApp(true);
                    } else {
                        mObjAppPowerUsage.setSystemApp(false);
                    }
                } catch (Exception e1) {

                }
                mObjOriginalAppList.add(mObjAppPowerUsage);
            }

            // Each refresh builds a new adapter and replaces the old one instead of updating it.
            backgroudAppListAdapter = new AppPowerUsageListAdapter(mContext, mObjOriginalAppList);
            power_usage_recyclerView.setAdapter(backgroudAppListAdapter);

            // The placeholder text is hidden only when more than one app is listed, so with zero
            // or one app it stays visible.
            if (mObjOriginalAppList.size()>1)
                gettingapp_info.setVisibility(View.GONE);
            else
                gettingapp_info.setVisibility(View.VISIBLE);

        }
        catch (RemoteException e) { e.printStackTrace(); } catch (OptionalDataException e) { e.printStackTrace(); }
        catch (StreamCorruptedException e) { e.printStackTrace(); } catch (ClassNotFoundException e) { e.printStackTrace(); } catch (IOException e) { e.printStackTrace(); }

    }

}
