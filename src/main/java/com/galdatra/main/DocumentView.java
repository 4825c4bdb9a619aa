package com.galdatra.main;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.FloatMath;
import android.view.View;
import java.io.File;
import java.util.ArrayList;

/**
 * View with the main document canvas.
 */
public final class DocumentView extends View {
    private float anchor;
    private float downX;
    private float downY;
    private float touchX;
    private float touchY;
    private float lastTouchX;
    private float downY2;
    private float accumulatedDx;
    private float accumulatedDy;
    private float baseScale;
    private float dragOffsetX;
    private float dragOffsetY;
    float animDeltaY;
    float prevOffsetX;
    private float dragDeltaX;
    private float flingVelocityX;
    private float flingVelocityY;
    private float dragX;              // the scroll speed
    private float dragStartX;         // the scroll deceleration
    private float flingDecelX;
    public float offsetX;
    private float flingDecelY;
    private boolean isDragging2;
    private boolean isScaling;
    private boolean isDragging;
    private boolean isBusy;
    private int downSlot;
    private int downPageIndex;
    boolean pendingDrop;
    private int animationStep;
    private int lastFailFrame;
    private long lastFrameTime;
    private long lastEventTime;
    public float offsetY;
    float lastX;
    float lastY;
    Bitmap backBitmap;
    private Canvas backCanvas;
    private Canvas cacheCanvas;
    private boolean horizontal;
    private boolean isLongPress;
    private float cacheWidth;
    private float cacheHeight;
    private float cursorWidth;
    private int dirty;
    int animIndex;
    final Galdatra app;
    private RectF scaleRect = new RectF();
    private Rect iconBounds = new Rect();
    private Rect srcRect = new Rect();
    private Rect dstRect = new Rect();
    private RefreshHandler mCallback = new RefreshHandler();
    private Context context_;             // the app context
    int pendingIndex;
    private int lastRecord;
    private int selectedRecord;
    int rangeEnd;                         // the end of the selected range, or -1: unset
    int rangeStart;                       // the start of the selected range, or -1: unset
    private int lastPickedIndex;
    private int addText2Menu;
    private int revertMenu;
    private int addMenu;
    private int fontMenu;
    Bitmap backBuffer;
    private Canvas bufferCanvas;
    private Path strokePath;
    boolean changed;
    private int actionIndex;
    int activePointerId;
    private int lastPointerId;
    private PointF touchPoint;
    int currentFrameIndex;
    private float delta;                  // the accumulated scroll distance
    boolean isFlinging;
    private boolean batchMode;
    boolean backPressed;
    public AppWebView[] buttons;

	/**
	 * Create and initialize the style and several graphic parameters.
	 * @param context
	 */
	private DocumentView(Galdatra aw, Context context) {
		super(context);
		app = aw;
		// copy the app context
		context_ = context;
		// -1 marks unset indices and menus.
		pendingIndex = 0;
		lastRecord = -1;
		selectedRecord = -1;
		rangeEnd = -1;
		rangeStart = -1;
		lastPickedIndex = -1;
		aw.selectedFrame = -1;
		addText2Menu = -1;
		revertMenu = -1;
		addMenu = -1;
		fontMenu = -1;
		backBuffer = null;
		bufferCanvas = null;
		strokePath = new Path();
		changed = false;
		actionIndex = 0;

		aw.fillPaint = new Paint();
		aw.fillPaint.setStyle(Paint.Style.FILL);
		aw.fillPaint.setAntiAlias(false);
		aw.fillPaint.setColor(aw.fillColor);
		aw.outlinePaint = new Paint();
		aw.outlinePaint.setStyle(Paint.Style.STROKE);
		aw.outlinePaint.setAntiAlias(false);
		aw.outlinePaint.setColor(-2004318072);
		aw.outlinePaint.setStrokeJoin(Paint.Join.ROUND);
		aw.outlinePaint.setStrokeCap(Paint.Cap.ROUND);

		activePointerId = -1;
		lastPointerId = -1;
		touchPoint = new PointF();
		aw.boundsRect = new RectF();

		// current style and group
		aw.frames = new ArrayList<>();
		aw.savedIconIndex = 0;
		currentFrameIndex = 0;
		aw.currentGroup = new TextBlockGroup(null, aw.defaultGroupId);
		aw.selectedGroup = null;

		// history scrolling
		delta = 0.0f;
		isFlinging = false;

		batchMode = false;
		aw.savedActionMode = false;
		aw.pendingObject = null;

		backPressed = true;
		buttons = null;
		aw.pendingFrames = new ArrayList<>();
	}

	DocumentView(Galdatra aw, Context context, byte i) {
		this(aw, context);
	}

