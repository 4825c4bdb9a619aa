/*
 * Finishes the activity when any button of its dialog is clicked. Which button was pressed is
 * ignored.
 */
package com.galdatra.main;

import android.content.DialogInterface;

final class FinishListener implements DialogInterface.OnClickListener {
    final Galdatra activity;
    
    FinishListener(final Galdatra activity) {
        this.activity = activity;
    }
    
    @Override
    public final void onClick(final DialogInterface dialogInterface, final int which) {
        activity.finish();
    }
}
