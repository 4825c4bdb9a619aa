/*
 * Copies each tick or untick of a multi-choice list into the checked array at that item's
 * position, so the array holds the choices when a button later reads it. The array needs one slot
 * per item.
 */
package com.galdatra.main;

import android.content.DialogInterface;

final class MultiChoiceListener implements DialogInterface.OnMultiChoiceClickListener {
    final Galdatra activity;
    private final boolean[] checked;
    
    MultiChoiceListener(final Galdatra activity, final boolean[] checked) {
        this.activity = activity;
        this.checked = checked;
    }
    
    @Override
    public final void onClick(final DialogInterface dialogInterface, final int which,
            final boolean isChecked) {
        checked[which] = isChecked;
    }
}
