package com.galdatra.main;

import android.content.DialogInterface;

final class ActionMenuListener implements DialogInterface.OnClickListener {
    final Galdatra activity;
    
    ActionMenuListener(final Galdatra activity) {
        this.activity = activity;
    }
    
    /**
     * Maps menu positions to actions: 0 opens dialog 4; 1, 3, 4 and 5 open the colour picker for
     * paint keys 3, 6, 5 and 4 with their current colours; 2 and 6 open the width dial for types 0
     * and 2. Other positions do nothing. Reordering the menu means updating this mapping.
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
            Galdatra.openColorPicker(activity, 6, activity.tintColor);
            return;
        case 6: 
            Galdatra.showWidthDialog(activity, 2);
            return;
        case 4: 
            Galdatra.openColorPicker(activity, 5, activity.accentColor);
            return;
        case 5: 
            Galdatra.openColorPicker(activity, 4, activity.borderColor);
            return;
        case 1: 
            Galdatra.openColorPicker(activity, 3, activity.penColor);
            return;
        case 2: 
            Galdatra.showWidthDialog(activity, 0);

        }
    }
}
