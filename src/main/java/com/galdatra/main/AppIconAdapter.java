/*
 * Supplies a grid with one square icon view for each entry of activity.resolveInfos, sized from
 * activity.gridWidth. getItem and getView wrap the position by the list size, so each position
 * that getCount allows maps to one entry.
 */
package com.galdatra.main;

import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;

public final class AppIconAdapter extends BaseAdapter {
    final layoutanimation1 activity;
    
    public AppIconAdapter(final layoutanimation1 activity) {
        this.activity = activity;
    }
    
    @Override
    public final int getCount() {
        return activity.resolveInfos.size();
    }
    
    @Override
    public final Object getItem(final int position) {
        // The modulo would divide by zero on an empty list, but getCount is then 0 and no position
        // is asked for.
        return activity.resolveInfos.get(position % activity.resolveInfos.size());
    }
    
    @Override
    public final long getItemId(final int position) {
        return position;
    }
    
    @Override
    public final View getView(final int position, final View view, final ViewGroup viewGroup) {
        // A new ImageView is built on every call and the passed-in view is not reused, so the icon
        // is loaded from the package manager each time.
        final ImageView imageView = new ImageView(activity);
        imageView.setImageDrawable(activity.resolveInfos
                .get(position % activity.resolveInfos.size()).activityInfo
                .loadIcon(activity.getPackageManager()));
        imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
        // Each cell is one seventh of gridWidth on each side; for example, 700 gives 100 by 100.
        final int iconSize = activity.gridWidth / 7;
        imageView.setLayoutParams(new AbsListView.LayoutParams(iconSize, iconSize));
        return imageView;
    }
}
