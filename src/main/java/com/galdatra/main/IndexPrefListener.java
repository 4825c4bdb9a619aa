package com.galdatra.main;

import android.content.DialogInterface;

final class IndexPrefListener implements DialogInterface.OnClickListener {
    final Galdatra activity;
    
    IndexPrefListener(final Galdatra activity) {
        this.activity = activity;
    }
    
    @Override
    public final void onClick(final DialogInterface dialogInterface, final int zoomChoice) {
        // The zoom choice is the item position (see getZoomFactor). A redraw is requested and
        // dialog 7 is removed so it is rebuilt.
        activity.zoomChoice = zoomChoice;
        activity.needsRedraw = true;
        activity.removeDialog(7);
        Galdatra.redraw();

    }
}
