/*
 * Handles a tap on an app in a list of resolved activities. The tapped app's icon is turned into a
 * bitmap and written as clipboard.jpg under GaldatraStorage.filesDir. The activity then finishes
 * with RESULT_OK and the app's package and class names.
 */
package com.galdatra.main;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.AdapterView;

import java.io.File;

final class AppChooserItemListener implements AdapterView.OnItemClickListener {
    final layoutanimation1 activity;
    
    AppChooserItemListener(final layoutanimation1 activity) {
        this.activity = activity;
    }
    
    @Override
    public final void onItemClick(final AdapterView adapterView, final View view, final int position,
            final long id) {
        // position indexes resolveInfos directly, with no wrapping, so a position past the list's
        // end throws here.
        final ActivityInfo activityInfo = activity.resolveInfos.get(position).activityInfo;
        final Drawable icon = activityInfo.loadIcon(activity.getPackageManager());
        // An icon that is no BitmapDrawable (an adaptive icon, for one) is drawn into a bitmap of
        // its own size.
        Bitmap bitmap = icon instanceof BitmapDrawable ? ((BitmapDrawable) icon).getBitmap() : null;
        if (bitmap == null && icon.getIntrinsicWidth() > 0 && icon.getIntrinsicHeight() > 0) {
            // An icon whose intrinsic width or height is zero or less cannot size a bitmap, so it
            // leaves bitmap null and the result is cancelled below.
            bitmap = Bitmap.createBitmap(icon.getIntrinsicWidth(), icon.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
            icon.setBounds(0, 0, bitmap.getWidth(), bitmap.getHeight());
            icon.draw(new Canvas(bitmap));
        }
        // Without a bitmap, the result is cancelled, with no extras.
        if (bitmap == null) {
            activity.setResult(Activity.RESULT_CANCELED, null);
            activity.finish();
            return;
        }
        // filesDir is used as a plain prefix with no separator added. Any earlier clipboard.jpg is
        // removed first so that the file written next replaces it.
        final File file = new File(GaldatraStorage.filesDir + "clipboard.jpg");
        if (file.exists()) {
            file.delete();
        }
        GaldatraStorage.saveBitmap(bitmap, file.getPath());
        final Intent intent = new Intent();
        intent.putExtra("packagename", activityInfo.packageName);
        intent.putExtra("classname", activityInfo.name);
        // The caller reads the "packagename" and "classname" extras.
        activity.setResult(Activity.RESULT_OK, intent);
        activity.finish();
    }
}
