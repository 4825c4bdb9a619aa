package com.galdatra.main;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;

final class OptionBarView extends View {
    Paint paint;
    private SelectionDelayHandler repeatHandler;
    IconOptionsDialog parent;
    OptionSelectedListener listener;
    int selectedIndex;
    int width;
    int height;
    private boolean[] enabledFlags;
    int cellSize;
    int scaledCellSize;
    private int state;
    
    OptionBarView(Context context, OptionSelectedListener listener) {
        super(context);
        // A true flag means the slot is shaded and ignores taps. Only the first four entries are
        // read.
        enabledFlags = new boolean[5];
        repeatHandler = new SelectionDelayHandler();
        this.listener = listener;
        state = 0;
        paint = new Paint();
        paint.setStyle(Paint.Style.FILL);
        // Semi-transparent black (alpha 0x99) used to shade disabled slots.
        paint.setColor(-1728053248);
    }

    // Loads a drawable resource rotated by the given angle
    static Bitmap access$000(final OptionBarView optionBarView, final int n, final float n2) {
        final Bitmap decodeResource = BitmapFactory.decodeResource(optionBarView.getResources(), n);
        final Matrix matrix = new Matrix();
        matrix.postRotate(n2);
        return Bitmap.createBitmap(decodeResource, 0, 0, 
                decodeResource.getWidth(), 
                decodeResource.getHeight(), matrix, true);
    }

    static void access$100(final OptionBarView optionBarView) {
        optionBarView.listener.onOptionSelected(optionBarView.selectedIndex);
    }
    
    @Override
    protected final void onDraw(final Canvas canvas) {
        canvas.drawColor(-16777216);
        // After a tap, state 1 paints the clock, and the choice is delivered only 10 ms later, so
        // the clock shows first.
        if (state == 1) {
            GaldatraStorage.drawClock(canvas, width, height, null);
            repeatHandler.scheduleSelection();
        }
        else {
            // n offsets a full cell from its centre, and n4 offsets a scaled one.
            final int n = cellSize / 2;
            final int n2 = width / 2;
            final int n3 = height / 2;
            final int[] array = new int[5];
            final int[] array2 = new int[5];
            int n4 = n;
            if (cellSize != scaledCellSize) {
                n4 = scaledCellSize / 2;
            }
            int n6;
            // Slot j is centred at array[j]/n6 of the bar. Type 1 (3, 8): 1/8, 3/8, 5/8, 7/8.
            // Types 2, 6, 9, 18 (3, 10): 1/10, 3/10, 7/10, 9/10, with iconThird in the middle.
            // Other three-option types (1, 6): 1/6, middle, 5/6. Types 3 and 5 (3, 4): 1/4, 3/4.
            int n5 = n6 = 1;
            if (IconOptionsDialog.optionType != 3 && IconOptionsDialog.optionType != 5) {
                if (IconOptionsDialog.optionType == 1) {
                    n5 = 3;
                    n6 = 8;
                }
                else {
                    if (IconOptionsDialog.optionType == 6 || IconOptionsDialog.optionType == 18 || IconOptionsDialog.optionType == 2 || IconOptionsDialog.optionType == 9) {
                        n5 = 3;
                        n6 = 10;
                    }
                    else {
                        n5 = 1;
                        n6 = 6;
                    }
                    canvas.drawBitmap(parent.iconThird, n2 - n4, n3 - n4, null);
                }
            }
            else {
                n5 = 3;
                n6 = 4;
            }
            if (IconOptionsDialog.rotated) {
                array2[0] = 1;
                array2[1] = n5;
                array2[3] = n6 - n5;
                array2[4] = n6 - 1;
                for (int i = 0; i < 5; ++i) {
                    array[i] = n2 - n;
                    array2[i] = array2[i] * height / n6 - n;
                }
                if (IconOptionsDialog.optionType == 2) {
                    // For type 2, slot 2 (the centred iconThird) gets a position only for its
                    // shade rectangle.
                    array2[2] = height / 2 - n;
                }
            }
            else {
                array[0] = 1;
                array[1] = n5;
                array[3] = n6 - n5;
                array[4] = n6 - 1;
                for (int j = 0; j < 5; ++j) {
                    array[j] = array[j] * width / n6 - n;
                    array2[j] = n3 - n;
                }
                if (IconOptionsDialog.optionType == 2) {
                    array[2] = width / 2 - n;
                }
            }
            if (cellSize != scaledCellSize) {
                // Positions assume full cells, so scaled icons are shifted by half the difference.
                // Cell 64 and scaled 48 give +8.
                final int n7 = (cellSize - scaledCellSize) / 2;
                for (int k = 0; k < 5; ++k) {
                    array[k] += n7;
                    array2[k] += n7;
                }
            }
            if (IconOptionsDialog.optionType == 3 || IconOptionsDialog.optionType == 5) {
                canvas.drawBitmap(parent.iconFirst, array[0], array2[0], 
                        null);
                canvas.drawBitmap(parent.iconSecond, array[1], array2[1], 
                        null);
            }
            else {
                canvas.drawBitmap(parent.iconSecond, array[1], array2[1], 
                        null);
                canvas.drawBitmap(parent.iconFourth, array[3], array2[3], 
                        null);
                if (IconOptionsDialog.optionType == 1 || IconOptionsDialog.optionType == 18 || IconOptionsDialog.optionType == 2 || IconOptionsDialog.optionType == 9 || IconOptionsDialog.optionType == 6) {
                    canvas.drawBitmap(parent.iconFirst, array[0], array2[0], 
                            null);
                    canvas.drawBitmap(parent.iconFifth, array[4], array2[4], 
                            null);
                    // For types 1 and 2, a missing email or phone shades the matching slots.
                    if (IconOptionsDialog.optionType != 6 && IconOptionsDialog.optionType != 18 && IconOptionsDialog.optionType != 9 && IconOptionsDialog.optionType != 11 && (!IconOptionsDialog.hasEmail || !IconOptionsDialog.hasPhone)) {
                        enabledFlags[0] = !IconOptionsDialog.hasEmail;
                        enabledFlags[2] = false;
                        if (IconOptionsDialog.optionType == 2) {
                            enabledFlags[1] = !IconOptionsDialog.hasEmail;
                            enabledFlags[2] = !IconOptionsDialog.hasPhone;
                        }
                        else {
                            enabledFlags[1] = !IconOptionsDialog.hasPhone;
                        }
                    }
                    // Slot 4, the last one, is never shaded.
                    for (int l = 0; l < 4; ++l) {
                        if (enabledFlags[l]) {
                            canvas.drawRect(array[l], array2[l], 
                                    array[l] + cellSize, 
                                    array2[l] + cellSize, paint);
                        }
                    }
                }
            }
        }
    }
    
