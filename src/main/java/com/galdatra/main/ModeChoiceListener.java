/*
 * Sets the activity's horizontal and reversed flags from a four-item choice. The frames are reset
 * and relaid and the mode switched only when either flag changes. Picking the current layout
 * therefore only removes dialog 5.
 */
package com.galdatra.main;

import android.content.DialogInterface;

final class ModeChoiceListener implements DialogInterface.OnClickListener {
    final Galdatra activity;
    
    ModeChoiceListener(final Galdatra activity) {
        this.activity = activity;
    }
    
    @Override
    public final void onClick(final DialogInterface dialogInterface, final int which) {
        final boolean wasHorizontal = activity.horizontal;
        final boolean wasReversed = activity.reversed;
        activity.horizontal = true;
        // Items 0 and 1 are horizontal and items 2 and 3 vertical; the first of each pair is also
        // reversed. For example, 3 turns both off.
        int mode = which;
        if (which > 1) {
            activity.horizontal = false;
            mode = which - 2;
        }
        activity.reversed = (mode == 0);
        if (activity.horizontal != wasHorizontal || activity.reversed != wasReversed) {
            // Every frame gets a fresh unitRect before layoutRects runs, so the new layout starts
            // from the same bounds for each frame.
            for (int i = 0; i < activity.frames.size(); ++i) {
                activity.frames.get(i).bounds = Galdatra.unitRect();
            }
            Galdatra.documentView.layoutRects();

            Galdatra.documentView.switchMode(activity.viewMode, true);
        }
        activity.removeDialog(5);
    }
}