	private void updateVelocity() {
    	long frameMs = System.currentTimeMillis();
    	long dt = frameMs - lastEventTime;
    	// A fling starts only when the last move came 1 to 199 ms ago. Otherwise delta is left as
    	// is and nothing starts.
    	if ((dt < 200) && (dt > 0)) {
    		// The speed is delta/dt in units per millisecond, and the deceleration is speed/2000,
    		// so the linear slow-down reaches zero after 2000 ms. For example, delta 300 over dt
    		// 100 gives speed 3, deceleration 0.0015, and about 3000 units of travel.
    		dragStartX = (dragX = delta / dt) / 2000.0f;
    		delta = 0;
    		animateScroll();
    	}
	}

	/**
	 * Copy the pen settings of the current style to the defaults and store them.
	 */
	static void savePenPreferences(DocumentView view) {
		Globals.defaultPenType = view.app.currentStyle.penType;
		Globals.defaultPenColor = view.app.currentStyle.penColor;
		Globals.defaultPenSize = view.app.currentStyle.penSize;
		Globals.defaultPenOpacity = view.app.currentStyle.penOpacity;
		Globals.defaultPenStyle = view.app.currentStyle.penStyle;
		Globals.defaultPenFlags = view.app.currentStyle.penFlags;
		view.storeSettings();
		Globals.showStatusIcon(R.drawable.icon_check_transp, view.getContext());
	}

	/**
	 * Return whether the scroll offsets are within bounds, or else correct them.
	 * @return whether the scrolling is within bounds
	 */
	final boolean isWithinBounds() {
		boolean result;
		// This clamps scrollOffset into 0..maxDx and returns false whenever it had to clamp; the
		// scroll animation stops on that result.
		if (app.currentStyle.scrollOffset < 0.0f) {
			app.currentStyle.scrollOffset = 0.0f;  				// set to left boundary
			result = false;
		} else {
			float maxDx;
			if (app.editState <= 1) {
				int strokesTotal = app.currentStyle.strokes.size();
				// With no strokes, a non-negative offset is accepted as is.
				if (strokesTotal <= 0)
					return true;  // no strokes
				Stroke lastStroke = (Stroke) app.currentStyle.strokes.get(strokesTotal - 1); //the last stroke
				if (app.verticalLayout) {
					maxDx = lastStroke.bottom - app.cropOffsetY;
				} else if (app.horizontalLayout) {
					maxDx = lastStroke.right - app.dialogMode;
				} else {
					// Without a layout flag, the bound is the negated left edge of the last
					// stroke, or for a child style the frame's left edge times dialogMode.
					maxDx = -(app.currentStyle.parentIndex == -1 ? lastStroke.left : app.currentStyle.frameRect.left * app.dialogMode);
				}
			} else if (app.shareBitmap != null) {
				// editState 4 and the vertical layout are bounded by the bitmap height; the other
				// case is bounded by its width.
				maxDx = app.editState == 4 ? app.shareBitmap.getHeight() - app.cropOffsetY	// the lower side of the bitmap
						: app.verticalLayout ? app.shareBitmap.getHeight() - app.cropOffsetY
						: app.shareBitmap.getWidth() - app.dialogMode;		// the right side of the bitmap
			} else {
				maxDx = 0.0f;
			}
			// Content shorter than the view gives a negative extent, which pins the offset at 0.
			if (maxDx < 0.0f) {
				maxDx = 0.0f;
			}
			if (app.currentStyle.scrollOffset > maxDx) {
				app.currentStyle.scrollOffset = maxDx;			 // set to right boundary
				result = false;
			} else {
				result = true;
			}
		}
		return result;
	}

    /**
     * Animate document scrolling.
     */
	final void animateScroll() {
		final float dV = 0.0f;
		// Any non-zero speed keeps animating; the animation ends only when dragX is exactly zero.
		if (Math.abs(dragX) <= dV)
			return;

		// dt is the real time since the previous frame or event, so the travel does not depend on
		// the frame rate.
		final long dt = (lastFrameTime = System.currentTimeMillis()) - lastEventTime;
		lastEventTime = lastFrameTime;
		invalidate();

		////////// calculate speed changes
		final float lastSpeed = dragX;
		dragX -= dragStartX * dt;			// get new time-based speed

		// The deceleration is meant to share the speed's sign. A step that overshoots zero stops
		// the scroll instead of reversing it, and no further frame is scheduled.
		if (lastSpeed < 0.0f && dragX >= 0.0f || lastSpeed >= 0.0f && dragX < 0.0f) {
			dragX = 0.0f;		// clamp to zero if we changed speed sign
		} else {
			////////// find and set offsets
			app.currentStyle.scrollOffset += dragX * dt;
			// Hitting a bound zeroes the speed, but the cache is still re-rendered at the clamped
			// offset.
			if (isWithinBounds()) {
				mCallback.scheduleRefresh();
			} else {
				dragX = 0;
			}
			renderCache();
		}
	}

