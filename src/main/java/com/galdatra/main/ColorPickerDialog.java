/*
 * Shows a ColorWheelView in an untitled, full-screen dialog, sized to a 2:1 or 1:2 box within 90%
 * of the given size. The constructor works out the box. onCreate builds the wheel, which reports
 * picks through a PickerDialogListener; that listener forwards each pick to listener and dismisses
 * the dialog.
 */
package com.galdatra.main;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.Window;
import android.view.WindowManager;

public final class ColorPickerDialog extends Dialog {
	/**
	 * Package-visible so PickerDialogListener can forward picks to it.
	 */
	ColorPickListener listener;
	private int initialColor, mode;
    private int dialogWidth, dialogHeight;
    private int accentColor;

    public ColorPickerDialog(Context context, ColorPickListener listener, int initialColor, int mode, int width, int height, int accentColor) {
        super(context);
        // Window features must be requested before content is set, and onCreate sets the content
        // later.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, 
        		WindowManager.LayoutParams.FLAG_FULLSCREEN);
        this.listener = listener;
        this.initialColor = initialColor;
        this.mode = mode;
        this.accentColor = accentColor;
        // Example: 1000x600 scales to 900x540. Fitting the height first gives 540 high by 1080
        // wide, which is over 900, so the width wins and the box becomes 900 by 450.
        height = (height * 9) / 10;
        width = (width * 9) / 10;
        if (width > height) {
            dialogHeight = height;
            dialogWidth = dialogHeight << 1;
            if (dialogWidth > width) {
                dialogWidth = width;
                dialogHeight = dialogWidth >> 1;
            }
        } else {
            // Portrait mirrors this: the box is 1:2, fitted to the width first and shrunk to the
            // height when twice the width does not fit.
            dialogWidth = width;
            dialogHeight = dialogWidth << 1;
            if (dialogHeight > height) {
                dialogHeight = height;
                dialogWidth = dialogHeight >> 1;
            }
        }
    }

    @Override
    protected final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        PickerDialogListener dialogListener = new PickerDialogListener(ColorPickerDialog.this);
        ColorWheelView colorWheelView = new ColorWheelView(getContext(), dialogListener, initialColor, mode);
        // These are set before setContentView so that the wheel's onMeasure reports the dialog's
        // box.
        colorWheelView.viewWidth = dialogWidth;
        colorWheelView.viewHeight = dialogHeight;
        colorWheelView.accentColor = accentColor;
        setContentView(colorWheelView);
    }
}
