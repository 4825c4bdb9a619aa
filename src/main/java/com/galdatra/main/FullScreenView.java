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
     * Fits imageRect into the view, keeping its aspect. With fillsHeight, the full view height is
     * used and the picture is centred horizontally; otherwise the full width is used and it is
     * centred vertically. Example: view 1080x1920 with rect 400x300 gives h 810 and offset 555, so
     * the destination is 0,555 to 1080,1365.
     */
    private void computeDestRect() {
        float ratio = (float)display.imageRect.width() / (float)display.imageRect.height();
        if (display.fillsHeight) {
            float width = ratio * display.viewHeight; 
            int offset = (int)((display.viewWidth - width) / 2);
            display.displayRect = new RectF(offset, 0, offset + width, display.viewHeight);
        } else {
            float h = display.viewWidth * display.imageRect.height() / display.imageRect.width();
            int offset = (int)((display.viewHeight - h) / 2);
            display.displayRect = new RectF(0, offset, display.viewWidth, offset + h);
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
        display.viewWidth = new_width;
        display.viewHeight = new_height; 
        float ratio = display.imageWidth / display.imageHeight;
        display.viewAspect = display.viewWidth / display.viewHeight;
        // Same as ratio < viewAspect, except that a square view (viewAspect 1) never fills the height.
        display.fillsHeight = ( ( display.viewAspect > 1 && ratio < display.viewAspect) || ( display.viewAspect < 1 && ratio < display.viewAspect ));
        // Must follow the fillsHeight update, because computeDestRect branches on it.
        computeDestRect();
    }
        
    /**
     * Tap result as fractions of the full bitmap, the tap taken within the drawn displayRect.
     * Example: rect left 100, width 400, tap at x 540 in a destination 0 to 1080 wide gives
     * (100 + 200) / image width.
     */
    private void handleTouchRelease(MotionEvent event) {
        display.pinching = false;
        if (!display.moved && !display.gestureHandled) {
            // Cancels the long-press timer, so the watch does not open after the result.
            display.longPressTimer.removeMessages(0);
            display.gestureHandled = true;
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
	            display.scaling = display.pinching = false;
	            display.lastTouchX = event.getX();
	            display.lastTouchY = event.getY();
	            display.dragDeltaY = display.dragDeltaX = 0;
	            // Re-arms both the tap result and the long-press launch for this gesture.
	            display.moved = display.gestureHandled = false;
	            display.longPressTimer.restartTimer();
	            break;
	        case MotionEvent.ACTION_POINTER_DOWN:
	            // A pinch starts only past minPinchDistance. It stores the start distance in
	            // pinchDistance, the start scale in pinchStartScale, the midpoint, and the midpoint
	            // as fractions of the view in pinchFractionX and pinchFractionY.
	            float startDistance = GaldatraStorage.getSpacing(event);
	            if (startDistance > GaldatraStorage.minPinchDistance) {
                    display.pinching = true;
                    display.pinchDistance = startDistance;
                    display.pinchStartScale = display.scale;
                    display.pinchCenterX = (event.getX(0) + event.getX(1)) / 2;
                    display.pinchCenterY = (event.getY(0) + event.getY(1)) / 2;
                    display.pinchFractionX = display.pinchCenterX / display.viewWidth;
                    display.pinchFractionY = display.pinchCenterY / display.viewHeight;
	            }
	            break;
	            
	        case MotionEvent.ACTION_MOVE:
                // Any move disables the tap result and the long press, because both check
                // moved.
                display.moved = true;
	            if (display.pinching) {
                    display.scaling = true;
	            } else if (display.scaling) {
                    break;
	            }
   	            if (display.pinching) {
	                float distance = GaldatraStorage.getSpacing(event);
	                if (distance > GaldatraStorage.minPinchDistance) {
	                    // Scale follows old distance over new. Example: pinchDistance 200 and
	                    // distance 250 multiply scale by 0.8, so a smaller part of the image is shown.
	                    display.scale *= display.pinchDistance / distance;
                        // Spreading the fingers far enough from the initial size closes the view
                        if (display.scale > 1) {
                            // Closing is possible only if the pinch began at scale exactly 1.
                            // Otherwise scale is capped at 1, and after dropping to 1 or below,
                            // pinchStartScale is 0 for the rest of the pinch.
                            if (display.pinchStartScale == 1F) {
                                if (display.scale > 1.35F) {
                                	// Leaves the switch without redrawing.
                                	display.finishWithResult(Activity.RESULT_CANCELED, 0, 0);
                                    break;
                                }
                            } else {
                                display.scale = 1F;
                            }
                        } else {
                        	display.pinchStartScale = 0;
                        }
               	        // The next move's ratio is taken against this distance.
               	        display.pinchDistance = distance;
               	       	// These are the sizes before resizing.
               	       	float oldWidth = (display.imageRect.width());
               	        float oldHeight = (display.imageRect.height());
               	        float newWidth, newHeight;
                        // One side comes from scale, the other from the view aspect (viewAspect), so
                        // the rectangle keeps the view's proportions.
                        if (display.fillsHeight) {
                            newHeight = (display.scale * display.imageHeight);
                            newWidth = newHeight * display.viewAspect;
                        } else {
                            newWidth = (display.scale * display.imageWidth);
                            newHeight = newWidth / display.viewAspect;
                        } 
                        float midX = ((event.getX(0) + event.getX(1)) / 2);
                        float midY = ((event.getY(0) + event.getY(1)) / 2);
                        // Midpoint motion in view pixels, scaled into image pixels and truncated.
                        // Example: moving 54 px right in a 1080 view with rect width 400 gives
                        // -20.
                        float deltaX = (int)((display.pinchCenterX - midX) * display.imageRect.width() / display.viewWidth);
                        float deltaY = (int)((display.pinchCenterY - midY) * display.imageRect.height() / display.viewHeight);
                        display.pinchCenterX = midX;
                        display.pinchCenterY = midY;
                        // A rectangle wider than the image shows the full width. Otherwise the
                        // size change is split by the anchor fraction pinchFractionX: width 400 to
                        // 320 at 0.5 moves left by 40. Clamping keeps both edges inside the image
                        // without changing the width.
                        if (newWidth > display.imageWidth) {
                        	display.imageRect.left = 0;
                        	display.imageRect.right = (int)display.imageWidth;
                        } else {
                        	display.imageRect.left += (int)((oldWidth - newWidth) * display.pinchFractionX + deltaX);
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
                        // Same as the horizontal case, using pinchFractionY as the anchor fraction.
                        if (newHeight > display.imageHeight) {
                        	display.imageRect.top = 0;
                        	display.imageRect.bottom = (int)display.imageHeight;
                        } else {
                        	display.imageRect.top += (int)((oldHeight - newHeight) * display.pinchFractionY + deltaY);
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
                    display.dragDeltaX = display.lastTouchX - x;
                    display.dragDeltaY = display.lastTouchY - y;
                    int width = display.imageRect.width();
                    int xDiff = (int)((int)display.dragDeltaX * width / display.viewWidth);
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
                    int yDiff = (int)((int)display.dragDeltaY * height / display.viewHeight);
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
                    display.lastTouchX = x;   
                    display.lastTouchY = y;   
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
	            display.pinching = false;
	            break;
        }
        // Always consumes the event, so later move and up events keep arriving.
        return true;
    }

}
