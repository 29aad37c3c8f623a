/*
 * Shows the icon and name of each BackgroudAppModel in a RecyclerView, with no click handling. The
 * list is kept by reference, not copied, so removeAllItem empties the caller's list as well.
 */
package com.melnolia.powerbooster.Adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.melnolia.powerbooster.R;

import java.util.ArrayList;

public class AppListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private final Context mContext;
    ArrayList<BackgroudAppModel> userData;
    private int lastPosition = -1;

    public AppListAdapter(Context context, ArrayList<BackgroudAppModel> appList) {
        this.userData = appList;
        this.mContext = context;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // create a new view
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.backgrousapp_item, parent, false);

        ViewHolder holder = new ViewHolder(view);
        return holder;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        final BackgroudAppModel prod = userData.get(position);
        final ViewHolder holder1 = (ViewHolder) holder;

        holder1.appicon.setImageDrawable(prod.getIcon());
        holder1.appname.setText(prod.getAppName());
    }

    /**
     * Deletes index 0 until the list is empty and notifies each removal at position 0. For
     * example, two items give two notices, and an empty list gives none.
     */
    public void removeAllItem() {
        while (getItemCount() > 0) {
            userData.remove(0);
            notifyItemRemoved(0);
        }
    }

    @Override
    public long getItemId(int position) {
        // Uses the superclass default of RecyclerView.NO_ID, because ids are not stable.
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

        public ViewHolder(View view) {
            super(view);
            appicon = (ImageView) view.findViewById(R.id.appicon);
            appname = (TextView) view.findViewById(R.id.appname);
        }
    }
}
