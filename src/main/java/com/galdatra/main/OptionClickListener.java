package com.galdatra.main;

import android.content.DialogInterface;

/**
 * Maps the clicked item position through optionCodes to an action, so the dialog's item order can
 * differ from the action codes.
 */
final class OptionClickListener implements android.content.DialogInterface.OnClickListener {
	OptionClickListener(Galdatra galdatra, int[] optionCodes) {
		owner = galdatra;
		options = optionCodes;
	}
	@Override
	public final void onClick(DialogInterface dialog, int which) {
		// which indexes optionCodes, so the array must cover every item. Unknown codes do nothing.
		switch (options[which]) {
			case 0: {
				Galdatra.showColorPicker(owner, 0, owner.backPaint.getColor());
				break;
			}
			case 1: {
				Galdatra.refreshDialog(owner, 1);
				break;
			}
			case 2: {
				Galdatra.refreshDialog(owner, 3);
				break;
			}
			case 3: {
				Galdatra.showColorPicker(owner, 7, owner.settings.value);
				break;
			}
			case 4: {
				owner.settings.value = 0;
				Galdatra.documentView.scheduleAction(owner.actionCode);
				break;
			}
			case 5: {
				Galdatra.onOptionSelected(owner, 6);
				break;
			}
			case 6: {
				DocumentView.openWatch(Galdatra.documentView);
				break;
			}
			default:
				break;
		}
		return;
	}
	private final int[] options;
	final Galdatra owner;
}
