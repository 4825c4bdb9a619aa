/*
 * Writes each multi-choice dialog toggle into the array given to the constructor, so whoever holds
 * that array sees the current choices.
 */
package com.galdatra.main;

import android.content.DialogInterface;

final class GaldatraMultiChoiceListener implements DialogInterface.OnMultiChoiceClickListener {
	
	final Galdatra activity;

	GaldatraMultiChoiceListener(Galdatra activity, boolean[] checked) {
		this.activity = activity;
		this.checked = checked;
	}

	private final boolean[] checked;
	
    @Override
    public final void onClick(DialogInterface dialogInterface, int which, boolean isChecked) {
        checked[which] = isChecked;
    }

}
