/*
 * Draws a full-screen clock for MyWatch: a rounded box with a digital time near the bottom, and
 * hour, minute and second hands around a centre 45% down the view. onSizeChanged derives every
 * length and the box from the view size and sets watch.centerX and centerY. onDraw and drawHand
 * read those fields. onDraw stores its canvas for drawHand, draws from the current time, and
 * invalidates itself to redraw continuously until watch.touched is set.
 */
package com.galdatra.main;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.view.View;

import java.util.Calendar;

final class WatchFaceView extends View {

	final MyWatch watch;
	
	WatchFaceView(MyWatch w, Context context) {
		super(context);
		watch = w;
        handPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        handPaint.setDither(true);
        handPaint.setColor(Color.WHITE);
        handPaint.setStyle(Paint.Style.STROKE);
        handPaint.setStrokeJoin(Paint.Join.ROUND);
        handPaint.setStrokeCap(Paint.Cap.ROUND);
        textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        textPaint.setDither(true);
        textPaint.setColor(Color.WHITE);
        textPaint.setTextAlign(Paint.Align.CENTER);
        bgPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        bgPaint.setColor(Color.DKGRAY);
        bgPaint.setStyle(Paint.Style.FILL);
        borderPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        borderPaint.setColor(0xffbbbbbb);
        borderPaint.setStyle(Paint.Style.STROKE);
    }

    /**
     * The sizes below are all set in onSizeChanged, which must run before the first draw.
     */
    private Paint handPaint, textPaint, bgPaint, borderPaint;
    private float minuteHandWidth, minuteHandLength, hourHandWidth, hourHandLength;
    private float secondHandWidth, secondHandLength, handTailLength;
    private float textY, cornerRadius;

    private static String formatTwoDigits(int n) {
        return (n < 10) ? "0" + n : "" + n;
    }
    
    Calendar calendar = Calendar.getInstance();
    Path handPath = new Path();
    RectF timeBox;
    /**
     * Holds onDraw's canvas so drawHand can draw on it. onDraw assigns it before the first
     * drawHand call.
     */
    Canvas canvas;

    // Opaque white hands are drawn as is, other colors get a black outline
    private void drawHand(float width, double radians, float length, int color) {
        handPaint.setStrokeWidth(width);
        boolean isWhite = (color == Color.WHITE);
        handPaint.setColor(isWhite ? Color.WHITE : Color.BLACK);
        handPath.reset();
        // Draws from a tail point behind the centre to the tip. Angle 0 points right, and because
        // screen y grows downwards, larger angles turn clockwise.
        handPath.moveTo(watch.centerX - (float)(handTailLength * Math.cos(radians)), watch.centerY - (float)(handTailLength * Math.sin(radians)));
        handPath.lineTo(watch.centerX + (float)(length * Math.cos(radians)), watch.centerY + (float)(length * Math.sin(radians)));
        canvas.drawPath(handPath, handPaint);
        if (!isWhite) {
            // The colored stroke is 2 pixels narrower and 1 pixel shorter at each end, leaving a 1
            // pixel black outline.
            handPaint.setStrokeWidth(width - 2);
            handPaint.setColor(color);
            handPath.reset();
            handPath.moveTo(watch.centerX - (float)((handTailLength - 1) * Math.cos(radians)), watch.centerY - (float)((handTailLength - 1) * Math.sin(radians)));
            handPath.lineTo(watch.centerX + (float)((length - 1) * Math.cos(radians)), watch.centerY + (float)((length - 1) * Math.sin(radians)));
            canvas.drawPath(handPath, handPaint);
        }
    }

