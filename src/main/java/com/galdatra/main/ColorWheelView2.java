/*
 * Draws a square width picker and turns touches on it into a stroke width. White circles are drawn
 * in the current width. Ticks mark the top as zero, the opening width in grey and the current
 * width in green, and a knob sits at the centre. Dragging outside the knob sets angleFraction from
 * the touch angle, clockwise from the top, and strokeWidth as that fraction of maxStrokeWidth.
 * Lifting a press that began on the knob and ends on it reports the width to listener. The dialog
 * must set viewWidth and viewHeight before layout, because onMeasure and onSizeChanged read them.
 */
package com.galdatra.main;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.FloatMath;
import android.view.MotionEvent;
import android.view.View;

final class ColorWheelView2 extends View {
    private Rect clipBounds;
    private int center;
    private int knobRadius;
    private ColorSelectionListener listener;
    private int widthType;
    /**
     * Set on each down to whether that down hit the knob, and read by the later moves and the lift
     * of the same gesture.
     */
    private boolean knobPressed;
    private boolean touchInside;
    private Bitmap checkIcon;
    private int ringWidth;
    private Paint trackPaint;
    Paint wheelPaint;
    private Paint knobPaint;
    private Paint tickPaint;
    int viewWidth;
    int viewHeight;
    float strokeWidth;
    float maxStrokeWidth;
    /**
     * The current width as a fraction of a turn. A touch sets it in the range 0 up to just below
     * 1.
     */
    float angleFraction;
    /**
     * The fraction for the opening width. Its grey tick stays fixed as a reference while the green
     * tick follows angleFraction.
     */
    float startFraction;
    
    ColorWheelView2(Context context, ColorSelectionListener listener,
            int widthType) {
        super(context);
        clipBounds = new Rect();
        this.listener = listener;
        this.widthType = widthType;
        trackPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        trackPaint.setStyle(Paint.Style.STROKE);
        wheelPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        wheelPaint.setDither(true);
        wheelPaint.setColor(Color.WHITE);
        wheelPaint.setStyle(Paint.Style.STROKE);
        wheelPaint.setStrokeJoin(Paint.Join.ROUND);
        wheelPaint.setStrokeCap(Paint.Cap.ROUND);
        knobPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        knobPaint.setStrokeWidth(3.0F);
        tickPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        tickPaint.setDither(true);
        tickPaint.setStyle(Paint.Style.STROKE);
        tickPaint.setStrokeJoin(Paint.Join.ROUND);
        tickPaint.setStrokeCap(Paint.Cap.ROUND);
    }
    
    private void drawTick(Canvas canvas, float tickWidth, double angle,
            float innerRadius, float outerRadius, int color) {
        tickPaint.setStrokeWidth(tickWidth);
        boolean hasWhiteLine = (color == Color.WHITE);
        tickPaint.setColor(hasWhiteLine ? Color.WHITE : Color.BLACK);
        double sinAngle = Math.sin(angle);
        double cosAngle = Math.cos(angle);
        canvas.drawLine((float) (cosAngle * outerRadius),
                (float) (sinAngle * outerRadius), (float) (cosAngle * innerRadius),
                (float) (sinAngle * innerRadius), tickPaint);
        if (!hasWhiteLine) {
            tickPaint.setStrokeWidth(tickWidth - 2.0F);
            tickPaint.setColor(color);
            canvas.drawLine((float) (cosAngle * (outerRadius - 1.0F)),
                    (float) (sinAngle * (outerRadius - 1.0F)),
                    (float) (cosAngle * (innerRadius - 1.0F)),
                    (float) (sinAngle * (innerRadius - 1.0F)), tickPaint);
        }
    }
    
