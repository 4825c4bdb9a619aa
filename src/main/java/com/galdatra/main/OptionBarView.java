/*
 * Draws the dialog's option bar and turns a tap into a selection. onDraw places up to five icons
 * from the parent dialog along the bar at fractions chosen by IconOptionsDialog.optionType, and
 * shades slots whose action lacks a phone or email. On touch release the slot under the finger is
 * stored and state switches to 1; the next draw shows a clock and schedules SelectionDelayHandler,
 * which calls deliverSelection to pass the index to the listener. The Back key reports -1 at once.
 */
package com.galdatra.main;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;

final class OptionBarView extends View {
    Paint paint;
    private SelectionDelayHandler selectionHandler;
    IconOptionsDialog parent;
    OptionSelectedListener listener;
    int selectedIndex;
    int width;
    int height;
    /**
     * Set only in onDraw and read in onTouchEvent to ignore taps on shaded slots; values persist
     * between draws.
     */
    private boolean[] shadedSlots;
    /**
     * cellSize is the full icon cell set by the dialog; scaledCellSize is the size actually drawn
     * and is never larger.
     */
    int cellSize;
    int scaledCellSize;
    /**
     * 0 shows the icons; 1 after an accepted tap, drawing the clock until the selection is
     * delivered.
     */
    private int state;
    
    OptionBarView(Context context, OptionSelectedListener listener) {
        super(context);
        shadedSlots = new boolean[5];
        selectionHandler = new SelectionDelayHandler();
        this.listener = listener;
        state = 0;
        paint = new Paint();
        paint.setStyle(Paint.Style.FILL);
        // Fill used to cover unavailable slots.
        paint.setColor(-1728053248);
    }

    // Loads a drawable resource rotated by the given angle
    static Bitmap loadRotatedIcon(final OptionBarView optionBarView, final int resId, final float angle) {
        final Bitmap icon = BitmapFactory.decodeResource(optionBarView.getResources(), resId);
        final Matrix matrix = new Matrix();
        matrix.postRotate(angle);
        return Bitmap.createBitmap(icon, 0, 0, 
                icon.getWidth(), 
                icon.getHeight(), matrix, true);
    }

    /**
     * Static entry used by SelectionDelayHandler; reads the selectedIndex stored by onTouchEvent.
     */
    static void deliverSelection(final OptionBarView optionBarView) {
        optionBarView.listener.onOptionSelected(optionBarView.selectedIndex);
    }
    
