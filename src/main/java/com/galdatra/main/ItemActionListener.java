package com.galdatra.main;

import android.content.DialogInterface;

final class ItemActionListener implements DialogInterface.OnClickListener {
    final Galdatra activity;
    private final int[] itemCodes;
    
    ItemActionListener(final Galdatra activity, final int[] itemCodes) {
        this.activity = activity;
        this.itemCodes = itemCodes;
    }
    
    @Override
    public final void onClick(final DialogInterface dialogInterface, final int which) {
        // The click position is translated through itemCodes, so items can be hidden without
        // changing codes. Code 0 saves under a new name through the browser, 6 stores the
        // document settings as the defaults, 2 picks the background colour, the rest open
        // dialogs, and unknown codes do nothing.
        switch (itemCodes[which]) {
        default:
            return;
        case 0: 
            Galdatra.documentView.queueFileBrowser(8, -1, null);
            return;
        case 3: 
            activity.refreshDialog(7);
            return;
        case 1: 
            activity.refreshDialog(8);
            return;
        case 6: 
            DocumentView.saveLayoutDefaults(Galdatra.documentView);
            return;
        case 4: 
            activity.refreshDialog(16);
            return;
        case 5: 
            activity.refreshDialog(5);
            return;
        case 2: 
            Galdatra.openColorPicker(activity, 2, activity.backgroundColor);

        }
    }
}