    @Override protected final void onDraw(Canvas c) {
        calendar.setTimeInMillis(System.currentTimeMillis());
        int hour = calendar.get(Calendar.HOUR_OF_DAY);
        // 13 to 23 map to 1 to 11. 0 and 12 both stay as they are and point straight up.
        if (hour > 12) hour -= 12;
        int minute = calendar.get(Calendar.MINUTE);
        int second = calendar.get(Calendar.SECOND);
        int milli = calendar.get(Calendar.MILLISECOND);
        double secondMillis = second * 1000 + milli;
        double minuteMillis = 60000 * minute + secondMillis;
        // Milliseconds into the minute, hour and 12-hour turn. 3:15:30.000 gives hourMillis
        // 3*3600000 + 15*60000 + 30000 = 11730000.
        double hourMillis = 3600000 * hour + minuteMillis;
        c.drawRoundRect(timeBox, cornerRadius, cornerRadius, bgPaint);
        c.drawRoundRect(timeBox, cornerRadius, cornerRadius, borderPaint);
        
        // Cross-fade the current time into the time one second later
        calendar.add(Calendar.SECOND, 1);
        int nextHour = calendar.get(Calendar.HOUR_OF_DAY);
        if (nextHour > 12) nextHour -= 12;
        // newAlpha runs from 0 to 255 over the second (milli 500 gives 127), fading the old text
        // out and the new text in.
        int newAlpha = milli * 255 / 999;
        // Puts the alpha in the top byte and keeps the color white.
        textPaint.setColor((255 - newAlpha) << 24 | 0xffffff);
        c.drawText(formatTwoDigits(hour) + ":" + formatTwoDigits(minute) + ":" + formatTwoDigits(second), watch.centerX, textY, textPaint);
        textPaint.setColor(newAlpha << 24 | 0xffffff);
        c.drawText(formatTwoDigits(nextHour) + ":" + formatTwoDigits(calendar.get(Calendar.MINUTE)) + ":" + formatTwoDigits(calendar.get(Calendar.SECOND)), watch.centerX, textY, textPaint);

        canvas = c;
        // The turn fraction times 2 pi, minus pi/2, so zero points up. At 3:00 hourMillis is
        // 10800000, a quarter turn, so the angle is 0 and the hand points right.
        drawHand(hourHandWidth, (hourMillis / 43200000D) * (Math.PI * 2D) - Math.PI / 2D, hourHandLength, 0xff999999);
        drawHand(minuteHandWidth, (minuteMillis / 3600000D) * (Math.PI * 2D) - Math.PI / 2D, minuteHandLength, 0xffdddddd);
        // White, so drawHand draws it once without an outline.
        drawHand(secondHandWidth, (secondMillis / 60000D) * (Math.PI * 2D) - Math.PI / 2D, secondHandLength, Color.WHITE);
        handPaint.setColor(Color.BLACK);
        // Marks the centre pivot with a black dot of radius 1 over the hands.
        c.drawCircle(watch.centerX, watch.centerY, 1, handPaint);
        
        // Invalidating from onDraw redraws the clock continuously. Once touched, it finishes
        // instead of asking for another frame.
        if (watch.touched) {
        	watch.finish();
        } else {
        	invalidate();
        }
    }
    
    @Override protected final void onSizeChanged(int new_width, int new_height, int old_width, int old_height) {
        super.onSizeChanged(new_width, new_height, old_width, old_height);
        watch.screenWidth = new_width;
        watch.screenHeight = new_height;
        watch.centerX = new_width >> 1;
        // Height 1920 puts the centre at y 864.
        watch.centerY = (45 * new_height / 100);

        float minside = Math.min(watch.screenWidth, watch.screenHeight);
        textPaint.setTextSize(minside / 15);
        // Using the longer side, the second hand always reaches past the view edge. From a centre
        // at half width and 45% height, the farthest corner is nearer than the longer side.
        secondHandLength = Math.max(watch.screenWidth, watch.screenHeight);
        hourHandLength = minside / 3.5F;
        minuteHandLength = minside / 2.3F;
        handTailLength = minside / 14;
        hourHandWidth = minside / 26;
        minuteHandWidth = minside / 30;
        secondHandWidth = 2F;
        // About the half-width of the eight-character "hh:mm:ss" text at this size.
        float halfWidth = 2.15F * textPaint.getTextSize();
        float margin = minside / GaldatraStorage.toolBarSizeRatio;
        // Portrait leaves two margins below the baseline and landscape one. For 1080x1920 with
        // ratio 9, the margin is 120, so textY is 1680.
        textY = (watch.screenWidth > watch.screenHeight ? watch.screenHeight : watch.screenHeight - margin) - margin;
        // Spans from one text size above the baseline to 0.28 of it below. Text size 72 gives 1608
        // to about 1700.
        timeBox = new RectF(watch.centerX - halfWidth, (textY - textPaint.getTextSize()), watch.centerX + halfWidth , textY + textPaint.getTextSize() * 0.28F);
        cornerRadius = timeBox.width() / 20;
        // bgPaint fills, so this width only serves as the source for the border stroke below.
        bgPaint.setStrokeWidth(minside / 160);
        borderPaint.setStrokeWidth(bgPaint.getStrokeWidth());
    }

}
