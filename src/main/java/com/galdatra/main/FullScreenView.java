package com.galdatra.main;

import android.app.Activity;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.RectF;
import android.view.MotionEvent;
import android.view.View;

/**
 * Shows display.image through the source rectangle imageRect. One finger pans it, two fingers zoom
 * it, and a plain tap returns the tapped point.
 */
final class FullScreenView extends View {
	
	final FullScreenDisplay display;
	
	FullScreenView(FullScreenDisplay d, Context context) {
		super(context);
		display = d;
	}

    /**
     * Fits imageRect into the view, keeping its aspect. When zoomed, the full view height is used
     * and the picture is centred horizontally; otherwise the full width is used and it is centred
     * vertically. Example: view 1080x1920 with rect 400x300 gives h 810 and pc 555, so the
     * destination is 0,555 to 1080,1365.
     */
    private void computeDestRect() {
        float ratio = (float)display.imageRect.width() / (float)display.imageRect.height();
        if (display.zoomed) {
            float width = ratio * display.touchStartY; 
            int pc = (int)((display.touchStartX - width) / 2);
            display.displayRect = new RectF(pc, 0, pc + width, display.touchStartY);
        } else {
            float h = display.touchStartX * display.imageRect.height() / display.imageRect.width();
            int pc = (int)((display.touchStartY - h) / 2);
            display.displayRect = new RectF(0, pc, display.touchStartX, pc + h);
        }
    }

    @Override protected final void onDraw(Canvas canvas) {
        canvas.drawColor(Color.BLACK);
        if (display.image != null) {
            canvas.drawBitmap(display.image, display.imageRect, display.displayRect, null);
        }
    }

    @Override protected final void onSizeChanged(int new_width, int new_height, int old_width, int old_height) {
        super.onSizeChanged(new_width, new_height, old_width, old_height);
        display.touchStartX = new_width;
        display.touchStartY = new_height; 
        float ratio = display.imageWidth / display.imageHeight;
        display.offsetX = display.touchStartX / display.touchStartY;
        // Same as ratio < offsetX, except that a square view (offsetX exactly 1) is never zoomed.
        display.zoomed = ( ( display.offsetX > 1 && ratio < display.offsetX) || ( display.offsetX < 1 && ratio < display.offsetX ));
        // Must follow the zoomed update, because computeDestRect branches on it.
        computeDestRect();
    }
        
    /**
     * Tap result as fractions of the full bitmap, the tap taken within the drawn displayRect.
     * Example: rect left 100, width 400, tap at x 540 in a destination 0 to 1080 wide gives
     * (100 + 200) / image width.
     */
    private void handleTouchRelease(MotionEvent event) {
        display.wasDragged = false;
        if (!display.fitToScreen && !display.animating) {
            // Cancels the long-press timer, so the watch does not open after the result.
            display.gestureState.removeMessages(0);
            display.animating = true;
            display.finishWithResult(Activity.RESULT_OK, (display.imageRect.left + 
                display.imageRect.width() * ((event.getX() - display.displayRect.left) / display.displayRect.width())) / display.image.getWidth(),
                (display.imageRect.top + 
                display.imageRect.height() * ((event.getY() - display.displayRect.top) / display.displayRect.height())) / display.image.getHeight());
        }
        // Runs even when no result was sent, so the next gesture starts with no drag offset.
        display.dragDeltaY = display.dragDeltaX = 0;
    }

