package com.galdatra.main;

import android.content.DialogInterface;

final class TypeChoiceListener implements DialogInterface.OnClickListener {
    final Galdatra activity;
    
    TypeChoiceListener(final Galdatra activity) {
        this.activity = activity;
    }
    
    @Override
    public final void onClick(final DialogInterface dialogInterface, final int which) {
        // Item 0 maps to 14, item 1 to 11, and later items to 11 minus the position, e.g. 3 maps
        // to 8.
        GaldatraStorage.toolBarSizeRatio = ((which < 2) ? ((which == 0) ? 14 : 11) : (11 - which));
        Galdatra.documentView.computeLayout(activity.frameWidth, activity.frameHeight);
        // The cached bitmap is released and the view reset because the page size has changed.
        // Preferences are saved last.
        Galdatra.freeBitmap(activity.cachedBitmap);
        activity.cachedBitmap = null;
        Galdatra.documentView.resetView();
        activity.removeDialog(19);
        Galdatra.documentView.switchMode(activity.viewMode, true);
        Galdatra.documentView.savePreferences();

    }
}
