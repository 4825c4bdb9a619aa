/*
 * Sets screenSizeOutput from a two-way choice, true only for item 1. A redraw is flagged only when
 * the value changes. Dialog 16 is removed and switchMode is called in either case.
 */
package com.galdatra.main;

import android.content.DialogInterface;

final class ToggleChoiceListener implements DialogInterface.OnClickListener {
    final Galdatra activity;
    
    ToggleChoiceListener(final Galdatra activity) {
        this.activity = activity;
    }
    
    @Override
    public final void onClick(final DialogInterface dialogInterface, final int which) {
        final boolean oldScreenSizeOutput = activity.screenSizeOutput;
        boolean newScreenSizeOutput;
        if (which == 1) {
            newScreenSizeOutput = true;
        } else {
            newScreenSizeOutput = false;
        }
        activity.screenSizeOutput = newScreenSizeOutput;
        // needsRedraw is only ever set here, never cleared, so a redraw already pending stays
        // pending.
        if (activity.screenSizeOutput != oldScreenSizeOutput) {
            activity.needsRedraw = true;
        }
        activity.removeDialog(16);
        Galdatra.documentView.switchMode(activity.viewMode, true);
    }
}
