/*
 * Copies the first two entries of selectedItems into the network and GPS provider settings,
 * whichever button was pressed. It then stops and starts location updates so that the new choices
 * are applied, and removes dialog 21. selectedItems needs at least two entries.
 */
package com.galdatra.main;

import android.content.DialogInterface;

final class OptionsListener implements DialogInterface.OnClickListener {
    final Galdatra activity;
    private final boolean[] selectedItems;
    
    OptionsListener(final Galdatra activity, final boolean[] selectedItems) {
        this.activity = activity;
        this.selectedItems = selectedItems;
    }
    
    @Override
    public final void onClick(final DialogInterface dialogInterface, final int which) {
        GaldatraStorage.networkProviderEnabled = selectedItems[0];
        GaldatraStorage.gpsProviderEnabled = selectedItems[1];
        activity.stopLocationUpdates();
        activity.startLocationUpdates();
        activity.removeDialog(21);
    }
}
