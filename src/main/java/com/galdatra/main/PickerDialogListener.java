/*
 * Relays a pick from the color wheel to the dialog's own listener and then dismisses the dialog,
 * so each pick closes it.
 */
package com.galdatra.main;

final class PickerDialogListener implements ColorPickListener {
    final ColorPickerDialog owner;
    PickerDialogListener(ColorPickerDialog colorPickerDialog) {
    	owner = colorPickerDialog;
    }
    @Override
    public final void onColorPicked(int color, int mode) {
    	owner.listener.onColorPicked(color, mode);
        owner.dismiss();
    }
}
