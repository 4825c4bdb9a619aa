package com.galdatra.main;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.RectF;
import android.view.MotionEvent;
import android.view.View;

/**
 * A custom view that routes touches by activity mode. Mode 0 draws strokes, 1 selects text items,
 * 2 moves and scales images, 3 moves and resizes labels, and 4 steps a list. The toolbar is split
 * into six slots and can be swiped between pages.
 */
public final class DocumentView extends View {
    private float swipeStart;
    private float dragDx;
    private float dragDy;
    private float totalMoveX;
    private float totalMoveY;
    private float toolbarDownX;
    private float toolbarDownY;
    private float lastScrollOffset;
    float pendingAction;
    private float dragVelocityX;
    private float dragVelocityY;
    private float scrollOffset;
    private float labelScrollOffset;
    public float lastX;
    private boolean labelGrabbed;
    private boolean scrollEnabled;
    private boolean labelMoved;
    private boolean moved;
    boolean swipeArmed;
    private int activeSlot;
    private long lastMoveTime;
    private long previousMoveTime;
    public float lastY;
    float touchX;
    float touchY;
    Bitmap backBuffer;
    private Canvas cacheCanvas;
    private Canvas bufferCanvas;
    private boolean touchInCanvas;
    private boolean pageSwitched;
    private int selectionCurrent;
    int toolbarSlot;
    final Galdatra activity;
    private RectF initialBounds = new RectF();
    int buttonState;
    private int cacheHeight;
    int rangeEnd;
    int rangeStart;
    private int selectionAnchor;
    private int savedIndex;
    Bitmap backBitmap;
    private Canvas backCanvas;
    private Path strokePath;
    boolean landscape;
    private PointF touchPoint;
    int activeGroup;
    private float delta;
    boolean dragEnabled;
    public ToolItem[] toolItems;

