package com.galdatra.main;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;

/**
 * Square dialog for picking a stroke width on a wheel; the color passed in is handed back to the
 * listener unchanged.
 */
public final class ColorWheelDialog extends Dialog {
    private int diameter;
    private int dialogSize;
    ColorSelectionListener listener;
    private int selectedColor;
    private float strokeWidth;
    private float maxStrokeWidth;

    public ColorWheelDialog(final Context context, final ColorSelectionListener listener,
            final int selectedColor, final float strokeWidth, final float maxStrokeWidth, final int screenWidth,
            final int screenHeight) {
        super(context);
        // Feature 1 drops the title bar and flag 1024 makes the window fullscreen; both must be
        // set before onCreate calls setContentView.
        requestWindowFeature(1);
        getWindow().setFlags(1024, 1024);
        this.listener = listener;
        this.selectedColor = selectedColor;
        // Both sides become 90% of the smaller screen side, so the view is square, e.g. 480x800
        // gives 432x432.
        dialogSize = screenHeight * 9 / 10;
        diameter = screenWidth * 9 / 10;
        if (diameter > dialogSize) {
            diameter = dialogSize;
        } else {
            dialogSize = diameter;
        }
        this.strokeWidth = strokeWidth;
        this.maxStrokeWidth = maxStrokeWidth;
    }

    @Override
    protected final void onCreate(final Bundle bundle) {
        super.onCreate(bundle);
        final WheelDialogListener dialogListener = new WheelDialogListener(this);
        final ColorWheelView2 wheelView = new ColorWheelView2(getContext(), dialogListener, selectedColor);
        wheelView.viewWidth = diameter;
        wheelView.viewHeight = dialogSize;
        wheelView.strokeWidth = strokeWidth;
        wheelView.maxStrokeWidth = maxStrokeWidth;
        wheelView.wheelPaint.setStrokeWidth(strokeWidth);
        // A maxStrokeWidth of zero would make this NaN or infinite; 6 of 24 gives 0.25, a quarter
        // turn.
        final float fraction = strokeWidth / maxStrokeWidth;
        wheelView.startFraction = fraction;
        wheelView.angleFraction = fraction;
        setContentView(wheelView);
    }
}
