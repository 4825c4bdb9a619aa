package com.galdatra.main;

import android.content.DialogInterface;

final class IndexPrefListener implements DialogInterface.OnClickListener {
    final Galdatra activity;
    
    IndexPrefListener(final Galdatra activity) {
        this.activity = activity;
    }
    
    @Override
    public final void onClick(final DialogInterface dialogInterface, final int sortMode) {
        // The sort mode is the item position. A refresh is requested and dialog 7 is removed so it
        // is rebuilt.
        activity.sortMode = sortMode;
        activity.needsRefresh = true;
        activity.removeDialog(7);
        Galdatra.resetSelection();
    }
}