    @Override public final boolean onTouchEvent(MotionEvent event) {
        // The mask strips the pointer index, so POINTER_DOWN and POINTER_UP match for any finger.
        int action = event.getAction() & MotionEvent.ACTION_MASK;
        switch (action) {
	        case MotionEvent.ACTION_DOWN:
	            display.scaling = display.wasDragged = false;
	            display.focusX = event.getX();
	            display.focusY = event.getY();
	            display.dragDeltaY = display.dragDeltaX = 0;
	            // Re-arms both the tap result and the long-press launch for this gesture.
	            display.fitToScreen = display.animating = false;
	            display.gestureState.restartTimer();
	            break;
	        case MotionEvent.ACTION_POINTER_DOWN:
	            // A pinch starts only past minPinchDistance. It stores the start distance in
	            // lastX, the start scale in translateX, the midpoint, and the midpoint as
	            // fractions of the view in offsetY and minScale.
	            float pt = GaldatraStorage.getSpacing(event);
	            if (pt > GaldatraStorage.minPinchDistance) {
                    display.wasDragged = true;
                    display.lastX = pt;
                    display.translateX = display.scale;
                    display.pinchCenterX = (event.getX(0) + event.getX(1)) / 2;
                    display.translateY = (event.getY(0) + event.getY(1)) / 2;
                    display.offsetY = display.pinchCenterX / display.touchStartX;
                    display.minScale = display.translateY / display.touchStartY;
	            }
	            break;
	            
	        case MotionEvent.ACTION_MOVE:
                // Any move disables the tap result and the long press, because both check
                // fitToScreen.
                display.fitToScreen = true;
	            if (display.wasDragged) {
                    display.scaling = true;
	            } else if (display.scaling) {
                    break;
	            }
   	            if (display.wasDragged) {
	                float xx = GaldatraStorage.getSpacing(event);
	                if (xx > GaldatraStorage.minPinchDistance) {
	                    // Scale follows old distance over new. Example: lastX 200 and xx 250
	                    // multiply scale by 0.8, so a smaller part of the image is shown.
	                    display.scale *= display.lastX / xx;
                        // Spreading the fingers far enough from the initial size closes the view
                        if (display.scale > 1) {
                            // Closing is possible only if the pinch began at scale exactly 1.
                            // Otherwise scale is capped at 1, and after dropping to 1 or below,
                            // translateX is 0 for the rest of the pinch.
                            if (display.translateX == 1F) {
                                if (display.scale > 1.35F) {
                                	// Leaves the switch without redrawing.
                                	display.finishWithResult(Activity.RESULT_CANCELED, 0, 0);
                                    break;
                                }
                            } else {
                                display.scale = 1F;
                            }
                        } else {
                        	display.translateX = 0;
                        }
               	        // The next move's ratio is taken against this distance.
               	        display.lastX = xx;
               	       	// These are the sizes before resizing.
               	       	float xRemaining = (display.imageRect.width());
               	        float yRemaining = (display.imageRect.height());
               	        float newWidth, newHeight;
                        // One side comes from scale, the other from the view aspect offsetX, so
                        // the rectangle keeps the view's proportions.
                        if (display.zoomed) {
                            newHeight = (display.scale * display.imageHeight);
                            newWidth = newHeight * display.offsetX;
                        } else {
                            newWidth = (display.scale * display.imageWidth);
                            newHeight = newWidth / display.offsetX;
                        } 
                        float tx = ((event.getX(0) + event.getX(1)) / 2);
                        float ty = ((event.getY(0) + event.getY(1)) / 2);
                        // Midpoint motion in view pixels, scaled into image pixels and truncated.
                        // Example: moving 54 px right in a 1080 view with rect width 400 gives
                        // -20.
                        float deltaX = (int)((display.pinchCenterX - tx) * display.imageRect.width() / display.touchStartX);
                        float deltaY = (int)((display.translateY - ty) * display.imageRect.height() / display.touchStartY);
                        display.pinchCenterX = tx;
                        display.translateY = ty;
                        // A rectangle wider than the image shows the full width. Otherwise the
                        // size change is split by the anchor fraction offsetY: width 400 to 320 at
                        // 0.5 moves left by 40. Clamping keeps both edges inside the image without
                        // changing the width.
                        if (newWidth > display.imageWidth) {
                        	display.imageRect.left = 0;
                        	display.imageRect.right = (int)display.imageWidth;
                        } else {
                        	display.imageRect.left += (int)((xRemaining - newWidth) * display.offsetY + deltaX);
                            if (display.imageRect.left < 0) {
                            	display.imageRect.left = 0;
                            	display.imageRect.right = (int)newWidth;
                            } else {
                            	display.imageRect.right = display.imageRect.left + (int)newWidth;
                                if (display.imageRect.right > display.imageWidth) {
                                	display.imageRect.right = display.image.getWidth();
                                	display.imageRect.left = display.imageRect.right - (int)newWidth;
                                }
                            }
                        }
                        // Same as the horizontal case, using minScale as the anchor fraction.
                        if (newHeight > display.imageHeight) {
                        	display.imageRect.top = 0;
                        	display.imageRect.bottom = (int)display.imageHeight;
                        } else {
                        	display.imageRect.top += (int)((yRemaining - newHeight) * display.minScale + deltaY);
                            if (display.imageRect.top < 0) {
                            	display.imageRect.top = 0;
                            	display.imageRect.bottom = (int)newHeight;
                            } else {
                            	display.imageRect.bottom = display.imageRect.top + (int)newHeight;
                                if (display.imageRect.bottom > display.imageHeight) {
                                	display.imageRect.bottom = display.image.getHeight();
                                	display.imageRect.top = display.imageRect.bottom - (int)newHeight;
                                }
                            }
                        }
	                }
	            } else {
                    // Pan delta is previous minus current, converted to image pixels. Example:
                    // dragging 108 px left in a 1080 view with rect width 400 moves the rectangle
                    // 40 right.
                    float x = event.getX();
                    float y = event.getY();
                    display.dragDeltaX = display.focusX - x;
                    display.dragDeltaY = display.focusY - y;
                    int width = display.imageRect.width();
                    int xDiff = (int)((int)display.dragDeltaX * width / display.touchStartX);
                    // After clamping one edge, the other is recomputed, so the width never
                    // changes.
                    if (xDiff < 0) {
                        display.imageRect.left += xDiff;
                        if (display.imageRect.left < 0) {
                        	display.imageRect.left = 0;
                        }
                        display.imageRect.right = width + display.imageRect.left;
                    } else {
                    	display.imageRect.right += xDiff;
                        if (display.imageRect.right > display.imageWidth) {
                        	display.imageRect.right = display.image.getWidth();
                        }
                        display.imageRect.left = display.imageRect.right - width;
                    }
                    int height = display.imageRect.height();
                    int yDiff = (int)((int)display.dragDeltaY * height / display.touchStartY);
                    if (yDiff < 0) {
                        display.imageRect.top += yDiff;
                        if (display.imageRect.top < 0) {
                        	display.imageRect.top = 0;
                        	}
                        display.imageRect.bottom = height + display.imageRect.top;
                    } else {
                    	display.imageRect.bottom += yDiff;
                        if (display.imageRect.bottom > display.imageHeight) {
                        	display.imageRect.bottom = display.image.getHeight();
                        	}
                        display.imageRect.top = display.imageRect.bottom - height;
                    }
                    // Deltas are per event, not from the gesture start.
                    display.focusX = x;   
                    display.focusY = y;   
        	    	}
	            computeDestRect();
	            invalidate();
	            break;
	        case MotionEvent.ACTION_UP:
	        case MotionEvent.ACTION_CANCEL:
	        case MotionEvent.ACTION_OUTSIDE:
                handleTouchRelease(event);
	            break;
                
	        // scaling stays true, so the remaining finger does not pan.
	        case MotionEvent.ACTION_POINTER_UP:
	            display.wasDragged = false;
	            break;
        }
        // Always consumes the event, so later move and up events keep arriving.
        return true;
    }

}