    @Override
    public final boolean onTouchEvent(MotionEvent event) {
        float x = event.getX();
        float y = event.getY();
        // Masking drops the pointer index, so POINTER_DOWN and POINTER_UP match for any finger.
        switch (event.getAction() & MotionEvent.ACTION_MASK) {
            case MotionEvent.ACTION_DOWN:
                {
                    moved = false;
                    this.activity.wasMultiTouch = false;
                    this.activity.tapConsumed = false;
                    pageSwitched = false;
                    this.touchX = x;
                    this.touchY = y;
                    if (isInToolbar(x, y)) {
                        delta = 0.0F;
                        // touchInCanvas false sends the following moves to the toolbar swipe
                        // branch.
                        touchInCanvas = false;
                        toolbarDownX = x;
                        toolbarDownY = y;
                        // the toolbar is divided into six slots
                        this.toolbarSlot = (int) (landscape ? 6.0F * y / this.activity.viewHeight : 6.0F * x / this.activity.viewWidth);
                        int slot = this.toolbarSlot;
                        // On a toolbar touch, only some slots act on ACTION_DOWN. In mode 2 and
                        // mode 4 that is slot 4 only.
                        if (this.activity.mode == 2) {
                            if (slot == 4) {
                                onToolbarButton(slot);
                            }
                            break;
                        }
                        if (this.activity.mode == 0) {
                            // In mode 0 only toolbar page 0 reacts. Every slot except 1 refreshes
                            // the drawing. Slots 0 and 2 stop there, while 1 and 3 upward are
                            // handled as buttons.
                            if (this.activity.pageIndices[this.activity.mode] == 0) {
                                if (slot != 1) {
                                    refreshDrawing();
                                }
                                if (slot != 1 && slot < 3) {
                                    break;
                                }
                                onToolbarButton(slot);
                            }
                            break;
                        }
                        // Slots 2 and 3 on page 1 of mode 1 set buttonState 2 and record the slot
                        // in pendingAction. They schedule with 1 rather than the 500 used to arm
                        // long presses.
                        if (this.activity.mode == 1 && this.activity.pageIndices[this.activity.mode] == 1 && (slot == 2 || slot == 3)) {
                            buttonState = 2;
                            pendingAction = slot;
                            UiHandler.schedule(this.activity.handler, 1L);
                            break;
                        }
                        if (this.activity.mode == 4 && slot == 4) {
                            onToolbarButton(slot);
                        }
                        break;
                    }
                    touchInCanvas = true;
                    // Both timestamps start at the down time. The move handler keeps the two
                    // latest move times for modes 2 to 4.
                    lastMoveTime = previousMoveTime = System.currentTimeMillis();
                    if (this.activity.mode == 0) {
                        // A popup only counts as hit while it is shown and no item is being
                        // edited.
                        boolean onPopup = this.activity.popupRect.contains((int) x, (int) y)
                                && this.activity.shownRect == this.activity.popupRect
                                && this.activity.editingIndex == -1;
                        // Drawing starts unless the touch lands on the popup, or on the menu while
                        // the menu is shown or pending.
                        if (!onPopup && (!this.activity.menuRect.contains((int) x, (int) y)
                                || this.activity.menuRect != this.activity.shownRect && this.activity.menuRect != this.activity.pendingRect)) {
                            this.activity.gestureMoved = false;
                            this.strokePath.reset();
                            this.strokePath.moveTo(x, y);
                            // The previous stroke is kept so that a following second finger can
                            // bring it back.
                            this.activity.previousStroke = this.activity.currentStroke;
                            this.activity.currentStroke = new Stroke(null, this.activity.brush);
                            addStrokePoint(x, y);
                            if (touchInCanvas) {
                                this.activity.longPressEdit = true;
                                this.activity.longPressPending = true;
                                this.activity.longPressMenu = false;
                                // The long-press timer is only armed while nothing is being
                                // edited.
                                if (this.activity.editingIndex == -1) {
                                    UiHandler.schedule(this.activity.handler, 500L);
                                }
                            }
                            invalidate();
                            break;
                        }
                        // On the popup or menu, a long press is armed with pendingAction -2
                        // instead, unless the menu is open. touchInCanvas is cleared, so moves go
                        // to the toolbar swipe branch.
                        if (!this.activity.menuOpen && !onPopup) {
                            this.activity.longPressPending = true;
                            this.activity.longPressEdit = false;
                            this.activity.longPressMenu = false;
                            pendingAction = -2.0F;
                            UiHandler.schedule(this.activity.handler, 500L);
                        }
                        touchInCanvas = false;
                        break;
                    }
                    if (this.activity.mode == 1) {
                        this.activity.pressedIndex = findItemAt(x, y);
                        this.activity.gestureMoved = false;
                        this.activity.longPressEdit = true;
                        this.activity.longPressPending = true;
                        this.activity.longPressMenu = false;
                        if (this.activity.editingIndex == -1) {
                            UiHandler.schedule(this.activity.handler, 500L);
                        }
                        break;
                    }
                    if (this.activity.mode == 2) {
                        boolean editable = canEditImages();
                        this.activity.imageEditing = editable;
                        if (editable) {
                            if (GaldatraStorage.images == null) {
                                loadImages();
                            }
                            dragEnabled = false;
                            this.activity.gestureMoved = false;
                            this.activity.previousSelection = this.activity.selectedIndex;
                            int hit = findImageAt(x, y);
                            this.activity.hitIndex = hit;
                            // A touch on the already selected image drags it at once. Any other
                            // touch clears the selection and arms a long press. Empty space can
                            // also pan.
                            if (hit != -1 && this.activity.selectedIndex == hit) {
                                dragEnabled = true;
                            } else if (hit == -1 || this.activity.selectedIndex != hit) {
                                this.activity.selectedIndex = -1;
                                this.activity.longPressEdit = true;
                                this.activity.longPressPending = true;
                                this.activity.longPressMenu = false;
                                UiHandler.schedule(this.activity.handler, 500L);
                                if (hit == -1) {
                                    dragEnabled = true;
                                }
                            }
                            this.lastX = x;
                            this.lastY = y;
                            dragVelocityY = 0.0F;
                            dragVelocityX = 0.0F;
                            dragDy = 0.0F;
                            dragDx = 0.0F;
                            // selectedScale comes from the selected image's own scale, or from the
                            // global zoom when nothing valid is selected.
                            this.activity.selectedScale = isValidImageIndex(this.activity.selectedIndex)
                                    ? ((ImageItem) GaldatraStorage.images.get(this.activity.selectedIndex)).scale
                                    : GaldatraStorage.zoom;
                        }
                        // The swipe axis follows the text direction: y for vertical text, x
                        // otherwise.
                        swipeStart = this.activity.verticalText ? y : x;
                        touchPoint.x = x;
                        touchPoint.y = y;
                        lastScrollOffset = scrollOffset;
                        totalMoveY = 0.0F;
                        totalMoveX = 0.0F;
                        scrollOffset = 0.0F;
                        delta = 0.0F;
                        break;
                    }
                    if (this.activity.mode == 4) {
                        lastScrollOffset = scrollOffset;
                        scrollOffset = 0.0F;
                        delta = 0.0F;
                        if (buttonState == 0) {
                            swipeArmed = true;
                            swipeStart = y;
                            touchPoint.x = x;
                            touchPoint.y = y;
                        }
                        break;
                    }
                    if (this.activity.mode == 3) {
                        this.labelMoved = false;
                        this.lastX = x;
                        this.lastY = y;
                        this.activity.resizeAxis = -1;
                        int group = findGroupAt(x, y);
                        if (group != -1) {
                            // Touching the active group grabs the label without waiting. Another
                            // group arms a long press, with its index in pendingAction.
                            if (group == activeGroup) {
                                labelGrabbed = true;
                                break;
                            }
                            labelGrabbed = false;
                            this.activity.longPressPending = true;
                            this.activity.longPressMenu = false;
                            pendingAction = group;
                            UiHandler.schedule(this.activity.handler, 500L);
                        }
                        scrollEnabled = true;
                        swipeStart = !this.activity.verticalText ? x : y;
                        labelScrollOffset = 0.0F;
                        scrollOffset = 0.0F;
                    }
                    break;
                }
            case MotionEvent.ACTION_UP:
                handleTouchUp(x, y);
                break;
            case MotionEvent.ACTION_MOVE:
                {
                    float moveX = event.getX();
                    float dx = Math.abs(moveX - this.touchX);
                    float moveY = event.getY();
                    float dy = Math.abs(moveY - this.touchY);
                    // Moves of under 2 px are ignored. Modes 0 and 2 update touchX/touchY on each
                    // move. In the other modes dx and dy stay measured from the down point.
                    if (dx < 2.0F && dy < 2.0F) {
                        break;
                    }
                    // Once a gesture has used two fingers, single-finger moves are dropped until a
                    // new touch starts. This stops a leftover finger from drawing or dragging.
                    if (touchInCanvas) {
                        if (this.activity.multiTouch) {
                            this.activity.wasMultiTouch = true;
                        } else if (this.activity.wasMultiTouch) {
                            break;
                        }
                        if (this.activity.mode == 0) {
                            if (dx > GaldatraStorage.touchSlop || dy > GaldatraStorage.touchSlop) {
                                this.activity.longPressPending = false;
                            }
                            if (this.activity.multiTouch) {
                                this.activity.gestureMoved = true;
                                float spacing = GaldatraStorage.spacing(event);
                                if (spacing > GaldatraStorage.touchSlop) {
                                    // Pinch zooming in drawing mode clears the selection anchor.
                                    this.selectionAnchor = -1;
                                    // Zoom is applied as the ratio to the last accepted spacing.
                                    // pinchDistance is then updated, so each move applies only the
                                    // step since the previous one. Going from 200 to 220 zooms by
                                    // 1.1.
                                    zoomBy(spacing / this.activity.pinchDistance, true, false);
                                    this.activity.pinchDistance = spacing;
                                    updatePage(null, true, -1);
                                }
                                break;
                            }
                            if (this.activity.handleDragging) {
                                dragHandle(moveX, moveY);
                                break;
                            }
                            // Samples past the canvas edge are not drawn: the right edge in
                            // landscape, the bottom edge in portrait. The touch position is still
                            // tracked there.
                            if (landscape ? !(moveX >= this.activity.canvasWidth) : !(moveY >= this.activity.canvasHeight)) {
                                float prevX = this.touchX;
                                float prevY = this.touchY;
                                this.touchX = moveX;
                                this.touchY = moveY;
                                // The stroke is smoothed with a quadratic curve. The previous
                                // sample is the control point and the end lies midway between the
                                // previous and current samples. Example: previous (10,10) and
                                // current (20,30) end the curve at (15,20).
                                strokePath.quadTo(prevX, prevY, (prevX + moveX) / 2.0F, (prevY + moveY) / 2.0F);
                                addStrokePoint(moveX, moveY);
                                invalidate();
                                break;
                            }
                            this.touchX = moveX;
                            this.touchY = moveY;
                            break;
                        }
                        if (this.activity.mode == 1) {
                            if (this.activity.multiTouch) {
                                this.activity.gestureMoved = true;
                                float spacing = GaldatraStorage.spacing(event);
                                if (spacing > GaldatraStorage.touchSlop) {
                                    zoomBy(spacing / this.activity.pinchDistance, true, false);
                                    this.activity.pinchDistance = spacing;
                                    updatePage(null, true, -1);
                                }
                                break;
                            }
                            if (dx > GaldatraStorage.touchSlop || dy > GaldatraStorage.touchSlop) {
                                this.activity.longPressPending = false;
                            }
                            if (this.activity.handleDragging) {
                                dragHandle(moveX, moveY);
                                break;
                            }
                            if (this.activity.pressedIndex != -1) {
                                // Selection begins on the first move after longPressPending
                                // clears. Passing the slop above also clears it. selectionEnd is
                                // exclusive, hence index + 1.
                                if (!this.activity.longPressPending && !this.activity.gestureMoved) {
                                    this.activity.gestureMoved = true;
                                    if (this.activity.pressedIndex != -1) {
                                        TextBlock block = this.activity.currentBlock;
                                        int index = this.activity.pressedIndex;
                                        this.selectionAnchor = index;
                                        this.selectionCurrent = index;
                                        rangeStart = index;
                                        rangeEnd = index;
                                        block.selectionEnd = index + 1;
                                    }
                                }
                                int previous = this.selectionCurrent;
                                int hit = findItemAt(moveX, moveY);
                                if (hit != -1 && hit != previous) {
                                    this.selectionCurrent = hit;
                                    // The range is ordered whatever the drag direction. With
                                    // anchor 5 and current 2, the range is 2 to 5 and selectionEnd
                                    // is 6.
                                    if (this.selectionCurrent < this.selectionAnchor) {
                                        rangeEnd = this.selectionAnchor;
                                        rangeStart = this.selectionCurrent;
                                    } else {
                                        rangeEnd = this.selectionCurrent;
                                        rangeStart = this.selectionAnchor;
                                    }
                                    this.activity.currentBlock.selectionEnd = rangeEnd + 1;
                                    updatePage(null, false, -1);
                                }
                            }
                            break;
                        }
                        previousMoveTime = lastMoveTime;
                        lastMoveTime = System.currentTimeMillis();
                        if (this.activity.mode == 2) {
                            this.touchX = moveX;
                            this.touchY = moveY;
                            totalMoveX += dx;
                            totalMoveY += dy;
                            if (this.activity.imageEditing) {
                                if (this.activity.multiTouch) {
                                    float spacing = GaldatraStorage.spacing(event);
                                    if (spacing > GaldatraStorage.touchSlop) {
                                        float factor = spacing / this.activity.pinchDistance;
                                        // Keeps the pinch centre fixed on screen. The growth of
                                        // the pinch point's distance from the pan origin is
                                        // (centre + pan) * (factor - 1). The centre's own movement
                                        // is added to that. Example: centre 100, panX 50, factor
                                        // 1.2 gives growX 30. If the centre also slid from 100 to
                                        // 90, panDx is 40. On Y the distance is measured from
                                        // canvasHeight rather than 0.
                                        float growX = (this.activity.pinchCenterX + this.activity.panX) * (factor - 1.0F);
                                        float oldCenterX = this.activity.pinchCenterX;
                                        float centerX = (event.getX(0) + event.getX(1)) / 2.0F;
                                        float panDx = growX + (oldCenterX - centerX);
                                        float growY = (this.activity.pinchCenterY + this.activity.panY - this.activity.canvasHeight) * (factor - 1.0F);
                                        float oldCenterY = this.activity.pinchCenterY;
                                        float centerY = (event.getY(0) + event.getY(1)) / 2.0F;
                                        float panDy = growY + (oldCenterY - centerY);
                                        if (isValidImageIndex(this.activity.previousSelection)) {
                                            // scale the touched image around its own centre
                                            ImageItem item = (ImageItem) GaldatraStorage.images.get(this.activity.previousSelection);
                                            float scale = item.scale * factor;
                                            float size = this.activity.itemSize * GaldatraStorage.zoom * scale;
                                            item.scale = scale;
                                            RectF bounds = item.bounds;
                                            float halfSize = size / 2.0F;
                                            // The image becomes a size-by-size square centred on
                                            // its old centre, moved by the centre's travel.
                                            // Example: left 100, right 200, size 120 and no travel
                                            // gives left 90, right 210.
                                            bounds.right = (bounds.left = (bounds.left + bounds.right) / 2.0F - halfSize + (centerX - this.activity.pinchCenterX))
                                                    + size;
                                            bounds.bottom = (bounds.top = (bounds.top + bounds.bottom) / 2.0F - halfSize + (centerY - this.activity.pinchCenterY))
                                                    + size;
                                        } else if ((GaldatraStorage.zoom *= factor) > 1.0F) {
                                            GaldatraStorage.zoom = 1.0F;
                                        } else if (GaldatraStorage.zoom < 0.01F) {
                                            GaldatraStorage.zoom = 0.01F;
                                        } else {
                                            this.activity.panX = panDx + this.activity.panX;
                                            this.activity.panY = panDy + this.activity.panY;
                                            int count = GaldatraStorage.images.size();
                                            for (int i = 0; i < count; i++) {
                                                RectF bounds = ((ImageItem) GaldatraStorage.images.get(i)).bounds;
                                                bounds.left *= factor;
                                                bounds.top *= factor;
                                                bounds.right *= factor;
                                                bounds.bottom *= factor;
                                            }
                                        }
                                        this.activity.pinchCenterX = centerX;
                                        this.activity.pinchCenterY = centerY;
                                        this.activity.gestureMoved = true;
                                        this.activity.pinchDistance = spacing;
                                        invalidate();
                                    }
                                    break;
                                }
                                // moved latches once the slop is exceeded, so later small moves
                                // still drag.
                                boolean pastSlop = moved || dx > GaldatraStorage.touchSlop || dy > GaldatraStorage.touchSlop;
                                moved = true;
                                if (this.activity.longPressPending && pastSlop) {
                                    this.activity.longPressPending = false;
                                }
                                if (dragEnabled && pastSlop) {
                                    // dragDx and dragDy are positive when the finger moves left or
                                    // up. Image bounds subtract them, while the pan adds them.
                                    dragDx = this.lastX - moveX;
                                    dragDy = this.lastY - moveY;
                                    if (isValidImageIndex(this.activity.selectedIndex)) {
                                        RectF bounds = ((ImageItem) GaldatraStorage.images.get(this.activity.selectedIndex)).bounds;
                                        bounds.left -= dragDx;
                                        bounds.right -= dragDx;
                                        bounds.top -= dragDy;
                                        bounds.bottom -= dragDy;
                                    } else {
                                        this.activity.panX += dragDx;
                                        this.activity.panY += dragDy;
                                        clampToBounds();
                                    }
                                    this.lastX = moveX;
                                    this.lastY = moveY;
                                    invalidate();
                                }
                                break;
                            }
                            if (this.activity.multiTouch) {
                                float spacing = GaldatraStorage.spacing(event);
                                // Without image editing, a pinch only counts once the finger
                                // distance has more than doubled or dropped below half of
                                // pinchDistance. With pinchDistance 100, that means above 200 or
                                // below 50. Clearing multiTouch afterwards makes onLargePinch fire
                                // once per pinch.
                                if (!(spacing > 2.0F * this.activity.pinchDistance) && !(spacing * 2.0F < this.activity.pinchDistance)) {
                                    break;
                                }
                                onLargePinch();
                                this.activity.multiTouch = false;
                                break;
                            }
                            dragBy(moveX, moveY);
                            break;
                        }
                        if (this.activity.mode == 4) {
                            if (buttonState == 0 && swipeArmed) {
                                float swipe = moveY - swipeStart;
                                // A vertical swipe longer than a sixth of the canvas height steps
                                // the list once. An upward swipe passes true. Disarming limits
                                // this to one step per touch until ACTION_DOWN arms it again.
                                if (Math.abs(swipe) > this.activity.canvasHeight / 6.0F) {
                                    stepList(swipe < 0.0F);
                                    swipeStart = moveY;
                                    swipeArmed = false;
                                }
                            }
                            break;
                        }
                        if (this.activity.mode == 3) {
                            float scale = getViewScale();
                            if (this.activity.multiTouch) {
                                // A pinch only resizes when the current block has group -1.
                                // Otherwise it stops scrolling and releases the label for the rest
                                // of the gesture.
                                if (this.activity.currentBlock.group != -1) {
                                    scrollEnabled = false;
                                    this.labelMoved = false;
                                    labelGrabbed = false;
                                    break;
                                }
                                float spacing = GaldatraStorage.spacing(event);
                                if (labelGrabbed) {
                                    float centerX = (event.getX(0) + event.getX(1)) / 2.0F;
                                    float centerY = (event.getY(0) + event.getY(1)) / 2.0F;
                                    float scaleX;
                                    float scaleY;
                                    // text labels stretch along one axis only
                                    if (this.activity.currentBlock.text.length() > 0) {
                                        spacing = Math.abs(event.getX(0) - event.getX(1));
                                        float spanY = Math.abs(event.getY(0) - event.getY(1));
                                        if (spacing > spanY) {
                                            scaleX = spacing / this.activity.pinchDistance;
                                            this.activity.resizeAxis = 0;
                                            scaleY = 1.0F;
                                        } else {
                                            scaleY = spanY / this.activity.pinchDistance;
                                            this.activity.resizeAxis = 1;
                                            spacing = spanY;
                                            scaleX = 1.0F;
                                        }
                                    } else {
                                        scaleX = spacing / this.activity.pinchDistance;
                                        this.activity.resizeAxis = -1;
                                        scaleY = scaleX;
                                    }
                                    RectF blockBounds = this.activity.currentBlock.bounds;
                                    rememberBounds(blockBounds);
                                    TextBlock block = this.activity.currentBlock;
                                    // The pinch centre's movement is in view pixels, so it is
                                    // divided by the view scale to match the block's bounds.
                                    float shiftX = (centerX - this.activity.pinchCenterX) / scale;
                                    float shiftY = (centerY - this.activity.pinchCenterY) / scale;
                                    RectF bounds = block.bounds;
                                    float left = bounds.left += shiftX;
                                    float top = bounds.top += shiftY;
                                    float right = bounds.right += shiftX;
                                    bounds.bottom = shiftY + bounds.bottom;
                                    float rightLimit = this.activity.canvasWidth;
                                    float newWidth = bounds.width() * scaleX;
                                    float newHeight = bounds.height() * scaleY;
                                    float bottomLimit;
                                    float leftLimit;
                                    float bottom;
                                    // Vertical text keeps the width centred and grows downward
                                    // from the top. Horizontal text keeps the height centred.
                                    // Left-to-right grows from the left edge, right-to-left from
                                    // the right edge.
                                    if (this.activity.verticalText) {
                                        left = (bounds.left + bounds.right) / 2.0F - newWidth / 2.0F;
                                        bottom = bounds.top + newHeight;
                                        right = left + newWidth;
                                        bottomLimit = 1E09F;
                                        leftLimit = 0.0F;
                                    } else {
                                        top = (bounds.top + bounds.bottom) / 2.0F - newHeight / 2.0F;
                                        bottom = top + newHeight;
                                        bottomLimit = this.activity.canvasHeight;
                                        if (this.activity.leftToRight) {
                                            right = bounds.left + newWidth;
                                            leftLimit = 0.0F;
                                            rightLimit = 1E09F;
                                        } else {
                                            left = bounds.right - newWidth;
                                            leftLimit = -1E09F;
                                        }
                                    }
                                    // The limits are divided by the canvas size because block
                                    // bounds are in canvas-relative units. A limit of canvasWidth
                                    // becomes 1. The 1E09F limits effectively leave that side
                                    // unbounded.
                                    float minLeft = leftLimit / this.activity.canvasWidth;
                                    float maxRight = rightLimit / this.activity.canvasWidth;
                                    float maxBottom = bottomLimit / this.activity.canvasHeight;
                                    // The box keeps its width while it is pushed back inside the
                                    // limits. Example: left -0.1 and right 0.5 become left 0 and
                                    // right 0.6. If the right side still overflows, left is pulled
                                    // back but never below minLeft. Otherwise maxRight takes the
                                    // current right, so setBounds always receives the final right
                                    // edge in maxRight.
                                    if (left < minLeft) {
                                        right = Math.min(minLeft - left + right, maxRight);
                                        left = minLeft;
                                    }
                                    if (right > maxRight) {
                                        left = Math.max(left - (right - maxRight), minLeft);
                                    } else {
                                        maxRight = right;
                                    }
                                    float clampedTop;
                                    // Vertically, a box above the top is shifted down as a whole.
                                    // Top -0.2 and bottom 0.3 become top 0 and bottom 0.5. The
                                    // bottom limit is then applied, and it wins if the box is
                                    // taller than the allowed range.
                                    if (top < 0.0F) {
                                        clampedTop = 0.0F;
                                        bottom = -top + bottom;
                                    } else {
                                        clampedTop = top;
                                    }
                                    if (bottom > maxBottom) {
                                        clampedTop = Math.max(clampedTop - (bottom - maxBottom), 0.0F);
                                        bottom = maxBottom;
                                    }
                                    setBounds(bounds, left, clampedTop, maxRight, bottom);
                                    invalidate();
                                    // Ratios of the resized block to initialBounds. Vertical text
                                    // scales the other group members' offsets and heights by
                                    // ratioX. Horizontal text scales their offsets and widths by
                                    // ratioY.
                                    float ratioX = blockBounds.width() / initialBounds.width();
                                    float ratioY = blockBounds.height() / initialBounds.height();
                                    // keep the other members of the group aligned with the resized label
                                    int count = this.activity.blocks.size();
                                    for (int i = 0; i < count; i++) {
                                        TextBlock other = (TextBlock) this.activity.blocks.get(i);
                                        if (other.group == activeGroup) {
                                            RectF otherBounds = other.bounds;
                                            if (otherBounds != null) {
                                                float width = otherBounds.width();
                                                float height = otherBounds.height();
                                                if (this.activity.verticalText) {
                                                    float alignedLeft = blockBounds.left;
                                                    // Example: another member 0.2 below the old top,
                                                    // with ratioX 2, lands 0.4 below the block's new
                                                    // top.
                                                    float shiftedTop = blockBounds.top + (otherBounds.top - initialBounds.top) * ratioX;
                                                    setBounds(otherBounds, alignedLeft, shiftedTop, blockBounds.right, height * ratioX + shiftedTop);
                                                } else {
                                                    otherBounds.top = blockBounds.top;
                                                    otherBounds.bottom = blockBounds.bottom;
                                                    if (this.activity.leftToRight) {
                                                        otherBounds.left = blockBounds.left + (otherBounds.left - initialBounds.left) * ratioY;
                                                        otherBounds.right = width * ratioY + otherBounds.left;
                                                    } else {
                                                        otherBounds.right = blockBounds.right - (initialBounds.right - otherBounds.right) * ratioY;
                                                        otherBounds.left = otherBounds.right - width * ratioY;
                                                    }
                                                }
                                            }
                                        }
                                    }
                                    this.labelMoved = true;
                                    scrollEnabled = false;
                                    this.activity.pinchDistance = spacing;
                                    this.activity.pinchCenterX = centerX;
                                    this.activity.pinchCenterY = centerY;
                                }
                                break;
                            }
                            // Any one-finger move in label mode cancels a pending long press. It
                            // also drops queued messages with what 0 from the activity's handler.
                            this.activity.longPressMenu = false;
                            this.activity.longPressPending = false;
                            this.activity.handler.removeMessages(0);
                            if (labelGrabbed) {
                                scrollEnabled = false;
                                float moveDx = moveX - this.lastX;
                                float moveDy = moveY - this.lastY;
                                float left = 0.0F;
                                float rightLimit = this.activity.canvasWidth;
                                float bottomLimit;
                                if (this.activity.verticalText) {
                                    bottomLimit = 1E09F;
                                } else {
                                    bottomLimit = this.activity.canvasHeight;
                                    if (this.activity.leftToRight) {
                                        rightLimit = 1E09F;
                                    } else {
                                        left = -1E09F;
                                        rightLimit = scale;
                                    }
                                }
                                float oldLeft = this.activity.currentBlock.bounds.left;
                                float oldTop = this.activity.currentBlock.bounds.top;
                                TextBlock block = this.activity.currentBlock;
                                float viewScale = getViewScale();
                                // The drag is clamped in view pixels and converted back by
                                // dividing by viewScale. A right-edge overflow overrides the left
                                // clamp, and a bottom overflow overrides the top clamp. So a box
                                // larger than the range ends up aligned to the far edge.
                                RectF scaled = scaled(block.bounds, viewScale);
                                float width = scaled.width();
                                float movedLeft = scaled.left + moveDx;
                                if (!(movedLeft < left)) {
                                    left = movedLeft;
                                }
                                if (left + width > rightLimit) {
                                    left = rightLimit - width;
                                }
                                float right = left + width;
                                float height = scaled.height();
                                float top = scaled.top + moveDy;
                                if (top < 0.0F) {
                                    top = 0.0F;
                                }
                                if (top + height > bottomLimit) {
                                    top = bottomLimit - height;
                                }
                                setBounds(block.bounds, left / viewScale, top / viewScale, right / viewScale, (top + height) / viewScale);
                                // The shift is measured after clamping, so the group members
                                // follow the label's actual movement, not the raw finger movement.
                                float shiftX = this.activity.currentBlock.bounds.left - oldLeft;
                                float shiftY = this.activity.currentBlock.bounds.top - oldTop;
                                // move the other members of the group by the same amount
                                int count = this.activity.blocks.size();
                                for (int i = 0; i < count; i++) {
                                    TextBlock other = (TextBlock) this.activity.blocks.get(i);
                                    if (other.group == activeGroup) {
                                        RectF otherBounds = other.bounds;
                                        if (otherBounds != null) {
                                            otherBounds.left += shiftX;
                                            otherBounds.right += shiftX;
                                            otherBounds.top += shiftY;
                                            otherBounds.bottom += shiftY;
                                        }
                                    }
                                }
                                this.lastX = moveX;
                                this.lastY = moveY;
                                this.labelMoved = true;
                                invalidate();
                                break;
                            }
                            if (scrollEnabled) {
                                dragBy(moveX, moveY);
                            }
                        }
                        break;
                    }
                    // swiping along the toolbar switches its page
                    if (isInToolbar(moveX, moveY) && GaldatraStorage.pageCounts[this.activity.mode] > 1 && !pageSwitched) {
                        this.activity.toolbarOffset = landscape ? moveY - toolbarDownY : moveX - toolbarDownX;
                        invalidate();
                        float swipe;
                        if (landscape) {
                            swipe = moveY - toolbarDownY;
                            // Below a third of a slot, the toolbar only follows the finger. Past a
                            // third, the long press is cancelled. Past a full slot, the page
                            // changes. With a 120 px slot, 40 px cancels the long press and 120 px
                            // switches the page.
                            if (!(Math.abs(swipe) > this.activity.toolbarSlotSize / 3.0F)) {
                                break;
                            }
                        } else {
                            swipe = moveX - toolbarDownX;
                            if (!(Math.abs(swipe) > this.activity.toolbarSlotSize / 3.0F)) {
                                break;
                            }
                        }
                        this.activity.longPressPending = false;
                        if (landscape ? Math.abs(swipe) > this.activity.toolbarSlotSize : Math.abs(swipe) > this.activity.toolbarSlotSize) {
                            buttonState = 0;
                            this.activity.toolbarOffset = 0.0F;
                            // Swiping left or up advances. The page index wraps around: with 3
                            // pages, forward from 2 gives 0 and back from 0 gives 2.
                            boolean forward = swipe < 0.0F;
                            if (GaldatraStorage.pageCounts[this.activity.mode] > 1) {
                                int page = this.activity.pageIndices[this.activity.mode];
                                int nextPage;
                                if (forward) {
                                    nextPage = page + 1;
                                } else {
                                    nextPage = page - 1;
                                }
                                if (nextPage < 0) {
                                    nextPage = GaldatraStorage.pageCounts[this.activity.mode] - 1;
                                } else if (nextPage == GaldatraStorage.pageCounts[this.activity.mode]) {
                                    nextPage = 0;
                                }
                                this.activity.pageIndices[this.activity.mode] = nextPage;
                                updatePage(null, false, -1);
                            }
                            // Only one page switch per touch. pageSwitched is reset on
                            // ACTION_DOWN.
                            pageSwitched = true;
                        }
                    }
                    break;
                }
            case MotionEvent.ACTION_CANCEL:
                handleTouchCancel(x, y);
                break;
            case MotionEvent.ACTION_OUTSIDE:
                handleTouchCancel(x, y);
                break;
            case MotionEvent.ACTION_POINTER_DOWN:
                {
                    if (this.activity.mode == 0) {
                        // A second finger in drawing mode makes previousStroke current again, but
                        // only when previousStroke has more than one point and the drawing has
                        // points. The stroke just started by the first finger then no longer
                        // counts as current.
                        if (this.activity.previousStroke != null && this.activity.previousStroke.points.size() > 1 && this.activity.drawing.points.size() > 0) {
                            this.activity.currentStroke = this.activity.previousStroke;
                            refreshDrawing();
                        }
                    } else if (this.activity.mode == 3) {
                        labelGrabbed = true;
                        // A second finger in label mode grabs the label and restarts the drag from
                        // the first pointer.
                        this.lastX = event.getX(0);
                        this.lastY = event.getY(0);
                    }
                    float spacing = GaldatraStorage.spacing(event);
                    // A pinch only starts when the fingers are farther apart than touchSlop.
                    // Otherwise multiTouch stays false and pinchDistance keeps its old value. That
                    // old value is always above touchSlop, so the ratios that divide by it never
                    // use a near-zero distance.
                    if (spacing > GaldatraStorage.touchSlop) {
                        if (this.activity.mode == 3) {
                            boolean wider = Math.abs(event.getX(0) - event.getX(1)) > Math.abs(event.getY(0) - event.getY(1));
                            // Empty text resizes uniformly (-1). Text resizes along the wider
                            // finger span: 0 for horizontal, 1 for vertical.
                            this.activity.resizeAxis = this.activity.currentBlock.text.length() == 0 ? -1 : wider ? 0 : 1;
                            this.activity.pinchDistance = spacing;
                        } else {
                            this.activity.pinchDistance = spacing;
                            this.activity.resizeAxis = -1;
                        }
                        this.activity.multiTouch = true;
                        this.activity.pinchCenterX = (event.getX(0) + event.getX(1)) / 2.0F;
                        this.activity.pinchCenterY = (event.getY(0) + event.getY(1)) / 2.0F;
                        this.activity.longPressPending = false;
                    }
                    break;
                }
            case MotionEvent.ACTION_POINTER_UP:
                // Lifting any finger ends multi-touch. wasMultiTouch stays set until the next
                // ACTION_DOWN, so the remaining finger's moves are ignored on the canvas.
                this.activity.multiTouch = false;
                break;
            default:
                break;
        }
        // Always true, so the view receives the whole gesture, including moves and pointer events.
        return true;
    }
}
