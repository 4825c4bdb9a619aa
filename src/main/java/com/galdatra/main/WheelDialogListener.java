package com.galdatra.main;

/**
 * Passes the wheel's choice on to the dialog's listener first, then closes the dialog.
 */
final class WheelDialogListener implements ColorSelectionListener {
    final ColorWheelDialog dialog;
    
    WheelDialogListener(final ColorWheelDialog dialog) {
        this.dialog = dialog;
    }
    
    @Override
    public final void onColorSelected(final float strokeWidth, final int color) {
        dialog.listener.onColorSelected(strokeWidth, color);
        dialog.dismiss();
    }
}
