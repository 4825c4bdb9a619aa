package com.galdatra.main;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.provider.MediaStore;
import android.view.View;
import java.util.ArrayList;

/**
 * Custom view that draws the strokes of each frame onto a back canvas, hit-tests strokes and tool
 * buttons, and runs the timed and repeated actions posted through the activity's handler.
 */
public final class DocumentView extends View {
    private float downX;
    private float scrollPos;
    private float downY;
    private float flingStartX;
    /**
     * Holds an action code cast to int in most branches, a frame index for pendingAction 2 and
     * frame switching, and the angle passed to rotateImage for pendingAction 15.
     */
    float actionArg;
    float actionFlag;
    private float flingStartY;
    private float flingVelocityX;
    private float zoomSpeed;
    private float zoomAccel;
    public float offsetX;
    private boolean didPointerDown;
    private boolean adjusting;
    boolean jumpPending;
    private int buttonTop;
    private int activePointerId;
    private long lastFrameTime;
    public float offsetY;
    float touchX;
    float touchY;
    Bitmap backBuffer;
    private Canvas bufferCanvas;
    private Canvas backCanvas;
    private boolean dirty;
    private boolean locked;
    private float dragX;
    private float dragY;
    private float rotFactor;
    private int mode;
    int pendingIndex;
    final Galdatra activity;
    private RectF tempRectF = new RectF();
    private Rect clipBounds = new Rect();
    private Rect bounds = new Rect();
    int pendingAction;
    private int activeSlot;
    int rangeEnd;
    int rangeStart;
    private int bufferWidth;
    private int bufferHeight;
    private int pinchDistance;
    Bitmap backBitmap;
    private Path strokePath;
    boolean horizontal;
    int pageIndex;
    private PointF touchPoint;
    int currentFrameIndex;
    private float captionSize;
    boolean itemMoved;
    public AppWebView[] buttons;

    /**
     * Returns the first containing stroke with nonzero rotation, else the first containing stroke
     * of any kind, else -1. The point is moved by the frame's scroll offset first: added to y in
     * vertical mode, added to x in reverse mode, subtracted from x otherwise.
     */
    private int findStrokeAt(float x, float y) {
        ArrayList points = activity.currentFrame.points;
        int size = points.size();
        if (activity.verticalMode) {
            y += activity.currentFrame.scrollOffset;
        } else if (activity.reverseMode) {
            x += activity.currentFrame.scrollOffset;
        } else {
            x -= activity.currentFrame.scrollOffset;
        }
        // Only the first zero-rotation hit is kept; later zero-rotation hits never replace it.
        int found = -1;
        for (int i = 0; i < size; i++) {
            Stroke stroke = (Stroke) points.get(i);
            // a visible stroke wins over a hidden one at the same place
            if (stroke.bounds.contains(x, y) && (found == -1 || stroke.rotation != 0.0F)) {
                if (stroke.rotation != 0.0F) {
                    return i;
                }
                found = i;
            }
        }
        return found;
    }

    /**
     * Returns -1 when there are no tool buttons or the array is empty. The lower-indexed button
     * wins where areas overlap.
     */
    private int findButtonAt(int x, int y) {
        if (activity.toolButtons != null) {
            int length = activity.toolButtons.length;
            if (length != 0) {
                // The column width is the screen width split into 6 columns when horizontal, else
                // 4. For example, 480 wide and horizontal gives 80.
                int columns = horizontal ? 6 : 4;
                int columnWidth = activity.dialogMode / columns;
                for (int i = 0; i < length; i++) {
                    Rect rect = activity.toolButtons[i].bounds;
                    if (rect.contains(x, y)) {
                        return i;
                    }
                    // Only a button reaching past cropOffsetY gets a second area. For bottom 900,
                    // cropOffsetY 800 and buttonTop 50, the wrapped area spans y 50 to 150 in the
                    // column to the right.
                    if (rect.bottom > activity.cropOffsetY) {
                        // the part below the screen continues at the top of the next column
                        setRectF(rect.right, buttonTop, rect.right + columnWidth,
                                rect.bottom - activity.cropOffsetY + buttonTop);
                        if (tempRectF.contains(x, y)) {
                            return i;
                        }
                    }
                }
                return -1;
            }
        }
        return -1;
    }

