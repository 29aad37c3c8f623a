/*
 * Lists promoted apps from AdvertizeAppsModel entries, showing each icon loaded over the network,
 * its name and its package name. Tapping a row opens that package's store page, and the web store
 * page when the store app is missing. Icons load through the shared ImageLoader from OBS. The list
 * is stored by reference, so removeAllItem also empties the caller's list.
 */
package com.melnolia.powerbooster.Adapter;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.NetworkImageView;
import com.melnolia.powerbooster.R;
import com.melnolia.powerbooster.Utils.OBS;

import java.util.ArrayList;

public class AdvertizeAppsAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private final Context mContext;
    ArrayList<AdvertizeAppsModel> userData;
    private int lastPosition = -1;
    /**
     * The field initializer runs before the constructor body, so the constructor asks OBS again
     * when this first call returned null.
     */
    private ImageLoader imageLoader = OBS.getInstance().getImageLoader();

    public AdvertizeAppsAdapter(Context context, ArrayList<AdvertizeAppsModel> appList) {
        if (imageLoader == null) {
            imageLoader = OBS.getInstance().getImageLoader();
        }
        this.userData = appList;
        this.mContext = context;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // create a new view
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.advertize_items, parent, false);

        ViewHolder holder = new ViewHolder(view);
        return holder;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        final AdvertizeAppsModel prod = userData.get(position);
        final ViewHolder holder1 = (ViewHolder) holder;
        // Bound holders are never recycled, so rows that scroll back into view get new holders
        // instead of reused views.
        holder1.setIsRecyclable(false);

        // The URL is the model's icon value with "http:" put before it and "=200" after it, so the
        // stored value must leave out the scheme.
        holder1.add_app_icon.setImageUrl("http:" + prod.getApp_icon() + "=200", imageLoader);
        holder1.appname.setText(prod.getApp_name());
        holder1.packagename.setText(prod.getApp_package_name());
        holder1.main_layout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String packageName = prod.getApp_package_name();
                try {
                    Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + packageName));
                    // NEW_TASK lets startActivity work when mContext is not an Activity.
                    i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    mContext.startActivity(i);
                } catch (ActivityNotFoundException anfe) {
                    Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + packageName));
                    i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    mContext.startActivity(i);
                }
            }
        });
    }

    /**
     * Removes the first item one at a time and sends a removal notice at position 0 for each.
     * Three items give three notices, and an empty list skips the loop.
     */
    public void removeAllItem() {
        while (getItemCount() > 0) {
            userData.remove(0);
            notifyItemRemoved(0);
        }
    }

    @Override
    public long getItemId(int position) {
        // Delegating to super gives RecyclerView.NO_ID, so rows have no stable ids.
        return super.getItemId(position);
    }

    @Override
    public int getItemCount() {
        return userData.size();
    }

    // inner class to hold a reference to each item of RecyclerView
    public static class ViewHolder extends RecyclerView.ViewHolder {
        public final NetworkImageView add_app_icon;
        private final TextView appname, packagename;
        private final RelativeLayout main_layout;

        public ViewHolder(View view) {
            super(view);
            add_app_icon = (NetworkImageView) view.findViewById(R.id.add_app_icon);
            appname = (TextView) view.findViewById(R.id.app_name);
            packagename = (TextView) view.findViewById(R.id.packagename);
            main_layout = (RelativeLayout) view.findViewById(R.id.main_layout);
        }
    }
}
