package com.galdatra.main;

import android.content.DialogInterface;

final class MenuActionListener implements DialogInterface.OnClickListener {
    final Galdatra activity;
    private final int[] itemCodes;
    
    MenuActionListener(final Galdatra activity, final int[] itemCodes) {
        this.activity = activity;
        this.itemCodes = itemCodes;
    }
    
    @Override
    public final void onClick(final DialogInterface dialogInterface, final int which) {
        // The position is translated through itemCodes. Code 2 does nothing without location. Code
        // 3 flips the restart option, shows a message and restarts the activity.
        switch (itemCodes[which]) {
        default:
            return;
        case 5: 
            activity.refreshDialog(25);
            return;
        case 3: 
            GaldatraStorage.hideNotificationBar = !GaldatraStorage.hideNotificationBar;
            Galdatra.showMessage(activity, R.string.restart);
            Galdatra.restartActivity(activity);
            return;
        case 7: 
            activity.refreshDialog(11);
            return;
        case 2: 
            if (GaldatraStorage.locationAvailable) {
                activity.refreshDialog(20);
                return;
            }
            break;
        case 4: 
            Galdatra.clearAll(activity);
            return;
        case 0: 
            activity.refreshDialog(19);
            return;
        case 6: 
            Galdatra.exportAll(activity);
            return;
        case 9: 
            activity.refreshDialog(12);
            return;
        case 8: 
            activity.refreshDialog(15);
            return;
        case 1: 
            activity.refreshDialog(21);
        }
    }
}
