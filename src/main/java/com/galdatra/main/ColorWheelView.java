/*
 * Draws a two-part color picker. One half is a hue ring around a disc showing the current color
 * with a check icon; the other is a brightness ring around a black disc with a close icon. The
 * halves sit side by side in landscape and stacked in portrait. onDraw relies on onSizeChanged
 * having set the centers, the orientation and the icon bitmaps, while onTouchEvent relies on
 * onDraw having set radius. Releasing inside the hue disc reports the center color, pressing the
 * brightness disc reports (0, -1), and in mode 1 pressing the accent button reports (accentColor,
 * 1).
 */
package com.galdatra.main;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.SweepGradient;
import android.util.FloatMath;
import android.view.MotionEvent;
import android.view.View;

final class ColorWheelView extends View {

	/**
	 * True when the current gesture began inside the hue disc; moves then only update touching,
	 * and only a release inside the disc reports the color.
	 */
	private boolean inCenter;
    /**
     * Whether a disc gesture is still inside the disc; each change triggers a redraw.
     */
    private boolean touching;
    /**
     * Disc radius in pixels, written by onDraw and read by the hit tests in onTouchEvent.
     */
    private int radius;
    private int centerX, centerY;
    private RectF outerRect = new RectF();
    private RectF innerRect = new RectF();
    private Paint huePaint, valuePaint;
    private Paint centerPaint, markerPaint;
    /**
     * Starts and ends with the same gray so the sweep joins at angle 0; the touch code
     * interpolates over these same stops.
     */
    private final int[] hueColors;
    private final int[] valueColors;
    private int bandWidth;
    private int currentColor;
    /**
     * Base color taken from the hue ring; the brightness half adds its offset to these values
     * without changing them.
     */
    private int alpha, red, green, blue, mode;
    private ColorPickListener listener;
    /**
     * Set by ColorPickerDialog before layout and reported by onMeasure; onSizeChanged then
     * replaces them with the actual size.
     */
    int viewWidth, viewHeight;
    int accentColor;
    private boolean landscape;
    private Bitmap checkBitmap, closeBitmap;

    ColorWheelView(Context context, ColorPickListener listener, int initialColor, int mode) {
        super(context);
        this.listener = listener;
        this.mode = mode;
        hueColors = new int[]{
        	-0x777778, // gray
        	0xff00ff00, // green
        	0xff00ffff, // cyan
        	0xff0000ff, // blue
            0xffff00ff, // magenta
            0xffff0000, // red
            0xffffff00, // yellow
            -0x777778, // gray
        };
        valueColors = new int[]{
            0xff000000, // black
            0xffffffff  // white
        };
        // Shaders are centered at 0,0 because onDraw translates the canvas to each ring's center
        // before drawing.
        SweepGradient hueShader = new SweepGradient(0, 0, hueColors, null);
        SweepGradient valueShader = new SweepGradient(0, 0, valueColors, null);
        huePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        huePaint.setShader(hueShader);
        huePaint.setStyle(Paint.Style.STROKE);
        valuePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        valuePaint.setShader(valueShader);
        valuePaint.setStyle(Paint.Style.STROKE);
        centerPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        centerPaint.setColor(initialColor);
        centerPaint.setStrokeWidth(5);
        currentColor = initialColor;
        // Alpha starts fully opaque regardless of the initial color; every hue stop also has full
        // alpha.
        alpha = 0xff;
        red = Color.red(initialColor);
        green = Color.green(initialColor);
        blue = Color.blue(initialColor);
        markerPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        markerPaint.setColor(0xff00ff00);
        markerPaint.setStrokeWidth(5);
    }
    
