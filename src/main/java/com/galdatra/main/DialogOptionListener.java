/*
 * Passes a bar selection to the dialog's own listener, marks the dialog dismissed so its onStop
 * sends no extra -1, then closes it.
 */
package com.galdatra.main;

final class DialogOptionListener implements OptionSelectedListener {
	final IconOptionsDialog dialog;
	
	DialogOptionListener(IconOptionsDialog dialog) {
		this.dialog = dialog;
	}

	@Override
	public final void onOptionSelected(int index) {
		dialog.listener.onOptionSelected(index);
		IconOptionsDialog.markDismissed(dialog);
		dialog.dismiss();
	}
}