	static void requestRedraw(DocumentView view) {
		view.redraw(true);
	}

	/**
     * Animate the fling of the document offsets.
     */
	final void animateFling2D() {
		// The fling stops once the combined speed is below 1e-6.
		if (FloatMath.sqrt(flingVelocityX * flingVelocityX + flingVelocityY * flingVelocityY) < 1e-6f)
			return;
		
    	long dt = (lastFrameTime = System.currentTimeMillis()) - lastEventTime;
        lastEventTime = lastFrameTime;
        invalidate();

		// calculate speed changes
		float lastSpeed = flingVelocityX;
		flingVelocityX -= flingDecelX * dt;			// get new time-based x speed
		if (lastSpeed < 0.0f && flingVelocityX >= 0.0f || lastSpeed >= 0.0f && flingVelocityX < 0.0f)
			flingVelocityX = 0.0f;		// clamp to zero if we changed speed sign
		
		lastSpeed = flingVelocityY;
		flingVelocityY -= flingDecelY * dt;			// get new time-based y speed
		if (lastSpeed < 0.0f && flingVelocityY >= 0.0f || lastSpeed >= 0.0f && flingVelocityY < 0.0f)
			flingVelocityY = 0.0f;		// clamp to zero if we changed speed sign
			
		if (flingVelocityX != 0 || flingVelocityY != 0) {  
			// find and set offsets
			app.zoomX += flingVelocityX * dt;
			app.zoomY += flingVelocityY * dt;
			// A true result from clampToBounds stops both axes at once.
			if (clampToBounds()) {
				flingVelocityX = flingVelocityY = 0;
			} else
				mCallback.scheduleRefresh();
		}
	}
	
	/**
	 * Copy the layout settings to the defaults and store them.
	 */
	static void savePreferences(DocumentView view) {
		Globals.defaultHorizontalLayout = view.app.horizontalLayout;
		Globals.defaultVerticalLayout = view.app.verticalLayout;
		Globals.defaultIconIndex = view.app.savedIconIndex;
		Globals.defaultActionMode = view.app.savedActionMode;
		Globals.defaultStatusInfo = view.app.StatusInfoString;
		view.storeSettings();
		Globals.showStatusIcon(R.drawable.icon_check_transp, view.getContext());
	}