    @Override
    public final boolean onKeyDown(final int n, final KeyEvent keyEvent) {
        boolean b = true;
        // 4 is KEYCODE_BACK and is reported as -1.
        if (n == 4) {
            listener.onOptionSelected(-1);
        }
        else {
            b = super.onKeyDown(n, keyEvent);
        }
        return b;
    }
    
    @Override
    protected final void onMeasure(final int n, final int n2) {
        // Size is fixed by the dialog, and parent constraints are ignored.
        setMeasuredDimension(width, height);
    }
    
    @Override
    public final boolean onTouchEvent(final MotionEvent motionEvent) {
        boolean b = true;
        switch (motionEvent.getAction()) {
            // Other actions fall through and return the super result. DOWN returns true so that UP
            // is still delivered.
            default: {
                b = super.onTouchEvent(motionEvent);
            }
            case 0: {
                return b;
            }
            case 1: {
                int selectedIndex;
                if (IconOptionsDialog.rotated) {
                    // The bar splits into equal bands: 384 px with 5 options gives 76 px bands.
                    // Taps past the last band clamp to it.
                    selectedIndex = (int)(motionEvent.getY() / (height / IconOptionsDialog.optionCount));
                }
                else {
                    selectedIndex = (int)(motionEvent.getX() / (width / IconOptionsDialog.optionCount));
                }
                if (selectedIndex > IconOptionsDialog.optionCount - 1) {
                    selectedIndex = IconOptionsDialog.optionCount - 1;
                }
                else if (selectedIndex < 0) {
                    selectedIndex = 0;
                }
                // A tap on a shaded slot is consumed without selecting anything.
                if (enabledFlags[selectedIndex]) {
                    break;
                }
                this.selectedIndex = selectedIndex;
                state = 1;
                invalidate();
                return b;
            }
        }
        return b;
    }
}