    @Override
    protected final void onDraw(final Canvas canvas) {
        canvas.drawColor(Color.BLACK);
        if (state == 1) {
            GaldatraStorage.drawClock(canvas, width, height, null);
            // Each state 1 draw re-arms the handler, whose removeMessages keeps only one delivery
            // pending.
            selectionHandler.scheduleSelection();
        }
        else {
            // halfCell offsets a full cell from its centre, and halfScaled offsets a scaled one.
            final int halfCell = cellSize / 2;
            final int centerX = width / 2;
            final int centerY = height / 2;
            final int[] slotX = new int[5];
            final int[] slotY = new int[5];
            int halfScaled = halfCell;
            if (cellSize != scaledCellSize) {
                halfScaled = scaledCellSize / 2;
            }
            int divisions;
            // Slot j is centred at slotX[j]/divisions of the bar. Type 1 (3, 8): 1/8, 3/8, 5/8, 7/8.
            // Types 2, 6, 9, 18 (3, 10): 1/10, 3/10, 7/10, 9/10, with iconThird in the middle.
            // Other three-option types (1, 6): 1/6, middle, 5/6. Types 3 and 5 (3, 4): 1/4, 3/4.
            int secondSlot = divisions = 1;
            if (IconOptionsDialog.optionType != 3 && IconOptionsDialog.optionType != 5) {
                if (IconOptionsDialog.optionType == 1) {
                    secondSlot = 3;
                    divisions = 8;
                }
                else {
                    if (IconOptionsDialog.optionType == 6 || IconOptionsDialog.optionType == 18 || IconOptionsDialog.optionType == 2 || IconOptionsDialog.optionType == 9) {
                        secondSlot = 3;
                        divisions = 10;
                    }
                    else {
                        secondSlot = 1;
                        divisions = 6;
                    }
                    // Drawn with halfScaled, which centres it the same way halfCell plus the shift
                    // below centres the other slots.
                    canvas.drawBitmap(parent.iconThird, centerX - halfScaled, centerY - halfScaled, null);
                }
            }
            else {
                // Example: type 3 with cellSize 80 has width 2 * 80 + 20 = 180, so slot 0 sits at
                // 180 / 4 - 40 = 5 and slot 1 at 3 * 180 / 4 - 40 = 95.
                secondSlot = 3;
                divisions = 4;
            }
            // Vertical bars keep every slot on the centre column and spread the fractions over the
            // height instead.
            if (IconOptionsDialog.rotated) {
                slotY[0] = 1;
                slotY[1] = secondSlot;
                slotY[3] = divisions - secondSlot;
                slotY[4] = divisions - 1;
                for (int i = 0; i < 5; ++i) {
                    slotX[i] = centerX - halfCell;
                    slotY[i] = slotY[i] * height / divisions - halfCell;
                }
                if (IconOptionsDialog.optionType == 2) {
                    slotY[2] = height / 2 - halfCell;
                }
            }
            else {
                slotX[0] = 1;
                slotX[1] = secondSlot;
                slotX[3] = divisions - secondSlot;
                slotX[4] = divisions - 1;
                for (int j = 0; j < 5; ++j) {
                    slotX[j] = slotX[j] * width / divisions - halfCell;
                    slotY[j] = centerY - halfCell;
                }
                // Type 2 also gives slot 2 a real position, because its middle email slot can be
                // shaded.
                if (IconOptionsDialog.optionType == 2) {
                    slotX[2] = width / 2 - halfCell;
                }
            }
            if (cellSize != scaledCellSize) {
                // Example: cellSize 96 and scaledCellSize 72 shift each slot by 12 so the smaller
                // icon stays centred in its cell.
                final int shift = (cellSize - scaledCellSize) / 2;
                for (int k = 0; k < 5; ++k) {
                    slotX[k] += shift;
                    slotY[k] += shift;
                }
            }
            // Types 3 and 5 have only two slots, at the first two positions.
            if (IconOptionsDialog.optionType == 3 || IconOptionsDialog.optionType == 5) {
                canvas.drawBitmap(parent.iconFirst, slotX[0], slotY[0], 
                        null);
                canvas.drawBitmap(parent.iconSecond, slotX[1], slotY[1], 
                        null);
            }
            else {
                canvas.drawBitmap(parent.iconSecond, slotX[1], slotY[1], 
                        null);
                canvas.drawBitmap(parent.iconFourth, slotX[3], slotY[3], 
                        null);
                if (IconOptionsDialog.optionType == 1 || IconOptionsDialog.optionType == 18 || IconOptionsDialog.optionType == 2 || IconOptionsDialog.optionType == 9 || IconOptionsDialog.optionType == 6) {
                    canvas.drawBitmap(parent.iconFirst, slotX[0], slotY[0], 
                            null);
                    canvas.drawBitmap(parent.iconFifth, slotX[4], slotY[4], 
                            null);
                    // Type 1 shades slot 0 without a phone and slot 1 without an email; type 2
                    // shades slots 0 and 1 without a phone and slot 2 without an email.
                    if (IconOptionsDialog.optionType != 6 && IconOptionsDialog.optionType != 18 && IconOptionsDialog.optionType != 9 && IconOptionsDialog.optionType != 11 && (!IconOptionsDialog.hasPhone || !IconOptionsDialog.hasEmail)) {
                        shadedSlots[0] = !IconOptionsDialog.hasPhone;
                        shadedSlots[2] = false;
                        if (IconOptionsDialog.optionType == 2) {
                            shadedSlots[1] = !IconOptionsDialog.hasPhone;
                            shadedSlots[2] = !IconOptionsDialog.hasEmail;
                        }
                        else {
                            shadedSlots[1] = !IconOptionsDialog.hasEmail;
                        }
                    }
                    // Slot 4 is never shaded, and each shade covers a full cellSize square from
                    // the slot's position.
                    for (int l = 0; l < 4; ++l) {
                        if (shadedSlots[l]) {
                            canvas.drawRect(slotX[l], slotY[l], 
                                    slotX[l] + cellSize, 
                                    slotY[l] + cellSize, paint);
                        }
                    }
                }
            }
        }
    }
    
    @Override
    public final boolean onKeyDown(final int keyCode, final KeyEvent keyEvent) {
        boolean handled = true;
        // KEYCODE_BACK is reported as -1.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            listener.onOptionSelected(-1);
        }
        else {
            handled = super.onKeyDown(keyCode, keyEvent);
        }
        return handled;
    }
    
    @Override
    protected final void onMeasure(final int widthMeasureSpec, final int heightMeasureSpec) {
        // The size comes from the width and height fields the dialog sets, ignoring the parent's
        // measure specs.
        setMeasuredDimension(width, height);
    }
    
    @Override
    public final boolean onTouchEvent(final MotionEvent motionEvent) {
        boolean result = true;
        // Other actions fall through to return the superclass result; ACTION_DOWN returns true so
        // the release event is still delivered to this view.
        switch (motionEvent.getAction()) {
            default: {
                result = super.onTouchEvent(motionEvent);
            }
            case MotionEvent.ACTION_DOWN: {
                return result;
            }
            case MotionEvent.ACTION_UP: {
                int slot;
                if (IconOptionsDialog.rotated) {
                    // Example: width 180 with two options gives 90-px bands, so a release at x 120
                    // maps to slot 1; touches beyond either end clamp to the first or last slot.
                    slot = (int)(motionEvent.getY() / (height / IconOptionsDialog.optionCount));
                }
                else {
                    slot = (int)(motionEvent.getX() / (width / IconOptionsDialog.optionCount));
                }
                if (slot > IconOptionsDialog.optionCount - 1) {
                    slot = IconOptionsDialog.optionCount - 1;
                }
                else if (slot < 0) {
                    slot = 0;
                }
                // A tap on a shaded slot is ignored but still reported as handled.
                if (shadedSlots[slot]) {
                    break;
                }
                this.selectedIndex = slot;
                // Switching state makes the next onDraw show the clock and schedule delivery,
                // rather than calling the listener from the touch handler.
                state = 1;
                invalidate();
                return result;
            }
        }
        return result;
    }
}
