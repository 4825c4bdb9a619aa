package com.galdatra.main;

import android.content.DialogInterface;

final class RotationListener implements DialogInterface.OnClickListener {
    final Galdatra activity;
    
    RotationListener(final Galdatra activity) {
        this.activity = activity;
    }
    
    @Override
    public final void onClick(final DialogInterface dialogInterface, final int which) {
        // Item 0 sets rotation directly and redraws. Item 1 rotates by +90, item 2 by -90, any
        // other by 180.
        if (which == 0) {
            Galdatra.instance.rotation = 29;
            Galdatra.instance.invalidate();
        } else {
            DocumentView.rotateBy(Galdatra.instance, (which == 1) ? 90.0f : ((which == 2) ? -90.0f : 180.0f));
        }
    }
}