	/**
	 * Move the stroke cursor of the current style to the strokes visible at the scroll offset.
	 */
	private void updateCurrentIndex() {
        int jumpedIdx = 0;
        int numOfItems = app.currentStyle.strokes.size();

        if (numOfItems == 0) {
            app.currentStyle.scrollOffset = 0.0f;
        } else {
            // The cursor is an insertion point one past its stroke, so it is clamped into
            // 0..size-1 before being used as a list index.
            int strokeIdx = app.currentStyle.cursorIndex;
            if (strokeIdx >= numOfItems) {
                strokeIdx = numOfItems - 1;
            } else if (strokeIdx < 0) {
                strokeIdx = 0;
            }
            // get the current stroke from the history
            Stroke strokeY = (Stroke) app.currentStyle.strokes.get(strokeIdx);
            int i;
            if (app.verticalLayout) {
                float pageNum = app.currentStyle.scrollOffset;
                // If the cursor stroke starts before the offset, the cursor moves forward past
                // every stroke whose top is <= the offset, plus one more. If it ends past the
                // visible end (cropOffsetY beyond the offset), the cursor moves back to the last
                // stroke ending inside it.
                if (strokeY.top < pageNum) {
                    // get the stroke index next to the history position
                    jumpedIdx = strokeIdx;
                    do {
                        jumpedIdx++;
                    } while (jumpedIdx < numOfItems && ((Stroke) app.currentStyle.strokes.get(jumpedIdx)).top <= pageNum);
                    if (++jumpedIdx >= numOfItems) {
                        jumpedIdx = numOfItems - 1;
                    }
                } else {
                    float limit = app.cropOffsetY + app.currentStyle.scrollOffset;
                    if (!(strokeY.bottom > limit)) {
                        jumpedIdx = strokeIdx;
                    } else {
                        // get the stroke index previous to the history position
                        for (i = strokeIdx; i >= 0 && ((Stroke) app.currentStyle.strokes.get(i)).bottom > limit; i--) {}
                        // When every stroke down to index 0 ends past the limit, jumpedIdx stays
                        // 0.
                        if (i >= 0) {
                            jumpedIdx = i;
                        }
                    }
                }
            } else if (app.horizontalLayout) {
                float pageNum = app.currentStyle.scrollOffset;
                if (strokeY.left < pageNum) {
                    // get the stroke index next to the history position
                    jumpedIdx = strokeIdx;
                    do {
                        jumpedIdx++;
                    } while (jumpedIdx < numOfItems && ((Stroke) app.currentStyle.strokes.get(jumpedIdx)).left < pageNum);
                    if (++jumpedIdx >= numOfItems) {
                        jumpedIdx = numOfItems - 1;
                    }
                } else {
                    float limit = app.dialogMode + app.currentStyle.scrollOffset;
                    if (!(strokeY.right > limit)) {
                        jumpedIdx = strokeIdx;
                    } else {
                        // get the stroke index previous to the position
                        for (i = strokeIdx; i >= 0 && ((Stroke) app.currentStyle.strokes.get(i)).right > limit; i--) {}
                        if (i >= 0) {
                            jumpedIdx = i;
                        }
                    }
                }
            } else {
                // Without a layout flag the offset is negated, so the strokes are compared by left
                // against -scrollOffset and by right against dialogMode - scrollOffset.
                float pageNum = -app.currentStyle.scrollOffset;
                if (!(strokeY.left < pageNum)) {
                    float limit = app.dialogMode - app.currentStyle.scrollOffset;
                    if (strokeY.right > limit) {
                        // get the stroke index next to the history position
                        jumpedIdx = strokeIdx;
                        do {
                            jumpedIdx++;
                        } while (jumpedIdx < numOfItems && ((Stroke) app.currentStyle.strokes.get(jumpedIdx)).right > limit);
                        if (++jumpedIdx >= numOfItems) {
                            jumpedIdx = numOfItems - 1;
                        }
                    } else {
                        jumpedIdx = strokeIdx;
                    }
                } else {
                    for (i = strokeIdx; i >= 0 && ((Stroke) app.currentStyle.strokes.get(i)).left < pageNum; i--) {}
                    if (i >= 0) {
                        jumpedIdx = i;
                    }
                }
            }
            // set the stroke pointer
            if (jumpedIdx != strokeIdx) {
                app.currentStyle.cursorIndex = jumpedIdx + 1;
                if (app.currentStyle.cursorIndex > numOfItems)
                    app.currentStyle.cursorIndex = numOfItems - 1;
            }
        }
	}
	
	/**
	 * Update the frame bounds from the strokes of the current style, or of its parent frame.
	 */
	final void switchPage() {
		int nextIndex = app.currentStyle.parentIndex;
		// For a child style, the parent becomes current during the update and prevIndex keeps the
		// child's index for the switch back. For a top-level style, prevIndex stays -1.
		int prevIndex = nextIndex == -1 ? -1 : currentFrameIndex;
	
		if (nextIndex != -1) {
			app.currentStyle = (ElementStyle) app.frames.get(currentFrameIndex = nextIndex);
		}
		
		int strokesTotal = app.currentStyle.strokes.size();
		// Only an unlabeled style with strokes gets its frame resized; otherwise a child is just
		// made current again.
		if ((app.currentStyle.label.length() <= 0) && (strokesTotal != 0)) {
			Stroke lastStroke = (Stroke) app.currentStyle.strokes.get(strokesTotal - 1);
			RectF segW = app.currentStyle.frameRect;
			float scale = scaleFactor();
			// segW2 must be taken before any write, because scaleDiff is the same RectF as
			// frameRect and is changed in place. The new edge is the scaled frame origin plus the
			// last stroke's extent, divided back by the scale: top 10 at scale 2 gives 20, and a
			// last bottom of 300 yields (20 + 300) / 2 = 160.
			RectF segW2 = scaleRectF(segW, scale);
			RectF scaleDiff = app.currentStyle.frameRect; //adjust the frame bottom
			if (app.verticalLayout) {
				scaleDiff.bottom = (segW2.top + lastStroke.bottom) / scale;
			} else { //adjust the frame right or left
				if (app.horizontalLayout) {
					scaleDiff.right = (segW2.left + lastStroke.right) / scale;
				} else {
					// Without a layout flag, the left edge is the right edge minus the span from
					// the first stroke's right to the last stroke's left.
					scaleDiff.left = (segW2.right - (((Stroke) app.currentStyle.strokes.get(0)).right - lastStroke.left)) / scale;
				}
			}
			// A top-level frame passes its new edge to every frame whose parentIndex points at it.
			if (nextIndex == -1) {
				int oSize = app.frames.size();
				for (int i = 0; i < oSize; i++) {
					ElementStyle page = (ElementStyle) app.frames.get(i);
					if (page.parentIndex == currentFrameIndex) {
						RectF framePlace = page.frameRect; //adjust the frame sizes
						if (app.verticalLayout)
							framePlace.bottom = scaleDiff.bottom;
						else {
							if (app.horizontalLayout)
								framePlace.right = scaleDiff.right;
							else framePlace.left = scaleDiff.left;
						}
					}
				}
			} else {
				// This is the parent's rect. It is read before the child becomes current again,
				// and then its edge is copied into the child.
				RectF scaleDiff2 = app.currentStyle.frameRect;
				app.currentStyle = (ElementStyle) app.frames.get(currentFrameIndex = prevIndex); //load the previous style
				RectF segW4 = app.currentStyle.frameRect;
				if (app.verticalLayout)
					segW4.bottom = scaleDiff2.bottom;
				else {
					if (app.horizontalLayout)
						segW4.right = scaleDiff2.right;
					else segW4.left = scaleDiff2.left;
				}
			}
		} else if (nextIndex != -1) {
			app.currentStyle = (ElementStyle) app.frames.get(currentFrameIndex = prevIndex);
		}
	}
	
