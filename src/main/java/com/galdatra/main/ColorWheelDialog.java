/*
 * Hosts a ColorWheelView2 on a square that is nine tenths of the smaller screen side. The
 * constructor only stores values. onCreate builds the view and copies those values onto it. The
 * view reports to a WheelDialogListener, which forwards strokeWidth and widthType to the listener
 * given here and then dismisses this dialog.
 */
package com.galdatra.main;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.Window;
import android.view.WindowManager;

/**
 * Square dialog for picking a stroke width on a wheel; the widthType passed in is handed back to
 * the listener unchanged.
 */
public final class ColorWheelDialog extends Dialog {
    private int dialogWidth;
    private int dialogHeight;
    ColorSelectionListener listener;
    private int widthType;
    private float strokeWidth;
    private float maxStrokeWidth;

    public ColorWheelDialog(final Context context, final ColorSelectionListener listener,
            final int widthType, final float strokeWidth, final float maxStrokeWidth, final int screenWidth,
            final int screenHeight) {
        super(context);
        // The title bar is dropped and the window made fullscreen; both must be set before
        // onCreate calls setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        this.listener = listener;
        this.widthType = widthType;
        // Each side starts at 90% of its screen side, then both take the smaller value. For
        // example, 1080 by 1920 gives 972 by 1728, then 972 by 972.
        dialogHeight = screenHeight * 9 / 10;
        dialogWidth = screenWidth * 9 / 10;
        if (dialogWidth > dialogHeight) {
            dialogWidth = dialogHeight;
        } else {
            dialogHeight = dialogWidth;
        }
        this.strokeWidth = strokeWidth;
        this.maxStrokeWidth = maxStrokeWidth;
    }

    @Override
    protected final void onCreate(final Bundle bundle) {
        super.onCreate(bundle);
        // The view calls this wrapper rather than listener directly, so that choosing a width also
        // closes the dialog.
        final WheelDialogListener dialogListener = new WheelDialogListener(this);
        final ColorWheelView2 wheelView = new ColorWheelView2(getContext(), dialogListener, widthType);
        wheelView.viewWidth = dialogWidth;
        wheelView.viewHeight = dialogHeight;
        wheelView.strokeWidth = strokeWidth;
        wheelView.maxStrokeWidth = maxStrokeWidth;
        wheelView.wheelPaint.setStrokeWidth(strokeWidth);
        // This is the opening width as a fraction of a full turn of the wheel. For example, width
        // 6 with maximum 24 gives 0.25, a quarter turn. A maxStrokeWidth of 0 gives infinity here,
        // or NaN if strokeWidth is also 0.
        final float fraction = strokeWidth / maxStrokeWidth;
        wheelView.startFraction = fraction;
        wheelView.angleFraction = fraction;
        setContentView(wheelView);
    }
}
