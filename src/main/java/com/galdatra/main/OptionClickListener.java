/*
 * Maps the tapped dialog row through optionCodes to an action on the owning Galdatra. The actions
 * are color pickers for the background and the frame background, width dialogs, clearing the frame
 * background, a document menu and saving frame defaults.
 */
package com.galdatra.main;

import android.content.DialogInterface;

final class OptionClickListener implements android.content.DialogInterface.OnClickListener {
	OptionClickListener(Galdatra galdatra, int[] optionCodes) {
		owner = galdatra;
		this.optionCodes = optionCodes;
	}
	@Override
	public final void onClick(DialogInterface dialog, int which) {
		// which is the row index, so optionCodes needs one entry for each shown row; unknown codes
		// do nothing.
		switch (optionCodes[which]) {
			case 0: {
				Galdatra.openColorPicker(owner, 0, owner.backPaint.getColor());
				break;
			}
			case 1: {
				Galdatra.showWidthDialog(owner, 1);
				break;
			}
			case 2: {
				Galdatra.showWidthDialog(owner, 3);
				break;
			}
			case 3: {
				Galdatra.openColorPicker(owner, 7, owner.currentFrame.backgroundColor);
				break;
			}
			case 4: {
				// The frame background is cleared to 0 before switchMode is called with the
				// current view mode.
				owner.currentFrame.backgroundColor = 0;
				Galdatra.documentView.switchMode(owner.viewMode, true);
				break;
			}
			case 5: {
				Galdatra.showDocumentMenu(owner, 6);
				break;
			}
			case 6: {
				DocumentView.saveFrameDefaults(Galdatra.documentView);

				break;
			}
			default:
				break;
		}
		return;
	}
	private final int[] optionCodes;
	final Galdatra owner;
}
