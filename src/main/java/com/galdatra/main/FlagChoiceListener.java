package com.galdatra.main;

import android.content.DialogInterface;

final class FlagChoiceListener implements DialogInterface.OnClickListener {
    final Galdatra activity;
    
    FlagChoiceListener(final Galdatra activity) {
        this.activity = activity;
    }
    
    @Override
    public final void onClick(final DialogInterface dialogInterface, final int which) {
        // Item 1 asks for every location fix. Stopping and then starting the updates applies the new setting.
        activity.fastLocation = (which == 1);
        activity.stopLocationUpdates();
        activity.startLocationUpdates();
        activity.removeDialog(20);
    }
}
