/*
 * Sets GaldatraStorage.useMetric, true only for item 0. It then removes dialog 12 so that the
 * dialog is rebuilt next time, and calls switchMode on the current viewMode.
 */
package com.galdatra.main;

import android.content.DialogInterface;

final class ToggleSettingListener implements DialogInterface.OnClickListener {
    final Galdatra activity;
    
    ToggleSettingListener(final Galdatra activity) {
        this.activity = activity;
    }
    
    @Override
    public final void onClick(final DialogInterface dialogInterface, final int which) {
        GaldatraStorage.useMetric = (which == 0);
        activity.removeDialog(12);
        Galdatra.documentView.switchMode(activity.viewMode, true);
    }
}
