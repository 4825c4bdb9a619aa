/*
 * Passes the chosen width and type on to the dialog's own listener and only then dismisses the
 * dialog, so that listener runs while the dialog is still showing.
 */
package com.galdatra.main;

final class WheelDialogListener implements ColorSelectionListener {
    final ColorWheelDialog dialog;
    
    WheelDialogListener(final ColorWheelDialog dialog) {
        this.dialog = dialog;
    }
    
    @Override
    public final void onWidthSelected(final float strokeWidth, final int widthType) {
        dialog.listener.onWidthSelected(strokeWidth, widthType);
        dialog.dismiss();
    }
}
