/*
 * Finishes the activity when the dialog it is attached to is cancelled, for example by the back
 * key.
 */
package com.galdatra.main;

import android.content.DialogInterface;

final class CancelFinishListener implements DialogInterface.OnCancelListener {
    final Galdatra activity;
    
    CancelFinishListener(final Galdatra activity) {
        this.activity = activity;
    }
    
    @Override
    public final void onCancel(final DialogInterface dialogInterface) {
        activity.finish();
    }
}
