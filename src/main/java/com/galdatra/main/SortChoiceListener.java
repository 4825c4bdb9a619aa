package com.galdatra.main;

import android.content.DialogInterface;

final class SortChoiceListener implements DialogInterface.OnClickListener {
    final Galdatra activity;
    
    SortChoiceListener(final Galdatra activity) {
        this.activity = activity;
    }
    
    @Override
    public final void onClick(final DialogInterface dialogInterface, final int which) {
        Galdatra.instance.resetState();
        // displayMode is 1-based: the first item gives 1. State is reset first and the web view
        // opened after.
        activity.displayMode = which + 1;
        Galdatra.instance.openWebView();
        Galdatra.resetSelection();
        activity.removeDialog(4);
    }
}
