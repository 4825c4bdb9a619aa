/*
 * Sets the activity's eulaAccepted flag to true when any button of its dialog is clicked. Which
 * button was pressed is not checked.
 */
package com.galdatra.main;

import android.content.DialogInterface;

final class EnableFlagListener implements DialogInterface.OnClickListener {
    final Galdatra activity;
    
    EnableFlagListener(final Galdatra activity) {
        this.activity = activity;
    }
    
    @Override
    public final void onClick(final DialogInterface dialogInterface, final int which) {
        activity.eulaAccepted = true;
    }
}
