package com.galdatra.main;

import android.content.DialogInterface;

final class RotationListener implements DialogInterface.OnClickListener {
    final Galdatra activity;
    
    RotationListener(final Galdatra activity) {
        this.activity = activity;
    }
    
    @Override
    public final void onClick(final DialogInterface dialogInterface, final int which) {
        // Item 0 queues pending action 29, which removes the background, and redraws. Item 1
        // rotates by +90, item 2 by -90, any other by 180.
        if (which == 0) {
            Galdatra.documentView.queuedAction = 29;
            Galdatra.documentView.invalidate();
        } else {
            Galdatra.documentView.rotateBy((which == 1) ? 90.0f : ((which == 2) ? -90.0f : 180.0f));

        }
    }
}
