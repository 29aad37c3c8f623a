/*
 * Lists BackgroudAppModel entries, each with an icon, a name, a usage progress bar and a
 * percentage text. A button on each row opens the system app details screen for that package. An
 * entry with an empty package name gets a darker, non-clickable button and does nothing when
 * tapped. The list is held by reference, so removeAllItem clears the caller's list too.
 */
package com.melnolia.powerbooster.Adapter;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.net.Uri;
import android.os.Build;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.melnolia.powerbooster.R;

import java.util.ArrayList;

public class AppPowerUsageListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private final Context mContext;
    ArrayList<BackgroudAppModel> userData;
    private int lastPosition = -1;

    public AppPowerUsageListAdapter(Context context, ArrayList<BackgroudAppModel> appList) {
        this.userData = appList;
        this.mContext = context;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // create a new view
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.app_power_usage_item, parent, false);

        ViewHolder holder = new ViewHolder(view);
        return holder;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        final BackgroudAppModel prod = userData.get(position);
        final ViewHolder holder1 = (ViewHolder) holder;

        holder1.appicon.setImageDrawable(prod.getIcon());
        holder1.appname.setText(prod.getAppName());
        // The progress value and the percentage text come from the model as they are. The adapter
        // does no calculation.
        holder1.progress.setProgress(prod.getmProgress());
        holder1.usage_percentage.setText(prod.getmProgressText());
        // An empty package name marks a row with no app to open, and it gets the darker tint.
        if (prod.getPackageName().equalsIgnoreCase("")) {
            holder1.stop_app.setClickable(false);
            holder1.stop_app.getBackground().setColorFilter(Color.parseColor("#127a4c"), PorterDuff.Mode.MULTIPLY);
        } else {
            holder1.stop_app.setClickable(true);
            // MULTIPLY combines the tint with the button's background drawable, so this lighter
            // green marks an actionable row.
            holder1.stop_app.getBackground().setColorFilter(Color.parseColor("#1fcc80"), PorterDuff.Mode.MULTIPLY);
        }

        holder1.stop_app.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The empty-package check is repeated when the button is tapped, so a row with no
                // package never opens settings.
                if (!prod.getPackageName().equalsIgnoreCase("")) {
                    showInstalledAppDetails(prod.getPackageName());
                }
            }
        });
    }

    /**
     * On GINGERBREAD and later, opens the app details screen through
     * ACTION_APPLICATION_DETAILS_SETTINGS with a "package:" URI. On older releases it targets the
     * InstalledAppDetails activity in the settings app directly, passing the package under the key
     * "pkg" on FROYO and "com.android.settings.ApplicationPkgName" on versions before it.
     */
    public void showInstalledAppDetails(String packageName) {
        int apiLevel = Build.VERSION.SDK_INT;
        Intent intent = new Intent();
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
                intent.setAction(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                intent.setData(Uri.fromParts("package", packageName, null));
            } else {
                final String appPkgName = (apiLevel == Build.VERSION_CODES.FROYO ? "pkg" : "com.android.settings.ApplicationPkgName");
                intent.setAction(Intent.ACTION_VIEW);
                intent.setClassName("com.android.settings", "com.android.settings.InstalledAppDetails");
                intent.putExtra(appPkgName, packageName);
            }
            // Any exception from building or starting the intent is caught and ignored, so a tap
            // with no matching screen has no visible effect.
            mContext.startActivity(intent);
        } catch (Exception e) {
        }
    }

    /**
     * Removes index 0 repeatedly with a notice at position 0 each time. An empty list leaves the
     * loop at once.
     */
    public void removeAllItem() {
        while (getItemCount() > 0) {
            userData.remove(0);
            notifyItemRemoved(0);
        }
    }

    @Override
    public long getItemId(int position) {
        // Returns the default RecyclerView.NO_ID, because stable ids are not used.
        return super.getItemId(position);
    }

    @Override
    public int getItemCount() {
        return userData.size();
    }

    // inner class to hold a reference to each item of RecyclerView
    public static class ViewHolder extends RecyclerView.ViewHolder {
        public final ImageView appicon;
        private final TextView appname;
        private final TextView usage_percentage;
        private final ProgressBar progress;
        private final Button stop_app;

        public ViewHolder(View view) {
            super(view);
            appicon = (ImageView) view.findViewById(R.id.appicon);
            appname = (TextView) view.findViewById(R.id.appname);
            usage_percentage = (TextView) view.findViewById(R.id.usage_percentage);
            progress = (ProgressBar) view.findViewById(R.id.progress);
            stop_app = (Button) view.findViewById(R.id.stop_app);
        }
    }
}