    /**
     * Linear blend from a to b, rounded to int. Example: lerp(0, 255, 0.75) = 0 + round(191.25) =
     * 191.
     */
    private static int lerp(int a, int b, float t) {
        return a + Math.round(t * (b - a));
    }
    /**
     * Fills an existing RectF and returns it, so onDraw reuses its two rects instead of allocating
     * new ones on each frame.
     */
    private static RectF setRect(RectF rect, float left, float top, float right, float bottom) {
    	rect.left = left;
    	rect.top = top;
    	rect.right = right;;
    	rect.bottom = bottom;
    	return rect;
    }
    /**
     * Draws each half with the canvas origin moved to that ring's center, and records radius for
     * the touch hit tests.
     */
    @Override
    protected final void onDraw(Canvas canvas) {
    	// Fills the whole view with the current center color as the background.
    	canvas.drawColor(centerPaint.getColor());
    	// drawX and drawY become the half-width and half-height of one half. Example: a 900x450
    	// landscape view gives centerX 450 and centerY 225, so drawX is 225 and drawY is 225.
    	int drawX = centerX;
    	int drawY = centerY;
    	if (landscape) {
    		drawX >>= 1;
    	} else {
    		drawY >>= 1;
    	}
    	canvas.translate(drawX, drawY);
    	// Example: drawY 225 gives a ring width of 140.625 and an inset of 70.3125.
    	final float ringWidth = drawY / 1.6f;
        huePaint.setStrokeWidth(ringWidth);
        // the ring is inset by half its stroke width so it stays inside the view;
        // the center disc sits inside the ring
        float hueInset = huePaint.getStrokeWidth() * .5f;
        float valueInset;
        outerRect = setRect(outerRect, -(drawX - hueInset), -(drawY - hueInset), 
        		drawX - hueInset, drawY - hueInset);
        canvas.drawOval(outerRect, huePaint);
        // This equals drawY minus the ring width plus 2, so the disc reaches 2 px under the ring's
        // inner edge. Example: 225 - 140.625 + 2 = 86.375, giving radius 86.
        float innerRadius = (drawY - hueInset) - hueInset + 2;
        radius = (int) innerRadius;
        innerRect = setRect(innerRect, -innerRadius, -innerRadius, innerRadius, innerRadius);
        final int centerColor = centerPaint.getColor();
        // White is drawn first and the current color over it, so a translucent center color shows
        // over white.
        centerPaint.setColor(Color.WHITE);
        canvas.drawOval(innerRect, centerPaint);
        centerPaint.setColor(centerColor);
        canvas.drawOval(innerRect, centerPaint);
    	// Offset used for both x and y to center the square check icon on the origin.
    	int iconY = -(checkBitmap.getWidth() / 2);
        canvas.drawBitmap(checkBitmap, iconY, iconY, null);
    	// Moves the origin to the second half's center: (3w/4, h/2) in landscape or (w/2, 3h/4) in
    	// portrait, matching the touch math.
    	if (landscape) {
    		canvas.translate(centerX, 0);
    	} else {
        	canvas.translate(0, centerY);
    	}
        valuePaint.setStrokeWidth(ringWidth);
        // Uses the same stroke as the hue ring, so both rings have the same geometry and the disc
        // reuses innerRect.
        valueInset = valuePaint.getStrokeWidth() * .5f;
        outerRect = setRect(outerRect, -(drawX - valueInset), -(drawY - valueInset), 
        		drawX - valueInset, drawY - valueInset);
        canvas.drawOval(outerRect, valuePaint);
        // The black disc and the close icon reuse innerRect and iconY from the hue half.
        centerPaint.setColor(Color.BLACK);
        canvas.drawOval(innerRect, centerPaint);
    	canvas.drawBitmap(closeBitmap, iconY, iconY, null);
    	// mode 1 adds an extra accept button in the accent color
    	if (mode == 1) {
    		// Moves the origin to the accent button's spot between the halves: (w/2, h) in
    		// landscape and (0, h/2) in portrait. Only the part of the circle inside the view
    		// shows.
    		if (landscape) {
        		canvas.translate(-drawX, drawY);
    		} else {
    			canvas.translate(-drawX, -drawY);
    		}
    		centerPaint.setColor(accentColor);
    		// The button's size comes from the check icon; the touch radius is unchanged.
    		int checkHeight = checkBitmap.getHeight();
            canvas.drawCircle(0, 0, checkHeight * 1.2f, centerPaint);
            iconY = 0;
        	int iconX = 0;
    		// Places the icon inside the visible half of the circle: above the bottom edge in
    		// landscape, right of the left edge in portrait.
    		if (landscape) {
    			iconY = -checkHeight;
    			iconX = -(checkHeight >> 1);
    		} else {
    			iconY = -(checkHeight >> 1);
    		}
            canvas.drawBitmap(checkBitmap, iconX, iconY, null);
    	}
    	// Restores the center color, which the touch code reads as the picked color.
    	centerPaint.setColor(centerColor);
    }
    /**
     * Ignores the parent's measure specs and asks for the size that the dialog set.
     */
    @Override
    protected final void onMeasure(int w, int h) {
    	setMeasuredDimension(viewWidth, viewHeight);
    }
    @Override
    protected final void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        viewWidth = w;
        viewHeight = h;
        // These are full-view centers; onDraw halves one of them to get each half's center.
        centerX = w >> 1;
        centerY = h >> 1;
    	landscape = w > h ? true : false;
        huePaint.setStrokeWidth(w - radius);
        valuePaint.setStrokeWidth((h - bandWidth) / 3);
        