	/**
	 * Switch to the first empty page.
	 */
	final void selectEmptyPage() {
		String str = app.currentStyle.label;
		if ((str.length() != 0) || (app.currentStyle.parentIndex != -1)) {
			int i = 0, oSize = app.frames.size();
			while (i < oSize) {
				ElementStyle page = (ElementStyle) app.frames.get(i);
				if ((page.label.length() == 0) && (page.parentIndex == -1)) {
					currentFrameIndex = i;
					app.currentStyle = page;
					break;
				}
				i++;
			}
		}
	}
	
	final void resetPage() {
		switchFrame();
		app.currentGroup = new TextBlockGroup(null, app.defaultGroupId);  // create a new working group with the default group id
		app.selectedGroup = null;  // no group is selected yet
		app.selectedFrame = -1;
	}

	/**
	 * Undo a single stroke or the last editing session.
	 */
	final void undo() {
        int groupSize = app.historyGroup.groups.size();
        // Session groups are undone before single strokes; single strokes are removed only once
        // the group history is empty.
        if (groupSize > 0) { // the history has groups
            // Append the last editing session to the redo-buffers, and remove it from the history.
            app.redoGroups.add((TextBlockGroup) app.historyGroup.groups.get(groupSize - 1)); // append to redo-buffer
            // The two redo buffers exclude each other: pushing to one clears the other.
            app.redoStrokes.clear();  // clear the stroke redo-buffer
            app.historyGroup.groups.remove(groupSize - 1);  // remove the group

            drawStrokes();
            // When the last group is gone, the items are recreated and a fresh working group
            // replaces the old one.
            if (app.historyGroup.groups.size() == 0) {
                createItems();
                app.currentGroup = new TextBlockGroup(null, app.defaultGroupId);   // create a new working group with the default group id
                app.selectedGroup = null;  // clear the selected group
                app.selectedFrame = -1;
            }
            app.documentChanged = true;
            invalidate();
        } else {
            // remove the stroke before the cursor
            int id = app.currentStyle.cursorIndex - 1;
            if ((id >= 0) && (id < app.currentStyle.strokes.size())) {
                app.redoStrokes.add((Stroke) app.currentStyle.strokes.get(id));  // append to redo-buffer
                app.redoGroups.clear();  // clear the group redo-buffer
                app.currentStyle.strokes.remove(id);  // remove the element
                app.currentStyle.cursorIndex--;     // move the cursor backward
                if (app.currentStyle.cursorIndex < 0)
                    app.currentStyle.cursorIndex = 0;  // fix rewinded pointer
                if (app.currentStyle.cursorIndex == 0)
                    app.currentStyle.scrollOffset = 0.0f;  // fix rewinded offset
                app.documentChanged = true;  // set the changed flag
            }
            rebuildLayout(null, true, 0);
        }
	}

    /**
     * Add a stroke to the document.
     */
	private void addStroke() {
		Stroke stroke = new Stroke(app.currentStyle.penStyle);
		// cursorIndex must be within 0..size, or ArrayList.add throws IndexOutOfBoundsException.
		app.currentStyle.strokes.add(app.currentStyle.cursorIndex, stroke);  // add a new stroke at the cursor
		app.currentStyle.cursorIndex++;  // increase cursor position index
		app.documentChanged = true;  // set the document changed flag
		rebuildLayout(null, false, 0);
		rebuildLayout(null, true, -1);
	}
	
	/**
	 * Return if we have a selected range.
	 * @return whether a range is selected
	 */
	private boolean hasSelection() {
		// The range is inclusive, so end - start + 1 is the stroke count: start 2 and end 4 give 3
		// strokes.
		return (rangeStart >= 0) && (rangeEnd - rangeStart + 1 > 0);
	}
	
