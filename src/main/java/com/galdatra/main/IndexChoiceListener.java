/*
 * Stores the chosen item's position as GaldatraStorage.dateFormatIndex, unchanged. It then removes
 * dialog 15 so that the dialog is rebuilt next time, and calls switchMode on the current viewMode.
 */
package com.galdatra.main;

import android.content.DialogInterface;

final class IndexChoiceListener implements DialogInterface.OnClickListener {
    final Galdatra activity;
    
    IndexChoiceListener(final Galdatra activity) {
        this.activity = activity;
    }
    
    @Override
    public final void onClick(final DialogInterface dialogInterface, final int dateFormatIndex) {
        GaldatraStorage.dateFormatIndex = dateFormatIndex;
        activity.removeDialog(15);
        Galdatra.documentView.switchMode(activity.viewMode, true);
    }
}