    /**
     * decodeFile gives null for a missing or undecodable file, which is handled the same way as
     * running out of memory: the question-mark icon is returned instead.
     */
    private Bitmap loadBitmap(String path) {
        Bitmap bitmap;
        try {
            bitmap = BitmapFactory.decodeFile(path);
        } catch (OutOfMemoryError e) {
            activity.errorMessageId = R.string.error_GET_AGENDA_JPG_OUTOFMEM;
            bitmap = null;
        }
        if (bitmap == null) {
            bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.icon_questionmark);
            // An error id that is already set, such as the out-of-memory one, is kept and not
            // overwritten by the no-file message.
            if (activity.errorMessageId == 0) {
                activity.errorMessageId = R.string.error_GET_AGENDA_JPG_NOJPGFILE;
            }
        }
        return bitmap;
    }

    /**
     * The refresh stops by clearing the timer's running flag when the activity is closing, the
     * view cannot refresh or there are no items. Otherwise it reschedules itself every 60000 ms
     * (one minute), even when sync is off.
     */
    static void onRefreshTimer(DocumentView view) {
        Galdatra.flushPending(view.activity);
        if (!view.activity.closing && view.activity.syncTimer.running && view.canRefresh() && Globals.items != null) {
            if (Globals.syncEnabled) {
                ArrayList list = new ArrayList<>();
                view.beginRefresh();
                int size = Globals.items.size();
                for (int i = 0; i < size; i++) {
                    Galdatra.collectChanges((Item) Globals.items.get(i), list);
                }
                // Collecting changes can clear the running flag. In that case the buttons are not
                // updated and no new run is scheduled.
                if (!view.activity.syncTimer.running) {
                    return;
                }
                if (list.size() > 0) {
                    view.updateButtons(view.buttons, list);
                }
            }
            view.activity.syncTimer.schedule(60000L);
        } else {
            view.activity.syncTimer.running = false;
        }
    }

    /**
     * Outside full-page drawing in view modes 0 and 1, only the current frame is drawn. Otherwise
     * every frame is drawn. activity.currentFrame points at the frame being drawn during the loop.
     */
    private void drawItems(boolean drawFullPage) {
        int frameBound = activity.frames.size();
        int f;
        if (!drawFullPage && activity.viewMode <= 1) {
            f = currentFrameIndex;
            frameBound = currentFrameIndex + 1;
        } else {
            f = 0;
        }
        float halfScrWidth = getViewSize();
        for (; f < frameBound; f++) {
            activity.currentFrame = (Frame) activity.frames.get(f);
            boolean reverse = !activity.verticalMode && !activity.reverseMode;
            float fillLeft;
            float fillTop;
            if (drawFullPage) {
                float multFactor;
                // A zoom factor above 1 is used as is. A positive zoom at or below 1 scales by
                // 1.5, and a zoom of 0 or less leaves the size unscaled.
                if (activity.zoomFactor > 1) {
                    multFactor = activity.zoomFactor;
                } else {
                    multFactor = 1.5F;
                }
                scaleRectF(activity.currentFrame.bounds, halfScrWidth);
                if (reverse) {
                    float fillWidth;
                    float widthFactor;
                    if (activity.zoomFactor > 0) {
                        fillWidth = halfScrWidth * multFactor;
                        widthFactor = multFactor;
                    } else {
                        widthFactor = 1.0F;
                        fillWidth = halfScrWidth;
                    }
                    // In this direction the frame is anchored to the right edge of the canvas.
                    // With canvas 1000, fillWidth 600, scaled right 450 and strokeWidth 50, hWidth
                    // is 400 and fillLeft is -(1000 - 600 + 400) = -800.
                    float hWidth = widthFactor * tempRectF.right - activity.currentFrame.strokeWidth;
                    fillLeft = -(backCanvas.getWidth() - fillWidth + hWidth);
                } else {
                    fillLeft = -tempRectF.left;
                }
                fillTop = -tempRectF.top;
                if (activity.zoomFactor > 0) {
                    // In this direction fillLeft already contains the zoom through fillWidth and
                    // widthFactor, so only the other direction is multiplied here.
                    if (!reverse) {
                        fillLeft *= multFactor;
                    }
                    fillTop *= multFactor;
                    scaleRectF(tempRectF, multFactor);
                }
                if (activity.currentFrame.fillMode != 0 || activity.currentFrame.label.length() > 0) {
                    // The fill rectangle is moved to the frame's drawing origin and keeps its
                    // scaled size.
                    if (reverse) {
                        setRectF(-fillLeft, -fillTop, -fillLeft + tempRectF.width(),
                                -fillTop + tempRectF.height());
                    }
                    float fillWidth = activity.verticalMode ? tempRectF.width() : tempRectF.height();
                    if (activity.currentFrame.label.length() > 0) {
                        Bitmap bitmap = loadScaledBitmap(activity.currentFrame.label, tempRectF);
                        if (bitmap != null) {
                            // The image is right-aligned inside the frame for the default
                            // horizontal direction.
                            if (!activity.verticalMode && !activity.reverseMode) {
                                tempRectF.left = tempRectF.right - bitmap.getWidth();
                            }
                            backCanvas.drawBitmap(bitmap, tempRectF.left, tempRectF.top, null);
                            Galdatra.recycleQuietly(bitmap);
                        }
                        // a frame with a background image draws no strokes
                        continue;
                    }
                    // Padding on every side is the cross extent times spacing. A width of 200 with
                    // spacing 0.05 grows each side by 10.
                    float fillHeight = fillWidth * activity.currentFrame.spacing;
                    tempRectF.left -= fillHeight;
                    tempRectF.top -= fillHeight;
                    tempRectF.right += fillHeight;
                    tempRectF.bottom += fillHeight;
                    activity.rectPaint.setColor(activity.currentFrame.fillMode);
                    backCanvas.drawRect(tempRectF, activity.rectPaint);
                }
            } else {
                fillTop = 0.0F;
                fillLeft = 0.0F;
            }
            int count = activity.currentFrame.points.size();
            // This is the stroke just before the frame's insertion index, where the touch state is
            // taken from. With styleIndex 0 or an empty frame, no stroke qualifies, so
            // computeOffsets runs instead.
            int STYLES_OFFSET = activity.currentFrame.styleIndex - 1;
            int activeColor = 0;
            boolean isCurrent = f == currentFrameIndex;
            // The whole current frame becomes the highlight range. An empty frame gives 0..-1,
            // which matches no stroke.
            if (isCurrent && activity.resetRange) {
                rangeStart = 0;
                rangeEnd = count - 1;
            }
            // A rangeStart of -1 means nothing is highlighted.
            boolean isUsingRange = isCurrent && rangeStart != -1;
            float strokeScale = 0.0F;
            if (STYLES_OFFSET < 0 || count == 0) {
                computeOffsets();
            }
            if (count > 0) {
                if (activity.verticalMode) {
                    float top = fillTop + scrollPos;
                    // 1E09 lets full-page drawing pass every column. Otherwise the visible extent
                    // ends at scrollPos plus the frame's opacity value.
                    float limit = drawFullPage ? 1E09F : scrollPos + activity.currentFrame.opacity;
                    // This is the first visible column, for example scrollPos 250 with startX 100
                    // gives column 2. The skip loop below and the break on lastColumn both rely on
                    // the points being ordered by ascending width.
                    int snapToGrid = (int) (scrollPos / activity.currentFrame.startX);
                    int index;
                    // skip the strokes before the first visible column
                    for (index = 0; index < count
                            && ((Stroke) activity.currentFrame.points.get(index)).width < snapToGrid; index++) {
                    }
                    if (index < count) {
                        int lastColumn = (int) (limit / activity.currentFrame.startX);
                        int lastColor = 0;
                        do {
                            Stroke pt = (Stroke) activity.currentFrame.points.get(index);
                            if (pt.width > lastColumn) {
                                break;
                            }
                            if (index == STYLES_OFFSET && isCurrent) {
                                setTouchState(activity.reverseMode ? pt.lastX : pt.offsetX, pt.offsetY - top,
                                        activity.dialogMode * activity.currentFrame.tilt);
                            }
                            if (pt.rotation > 0.0F) {
                                int color;
                                if (isUsingRange && index >= rangeStart && index <= rangeEnd) {
                                    color = activity.highlightColor;
                                } else {
                                    color = pt.kind;
                                }
                                // The paint colour is only set when it differs from the previous
                                // stroke's colour.
                                if (color != lastColor) {
                                    activity.backPaint.setColor(color);
                                } else {
                                    color = lastColor;
                                }
                                // strokeScale starts at 0, so the first drawn stroke sets the
                                // width unless its scaleY is 0.
                                if (pt.scaleY != strokeScale) {
                                    Paint paint = activity.backPaint;
                                    float startY = activity.currentFrame.startY;
                                    strokeScale = pt.scaleY;
                                    paint.setStrokeWidth(startY * strokeScale);
                                }
                                // A stroke whose scaleX differs from the frame tilt is shifted by
                                // half the startX difference. Frame startX 100 and stroke startX
                                // 60 move it by 20.
                                drawStrokes(pt, fillLeft, activity.currentFrame.tilt == pt.scaleX ? top
                                        : top - (activity.currentFrame.startX - pt.startX) / 2.0F);
                                lastColor = color;
                            }
                            index++;
                        } while (index < count);
                    }
                } else {
                    float touchScale = activity.cropOffsetY * activity.currentFrame.tilt;
                    int snapToGrid = (int) (scrollPos / activity.currentFrame.startX);
                    int index;
                    // skip the strokes before the first visible column
                    for (index = 0; index < count
                            && ((Stroke) activity.currentFrame.points.get(index)).width < snapToGrid; index++) {
                    }
                    if (index < count) {
                        if (reverse) {
                            scrollPos = -scrollPos;
                        }
                        float left = fillLeft + scrollPos;
                        // This is one column past the visible width. snapToGrid 2, strokeWidth 450
                        // and startX 100 give 2 + 1 + 4 = 7.
                        int lastColumn = snapToGrid + 1
                                + (int) (activity.currentFrame.strokeWidth / activity.currentFrame.startX);
                        // 10000000 lets full-page drawing include every column.
                        int limit = drawFullPage ? 10000000 : lastColumn;
                        // The loop ends at the first stroke past the limit or after the last
                        // stroke, found by the index check below.
                        for (Stroke pt = (Stroke) activity.currentFrame.points.get(index); pt.width <= limit;
                                pt = (Stroke) activity.currentFrame.points.get(index)) {
                            if (index == STYLES_OFFSET && isCurrent) {
                                setTouchState(pt.offsetX - left, pt.lastY, touchScale);
                            }
                            if (pt.rotation > 0.0F) {
                                int color;
                                if (isUsingRange && index >= rangeStart && index <= rangeEnd) {
                                    color = activity.highlightColor;
                                } else {
                                    color = pt.kind;
                                }
                                if (color != activeColor) {
                                    activity.backPaint.setColor(color);
                                    activeColor = color;
                                }
                                if (pt.scaleY != strokeScale) {
                                    Paint paint = activity.backPaint;
                                    float startY = activity.currentFrame.startY;
                                    strokeScale = pt.scaleY;
                                    paint.setStrokeWidth(startY * strokeScale);
                                }
                                drawStrokes(pt, activity.currentFrame.tilt == pt.scaleX ? left
                                        : left - (activity.currentFrame.startX - pt.startX) / 2.0F, fillTop);
                            }
                            index++;
                            if (index == count) {
                                break;
                            }
                        }
                    }
                }
            }
        }
        // Puts back the frame selected by currentFrameIndex, since the loop leaves currentFrame at
        // the last frame it visited.
        activity.currentFrame = (Frame) activity.frames.get(currentFrameIndex);
    }

    static void onRepeatTick(DocumentView view) {
        // A pending jump to start or end takes precedence over repeats and pending actions and is
        // handled in the final branch.
        if (!view.activity.jumpToStart && !view.activity.jumpToEnd) {
            if (view.activity.repeating) {
                view.activity.repeatHandled = true;
                if (view.activity.viewMode == 0) {
                    if (view.activity.longPress) {
                        view.activity.repeating = false;
                        view.handleLongPress();
                    } else {
                        int action = (int) view.actionArg;
                        if (action == 1) {
                            // undo: bring back the last removed segment of the edited stroke, else the last removed stroke
                            int index = -1;
                            boolean restoreSegment;
                            if (view.activity.editStroke != null && view.activity.editStroke.segments != null
                                    && (index = view.activity.undoSegments.size() - 1) >= 0) {
                                restoreSegment = true;
                            } else {
                                restoreSegment = false;
                            }
                            int strokeIndex;
                            if (!restoreSegment) {
                                strokeIndex = view.activity.undoStrokes.size() - 1;
                                // With nothing left to undo, the method returns without
                                // rescheduling, which ends the repeat.
                                if (strokeIndex < 0) {
                                    return;
                                }
                            } else {
                                strokeIndex = 0;
                            }
                            if (restoreSegment) {
                                Segment segment = (Segment) view.activity.undoSegments.get(index);
                                view.activity.editStroke.segments.add(new Segment(segment.points, segment.color));
                                view.activity.undoSegments.remove(index);
                                view.updateEditedStroke();
                                view.invalidate();
                            } else {
                                // The restored stroke goes in at the insertion index, and the
                                // index then moves past it, so repeated undos insert in order.
                                view.activity.currentFrame.points.add(view.activity.currentFrame.styleIndex++,
                                        new Stroke((Stroke) view.activity.undoStrokes.get(strokeIndex)));
                                view.activity.undoStrokes.remove(strokeIndex);
                                view.refreshPage(null, true, 0);
                            }
                            // Holding undo repeats it every 300 ms.
                            RepeatHandler.scheduleNext(view.activity.handler, 300L);
                            view.activity.repeatHandled = false;
                            view.pendingIndex = -1;
                        } else if (action == 5) {
                            Globals.playClick();
                            // The guard keeps styleIndex - 1 a valid index. The stroke's points
                            // are rewritten in place, and saveEditState runs before that.
                            if (view.activity.currentFrame.styleIndex > 0
                                    && view.activity.currentFrame.styleIndex <= view.activity.currentFrame.points.size()) {
                                Stroke stroke = (Stroke) view.activity.currentFrame.points
                                        .get(view.activity.currentFrame.styleIndex - 1);
                                view.saveEditState();
                                view.activity.editStroke = stroke;
                                int size = view.activity.editStroke.segments.size();
                                // scale the stroke to the screen and center it across the writing direction
                                if (view.activity.verticalMode) {
                                    // The ±1E09 seeds let the first point set the bounds. A
                                    // segment with no points leaves the stroke bounds unchanged.
                                    view.activity.editStroke.minX = 1E09F;
                                    view.activity.editStroke.maxX = -1E09F;
                                    // This uses the rotation before it is scaled below. dialogMode
                                    // 480, rotation 100 and scale 2 give (480 - 200) / 2 = 140, so
                                    // a point at x 10 lands on 160.
                                    float center = (view.activity.dialogMode
                                            - view.activity.editStroke.rotation * view.activity.verticalScale) / 2.0F;
                                    for (int i = 0; i < size; i++) {
                                        float min = 1E09F;
                                        float max = -1E09F;
                                        Segment segment = (Segment) view.activity.editStroke.segments.get(i);
                                        ArrayList points = segment.points;
                                        int pointCount = points.size();
                                        for (int j = 0; j < pointCount; j++) {
                                            StrokePoint point = (StrokePoint) points.get(j);
                                            point.y = view.activity.verticalOffset + point.y * view.activity.verticalScale;
                                            if ((point.x = point.x * view.activity.verticalScale + center) < min) {
                                                min = point.x;
                                            }
                                            max = point.x > max ? point.x : max;
                                        }
                                        segment.minX = min;
                                        if (min < view.activity.editStroke.minX) {
                                            view.activity.editStroke.minX = min;
                                        }
                                        segment.maxX = max;
                                        if (max > view.activity.editStroke.maxX) {
                                            view.activity.editStroke.maxX = max;
                                        }
                                    }
                                    // Scaled only after the loop, because center must be computed
                                    // from the unscaled value.
                                    view.activity.editStroke.rotation *= view.activity.verticalScale;
                                } else {
                                    view.activity.editStroke.minY = 1E09F;
                                    view.activity.editStroke.maxY = -1E09F;
                                    float center = (view.activity.cropOffsetY
                                            - view.activity.editStroke.rotation * view.activity.horizontalScale) / 2.0F;
                                    for (int i = 0; i < size; i++) {
                                        float min = 1E09F;
                                        float max = -1E09F;
                                        Segment segment = (Segment) view.activity.editStroke.segments.get(i);
                                        ArrayList points = segment.points;
                                        int pointCount = points.size();
                                        for (int j = 0; j < pointCount; j++) {
                                            StrokePoint point = (StrokePoint) points.get(j);
                                            point.x = view.activity.horizontalOffset
                                                    + point.x * view.activity.horizontalScale;
                                            if ((point.y = point.y * view.activity.horizontalScale + center) < min) {
                                                min = point.y;
                                            }
                                            max = point.y > max ? point.y : max;
                                        }
                                        segment.minY = min;
                                        if (min < view.activity.editStroke.minY) {
                                            view.activity.editStroke.minY = min;
                                        }
                                        segment.maxY = max;
                                        if (max > view.activity.editStroke.maxY) {
                                            view.activity.editStroke.maxY = max;
                                        }
                                    }
                                    view.activity.editStroke.rotation *= view.activity.horizontalScale;
                                }
                                view.updateEditedStroke();
                                view.activity.editMode = 0;
                                view.invalidate();
                            }
                        } else if (action == -2) {
                            Globals.playClick();
                            view.clearPage();
                            view.invalidate();
                        } else {
                            // scroll by an amount that grows with the time since the last tick, capped at 1/20 of the view
                            long size = (long) view.getViewSize();
                            long maxStep = size / 20L;
                            long currentTimeMillis = System.currentTimeMillis();
                            long step = size * (currentTimeMillis - view.activity.lastRepeatTime) / 600L;
                            view.activity.lastRepeatTime = currentTimeMillis;
                            if (step <= maxStep) {
                                maxStep = step;
                            }
                            // Action 3 scrolls backwards and the others forwards.
                            long move = action == 3 ? -maxStep : maxStep;
                            Frame frame = view.activity.currentFrame;
                            frame.scrollOffset = move + frame.scrollOffset;
                            // The next tick is only scheduled while the scroll stays in range, so
                            // scrolling stops at either end. The page is redrawn either way.
                            if (view.scrollInRange()) {
                                RepeatHandler.scheduleNext(view.activity.handler, 10L);
                            }
                            view.refreshPage(null, false, -1);
                        }
                    }
                } else if (view.activity.viewMode == 1) {
                    if (view.activity.longPress) {
                        view.activity.repeating = false;
                        view.handleLongPress();
                    }
                } else if (view.activity.viewMode == 2) {
                    if (view.activity.longPress) {
                        if (view.isPointOnItem()) {
                            int item = view.findItemAt(view.offsetX, view.offsetY);
                            view.activity.selectedItem = item;
                            if (isValidIndex(item)) {
                                // move the pressed item to the end of the list
                                Globals.items.add((Item) Globals.items.remove(view.activity.selectedItem));
                                view.activity.selectedItem = Globals.items.size() - 1;
                                view.itemMoved = true;
                                Globals.playClick();
                            } else {
                                Globals.playClick();
                                Galdatra.flushPending(view.activity);
                                Galdatra.showDialogById(view.activity, 7);
                            }
                            // Items are saved whether or not an item was hit.
                            Galdatra.saveItems();
                        }
                    } else if (view.activity.panelState[2] == 0 && (int) view.actionArg == 4) {
                        Globals.playClick();
                        view.showPanel(2);
                    }
                } else if (view.activity.viewMode == 3) {
                    if ((int) view.actionArg != view.currentFrameIndex) {
                        Globals.playClick();
                    }
                    view.activity.repeating = false;
                    // The frame switch itself is done by pendingAction 32 on a later tick.
                    view.pendingAction = 32;
                    view.invalidate();
                } else if (view.activity.viewMode == 4 && (int) view.actionArg == 4 && view.activity.toolButtons != null
                        && view.pageIndex > 0) {
                    Globals.playClick();
                    view.pageIndex--;
                    view.invalidate();
                }
            } else if (view.activity.viewMode == 4 && view.pendingAction == 0 && view.activity.pendingPage >= 0) {
                if (view.jumpPending) {
                    view.pageIndex = view.activity.pendingPage;
                    view.jumpPending = false;
                    view.invalidate();
                }
                Galdatra.showPage(view.activity);
            } else if (view.pendingAction == 1) {
                view.pendingAction = 0;
                view.reloadDocument();
            } else if (view.pendingAction == 2) {
                view.selectFrame((int) view.actionArg);
            } else {
                if (view.pendingAction == 3) {
                    view.reload(view.actionArg == 1.0F, view.actionFlag == 1.0F);
                } else if (view.pendingAction == 5) {
                    view.gotoPage((int) view.actionArg, false);
                } else if (view.pendingAction == 10) {
                    view.pendingAction = 0;
                    // An unknown page name triggers a full reload instead of opening a page.
                    int page = view.findPageIndex(view.activity.pageName);
                    if (page == -1) {
                        view.reload(true, true);
                        return;
                    }
                    view.activity.openPage(page);
                    view.showCurrentPage();
                    return;
                } else if (view.pendingAction == 7) {
                    view.shareAs(1);
                } else if (view.pendingAction == 8) {
                    view.shareAs(2);
                } else if (view.pendingAction == 11) {
                    view.shareAs(4);
                } else if (view.pendingAction == 9) {
                    if (Globals.hasCamera) {
                        view.activity.launchingActivity = true;
                        Intent intent = new Intent();
                        intent.putExtra("iscreatefolder", false);
                        intent.setClass(view.activity, CameraPreview.class);
                        view.activity.startActivityForResult(intent, 3);
                    }
                } else if (view.pendingAction == 15) {
                    if (!Globals.rotateImage(view.activity.imagePath, view.actionArg)) {
                        Galdatra.showToast(view.activity,
                                view.activity.getText(R.string.no_mem_to_rotate).toString(), 1);
                    }
                    view.loadImage(true, view.activity.imagePath, view.activity.dialogMode, view.activity.cropOffsetY);
                    view.activity.rotated = true;
                    view.activity.lastViewMode = -1;
                    view.setViewMode(view.activity.viewMode);
                    return;
                } else if (view.pendingAction == 16) {
                    view.pendingAction = 0;
                    if (!view.saveDocument()) {
                        Globals.showIconToast(R.drawable.icon_invalid, view.getContext());
                    }
                    return;
                } else if (view.pendingAction == 17) {
                    view.activity.launchingActivity = true;
                    Intent intent = new Intent("android.intent.action.PICK",
                            MediaStore.Images.Media.INTERNAL_CONTENT_URI);
                    intent.setType("image/*");
                    view.activity.startActivityForResult(intent, 0);
                } else if (view.pendingAction == 18) {
                    // Items are loaded only when not already present. Nothing is selected if
                    // loading fails.
                    if (Globals.items != null || Globals.loadItems((float) view.activity.currentPage)) {
                        view.getContext();
                        Globals.selectItem(view.activity.currentPage);
                        view.invalidate();
                    }
                } else if (view.pendingAction == 19 || view.pendingAction == 20) {
                    view.showPanel(view.pendingAction == 19 ? 0 : 1);
                } else if (view.pendingAction == 21) {
                    view.showInfo();
                } else if (view.pendingAction == 23) {
                    Intent intent = new Intent();
                    intent.putExtra("minsize", (int) view.activity.minSize);
                    intent.setClass(view.activity, layoutanimation1.class);
                    view.activity.startActivityForResult(intent, 7);
                } else if (view.pendingAction == 22) {
                    view.showHelp();
                } else if (view.pendingAction == 24) {
                    view.activity.openPreferences();
                } else if (view.pendingAction == 25) {
                    view.toggleFullscreen();
                } else if (view.pendingAction == 12) {
                    view.pendingAction = 0;
                    view.showDialog(7, -1, Globals.defaultOption);
                    return;
                } else if (view.pendingAction == 27) {
                    // switch to the next frame, wrapping around
                    int size = view.activity.frames.size();
                    // With fewer than two frames there is nothing to switch to. The toast is
                    // 1-based: with 3 frames and index 2, next wraps to 0 and shows "1/3".
                    if (size >= 2) {
                        int next = view.currentFrameIndex + 1;
                        if (next >= size) {
                            next = 0;
                        }
                        view.actionArg = next;
                        view.switchFrame(false);
                        next++;
                        Galdatra.showToast(view.activity, next + "/" + size, 0);
                    }
                } else if (view.pendingAction == 29) {
                    // The page bitmap is released before reloading. The last path is reloaded if
                    // there is one, else view mode 2 is reloaded.
                    Galdatra.recycleQuietly(view.activity.pageBitmap);
                    view.activity.pageBitmap = null;
                    view.activity.imagePath = "";
                    if (view.activity.lastPath.length() > 0) {
                        view.activity.pendingPath = new String(view.activity.lastPath);
                        view.activity.loadState = -2;
                        view.reloadDocument();
                    } else {
                        view.activity.viewMode = 2;
                        view.reload(true, false);
                    }
                } else if (view.pendingAction == 30) {
                    view.pendingAction = 0;
                    view.showMenu(4);
                    return;
                } else if (view.pendingAction == 32) {
                    view.pendingAction = 0;
                    view.switchFrame(true);
                    return;
                }
                // Branches that return early clear pendingAction themselves where needed. All
                // others are cleared here.
                view.pendingAction = 0;
            }
        } else {
            view.activity.repeatHandled = true;
            if (view.activity.viewMode <= 1) {
                // Jumping to the end moves the insertion index past the last stroke and leaves the
                // scroll offset unchanged.
                if (view.activity.jumpToStart) {
                    view.activity.currentFrame.styleIndex = 0;
                    view.activity.currentFrame.scrollOffset = 0.0F;
                } else {
                    view.activity.currentFrame.styleIndex = view.activity.currentFrame.points.size();
                }
                view.refreshPage(null, true, -1);
            } else if (view.activity.pageBitmap != null) {
                // The end offset is the bitmap extent minus the screen extent along the scroll
                // direction. A 2000-wide bitmap on a 480-wide screen gives 1520. View mode 4
                // always scrolls vertically.
                view.activity.currentFrame.scrollOffset = view.activity.jumpToStart ? 0
                        : !view.activity.verticalMode && view.activity.viewMode != 4
                                ? view.activity.pageBitmap.getWidth() - view.activity.dialogMode
                                : view.activity.pageBitmap.getHeight() - view.activity.cropOffsetY;
                view.updateScroll();
                view.invalidate();
            }
        }
    }
}
