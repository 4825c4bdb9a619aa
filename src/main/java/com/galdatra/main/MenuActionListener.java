/*
 * Maps a click in a settings menu to an action through itemCodes, so the position shown to the
 * user can differ from the code acted on. Most codes open a numbered dialog through refreshDialog.
 * Code 4 shows notifications and code 6 rebuilds the folders, each through a static call on
 * Galdatra.
 */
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
        // 3 flips the Android bar setting, shows a message and restarts the activity to apply it.
        switch (itemCodes[which]) {
        // Codes outside 0 to 9 have no effect. itemCodes needs an entry for every menu position,
        // or a click past its end throws.
        default:
            return;
        case 5: 
            activity.refreshDialog(25);
            return;
        case 3: 
            GaldatraStorage.hideNotificationBar = !GaldatraStorage.hideNotificationBar;
            Galdatra.showStringToast(activity, R.string.restart);
            // recreate comes last, after the flag is flipped and the toast is shown.
            activity.recreate();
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
            Galdatra.showNotifications(activity);
            return;
        case 0: 
            activity.refreshDialog(19);
            return;
        case 6: 
            Galdatra.rebuildFolders(activity);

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
