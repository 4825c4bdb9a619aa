/*
 * Sets GaldatraStorage.use24Hour from the choice, true only for item 0. It then removes dialog 11
 * so that the dialog is rebuilt next time, and calls switchMode on the current viewMode.
 */
package com.galdatra.main;

import android.content.DialogInterface;

final class ConfirmSettingListener implements DialogInterface.OnClickListener {
    final Galdatra activity;
    
    ConfirmSettingListener(final Galdatra activity) {
        this.activity = activity;
    }
    
    @Override
    public final void onClick(final DialogInterface dialogInterface, final int which) {
        GaldatraStorage.use24Hour = (which == 0);
        activity.removeDialog(11);
        Galdatra.documentView.switchMode(activity.viewMode, true);
    }
}