    @Override
    protected final void onDraw(Canvas canvas) {
        canvas.drawColor(0xff222222);
        clipBounds.left = 3;
        clipBounds.top = 3;
        clipBounds.right = viewWidth - 3;
        clipBounds.bottom = viewHeight - 3;
        canvas.clipRect(clipBounds);
        // For example, viewWidth 972 gives maxRadius 483, radiusStep 956/9 = 106 and firstRadius
        // 217, so circles are drawn at 217, 323 and 429.
        int maxRadius = (viewWidth - 5) / 2;
        int radiusStep = (maxRadius - 5) * 2 / 9;
        int firstRadius = radiusStep * 2 + 5;
        // A stroke wider than one step drops the innermost and outermost circles. With the numbers
        // above, only the circle at 323 remains.
        if (strokeWidth > radiusStep) {
            firstRadius += radiusStep;
            maxRadius -= radiusStep;
        }
        for (int i = firstRadius; i < maxRadius; i += radiusStep) {
            canvas.drawCircle(center, center, i, wheelPaint);
        }
        canvas.translate(center, center);
        knobPaint.setStyle(Paint.Style.STROKE);
        knobPaint.setColor(Color.BLACK);
        canvas.drawCircle(0.0F, 0.0F, knobRadius, knobPaint);
        knobPaint.setStyle(Paint.Style.FILL);
        knobPaint.setColor(Color.DKGRAY);
        canvas.drawCircle(0.0F, 0.0F, knobRadius, knobPaint);
        // A fraction is turned into an angle by multiplying it by 2π and subtracting π/2. Fraction
        // 0 then points straight up, and 0.25 points right.
        double startAngle = startFraction * 6.283185307179586 - 1.5707963267948966;
        // The division is done in integers before the float conversion. For example, center 486
        // gives a tick width of 34 and halfTick 17.
        float tickWidth = center / 14;
        float halfTick = tickWidth / 2.0F;
        drawTick(canvas, tickWidth, -1.5707963267948966, center * 13 / 16,
                center - halfTick, 0xff888888);
        // The outer radius is twice center, past the clipped edge, so this tick and the green one
        // reach the border.
        drawTick(canvas, tickWidth, startAngle, knobRadius + halfTick, center << 1, 0xffaaaaaa);
        drawTick(canvas, tickWidth, angleFraction * 6.283185307179586 - 1.5707963267948966,
                knobRadius + halfTick, center << 1, 0xff00cc00);
        int iconHalf = checkIcon.getWidth() / 2;
        // The check icon appears only for a nonzero width, the same condition the lift needs
        // before it reports.
        if (angleFraction > 0.0F) {
            canvas.drawBitmap(checkIcon, -iconHalf, -iconHalf, null);
        }
    }
    
    @Override
    protected final void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        setMeasuredDimension(viewWidth, viewHeight);
    }
    
    @Override
    protected final void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // For example, w 972 gives center 486 and knobRadius 121.
        center = w / 2;
        knobRadius = w / 8;
        ringWidth = w - knobRadius;
        trackPaint.setStrokeWidth(ringWidth);
        Resources res = getResources();
        // The icon side is a ninth of viewHeight, for example 108 for 972. The resource is decoded
        // and scaled again on every size change.
        int checkIconWidth = viewHeight / 9;
        checkIcon = Bitmap.createScaledBitmap(BitmapFactory.decodeResource(res,
                R.drawable.icon_check_transp), checkIconWidth, checkIconWidth,
                true);
    }
    
    @Override
    public final boolean onTouchEvent(MotionEvent motionEvent) {
        float x = motionEvent.getX() - center;
        float y = motionEvent.getY() - center;
        // Coordinates are taken relative to the centre. The knob is hit when the distance is at
        // most knobRadius.
        boolean insideKnob = (FloatMath.sqrt(x * x + y * y) <= knobRadius);
        switch (motionEvent.getAction()) {
        // A down on the knob starts a press and only redraws.
        case MotionEvent.ACTION_DOWN:
            // A drag that starts outside the knob keeps knobPressed false. It goes on setting the
            // width even when it passes over the knob.
            knobPressed = insideKnob;
            if (insideKnob) {
                touchInside = true;
                invalidate();
                break;
            }
            // a touch down outside the knob sets the width right away
        case MotionEvent.ACTION_MOVE:
            // While the knob is held, moves only track whether the finger is still over it and
            // redraw when that changes. The width stays the same.
            if (knobPressed) {
                if (touchInside != insideKnob) {
                    touchInside = insideKnob;
                    invalidate();
                }
            } else {
                // For example, a touch to the left of the centre gives atan2 π, so (π + π/2) / 2π
                // = 0.75. A touch up and to the left gives −3π/4, so −0.125, which the wrap turns
                // into 0.875.
                angleFraction = (float) ((Math.atan2(y, x) + 1.5707963267948966) / 6.283185307179586);
                if (angleFraction < 0.0f) {
                    angleFraction += 1.0f;
                }
                // The width is linear in the angle. For example, 0.75 with maxStrokeWidth 24 gives
                // 18.
                strokeWidth = angleFraction * maxStrokeWidth;
                wheelPaint.setStrokeWidth(strokeWidth);
                invalidate();
            }
            break;
        case MotionEvent.ACTION_UP:
            if (knobPressed) {
                // On a reported choice knobPressed stays set, and the wrapper dismisses the
                // dialog. A lift off the knob, or at width 0, only clears the press.
                if (insideKnob && angleFraction > 0.0F) {
                    listener.onWidthSelected(strokeWidth, widthType);
                    break;
                }
                knobPressed = false;
                invalidate();
            }
            break;
        }
        return true;
    }
}