	/**
	 * Paste the clipboard strokes at the cursor.
	 */
	private void pasteBuffer() {
		int clipSize = app.clipboard.size();
		if (clipSize == 0)
			return;
		
		deleteRange(false);
					
		// add the buffer strokes before the current stroke
		for (int i = 0; i < clipSize; i++) {
			// A new Stroke is built from each entry, so the clipboard list keeps its own objects
			// and can be pasted again.
			Stroke c = new Stroke((Stroke) app.clipboard.get(i));
			app.currentStyle.strokes.add(app.currentStyle.cursorIndex, c);
			// Advancing after each insert keeps the clipboard order: [a, b] at cursor 3 lands at 3
			// and 4 and leaves the cursor at 5.
			app.currentStyle.cursorIndex++;  // increase the cursor index after adding the stroke
		}				
		// The selection is cleared because its indices no longer match the shifted strokes.
		rangeStart = rangeEnd = -1;
		app.documentChanged = true;
		rebuildLayout(null, false, 0);
		rebuildLayout(null, true, -1);
	}

	/**
	 * Set the background bitmap for the full-screen display.
	 */
	private void setShareImage() {
		if (!isDocumentEmpty() && (app.shareBitmap != null))
			Globals.backgroundBitmap = app.shareBitmap;
		else
			Globals.backgroundBitmap = null;
	}

	/**
	 * Save the document and its background image, then run the pending action.
	 */
	final void saveDocument() {
		// The background file is named after savedPath, or after documentPath when savedPath is
		// empty.
		String backPath = (app.savedPath.length() == 0 ? app.documentPath : app.savedPath) + "_back.jpg";
		File backFile = new File(backPath);
		// exists is read once, before the file may be deleted or copied, and the later checks use
		// that first value.
		boolean exists = backFile.exists();
		// An empty pendingPath means no background: an existing file is removed and backPath is
		// emptied.
		if (app.pendingPath.length() == 0) {
			if (exists) {
				backFile.delete();
			}
			backPath = "";
		} else if (!exists || !Globals.isSameFile(app.pendingPath, backPath)) {
			// pendingAction -10 uses the pending file in place instead of copying it, then is
			// reset to -1 so the save ends with onDocumentSaved.
			if (app.pendingAction == -10) {
				backPath = app.pendingPath;
			} else {
				Globals.copyFile(app.pendingPath, backPath);
			}
		}
		if (app.pendingAction == -10) {
			app.pendingAction = -1;
		}
		// When the document was saved under another name, the existing background is copied to the
		// new name.
		if (exists && app.savedPath.length() > 0 && app.documentPath.length() > 0 && !Globals.isSameFile(app.documentPath, app.savedPath)) {
			// copy the background image to the new document name
			File newBackFile = new File(app.documentPath + "_back.jpg");
			if (newBackFile.exists()) {
				newBackFile.delete();
			}
			Globals.copyFile(backPath, newBackFile.getPath());
		}
		prepareSave();
		String jpgPath = app.documentPath + ".jpg";
		// The JPEG is written first; if that fails, nothing else is saved.
		if (!saveJpeg(jpgPath)) {
			invalidate();
		} else {
			if (saveFile(app.documentPath + ".hwo")) {
				if (app.pendingPath.length() > 0 && (!exists || !Globals.isSameFile(app.pendingPath, backPath))) {
					Globals.copyFile(app.pendingPath, backPath);
				}
				Globals.registerDocument(app.documentPath, app.screenHeightUnits);
				app.savedPath = app.documentPath;
				if (app.pendingAction == 0) {
					clearDocument();
				} else {
					if (app.pendingAction == 1) {
						app.editState = 2;
						refreshState(true, false);
						showDialog(7, -1, null);
						// This early return skips onDocumentSaved.
						return;
					}
					if (app.pendingAction == 3) {
						showFullScreen();
					} else if (app.pendingAction == 4) {
						Globals.savedOffsetX = app.zoomX;
						Globals.savedOffsetY = app.zoomY;
						saveThumbnail();
						Globals.exportImage(null, app.documentPath, null, true);
					} else if (app.pendingAction == 5) {
						Globals.exportDocument(app);
					}
				}
			} else {
				// When the .hwo write fails, the JPEG is deleted and savedPath is cleared.
				app.showMessage(R.string.cant_write_file);
				app.savedPath = "";
				Globals.deleteFile(jpgPath);
			}
			app.editState = 2;
			refreshState(true, false);
			if (app.pendingAction == -1) {
				app.onDocumentSaved();
			}
		}
	}

