package com.galdatra.main;

import android.content.DialogInterface;

final class SortChoiceListener implements DialogInterface.OnClickListener {
    final Galdatra activity;
    
    SortChoiceListener(final Galdatra activity) {
        this.activity = activity;
    }
    
    @Override
    public final void onClick(final DialogInterface dialogInterface, final int which) {
        Galdatra.documentView.resetPage();
        // inputAreaIndex is 1-based: the first item gives 1. The page is reset first and the web
        // view opened after.
        activity.inputAreaIndex = which + 1;
        activity.openWebView();
        Galdatra.redraw();

        activity.removeDialog(4);
    }
}
