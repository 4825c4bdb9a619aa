/*
 * Records the chosen position in activity.menuIndex before opening the document menu with code 18.
 * menuIndex therefore already holds the choice when showDocumentMenu runs.
 */
package com.galdatra.main;

import android.content.DialogInterface;

final class IndexSelectListener implements DialogInterface.OnClickListener {
    final Galdatra activity;
    
    IndexSelectListener(final Galdatra activity) {
        this.activity = activity;
    }
    
    @Override
    public final void onClick(final DialogInterface dialogInterface, final int chosenIndex) {
        activity.menuIndex = chosenIndex;
        Galdatra.showDocumentMenu(activity, 18);

    }
}