	/**
	 * Open the color dialog with the color of the selected strokes, or of the drawing paint.
	 */
	final void openColorDialog() {
		int mode;
		int color;
		// Mode 1 is used only for a partial selection, and the first selected stroke gives the
		// color. A range covering every stroke counts as no selection and uses the paint color.
		if (rangeStart != -1 && rangeEnd >= rangeStart && (rangeStart != 0 || rangeEnd != app.currentStyle.strokes.size() - 1)) {
			mode = 1;
			color = ((Stroke) app.currentStyle.strokes.get(rangeStart)).color;
		} else {
			mode = 0;
			color = app.drawPaint.getColor();
		}
		app.showColorDialog(mode, color);
	}

	/**
	 * Show the document image in full screen.
	 */
	private void showFullScreen() {
		String basePath;
		if (isDocumentEmpty() && Globals.imageItems != null && isValidFrame(app.selectedItem)) {
			basePath = ((ImageItem) Globals.imageItems.get(app.selectedItem)).path;
		} else {
			basePath = app.savedPath;
		}
		File file;
		// The _back.jpg file is used only for a single frame with no strokes, and only if it
		// exists; otherwise the .jpg is used.
		if (app.currentStyle.strokes.size() != 0 || app.frames.size() != 1
				|| !(file = new File(basePath + "_back.jpg")).exists()) {
			file = new File(basePath + ".jpg");
		}
		String path;
		// This reduces to: no share bitmap, or an unchanged document with a non-zero icon index
		// and an existing file. In that case the file path is sent, or nothing is shown if the
		// file is missing; otherwise the bitmap goes through Globals with an empty path.
		if (file.exists() && app.shareBitmap == null || app.shareBitmap == null || !app.documentChanged && app.savedIconIndex != 0 && file.exists()) {
			if (!file.exists()) {
				return;
			}
			path = file.getPath();
		} else {
			path = "";
			setShareImage();
		}
		Intent intent = new Intent();
		intent.putExtra("jpgpath", path);
		intent.setClass(app, FullScreenDisplay.class);
		app.startActivityForResult(intent, 8);
	}

	/**
	 * Finish editing the current page.
	 */
	private void finishEditing() {
		if (app.pendingPath.length() > 0) {
			switchMode(2, true);
			app.editState = 3;
			
			renderPages();
			invalidate();
		} else {
			app.saveState = 1;
			app.editState = 2;
			int srcPage = currentFrameIndex;
			refreshState(true, false);

			setMode(3);

			// If the current frame changed during the calls above, the earlier frame becomes
			// current again.
			if (srcPage != currentFrameIndex) {
				app.currentStyle = (ElementStyle) app.frames.get(currentFrameIndex = srcPage);
			}
		}
	}

	/**
	 * Start and stop the timers.
	 */
	private void syncTimers() {
		boolean hasInput = isDocumentEmpty();
		// When isDocumentEmpty() is true, this starts the timer (if the selection is inactive) and
		// saves a thumbnail. Otherwise it stops refreshing while the selection is active.
		if (hasInput) {
			if (!app.selection.active)
				startTimer();
			saveThumbnail();
		} else
			if (app.selection.active)
				stopRefresh();
	}

	/**
	 * Add a page.
	 */
	private void addPage() {
		// This is read before the add, so it is the new page's index.
		currentFrameIndex = app.frames.size();
		ArrayList frames = app.frames;
		ElementStyle page = new ElementStyle();
		app.currentStyle = page;
		frames.add(page);

		app.documentChanged = true;
		app.editState = 0;
		refreshState(true, true);
	}

	/**
	 * Open the watch view.
	 */
	private void openWatch() {
		app.watchOpen = true;

		Intent intent = new Intent();
		intent.putExtra("centerx", app.offsetY);
		intent.putExtra("centery", app.offsetX);
		intent.putExtra("screenwidth", app.frameWidth);
		intent.putExtra("screenheight", app.frameHeight);
		intent.setClass(app, MyWatch.class);
		app.startActivity(intent);
	}

	/**
	 * Cancel the pending edit and rebuild the layout from the stroke before the cursor.
	 */
	private void cancelPending() {
        // batchMode is set only around the rebuild, which starts at the stroke before the cursor,
        // clamped to 0.
        batchMode = true;
		app.documentChanged = true;
		int pos = app.currentStyle.cursorIndex - 1;
		rebuildLayout(null, false, (pos < 0) ? 0 : pos);
		batchMode = false;
		selectEmptyPage();
		setMode(3);
		setMode(2);
	}
	