        // Icons are one twelfth of the long side, for example 75 px for a 900 px wide landscape
        // view. Both icons are decoded and rescaled on every size change.
        final int iconSize = (landscape ? w : h) / 12;
        final Resources res = getResources();
		checkBitmap = BitmapFactory.decodeResource(res, R.drawable.icon_check_transp);
		checkBitmap = Bitmap.createScaledBitmap(checkBitmap, iconSize, iconSize, true);
    	closeBitmap = BitmapFactory.decodeResource(res, R.drawable.icon_close_transp);
    	closeBitmap = Bitmap.createScaledBitmap(closeBitmap, iconSize, iconSize, true);
    }
    
    @Override
    public final boolean onTouchEvent(MotionEvent event) {
    	float x = event.getX();
    	float y = event.getY();
    	// The accent button is tested first, on down only. It is a circle of radius 1.2 times the
    	// check height around (centerX, viewHeight) in landscape and (0, centerY) in portrait.
    	if (event.getAction() == MotionEvent.ACTION_DOWN && mode == 1) {
        	if (FloatMath.sqrt(landscape ? (x - centerX) * (x - centerX) + (y - viewHeight) * (y - viewHeight)
        			: (y - centerY) * (y - centerY) + x * x) < checkBitmap.getHeight() * 1.2) {
        		listener.onColorPicked(accentColor, 1);
        		return true;
        	}
    	}
    	// Offsets from the brightness disc's center, which matches onDraw's second translate.
    	float valueDeltaX;
    	float valueDeltaY;
        if (landscape) {
        	valueDeltaX = x - viewWidth * .75f;
        	valueDeltaY = y - centerY;
        } else {
        	valueDeltaX = x - centerX;
        	valueDeltaY = y - viewHeight * .75f;
        }
        // Points up to and including the midline belong to the hue half.
        if (landscape ? !(x > centerX) : !(y > centerY)) {
            // hue wheel half
            float deltaX;
            float deltaY;
            if (landscape) {
                // The hue disc's center is (w/4, h/2) in landscape and (w/2, h/4) in portrait.
                deltaX = x - viewWidth * .25f;
                deltaY = y - centerY;
            } else {
                deltaX = x - centerX;
                deltaY = y - viewHeight * .25f;
            }
            // Uses the radius from the most recent draw.
            boolean insideDisc = FloatMath.sqrt(deltaX * deltaX + deltaY * deltaY) <= radius;
            switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // The press decides for the whole gesture whether it is a disc tap or a ring drag.
                // A press outside the disc falls through and sets the hue at once.
                inCenter = insideDisc;
                if (insideDisc) {
                    touching = true;
                    invalidate();
                    return true;
                }
                break;
            // Reports only when both the press and the release were inside the disc; a drag that
            // ends on the ring leaves the color as it is.
            case MotionEvent.ACTION_UP:
                if (inCenter) {
                    if (insideDisc) {
                        listener.onColorPicked(centerPaint.getColor(), mode);
                        return true;
                    }
                    inCenter = false;
                    invalidate();
                }
                return true;
            // Moves continue below; any other action is consumed without a change.
            case MotionEvent.ACTION_MOVE:
                break;
            default:
                return true;
            }
            // During a disc gesture, moves only track whether the finger is still inside the disc.
            if (inCenter) {
                if (touching != insideDisc) {
                    touching = insideDisc;
                    invalidate();
                }
            } else {
                // to get range 0-1, divide by double pi
                float angle = (float)(Math.atan2(deltaY, deltaX) / (Math.PI * 2));
                // atan2 returns -0.5 to 0.5 turns, and negatives wrap into 0 to 1. With screen y
                // growing downward this runs clockwise from the positive x axis, as SweepGradient
                // does.
                if (angle < 0) {
                    angle += 1;
                }
                // Example: angle 0.25 gives position 1.75, so 75% from green to cyan: (0, 255, 191).
                float position = angle * (hueColors.length - 1);
                // The guards keep index + 1 within the 8 stops; a tiny negative angle plus 1 can
                // round to exactly 1.
                if (angle <= 0) {
                    currentColor = hueColors[0];
                } else if (angle >= 1) {
                    currentColor = hueColors[hueColors.length - 1];
                } else {
                    // Example: angle 0.5 gives position 3.5, halfway from blue to magenta, which
                    // is (128, 0, 255).
                    int index = (int)position;
                    position -= index;
                    int a = lerp(Color.alpha(hueColors[index]), Color.alpha(hueColors[index + 1]), position);
                    int r = lerp(Color.red(hueColors[index]), Color.red(hueColors[index + 1]), position);
                    int g = lerp(Color.green(hueColors[index]), Color.green(hueColors[index + 1]), position);
                    int b = lerp(Color.blue(hueColors[index]), Color.blue(hueColors[index + 1]), position);
                    // Stores the hue as the base for the brightness half.
                    alpha = a;
                    red = r;
                    green = g;
                    blue = b;
                    currentColor = Color.argb(a, r, g, b);
                }
                centerPaint.setColor(currentColor);
                invalidate();
            }
        } else if (event.getAction() == MotionEvent.ACTION_DOWN &&
        		FloatMath.sqrt(valueDeltaX * valueDeltaX + valueDeltaY * valueDeltaY) <= radius) {
            // A press on the brightness disc reports color 0 with mode -1 and changes nothing
            // else.
            listener.onColorPicked(0, -1);
        } else {
            // brightness wheel half
       		float angle = (float)(Math.atan2(valueDeltaY, valueDeltaX) / (Math.PI * 2));
            // Same angle wrap as the hue ring, then mapped to an offset from -255 to +255 applied
            // to each channel.
            if (angle < 0) {
                angle += 1;
            }
            float t = angle * 2 - 1; // -1 to 1
            // Example: angle 0.75 gives t 0.5 and offset 127.5, so a base of (0, 255, 191) becomes
            // (127, 255, 255) after clamping.
            float offset = t * 255;
            int redTemp, greenTemp, blueTemp;
            redTemp = (int)(red + offset);
            greenTemp = (int)(green + offset);
            blueTemp = (int)(blue + offset);
            // Each channel is clamped to 0..255 so that the packed color stays valid.
            if (redTemp > 255) {
                redTemp = 255;
            } else if (redTemp < 0) {
                redTemp = 0;
            }
            if (greenTemp > 255) {
                greenTemp = 255;
            } else if (greenTemp < 0) {
                greenTemp = 0;
            }
            if (blueTemp > 255) {
                blueTemp = 255;
            } else if (blueTemp < 0) {
                blueTemp = 0;
            }
            // The result lives only in centerPaint. red, green and blue keep the hue, so
            // brightness touches do not accumulate.
            centerPaint.setColor(Color.argb(alpha, redTemp, greenTemp, blueTemp));
            invalidate();
        }
        // Every event that reaches this point is consumed.
        return true;
    }
}
