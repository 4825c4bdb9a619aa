package com.galdatra.main;

import android.content.DialogInterface;

final class ActionMenuListener implements DialogInterface.OnClickListener {
    final Galdatra activity;
    
    ActionMenuListener(final Galdatra activity) {
        this.activity = activity;
    }
    
    /**
     * Maps menu positions to actions: 0 opens dialog 4; 1, 3, 4 and 5 run actions 3, 6, 5 and 4; 2
     * and 6 run commands 0 and 2. Other positions do nothing. Reordering the menu means updating
     * this mapping.
     */
    @Override
    public final void onClick(final DialogInterface dialogInterface, final int which) {
        switch (which) {
        default:
            return;
        case 0: 
            activity.refreshDialog(4);
            return;
        case 3: 
            Galdatra.runAction(activity, 6, activity.pathForAction6);
            return;
        case 6: 
            Galdatra.runCommand(activity, 2);
            return;
        case 4: 
            Galdatra.runAction(activity, 5, activity.pathForAction5);
            return;
        case 5: 
            Galdatra.runAction(activity, 4, activity.pathForAction4);
            return;
        case 1: 
            Galdatra.runAction(activity, 3, activity.pathForAction3);
            return;
        case 2: 
            Galdatra.runCommand(activity, 0);
        }
    }
}