	/**
	 * Remove the current page.
	 */
	final void removePage() {
		int oSize = app.frames.size();
		// Nothing happens unless at least two frames exist.
		if (oSize >= 2) {
			// Both arrays are filled before anything is removed, because removals shift indices.
			// oldFrames[i] is frame i, and childStyles[i] is the parent frame object of frame i,
			// or null for a top-level frame.
			ElementStyle[] oldFrames = new ElementStyle[oSize];
			ElementStyle[] childStyles = new ElementStyle[oSize];
			for (int i = 0; i < oSize; i++) {
				ElementStyle page = (ElementStyle) app.frames.get(i);
				oldFrames[i] = page;
				childStyles[i] = (page.parentIndex == -1) ? null : (ElementStyle) app.frames.get(page.parentIndex);
			}			
			app.frames.remove(currentFrameIndex);
			
			// delete the child frames
			for (int i = app.frames.size() - 1; i >= 0; i--) {
				ElementStyle page = (ElementStyle) app.frames.get(i);
				if (page.parentIndex == currentFrameIndex)
					app.frames.remove(i);
			}
			
			// restore the parent indices of the child frames
			int newSize = app.frames.size();
			// Parent indices are rebuilt by object identity. For example, with frames A, B, C, D
			// and D's parent C at 2, removing B moves C to 1, so D.parentIndex becomes 1.
			for (int i = 0; i < newSize; i++) {
				final ElementStyle page = (ElementStyle) app.frames.get(i);
				if (page.parentIndex == -1)
					continue;  // check for parent-ship
				for (int j = 0; j < oSize; j++) {
					if (oldFrames[j] == page) {
						ElementStyle parent = childStyles[j];
						if (parent != null) {
							for (int k = 0; k < newSize; k++) {
								if (app.frames.get(k) == parent) {
									page.parentIndex = k;
									break;
								}
							}
						}
						break;
					}
				}
			}
			app.documentChanged = true;

			// check if a frame is empty
			boolean hasEmptyFrame = false;
			for (int i = 0; i < newSize; i++)
				if (((ElementStyle) app.frames.get(i)).label.length() == 0) {
					hasEmptyFrame = true;
					break;
				}
			// If any frame still has an empty label, frame 0 becomes current; otherwise a new page
			// is added.
			if (hasEmptyFrame && (newSize != 0)) {
                currentFrameIndex = 0;
				app.currentStyle = (ElementStyle) app.frames.get(0);
				animDeltaY = 0;
				finishSwitch(false);
			} else
				addPage();
		}
	}

	/**
	 * Add an image item from the selected shortcut.
	 */
	final void addImageItem() {
		if (!Globals.imagesEnabled) return;
		invalidate();
		String src = (String) app.imagePaths.get(app.shortcutIndex);
		if (Globals.isInvalidImage(src)) {
			Globals.showStatusIcon(R.drawable.icon_invalid, getContext());
			return;
		}
		Globals.savedOffsetX = app.zoomX - (app.offsetY - offsetX);
		Globals.savedOffsetY = app.zoomY - (app.offsetX - offsetY);
		Context c = getContext();
		
		// The icon is passed scaled to a square of screenHeightUnits * iconScale pixels,
		// truncated: 40 units at 1.5 give 60.
		Bitmap icon = BitmapFactory.decodeResource(app.appResources, R.drawable.icon_hourglass);
		int iconSize = (int) (app.screenHeightUnits * Globals.iconScale);
		
		ImageItem nic = Globals.loadImageItem(c, src, Bitmap.createScaledBitmap(icon, iconSize, iconSize, true), true);
		if (nic != null) {
			Globals.setItemIcon(icon, nic.bounds);
			if (isEditing()) 
				invalidate();

			// mark the used slots, and select the first free slot
			final int siz = Globals.imageItems.size(), bsize = buttons.length;
			boolean isUsed[] = new boolean[bsize];
			for (int i = 0; i < bsize; i++)
				isUsed[i] = false;
			for (int i = 0; i < siz; i++) {
				int select = ((ImageItem) Globals.imageItems.get(i)).slot;
				if ((select < bsize) && (select >= 0))
					isUsed[select] = true;
			}
			int select = -1;

			for (int i = 0; i < bsize; i++)
				if (!isUsed[i]) {
					select = i;
					break;
				}
			// When every slot is taken, the array grows by one and the new null entry becomes the
			// slot.
			if (select == -1) {
				// extend the button array
				AppWebView[] nbuttons = new AppWebView[bsize + 1];
				for (int i = 0; i < bsize; i++)
					nbuttons[i] = buttons[i];
				nbuttons[bsize] = null;			
				buttons = nbuttons;

				select = buttons.length - 1;	// the new slot
			}

			nic.slot = select;
			ArrayList<ImageItem> list = new ArrayList<ImageItem>();
			list.add(nic);
			attachWebViews(buttons, list);
			pendingIndex = 0;
		} else {
			Globals.showStatusIcon(R.drawable.icon_invalid, getContext());
		}
	}
}
