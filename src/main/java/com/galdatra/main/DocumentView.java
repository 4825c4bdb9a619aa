package com.galdatra.main;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.RectF;
import android.net.Uri;
import android.graphics.Region;
import android.provider.Browser;
import android.provider.MediaStore;
import android.util.FloatMath;
import android.view.Display;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.WebSettings;
import android.widget.Toast;
import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
/**
 * View with the main document canvas.
 */
public final class DocumentView extends View {

    private float anchor;
    private float downX;
    private float dragDeltaY;
    float touchX;
    float touchY;
    private float lastTouchX;
    float downY2;
    private float accumulatedDx;
    private float accumulatedDy;
    private float drawScrollOffset;
    private float cursorY;
    private float cursorSize;
    float prevOffsetX;
    private float dragDeltaX;
    private float flingVelocityX;
    private float flingVelocityY;
    private float scrollSpeed;              // the scroll speed
    private float scrollDeceleration;         // the scroll deceleration
    private float flingDecelX;
    private float flingDecelY;
    private boolean isDragging2;
    private boolean isScaling;
    private boolean isDragging;
    private boolean isBusy;
    private int markedRangeStart;
    private int downPageIndex;
    boolean pendingDrop;
    int animationStep;
    private int lastFailFrame;
    private long lastFrameTime;
    private long lastEventTime;
    float lastX;
    float lastY;
    Bitmap backBitmap;
    private Canvas backCanvas;
    private Canvas cacheCanvas;
    boolean horizontal;
    private boolean isLongPress;
    private int cacheWidth;
    private int cacheHeight;
    private float cursorWidth;
    private boolean dirty;
    int animIndex;
    private RectF scaleRect = new RectF();
    private Rect iconBounds = new Rect();
    private Rect srcRect = new Rect();
    private Rect dstRect = new Rect();
    private RefreshHandler refreshHandler = new RefreshHandler();
    int queuedAction;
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
    boolean reloadEvents;
    public AppWebView[] webViews;

	/**
	 * Create and initialize the style and several graphic parameters.
	 * @param context
	 */
	private DocumentView(Galdatra activity, Context context) {
		super(context);
		this.activity = activity;
		// copy the app context
		this.context = context;
		// -1 marks unset indices and menus.
		queuedAction = 0;
		lastRecord = -1;
		selectedRecord = -1;
		rangeEnd = -1;
		rangeStart = -1;
		lastPickedIndex = -1;
		activity.selectedFrameIndex = -1;
		addText2Menu = -1;
		revertMenu = -1;
		addMenu = -1;
		fontMenu = -1;
		backBuffer = null;
		bufferCanvas = null;
		strokePath = new Path();
		changed = false;
		actionIndex = 0;

		activity.fillPaint = new Paint();
		activity.fillPaint.setStyle(Paint.Style.FILL);
		activity.fillPaint.setAntiAlias(false);
		activity.fillPaint.setColor(activity.fillColor);
		activity.tintPaint = new Paint();
		activity.tintPaint.setStyle(Paint.Style.STROKE);
		activity.tintPaint.setAntiAlias(false);
		activity.tintPaint.setColor(-2004318072);
		activity.tintPaint.setStrokeJoin(Paint.Join.ROUND);
		activity.tintPaint.setStrokeCap(Paint.Cap.ROUND);

		activePointerId = -1;
		lastPointerId = -1;
		touchPoint = new PointF();
		activity.boundsRect = new RectF();

		// current style and group
		activity.frames = new ArrayList<>();
		activity.zoomChoice = 0;
		currentFrameIndex = 0;
		activity.currentGroup = new TextBlockGroup(null, activity.currentColor);
		activity.currentStroke = new Stroke(0);
		activity.selectedGroup = null;

		// history scrolling
		delta = 0.0f;
		isFlinging = false;

		batchMode = false;
		activity.screenSizeOutput = false;
		activity.pendingObject = null;

		reloadEvents = true;
		webViews = null;
		activity.frameCache = new ArrayList<>();
	}

	DocumentView(Galdatra activity, Context context, byte i) {
		this(activity, context);
	}

	private void updateVelocity() {
    	long now = System.currentTimeMillis();
    	long dt = now - lastEventTime;
    	// A fling starts only when the last move came 1 to 199 ms ago. Otherwise delta is left as
    	// is and nothing starts.
    	if ((dt < 200) && (dt > 0)) {
    		// The speed is delta/dt in units per millisecond, and the deceleration is speed/2000,
    		// so the linear slow-down reaches zero after 2000 ms. For example, delta 300 over dt
    		// 100 gives speed 3, deceleration 0.0015, and about 3000 units of travel.
    		scrollDeceleration = (scrollSpeed = delta / dt) / 2000.0f;
    		delta = 0;
    		animateScroll();
    	}
	}

	/**
	 * Copy the settings of the current frame to the defaults new frames take, and store them.
	 */
	static void saveFrameDefaults(DocumentView view) {
		GaldatraStorage.defCharHeightRatio = view.activity.currentFrame.charHeightRatio;
		GaldatraStorage.defLineHeightRatio = view.activity.currentFrame.lineHeightRatio;
		GaldatraStorage.defFrameStroke = view.activity.currentFrame.penWidthRatio;
		GaldatraStorage.defMarginSizeRatio = view.activity.currentFrame.marginRatio;
		GaldatraStorage.defAlignment = view.activity.currentFrame.alignment;
		GaldatraStorage.defFrameTextColor = view.activity.currentFrame.textColor;
		view.savePreferences();
		GaldatraStorage.showPictureToast(R.drawable.icon_check_transp, view.getContext());
	}

	/**
	 * Return whether the scroll offsets are within bounds, or else correct them.
	 * @return whether the scrolling is within bounds
	 */
	final boolean isWithinBounds() {
		boolean result;
		// This clamps scrollOffset into 0..maxDx and returns false whenever it had to clamp; the
		// scroll animation stops on that result.
		if (activity.currentFrame.scrollOffset < 0.0f) {
			activity.currentFrame.scrollOffset = 0.0f;  				// set to left boundary
			result = false;
		} else {
			float maxDx;
			if (activity.viewMode <= 1) {
				int strokesTotal = activity.currentFrame.strokes.size();
				// With no strokes, a non-negative offset is accepted as is.
				if (strokesTotal <= 0)
					return true;  // no strokes
				Stroke lastStroke = activity.currentFrame.strokes.get(strokesTotal - 1); //the last stroke
				if (activity.horizontal) {
					maxDx = lastStroke.bottom - activity.drawingHeight;
				} else if (activity.reversed) {
					maxDx = lastStroke.right - activity.drawingWidth;
				} else {
					// Without a layout flag, the bound is the negated left edge of the last
					// stroke, or for a child style the frame's left edge times drawingWidth.
					maxDx = -(activity.currentFrame.parentIndex == -1 ? lastStroke.left : activity.currentFrame.bounds.left * activity.drawingWidth);
				}
			} else if (activity.backgroundBitmap != null) {
				// editState 4 and the vertical layout are bounded by the bitmap height; the other
				// case is bounded by its width.
				maxDx = activity.viewMode == 4 ? activity.backgroundBitmap.getHeight() - activity.drawingHeight	// the lower side of the bitmap
						: activity.horizontal ? activity.backgroundBitmap.getHeight() - activity.drawingHeight
						: activity.backgroundBitmap.getWidth() - activity.drawingWidth;		// the right side of the bitmap
			} else {
				maxDx = 0.0f;
			}
			// Content shorter than the view gives a negative extent, which pins the offset at 0.
			if (maxDx < 0.0f) {
				maxDx = 0.0f;
			}
			if (activity.currentFrame.scrollOffset > maxDx) {
				activity.currentFrame.scrollOffset = maxDx;			 // set to right boundary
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
		final float minSpeed = 0.0f;
		// Any non-zero speed keeps animating; the animation ends only when scrollSpeed is exactly zero.
		if (Math.abs(scrollSpeed) <= minSpeed)
			return;

		// dt is the real time since the previous frame or event, so the travel does not depend on
		// the frame rate.
		final long dt = (lastFrameTime = System.currentTimeMillis()) - lastEventTime;
		lastEventTime = lastFrameTime;
		invalidate();

		////////// calculate speed changes
		final float lastSpeed = scrollSpeed;
		scrollSpeed -= scrollDeceleration * dt;			// get new time-based speed

		// The deceleration is meant to share the speed's sign. A step that overshoots zero stops
		// the scroll instead of reversing it, and no further frame is scheduled.
		if (lastSpeed < 0.0f && scrollSpeed >= 0.0f || lastSpeed >= 0.0f && scrollSpeed < 0.0f) {
			scrollSpeed = 0.0f;		// clamp to zero if we changed speed sign
		} else {
			////////// find and set offsets
			activity.currentFrame.scrollOffset += scrollSpeed * dt;
			// Hitting a bound zeroes the speed, but the cache is still re-rendered at the clamped
			// offset.
			if (isWithinBounds()) {
				refreshHandler.scheduleRefresh();
			} else {
				scrollSpeed = 0;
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
			activity.desktopOffsetX += flingVelocityX * dt;
			activity.desktopOffsetY += flingVelocityY * dt;
			// A true result from clampToBounds stops both axes at once.
			if (clampToBounds()) {
				flingVelocityX = flingVelocityY = 0;
			} else
				refreshHandler.scheduleRefresh();
		}
	}
	
	/**
	 * Copy the layout settings to the defaults and store them.
	 */
	static void saveLayoutDefaults(DocumentView view) {
		GaldatraStorage.defLeftToRight = view.activity.reversed;
		GaldatraStorage.defHorizontal = view.activity.horizontal;
		GaldatraStorage.defOutputSize = view.activity.zoomChoice;
		GaldatraStorage.defMinOutputSizeScreen = view.activity.screenSizeOutput;
		GaldatraStorage.unusedIntY = view.activity.savedUnusedInt;
		view.savePreferences();
		GaldatraStorage.showPictureToast(R.drawable.icon_check_transp, view.getContext());
	}

	/**
	 * Move the stroke cursor of the current style to the strokes visible at the scroll offset.
	 */
	private void updateCurrentIndex() {
        int jumpedIdx = 0;
        int numOfItems = activity.currentFrame.strokes.size();

        if (numOfItems == 0) {
            activity.currentFrame.scrollOffset = 0.0f;
        } else {
            // The cursor is an insertion point one past its stroke, so it is clamped into
            // 0..size-1 before being used as a list index.
            int strokeIdx = activity.currentFrame.cursorIndex;
            if (strokeIdx >= numOfItems) {
                strokeIdx = numOfItems - 1;
            } else if (strokeIdx < 0) {
                strokeIdx = 0;
            }
            // get the current stroke from the history
            Stroke cursorStroke = activity.currentFrame.strokes.get(strokeIdx);
            int i;
            if (activity.horizontal) {
                float visibleStart = activity.currentFrame.scrollOffset;
                // If the cursor stroke starts before the offset, the cursor moves forward past
                // every stroke whose top is <= the offset, plus one more. If it ends past the
                // visible end (drawingHeight beyond the offset), the cursor moves back to the last
                // stroke ending inside it.
                if (cursorStroke.top < visibleStart) {
                    // get the stroke index next to the history position
                    jumpedIdx = strokeIdx;
                    do {
                        jumpedIdx++;
                    } while (jumpedIdx < numOfItems && activity.currentFrame.strokes.get(jumpedIdx).top <= visibleStart);
                    if (++jumpedIdx >= numOfItems) {
                        jumpedIdx = numOfItems - 1;
                    }
                } else {
                    float limit = activity.drawingHeight + activity.currentFrame.scrollOffset;
                    if (!(cursorStroke.bottom > limit)) {
                        jumpedIdx = strokeIdx;
                    } else {
                        // get the stroke index previous to the history position
                        for (i = strokeIdx; i >= 0 && activity.currentFrame.strokes.get(i).bottom > limit; i--) {}
                        // When every stroke down to index 0 ends past the limit, jumpedIdx stays
                        // 0.
                        if (i >= 0) {
                            jumpedIdx = i;
                        }
                    }
                }
            } else if (activity.reversed) {
                float visibleStart = activity.currentFrame.scrollOffset;
                if (cursorStroke.left < visibleStart) {
                    // get the stroke index next to the history position
                    jumpedIdx = strokeIdx;
                    do {
                        jumpedIdx++;
                    } while (jumpedIdx < numOfItems && activity.currentFrame.strokes.get(jumpedIdx).left < visibleStart);
                    if (++jumpedIdx >= numOfItems) {
                        jumpedIdx = numOfItems - 1;
                    }
                } else {
                    float limit = activity.drawingWidth + activity.currentFrame.scrollOffset;
                    if (!(cursorStroke.right > limit)) {
                        jumpedIdx = strokeIdx;
                    } else {
                        // get the stroke index previous to the position
                        for (i = strokeIdx; i >= 0 && activity.currentFrame.strokes.get(i).right > limit; i--) {}
                        if (i >= 0) {
                            jumpedIdx = i;
                        }
                    }
                }
            } else {
                // Without a layout flag the offset is negated, so the strokes are compared by left
                // against -scrollOffset and by right against drawingWidth - scrollOffset.
                float visibleStart = -activity.currentFrame.scrollOffset;
                if (!(cursorStroke.left < visibleStart)) {
                    float limit = activity.drawingWidth - activity.currentFrame.scrollOffset;
                    if (cursorStroke.right > limit) {
                        // get the stroke index next to the history position
                        jumpedIdx = strokeIdx;
                        do {
                            jumpedIdx++;
                        } while (jumpedIdx < numOfItems && activity.currentFrame.strokes.get(jumpedIdx).right > limit);
                        if (++jumpedIdx >= numOfItems) {
                            jumpedIdx = numOfItems - 1;
                        }
                    } else {
                        jumpedIdx = strokeIdx;
                    }
                } else {
                    for (i = strokeIdx; i >= 0 && activity.currentFrame.strokes.get(i).left < visibleStart; i--) {}
                    if (i >= 0) {
                        jumpedIdx = i;
                    }
                }
            }
            // set the stroke pointer
            if (jumpedIdx != strokeIdx) {
                activity.currentFrame.cursorIndex = jumpedIdx + 1;
                if (activity.currentFrame.cursorIndex > numOfItems)
                    activity.currentFrame.cursorIndex = numOfItems - 1;
            }
        }
	}
	
	/**
	 * Update the frame bounds from the strokes of the current style, or of its parent frame.
	 */
	final void fitFrameToStrokes() {
		int parentIndex = activity.currentFrame.parentIndex;
		// For a child style, the parent becomes current during the update and childIndex keeps the
		// child's index for the switch back. For a top-level style, childIndex stays -1.
		int childIndex = parentIndex == -1 ? -1 : currentFrameIndex;
	
		if (parentIndex != -1) {
			activity.currentFrame = activity.frames.get(currentFrameIndex = parentIndex);
		}
		
		int strokesTotal = activity.currentFrame.strokes.size();
		// Only an unlabeled style with strokes gets its frame resized; otherwise a child is just
		// made current again.
		if ((activity.currentFrame.picturePath.length() <= 0) && (strokesTotal != 0)) {
			Stroke lastStroke = activity.currentFrame.strokes.get(strokesTotal - 1);
			RectF frameBounds = activity.currentFrame.bounds;
			float scale = getViewSize();
			// scaledBounds must be taken before any write, because fittedBounds is the same RectF as
			// frameBounds and is changed in place. The new edge is the scaled frame origin plus the
			// last stroke's extent, divided back by the scale: top 10 at scale 2 gives 20, and a
			// last bottom of 300 yields (20 + 300) / 2 = 160.
			RectF scaledBounds = scaleRectF(frameBounds, scale);
			RectF fittedBounds = activity.currentFrame.bounds; //adjust the frame bottom
			if (activity.horizontal) {
				fittedBounds.bottom = (scaledBounds.top + lastStroke.bottom) / scale;
			} else { //adjust the frame right or left
				if (activity.reversed) {
					fittedBounds.right = (scaledBounds.left + lastStroke.right) / scale;
				} else {
					// Without a layout flag, the left edge is the right edge minus the span from
					// the first stroke's right to the last stroke's left.
					fittedBounds.left = (scaledBounds.right - (activity.currentFrame.strokes.get(0).right - lastStroke.left)) / scale;
				}
			}
			// A top-level frame passes its new edge to every frame whose parentIndex points at it.
			if (parentIndex == -1) {
				int frameCount = activity.frames.size();
				for (int i = 0; i < frameCount; i++) {
					ElementStyle page = activity.frames.get(i);
					if (page.parentIndex == currentFrameIndex) {
						RectF childBounds = page.bounds; //adjust the frame sizes
						if (activity.horizontal)
							childBounds.bottom = fittedBounds.bottom;
						else {
							if (activity.reversed)
								childBounds.right = fittedBounds.right;
							else childBounds.left = fittedBounds.left;
						}
					}
				}
			} else {
				// This is the parent's rect. It is read before the child becomes current again,
				// and then its edge is copied into the child.
				RectF parentBounds = activity.currentFrame.bounds;
				activity.currentFrame = activity.frames.get(currentFrameIndex = childIndex); //load the previous style
				RectF childBounds = activity.currentFrame.bounds;
				if (activity.horizontal)
					childBounds.bottom = parentBounds.bottom;
				else {
					if (activity.reversed)
						childBounds.right = parentBounds.right;
					else childBounds.left = parentBounds.left;
				}
			}
		} else if (parentIndex != -1) {
			activity.currentFrame = activity.frames.get(currentFrameIndex = childIndex);
		}
	}
	
	/**
	 * Switch to the first empty page.
	 */
	final void selectEmptyPage() {
		if ((activity.currentFrame.picturePath.length() != 0) || (activity.currentFrame.parentIndex != -1)) {
			int i = 0, frameCount = activity.frames.size();
			while (i < frameCount) {
				ElementStyle page = activity.frames.get(i);
				if ((page.picturePath.length() == 0) && (page.parentIndex == -1)) {
					currentFrameIndex = i;
					activity.currentFrame = page;
					break;
				}
				i++;
			}
		}
	}
	
	final void resetPage() {
		switchFrame();
		activity.currentGroup = new TextBlockGroup(null, activity.currentColor);  // create a new working group with the default group id
		activity.selectedGroup = null;  // no group is selected yet
		activity.selectedFrameIndex = -1;
	}

	/**
	 * Undo a single stroke or the last editing session.
	 */
	final void undo() {
        int groupSize = activity.currentStroke.groups.size();
        // Session groups are undone before single strokes; single strokes are removed only once
        // the group history is empty.
        if (groupSize > 0) { // the history has groups
            // Append the last editing session to the redo-buffers, and remove it from the history.
            activity.historyList.add(activity.currentStroke.groups.get(groupSize - 1)); // append to redo-buffer
            // The two redo buffers exclude each other: pushing to one clears the other.
            activity.strokes.clear();  // clear the stroke redo-buffer
            activity.currentStroke.groups.remove(groupSize - 1);  // remove the group

            drawStrokes();
            // When the last group is gone, the items are recreated and a fresh working group
            // replaces the old one.
            if (activity.currentStroke.groups.size() == 0) {
                startNewStroke();
                activity.currentGroup = new TextBlockGroup(null, activity.currentColor);   // create a new working group with the default group id
                activity.selectedGroup = null;  // clear the selected group
                activity.selectedFrameIndex = -1;
            }
            activity.pendingChange = true;
            invalidate();
        } else {
            // remove the stroke before the cursor
            int strokeIndex = activity.currentFrame.cursorIndex - 1;
            if ((strokeIndex >= 0) && (strokeIndex < activity.currentFrame.strokes.size())) {
                activity.strokes.add(activity.currentFrame.strokes.get(strokeIndex));  // append to redo-buffer
                activity.historyList.clear();  // clear the group redo-buffer
                activity.currentFrame.strokes.remove(strokeIndex);  // remove the element
                activity.currentFrame.cursorIndex--;     // move the cursor backward
                if (activity.currentFrame.cursorIndex < 0)
                    activity.currentFrame.cursorIndex = 0;  // fix rewinded pointer
                if (activity.currentFrame.cursorIndex == 0)
                    activity.currentFrame.scrollOffset = 0.0f;  // fix rewinded offset
                activity.pendingChange = true;  // set the changed flag
            }
            layoutAndDraw(null, true, 0);
        }
	}

    /**
     * Add a line break (an empty stroke) to the document.
     */
	private void addLineBreak() {
		Stroke stroke = new Stroke(activity.currentFrame.textColor);
		// cursorIndex must be within 0..size, or ArrayList.add throws IndexOutOfBoundsException.
		activity.currentFrame.strokes.add(activity.currentFrame.cursorIndex, stroke);  // add a new stroke at the cursor
		activity.currentFrame.cursorIndex++;  // increase cursor position index
		activity.pendingChange = true;  // set the document changed flag
		layoutAndDraw(null, false, 0);
		layoutAndDraw(null, true, -1);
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
		int clipSize = activity.itemList.size();
		if (clipSize == 0)
			return;
		
		deleteRange(false);
					
		// add the buffer strokes before the current stroke
		for (int i = 0; i < clipSize; i++) {
			// A new Stroke is built from each entry, so the clipboard list keeps its own objects
			// and can be pasted again.
			Stroke copy = new Stroke((Stroke) activity.itemList.get(i));
			activity.currentFrame.strokes.add(activity.currentFrame.cursorIndex, copy);
			// Advancing after each insert keeps the clipboard order: [a, b] at cursor 3 lands at 3
			// and 4 and leaves the cursor at 5.
			activity.currentFrame.cursorIndex++;  // increase the cursor index after adding the stroke
		}				
		// The selection is cleared because its indices no longer match the shifted strokes.
		rangeStart = rangeEnd = -1;
		activity.pendingChange = true;
		layoutAndDraw(null, false, 0);
		layoutAndDraw(null, true, -1);
	}

	/**
	 * Set the background bitmap for the full-screen display.
	 */
	private void setShareImage() {
		if (!isDocumentEmpty() && (activity.backgroundBitmap != null))
			GaldatraStorage.backgroundBitmap = activity.backgroundBitmap;
		else
			GaldatraStorage.backgroundBitmap = null;
	}

	/**
	 * Save the document and its background image, then run the pending action.
	 */
	final void saveDocument() {
		// The background file is named after savedPath, or after documentPath when savedPath is
		// empty.
		String backPath = (activity.tempPath.length() == 0 ? activity.filePath : activity.tempPath) + "_back.jpg";
		File backFile = new File(backPath);
		// exists is read once, before the file may be deleted or copied, and the later checks use
		// that first value; the copy to a new name also looks again, after the copy below.
		boolean exists = backFile.exists();
		// An empty pendingPath means no background: an existing file is removed and backPath is
		// emptied.
		if (activity.backPath.length() == 0) {
			if (exists) {
				backFile.delete();
			}
			backPath = "";
		} else if (!exists || !GaldatraStorage.isSameText(activity.backPath, backPath)) {
			// pendingFileType -10 uses the pending file in place instead of copying it, then is
			// reset to -1 so the save ends with onDocumentSaved.
			if (activity.pendingFileType == -10) {
				backPath = activity.backPath;
			} else {
				GaldatraStorage.copyFile(activity.backPath, backPath);
			}
		}
		if (activity.pendingFileType == -10) {
			activity.pendingFileType = -1;
		}
		// When the document was saved under another name, the existing background is copied to the
		// new name.
		if ((exists || backFile.exists()) && activity.tempPath.length() > 0 && activity.filePath.length() > 0 && !GaldatraStorage.isSameText(activity.filePath, activity.tempPath)) {
			// copy the background image to the new document name
			File newBackFile = new File(activity.filePath + "_back.jpg");
			if (newBackFile.exists()) {
				newBackFile.delete();
			}
			GaldatraStorage.copyFile(backPath, newBackFile.getPath());
		}
		prepareSave();
		String jpgPath = activity.filePath + ".jpg";
		// The JPEG is written first; if that fails, nothing else is saved.
		if (!saveJpeg(jpgPath)) {
			invalidate();
		} else {
			if (saveFile(activity.filePath + ".hwo")) {
				if (activity.backPath.length() > 0 && (!exists || !GaldatraStorage.isSameText(activity.backPath, backPath))) {
					GaldatraStorage.copyFile(activity.backPath, backPath);
				}
				GaldatraStorage.reloadShortcutBitmap(activity.filePath, activity.halfDrawingWidth);
				activity.tempPath = activity.filePath;
				if (activity.pendingFileType == 0) {
					clearDocument();
				} else {
					if (activity.pendingFileType == 1) {
						activity.viewMode = 2;
						refreshState(true, false);
						queueFileBrowser(7, -1, null);
						// This early return skips onDocumentSaved.
						return;
					}
					if (activity.pendingFileType == 3) {
						showFullScreen();
					} else if (activity.pendingFileType == 4) {
						GaldatraStorage.offsetX = activity.desktopOffsetX;
						GaldatraStorage.offsetY = activity.desktopOffsetY;
						loadShortcutsIfShown();
						GaldatraStorage.addShortcut(null, activity.filePath, null, true);
					} else if (activity.pendingFileType == 5) {
						// A new event with an alarm: the save's end reschedules the alarms.
						activity.onDocumentSaved();
					}
				}
			} else {
				// When the .hwo write fails, the JPEG is deleted and savedPath is cleared.
				activity.showErrorDialog(R.string.cant_write_file);
				activity.tempPath = "";
				GaldatraStorage.deleteFile(jpgPath);
			}
			activity.viewMode = 2;
			refreshState(true, false);
			if (activity.pendingFileType == -1) {
				activity.onDocumentSaved();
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
		if (rangeStart != -1 && rangeEnd >= rangeStart && (rangeStart != 0 || rangeEnd != activity.currentFrame.strokes.size() - 1)) {
			mode = 1;
			color = activity.currentFrame.strokes.get(rangeStart).color;
		} else {
			mode = 0;
			color = activity.backPaint.getColor();
		}
		Galdatra.openColorPicker(activity, mode, color);
	}

	/**
	 * Show the document image in full screen.
	 */
	private void showFullScreen() {
		String basePath;
		if (isDocumentEmpty() && GaldatraStorage.shortcuts != null && isValidShortcut(activity.selectedShortcut)) {
			basePath = GaldatraStorage.shortcuts.get(activity.selectedShortcut).path;
		} else {
			basePath = activity.tempPath;
		}
		File file;
		// The _back.jpg file is used only for a single frame with no strokes, and only if it
		// exists; otherwise the .jpg is used.
		if (activity.currentFrame.strokes.size() != 0 || activity.frames.size() != 1
				|| !(file = new File(basePath + "_back.jpg")).exists()) {
			file = new File(basePath + ".jpg");
		}
		String path;
		// This reduces to: no share bitmap, or an unchanged document with a non-zero zoomChoice
		// and an existing file. In that case the file path is sent, or nothing is shown if the
		// file is missing; otherwise the bitmap goes through Globals with an empty path.
		if (file.exists() && activity.backgroundBitmap == null || activity.backgroundBitmap == null || !activity.pendingChange && activity.zoomChoice != 0 && file.exists()) {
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
		intent.setClass(activity, FullScreenDisplay.class);
		activity.startActivityForResult(intent, 8);
	}

	/**
	 * Finish editing the current page.
	 */
	private void finishEditing() {
		if (activity.backPath.length() > 0) {
			switchMode(2, true);
			activity.viewMode = 3;
			
			renderToolbar();
			invalidate();
		} else {
			activity.saveState = 1;
			activity.viewMode = 2;
			int srcPage = currentFrameIndex;
			refreshState(true, false);

			setMode(3);

			// If the current frame changed during the calls above, the earlier frame becomes
			// current again.
			if (srcPage != currentFrameIndex) {
				activity.currentFrame = activity.frames.get(currentFrameIndex = srcPage);
			}
		}
	}

	/**
	 * Start and stop the timers.
	 */
	private void syncTimers() {
		// When isDocumentEmpty() is true, this starts the timer (if it is not running) and
		// saves a thumbnail. Otherwise it stops refreshing while the refresh timer is running.
		if (isDocumentEmpty()) {
			if (!activity.refreshTimer.running)
				startTimer();
			loadShortcutsIfShown();
		} else
			if (activity.refreshTimer.running)
				stopRefresh();
	}

	/**
	 * Add a page.
	 */
	private void addPage() {
		// This is read before the add, so it is the new page's index.
		currentFrameIndex = activity.frames.size();
		ArrayList frames = activity.frames;
		ElementStyle page = new ElementStyle();
		activity.currentFrame = page;
		frames.add(page);

		activity.pendingChange = true;
		activity.viewMode = 0;
		refreshState(true, true);
	}

	/**
	 * Open the watch view.
	 */
	private void openWatch() {
		activity.watchOpen = true;

		Intent intent = new Intent();
		intent.putExtra("centerx", activity.toolbarSize);
		intent.putExtra("centery", activity.offsetX);
		intent.putExtra("screenwidth", activity.frameWidth);
		intent.putExtra("screenheight", activity.frameHeight);
		intent.setClass(activity, MyWatch.class);
		activity.startActivity(intent);
	}

	/**
	 * Cancel the pending edit and rebuild the layout from the stroke before the cursor.
	 */
	private void cancelPending() {
        // batchMode is set only around the rebuild, which starts at the stroke before the cursor,
        // clamped to 0.
        batchMode = true;
		activity.pendingChange = true;
		int pos = activity.currentFrame.cursorIndex - 1;
		layoutAndDraw(null, false, (pos < 0) ? 0 : pos);
		batchMode = false;
		selectEmptyPage();
		setMode(3);
		setMode(2);
	}
	
	/**
	 * Remove the current page.
	 */
	final void removePage() {
		int oldSize = activity.frames.size();
		// Nothing happens unless at least two frames exist.
		if (oldSize >= 2) {
			// Both arrays are filled before anything is removed, because removals shift indices.
			// oldFrames[i] is frame i, and parentFrames[i] is the parent frame object of frame i,
			// or null for a top-level frame.
			ElementStyle[] oldFrames = new ElementStyle[oldSize];
			ElementStyle[] parentFrames = new ElementStyle[oldSize];
			for (int i = 0; i < oldSize; i++) {
				ElementStyle page = activity.frames.get(i);
				oldFrames[i] = page;
				parentFrames[i] = (page.parentIndex == -1) ? null : activity.frames.get(page.parentIndex);
			}			
			activity.frames.remove(currentFrameIndex);
			
			// delete the child frames
			for (int i = activity.frames.size() - 1; i >= 0; i--) {
				ElementStyle page = activity.frames.get(i);
				if (page.parentIndex == currentFrameIndex)
					activity.frames.remove(i);
			}
			
			// restore the parent indices of the child frames
			int newSize = activity.frames.size();
			// Parent indices are rebuilt by object identity. For example, with frames A, B, C, D
			// and D's parent C at 2, removing B moves C to 1, so D.parentIndex becomes 1.
			for (int i = 0; i < newSize; i++) {
				final ElementStyle page = activity.frames.get(i);
				if (page.parentIndex == -1)
					continue;  // check for parent-ship
				for (int j = 0; j < oldSize; j++) {
					if (oldFrames[j] == page) {
						ElementStyle parent = parentFrames[j];
						if (parent != null) {
							for (int k = 0; k < newSize; k++) {
								if (activity.frames.get(k) == parent) {
									page.parentIndex = k;
									break;
								}
							}
						}
						break;
					}
				}
			}
			activity.pendingChange = true;

			// check if a frame is empty
			boolean hasEmptyFrame = false;
			for (int i = 0; i < newSize; i++)
				if (activity.frames.get(i).picturePath.length() == 0) {
					hasEmptyFrame = true;
					break;
				}
			// If any frame still has an empty picturePath, frame 0 becomes current; otherwise a new
			// page is added.
			if (hasEmptyFrame && (newSize != 0)) {
                currentFrameIndex = 0;
				activity.currentFrame = activity.frames.get(0);
				actionArg = 0;
				finishSwitch(false);
			} else
				addPage();
		}
	}

	/**
	 * Add an image item from the selected shortcut.
	 */
	final void addImageItem() {
		if (!GaldatraStorage.imagesEnabled) return;
		invalidate();
		String src = (String) activity.shortcutList.get(activity.menuIndex);
		if (GaldatraStorage.isInvalidImage(src)) {
			GaldatraStorage.showPictureToast(R.drawable.icon_invalid, getContext());
			return;
		}
		GaldatraStorage.offsetX = activity.desktopOffsetX - (activity.halfDrawingWidth - touchX);
		GaldatraStorage.offsetY = activity.desktopOffsetY - (activity.halfDrawingHeight - touchY);
		Context viewContext = getContext();
		
		// The icon is passed scaled to a square of halfDrawingWidth * iconScale pixels,
		// truncated: 40 units at 1.5 give 60.
		Bitmap icon = BitmapFactory.decodeResource(activity.appResources, R.drawable.icon_hourglass);
		int iconSize = (int) (activity.halfDrawingWidth * GaldatraStorage.zoomScale);
		
		ImageItem item = GaldatraStorage.addShortcut(viewContext, src, Bitmap.createScaledBitmap(icon, iconSize, iconSize, true), true);
		if (item != null) {
			GaldatraStorage.setItemIcon(icon, item.bounds);
			if (isDesktopShown()) 
				invalidate();

			// mark the used slots, and select the first free slot
			final int shortcutCount = GaldatraStorage.shortcuts.size(), slotCount = webViews.length;
			boolean isUsed[] = new boolean[slotCount];
			for (int i = 0; i < slotCount; i++)
				isUsed[i] = false;
			for (int i = 0; i < shortcutCount; i++) {
				int usedSlot = GaldatraStorage.shortcuts.get(i).index;
				if ((usedSlot < slotCount) && (usedSlot >= 0))
					isUsed[usedSlot] = true;
			}
			int slot = -1;

			for (int i = 0; i < slotCount; i++)
				if (!isUsed[i]) {
					slot = i;
					break;
				}
			// When every slot is taken, the array grows by one and the new null entry becomes the
			// slot.
			if (slot == -1) {
				// extend the button array
				AppWebView[] newWebViews = new AppWebView[slotCount + 1];
				for (int i = 0; i < slotCount; i++)
					newWebViews[i] = webViews[i];
				newWebViews[slotCount] = null;			
				webViews = newWebViews;

				slot = webViews.length - 1;	// the new slot
			}

			item.index = slot;
			ArrayList<ImageItem> list = new ArrayList<ImageItem>();
			list.add(item);
			attachWebViews(webViews, list);
			queuedAction = 0;
		} else {
			GaldatraStorage.showPictureToast(R.drawable.icon_invalid, getContext());
		}
	}

 
	private float rotatedMinX;
	private float rotatedMaxX;
	private float rotatedMinY;
	private float rotatedMaxY;
	
	// Available length of the current line
	private float lineLength;
	
	// Start offset and spacing of the items of the current line
	private float lineOffset;
	private float itemSpacing;
	
	// Animation state
	float animProgress;
	float scrollToCursorOnTransition;
	
	private float rotatedDx;
	public float viewOffsetX;
	private float rotatedDy;
	private boolean applyTouch;
	
	// Size of the scaled backup bitmap
	private int backgroundWidth;
	private int backgroundHeight;
	
	public float viewOffsetY;
	float rotatedOffsetX;
	float rotatedOffsetY;
	
	// Background bitmap
	private Canvas overlayCanvas;
	
	// Current drawing target
	
	private boolean applyClick;
	private float aspect;
	private int navigationBarHeight;
	final Galdatra activity;
	private Rect iconRect = new Rect();
	private Context context;
	private int currentDate;
	int snapStartX;
	int snapStartY;
	private int canvasWidth;
	private int columnCountPerPage;
	
	// Canvas of the cached bitmap
	
	boolean updateDate;
	int activeIndex;
	private float imageRatio;
	
	// Pool of AppWebView elements for displaying pages

	/** Lays out the page items line by line and draws them */
	private void layoutAndDraw(Canvas canvas, boolean scrollToCursor, int layoutFrom)
	{
		// Without a canvas in modes 0 and 1 the page takes the activity sizes instead of the
		// scaled page bounds.
		if (activity.viewMode <= 1 && canvas == null)
		{
			activity.currentFrame.pageWidth = activity.drawingWidth;
			activity.currentFrame.pageHeight = activity.drawingHeight;
		}
		else
		{
			float width = activity.currentFrame.bounds.width();
			float scale = getViewSize();
			activity.currentFrame.pageWidth = width * scale;
			activity.currentFrame.pageHeight = activity.currentFrame.bounds.height() * scale;
		}
		
		// penWidth is rebuilt from penWidthRatio on every call, so the multiply by the line length
		// further down never compounds across calls.
		activity.currentFrame.penWidth = activity.currentFrame.penWidthRatio;
		
		int itemIndex = 0;
		int row = 0;
		int lineStart = 0;
		
		if (canvas == null)
		{
			if (batchMode)
			{
				float left = activity.currentFrame.bounds.left;
				float scale = getViewSize();
				activity.currentFrame.pageLeft = left * scale;
				activity.currentFrame.pageTop = activity.currentFrame.bounds.top * scale;

				// A zoomChoice above 1 is used as the factor itself, for example 2 doubles the
				// sizes; a zoomChoice of 1 gives 1.5.
				if (activity.viewMode == 2 && activity.zoomChoice > 0)
				{
					float factor;
					
					if (activity.zoomChoice > 1)
					{
						factor = activity.zoomChoice;
					}
					else
					{
						factor = 1.5f;
					}
					
					activity.currentFrame.pageLeft *= factor;
					activity.currentFrame.pageTop *= factor;
					activity.currentFrame.pageWidth *= factor;
					activity.currentFrame.pageHeight *= factor;
				}
			}
			else
			{
				// Continue the layout from the line of the given item
				if (layoutFrom > 0)
				{
					// A positive layoutFrom is the index of an item to resume from; its
					// row and lineStart from an earlier pass restore the row and
					// line start. It must be below strokes.size().
					Stroke startItem = activity.currentFrame.strokes.get(layoutFrom);
					
					row = startItem.row;
					lineStart = startItem.lineStart;
					itemIndex = lineStart;
				}
				
				if (scrollToCursor)
				{
					clampScroll();
				}
				
				renderCache();
				
				drawScrollOffset = activity.currentFrame.scrollOffset;
				backCanvas = cacheCanvas;
			}
		}
		else
		{
			backCanvas = canvas;
			
			if (activity.zoomChoice > 0)
			{
				float factor = 1.5f;
				
				if (activity.zoomChoice > 1)
				{
					factor = activity.zoomChoice;
				}
				
				activity.currentFrame.pageWidth *= factor;
				activity.currentFrame.pageHeight *= factor;
			}
		}
		
		float startY = activity.currentFrame.penWidth;
		float length;
		// With calendarPrecision lines run across the width, otherwise down the height.
		if (activity.horizontal)
		{
			length = activity.currentFrame.pageWidth;
		}
		else
		{
			length = activity.currentFrame.pageHeight;
		}
		lineLength = length;
		activity.currentFrame.penWidth = length * startY;
		
		activity.pageMargin = lineLength * activity.currentFrame.marginRatio;
		
		final int pointCount = activity.currentFrame.strokes.size();
		if (pointCount == 0)
		{
			placeCursorAtStart();
			
			if (canvas != null)
			{
				drawItems(true);
			} 
		}
		else
		{
			if (activity.currentFrame.cursorIndex <= 0)
			{
				placeCursorAtStart();
			}
			
			// A layoutFrom of -1 skips the layout and only draws.
			if (layoutFrom != -1)
			{ 
				activity.currentFrame.lineHeight = lineLength * activity.currentFrame.lineHeightRatio;
				float itemScale = activity.currentFrame.lineHeight * activity.currentFrame.charHeightRatio;
				// The margin is taken off both ends of the line.
				lineLength -= 2.0f * activity.pageMargin;
				
				float usedLength = 0.0f;
				Stroke lineFirst;
				Stroke item = lineFirst = activity.currentFrame.strokes.get(itemIndex);
				
				while (itemIndex < pointCount) 
				{
					float gapSum = 0.0f;
					Stroke previous = null;

					// Collect the items that fit into the current line; an item with zero extent ends the line
					while (itemIndex < pointCount)
					{
						item = activity.currentFrame.strokes.get(itemIndex);
						// An item with zero extent is a line break; it is never packed into a
						// line and gets a row of its own.
						if (item.extent == 0.0f)
						{
							break;
						}
						
						// The gap after an item is 20% of its scaled size, for example size 50
						// gives trailingGap 10. The gap of the previous item is added before the
						// next one, so the first item of a line carries no leading gap.
						item.trailingGap = (item.size = item.scaleX * itemScale) * 0.2f;
						
						float gap;
						if (previous != null)
						{
							gap = previous.trailingGap;
						}
						else
						{
							gap = 0.0f;
						}
						
						float newLength = usedLength + gap + item.size * item.extent;
						// The lineStart check lets the first item of a line stay even when it
						// alone is longer than the line, so every pass of the outer loop moves
						// forward and the loop cannot spin forever.
						if (newLength > lineLength && lineStart != itemIndex)
						{
							break;
						}
						
						itemIndex++;
						gapSum = gap + gapSum;
						usedLength = newLength;
						previous = item;
					}

					if (itemIndex > lineStart)
					{
						lineOffset = activity.pageMargin;
						int gaps = itemIndex - lineStart - 1;
						// The spacing averages the gaps between placed items, for example a gap
						// sum of 20 over three items gives 10. With one item it falls back to the
						// trailingGap of the last item read.
						itemSpacing = gaps > 0 ? gapSum / gaps : item.trailingGap;
						
						int alignment = activity.currentFrame.alignment;
						
						// The last line of a justified block is not stretched
						if (alignment == 3 && (item.extent == 0.0f || itemIndex == pointCount))
						{
							alignment = 0;
						}
						
						if (alignment != 0)
						{
							float freeLength = lineLength - usedLength;
							
							if (alignment == 1)
							{
								lineOffset += freeLength / 2.0f;
							}
							else if (alignment == 2)
							{
								lineOffset += freeLength;
							}
							else
							{
								if (lineFirst.extent == 0.0f && gaps >= 2) 
								{
									gaps--;
								}
								
								if (gaps <= 0) 
								{
									gaps = 1;
								}
								
								// The free length is spread over the gaps, for example 30 free
								// over 3 gaps adds 10 to each.
								itemSpacing = freeLength / gaps + itemSpacing;
							}
						}
						
						float rowPosition;
						float position;
						if (activity.horizontal)
						{
							position = activity.reversed ? lineOffset : activity.currentFrame.pageWidth - lineOffset;
							rowPosition = row * activity.currentFrame.lineHeight + activity.pageMargin;
						}
						else
						{
							position = lineOffset;
							if (activity.reversed)
							{
								rowPosition = row * activity.currentFrame.lineHeight + activity.pageMargin;
							}
							else
							{
								// When daylightSaving is false, columns are counted from the right
								// edge, so row 0 sits at pageWidth minus the margin minus one
								// column.
								rowPosition = activity.currentFrame.pageWidth - activity.pageMargin - (row + 1) * activity.currentFrame.lineHeight;
							}
						}
						
						for (int i = lineStart; i < itemIndex; i++)
						{
							Stroke block = activity.currentFrame.strokes.get(i);
							float blockLength = block.size * block.extent;
							float advance = itemSpacing + blockLength;
							
							if (activity.horizontal)
							{
								if (activity.reversed)
								{
									positionItem(position, rowPosition, block, blockLength);
									position += advance;
								}
								else
								{
									// Right-to-left lines place each block so that it ends at the
									// current position and then step left.
									float blockStart = position - blockLength;
									positionItem(blockStart, rowPosition, block, blockLength);
									position = blockStart - itemSpacing;
								}
							}
							else
							{
								RectF bounds = block.bounds;
								block.left = rowPosition;
								bounds.left = rowPosition;
								block.top = position;
								bounds.top = position;
								// The bottom includes itemSpacing, so the bounds also cover the
								// gap after the block.
								block.bottom = bounds.bottom = blockLength + position + itemSpacing;
								block.right = bounds.right = activity.currentFrame.lineHeight + rowPosition;
								position += advance;
							}
							
							// Cluster reference
							block.row = row;
							// These two fields are what a later call with a positive layoutFrom
							// reads to resume from this line.
							block.lineStart = lineStart;
						}
						
						// Stretch the first and last item of the line to the margins
						RectF lastBounds = activity.currentFrame.strokes.get(itemIndex - 1).bounds;
						float rowTop = row * activity.currentFrame.lineHeight + activity.pageMargin;
						
						if (activity.horizontal)
						{
							if (activity.reversed)
							{
								lineFirst.bounds.left = activity.pageMargin;
								lastBounds.right = activity.drawingWidth - activity.pageMargin;
							}
							else
							{
								lineFirst.bounds.right = activity.drawingWidth - activity.pageMargin;
								lastBounds.left = activity.pageMargin;
							}
							
							if (item.extent == 0.0f)
							{
								item.top = item.bounds.top = activity.pageMargin + (row + 1) * activity.currentFrame.lineHeight;
								item.bottom = item.bounds.bottom = item.top + activity.currentFrame.lineHeight;
								item.bounds.left = activity.pageMargin;
								item.bounds.right = activity.drawingWidth - activity.pageMargin;
								
								float edge = activity.pageMargin;
								if (!activity.reversed)
								{
									edge = item.bounds.right;
								}
								item.right = edge;
								item.left = edge;
								
								item.row = row;
								item.lineStart = lineStart;
								// The break item is skipped, so the next line starts after it.
								lineStart = itemIndex + 1;
							}
							else
							{
								lineStart = itemIndex;
							}
						}
						else
						{
							lineFirst.bounds.top = activity.pageMargin;
							lastBounds.bottom = activity.drawingHeight - activity.pageMargin;
							
							if (item.extent == 0.0f)
							{
								float left = rowTop + activity.currentFrame.lineHeight;
								float right = activity.currentFrame.lineHeight + left;
								
								if (!activity.reversed)
								{
									left = activity.currentFrame.pageWidth - right;
									right = activity.currentFrame.lineHeight + left;
								}
								
								item.bounds.left = left;
								item.left = left;
								item.bounds.right = right;
								item.right = right;
								item.bounds.bottom = activity.drawingHeight - activity.pageMargin;
								
								float top = activity.pageMargin;
								item.bounds.top = top;
								item.bottom = top;
								item.top = top;
								
								item.row = row;
								item.lineStart = lineStart;
								lineStart = itemIndex + 1;
							}
							else
							{
								lineStart = itemIndex;
							}
						}
						
						row++;
						usedLength = 0.0f;
						
						// After the last line lineStart can equal the size, so lineFirst keeps its
						// old value.
						if (lineStart < activity.currentFrame.strokes.size())
						{
							lineFirst = activity.currentFrame.strokes.get(lineStart);
						}
						itemIndex = lineStart;
					}
					else if (item.extent == 0.0f)
					{
						// Line break item at the start of a line
						RectF bounds = item.bounds;
						
						if (activity.horizontal)
						{
							item.top = bounds.top = activity.pageMargin + (row + 1) * activity.currentFrame.lineHeight;
							item.bottom = bounds.bottom = item.top + activity.currentFrame.lineHeight;
							bounds.left = activity.pageMargin;
							bounds.right = activity.drawingWidth - activity.pageMargin;
							
							float edge = activity.pageMargin;
							if (!activity.reversed)
							{
								edge = bounds.right;
							}
							item.right = edge;
							item.left = edge;
						}
						else
						{
							float margin = activity.pageMargin;
							float left = (row + 1) * activity.currentFrame.lineHeight + margin;
							float right = activity.currentFrame.lineHeight + left;
							
							if (!activity.reversed)
							{
								left = activity.currentFrame.pageWidth - right;
								right = activity.currentFrame.lineHeight + left;
							}
							
							bounds.left = left;
							item.left = left;
							bounds.right = right;
							item.right = right;
							bounds.bottom = activity.drawingHeight - activity.pageMargin;
							
							float top = activity.pageMargin;
							bounds.top = top;
							item.bottom = top;
							item.top = top;
						}
						
						item.row = row;
						item.lineStart = itemIndex;
						
						row++;
						lineStart++;
						lineFirst = lineStart < activity.currentFrame.strokes.size() ? activity.currentFrame.strokes.get(lineStart) : lineFirst;
						itemIndex++;
					}
				} 
			}
			
			if (canvas == null)
			{
				// In modes 2 and 3 the cache pass only asks for a redraw and draws nothing itself.
				if (activity.viewMode == 2 || activity.viewMode == 3)
				{
					invalidate();
					return;
				}
				
				if (batchMode)
				{
					return;
				}
			}
			
			drawItems(canvas != null);
		}
		
		if (canvas == null)
		{
			invalidate();
		}
	}
	
	// Helper for setting a Rect value (assuming the Rect exists)
	private static void setRect(Rect r, int left, int top, int right, int bottom)
	{
		r.left = left;
		r.top = top;
		r.right = right;
		r.bottom = bottom;
	}
	
	// Helper for setting a RectF value (assuming the RectF exists)
	private static void setRectF(RectF r, float left, float top, float right, float bottom)
	{
		r.left = left;
		r.top = top;
		r.right = right;
		r.bottom = bottom;
	}
	
	/* Draw the strokes of a Stroke object */
	private void drawStrokes(Stroke stroke, float shiftX, float shiftY)
	{
		float scale = stroke.size;
		float originX = stroke.left;
		float originY = stroke.top;

		final int segmentCount = stroke.groups.size();
		for (int i = 0; i < segmentCount; i++)
		{        	
			TextBlockGroup segment = stroke.groups.get(i);     	  	
			int pointCount = segment.elements.size();
			if (pointCount == 0)
			{
				continue;
			}
			
			// Move to the first point
			activity.clipPath.reset();
			// The shared clipPath is reset for each segment, so segments never join.
			Path path = activity.clipPath;

			FloatPoint point = segment.elements.get(0);

			float x = originX + point.x * scale;
			float y = originY + point.y * scale;

			path.moveTo(x - shiftX, y - shiftY);

			// Smooth the segments through the midpoints
			for (int j = 1; j < pointCount; j++)
			{
				Path segmentPath = activity.clipPath;
				point = segment.elements.get(j);

				float nextX = point.x * scale + originX;
				float nextY = originY + point.y * scale;

				// Each point is a control point and each curve ends halfway to the next point,
				// which gives a smooth line; the final lineTo reaches the last real point.
				segmentPath.quadTo(x - shiftX, y - shiftY, (x + nextX) / 2.0f - shiftX, (y + nextY) / 2.0f - shiftY);

				y = nextY;
				x = nextX;
			}
			
			activity.clipPath.lineTo(x - shiftX, y - shiftY);
			backCanvas.drawPath(activity.clipPath, activity.backPaint);
		}
	}
	
	private void refreshForMode()
	{
		// Mode 0 needs no refresh; mode 2 uses the animated update only when animations are on.
		if (activity.viewMode != 0)
		{
			if (activity.viewMode == 2 && activity.animationsEnabled)
			{
				startTransition(true);
			}
			else
			{
				switchMode(activity.viewMode, true);
			}
		}
	}
	
	private void startAnimationStep(float progress)
	{
		animationStep = 15;
		animProgress = progress;
		invalidate();
	}
	
	/* Strip a possible extension from a caption and draw the caption */
	private void drawCaption(String captionString, Canvas canvas, Paint paint) 
	{
		String caption;
		
		caption = GaldatraStorage.stripExtension(captionString);
		paint.setTextAlign(Paint.Align.LEFT);
		
		// Text size follows the canvas height and the baseline sits at 75% of it.
		paint.setTextSize(headerHeight * captionSize);
		
		int oldColor = paint.getColor();	
		paint.setColor(Color.WHITE);		// White
		canvas.drawText(formatTimeRange(false, caption), 0.0f, headerHeight * 0.75f, paint);
		
		// Restore color
		paint.setColor(oldColor);
	}
	
	/** Start canvas image transition */
	final void startTransition(boolean scrollToCursor)  
	{
		animProgress = 1.0f;
		
		scrollToCursorOnTransition = scrollToCursor ? 1.0f : 0.0f;
		
		// Launch
		animationStep = 3;
		invalidate();
	}

	/* Load the image from the given path and scale it to the given size */  
	private void loadBitmap(boolean adjustZoom, String path, float scaledBitmapWidth, float scaledBitmapHeight) 
	{
		Bitmap newBitmap;

		// Release the current backup
		Galdatra.freeBitmap(activity.backgroundBitmap);
		activity.backgroundBitmap = null;
		
		try
		{
			activity.backgroundBitmap = BitmapFactory.decodeFile(path);
		}
		catch (OutOfMemoryError oMe)
		{
			activity.showErrorDialog(R.string.out_of_mem);

			// Fail silently
			activity.backgroundBitmap = null;
		}

		newBitmap = activity.backgroundBitmap;
		if (newBitmap != null)
		{
			int bitmapWidth, bitmapHeight;
			
			bitmapWidth = newBitmap.getWidth();
			bitmapHeight = newBitmap.getHeight();
			
			if (activity.horizontal)
			{
				backgroundWidth = (int)scaledBitmapWidth;
				// The other side keeps the aspect in integer maths, for example width 300 of a
				// 600x400 image gives height 200.
				backgroundHeight = backgroundWidth * bitmapHeight / bitmapWidth;
			}
			else
			{
				backgroundHeight = (int)scaledBitmapHeight;
				backgroundWidth = backgroundHeight * bitmapWidth / bitmapHeight;
			}
			
			if (backgroundWidth > 0 && backgroundHeight > 0)
			{
				try
				{
					activity.backgroundBitmap = Bitmap.createScaledBitmap(newBitmap, backgroundWidth, backgroundHeight, true);
					// The offset is how far the scaled width exceeds the requested width, for
					// example 360 against 300 gives 60.
					activity.backupOffsetX = backgroundWidth-(int)scaledBitmapWidth;
				}
				catch (OutOfMemoryError oMe)
				{
					activity.showErrorDialog(R.string.out_of_mem);

					// Fail silently
					activity.backgroundBitmap = null;
				}
				// The full-size decoded picture is released once the scaled one replaces it.
				if (newBitmap != activity.backgroundBitmap)
				{
					Galdatra.freeBitmap(newBitmap);
				}

				if (adjustZoom)
				{
					activity.backgroundLoaded = true;
				}

				// The path is recorded even when scaling ran out of memory.
				activity.backPath = path;
			}
			else
			{
				Galdatra.freeBitmap(activity.backgroundBitmap);
				activity.backgroundBitmap = null;
				// A zero slot size clears the recorded image path.
				activity.backPath = "";
			}	
		}
	}
	
	/* Refresh the view for the current mode. The layout is redone only if relayout is true. */
	private void refreshState(boolean relayout, boolean scrollToCursor) 
	{
		if (relayout)
		{
			refresh();
			startNewStroke();
			
			// Layout and backup are redone only for a non-empty document in mode 0, or when
			// entering mode 2 from mode 0 or 1.
			if (!isDocumentEmpty() && (
					activity.viewMode == 2 && (activity.previousPhase == 0 || activity.previousPhase == 1)
					|| activity.viewMode == 0))
			{
				layoutAndDraw(null, false, 0);
				savePreferences();
			}
		}
		
		if (activity.viewMode >= 2)
		{
			if (activity.viewMode == 3)
			{
				if (relayout)
				{
					// Render mode 2 first, then return to mode 3
					activity.previousPhase = 0;
					activity.modeSwitching = true;
					setMode(2);
					activity.modeSwitching = false;
					activity.previousPhase = 2;
					activity.viewMode = 3;

					renderToolbar();
					renderCache();
					invalidate();
					
					return;
				}
			}
			else
			{
				// zoomChoice is zeroed while frames render so layoutAndDraw applies no zoom
				// factor; it and backPath are restored further down.
				int savedZoomChoice = activity.zoomChoice;
				String savedBackPath = activity.backPath;
				activity.zoomChoice = 0;
				boolean valid;

				if (activity.viewMode == 4)
				{
					activity.currentFrame.scrollOffset = 0.0f;
					valid = false;
				}
				else
				{
					valid = renderAllFrames(true);
				}

				Galdatra.freeBitmap(activity.backgroundBitmap);
				activity.backgroundBitmap = null;

				if (valid)	
				{
					activity.backgroundBitmap = activity.snapshotBitmap;
					// The offset is how far the rendered bitmap is wider than drawingWidth.
					activity.backupOffsetX = activity.snapshotBitmap.getWidth() - activity.drawingWidth;
				}

				if (activity.viewMode == 4)
				{
					if (relayout)
					{
						if (activity.events != null)
						{
							int length = activity.events.length;
							// A selection is taken by time only when events exist, nothing was
							// picked and activeIndex is out of range.
							if (length > 0 && lastPickedIndex == -1 && (activeIndex < 0 || activeIndex >= length))
							{
								this.activeIndex = findAgendaIndex();
							}
						}
						
						renderCache();
						invalidate();
						// Clearing relayout stops the second layout at the end of this method.
						relayout = false;
					}

					if (activity.timeExpansion)
					{
						activity.clearTimeExpansion();
						activity.showToolbarPage(1);
					}
				}
				else
				{
					activity.currentToolbarPage[0] = 0;
					activity.resetState();
					renderCache();
					isWithinBounds();
				}

				activity.backPath = savedBackPath;
				activity.zoomChoice = savedZoomChoice;
			}
		}
		else
		{
			// -1 means no snap start is set.
			snapStartX = -1;
			snapStartY = -1;
			
			isWithinBounds();
			
			if (activity.previousPhase >= 2)
			{
				placeCursorAtStart();
				
				if (activity.viewMode == 0 && activity.modeInitialized)
				{
					loadBackImage();
				}
			}
		}

		activity.modeInitialized = true;

		if (relayout)
		{
			layoutAndDraw(null, scrollToCursor, 0);
		}
		
		// The previous mode is recorded last, so every check above still sees the mode that was
		// active before this refresh. The desktop's refresh timer then runs only while it shows.
		activity.previousPhase = activity.viewMode;
		syncTimers();
	}

	private void attachWebViews(AppWebView[] webViews, ArrayList items)
	{
        ImageItem item;
        long timeout;
        int itemCount, index;
        timeout = 1000L;
        itemCount = items.size();
       
        int i = 0;
        loop:
        while (true) 
        {
	    	if (i==itemCount) break loop;
	    	item = (ImageItem)items.get(i);
            index = item.index;
            
            // Views are created on first use at item.index, which must lie within the array;
            // reused views only stop loading first.
            if (webViews[index] == null)
			{
				webViews[index] = new AppWebView(context);
				
				if (activity.useCloseZoom)
				{
					webViews[index].getSettings().setDefaultZoom(WebSettings.ZoomDensity.CLOSE);
				}
				
				webViews[index].documentView = this;
                webViews[index].shortcut = item;
                
				activity.addContentView(webViews[index], new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));

				// New views are added to the window hidden.
				webViews[index].setVisibility(View.INVISIBLE);
			}
			else
			{
				// Cancel any loading still in progress
				webViews[index].stopLoading();
			}
			
			// The access time is set one timeout, 1000 ms, in the past.
			item.lastRefreshTime = (System.currentTimeMillis() - timeout);
			webViews[index].loadPage(item.path);
			i++;
        }
	}

	private boolean adjusting;
	private int headerHeight;
	private float captionSize;
	
	private boolean drawAgenda(Canvas canvas) {
		if (this.activity.selectedDate == null) {
			this.activity.selectedDate = new Date();
		}
		Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		textPaint.setTextAlign(Paint.Align.CENTER);
		textPaint.setStyle(Paint.Style.STROKE);
		Paint fillPaint = new Paint();
		fillPaint.setAntiAlias(false);
		textPaint.setTextSize(((float) this.headerHeight) * this.captionSize);
		File[] events = null;
		int countFiles = 0;
		boolean hasCarriedOverEvent = false;
		File carriedOverEventFile;
		// Event files are reread from storage only when reloadEvents is set. Otherwise countFiles
		// stays 0, events stays null, and the ClipFrames already in activity.events are drawn.
		if (this.reloadEvents) {
			File[] previousDayEventFiles = GaldatraStorage.listEventFiles(GaldatraStorage.addDays(this.activity.selectedDate, -1), false);
			if (previousDayEventFiles == null || previousDayEventFiles.length <= 0) {
				carriedOverEventFile = null;
			} else {
				String previousDayLastEventName = GaldatraStorage.stripExtension(previousDayEventFiles[previousDayEventFiles.length - 1].getName());
				int previousDayLastEventEndHour = 0;
				int previousDayLastEventEndMinute = 0;
				int previousDayLastEventStartHour = 0;
				int previousDayLastEventStartMinute = 0;
				try {
					// Each name is read as fixed-width fields: characters 0-1 and 3-4 give the
					// start hour and minute, 6-7 and 9-10 the end hour and minute.
					previousDayLastEventStartHour = Integer.parseInt(previousDayLastEventName.substring(0, 2));
					previousDayLastEventStartMinute = Integer.parseInt(previousDayLastEventName.substring(3, 5));
					previousDayLastEventEndHour = Integer.parseInt(previousDayLastEventName.substring(6, 8));
					previousDayLastEventEndMinute = Integer.parseInt(previousDayLastEventName.substring(9, 11));
				} catch (NumberFormatException e) {
					previousDayLastEventEndHour = 0;
					previousDayLastEventStartMinute = 0;
					previousDayLastEventStartHour = 0;
				}
				// an event that ends before it starts runs past midnight into the selected day
				if (previousDayLastEventEndMinute + (60 * previousDayLastEventEndHour) < previousDayLastEventStartMinute + (60 * previousDayLastEventStartHour)) {
					carriedOverEventFile = previousDayEventFiles[previousDayEventFiles.length - 1];
				} else {
					carriedOverEventFile = null;
				}
			}
			File[] todayEventFiles = GaldatraStorage.listEventFiles(this.activity.selectedDate, false);
			int todayEventsCount = todayEventFiles != null ? todayEventFiles.length : 0;
			countFiles = todayEventsCount;
			hasCarriedOverEvent = carriedOverEventFile != null;
			// The carried-over event is put at index 0, because the k == 0 && hasCarriedOverEvent check
			// further down depends on that position.
			if (hasCarriedOverEvent) {
				countFiles = todayEventsCount + 1;
				events = new File[countFiles];
				events[0] = carriedOverEventFile;
				if (todayEventFiles != null) {
					for (int n = 0; n < todayEventFiles.length; n++) {
						events[n + 1] = todayEventFiles[n];
					}
				}
			} else {
				events = todayEventFiles;
			}
			this.activity.clearEvents();
			if (this.activity.events == null || this.activity.events.length != countFiles) {
				this.activity.events = new ClipFrame[countFiles];
			}
		}
		if (countFiles > 0 && this.activeIndex < 0) {
			this.activeIndex = 0;
		}
		// Either layout gives lines × cols = 24, one cell per hour. minutesPerColumn below is
		// lines × 60 to match.
		int lines;
		int cols;
		if (this.horizontal) {
			lines = 4;
			cols = 6;
		} else {
			lines = 6;
			cols = 4;
		}
		int colWidth = this.activity.drawingWidth / cols;
		int drawH = this.activity.drawingHeight - this.headerHeight;
		float lineH = ((float) drawH) / ((float) lines);
		fillPaint.setColor(-13421773);
		textPaint.setColor(Color.WHITE);
		canvas.drawRect(0.0f, 0.0f, (float) this.activity.drawingWidth, (float) this.headerHeight, fillPaint);
		textPaint.setTextAlign(Paint.Align.RIGHT);
		float y = ((float) this.headerHeight) * 0.75f;
		canvas.drawText(new SimpleDateFormat("E " + GaldatraStorage.dateFormats[GaldatraStorage.dateFormatIndex] + " yyyy").format(this.activity.selectedDate), (float) this.activity.drawingWidth, y, textPaint);
		if ((!this.reloadEvents && this.activity.events.length == 0) || (this.reloadEvents && countFiles == 0)) {
			textPaint.setTextAlign(Paint.Align.LEFT);
			canvas.drawText(Galdatra.getNoEventsText(this.activity), 0.0f, y, textPaint);
		}
		textPaint.setTextAlign(Paint.Align.CENTER);
		Paint linePaint = new Paint();
		linePaint.setAntiAlias(false);
		linePaint.setStyle(Paint.Style.STROKE);
		// lineScale is never below 1, so line widths scaled by it never drop under their base value.
		float lineScale = Math.max(1.0f, ((float) (this.horizontal ? this.activity.frameHeight : this.activity.frameWidth)) / ((float) Math.max(this.activity.frameHeight, this.activity.frameWidth)));
		fillPaint.setStyle(Paint.Style.FILL);
		int k = 0;
		for (int j = 0; j < cols; j++) {
			for (int i = 0; i < lines; i++) {
				// k runs column by column, so it equals the hour shown in the cell. Hours 0-11 get
				// one shade and 12-23 the other.
				fillPaint.setColor(k < 12 ? -10066330 : -11184811);
				canvas.drawRect((float) (colWidth * j), (((float) i) * lineH) + ((float) this.headerHeight), (float) ((j + 1) * colWidth), (((float) (i + 1)) * lineH) + ((float) this.headerHeight), fillPaint);
				k++;
			}
		}
		// quarterHeight is a quarter of an hour row, so the three lighter lines mark 15-minute steps.
		float quarterHeight = lineH / 4.0f;
		for (int h = 0; h < lines; h++) {
			linePaint.setColor(Color.BLACK);
			float hourLineY = ((float) this.headerHeight) + (((float) (h + 1)) * lineH);
			canvas.drawLine(0.0f, hourLineY, (float) this.activity.drawingWidth, hourLineY, linePaint);
			linePaint.setColor(Color.DKGRAY);
			for (int s = 1; s < 4; s++) {
				float quarterLineY = hourLineY - (((float) s) * quarterHeight);
				canvas.drawLine(0.0f, quarterLineY, (float) this.activity.drawingWidth, quarterLineY, linePaint);
			}
		}
		linePaint.setStrokeWidth(Math.max(1.0f, 0.63f * lineScale));
		linePaint.setColor(Color.BLACK);
		float x1;
		float x2;
		float y1 = ((float) this.headerHeight) + (((float) lines) * lineH);
		for (int col = 1; col < cols; col++) {
			x1 = (float) (col * colWidth);
			x2 = x1;
			canvas.drawLine(x1, (float) this.headerHeight, x2, y1, linePaint);
		}
		textPaint.setTextSize(quarterHeight);
		textPaint.setColor(Color.WHITE);
		k = 0;
		for (int col = 0; col < cols; col++) {
			for (int row = 0; row < lines; row++) {
				canvas.drawText(GaldatraStorage.formatHour(k, 1, GaldatraStorage.use24Hour), (((float) col) + 0.5f) * ((float) colWidth), ((float) this.headerHeight) + ((((float) row) + 0.58f) * lineH), textPaint);
				k++;
			}
		}
		// -1 means no pick is pending. -2 selects the last event.
		if (this.lastPickedIndex != -1) {
			if (this.lastPickedIndex == -2) {
				this.activeIndex = this.activity.events.length - 1;
			} else {
				this.activeIndex = this.lastPickedIndex;
			}
			this.lastPickedIndex = -1;
		}
		fillPaint.setStrokeJoin(Paint.Join.ROUND);
		fillPaint.setStrokeWidth(1.4f * lineScale);
		ClipFrame eventFrame;
		String eventName;
		String jpgName;
		int bitmapHeight;
		int bitmapWidth;
		if (this.reloadEvents) {
			this.reloadEvents = false;
			this.activity.errorResId = 0;
			k = 0;
			// Loading stops at the first event with no readable image, and the list is cut there.
			// After an out-of-memory error the current event is still built and loading stops.
			while (k < countFiles) {
				Bitmap bmp = loadBitmap(GaldatraStorage.stripExtension(events[k].getPath()) + ".jpg");
				if (bmp == null) {
					countFiles = k;
					break;
				} else {
					if (this.activity.errorResId == R.string.error_GET_AGENDA_JPG_OUTOFMEM) {
						countFiles = k + 1;
					}
					// the fifth character from the end of the path tells how the image is placed
					int placement = 0;
					int placementPos = events[k].getPath().length() - 5;
					if (placementPos >= 0) {
						try {
							placement = Integer.parseInt(events[k].getPath().substring(placementPos, placementPos + 1));
						} catch (NumberFormatException e) {
							placement = 0;
						}
					}
					eventName = GaldatraStorage.stripExtension(events[k].getName());
					jpgName = eventName + ".jpg";
					this.activity.events[k] = new ClipFrame(this.activity, GaldatraStorage.getParentPath(events[k]), jpgName, eventName);
					eventFrame = this.activity.events[k];
					if (k == 0 && hasCarriedOverEvent) {
						eventFrame.carryOverStart();
						eventFrame.carryOverEnd();
					}
					// Times become minutes since midnight. An end earlier than the start is moved
					// to the next day by adding 1440, so 23:00-01:00 spans 1380-1500.
					int startMinutes = eventFrame.startHour * 60 + eventFrame.startMinute;
					int endMinutes = eventFrame.endHour * 60 + eventFrame.endMinute;
					if (endMinutes < startMinutes) {
						endMinutes += 24 * 60;
					}
					int minutesPerColumn;
					if (this.horizontal) {
						minutesPerColumn = 240;
					} else {
						minutesPerColumn = 360;
					}
					float pixelsPerMinute = ((float) drawH) / ((float) minutesPerColumn);
					// An event is placed only in the column where it starts, and its end is
					// measured from that column's start. Horizontal example: 240 minutes per
					// column, a 9:30 start is 570, so column 2, columnStart 480, top offset 90 ×
					// drawH/240.
					int column = startMinutes / minutesPerColumn;
					int columnStart = minutesPerColumn * column;
					int eventTop = ((int) (((float) (startMinutes - columnStart)) * pixelsPerMinute)) + this.headerHeight;
					int eventBottom = ((int) (((float) (endMinutes - columnStart)) * pixelsPerMinute)) + this.headerHeight;
					int eventLeft = colWidth * column;
					int eventRight = eventLeft + colWidth;
					if (eventFrame.srcRect == null) {
						eventFrame.srcRect = new Rect(eventLeft, eventTop, eventRight, eventBottom);
					} else {
						setRect(eventFrame.srcRect, eventLeft, eventTop, eventRight, eventBottom);
					}
					bitmapWidth = bmp.getWidth();
					bitmapHeight = bmp.getHeight();
					if (placement == 0) {
						eventFrame.bitmap = Bitmap.createScaledBitmap(bmp, colWidth, (bitmapHeight * colWidth) / bitmapWidth, true);
						eventFrame.dstRect = new Rect(eventFrame.srcRect);
						eventFrame.dstRect.bottom = eventFrame.dstRect.top + eventFrame.bitmap.getHeight();
					} else {
						// For a nonzero placement the image is scaled to a height of 1.5 column
						// widths and then cropped to one column width. It keeps the left part for
						// 1 and the right part otherwise. Example: colWidth 100 gives height 150,
						// so a 400x300 image becomes 200x150 and is cropped to 100 wide.
						int scaledHeight = (colWidth * 3) / 2;
						int scaledWidth = (bitmapWidth * scaledHeight) / bitmapHeight;
						eventFrame.bitmap = Bitmap.createScaledBitmap(bmp, scaledWidth, scaledHeight, true);
						int minW = Math.min(colWidth, scaledWidth);
						if (minW != scaledWidth) {
							eventFrame.bitmap = Bitmap.createBitmap(eventFrame.bitmap, placement == 1 ? 0 : scaledWidth - minW, 0, minW, scaledHeight);
						}
						if (placement == 1) {
							eventFrame.srcRect.right = eventFrame.srcRect.left + eventFrame.bitmap.getWidth();
						}
						eventFrame.dstRect = new Rect(placement == 1 ? eventFrame.srcRect.left : eventFrame.srcRect.right - minW, eventFrame.srcRect.top, eventFrame.srcRect.right, eventFrame.srcRect.top + eventFrame.bitmap.getHeight());
						eventFrame.srcRect.left = eventFrame.dstRect.left;
					}
					if (GaldatraStorage.isEventFile(events[k].getName())) {
						// The alarm icon is a fifth of the column width, at most half the box
						// height minus 2, and never over 64 px. It is not drawn when it works out
						// to 0 or less.
						int alarmSize = colWidth / 5;
						if (alarmSize > (eventFrame.srcRect.height() >> 1)) {
							alarmSize = (eventFrame.srcRect.height() >> 1) - 2;
						}
						if (alarmSize > 64) {
							alarmSize = 64;
						}
						if (alarmSize > 0) {
							// The scaled icon is cached on the activity and rebuilt only when the
							// needed size changes.
							if (this.activity.alarmIcon == null || this.activity.alarmIcon.getWidth() != alarmSize) {
								this.activity.alarmIcon = Bitmap.createScaledBitmap(BitmapFactory.decodeResource(this.activity.appResources, R.drawable.icon_alarm), alarmSize, alarmSize, true);
							}
							if (this.activity.alarmIcon != null) {
								// The icon is painted into the top corner of the event image: left
								// for placement 2, right otherwise.
								new Canvas(eventFrame.bitmap).drawBitmap(this.activity.alarmIcon, (float) (placement == 2 ? 1 : (colWidth - alarmSize) - 1), 1.0f, null);
							}
						}
					}
					if (k == this.activeIndex) {
						drawCaption(eventFrame.fileName, canvas, textPaint);
					}
					k++;
				}
			}
			// The array is shortened to the number of events actually loaded, so later indexing
			// stays in range.
			if (countFiles < this.activity.events.length) {
				ClipFrame[] loadedEvents = new ClipFrame[countFiles];
				for (k = 0; k < countFiles; k++) {
					loadedEvents[k] = this.activity.events[k];
				}
				this.activity.events = loadedEvents;
			}
			if (this.activity.errorResId != 0) {
				this.activity.showErrorDialog(this.activity.errorResId);
			}
		}
		// The active event is drawn last so that it lies on top of any overlapping events.
		k = this.activity.events.length;
		if (k > 0) {
			if (this.activeIndex < 0 || this.activeIndex >= k) {
				this.activeIndex = findAgendaIndex();
			}
			for (int n = 0; n < k; n++) {
				if (n != this.activeIndex) {
					drawEvent(canvas, this.activity.events[n], fillPaint, colWidth, false);
				}
			}
			drawEvent(canvas, this.activity.events[this.activeIndex], fillPaint, colWidth, true);
			canvas.clipRect(0.0f, 0.0f, (float) this.activity.drawingWidth, (float) this.activity.drawingHeight, Region.Op.REPLACE);
			drawCaption(this.activity.events[this.activeIndex].fileName, canvas, textPaint);
		}
		// The AM and PM tags sit at 1/4 and 3/4 of the width. In both layouts that is the middle
		// of the hours 0-11 half and the hours 12-23 half.
		if (!GaldatraStorage.use24Hour) {
			Paint tagPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
			tagPaint.setTextAlign(Paint.Align.CENTER);
			tagPaint.setTextSize(0.5f * quarterHeight);
			tagPaint.setColor(Color.WHITE);
			linePaint.setColor(Color.WHITE);
			linePaint.setStrokeWidth(lineScale);
			x1 = (float) (this.activity.drawingWidth / 4);
			y1 = (float) this.headerHeight;
			float tagHalfSize = tagPaint.getTextSize() * 1.1f;
			float px1 = x1 - tagHalfSize;
			float py1 = y1 - 1.0f;
			float px2 = x1 + tagHalfSize;
			float py2 = y1 + tagHalfSize;
			fillPaint.setAntiAlias(false);
			fillPaint.setColor(Color.DKGRAY);
			fillPaint.setStyle(Paint.Style.FILL);
			canvas.drawRect(px1, py1, px2, py2, fillPaint);
			canvas.drawLine(px2, py1, px2, py2, linePaint);
			canvas.drawLine(px2, py2, px1, py2, linePaint);
			canvas.drawLine(px1, py2, px1, py1, linePaint);
			tagPaint.setTextAlign(Paint.Align.CENTER);
			canvas.drawText("AM", x1, y1 + (0.8f * tagHalfSize), tagPaint);
			x1 = (float) ((this.activity.drawingWidth * 3) / 4);
			px1 = x1 - tagHalfSize;
			px2 = x1 + tagHalfSize;
			canvas.drawRect(px1, py1, px2, py2, fillPaint);
			canvas.drawLine(px2, py1, px2, py2, linePaint);
			canvas.drawLine(px2, py2, px1, py2, linePaint);
			canvas.drawLine(px1, py2, px1, py1, linePaint);
			canvas.drawText("PM", x1, y1 + (0.8f * tagHalfSize), tagPaint);
		}
		return true;
	}
	
	/**
	 * A single group with fewer than two points counts as empty, so a lone tap adds nothing.
	 */
	private boolean hasNoContent() {
		return this.activity.currentStroke == null || this.activity.currentStroke.groups == null || this.activity.currentStroke.groups.size() == 0 || (this.activity.currentStroke.groups.size() == 1 && this.activity.currentStroke.groups.get(0).elements.size() < 2);
	}
	
	final void commitResize() {
		if (hasNoContent()) {
			startNewStroke();
			return;
		}
		float savedAngle = this.activity.currentFrame.scrollOffset;
		float heightToWidth = ((float) this.activity.drawingHeight) / ((float) this.activity.drawingWidth);
		float widthToHeight = ((float) this.activity.drawingWidth) / ((float) this.activity.drawingHeight);
		// selectedFrameIndex -1 means a new frame is created as a child of the current one.
		// Otherwise the selected frame's strokes are replaced by the current stroke.
		boolean createsFrame = this.activity.selectedFrameIndex == -1;
		ElementStyle parentFrame;
		if (createsFrame) {
			parentFrame = this.activity.currentFrame;
			int parentIndex = this.currentFrameIndex;
			this.currentFrameIndex = this.activity.frames.size();
			this.activity.frames.add(this.activity.currentFrame = new ElementStyle());
			this.activity.currentFrame.scrollOffset = 0.0f;
			this.activity.currentFrame.parentIndex = parentIndex;
			this.activity.currentFrame.backgroundColor = parentFrame.backgroundColor;
			this.activity.currentFrame.textColor = parentFrame.textColor;
		} else {
			this.currentFrameIndex = this.activity.selectedFrameIndex;
			this.activity.currentFrame = this.activity.frames.get(this.currentFrameIndex);
			parentFrame = this.activity.frames.get(this.activity.currentFrame.parentIndex);
			this.activity.currentFrame.strokes.clear();
		}
		float xShift = 1.0f - widthToHeight;
		float gridScale = this.activity.horizontal ? this.activity.invGridWidth : this.activity.invGridHeight;
		int groupCount = this.activity.currentStroke.groups.size();
		// Only horizontal, non-reversed input shifts x, by 1 - drawingWidth/drawingHeight.
		boolean shiftsX = this.activity.horizontal && !this.activity.reversed;
		for (int i = 0; i < groupCount; i++) {
			ArrayList<FloatPoint> list = this.activity.currentStroke.groups.get(i).elements;
			int pointCount = list.size();
			for (int j = 0; j < pointCount; j++) {
				FloatPoint fp = list.get(j);
				fp.x *= gridScale;
				if (shiftsX) {
					fp.x += xShift;
				}
				fp.y *= gridScale;
			}
		}
		if (createsFrame) {
			this.activity.currentFrame.bounds = new RectF(parentFrame.bounds);
			RectF newBounds = this.activity.currentFrame.bounds;
			if (this.activity.horizontal) {
				this.activity.currentFrame.charHeightRatio = heightToWidth;
				// The parent's scroll position is converted from screen units to frame units
				// before it moves the new frame's edge.
				newBounds.top += parentFrame.scrollOffset / (((float) this.activity.drawingWidth) / parentFrame.bounds.width());
			} else {
				this.activity.currentFrame.charHeightRatio = widthToHeight;
				float parentScroll = parentFrame.scrollOffset / (((float) this.activity.drawingHeight) / parentFrame.bounds.height());
				if (this.activity.reversed) {
					newBounds.left += parentScroll;
				} else {
					newBounds.right -= parentScroll;
				}
			}
			this.activity.currentFrame.scrollOffset = savedAngle;
		}
		// Points were already scaled above, so extent and scale reset to 1 to avoid scaling them
		// again.
		this.activity.currentStroke.extent = 1.0f;
		this.activity.currentStroke.scaleY = 1.0f;
		this.activity.currentFrame.strokes.add(this.activity.currentStroke);
		cancelPending();
	}
	
	private void switchFrame() {
		if (this.activity.selectedFrameIndex != -1) {
			startNewStroke();
			this.currentFrameIndex = this.activity.selectedFrameIndex;
			this.activity.currentFrame = this.activity.frames.get(this.currentFrameIndex);
			this.activity.viewMode = 2;
			renderToolbar();
			refreshState(true, true);
		} else if (hasNoContent()) {
			startNewStroke();
		} else {
			Stroke previousStroke = null;
			int strokeCount = this.activity.currentFrame.strokes.size();
			// cursorPos counts the strokes before the cursor, so the stroke just before it is at
			// cursorPos - 1. It is accepted only when it is in 1..size.
			if (strokeCount > 0 && this.activity.currentFrame.cursorIndex <= strokeCount && this.activity.currentFrame.cursorIndex > 0) {
				previousStroke = this.activity.currentFrame.strokes.get(this.activity.currentFrame.cursorIndex - 1);
			}
			boolean previousExists = previousStroke != null;
			if (this.activity.pendingMove) {
				// pendingMove stays set only when a stroke before the cursor exists. The branches
				// below read previousStroke whenever pendingMove is true.
				this.activity.pendingMove = previousExists;
			} else if (previousExists && previousStroke.extent > 1.0E-4f) {
				this.activity.currentStroke.scaleY = previousStroke.scaleY;
				this.activity.currentStroke.scaleX = previousStroke.scaleX;
				this.activity.currentStroke.extent = previousStroke.extent;
			}
			int groupCount = this.activity.currentStroke.groups.size();
			ArrayList previousGroups;
			float newX;
			float newY;
			int t;
			// Points are made relative to the stroke's minimum on the writing axis and to the
			// panel base on the other axis, then multiplied by the mode's scale.
			if (this.activity.horizontal) {
				float baseY = this.activity.twoInputPanels ? this.activity.gridLeft + (((float) this.activity.panelIndex) * this.activity.gridWidth) : 0.0f;
				float baseX = this.activity.currentStroke.minX;
				if (this.activity.pendingMove) {
					baseX -= previousStroke.extent * this.activity.gridWidth;
				}
				for (int g = 0; g < groupCount; g++) {
					ArrayList<FloatPoint> groupPoints = this.activity.currentStroke.groups.get(g).elements;
					int pointCount = groupPoints.size();
					for (int i = 0; i < pointCount; i++) {
						newX = (groupPoints.get(i).x - baseX) * this.activity.invGridWidth;
						newY = (groupPoints.get(i).y - baseY) * this.activity.invGridWidth;
						groupPoints.get(i).x = newX;
						groupPoints.get(i).y = newY;
					}
				}
				this.activity.currentStroke.extent = (this.activity.currentStroke.maxX - this.activity.currentStroke.minX) * this.activity.invGridWidth;
			} else {
				float baseX = this.activity.twoInputPanels ? this.activity.gridTop + (((float) this.activity.panelIndex) * this.activity.gridHeight) : 0.0f;
				float baseY = this.activity.currentStroke.minY;
				if (this.activity.pendingMove) {
					baseY -= previousStroke.extent * this.activity.gridHeight;
				}
				for (int g = 0; g < groupCount; g++) {
					ArrayList<FloatPoint> groupPoints = this.activity.currentStroke.groups.get(g).elements;
					int listSize = groupPoints.size();
					for (int i = 0; i < listSize; i++) {
						newX = (groupPoints.get(i).x - baseX) * this.activity.invGridHeight;
						newY = (groupPoints.get(i).y - baseY) * this.activity.invGridHeight;
						groupPoints.get(i).x = newX;
						groupPoints.get(i).y = newY;
					}
				}
				this.activity.currentStroke.extent = (this.activity.currentStroke.maxY - this.activity.currentStroke.minY) * this.activity.invGridHeight;
			}
			// Layout restarts from the stroke before the cursor, clamped to 0 when the cursor is
			// at the start.
			int layoutStart = this.activity.currentFrame.cursorIndex - 1;
			if (layoutStart < 0) {
				layoutStart = 0;
			}
			// In a pending move, the new groups are appended to the previous stroke and its extent
			// grows, so no new stroke is inserted.
			if (this.activity.pendingMove) {
				previousGroups = previousStroke.groups;
				for (t = 0; t < groupCount; t++) {
					previousGroups.add(this.activity.currentStroke.groups.get(t));
				}
				previousStroke.extent += this.activity.currentStroke.extent;
				this.activity.currentGroup = new TextBlockGroup(null, this.activity.currentColor);
				this.activity.selectedGroup = null;
			} else {
				// A zero extent is raised to 1.0E-4 so that the stroke still goes into the list.
				// The extent > 1.0E-4 test above then does not take this stroke's scale, baseline
				// or spacing as a model.
				if (this.activity.currentStroke.extent == 0.0f) {
					this.activity.currentStroke.extent = 1.0E-4f;
				}
				this.activity.currentFrame.strokes.add(this.activity.currentFrame.cursorIndex, this.activity.currentStroke);
				this.activity.currentFrame.cursorIndex++;
			}
			this.activity.pendingChange = true;
			// batchMode is true only while this one layout pass runs.
			this.batchMode = true;
			layoutAndDraw(null, false, layoutStart);
			this.batchMode = false;
			clampScroll();
			renderCache();
			this.drawScrollOffset = this.activity.currentFrame.scrollOffset;
			this.backCanvas = this.cacheCanvas;
			drawItems(false);
			startNewStroke();
			resetBuffer();
			invalidate();
		}
	}
	
	final boolean isDocumentEmpty() {
		// Empty means a single frame, no strokes and no background image name.
		return this.activity.currentFrame.strokes.size() == 0 && this.activity.backPath.length() == 0 && this.activity.frames.size() == 1;
	}
	
	final void savePreferences() {
		if (this.activity.readyFlag) {
			SharedPreferences.Editor ped = this.activity.getSharedPreferences("fngpaintprefs", 0).edit();
			// Unmodified or empty documents are not saved. Only the per-frame cursor positions are
			// stored, as a comma-terminated list like "3,0,5,", and the base files are removed.
			if (!this.activity.pendingChange || isDocumentEmpty()) {
				if (!isDocumentEmpty()) {
					int frameCount = this.activity.frames.size();
					if (frameCount > 0) {
						String cursorPositions = "";
						for (int i = 0; i < frameCount; i++) {
							cursorPositions = cursorPositions + this.activity.frames.get(i).cursorIndex + ",";
						}
						ped.putString("cursorPosList", cursorPositions);
					}
				}
				ped.putInt("mCurFrameIndex", this.currentFrameIndex);
				GaldatraStorage.deleteRecursive(this.activity.defaultPath);
			} else {
				String savedFilePath = this.activity.filePath;
				// If the save fails, the method returns before commit, so none of the preferences
				// below are written.
				if (!saveFile(this.activity.defaultPath + ".hwo")) {
					return;
				}
				this.activity.pendingChange = true;
				// currentFileName keeps the value it had before saving to the base file.
				this.activity.filePath = savedFilePath;
			}
			ped.putFloat("def_CharHeightRatio", GaldatraStorage.defCharHeightRatio);
			ped.putFloat("def_lineHeightRatio", GaldatraStorage.defLineHeightRatio);
			ped.putBoolean("dirleft2right", GaldatraStorage.defLeftToRight);
			ped.putBoolean("dirhoriz", GaldatraStorage.defHorizontal);
			ped.putFloat("def_frameStroke", GaldatraStorage.defFrameStroke);
			ped.putInt("def_frameTextColor", GaldatraStorage.defFrameTextColor);
			ped.putInt("def_alignment", GaldatraStorage.defAlignment);
			ped.putInt("def_outputSize", GaldatraStorage.defOutputSize);
			ped.putBoolean("def_mMinOutputSizeScreen", GaldatraStorage.defMinOutputSizeScreen);
			ped.putFloat("def_marginSizeRatio", GaldatraStorage.defMarginSizeRatio);
			ped.putInt("def_docBackgroundColor", GaldatraStorage.defDocBackgroundColor);
			ped.putString("curframefilename", this.activity.filePath);
			ped.putInt("mMode", this.activity.viewMode);
			ped.putInt("mCurColor", this.activity.currentColor);
			ped.putInt("textinputcolor", this.activity.penColor);
			ped.putInt("mGridColor", this.activity.tintColor);
			ped.putInt("mCurCursorColor", this.activity.borderColor);
			ped.putString("mDocJpgFileName", this.activity.backPath);
			ped.putFloat("mCurTextInputStrokeWidthRatio", this.activity.penScale);
			ped.putBoolean("modified", this.activity.pendingChange);
			ped.putInt("mSelectedTextColor", this.activity.accentColor);
			ped.putFloat("mCurCursorWidthRatio", this.activity.borderScale);
			ped.putBoolean("agendaHorizontal", this.activity.agendaHorizontal);
			ped.putBoolean("agendaLeft2Right", this.activity.agendaLeftToRight);
			ped.putBoolean("timeFormat23", GaldatraStorage.use24Hour);
			ped.putInt("dateFormat", GaldatraStorage.dateFormatIndex);
			ped.putBoolean("lengthFormatMetric", GaldatraStorage.useMetric);
			ped.putBoolean("mInput2Panels", this.activity.twoInputPanels);
			ped.putInt("mInputPanelsFormat", this.activity.inputAreaIndex);
			ped.putInt("mToolBarSizeRatio", GaldatraStorage.toolBarSizeRatio);
			ped.putBoolean("sourceGPSsat", GaldatraStorage.networkProviderEnabled);
			ped.putBoolean("sourceGPSnet", GaldatraStorage.gpsProviderEnabled);
			ped.putLong("dtAgendaMsec", this.activity.selectedDate.getTime());
			ped.putLong("lastSaveMsec", new Date().getTime());
			ped.putString("defaultEmailSubject", GaldatraStorage.defaultEmailSubject);
			ped.putFloat("desktopOffsetX", this.activity.desktopOffsetX);
			ped.putFloat("desktopOffsetY", this.activity.desktopOffsetY);
			ped.putFloat("desktopIconSizeRatio", GaldatraStorage.zoomScale);
			ped.putBoolean("nonotifbar", GaldatraStorage.hideNotificationBar);
			ped.putInt("landscapeid", this.horizontal ? 1 : 0);
			ped.putBoolean("locked", this.locked);
			ped.putBoolean("eulaAccepted", this.activity.eulaAccepted);
			ped.putBoolean("clearhelp2-2", false);
			ped.commit();
		}
	}
	
	/**
	 * Returns the first event whose [scrollStart, scrollEnd) holds the current scroll position. It
	 * falls back to the last event when none matches, and returns -1 when there are no events.
	 */
	private int findAgendaIndex() {
		if (this.activity.events != null) {
			int eventCount = this.activity.events.length;
			if (eventCount != 0) {
				int index = 0;
				boolean inRange;
				while (index < eventCount) {
					boolean afterStart;
					if (this.activity.currentFrame.scrollOffset >= this.activity.events[index].scrollStart) {
						afterStart = true;
					} else {
						afterStart = false;
					}
					if (afterStart & (this.activity.currentFrame.scrollOffset < this.activity.events[index].scrollEnd)) {
						inRange = true;
					} else {
						inRange = false;
					}
					if (inRange) {
						break;
					}
					index++;
				}
				return index >= eventCount ? eventCount - 1 : index;
			}
		}
		return -1;
	}

    private float flingStartX;
    /**
     * Holds an action code cast to int in most branches, a frame index for pendingAction 2 and
     * frame switching, and the angle passed to rotateImage for pendingAction 15.
     */
    float actionArg;
    float actionFlag;
    private float flingStartY;
    private float zoomSpeed;
    private float zoomAccel;
    private boolean didPointerDown;
    boolean jumpPending;
    private boolean locked;
    private float dragY;
    private float rotFactor;
    private int mode;
    private RectF tempRectF = new RectF();
    private Rect clipBounds = new Rect();
    private Rect bounds = new Rect();
    int pendingAction;
    private int bufferWidth;
    private int bufferHeight;
    private int pinchDistance;
    int pageIndex;
    boolean itemMoved;

    /**
     * Returns the first containing stroke with nonzero extent, else the first containing stroke
     * of any kind, else -1. The point is moved by the frame's scroll offset first: added to y in
     * vertical mode, added to x in reverse mode, subtracted from x otherwise.
     */
    private int findStrokeAt(float x, float y) {
        ArrayList points = activity.currentFrame.strokes;
        int size = points.size();
        if (activity.horizontal) {
            y += activity.currentFrame.scrollOffset;
        } else if (activity.reversed) {
            x += activity.currentFrame.scrollOffset;
        } else {
            x -= activity.currentFrame.scrollOffset;
        }
        // Only the first zero-extent hit is kept; later zero-extent hits never replace it.
        int found = -1;
        for (int i = 0; i < size; i++) {
            Stroke stroke = (Stroke) points.get(i);
            // a visible stroke wins over a hidden one at the same place
            if (stroke.bounds.contains(x, y) && (found == -1 || stroke.extent != 0.0F)) {
                if (stroke.extent != 0.0F) {
                    return i;
                }
                found = i;
            }
        }
        return found;
    }

    /**
     * Returns -1 when there are no agenda events or the array is empty. The lower-indexed button
     * wins where areas overlap.
     */
    private int findEventAt(int x, int y) {
        if (activity.events != null) {
            int length = activity.events.length;
            if (length != 0) {
                // The column width is the screen width split into 6 columns when horizontal, else
                // 4. For example, 480 wide and horizontal gives 80.
                int columns = horizontal ? 6 : 4;
                int columnWidth = activity.drawingWidth / columns;
                for (int i = 0; i < length; i++) {
                    Rect rect = activity.events[i].srcRect;
                    if (rect.contains(x, y)) {
                        return i;
                    }
                    // Only a button reaching past drawingHeight gets a second area. For bottom 900,
                    // drawingHeight 800 and headerHeight 50, the wrapped area spans y 50 to 150 in the
                    // column to the right.
                    if (rect.bottom > activity.drawingHeight) {
                        // the part below the screen continues at the top of the next column
                        setRectF(rect.right, headerHeight, rect.right + columnWidth,
                                rect.bottom - activity.drawingHeight + headerHeight);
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
    final Bitmap loadBitmap(String path) {
        Bitmap bitmap;
        try {
            bitmap = BitmapFactory.decodeFile(path);
        } catch (OutOfMemoryError e) {
            activity.errorResId = R.string.error_GET_AGENDA_JPG_OUTOFMEM;
            bitmap = null;
        }
        if (bitmap == null) {
            bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.icon_questionmark);
            // An error id that is already set, such as the out-of-memory one, is kept and not
            // overwritten by the no-file message.
            if (activity.errorResId == 0) {
                activity.errorResId = R.string.error_GET_AGENDA_JPG_NOJPGFILE;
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
        Galdatra.updateConnectivity(view.activity);
        if (!view.activity.closing && view.activity.refreshTimer.running && view.isDesktopShown() && GaldatraStorage.shortcuts != null) {
            if (GaldatraStorage.syncEnabled) {
                ArrayList list = new ArrayList<>();
                Galdatra.updateConnectivity(view.activity);
                int size = GaldatraStorage.shortcuts.size();
                for (int i = 0; i < size; i++) {
                    Galdatra.addIfRefreshDue(GaldatraStorage.shortcuts.get(i), list);
                }
                // Collecting changes can clear the running flag. In that case the webViews are not
                // updated and no new run is scheduled.
                if (!view.activity.refreshTimer.running) {
                    return;
                }
                if (list.size() > 0) {
                    view.attachWebViews(view.webViews, list);
                }
            }
            view.activity.refreshTimer.scheduleDelayed(60000L);
        } else {
            view.activity.refreshTimer.running = false;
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
        float viewSize = getViewSize();
        for (; f < frameBound; f++) {
            activity.currentFrame = activity.frames.get(f);
            boolean reverse = !activity.horizontal && !activity.reversed;
            float fillLeft;
            float fillTop;
            if (drawFullPage) {
                float multFactor;
                // A zoom factor above 1 is used as is. A positive zoom at or below 1 scales by
                // 1.5, and a zoom of 0 or less leaves the size unscaled.
                if (activity.zoomChoice > 1) {
                    multFactor = activity.zoomChoice;
                } else {
                    multFactor = 1.5F;
                }
                scaleRectF(activity.currentFrame.bounds, viewSize);
                if (reverse) {
                    float fillWidth;
                    float widthFactor;
                    if (activity.zoomChoice > 0) {
                        fillWidth = viewSize * multFactor;
                        widthFactor = multFactor;
                    } else {
                        widthFactor = 1.0F;
                        fillWidth = viewSize;
                    }
                    // In this direction the frame is anchored to the right edge of the canvas.
                    // With canvas 1000, fillWidth 600, scaled right 450 and pageWidth 50, hWidth
                    // is 400 and fillLeft is -(1000 - 600 + 400) = -800.
                    float hWidth = widthFactor * tempRectF.right - activity.currentFrame.pageWidth;
                    fillLeft = -(backCanvas.getWidth() - fillWidth + hWidth);
                } else {
                    fillLeft = -tempRectF.left;
                }
                fillTop = -tempRectF.top;
                if (activity.zoomChoice > 0) {
                    // In this direction fillLeft already contains the zoom through fillWidth and
                    // widthFactor, so only the other direction is multiplied here.
                    if (!reverse) {
                        fillLeft *= multFactor;
                    }
                    fillTop *= multFactor;
                    scaleRectF(tempRectF, multFactor);
                }
                if (activity.currentFrame.backgroundColor != 0 || activity.currentFrame.picturePath.length() > 0) {
                    // The fill rectangle is moved to the frame's drawing origin and keeps its
                    // scaled size.
                    if (reverse) {
                        setRectF(-fillLeft, -fillTop, -fillLeft + tempRectF.width(),
                                -fillTop + tempRectF.height());
                    }
                    float fillWidth = activity.horizontal ? tempRectF.width() : tempRectF.height();
                    if (activity.currentFrame.picturePath.length() > 0) {
                        Bitmap bitmap = loadScaledBitmap(activity.currentFrame.picturePath, tempRectF);
                        if (bitmap != null) {
                            // The image is right-aligned inside the frame for the default
                            // horizontal direction.
                            if (!activity.horizontal && !activity.reversed) {
                                tempRectF.left = tempRectF.right - bitmap.getWidth();
                            }
                            backCanvas.drawBitmap(bitmap, tempRectF.left, tempRectF.top, null);
                            Galdatra.freeBitmap(bitmap);
                        }
                        // a frame with a background image draws no strokes
                        continue;
                    }
                    // Padding on every side is the cross extent times marginRatio. A width of 200
                    // with marginRatio 0.05 grows each side by 10.
                    float padding = fillWidth * activity.currentFrame.marginRatio;
                    tempRectF.left -= padding;
                    tempRectF.top -= padding;
                    tempRectF.right += padding;
                    tempRectF.bottom += padding;
                    activity.fillPaint.setColor(activity.currentFrame.backgroundColor);
                    backCanvas.drawRect(tempRectF, activity.fillPaint);
                }
            } else {
                fillTop = 0.0F;
                fillLeft = 0.0F;
            }
            int count = activity.currentFrame.strokes.size();
            // This is the stroke just before the frame's insertion index, where the cursor is
            // taken from. With cursorIndex 0 or an empty frame, no stroke qualifies, so
            // placeCursorAtStart runs instead.
            int cursorStrokeIndex = activity.currentFrame.cursorIndex - 1;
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
            if (cursorStrokeIndex < 0 || count == 0) {
                placeCursorAtStart();
            }
            if (count > 0) {
                if (activity.horizontal) {
                    float top = fillTop + drawScrollOffset;
                    // 1E09 lets full-page drawing pass every column. Otherwise the visible extent
                    // ends at drawScrollOffset plus the frame's pageHeight.
                    float limit = drawFullPage ? 1E09F : drawScrollOffset + activity.currentFrame.pageHeight;
                    // This is the first visible column, for example drawScrollOffset 250 with lineHeight 100
                    // gives column 2. The skip loop below and the break on lastColumn both rely on
                    // the strokes being ordered by ascending row.
                    int firstColumn = (int) (drawScrollOffset / activity.currentFrame.lineHeight);
                    int index;
                    // skip the strokes before the first visible column
                    for (index = 0; index < count
                            && activity.currentFrame.strokes.get(index).row < firstColumn; index++) {
                    }
                    if (index < count) {
                        int lastColumn = (int) (limit / activity.currentFrame.lineHeight);
                        int lastColor = 0;
                        do {
                            Stroke stroke = activity.currentFrame.strokes.get(index);
                            if (stroke.row > lastColumn) {
                                break;
                            }
                            if (index == cursorStrokeIndex && isCurrent) {
                                setCursor(activity.reversed ? stroke.right : stroke.left, stroke.top - top,
                                        activity.drawingWidth * activity.currentFrame.lineHeightRatio);
                            }
                            if (stroke.extent > 0.0F) {
                                int color;
                                if (isUsingRange && index >= rangeStart && index <= rangeEnd) {
                                    color = activity.accentColor;
                                } else {
                                    color = stroke.color;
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
                                if (stroke.scaleY != strokeScale) {
                                    Paint paint = activity.backPaint;
                                    float startY = activity.currentFrame.penWidth;
                                    strokeScale = stroke.scaleY;
                                    paint.setStrokeWidth(startY * strokeScale);
                                }
                                // A stroke whose scaleX differs from the frame lineHeightRatio is shifted
                                // by half the difference of lineHeight and its size. lineHeight 100
                                // and size 60 move it by 20.
                                drawStrokes(stroke, fillLeft, activity.currentFrame.lineHeightRatio == stroke.scaleX ? top
                                        : top - (activity.currentFrame.lineHeight - stroke.size) / 2.0F);
                                lastColor = color;
                            }
                            index++;
                        } while (index < count);
                    }
                } else {
                    float touchScale = activity.drawingHeight * activity.currentFrame.lineHeightRatio;
                    int firstColumn = (int) (drawScrollOffset / activity.currentFrame.lineHeight);
                    int index;
                    // skip the strokes before the first visible column
                    for (index = 0; index < count
                            && activity.currentFrame.strokes.get(index).row < firstColumn; index++) {
                    }
                    if (index < count) {
                        float scroll = drawScrollOffset;
                        if (reverse) {
                            scroll = -scroll;
                        }
                        float left = fillLeft + scroll;
                        // This is one column past the visible width. firstColumn 2, pageWidth 450
                        // and lineHeight 100 give 2 + 1 + 4 = 7.
                        int lastColumn = firstColumn + 1
                                + (int) (activity.currentFrame.pageWidth / activity.currentFrame.lineHeight);
                        // 10000000 lets full-page drawing include every column.
                        int limit = drawFullPage ? 10000000 : lastColumn;
                        // The loop ends at the first stroke past the limit or after the last
                        // stroke, found by the index check below.
                        for (Stroke stroke = activity.currentFrame.strokes.get(index); stroke.row <= limit;
                                stroke = activity.currentFrame.strokes.get(index)) {
                            if (index == cursorStrokeIndex && isCurrent) {
                                setCursor(stroke.left - left, stroke.bottom, touchScale);
                            }
                            if (stroke.extent > 0.0F) {
                                int color;
                                if (isUsingRange && index >= rangeStart && index <= rangeEnd) {
                                    color = activity.accentColor;
                                } else {
                                    color = stroke.color;
                                }
                                if (color != activeColor) {
                                    activity.backPaint.setColor(color);
                                    activeColor = color;
                                }
                                if (stroke.scaleY != strokeScale) {
                                    Paint paint = activity.backPaint;
                                    float startY = activity.currentFrame.penWidth;
                                    strokeScale = stroke.scaleY;
                                    paint.setStrokeWidth(startY * strokeScale);
                                }
                                drawStrokes(stroke, activity.currentFrame.lineHeightRatio == stroke.scaleX ? left
                                        : left - (activity.currentFrame.lineHeight - stroke.size) / 2.0F, fillTop);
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
        activity.currentFrame = activity.frames.get(currentFrameIndex);
    }

    static void onRepeatTick(DocumentView view) {
        // A pending jump to start or end takes precedence over repeats and pending actions and is
        // handled in the final branch.
        if (!view.activity.jumpToStart && !view.activity.jumpToEnd) {
            if (view.activity.longPressPending) {
                view.activity.longPressMenu = true;
                if (view.activity.viewMode == 0) {
                    if (view.activity.longPressEdit) {
                        view.activity.longPressPending = false;
                        view.placeCursorAndStartDrag();
                    } else {
                        int action = (int) view.actionArg;
                        if (action == 1) {
                            // undo: bring back the last removed segment of the edited stroke, else the last removed stroke
                            int index = -1;
                            boolean restoreSegment;
                            if (view.activity.currentStroke != null && view.activity.currentStroke.groups != null
                                    && (index = view.activity.historyList.size() - 1) >= 0) {
                                restoreSegment = true;
                            } else {
                                restoreSegment = false;
                            }
                            int strokeIndex;
                            if (!restoreSegment) {
                                strokeIndex = view.activity.strokes.size() - 1;
                                // With nothing left to undo, the method returns without
                                // rescheduling, which ends the repeat.
                                if (strokeIndex < 0) {
                                    return;
                                }
                            } else {
                                strokeIndex = 0;
                            }
                            if (restoreSegment) {
                                TextBlockGroup segment = (TextBlockGroup) view.activity.historyList.get(index);
                                view.activity.currentStroke.groups.add(new TextBlockGroup(segment.elements, segment.pageIndex));
                                view.activity.historyList.remove(index);
                                view.drawStrokes();
                                view.invalidate();
                            } else {
                                // The restored stroke goes in at the insertion index, and the
                                // index then moves past it, so repeated undos insert in order.
                                view.activity.currentFrame.strokes.add(view.activity.currentFrame.cursorIndex++,
                                        new Stroke((Stroke) view.activity.strokes.get(strokeIndex)));
                                view.activity.strokes.remove(strokeIndex);
                                view.layoutAndDraw(null, true, 0);
                            }
                            // Holding undo repeats it every 300 ms.
                            view.activity.delayedTask.scheduleDelayed(300L);
                            view.activity.longPressMenu = false;
                            view.queuedAction = -1;
                        } else if (action == 5) {
                            GaldatraStorage.vibrate();
                            // The guard keeps cursorIndex - 1 a valid index. The stroke's points
                            // are rewritten in place, and saveEditState runs before that.
                            if (view.activity.currentFrame.cursorIndex > 0
                                    && view.activity.currentFrame.cursorIndex <= view.activity.currentFrame.strokes.size()) {
                                Stroke stroke = view.activity.currentFrame.strokes
                                        .get(view.activity.currentFrame.cursorIndex - 1);
                                view.resetPage();
                                view.activity.currentStroke = stroke;
                                int size = view.activity.currentStroke.groups.size();
                                // scale the stroke to the screen and center it across the writing direction
                                if (view.activity.horizontal) {
                                    // The ±1E09 seeds let the first point set the bounds. A
                                    // segment with no points leaves the stroke bounds unchanged.
                                    view.activity.currentStroke.minX = 1E09F;
                                    view.activity.currentStroke.maxX = -1E09F;
                                    // This uses the extent before it is scaled below. drawingWidth
                                    // 480, extent 100 and scale 2 give (480 - 200) / 2 = 140, so
                                    // a point at x 10 lands on 160.
                                    float center = (view.activity.drawingWidth
                                            - view.activity.currentStroke.extent * view.activity.gridWidth) / 2.0F;
                                    for (int i = 0; i < size; i++) {
                                        float min = 1E09F;
                                        float max = -1E09F;
                                        TextBlockGroup segment = view.activity.currentStroke.groups.get(i);
                                        ArrayList points = segment.elements;
                                        int pointCount = points.size();
                                        for (int j = 0; j < pointCount; j++) {
                                            FloatPoint point = (FloatPoint) points.get(j);
                                            point.y = view.activity.gridLeft + point.y * view.activity.gridWidth;
                                            if ((point.x = point.x * view.activity.gridWidth + center) < min) {
                                                min = point.x;
                                            }
                                            max = point.x > max ? point.x : max;
                                        }
                                        segment.minX = min;
                                        if (min < view.activity.currentStroke.minX) {
                                            view.activity.currentStroke.minX = min;
                                        }
                                        segment.maxX = max;
                                        if (max > view.activity.currentStroke.maxX) {
                                            view.activity.currentStroke.maxX = max;
                                        }
                                    }
                                    // Scaled only after the loop, because center must be computed
                                    // from the unscaled value.
                                    view.activity.currentStroke.extent *= view.activity.gridWidth;
                                } else {
                                    view.activity.currentStroke.minY = 1E09F;
                                    view.activity.currentStroke.maxY = -1E09F;
                                    float center = (view.activity.drawingHeight
                                            - view.activity.currentStroke.extent * view.activity.gridHeight) / 2.0F;
                                    for (int i = 0; i < size; i++) {
                                        float min = 1E09F;
                                        float max = -1E09F;
                                        TextBlockGroup segment = view.activity.currentStroke.groups.get(i);
                                        ArrayList points = segment.elements;
                                        int pointCount = points.size();
                                        for (int j = 0; j < pointCount; j++) {
                                            FloatPoint point = (FloatPoint) points.get(j);
                                            point.x = view.activity.gridTop
                                                    + point.x * view.activity.gridHeight;
                                            if ((point.y = point.y * view.activity.gridHeight + center) < min) {
                                                min = point.y;
                                            }
                                            max = point.y > max ? point.y : max;
                                        }
                                        segment.minY = min;
                                        if (min < view.activity.currentStroke.minY) {
                                            view.activity.currentStroke.minY = min;
                                        }
                                        segment.maxY = max;
                                        if (max > view.activity.currentStroke.maxY) {
                                            view.activity.currentStroke.maxY = max;
                                        }
                                    }
                                    view.activity.currentStroke.extent *= view.activity.gridHeight;
                                }
                                view.drawStrokes();
                                view.activity.editMode = 0;
                                view.invalidate();
                            }
                        } else if (action == -2) {
                            GaldatraStorage.vibrate();
                            view.clearPage();
                            view.invalidate();
                        } else {
                            // scroll by an amount that grows with the time since the last tick, capped at 1/20 of the view
                            long size = (long) view.getViewSize();
                            long maxStep = size / 20L;
                            long currentTimeMillis = System.currentTimeMillis();
                            long step = size * (currentTimeMillis - view.activity.lastTime) / 600L;
                            view.activity.lastTime = currentTimeMillis;
                            if (step <= maxStep) {
                                maxStep = step;
                            }
                            // Action 3 scrolls backwards and the others forwards.
                            long move = action == 3 ? -maxStep : maxStep;
                            ElementStyle frame = view.activity.currentFrame;
                            frame.scrollOffset = move + frame.scrollOffset;
                            // The next tick is only scheduled while the scroll stays in range, so
                            // scrolling stops at either end. The page is redrawn either way.
                            if (view.isWithinBounds()) {
                                view.activity.delayedTask.scheduleDelayed(10L);
                            }
                            view.layoutAndDraw(null, false, -1);
                        }
                    }
                } else if (view.activity.viewMode == 1) {
                    if (view.activity.longPressEdit) {
                        view.activity.longPressPending = false;
                        view.placeCursorAndStartDrag();
                    }
                } else if (view.activity.viewMode == 2) {
                    if (view.activity.longPressEdit) {
                        if (view.isPointOnItem()) {
                            int hit = view.hitTestShortcut(view.touchX, view.touchY);
                            view.activity.selectedShortcut = hit;
                            if (isValidShortcut(hit)) {
                                // move the pressed item to the end of the list
                                GaldatraStorage.shortcuts.add(GaldatraStorage.shortcuts.remove(view.activity.selectedShortcut));
                                view.activity.selectedShortcut = GaldatraStorage.shortcuts.size() - 1;
                                view.itemMoved = true;
                                GaldatraStorage.vibrate();
                            } else {
                                GaldatraStorage.vibrate();
                                Galdatra.updateConnectivity(view.activity);
                                Galdatra.showDocumentMenu(view.activity, 7);
                            }
                            // Items are saved whether or not an item was hit.
                            Galdatra.saveItems();
                        }
                    } else if (view.activity.currentToolbarPage[2] == 0 && (int) view.actionArg == 4) {
                        GaldatraStorage.vibrate();
                        view.openPhoneMail(2);
                    }
                } else if (view.activity.viewMode == 3) {
                    if ((int) view.actionArg != view.currentFrameIndex) {
                        GaldatraStorage.vibrate();
                    }
                    view.activity.longPressPending = false;
                    // The frame switch itself is done by pendingAction 32 on a later tick.
                    view.pendingAction = 32;
                    view.invalidate();
                } else if (view.activity.viewMode == 4 && (int) view.actionArg == 4 && view.webViews != null
                        && view.pageIndex > 0) {
                    GaldatraStorage.vibrate();
                    view.pageIndex--;
                    view.invalidate();
                }
            } else if (view.activity.viewMode == 4 && view.pendingAction == 0 && view.activity.pendingPage >= 0) {
                if (view.jumpPending) {
                    view.pageIndex = view.activity.pendingPage;
                    view.jumpPending = false;
                    view.invalidate();
                }
                Galdatra.clearSelectedEvent(view.activity);
            } else if (view.pendingAction == 1) {
                view.pendingAction = 0;
                view.saveQueuedDocument();
            } else if (view.pendingAction == 2) {
                view.finishSwitch(false);
            } else {
                if (view.pendingAction == 3) {
                    view.refreshState(view.actionArg == 1.0F, view.actionFlag == 1.0F);
                } else if (view.pendingAction == 5) {
                    view.finishSwitch(false);
                } else if (view.pendingAction == 10) {
                    view.pendingAction = 0;
                    // -1 means the page was loaded; any other result is an error shown before a reset.
                    int result = view.loadFile(view.activity.pendingName);
                    if (result == -1) {
                        view.refreshState(true, true);
                        return;
                    }
                    view.activity.showErrorDialog(result);
                    view.resetDocument();
                    return;
                } else if (view.pendingAction == 7) {
                    view.openFileBrowser(1);
                } else if (view.pendingAction == 8) {
                    view.openFileBrowser(2);
                } else if (view.pendingAction == 11) {
                    view.openFileBrowser(4);
                } else if (view.pendingAction == 9) {
                    if (GaldatraStorage.showExtraShortcuts) {
                        view.activity.launchingActivity = true;
                        Intent intent = new Intent();
                        intent.putExtra("iscreatefolder", false);
                        intent.setClass(view.activity, CameraPreview.class);
                        view.activity.startActivityForResult(intent, 3);
                    }
                } else if (view.pendingAction == 15) {
                    view.pendingAction = 0;
                    if (!GaldatraStorage.rotateImageFile(view.activity.backPath, view.actionArg)) {
                        Galdatra.toast(view.activity,
                                view.activity.getText(R.string.no_mem_to_rotate).toString(), Toast.LENGTH_LONG);
                    }
                    view.loadBitmap(true, view.activity.backPath, view.activity.drawingWidth, view.activity.drawingHeight);
                    view.activity.rotated = true;
                    view.activity.lastViewMode = -1;
                    view.switchMode(view.activity.viewMode, true);
                    return;
                } else if (view.pendingAction == 16) {
                    view.pendingAction = 0;
                    if (!view.saveDocument("")) {
                        GaldatraStorage.showPictureToast(R.drawable.icon_invalid, view.getContext());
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
                    if (GaldatraStorage.shortcuts != null || GaldatraStorage.reloadShortcuts((float) view.activity.halfDrawingWidth)) {
                        view.getContext();
                        GaldatraStorage.layoutShortcuts(view.activity.halfDrawingWidth);
                        view.invalidate();
                    }
                } else if (view.pendingAction == 19 || view.pendingAction == 20) {
                    view.openPhoneMail(view.pendingAction == 19 ? 0 : 1);
                } else if (view.pendingAction == 21) {
                    view.loadBookmarks();
                } else if (view.pendingAction == 23) {
                    Intent intent = new Intent();
                    intent.putExtra("minsize", (int) view.activity.screenSize);
                    intent.setClass(view.activity, layoutanimation1.class);
                    view.activity.startActivityForResult(intent, 7);
                } else if (view.pendingAction == 22) {
                    view.addImageItem();
                } else if (view.pendingAction == 24) {
                    view.activity.openWebView();
                } else if (view.pendingAction == 25) {
                    view.toggleFullscreen();
                } else if (view.pendingAction == 12) {
                    view.pendingAction = 0;
                    view.queueFileBrowser(7, -1, GaldatraStorage.defaultOption);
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
                        view.finishSwitch(false);
                        next++;
                        Galdatra.toast(view.activity, next + "/" + size, Toast.LENGTH_SHORT);
                    }
                } else if (view.pendingAction == 29) {
                    // The page bitmap is released and the background removed. A named document is
                    // saved under its name (file type -2: no share follows), else view mode 2 is
                    // refreshed.
                    Galdatra.freeBitmap(view.activity.backgroundBitmap);
                    view.activity.backgroundBitmap = null;
                    view.activity.backPath = "";
                    if (view.activity.filePath.length() > 0) {
                        view.activity.frameKey = new String(view.activity.filePath);
                        view.activity.pendingFileType = -2;
                        view.saveQueuedDocument();
                    } else {
                        view.activity.viewMode = 2;
                        view.refreshState(true, false);
                    }
                } else if (view.pendingAction == 30) {
                    view.pendingAction = 0;
                    view.setMode(4);
                    return;
                } else if (view.pendingAction == 32) {
                    view.pendingAction = 0;
                    view.finishSwitch(true);
                    return;
                }
                // Branches that return early clear pendingAction themselves where needed. All
                // others are cleared here.
                view.pendingAction = 0;
            }
        } else {
            view.activity.longPressMenu = true;
            if (view.activity.viewMode <= 1) {
                // Jumping to the end moves the insertion index past the last stroke and leaves the
                // scroll offset unchanged.
                if (view.activity.jumpToStart) {
                    view.activity.currentFrame.cursorIndex = 0;
                    view.activity.currentFrame.scrollOffset = 0.0F;
                } else {
                    view.activity.currentFrame.cursorIndex = view.activity.currentFrame.strokes.size();
                }
                view.layoutAndDraw(null, true, -1);
            } else if (view.activity.backgroundBitmap != null) {
                // The end offset is the bitmap extent minus the screen extent along the scroll
                // direction. A 2000-wide bitmap on a 480-wide screen gives 1520. View mode 4
                // always scrolls vertically.
                view.activity.currentFrame.scrollOffset = view.activity.jumpToStart ? 0
                        : !view.activity.horizontal && view.activity.viewMode != 4
                                ? view.activity.backgroundBitmap.getWidth() - view.activity.drawingWidth
                                : view.activity.backgroundBitmap.getHeight() - view.activity.drawingHeight;
                view.isWithinBounds();
                view.renderCache();
                view.invalidate();
            }
        }
    }

	private float dragStartY;
	private float lastViewSize;
	private boolean isDoubleTapState;
	private float scaleStartDistance;
	private int downSlotX;
	int hitCount;
	private int downSlotY;
	private int buttonHeight;
	private int pointerCount;
	private int iconSpacing;

	// Applies the value to the selected strokes, or to all strokes when nothing is selected
	final void applyStrokeAttribute(int value) {
		int size = activity.currentFrame.strokes.size();
		// An empty stroke list leaves the selection and the modified flag untouched.
		if (size != 0) {
			// An inverted range counts as no selection.
			if (rangeStart == -1 || rangeEnd < rangeStart) {
				for (int i = 0; i < size; i++) {
					activity.currentFrame.strokes.get(i).color = value;
				}
			} else {
				for (int i = rangeStart; i <= rangeEnd; i++) {
					activity.currentFrame.strokes.get(i).color = value;
				}
			}
			// The selection is consumed, so the next call affects all strokes unless a new range
			// is set.
			rangeStart = -1;
			rangeEnd = -1;
			activity.pendingChange = true;
			switchMode(activity.viewMode, true);
		}
	}

	final void pasteImage(String path) {
		// Copies into a fixed clipboard.jpg. If the copy fails, nothing else changes.
		String clipboardPath = GaldatraStorage.filesDir + "clipboard.jpg";
		if (GaldatraStorage.copyFile(path, clipboardPath)) {
			activity.currentFrame.scrollOffset = 0.0f;
			activity.currentFrame.cursorIndex = 0;
			if (activity.drawingWidth == 0) {
				// View not laid out yet: load the image later
				activity.reloadPending = true;
			} else {
				trimFrames();
				loadBitmap(true, clipboardPath, activity.drawingWidth, activity.drawingHeight);
				activity.selectedShortcut = -1;
				redraw(true);
			}
		}
	}

	private boolean isOnToolbar(float x, float y) {
		if (horizontal) {
			// Both comparisons are inclusive of the edge.
			return x >= activity.drawingWidth;
		}
		return y >= activity.drawingHeight;
	}

	/**
	 * The output bitmap is always recycled and cleared, whether or not saving worked. The screen
	 * layout is redrawn only after a successful save.
	 */
	private boolean saveJpeg(String path) {
		final boolean success;
		if (!renderAllFrames(false)) {
			activity.showErrorDialog(R.string.out_of_mem);
			success = false;
		} else {
			success = GaldatraStorage.saveBitmap(activity.snapshotBitmap, path);
			if (!success) {
				activity.showErrorDialog(R.string.cant_save_jpg);
			}
		}
		Galdatra.freeBitmap(activity.snapshotBitmap);
		activity.snapshotBitmap = null;
		if (success) {
			layoutAndDraw(null, false, 0);
		}
		return success;
	}

	private boolean renderAllFrames(boolean toMemory) {
		drawScrollOffset = 0.0f;
		final int frameCount = activity.frames.size();
		// Lays out every frame in batch mode without a canvas. The current frame and its style
		// index are restored afterwards.
		batchMode = true;
		int originalFrame = currentFrameIndex;
		int originalStyle = activity.currentFrame.cursorIndex;
		activity.currentFrame.cursorIndex = -1;
		for (int i = 0; i < frameCount; i++) {
			currentFrameIndex = i;
			activity.currentFrame = activity.frames.get(i);
			layoutAndDraw(null, false, 0);
		}
		batchMode = false;
		currentFrameIndex = originalFrame;
		activity.currentFrame = activity.frames.get(originalFrame);
		activity.currentFrame.cursorIndex = originalStyle;
		float scale = getViewSize();
		float contentLeft = 1.0E9f;
		// Sentinels: when no frame holds strokes or a picture, contentBottom and contentRight stay
		// at -1e9, so sizes taken from them go negative and are clamped to 1 below unless a
		// background or screenSizeOutput makes them larger.
		float contentBottom = -1.0E9f;
		float contentRight = -1.0E9f;
		for (int i = 0; i < frameCount; i++) {
			ElementStyle frame = activity.frames.get(i);
			// Only frames with strokes or a picture add to the content extent.
			if (frame.strokes.size() > 0 || frame.picturePath.length() > 0) {
				float left = frame.bounds.left * scale;
				if (left < contentLeft) {
					contentLeft = left;
				}
				float right = frame.bounds.right * scale;
				if (right > contentRight) {
					contentRight = right;
				}
				float bottom = frame.bounds.bottom * scale;
				if (bottom > contentBottom) {
					contentBottom = bottom;
				}
			}
		}
		// Every output dimension is multiplied by the zoom factor.
		float zoomFactor = activity.getZoomFactor();
		boolean hasBackground = activity.backPath.length() > 0 && activity.backgroundBitmap != null;
		float outputWidth;
		float outputHeight;
		if (activity.horizontal) {
			outputWidth = activity.drawingWidth * zoomFactor;
			outputHeight = contentBottom * zoomFactor;
			if (hasBackground) {
				float bgHeight = activity.backgroundBitmap.getHeight() * zoomFactor;
				if (bgHeight > outputHeight) {
					outputHeight = bgHeight;
				}
			}
			if (activity.screenSizeOutput && outputHeight < activity.drawingHeight * zoomFactor) {
				outputHeight = activity.drawingHeight * zoomFactor;
			}
		} else {
			outputHeight = activity.drawingHeight * zoomFactor;
			if (activity.reversed) {
				outputWidth = contentRight * zoomFactor;
			} else {
				// Vertical portrait measures width from the right edge. For example, view size 800
				// and leftmost bound 0.25 give contentLeft 200 and a width of 600 times the zoom
				// factor.
				outputWidth = (scale - contentLeft) * zoomFactor;
			}
			if (hasBackground) {
				float bgWidth = activity.backgroundBitmap.getWidth() * zoomFactor;
				if (bgWidth > outputWidth) {
					outputWidth = bgWidth;
				}
			}
			if (activity.screenSizeOutput && outputWidth < activity.drawingWidth * zoomFactor) {
				outputWidth = activity.drawingWidth * zoomFactor;
			}
		}
		String bgFilePath = "";
		if (activity.backgroundLoaded && activity.backgroundBitmap != null) {
			if (activity.backPath.length() == 0) {
				bgFilePath = activity.filePath + "_back.jpg";
			} else {
				bgFilePath = activity.backPath;
			}
			// The background is reloaded at output size before the output bitmap is allocated.
			loadBitmap(false, bgFilePath, outputWidth, outputHeight);
		}
		// Bitmap.createBitmap rejects a zero or negative size, so each dimension is kept at 1
		// pixel or more.
		if (outputWidth <= 0.0f) {
			outputWidth = 1.0f;
		}
		if (outputHeight <= 0.0f) {
			outputHeight = 1.0f;
		}
		Galdatra.freeBitmap(activity.snapshotBitmap);
		try {
			activity.snapshotBitmap = Bitmap.createBitmap((int) outputWidth, (int) outputHeight, Bitmap.Config.ARGB_8888);
		} catch (OutOfMemoryError e) {
			if (activity.backgroundBitmap != null && bgFilePath.length() > 0) {
				// Reloads the background at view size so the screen still has one after the failed
				// allocation; one not reloaded at output size above is still at view size.
				loadBitmap(false, bgFilePath, activity.drawingWidth, activity.drawingHeight);
			}
			activity.showErrorDialog(R.string.out_of_mem);
			return false;
		}
		Canvas outputCanvas = new Canvas(activity.snapshotBitmap);
		// A recycled background is dropped so that it is never drawn.
		if (activity.backgroundBitmap != null && activity.backgroundBitmap.isRecycled()) {
			activity.backgroundBitmap = null;
		}
		// Only the RGB bits are tested, so a black background colour of any alpha leaves the
		// output transparent.
		if ((activity.backgroundColor & 0xffffff) != 0) {
			outputCanvas.drawColor(activity.backgroundColor);
		}
		if (activity.backgroundBitmap != null) {
			float bgOffsetX = 0.0f;
			if (!activity.horizontal && !activity.reversed) {
				// In vertical portrait the background is right-aligned, matching the
				// right-anchored width above.
				bgOffsetX = outputWidth - activity.backgroundBitmap.getWidth();
			}
			float bgOffsetY = 0.0f;
			outputCanvas.drawBitmap(activity.backgroundBitmap, bgOffsetX, bgOffsetY, null);
		}
		layoutAndDraw(outputCanvas, false, 0);
		// When toMemory is true the background is left at output size.
		if (!toMemory && activity.backgroundLoaded && activity.backgroundBitmap != null) {
			loadBitmap(false, bgFilePath, activity.drawingWidth, activity.drawingHeight);
		}
		return true;
	}

	final int hitTestShortcut(float rawX, float rawY) {
		if (GaldatraStorage.shortcuts == null) {
			return -1;
		}
		float viewX = rawX + activity.desktopOffsetX;
		float viewY = rawY - (activity.drawingHeight - activity.desktopOffsetY);
		// Scans from the end, so the last matching item in the list wins. Only items with visible
		// set are tested.
		for (int idx = GaldatraStorage.shortcuts.size() - 1; idx >= 0; idx--) {
			ImageItem shortcut = GaldatraStorage.shortcuts.get(idx);
			if (!shortcut.visible) {
				continue;
			}
			RectF hitBounds;
			int imgW;
			int imgH;
			// Non-square images only react inside their scaled area
			if (shortcut.bitmap != null && (imgW = shortcut.bitmap.getWidth()) != (imgH = shortcut.bitmap.getHeight())) {
				if (imgW > imgH) {
					hitBounds = setRectF(shortcut.bounds.left, shortcut.bounds.top, shortcut.bounds.right,
							shortcut.bounds.height() * imgH / imgW + shortcut.bounds.top);
				} else {
					hitBounds = setRectF(shortcut.bounds.left, shortcut.bounds.top,
							imgW * shortcut.bounds.width() / imgH + shortcut.bounds.left, shortcut.bounds.bottom);
				}
			} else {
				hitBounds = shortcut.bounds;
			}
			if (hitBounds.contains(viewX, viewY)) {
				return idx;
			}
		}
		return -1;
	}

	final void releaseImages() {
		if (webViews == null) {
			return;
		}
		for (int i = 0, n = webViews.length; i < n; i++) {
			AppWebView btn = webViews[i];
			if (btn != null) {
				btn.stopLoading();
				btn.clearView();
			}
		}
	}

	private void recordIndex(int index) {
		// Appends without a bounds check. hitTypeCount must stay below the array length.
		activity.hitTypes[activity.hitTypeCount++] = index;
	}

	final void restoreState() {
		SharedPreferences prefs = activity.getSharedPreferences("fngpaintprefs", 0);
		String savedFrameFile = prefs.getString("curframefilename", "");
		activity.filePath = savedFrameFile;
		boolean needsReset;
		if (new File(activity.defaultPath + ".hwo").exists()) {
			// A return of -1 counts as a loaded document; any other result starts an empty one.
			if (loadFile(activity.defaultPath) == -1) {
				activity.filePath = savedFrameFile;
				needsReset = false;
			} else {
				needsReset = true;
			}
		} else if (activity.filePath.length() != 0 && loadFile(activity.filePath) == -1) {
			// An empty preference splits into one empty entry, so a one-frame document gets
			// position 0 from the parse failure.
			String[] positions = prefs.getString("cursorPosList", "").split(",");
			int count = positions.length;
			// Positions are applied only when there is exactly one per frame.
			if (count == activity.frames.size()) {
				for (int i = 0; i < count; i++) {
					int position = 0;
					try {
						position = Integer.parseInt(positions[i]);
					} catch (NumberFormatException e) {
						// unreadable entries fall back to position 0
					}
					activity.frames.get(i).cursorIndex = position;
				}
			}
			currentFrameIndex = prefs.getInt("mCurFrameIndex", 0);
			needsReset = false;
		} else {
			queuedAction = 0;
			invalidate();
			needsReset = true;
		}
		GaldatraStorage.defCharHeightRatio = prefs.getFloat("def_CharHeightRatio", 1.0f);
		GaldatraStorage.defLineHeightRatio = prefs.getFloat("def_lineHeightRatio", GaldatraStorage.defLineHeightRatio);
		GaldatraStorage.defLeftToRight = prefs.getBoolean("dirleft2right", GaldatraStorage.defLeftToRight);
		GaldatraStorage.defHorizontal = prefs.getBoolean("dirhoriz", GaldatraStorage.defHorizontal);
		GaldatraStorage.defFrameTextColor = prefs.getInt("def_frameTextColor", GaldatraStorage.defFrameTextColor);
		GaldatraStorage.defAlignment = prefs.getInt("def_alignment", GaldatraStorage.defAlignment);
		GaldatraStorage.defOutputSize = prefs.getInt("def_outputSize", GaldatraStorage.defOutputSize);
		GaldatraStorage.defMinOutputSizeScreen = prefs.getBoolean("def_mMinOutputSizeScreen", GaldatraStorage.defMinOutputSizeScreen);
		GaldatraStorage.defMarginSizeRatio = prefs.getFloat("def_marginSizeRatio", GaldatraStorage.defMarginSizeRatio);
		GaldatraStorage.defDocBackgroundColor = prefs.getInt("def_docBackgroundColor", Color.BLACK);
		int mode = prefs.getInt("mMode", 2);
		activity.viewMode = mode;
		// Mode 3 is never restored; it reopens as mode 2.
		if (mode == 3) {
			activity.viewMode = 2;
		}
		activity.currentColor = prefs.getInt("mCurColor", 0);
		activity.penColor = prefs.getInt("textinputcolor", Color.RED);
		int gridColor = prefs.getInt("mGridColor", -2004318072);
		activity.tintColor = gridColor;
		activity.tintPaint.setColor(gridColor);
		activity.borderColor = prefs.getInt("mCurCursorColor", Color.RED);
		activity.backPath = prefs.getString("mDocJpgFileName", "");
		activity.penScale = prefs.getFloat("mCurTextInputStrokeWidthRatio", 0.0023255814f);
		activity.pendingChange = prefs.getBoolean("modified", false);
		activity.accentColor = prefs.getInt("mSelectedTextColor", Color.BLUE);
		activity.borderScale = prefs.getFloat("mCurCursorWidthRatio", activity.borderScale);
		Galdatra.applyInputColors(activity);
		activity.agendaHorizontal = prefs.getBoolean("agendaHorizontal", true);
		activity.agendaLeftToRight = prefs.getBoolean("agendaLeft2Right", true);
		GaldatraStorage.use24Hour = prefs.getBoolean("timeFormat23", false);
		GaldatraStorage.dateFormatIndex = prefs.getInt("dateFormat", 0);
		GaldatraStorage.useMetric = prefs.getBoolean("lengthFormatMetric", false);
		GaldatraStorage.toolBarSizeRatio = prefs.getInt("mToolBarSizeRatio", GaldatraStorage.toolBarSizeRatio);
		activity.twoInputPanels = prefs.getBoolean("mInput2Panels", true);
		activity.inputAreaIndex = prefs.getInt("mInputPanelsFormat", 1);
		GaldatraStorage.networkProviderEnabled = prefs.getBoolean("sourceGPSsat", true);
		GaldatraStorage.gpsProviderEnabled = prefs.getBoolean("sourceGPSnet", true);
		locked = prefs.getBoolean("locked", false);
		Date now = new Date();
		Date lastSave = new Date(prefs.getLong("lastSaveMsec", now.getTime()));
		// The agenda date is only restored when the last save was today
		activity.selectedDate = activity.viewMode == 4 && lastSave.getYear() == now.getYear()
				&& lastSave.getMonth() == now.getMonth() && lastSave.getDate() == now.getDate()
				? new Date(prefs.getLong("dtAgendaMsec", now.getTime())) : now;
		GaldatraStorage.defaultEmailSubject = prefs.getString("defaultEmailSubject", "");
		if (GaldatraStorage.defaultEmailSubject.length() == 0) {
			GaldatraStorage.defaultEmailSubject = activity.getText(R.string.see_attached_pic).toString();
		}
		activity.landscapeId = prefs.getInt("landscapeid", -1);
		Display display = activity.getWindow().getWindowManager().getDefaultDisplay();
		// The default offsets are half the display size, using integer division.
		activity.desktopOffsetX = prefs.getFloat("desktopOffsetX", -display.getWidth() / 2);
		activity.desktopOffsetY = prefs.getFloat("desktopOffsetY", display.getHeight() / 2);
		// The default is true for any language other than English.
		activity.eulaAccepted = prefs.getBoolean("eulaAccepted",
				!activity.appResources.getConfiguration().locale.getLanguage().equals("en"));
		if (needsReset) {
			resetDocument();
		}
		Galdatra.applyLoadedSettings(activity);
		// Help directories are deleted on every restore while this flag reads true, which is the
		// default.
		if (prefs.getBoolean("clearhelp2-2", true)) {
			GaldatraStorage.deleteRecursive(GaldatraStorage.helpDir);
			String helpPrefix = GaldatraStorage.filesDir + "+help_";
			for (int i = 0, n = GaldatraStorage.supportedLocales.length; i < n; i++) {
				GaldatraStorage.deleteRecursive(helpPrefix + GaldatraStorage.supportedLocales[i] + "/");
			}
		}
	}

	private void openFolder(String filePath) {
		final ArrayList<String> phones = new ArrayList<String>();
		final ArrayList<String> emails = new ArrayList<String>();
		GaldatraStorage.readContactInfo(filePath, phones, emails, new ArrayList<String>());
		final boolean hasPhone = phones.size() > 0;
		final boolean hasEmail = emails.size() > 0;
		// Files without a phone number or email go straight to item selection.
		if (hasPhone || hasEmail) {
			activity.contactPath = filePath;
			Galdatra.showContactMenu(activity, hasPhone, hasEmail);
			invalidate();
		} else {
			queueFileBrowser(7, -1, filePath);
		}
	}

	private void deleteRange(boolean copyToClipboard) {
		if (rangeStart == -1) {
			return;
		}
		// A preceding stroke with extent 0 joins the range, so it is removed and, when copying,
		// copied too.
		if (rangeStart > 0 && activity.currentFrame.strokes.get(rangeStart - 1).extent == 0.0f) {
			rangeStart--;
		}
		int count = rangeEnd - rangeStart + 1;
		if (count <= 0) {
			return;
		}
		if (copyToClipboard) {
			copyRange(false);
		}
		for (int i = 0; i < count; i++) {
			// Removing at the same index works because later strokes shift down each time.
			activity.currentFrame.strokes.remove(rangeStart);
		}
		// The cursor is left where the removed range started.
		activity.currentFrame.cursorIndex = rangeStart;
		rangeStart = -1;
		rangeEnd = -1;
		activity.pendingChange = true;
		if (copyToClipboard) {
			layoutAndDraw(null, false, 0);
			layoutAndDraw(null, true, -1);
		}
	}

	private int findFrameAt(float x, float y) {
		float angle = activity.currentFrame.scrollOffset;
		float viewSize = getViewSize();
		if (activity.horizontal) {
			y += angle;
		} else if (activity.reversed) {
			x += angle;
		} else {
			// Vertical portrait content is anchored to the right, so the point is shifted by the
			// width beyond drawingWidth.
			x = x - angle + (viewSize - activity.drawingWidth);
		}
		// ElementStyle bounds are fractions of the view size, so the point is scaled the same way.
		x /= viewSize;
		y /= viewSize;
		float smallestArea = 1.0E9f;
		int bestIndex = -1;
		// The current frame wins whenever it contains the point, even if a smaller frame also
		// does.
		if (activity.currentFrame.parentIndex == -1
				&& activity.currentFrame.bounds != null && activity.currentFrame.bounds.contains(x, y)) {
			return currentFrameIndex;
		}
		// Otherwise pick the smallest frame containing the point
		for (int i = 0, n = activity.frames.size(); i < n; i++) {
			final ElementStyle style = activity.frames.get(i);
			if (style.parentIndex != -1) {
				continue;
			}
			if (style.bounds != null && style.bounds.contains(x, y)) {
				float area = style.bounds.width() * style.bounds.height();
				// Strict comparison keeps the first of equally sized frames.
				if (area < smallestArea) {
					smallestArea = area;
					bestIndex = i;
				}
			}
		}
		return bestIndex;
	}

	final void clearBackground() {
		if (activity.filePath.length() > 0
				&& new File(activity.filePath + "_back.jpg").exists()) {
			if (activity.frames.size() == 1
					&& activity.currentFrame.strokes.size() == 0) {
				activity.filePath = "";
				activity.pendingChange = true;
			}
		}
	}

	private void queueSave(String locationPath) {
		// pendingFileType 4 always builds its path from locationPath.
		if (activity.filePath.length() != 0 && locationPath.length() <= 0 && activity.pendingFileType != 4) {
			// The layout suffix is the last two characters of documentPath, so the path must be at
			// least that long.
			int extensionStart = activity.filePath.length() - 2;
			String currentSuffix = activity.filePath.substring(extensionStart, extensionStart + 2);
			String expectedSuffix = GaldatraStorage.suffixFor(activity.horizontal, activity.reversed);
			if (currentSuffix.equals(expectedSuffix)) {
				activity.frameKey = activity.filePath;
			} else {
				// A path whose suffix no longer matches the layout is renamed, and its shortcut
				// and background name follow it.
				activity.frameKey = activity.filePath.substring(0, extensionStart) + expectedSuffix;
				GaldatraStorage.renameShortcut(getContext(), activity.filePath, activity.frameKey);
				activity.filePath = activity.frameKey;
				activity.backPath = activity.frameKey + "_back.jpg";
			}
		} else {
			activity.frameKey = GaldatraStorage.buildNewItemPath(locationPath, activity.horizontal, activity.reversed);
			// An empty location path aborts without scheduling a load.
			if (activity.frameKey.length() == 0) {
				return;
			}
		}
		queuedAction = 1;
		invalidate();
	}

	private void copyRange(boolean showFeedback) {
		if (!hasSelection()) {
			return;
		}
		int count = rangeEnd - rangeStart + 1;
		// The clipboard is replaced, not appended to.
		activity.itemList.clear();
		for (int i = 0; i < count; i++) {
			activity.itemList.add(new Stroke(activity.currentFrame.strokes.get(rangeStart + i)));
		}
		if (showFeedback) {
			GaldatraStorage.showPictureToast(R.drawable.icon_check_transp, getContext());
		}
	}

	static boolean isValidShortcut(int index) {
		// shortcuts must be non-null here.
		return index >= 0 && index < GaldatraStorage.shortcuts.size();
	}

	private int findCursorIndex(float x, float y) {
		float angle = activity.currentFrame.scrollOffset;
		float viewSize = getViewSize();
		if (activity.horizontal) {
			y += angle;
		} else if (activity.reversed) {
			x += angle;
		} else {
			x = x - angle + (viewSize - activity.drawingWidth);
		}
		// findItemAt runs with the scroll offset at zero and the point relative to the frame's
		// top-left corner in pixels. The offset is put back afterwards.
		activity.currentFrame.scrollOffset = 0.0f;
		RectF bounds = activity.currentFrame.bounds;
		int result = findStrokeAt(x - bounds.left * viewSize, y - viewSize * bounds.top);
		activity.currentFrame.scrollOffset = angle;
		return result;
	}

	final void trimFrames() {
		int frameCount = activity.frames.size();
		for (int i = 0; i < frameCount; i++) {
			ElementStyle frame = activity.frames.get(i);
			RectF bounds = frame.bounds;
			if (frame.backgroundColor == 0) {
				continue;
			}
			// Frames that nearly cover the page along the layout direction lose their fill
			if (activity.horizontal) {
				if (bounds.left < 0.03 && bounds.top < 0.03 && bounds.right > 0.97)
					frame.backgroundColor = 0;
			} else if (activity.reversed) {
				if (bounds.left < 0.03 && bounds.top < 0.03 && bounds.bottom > 0.97)
					frame.backgroundColor = 0;
			} else {
				if (bounds.top < 0.03 && bounds.right > 0.97 && bounds.bottom > 0.97)
					frame.backgroundColor = 0;
			}
		}
	}

	private void scrollToFrame(int frameIndex) {
		pendingAction = 2;
		activity.switchPending = false;
		activity.switchDone = false;
		actionArg = frameIndex;
		// The switch waits 500 ms on the activity's handler. Until then actionArg holds the
		// target frame index.
		activity.delayedTask.scheduleDelayed(500L);
	}

	private void finishSwitch(boolean preserveDirtyState) {
		pendingAction = 0;
		isScaling = false;
		// The slot is truncated from actionArg. The scroll offset carries over from the
		// previous frame.
		currentFrameIndex = (int) actionArg;
		float savedAngle = activity.currentFrame.scrollOffset;
		activity.currentFrame = activity.frames.get(currentFrameIndex);
		activity.currentFrame.scrollOffset = savedAngle;
		placeCursorAtStart();
		// rendering is set only while finishEditing runs.
		activity.rendering = true;
		finishEditing();
		activity.rendering = false;
		renderCache();
		// Set last, after renderCache, so the caller decides the final dirty state.
		dirty = preserveDirtyState;
		invalidate();
	}

   public float scaleFactor;
   private boolean dragging;
   private int tapX;
   private int tapY;
   private int touchMode;
   private int layoutMode;
   float pointerX;
   float pointerY;
   private float pivotX;
   private float pivotY;
   boolean moved;


   /**
    * Writes the document to a temporary file first and only then replaces outName, so a failed
    * write never truncates the existing file. Returns false if writing or the final rename fails.
    */
   private boolean saveFile(String outName) {
      String tmpName = GaldatraStorage.filesDir+"tmpfile.hwo";
      boolean ok=false;
      FileOutputStream streamOut=null;
      try {
         File file=new File(tmpName); file.delete();
         streamOut=new FileOutputStream(file);
         DataOutputStream os=new DataOutputStream(streamOut);
         // Format version. loadFile accepts this value and 300000005, which lacks the per-frame
         // parentIndex. Any field added, removed or reordered below must be mirrored in loadFile in
         // the same order.
         os.writeInt(300000006);
         // write frames:
         int i, count=activity.frames.size();
         os.writeInt(count);
         for (i=0;i<count;i++) {
            ElementStyle frame=activity.frames.get(i);
            ArrayList<Stroke> strokes=frame.strokes;
            int strokeIndex,strokeCount=strokes.size();
            os.writeInt(strokeCount); // path vector
            for(strokeIndex=0;strokeIndex<strokeCount;strokeIndex++) {
               Stroke stroke=strokes.get(strokeIndex);
               ArrayList<TextBlockGroup> groups=stroke.groups;
               int groupIndex,groupCount=groups.size();
               os.writeInt(groupCount); // point vector
               for(groupIndex=0;groupIndex<groupCount;groupIndex++) {
                  TextBlockGroup group=groups.get(groupIndex);
                  ArrayList<FloatPoint> points=group.elements;
                  int pointIndex,pointCount=points.size();
                  os.writeInt(pointCount); // element vector
                  for(pointIndex=0;pointIndex<pointCount;pointIndex++) {
                     FloatPoint point=points.get(pointIndex);
                     os.writeFloat(point.x);
                     os.writeFloat(point.y);
                  }
                  os.writeInt(group.pageIndex); // page index
               }
               os.writeInt(stroke.color); // symbol color
               os.writeFloat(stroke.scaleY); // symbol scale along y axis
               os.writeFloat(stroke.scaleX); // symbol scale along x axis
               os.writeFloat(stroke.extent); // symbol extent
            }
            os.writeFloat(frame.charHeightRatio); // char height ratio
            os.writeFloat(frame.lineHeightRatio); // line height ratio
            os.writeFloat(frame.penWidthRatio); // pen width ratio
            os.writeFloat(frame.marginRatio); // margin ratio
            os.writeInt(frame.cursorIndex); // cursor index
            os.writeInt(frame.textColor); // text color
            os.writeInt(frame.backgroundColor); // element background color
            os.writeInt(frame.alignment);
            // A non-empty picturePath is stored without its GaldatraStorage.dataDir prefix, which
            // loadFile adds back. This assumes every non-empty path starts with that prefix.
            int labelLength = frame.picturePath.length();
            String text=frame.picturePath;
            if (labelLength>0) {
               text=frame.picturePath.substring(GaldatraStorage.dataDir.length(), labelLength);
               labelLength=text.length();
            }
            os.writeInt(labelLength);
            // writeBytes emits one byte per char, matching the count written above and the byte
            // read in loadFile.
            os.writeBytes(text); // element path
            RectF frameBounds=frame.bounds; os.writeFloat(frameBounds.left); os.writeFloat(frameBounds.top); os.writeFloat(frameBounds.right); os.writeFloat(frameBounds.bottom);
            os.writeInt(frame.parentIndex);
         }
         os.writeInt(activity.zoomChoice);
         os.writeBoolean(activity.screenSizeOutput);
         os.writeBoolean(activity.horizontal);
         os.writeBoolean(activity.reversed);
         os.writeInt(currentFrameIndex);
         os.writeInt(activity.backgroundColor);
         streamOut.close(); os.close();
         activity.pendingChange = false;
         activity.filePath = GaldatraStorage.stripExtension(outName);
         ok=true;
      } catch(IOException e) {
      } finally {
         if(streamOut!=null) try { streamOut.close(); } catch(IOException e) {}
      }
      if(!ok) {
         File file=new File(tmpName); if(file.exists()) file.delete();
         ok=false;
      } else { 
         // The target is deleted before the rename so the temporary file can take its name.
         File file=new File(outName); if(file.exists()) file.delete();
         ok=GaldatraStorage.renameFile(tmpName, outName);         
      }
      return ok;
   }

   /**
    * Returns a string resource id describing the failure, or -1 once the document is loaded.
    * activity.frames is cleared before the frames are read.
    */
   final int loadFile(String name) {
      FileInputStream streamIn=null;
      try {
         String hwoPath=name+".hwo";
         File hwoFile=new File(hwoPath);
         if(!hwoFile.exists()) return R.string.filenotfound; 
         streamIn=new FileInputStream(hwoFile);
         BufferedInputStream bstream=new BufferedInputStream(streamIn);
         DataInputStream is=new DataInputStream(bstream);
         int version=is.readInt(); // version code
         if(version!=300000006 && version!=300000005) return R.string.badversion;
         activity.frames.clear();
         ArrayList<ElementStyle> missingFrames=new ArrayList<ElementStyle>();
         // load frames :
         int i, n=is.readInt();
         for(i=0;i<n;i++) {
            activity.frames.add(activity.currentFrame=new ElementStyle());
            ArrayList<Stroke> strokes=activity.currentFrame.strokes;
            int strokeIndex,strokeCount;
            strokeCount=is.readInt(); // number of strokes
            for(strokeIndex=0;strokeIndex<strokeCount;strokeIndex++) {
               Stroke stroke=new Stroke(0); strokes.add(stroke);
               ArrayList<TextBlockGroup> groups=stroke.groups;
               int groupIndex,groupCount=is.readInt(); // number of groups
               for(groupIndex=0;groupIndex<groupCount;groupIndex++) {
                  TextBlockGroup group=new TextBlockGroup(null, 0); groups.add(group);
                  ArrayList<FloatPoint> points=group.elements;
                  int pointIndex,pointCount=is.readInt(); // number of points
                  for(pointIndex=0;pointIndex<pointCount;pointIndex++) {
                     FloatPoint point=new FloatPoint(is.readFloat(), is.readFloat());
                     points.add(point);
                  }
                  group.pageIndex=is.readInt(); // get page index
               }
               stroke.color=is.readInt(); // symbol color
               stroke.scaleY=is.readFloat(); // symbol scale along y axis
               stroke.scaleX=is.readFloat(); // symbol scale along x axis
               stroke.extent=is.readFloat(); // symbol extent
            }
            activity.currentFrame.charHeightRatio=is.readFloat(); // char height ratio
            activity.currentFrame.lineHeightRatio=is.readFloat(); // line height ratio
            activity.currentFrame.penWidthRatio=is.readFloat(); // pen width ratio
            activity.currentFrame.marginRatio=is.readFloat(); // margin ratio
            activity.currentFrame.cursorIndex=is.readInt(); // cursor index
            activity.currentFrame.textColor=is.readInt();
            activity.currentFrame.backgroundColor=is.readInt();
            activity.currentFrame.alignment=is.readInt();
            int labelLength=is.readInt(); // picture path size
            // Caps the path length at 2000 bytes so a corrupt count cannot allocate a huge
            // buffer.
            if(labelLength<0 || labelLength>2000) return R.string.cant_read_file; // unlikely
            byte[] labelBytes=new byte[labelLength]; is.read(labelBytes); activity.currentFrame.picturePath = new String(labelBytes);
            if(activity.currentFrame.picturePath.length()>0) {
               activity.currentFrame.picturePath=GaldatraStorage.dataDir+activity.currentFrame.picturePath;
               // drop frames whose picture file is missing :
               if(!(new File(activity.currentFrame.picturePath+".jpg")).exists()) missingFrames.add(activity.currentFrame);
            }
            // element bounds :
            setRectF(activity.currentFrame.bounds, is.readFloat(), is.readFloat(), is.readFloat(), is.readFloat());
            // Version 300000005 files have no parentIndex, so the field keeps its default.
            if(version!=300000005) activity.currentFrame.parentIndex=is.readInt();
         }
         // Frames are removed only after the loop because their bytes must still be consumed to
         // keep the stream aligned for the fields that follow.
         for(i=0,n=missingFrames.size();i<n;i++) activity.frames.remove(missingFrames.get(i));
         activity.zoomChoice=is.readInt();
         activity.screenSizeOutput=is.readBoolean();
         activity.horizontal=is.readBoolean();
         activity.reversed=is.readBoolean();
         currentFrameIndex=is.readInt();
         activity.backgroundColor=is.readInt();
         streamIn.close(); bstream.close(); is.close();
         // An empty frame is added when the file held none or all were dropped, because later code
         // needs a current frame.
         if(activity.frames.size()==0) activity.frames.add(activity.currentFrame=new ElementStyle());
         activity.pendingChange = false;
         activity.filePath = name;
         activity.fillColor=activity.currentFrame.textColor;
         String backImagePath;
         File backFile=new File(backImagePath=(name+"_back.jpg"));
         if(backFile.exists()) {
            loadBitmap(true,backImagePath,activity.drawingWidth,activity.drawingHeight);
         } else {
            Galdatra.freeBitmap(activity.backgroundBitmap);
            activity.backgroundBitmap=null; activity.statusText="";
         }
         // A stored index that is out of range, for example after frames were dropped, falls back
         // to the first frame.
         if(currentFrameIndex<0 || currentFrameIndex>=activity.frames.size()) currentFrameIndex=0;
         activity.currentFrame=activity.frames.get(currentFrameIndex);
      } catch(IOException e) {
         return R.string.cant_read_file;
      } finally {
         if(streamIn!=null) try { streamIn.close(); } catch(IOException e) {}
      }
      // An empty document with no background picture leaves nothing worth keeping, so its storage
      // is removed.
      if(isDocumentEmpty() && !(new File(activity.filePath+"_back.jpg")).exists()) {
         GaldatraStorage.deleteRecursive(activity.filePath);
      }
      return -1; // means -> done
   }      

   // Paste clipboard:
   final void pasteClipboard() {
      // The background is cleared even when there is no clipboard picture to paste.
      clearBackground();
      File clipboardFile=new File(GaldatraStorage.filesDir+"clipboard.jpg");
      if(clipboardFile.exists()) {
         trimFrames();
         loadBitmap(true,clipboardFile.getPath(),activity.drawingWidth,activity.drawingHeight);
         activity.pendingChange = true;
         startTransition(true);
      }
   }

   /**
    * Moves the frame's scrollOffset by the pointer travel since the last anchor. Vertical layout
    * follows y; horizontal follows x, with the sign flipped when reversed.
    */
   private void scrollBy(float x, float y) {
      float dx=0;
      if(activity.horizontal) {
         dx=anchor-y; anchor=y;
      } else {
         if(activity.reversed) dx=anchor-x; else dx=x-anchor;
         anchor=x;
      }
      activity.currentFrame.scrollOffset+=dx;
      isWithinBounds();
      layoutAndDraw(null, false, -1);
   }

   final void setMode(int newPhase) {
      boolean scrollToCursor=true;
      // Any range selection is dropped on every mode change.
      activity.previousPhase=activity.viewMode; rangeEnd=rangeStart=-1;
      if(newPhase!=2 && activity.previousPhase==2 && activity.refreshTimer.running) stopRefresh();
      if(newPhase == 0) {
         if(activity.currentFrame.cursorIndex<0) activity.currentFrame.cursorIndex=0;
         if(activity.previousPhase==3 && activity.currentFrame.picturePath.length()>0) {
            selectEmptyPage();
         }
         layoutRects();
      } else if(newPhase == 1) {
         activity.selectedLayer=-1; scrollToCursor=false;
      } else if(newPhase==3) {
         if(activity.currentFrame.strokes.size()==0 && activity.currentFrame.picturePath.length()==0 && activity.frames.size()==1) {
            if(isDocumentEmpty()) return;
            else removePage();
         }
         if(activity.statusText.length()==0) {
            tapX=activity.frameWidth; tapY=activity.frameHeight;
         }
         // Phase 3 sets the phase and refreshes by itself, skipping the shared transition below.
         fitFrameToStrokes();
         activity.viewMode=newPhase; refreshState(true,false);
         return;
      } else if(newPhase==4) {
         // Saves the scroll offset so that returning from phase 4 to phase 2 restores it.
         activity.scrollOffset=activity.currentFrame.scrollOffset;
         Galdatra.documentView.reloadEvents=true;
      } else if(newPhase==2) {
         if(isDocumentEmpty()) activity.filePath="";
         if(activity.previousPhase==3) {
            activity.viewMode=2;
            switchMode(2,true);
            return;
         } else if(activity.previousPhase==4) {
            activity.currentFrame.scrollOffset=activity.scrollOffset; activity.viewMode=2;
            switchMode(2, true); return;
         } else scrollToCursor=false;
      }
      activity.viewMode=newPhase;
      startTransition(scrollToCursor);
   }

   // delete the current file, or report that it could not be deleted:
   static void deleteDocument(DocumentView view) {
      // With no current file there is nothing on disk, so the document is just reset. A failed
      // delete keeps the document and shows a message.
      if(view.activity.filePath.length()!=0 && !GaldatraStorage.deleteRecursive(view.activity.filePath)) {
         view.activity.showErrorDialog(R.string.cant_del_file);
      } else view.resetDocument();
   }

   // step the selected range forward or back:
   private void setStepState(boolean nextState) {
      if(nextState) { // step forward
         // Stepping forward remembers the old start in markedRangeStart so that stepping back can restore
         // it.
         rangeEnd=markedRangeEnd;
         rangeStart=activity.currentFrame.cursorIndex;
         markedRangeStart=rangeStart;
         layoutAndDraw(null, true, -1);
      } else { // step back
         rangeEnd=activity.currentFrame.cursorIndex-1;
         markedRangeEnd=rangeEnd;
         rangeStart=markedRangeStart;
      }
      if(!hasSelection()) {
         GaldatraStorage.showPictureToast(R.drawable.icon_check_transp,getContext());
      }
      layoutAndDraw(null, true, -1);
   }   

   private int markedRangeEnd;

   /**
    * The back buffer is reallocated only when the frame size changes. Otherwise it is cleared to
    * fully transparent.
    */
   private void resetBuffer() {
      if(activity.frameWidth!=bufferWidth || activity.frameHeight!=bufferHeight) {
         Galdatra.freeBitmap(backBuffer);
         backBuffer=Bitmap.createBitmap(activity.frameWidth,activity.frameHeight,Bitmap.Config.ARGB_8888);
         bufferCanvas=new Canvas(backBuffer);
         bufferWidth=activity.frameWidth;
         bufferHeight=activity.frameHeight;
      } else bufferCanvas.drawColor(0xFF000000, PorterDuff.Mode.CLEAR);
   }


   /**
    * Same as scrollBy, except phase 4 also follows y, and it redraws through the cache instead of
    * redrawFrame.
    */
   private void dragBy(float x, float y) {
      if(activity.horizontal || activity.viewMode==4) {
         delta=(anchor-y); anchor=y;
      } else {
         delta=anchor-x;
         if(!activity.reversed) delta=-delta;
         anchor=x;
      }
      activity.currentFrame.scrollOffset+=delta;
      isWithinBounds();
      renderCache(); invalidate();
   }

   private void stepBy(int step) {
      int n=activity.currentFrame.strokes.size(); 
      // The index is clamped to 0..n inclusive, so it may sit one past the last stroke. With n=5,
      // cursorIndex=4 and step=3, it ends at 5.
      int rangeIndex=activity.currentFrame.cursorIndex+step;
      if(rangeIndex<0) rangeIndex=0;
      else if(rangeIndex>n) rangeIndex=n;
      rangeStart=-1;
      activity.currentFrame.cursorIndex=rangeIndex;
      // Passes 0 only when the index reaches the start, and -1 otherwise.
      layoutAndDraw(null, true, rangeIndex==0?rangeIndex:-1);
   }

   private void handleBack(boolean saveBeforeReturn) {
      // A file equal to defaultPath is treated as unsaved.
      if(GaldatraStorage.isSameText(activity.filePath,activity.defaultPath)) activity.filePath="";
      if(activity.viewMode!=2 || activity.filePath.length()!=0 || !isDocumentEmpty() || GaldatraStorage.shortcuts==null) {
         if(!saveBeforeReturn && activity.filePath.length()!=0) {
            activity.pendingFileType=-1; queueSave("");
         } else {
            // -10 asks item 8 to save before returning, and -1 does not.
            queueFileBrowser(8,saveBeforeReturn?-10:-1,null);
         }
      }
   }


   /**
    * Rebuilds the cached frame image: background colour, background picture, then page content.
    */
   final void renderCache() {
      if(activity.frameWidth!=cacheWidth || activity.frameHeight!=cacheHeight) {
         Galdatra.freeBitmap(backBitmap);
         backBitmap=Bitmap.createBitmap(activity.frameWidth,activity.frameHeight,Bitmap.Config.ARGB_8888);
         cacheCanvas=new Canvas(backBitmap);
         cacheWidth=activity.frameWidth;
         cacheHeight=activity.frameHeight;
      } else {
         // Resets the clip left by the last call, which ends by narrowing it, before filling with
         // opaque black.
         cacheCanvas.clipRect(0,0,activity.frameWidth,activity.frameHeight,Region.Op.REPLACE);
         cacheCanvas.drawColor(Color.BLACK);
      }
      // The frame's own fill is used only before phase 2 and only when non-zero. Otherwise the
      // document background colour is used.
      int bgColor=(activity.currentFrame.backgroundColor!=0) && activity.viewMode<2 ? activity.currentFrame.backgroundColor : activity.backgroundColor;
      if(bgColor!=0) {
         cacheCanvas.drawColor(bgColor);
      }
      if(activity.backgroundBitmap!=null) {
         float dx=0,dy=0;
         if(activity.horizontal || activity.viewMode==4) {
            dy=-activity.currentFrame.scrollOffset; 
         } else {
            // Horizontal offset: reversed layout shifts by -scrollOffset; normal layout by scrollOffset
            // minus how far the picture is wider than the page, so its right edge is anchored.
            dx=activity.reversed?-(activity.currentFrame.scrollOffset):activity.currentFrame.scrollOffset-activity.backupOffsetX; 
         }
         if(!activity.backgroundBitmap.isRecycled()) {
            cacheCanvas.drawBitmap(activity.backgroundBitmap, dx, dy, null);
         }
      }
      // Pages are drawn only once the frame has a real width.
      if(activity.frameWidth>1) {
         boolean validBuffer=(activity.cachedBitmap!=null && activity.cachedPhase == activity.viewMode && activity.cachedState==activity.currentToolbarPage[activity.viewMode]);
         if(activity.viewMode<=1) {
            // Gives codes 0 to 3: reversed 2, normal 3, minus 2 when vertical. For example,
            // vertical and reversed gives 0. A changed code invalidates the cached pages.
            layoutMode=activity.reversed?2:3;
            if(activity.horizontal) {
               layoutMode-=2;
            }
            if(layoutMode!=activity.cachedLayout) {
               activity.cachedLayout=layoutMode; validBuffer=false;
            }
         }
         if(!validBuffer) renderToolbar();
         if(activity.viewMode==0) cacheCanvas.drawBitmap(activity.cachedBitmap,activity.cachedX,activity.cachedY,null);
         // This clip stays on cacheCanvas for later drawing until the next call resets it.
         cacheCanvas.clipRect(0,0,activity.drawingWidth,activity.drawingHeight,Region.Op.REPLACE);
      }
   }

    private float swipeStart;
    private float dragDx;
    private float dragDy;
    private float totalMoveX;
    private float totalMoveY;
    private float toolbarDownX;
    private float toolbarDownY;
    private float lastScrollOffset;
    private float dragVelocityX;
    private float dragVelocityY;
    private float scrollOffset;
    private float labelScrollOffset;
    private boolean labelGrabbed;
    private boolean scrollEnabled;
    private boolean labelMoved;
    boolean swipeArmed;
    private long lastMoveTime;
    private long previousMoveTime;
    private boolean touchInCanvas;
    private boolean pageSwitched;
    private int selectionCurrent;
    int toolbarSlot;
    private int toolbarMode;
    private RectF initialBounds = new RectF();
    int buttonState;
    private int selectionAnchor;
    private int savedIndex;
    boolean dragEnabled;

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
                    if (isOnToolbar(x, y)) {
                        delta = 0.0F;
                        // touchInCanvas false sends the following moves to the toolbar swipe
                        // branch.
                        touchInCanvas = false;
                        toolbarDownX = x;
                        toolbarDownY = y;
                        // the toolbar is divided into six slots
                        this.toolbarSlot = (int) (horizontal ? 6.0F * y / this.activity.drawingHeight : 6.0F * x / this.activity.drawingWidth);
                        toolbarMode = this.activity.viewMode;
                        int slot = this.toolbarSlot;
                        // On a toolbar touch, only some slots act on ACTION_DOWN. In mode 2 and
                        // mode 4 that is slot 4 only.
                        if (this.activity.viewMode == 2) {
                            if (slot == 4) {
                                handleKeyPress(slot);
                            }
                            break;
                        }
                        if (this.activity.viewMode == 0) {
                            // In mode 0 only toolbar page 0 reacts. Every slot except 1 refreshes
                            // the drawing. Slots 0 and 2 stop there, while 1 and 3 upward are
                            // handled as buttons.
                            if (this.activity.currentToolbarPage[this.activity.viewMode] == 0) {
                                if (slot != 1) {
                                    drawStrokes();
                                }
                                if (slot != 1 && slot < 3) {
                                    break;
                                }
                                handleKeyPress(slot);
                                // Holding the key repeats its action code (the slot) in onRepeatTick.
                                this.activity.longPressPending = true;
                                this.activity.longPressEdit = false;
                                actionArg = slot;
                                this.activity.delayedTask.scheduleDelayed(500L);
                            }
                            break;
                        }
                        // Slots 2 and 3 on page 1 of mode 1 set buttonState 2 and record the slot
                        // in actionArg. They schedule with 1 rather than the 500 used to arm
                        // long presses.
                        if (this.activity.viewMode == 1 && this.activity.currentToolbarPage[this.activity.viewMode] == 1 && (slot == 2 || slot == 3)) {
                            buttonState = 2;
                            actionArg = slot;
                            this.activity.delayedTask.scheduleDelayed(1L);
                            break;
                        }
                        if (this.activity.viewMode == 4 && slot == 4) {
                            handleKeyPress(slot);
                        }
                        break;
                    }
                    touchInCanvas = true;
                    // Both timestamps start at the down time. The move handler keeps the two
                    // latest move times for modes 2 to 4.
                    lastMoveTime = previousMoveTime = System.currentTimeMillis();
                    if (this.activity.viewMode == 0) {
                        // A popup only counts as hit while it is shown and no item is being
                        // edited.
                        boolean onPopup = this.activity.popupRect.contains((int) x, (int) y)
                                && this.activity.shownRect == this.activity.popupRect
                                && this.activity.editingIndex == -1;
                        // Drawing starts unless the touch lands on the popup, or on the menu while
                        // the menu is shown or pending.
                        if (!onPopup && (!this.activity.menuRect.contains((int) x, (int) y)
                                || this.activity.menuRect != this.activity.shownRect && this.activity.menuRect != this.activity.pendingRect)) {
                            this.activity.moving = false;
                            this.strokePath.reset();
                            this.strokePath.moveTo(x, y);
                            // The previous group is kept so that a following second finger can
                            // bring it back.
                            this.activity.previousGroup = this.activity.currentGroup;
                            this.activity.currentGroup = new TextBlockGroup(null, this.activity.currentColor);
                            addTouchPoint(x, y);
                            if (touchInCanvas) {
                                this.activity.longPressEdit = true;
                                this.activity.longPressPending = true;
                                this.activity.longPressMenu = false;
                                // The long-press timer is only armed while nothing is being
                                // edited.
                                if (this.activity.editingIndex == -1) {
                                    this.activity.delayedTask.scheduleDelayed(500L);
                                }
                            }
                            invalidate();
                            break;
                        }
                        // On the popup or menu, a long press is armed with actionArg -2
                        // instead, unless the menu is open. touchInCanvas is cleared, so moves go
                        // to the toolbar swipe branch.
                        if (!this.activity.menuVisible && !onPopup) {
                            this.activity.longPressPending = true;
                            this.activity.longPressEdit = false;
                            this.activity.longPressMenu = false;
                            actionArg = -2.0F;
                            this.activity.delayedTask.scheduleDelayed(500L);
                        }
                        touchInCanvas = false;
                        break;
                    }
                    if (this.activity.viewMode == 1) {
                        this.activity.pressedIndex = findStrokeAt(x, y);
                        this.activity.moving = false;
                        this.activity.longPressEdit = true;
                        this.activity.longPressPending = true;
                        this.activity.longPressMenu = false;
                        if (this.activity.editingIndex == -1) {
                            this.activity.delayedTask.scheduleDelayed(500L);
                        }
                        break;
                    }
                    if (this.activity.viewMode == 2) {
                        boolean editable = isDesktopShown();
                        this.activity.imageEditing = editable;
                        if (editable) {
                            if (GaldatraStorage.shortcuts == null) {
                                loadImages();
                            }
                            dragEnabled = false;
                            this.activity.moving = false;
                            this.activity.previousSelection = this.activity.selectedShortcut;
                            int hit = hitTestShortcut(x, y);
                            this.activity.hitIndex = hit;
                            // A touch on the already selected image drags it at once. Any other
                            // touch clears the selection and arms a long press. Empty space can
                            // also pan.
                            if (hit != -1 && this.activity.selectedShortcut == hit) {
                                dragEnabled = true;
                            } else if (hit == -1 || this.activity.selectedShortcut != hit) {
                                this.activity.selectedShortcut = -1;
                                this.activity.longPressEdit = true;
                                this.activity.longPressPending = true;
                                this.activity.longPressMenu = false;
                                this.activity.delayedTask.scheduleDelayed(500L);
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
                            this.activity.selectedScale = isValidShortcut(this.activity.selectedShortcut)
                                    ? GaldatraStorage.shortcuts.get(this.activity.selectedShortcut).scale
                                    : GaldatraStorage.zoomScale;
                        }
                        // The swipe axis follows the text direction: y for vertical text, x
                        // otherwise.
                        swipeStart = this.activity.horizontal ? y : x;
                        touchPoint.x = x;
                        touchPoint.y = y;
                        lastScrollOffset = scrollOffset;
                        totalMoveY = 0.0F;
                        totalMoveX = 0.0F;
                        scrollOffset = 0.0F;
                        delta = 0.0F;
                        break;
                    }
                    if (this.activity.viewMode == 4) {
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
                    if (this.activity.viewMode == 3) {
                        this.labelMoved = false;
                        this.lastX = x;
                        this.lastY = y;
                        this.activity.resizeAxis = -1;
                        int group = findFrameAt(x, y);
                        if (group != -1) {
                            // Touching the current frame grabs it without waiting. Another
                            // frame arms a long press, with its index in actionArg.
                            if (group == currentFrameIndex) {
                                labelGrabbed = true;
                                break;
                            }
                            labelGrabbed = false;
                            this.activity.longPressPending = true;
                            this.activity.longPressMenu = false;
                            actionArg = group;
                            this.activity.delayedTask.scheduleDelayed(500L);
                        }
                        scrollEnabled = true;
                        swipeStart = !this.activity.horizontal ? x : y;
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
                        if (this.activity.viewMode == 0) {
                            if (dx > GaldatraStorage.touchSlop || dy > GaldatraStorage.touchSlop) {
                                this.activity.longPressPending = false;
                            }
                            if (this.activity.multiTouch) {
                                this.activity.moving = true;
                                float spacing = GaldatraStorage.getSpacing(event);
                                if (spacing > GaldatraStorage.touchSlop) {
                                    // Pinch zooming in drawing mode clears the selection anchor.
                                    this.selectionAnchor = -1;
                                    // Zoom is applied as the ratio to the last accepted spacing.
                                    // pinchStart is then updated, so each move applies only the
                                    // step since the previous one. Going from 200 to 220 zooms by
                                    // 1.1.
                                    zoomItems(spacing / this.activity.pinchStart, true, false);
                                    this.activity.pinchStart = spacing;
                                    layoutAndDraw(null, true, -1);
                                }
                                break;
                            }
                            if (this.activity.dragging) {
                                scrollBy(moveX, moveY);
                                break;
                            }
                            // Samples past the canvas edge are not drawn: the right edge in
                            // horizontal, the bottom edge in portrait. The touch position is still
                            // tracked there.
                            if (horizontal ? !(moveX >= this.activity.drawingWidth) : !(moveY >= this.activity.drawingHeight)) {
                                float prevX = this.touchX;
                                float prevY = this.touchY;
                                this.touchX = moveX;
                                this.touchY = moveY;
                                // The stroke is smoothed with a quadratic curve. The previous
                                // sample is the control point and the end lies midway between the
                                // previous and current samples. Example: previous (10,10) and
                                // current (20,30) end the curve at (15,20).
                                strokePath.quadTo(prevX, prevY, (prevX + moveX) / 2.0F, (prevY + moveY) / 2.0F);
                                addTouchPoint(moveX, moveY);
                                invalidate();
                                break;
                            }
                            this.touchX = moveX;
                            this.touchY = moveY;
                            break;
                        }
                        if (this.activity.viewMode == 1) {
                            if (this.activity.multiTouch) {
                                this.activity.moving = true;
                                float spacing = GaldatraStorage.getSpacing(event);
                                if (spacing > GaldatraStorage.touchSlop) {
                                    zoomItems(spacing / this.activity.pinchStart, true, false);
                                    this.activity.pinchStart = spacing;
                                    layoutAndDraw(null, true, -1);
                                }
                                break;
                            }
                            if (dx > GaldatraStorage.touchSlop || dy > GaldatraStorage.touchSlop) {
                                this.activity.longPressPending = false;
                            }
                            if (this.activity.dragging) {
                                scrollBy(moveX, moveY);
                                break;
                            }
                            if (this.activity.pressedIndex != -1) {
                                // Selection begins on the first move after longPressPending
                                // clears. Passing the slop above also clears it. selectionEnd is
                                // exclusive, hence index + 1.
                                if (!this.activity.longPressPending && !this.activity.moving) {
                                    this.activity.moving = true;
                                    if (this.activity.pressedIndex != -1) {
                                        ElementStyle block = this.activity.currentFrame;
                                        int index = this.activity.pressedIndex;
                                        this.selectionAnchor = index;
                                        this.selectionCurrent = index;
                                        rangeStart = index;
                                        rangeEnd = index;
                                        block.cursorIndex = index + 1;
                                    }
                                }
                                int previous = this.selectionCurrent;
                                int hit = findStrokeAt(moveX, moveY);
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
                                    this.activity.currentFrame.cursorIndex = rangeEnd + 1;
                                    layoutAndDraw(null, false, -1);
                                }
                            }
                            break;
                        }
                        previousMoveTime = lastMoveTime;
                        lastMoveTime = System.currentTimeMillis();
                        if (this.activity.viewMode == 2) {
                            this.touchX = moveX;
                            this.touchY = moveY;
                            totalMoveX += dx;
                            totalMoveY += dy;
                            if (this.activity.imageEditing) {
                                if (this.activity.multiTouch) {
                                    float spacing = GaldatraStorage.getSpacing(event);
                                    if (spacing > GaldatraStorage.touchSlop) {
                                        float factor = spacing / this.activity.pinchStart;
                                        // Keeps the pinch centre fixed on screen. The growth of
                                        // the pinch point's distance from the pan origin is
                                        // (centre + pan) * (factor - 1). The centre's own movement
                                        // is added to that. Example: centre 100, desktopOffsetX 50, factor
                                        // 1.2 gives growX 30. If the centre also slid from 100 to
                                        // 90, panDx is 40. On Y the distance is measured from
                                        // canvasHeight rather than 0.
                                        float growX = (this.activity.pinchCenterX + this.activity.desktopOffsetX) * (factor - 1.0F);
                                        float oldCenterX = this.activity.pinchCenterX;
                                        float centerX = (event.getX(0) + event.getX(1)) / 2.0F;
                                        float panDx = growX + (oldCenterX - centerX);
                                        float growY = (this.activity.pinchCenterY + this.activity.desktopOffsetY - this.activity.drawingHeight) * (factor - 1.0F);
                                        float oldCenterY = this.activity.pinchCenterY;
                                        float centerY = (event.getY(0) + event.getY(1)) / 2.0F;
                                        float panDy = growY + (oldCenterY - centerY);
                                        if (isValidShortcut(this.activity.previousSelection)) {
                                            // scale the touched image around its own centre
                                            ImageItem item = GaldatraStorage.shortcuts.get(this.activity.previousSelection);
                                            float scale = item.scale * factor;
                                            float size = this.activity.halfDrawingWidth * GaldatraStorage.zoomScale * scale;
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
                                        } else if ((GaldatraStorage.zoomScale *= factor) > 1.0F) {
                                            GaldatraStorage.zoomScale = 1.0F;
                                        } else if (GaldatraStorage.zoomScale < 0.01F) {
                                            GaldatraStorage.zoomScale = 0.01F;
                                        } else {
                                            this.activity.desktopOffsetX = panDx + this.activity.desktopOffsetX;
                                            this.activity.desktopOffsetY = panDy + this.activity.desktopOffsetY;
                                            int count = GaldatraStorage.shortcuts.size();
                                            for (int i = 0; i < count; i++) {
                                                RectF bounds = GaldatraStorage.shortcuts.get(i).bounds;
                                                bounds.left *= factor;
                                                bounds.top *= factor;
                                                bounds.right *= factor;
                                                bounds.bottom *= factor;
                                            }
                                        }
                                        this.activity.pinchCenterX = centerX;
                                        this.activity.pinchCenterY = centerY;
                                        this.activity.moving = true;
                                        this.activity.pinchStart = spacing;
                                        invalidate();
                                    }
                                    break;
                                }
                                // moved latches once the slop is exceeded, so later small moves
                                // still drag.
                                boolean pastSlop = moved || dx > GaldatraStorage.touchSlop || dy > GaldatraStorage.touchSlop;
                                moved = pastSlop;
                                if (this.activity.longPressPending && pastSlop) {
                                    this.activity.longPressPending = false;
                                }
                                if (dragEnabled && pastSlop) {
                                    // dragDx and dragDy are positive when the finger moves left or
                                    // up. Image bounds subtract them, while the pan adds them.
                                    dragDx = this.lastX - moveX;
                                    dragDy = this.lastY - moveY;
                                    if (isValidShortcut(this.activity.selectedShortcut)) {
                                        RectF bounds = GaldatraStorage.shortcuts.get(this.activity.selectedShortcut).bounds;
                                        bounds.left -= dragDx;
                                        bounds.right -= dragDx;
                                        bounds.top -= dragDy;
                                        bounds.bottom -= dragDy;
                                    } else {
                                        this.activity.desktopOffsetX += dragDx;
                                        this.activity.desktopOffsetY += dragDy;
                                        clampToBounds();
                                    }
                                    this.lastX = moveX;
                                    this.lastY = moveY;
                                    invalidate();
                                }
                                break;
                            }
                            if (this.activity.multiTouch) {
                                float spacing = GaldatraStorage.getSpacing(event);
                                // Without image editing, a pinch only counts once the finger
                                // distance has more than doubled or dropped below half of
                                // pinchStart. With pinchStart 100, that means above 200 or
                                // below 50. Clearing multiTouch afterwards makes onLargePinch fire
                                // once per pinch.
                                if (!(spacing > 2.0F * this.activity.pinchStart) && !(spacing * 2.0F < this.activity.pinchStart)) {
                                    break;
                                }
                                showFullScreen();
                                this.activity.multiTouch = false;
                                break;
                            }
                            dragBy(moveX, moveY);
                            break;
                        }
                        if (this.activity.viewMode == 4) {
                            if (buttonState == 0 && swipeArmed) {
                                float swipe = moveY - swipeStart;
                                // A vertical swipe longer than a sixth of the canvas height steps
                                // the list once. An upward swipe passes true. Disarming limits
                                // this to one step per touch until ACTION_DOWN arms it again.
                                if (Math.abs(swipe) > this.activity.drawingHeight / 6.0F) {
                                    stepList(swipe < 0.0F);
                                    swipeStart = moveY;
                                    swipeArmed = false;
                                }
                            }
                            break;
                        }
                        if (this.activity.viewMode == 3) {
                            float scale = getViewSize();
                            if (this.activity.multiTouch) {
                                // A pinch only resizes when the current block has group -1.
                                // Otherwise it stops scrolling and releases the label for the rest
                                // of the gesture.
                                if (this.activity.currentFrame.parentIndex != -1) {
                                    scrollEnabled = false;
                                    this.labelMoved = false;
                                    labelGrabbed = false;
                                    break;
                                }
                                float spacing = GaldatraStorage.getSpacing(event);
                                if (labelGrabbed) {
                                    float centerX = (event.getX(0) + event.getX(1)) / 2.0F;
                                    float centerY = (event.getY(0) + event.getY(1)) / 2.0F;
                                    float scaleX;
                                    float scaleY;
                                    // text labels stretch along one axis only
                                    if (this.activity.currentFrame.picturePath.length() > 0) {
                                        spacing = Math.abs(event.getX(0) - event.getX(1));
                                        float spanY = Math.abs(event.getY(0) - event.getY(1));
                                        if (spacing > spanY) {
                                            scaleX = spacing / this.activity.pinchStart;
                                            this.activity.resizeAxis = 0;
                                            scaleY = 1.0F;
                                        } else {
                                            scaleY = spanY / this.activity.pinchStart;
                                            this.activity.resizeAxis = 1;
                                            spacing = spanY;
                                            scaleX = 1.0F;
                                        }
                                    } else {
                                        scaleX = spacing / this.activity.pinchStart;
                                        this.activity.resizeAxis = -1;
                                        scaleY = scaleX;
                                    }
                                    RectF blockBounds = this.activity.currentFrame.bounds;
                                    rememberBounds(blockBounds);
                                    ElementStyle block = this.activity.currentFrame;
                                    // The pinch centre's movement is in view pixels, so it is
                                    // divided by the view scale to match the block's bounds.
                                    float shiftX = (centerX - this.activity.pinchCenterX) / scale;
                                    float shiftY = (centerY - this.activity.pinchCenterY) / scale;
                                    RectF bounds = block.bounds;
                                    float left = bounds.left += shiftX;
                                    float top = bounds.top += shiftY;
                                    float right = bounds.right += shiftX;
                                    bounds.bottom = shiftY + bounds.bottom;
                                    float rightLimit = this.activity.drawingWidth;
                                    float newWidth = bounds.width() * scaleX;
                                    float newHeight = bounds.height() * scaleY;
                                    float bottomLimit;
                                    float leftLimit;
                                    float bottom;
                                    // Vertical text keeps the width centred and grows downward
                                    // from the top. Horizontal text keeps the height centred.
                                    // Left-to-right grows from the left edge, right-to-left from
                                    // the right edge.
                                    if (this.activity.horizontal) {
                                        left = (bounds.left + bounds.right) / 2.0F - newWidth / 2.0F;
                                        bottom = bounds.top + newHeight;
                                        right = left + newWidth;
                                        bottomLimit = 1E09F;
                                        leftLimit = 0.0F;
                                    } else {
                                        top = (bounds.top + bounds.bottom) / 2.0F - newHeight / 2.0F;
                                        bottom = top + newHeight;
                                        bottomLimit = this.activity.drawingHeight;
                                        if (this.activity.reversed) {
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
                                    float minLeft = leftLimit / this.activity.drawingWidth;
                                    float maxRight = rightLimit / this.activity.drawingWidth;
                                    float maxBottom = bottomLimit / this.activity.drawingHeight;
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
                                    setRectF(bounds, left, clampedTop, maxRight, bottom);
                                    invalidate();
                                    // Ratios of the resized block to initialBounds. Vertical text
                                    // scales the other group members' offsets and heights by
                                    // ratioX. Horizontal text scales their offsets and widths by
                                    // ratioY.
                                    float ratioX = blockBounds.width() / initialBounds.width();
                                    float ratioY = blockBounds.height() / initialBounds.height();
                                    // keep the other members of the group aligned with the resized label
                                    int count = this.activity.frames.size();
                                    for (int i = 0; i < count; i++) {
                                        ElementStyle other = this.activity.frames.get(i);
                                        if (other.parentIndex == currentFrameIndex) {
                                            RectF otherBounds = other.bounds;
                                            if (otherBounds != null) {
                                                float width = otherBounds.width();
                                                float height = otherBounds.height();
                                                if (this.activity.horizontal) {
                                                    float alignedLeft = blockBounds.left;
                                                    // Example: another member 0.2 below the old top,
                                                    // with ratioX 2, lands 0.4 below the block's new
                                                    // top.
                                                    float shiftedTop = blockBounds.top + (otherBounds.top - initialBounds.top) * ratioX;
                                                    setRectF(otherBounds, alignedLeft, shiftedTop, blockBounds.right, height * ratioX + shiftedTop);
                                                } else {
                                                    otherBounds.top = blockBounds.top;
                                                    otherBounds.bottom = blockBounds.bottom;
                                                    if (this.activity.reversed) {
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
                                    this.activity.pinchStart = spacing;
                                    this.activity.pinchCenterX = centerX;
                                    this.activity.pinchCenterY = centerY;
                                }
                                break;
                            }
                            // Any one-finger move in label mode cancels a pending long press. It
                            // also drops queued messages with what 0 from the activity's handler.
                            this.activity.longPressMenu = false;
                            this.activity.longPressPending = false;
                            this.activity.delayedTask.removeMessages(0);
                            if (labelGrabbed) {
                                scrollEnabled = false;
                                float moveDx = moveX - this.lastX;
                                float moveDy = moveY - this.lastY;
                                float left = 0.0F;
                                float rightLimit = this.activity.drawingWidth;
                                float bottomLimit;
                                if (this.activity.horizontal) {
                                    bottomLimit = 1E09F;
                                } else {
                                    bottomLimit = this.activity.drawingHeight;
                                    if (this.activity.reversed) {
                                        rightLimit = 1E09F;
                                    } else {
                                        left = -1E09F;
                                        rightLimit = scale;
                                    }
                                }
                                float oldLeft = this.activity.currentFrame.bounds.left;
                                float oldTop = this.activity.currentFrame.bounds.top;
                                ElementStyle block = this.activity.currentFrame;
                                float viewScale = getViewSize();
                                // The drag is clamped in view pixels and converted back by
                                // dividing by viewScale. A right-edge overflow overrides the left
                                // clamp, and a bottom overflow overrides the top clamp. So a box
                                // larger than the range ends up aligned to the far edge.
                                RectF scaled = scaleRectF(block.bounds, viewScale);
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
                                setRectF(block.bounds, left / viewScale, top / viewScale, right / viewScale, (top + height) / viewScale);
                                // The shift is measured after clamping, so the group members
                                // follow the label's actual movement, not the raw finger movement.
                                float shiftX = this.activity.currentFrame.bounds.left - oldLeft;
                                float shiftY = this.activity.currentFrame.bounds.top - oldTop;
                                // move the other members of the group by the same amount
                                int count = this.activity.frames.size();
                                for (int i = 0; i < count; i++) {
                                    ElementStyle other = this.activity.frames.get(i);
                                    if (other.parentIndex == currentFrameIndex) {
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
                    if (isOnToolbar(moveX, moveY) && GaldatraStorage.toolbarPageCounts[this.activity.viewMode] > 1 && !pageSwitched) {
                        this.activity.toolbarOffset = horizontal ? moveY - toolbarDownY : moveX - toolbarDownX;
                        invalidate();
                        float swipe;
                        if (horizontal) {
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
                        if (horizontal ? Math.abs(swipe) > this.activity.toolbarSlotSize : Math.abs(swipe) > this.activity.toolbarSlotSize) {
                            buttonState = 0;
                            this.activity.toolbarOffset = 0.0F;
                            // Swiping left or up advances. The page index wraps around: with 3
                            // pages, forward from 2 gives 0 and back from 0 gives 2.
                            boolean forward = swipe < 0.0F;
                            if (GaldatraStorage.toolbarPageCounts[this.activity.viewMode] > 1) {
                                int page = this.activity.currentToolbarPage[this.activity.viewMode];
                                int nextPage;
                                if (forward) {
                                    nextPage = page + 1;
                                } else {
                                    nextPage = page - 1;
                                }
                                if (nextPage < 0) {
                                    nextPage = GaldatraStorage.toolbarPageCounts[this.activity.viewMode] - 1;
                                } else if (nextPage == GaldatraStorage.toolbarPageCounts[this.activity.viewMode]) {
                                    nextPage = 0;
                                }
                                this.activity.currentToolbarPage[this.activity.viewMode] = nextPage;
                                layoutAndDraw(null, false, -1);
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
                    if (this.activity.viewMode == 0) {
                        // A second finger in drawing mode makes previousGroup current again, but
                        // only when previousGroup has more than one point and the drawing has
                        // points. The group just started by the first finger then no longer
                        // counts as current.
                        if (this.activity.previousGroup != null && this.activity.previousGroup.elements.size() > 1 && this.activity.currentStroke.groups.size() > 0) {
                            this.activity.currentGroup = this.activity.previousGroup;
                            drawStrokes();
                        }
                    } else if (this.activity.viewMode == 3) {
                        labelGrabbed = true;
                        // A second finger in label mode grabs the label and restarts the drag from
                        // the first pointer.
                        this.lastX = event.getX(0);
                        this.lastY = event.getY(0);
                    }
                    float spacing = GaldatraStorage.getSpacing(event);
                    // A pinch only starts when the fingers are farther apart than touchSlop.
                    // Otherwise multiTouch stays false and pinchStart keeps its old value. That
                    // old value is always above touchSlop (a label's one-axis span above 0.7 of
                    // it), so the ratios that divide by it never use a near-zero distance.
                    if (spacing > GaldatraStorage.touchSlop) {
                        if (this.activity.viewMode == 3) {
                            boolean wider = Math.abs(event.getX(0) - event.getX(1)) > Math.abs(event.getY(0) - event.getY(1));
                            // Empty text resizes uniformly (-1). Text resizes along the wider
                            // finger span: 0 for horizontal, 1 for vertical.
                            this.activity.resizeAxis = this.activity.currentFrame.picturePath.length() == 0 ? -1 : wider ? 0 : 1;
                            // A text label measures the pinch along its axis only, as the moves do.
                            this.activity.pinchStart = this.activity.resizeAxis == -1 ? spacing : wider
                                    ? Math.abs(event.getX(0) - event.getX(1)) : Math.abs(event.getY(0) - event.getY(1));
                        } else {
                            this.activity.pinchStart = spacing;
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

	public float scale;
	private float cursorX;
	private int cellSize;


	final void loadBookmarks() {
		activity.shortcutList = new ArrayList<String> ();
		Cursor cursor = Browser.getAllBookmarks(activity.getContentResolver());
		// Walks the cursor backwards from its last row and stops at 50 URLs. An empty cursor
		// counts as before-first, so the loop never runs and the toast is shown.
		cursor.moveToLast();
		int columnIndex = cursor.getColumnIndex(Browser.BookmarkColumns.URL);
		while (!cursor.isBeforeFirst()) {
			if (activity.shortcutList.size() >= 50)
				break;
			activity.shortcutList.add(cursor.getString(columnIndex));
			cursor.moveToPrevious();
		}
		cursor.close();
		if (activity.shortcutList.size() == 0) {
			Galdatra.showStringToast(activity, R.string.no_bookmark_icons);
		} else {
			activity.refreshDialog(28);
		}
		invalidate();
	}

	final boolean selectNextFolder() {
		invalidate();
		boolean backwards;
		// Landscape compares x and portrait compares y against the touch point. True means step
		// backwards through the sorted entries.
		if (activity.horizontal)
			backwards = (touchX <= touchPoint.x) ? false : true;
		else
			backwards = (touchY >= touchPoint.y) ? false : true;

		String parentDir = GaldatraStorage
				.parentDir(activity.filePath);

		GaldatraStorage.loadEntries(parentDir, false, false, false, false,
				GaldatraStorage.isSameText(parentDir, GaldatraStorage.dataDir),
				GaldatraStorage.hasPrefix(parentDir, GaldatraStorage.locationDir),
				false);

		// No entries, or the current entry missing from its parent, returns false; a lone entry
		// returns true because there is nowhere to move.
		if (GaldatraStorage.entryNames == null
				|| GaldatraStorage.entryNames.length == 0)
			return false;
		if (GaldatraStorage.entryNames.length == 1)
			return true;
		int mapIndex = -1;

		String targetName = GaldatraStorage.fileName(activity.filePath);

		String targetLocation;

		int length = GaldatraStorage.entryNames.length;

		for (int i = 0 ; i < length; i++) {
			if (GaldatraStorage.isSameText(targetName, GaldatraStorage.entryNames[i])) {
				mapIndex = i;
				break;
			}
		}
		if (mapIndex != -1) {
			String configPath = parentDir + "/" + "folder.info";

			int[] sortOrder = new int[length];

			// Without a usable sort order the directory order is used, so sortOrder[i] == i.
			if (!GaldatraStorage.readFolderOrder(configPath, sortOrder)) {
				for (int i = 0 ; i < length; i++)
					sortOrder[i] = i;
			}

			length = sortOrder.length;

			int step = 1;
			if (backwards)
				step = -1;

			// inside the agenda folder the browsing direction is reversed
			if (activity.filePath.length() > GaldatraStorage.agendaDir
					.length()
					&& GaldatraStorage.isSameText(activity.filePath
							.substring(0, GaldatraStorage.agendaDir
									.length()), GaldatraStorage.agendaDir))
				step = -step;

			// Wraps at both ends. Entries with neither a plain file nor a ".hwo" file are skipped
			// in the same direction.
			for (int i = 0 ; i < length; i++) {
				if (sortOrder[i] == mapIndex) {
					i += step;
					if (i >= length)
						i = 0;
					else if (i < 0)
						i = length - 1;
					targetLocation = parentDir + "/" + GaldatraStorage.entryNames[sortOrder[i]];
					while (true) {
						if (new File(targetLocation).exists()
								|| new File(targetLocation + ".hwo").exists())
							break;
						i += step;
						if (i >= length)
							i = 0;
						else if (i < 0)
							i = length - 1;

						targetLocation = parentDir + "/" + GaldatraStorage.entryNames[sortOrder[i]];
					}
					activity.selectedItems.clear();
					int result = loadFile(targetLocation);
					// -1 from loadFile starts a transition instead of selecting a page.
					if (result == -1)
						startTransition(true);
					else {
						activity.showErrorDialog(result);
						resetDocument();
					}
					return true;
				}
			}
		}

		return false;
	}

	private void startNewStroke() {
		activity.currentStroke = new Stroke(activity.currentFrame.textColor);
	}

	/**
	 * Only "<imagePath>.jpg" is read. Out of memory sets errorResId and returns null.
	 */
	private Bitmap loadScaledBitmap(String imagePath, RectF pageBounds) {
		Bitmap bitmap = null;

		int targetWidth = (int) pageBounds.width();

		File file = new File(imagePath + ".jpg");
		if (file.exists()) {
			try {
				bitmap = BitmapFactory.decodeFile(imagePath + ".jpg");
			} catch (OutOfMemoryError e) {
				activity.errorResId = R.string.error_GET_AGENDA_JPG_OUTOFMEM;
				return null;
			}
		}

		if (bitmap == null)
			return null;

		// Landscape scales to the page width and keeps the aspect ratio, then crops the bottom. An
		// 800x600 image on a 400-wide page becomes 400x300.
		if (activity.horizontal) {
			if (bitmap.getWidth() != targetWidth) {
				bitmap = Bitmap.createScaledBitmap(bitmap, targetWidth,
						(int) (bitmap.getHeight() / (float) bitmap.getWidth() * targetWidth), true);
			}
			if (bitmap.getHeight() > pageBounds.height()) {
				bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(),
						(int) pageBounds.height());
			}
		} else {
			int targetHeight = (int) pageBounds.height();
			if (bitmap.getHeight() != targetHeight) {
				bitmap = Bitmap.createScaledBitmap(bitmap,
						(int) (bitmap.getWidth() / (float) bitmap.getHeight() * targetHeight),
						targetHeight, true);
			}
			// Portrait scales to the page height, then keeps the right edge, or the left edge when
			// rightToLeft. A 1000-wide bitmap on a 600-wide page is cut from x = 400.
			if (bitmap.getWidth() > pageBounds.width()) {
				bitmap = Bitmap.createBitmap(bitmap,
						!activity.reversed ? bitmap.getWidth()
								- (int) pageBounds.width() : 0, 0,
						(int) pageBounds.width(), bitmap.getHeight());
			}
		}

		return bitmap;
	}

	/**
	 * These helpers overwrite and return the shared clipBounds or tempRectF. A result is only
	 * valid until the next helper call.
	 */
	private Rect setRect(int left, int top, int right, int bottom) {
		clipBounds.left = left;
		clipBounds.top = top;
		clipBounds.right = right;
		clipBounds.bottom = bottom;
		return clipBounds;
	}

	private Rect copyRect(Rect source) {
		clipBounds.left = source.left;
		clipBounds.top = source.top;
		clipBounds.right = source.right;
		clipBounds.bottom = source.bottom;
		return clipBounds;
	}

	private RectF setRectF(float left, float top, float right, float bottom) {
		tempRectF.left = left;
		tempRectF.top = top;
		tempRectF.right = right;
		tempRectF.bottom = bottom;
		return tempRectF;
	}

	private RectF copyRectF(RectF source) {
		tempRectF.left = source.left;
		tempRectF.top = source.top;
		tempRectF.right = source.right;
		tempRectF.bottom = source.bottom;
		return tempRectF;
	}

	private RectF scaleRectF(RectF source, float scale) {
		tempRectF.left = source.left * scale;
		tempRectF.top = source.top * scale;
		tempRectF.right = source.right * scale;
		tempRectF.bottom = source.bottom * scale;
		return tempRectF;
	}

	/**
	 * timeStr needs at least 11 chars, hours at 0-2 and 6-8, minutes at 3-5 and 9-11, as in
	 * "09:30-17:45". A parse failure leaves both hours 0.
	 */
	static String formatTimeRange(boolean formatted, String timeStr) {
		String displayTime;
		int startHour = 0;
		int endHour = 0;
		String startHourText = timeStr.substring(0, 2);
		String endHourText = timeStr.substring(6, 8);

		try {
			startHour = Integer.parseInt(startHourText);
			endHour = Integer.parseInt(endHourText);
		} catch (NumberFormatException e) {
			startHour = 0;
		}

		String startMin = timeStr.substring(3, 5);
		String endMin = timeStr.substring(9, 11);

		// 24-hour mode shows the hour text as given when formatted, and the parsed number
		// otherwise ("9:30 - 17:45").
		if (GaldatraStorage.use24Hour) { 
			displayTime = formatted ? startHourText + ":" + startMin + " - "
					+ endHourText + ":" + endMin : startHour + ":"
					+ startMin + " - " + endHour + ":" + endMin;
			return displayTime;
		}

		String startAP, endAP;
		if (startHour < 12)
			startAP = "am";
		else
			startAP = "pm";

		// 0 becomes 12 am, 12 stays 12 pm, 13-23 lose 12. "09:30-17:45" unformatted gives "9:30 am
		// - 5:45 pm".
		if (startHour < 13) {
			if (startHour == 0)
				startHour = 12;
		} else
			startHour = startHour - 12;

		if (endHour < 12)
			endAP = "am";
		else
			endAP = "pm";
		if (endHour < 13) {
			if (endHour == 0)
				endHour = 12;
		} else
			endHour = endHour - 12;

		if (formatted) {
			startHourText = GaldatraStorage.padToTwoDigits("" + startHour);
			endHourText = GaldatraStorage.padToTwoDigits("" + endHour);
			displayTime = startHourText + ":" + startMin + " " + startAP + " - "
					+ endHourText + ":" + endMin + " " + endAP;
		} else {
			displayTime = startHour + ":" + startMin + " " + startAP + " - "
					+ endHour + ":" + endMin + " " + endAP;
		}
		return displayTime;
	}

	/**
	 * Grows the segment's extents: min and max x in landscape, min y in portrait, max y always.
	 */
	private void addTouchPoint(float x, float y) {
		activity.currentGroup.elements.add(new FloatPoint(x, y));
		if (activity.horizontal) {
			if (x < activity.currentGroup.minX)
				activity.currentGroup.minX = x;
			if (x > activity.currentGroup.maxX)
				activity.currentGroup.maxX = x;
		} else {
			if (y < activity.currentGroup.minY)
				activity.currentGroup.minY = y;
		}
		if (y > activity.currentGroup.maxY)
			activity.currentGroup.maxY = y;
	}

	private void setCursor(float x, float y, float size) {
		// Clamps x below drawingWidth and y below drawingHeight, the drawing-area sizes set
		// in computeLayout.
		this.cursorX = x > activity.drawingWidth ? activity.drawingWidth - 1 : x; 

		this.cursorY = y > activity.drawingHeight ? activity.drawingHeight - 1 : y;

		this.cursorSize = size;
	}

	private void positionItem(float x, float y, Stroke stroke, float length) {
		RectF bounds = stroke.bounds;

		stroke.left = x;
		bounds.left = x;
		stroke.top = y;
		bounds.top = y;
		bounds.bottom = (stroke.bottom = activity.currentFrame.lineHeight + y);
		bounds.right = (stroke.right = x + length
				+ flingStartX);
	}

	/**
	 * The aggressive factors are the inverses of the default step: 1/0.98 = 1.0204082 and 1/0.95 =
	 * 1.0526316. A caller-given zoomFactor is used only when uniform.
	 */
	private void zoomItems(float zoomFactor, boolean uniform, boolean aggressive) {
		float heightScale;
		if (uniform && zoomFactor != 0)
			heightScale = 0.95f;
		else if (aggressive) {
			zoomFactor = 1.0204082f;
			heightScale = 1.0526316f;
		} else {
			zoomFactor = 0.98f;
			heightScale = 0.95f;
		}

		activity.pendingChange = true;
		// A range scales each item in it, but a range covering every item falls through to scaling
		// the whole style. rangeEnd is clamped to the last item.
		if (rangeStart != -1 && rangeEnd >= rangeStart
				&& (rangeStart != 0 || rangeEnd != activity.currentFrame.strokes.size() - 1)) {
			if (rangeEnd >= activity.currentFrame.strokes.size())
				rangeEnd = activity.currentFrame.strokes.size() - 1;

			Stroke stroke;
			for (int i = rangeStart; i <= rangeEnd; i++) {
				stroke = activity.currentFrame.strokes.get(i);

				if (uniform) {
					stroke.scaleX *= zoomFactor;
					stroke.scaleY *= zoomFactor;
				} else {
					stroke.scaleY *= heightScale;
				}
			}
		} else if (uniform) {
			// Whole-style zoom is skipped when the scaled width would reach halfDrawingHeight.
			if ((activity.currentFrame.lineHeightRatio * activity.drawingWidth) * zoomFactor < activity.halfDrawingHeight) {
				if (activity.viewMode == 0)
					activity.currentFrame.lineHeightRatio *= zoomFactor;
				else
					activity.currentFrame.charHeightRatio *= zoomFactor;
				activity.currentFrame.penWidthRatio *= zoomFactor;
			}
		} else {
			activity.currentFrame.penWidthRatio *= heightScale;
		}
		layoutAndDraw(null, true, 0);
	}

	final void computeLayout(int width, int height) {
		float gridStepW, gridStepH;
		// Horizontal puts the toolbar, width / toolbarDivisor, beside the drawing area; otherwise
		// it goes below. The grid has six cells either way.
		if (horizontal) {
			activity.toolbarSize = width / GaldatraStorage.toolBarSizeRatio;
			activity.drawingHeight = height;
			activity.drawingWidth = width - activity.toolbarSize;
			gridStepW = activity.frameHeight / 6f;
			gridStepH = height / 6f;

			activity.unitWidth = gridStepH;
		} else { 
			activity.toolbarSize = height / GaldatraStorage.toolBarSizeRatio;
			activity.drawingHeight = height - activity.toolbarSize;
			activity.drawingWidth = width;
			gridStepW = activity.frameWidth / 6f;
			gridStepH = width / 6f;

			activity.unitWidth = gridStepH;
		}

		activity.gapSize = activity.unitWidth / 4f;
		activity.toolbarSlotSize = gridStepW;

		updateScale();

		int rowCellH = activity.toolbarSize - 2;
		if (!GaldatraStorage.showExtraShortcuts)
			GaldatraStorage.iconResIds[17] = R.drawable.icon_watch;  
		activity.toolBitmaps = new Bitmap[GaldatraStorage.iconResIds.length]; 

		int count = activity.toolBitmaps.length;

		for (int i = 0 ; i < count; i++) {
			activity.toolBitmaps[i] = BitmapFactory.decodeResource(
					activity.appResources, GaldatraStorage.iconResIds[i]); 
		}

		// Icons are the toolbar height minus 2, capped at 78% of a grid cell. toolbarSize 60 with a 70
		// px cell gives min(58, 54) = 54.
		cellSize = rowCellH;
		int maxCellH = (int) (gridStepW * 0.78f);
		if (cellSize > maxCellH)
			cellSize = maxCellH; 

		GaldatraStorage.iconSize = GaldatraStorage
				.computeIconPixelSize(activity.getWindowManager());

		// Only the first icon's height is checked, so all icons are assumed to share one size.
		if (cellSize != activity.toolBitmaps[0].getHeight()) {
			count = activity.toolBitmaps.length;

			for (int i = 0 ; i < count; i++) {
				activity.toolBitmaps[i] = Bitmap.createScaledBitmap(
						activity.toolBitmaps[i], cellSize, cellSize, true);
			}
		}

		activity.halfDrawingHeight = activity.drawingHeight >> 1;
		activity.halfDrawingWidth = activity.drawingWidth >> 1;
		int currentOrientation = horizontal ? 1 : 0;
		// Zoom is recentred only when the orientation changes, so other relayouts keep the current
		// zoom.
		if (currentOrientation != activity.lastOrientation) {
			activity.desktopOffsetX = -activity.halfDrawingWidth;
			activity.desktopOffsetY = activity.halfDrawingHeight;
			activity.lastOrientation = currentOrientation;
		}

		// 0.011764706 is 1/85, a scrollbar strip of at most 8 px. drawingWidth 480 gives 480 - 5.65
		// = 474.35.
		activity.scaleX = activity.drawingWidth
				- Math.min(8f, activity.drawingWidth * 0.011764706f);
		activity.scaleY = activity.drawingWidth - 1;

		float spacing = (gridStepW - cellSize) / 2f;
		int insetX = (activity.toolbarSize - cellSize) >> 1;
		int insetY = (activity.toolbarSize - cellSize) >> 1;
		int i;
		if (horizontal) {
			activity.toolX = activity.frameWidth - activity.toolbarSize;
			activity.toolY = 0;

			for (i = 0 ; i < 6; i++) {
				activity.columnSlots[i] = insetX;
				activity.rowSlots[i] = (int) (i * gridStepW + spacing);
			}

			captionSize = 0.7f;
			gridStepH = activity.drawingHeight;
		} else {
			activity.toolX = 0;
			activity.toolY = activity.frameHeight - activity.toolbarSize;

			for (i = 0 ; i < 6; i++) {
				activity.columnSlots[i] = (int) (i * gridStepW + spacing);
				activity.rowSlots[i] = insetY;
			}

			captionSize = 0.6f;
			gridStepH = activity.drawingWidth;
		}

		headerHeight = (int) (activity.drawingHeight / 16f);

		activity.plusIcon = BitmapFactory.decodeResource(activity.appResources,
				R.drawable.icon_plus);
		activity.checkIcon = BitmapFactory.decodeResource(
				activity.appResources, R.drawable.icon_check_transp_border);
		// A tenth of the drawing dimension, at least 1. Icons are only shrunk, never enlarged.
		int checkIconSize = (int) (gridStepH / 10);
		if (checkIconSize <= 0)
			checkIconSize = 1;
		if (checkIconSize < activity.plusIcon.getWidth()) {
			activity.plusIcon = Bitmap.createScaledBitmap(activity.plusIcon,
					checkIconSize, checkIconSize, true);
			activity.checkIcon = Bitmap.createScaledBitmap(activity.checkIcon, checkIconSize,
					checkIconSize, true);
		}

		layoutRects();

		GaldatraStorage.setScreenSize(horizontal, activity.drawingWidth,
				activity.drawingHeight, activity.toolbarSize);

		boolean forceRelayout = isDocumentEmpty();
		if (forceRelayout)
			activity.currentFrame.bounds = Galdatra.unitRect();

		if (activity.needsRelayout)
			activity.executePendingLayout();
	}

	final void queueFileBrowser(int action, int fileType, String startFolder) {
		// True only for an open file with no strokes and exactly one frame.
		GaldatraStorage.singleEmptyPage = (activity.filePath.length() != 0
				&& activity.currentFrame.strokes.size() == 0 && activity.frames.size() == 1);

		setShareImage();
		activity.queuedFileType = fileType;
		activity.browseStartFolder = startFolder;
		this.queuedAction = action;
		invalidate();
	}

	final void switchMode(int newMode, boolean keepScroll) { 
		if (newMode == 0 || newMode == 1) {
			layoutAndDraw(null, true, 0);
		} else {
			if (newMode == 4) {
				reloadEvents = true;
			} else if (newMode == 2) {
				clearShortcutSelection();
			}
			
			// scrollOffset is saved before the first refreshState, which runs with transformMode 1.
			// With keepScroll the saved offset is put back before the real mode is set.
			activity.scrollOffset = activity.currentFrame.scrollOffset; 
			activity.viewMode = 1;

			refreshState(false, false);

			if (keepScroll) {
				activity.currentFrame.scrollOffset = activity.scrollOffset;
			}
			activity.viewMode = newMode;

			// Only mode 2 refreshes without scrolling to the cursor.
			boolean scrollToCursor = newMode != 2 ? true : false;

			refreshState(true, scrollToCursor);

			loadShortcutsIfShown();
		}
	}

	private void drawScrollbar(Canvas canvas, float trackLength,
			float viewLength) {

		// Drawn only when the content is longer than the view. Track 2000 and view 500 give a 125
		// thumb, and scroll offset 750 puts it at 750 * 375 / 1500 = 187.5.
		if (trackLength > viewLength) {
			float currentOffset = activity.currentFrame.scrollOffset;

			float thumbBarThickness;

			float thumbLength = viewLength * (viewLength / trackLength);

			float thumbStart = currentOffset * (viewLength - thumbLength)
					/ (trackLength - viewLength);

			Path scrollbarPath = new Path();

			if (activity.horizontal) {
				float scrollbarStart = 1;
				float scrollbarEnd = activity.drawingWidth * 0.011764706f;

				if (activity.reversed) {
					scrollbarStart = activity.scaleX;
					scrollbarEnd = activity.scaleY;
				}

				thumbBarThickness = scrollbarEnd - scrollbarStart;

				GaldatraStorage.strokePaint.setStrokeWidth(thumbBarThickness);

				float scrollbarMid = (scrollbarStart + scrollbarEnd) / 2f;

				scrollbarPath.moveTo(scrollbarMid, thumbStart);
				scrollbarPath.lineTo(scrollbarMid, thumbStart + thumbLength);
			} else {
				float scrollbarStart = activity.drawingHeight - 1;
				float scrollbarEnd = activity.drawingHeight
						- activity.drawingHeight * 0.011764706f;

				thumbBarThickness = scrollbarStart - scrollbarEnd;

				GaldatraStorage.strokePaint.setStrokeWidth(thumbBarThickness);

				// Left-to-right portrait mirrors the thumb, so offset 0 sits at the right end.
				if (!activity.reversed)
					thumbStart = viewLength - (thumbStart + thumbLength);

				float midY = (scrollbarStart + scrollbarEnd) / 2f;

				scrollbarPath.moveTo(thumbStart, midY);
				scrollbarPath.lineTo(thumbStart + thumbLength, midY);
			}

			canvas.drawPath(scrollbarPath, GaldatraStorage.strokePaint);
		}
	}

	private void drawEvent(Canvas canvas, ClipFrame event, Paint paint, int columnWidth,
			boolean isActive) {

		Rect srcRect = event.srcRect;
		if (isActive)
			canvas.clipRect(0, 0, activity.drawingWidth,
					activity.drawingHeight, Region.Op.REPLACE);
		else
			canvas.clipRect(srcRect, Region.Op.REPLACE);

		paint.setStyle(Paint.Style.FILL);
		paint.setColor(GaldatraStorage.backgroundColor);
		canvas.drawRect(srcRect, paint);

		if (isActive)
			canvas.clipRect(0, 0, activity.drawingWidth,
					activity.drawingHeight, Region.Op.REPLACE);
		else
			canvas.clipRect(event.srcRect, Region.Op.REPLACE);

		canvas.drawBitmap(event.bitmap, event.dstRect.left, event.dstRect.top,
				null);

		// Set when the bitmap runs past the screen bottom. It holds the bitmap row where the next
		// overflow column starts.
		int overflowRow = -1;
		if (event.dstRect.bottom > activity.drawingHeight)
			overflowRow = activity.drawingHeight
					- event.dstRect.top;

		paint.setStyle(Paint.Style.STROKE);

		int borderColor = event.active ? (isActive ? 0xFF00FFFF : 0xFF000066)
				: (isActive ? 0xFF00FF00 : 0xFFAAAAAA);
		paint.setColor(borderColor);

		int maxY = srcRect.bottom;

		if (isActive && event.dstRect.height() > srcRect.height()) {
			copyRect(event.dstRect);
			if (clipBounds.bottom > activity.drawingHeight)
				clipBounds.bottom = activity.drawingHeight + 10;
			canvas.drawRect(clipBounds, paint);
			maxY = Math.max(srcRect.bottom, event.dstRect.bottom);
		} else {
			copyRect(srcRect);
			// Bottoms past the screen move 10 px below it, so no bottom border line is visible
			// there.
			if (clipBounds.bottom > activity.drawingHeight)
				clipBounds.bottom = activity.drawingHeight + 10;
			canvas.drawRect(clipBounds, paint);
		}

		int bitmapHeight = event.bitmap.getHeight();

		int overflowColumn = 0;

		// the part below the screen is drawn as further columns to the right
		while (maxY > activity.drawingHeight) {
			int nextColumnX = (overflowColumn + 1) * columnWidth;
			paint.setStyle(Paint.Style.FILL);
			paint.setColor(GaldatraStorage.backgroundColor);
			setRect(overflowColumn * columnWidth + srcRect.right, headerHeight, srcRect.right
					+ nextColumnX, headerHeight + (maxY - activity.drawingHeight));

			if (clipBounds.bottom > activity.drawingHeight)
				clipBounds.bottom = activity.drawingHeight + 10;

			canvas.clipRect(clipBounds, Region.Op.REPLACE);

			canvas.drawRect(clipBounds.left, clipBounds.top, clipBounds.right,
					clipBounds.bottom - 1, paint);

			if (overflowRow != -1) {
				setRect(bounds, 0, overflowRow, event.bitmap.getWidth(),
						bitmapHeight);
				setRect(iconBounds, event.dstRect.left + nextColumnX,
						headerHeight, event.dstRect.left + nextColumnX + columnWidth,
						headerHeight + (bitmapHeight - overflowRow));

				canvas.drawBitmap(event.bitmap, bounds, iconBounds, null);

				overflowRow += activity.drawingHeight - headerHeight;
				if (overflowRow > bitmapHeight)
					overflowRow = -1;
			}

			paint.setStyle(Paint.Style.STROKE);
			paint.setColor(borderColor);

			canvas.drawLine(clipBounds.left, clipBounds.top, clipBounds.left,
					clipBounds.bottom, paint);

			canvas.drawLine(clipBounds.right - 1, clipBounds.top,
					clipBounds.right - 1, clipBounds.bottom, paint);

			// A bottom border is drawn only for a column that ends on screen.
			if (clipBounds.bottom < activity.drawingHeight)
				canvas.drawLine(clipBounds.left, clipBounds.bottom - 1,
						clipBounds.right - 1, clipBounds.bottom - 1, paint);

			maxY -= activity.drawingHeight - headerHeight;
			overflowColumn++;
		}
	}

	private float pageSpan;
	float downX2;
	private boolean pauseScrolling;
	int currentSection;

	final void handleKeyPress(int key) {
		int toolbarPage = activity.currentToolbarPage[activity.viewMode];
		switch (activity.viewMode) {
		case 2:
			switch (toolbarPage) {
			case 0:
				switch (key) {
				case 0:
					setMode(0);
					break;
				case 1:
					// When isDocumentEmpty() is false and changes are pending, the action is
					// deferred to menu 4. resumeMode records which action to run afterwards.
					if ((!this.isDocumentEmpty()) && activity.pendingChange) {
						activity.resumeMode = 0;
						Galdatra.showDocumentMenu(activity, 4);
					} else {
						activity.selectedItems.clear();
						resetDocument();
					}
					break;
				case 2:
					if ((!this.isDocumentEmpty()) && activity.pendingChange) {
						activity.resumeMode = 1;
						Galdatra.showDocumentMenu(activity, 4);
					} else {
						queueFileBrowser(7, -1, null);
					}
					break;
				case 3:
					handleBack(false);
					break;
				case 4:
					queueFileBrowser(11, -1, null);
					break;
				case 5:
					queuedAction = 30;
					this.invalidate();
					break;
				}
				break;
			case 1:
				switch (key) {
				case 0: {
					if (GaldatraStorage.showExtraShortcuts) {
						queuedAction = 9;
						this.invalidate();
					} else {
						openWatch();
					}
				}
					break;
				case 1: {
					File[] files = new File(GaldatraStorage.dataDirB)
							.listFiles();
					// With no files in dataDirB, or no such folder, menu 14 is skipped and a
					// pending screen is shown instead.
					if (files != null && files.length > 0) {
						Galdatra.showDocumentMenu(activity, 14);
					} else {
						queuedAction = 17;
						this.invalidate();
					}
				}
					break;
				case 2:
					if (this.isDocumentEmpty()) {
						if (isValidShortcut(activity.selectedShortcut)) {
							GaldatraStorage.removeShortcut(this.getContext(),
									GaldatraStorage.shortcuts
											.get(activity.selectedShortcut));
							activity.selectedShortcut = -1;
							this.invalidate();
						}
					} else
						Galdatra.showDocumentMenu(activity, 3);
					break;
				case 3:
					setMode(3);
					break;
				case 4:
					Galdatra.showDocumentMenu(activity, 9);
					break;
				case 5:
					activity.openWebView();
					break;
				}
				break;
			case 2:
				switch (key) {
				case 0:
					activity.refreshDialog(998);
					break;
				case 1:
					activity.refreshDialog(997);
					break;
				case 2:
					activity.refreshDialog(27);
					break;
				case 3:
					activity.refreshDialog(996);
					break;
				case 4:
					activity.openWebView();
					break;
				case 5:
					Galdatra.exitSilently(activity);
					return;
				}
				break;
			}
			// Math.random() * 50 truncates to 0..49, so this runs on about one in fifty keys
			// handled in this mode.
			if ((int) (Math.random() * 50d) == 25) {
				activity.getShareSignature();
			}
			break;
		case 0: {
			boolean undoAndLeaveFrame = false;
			if (key == 1) {
				boolean plainUndo = (toolbarPage == 0);
				undoAndLeaveFrame = (toolbarPage == 2);
				if (plainUndo || undoAndLeaveFrame) {
					undo();
					if (undoAndLeaveFrame) {
						// Only leaves the selected frame when its index and its parentIndex are
						// both inside frames. The parent becomes current before the selected frame
						// is removed.
						if (hasNoContent()
								&& activity.selectedFrameIndex >= 0
								&& activity.selectedFrameIndex < activity.frames
										.size()) {
							int parentIndex = activity.frames
									.get(activity.selectedFrameIndex).parentIndex;
							if (parentIndex >= 0 && parentIndex < activity.frames
									.size()) {
								currentFrameIndex = parentIndex;
								activity.currentFrame = activity.frames
										.get(parentIndex);
								activity.currentToolbarPage[0] = 0;
								activity.frames.remove(activity.selectedFrameIndex);
								Galdatra.renumberLayers(activity);
								setMode(2);
								return;
							}
						}
					}
					return;
				}
			}
			// undoAndLeaveFrame is always false here, because every path that set it true has
			// already returned. resetPage is skipped only for toolbar page 2.
			if (!undoAndLeaveFrame && (toolbarPage != 2)) {
				resetPage();
			}
			switch (toolbarPage) {
			case 0:
				switch (key) {
				case 0:
					fitFrameToStrokes();
					setMode(2);
					break;
				case 2:
					addLineBreak();
					break;
				case 3:
					stepBy(-1);
					break;
				case 4:
					stepBy(1);
					break;
				case 5:
					fitFrameToStrokes();
					setMode(1);
					break;
				}
				break;
			case 1:
				activePointerId = -1;
				animationStep = -1;
				switch (key) {
				case 0:
					fitFrameToStrokes();
					setMode(2);
					break;
				case 1:
					Galdatra.showDocumentMenu(activity, 6);
					break;
				case 2:
					Galdatra.showDocumentMenu(activity, 17);
					break;
				case 3:
					// sizeIndex only applies when fullSize is set, so the grid is recomputed after
					// the toggle and before the pages are rendered.
					resetPage();
					activity.fullSize = !activity.fullSize;
					switchMode(activity.viewMode, true);
					updateScale();
					renderToolbar();
					activity.currentToolbarPage[activity.viewMode] = 0;
					break;
				case 4:
					activity.altIcon = !activity.altIcon;
					GaldatraStorage.toolbarPages[0][1][4] = activity.altIcon ? 47 : 43;
					renderToolbar();
					Galdatra.applyInputColors(activity);
					activity.currentToolbarPage[activity.viewMode] = 0;
					break;
				case 5:
					Galdatra.showDocumentMenu(activity, 10);
					break;
				}
				break;
			}
		}
			break;
		case 1:
			switch (toolbarPage) {
			case 0:
				switch (key) {
				case 0:
					setMode(2);
					break;
				case 1:
					setMode(0);
					break;
				case 2:
					deleteRange(true);
					break;
				case 3:
					copyRange(true);
					break;
				case 4:
					pasteBuffer();
					break;
				case 5:
					openColorDialog();
					break;
				}
				break;
			case 1:
				switch (key) {
				case 0:
					setMode(2);
					break;
				case 1:
					setMode(0);
					break;
				case 2:
					zoomItems(0.0F, false, false);
					break;
				case 3:
					zoomItems(0.0F, false, true);
					break;
				case 4:
					setStepState(true);
					break;
				case 5:
					setStepState(false);
					break;
				}
				break;
			}
			break;
		case 3:
			switch (key) {
			case 0:
				selectEmptyPage();
				setMode(2);
				break;
			case 1:
				addPage();
				break;
			case 2:
				if (activity.frames.size() > 1) {
					Galdatra.showDocumentMenu(activity, 3);
				}
				break;
			case 3:
				int frameCount = activity.frames.size();
				if (frameCount >= 2) {
					// The reorder runs only when the current frame is not already first. The toast
					// is shown in both cases.
					if (currentFrameIndex != 0) {
						movePageToFront(currentFrameIndex);
						currentFrameIndex = 0;
						activity.pendingChange = true;
						adjusting = true;
						finishEditing();
						this.invalidate();
					}
					GaldatraStorage.showPictureToast(R.drawable.icon_check_transp,
							Galdatra.documentView.getContext());
				}
				break;
			case 4:
				queuedAction = 27;
				this.invalidate();
				break;
			case 5:
				activity.openWebView();
				break;
			}
			break;
		case 4:
			switch (key) {
			case 0:
				activity.clearEvents();
				setMode(2);
				break;
			case 1:
				activity.openDateTimePicker(1);
				break;
			case 2:
				// Guarded so that events[index] is read only when at least one event exists.
				if (activity.events != null && activity.events.length != 0) {
					activity.eventName = activity.events[activeIndex].basePath;
					activity.openDateTimePicker(2);
				}
				break;
			case 3:
				if (!((activity.events == null) || (activity.events.length == 0))) {
					activity.refreshDialog(13);
				}
				break;
			case 4:
				if (!activity.keyHeld) {
					if ((activity.events != null)) {
						// activeIndex stops at the last event and never wraps around. Input is
						// ignored while keyLocked is set.
						if (activeIndex >= 0
								&& activeIndex < activity.events.length - 1) {
							activeIndex++;
							this.invalidate();
						}
					}
				}
				break;
			case 5:
				activity.openWebView();
				break;
			}
			break;
		}
	}

	final void resetDocument() {
		// The working copy's back image file is deleted before the fields are reset, so it is not
		// picked up again for the new document.
		String backImagePath = activity.defaultPath + "_back.jpg";
		File backFile = new File(backImagePath);
		if (backFile.exists()) {
			backFile.delete();
		}
		activity.reversed = GaldatraStorage.defLeftToRight;
		activity.horizontal = GaldatraStorage.defHorizontal;
		activity.frames.clear();
		activity.frames.add(activity.currentFrame = new ElementStyle());
		currentFrameIndex = 0;
		activity.filePath = "";
		activity.pendingChange = false;
		activity.zoomChoice = GaldatraStorage.defOutputSize;
		activity.screenSizeOutput = GaldatraStorage.defMinOutputSizeScreen;
		activity.reversed = GaldatraStorage.defLeftToRight;
		activity.horizontal = GaldatraStorage.defHorizontal;
		activity.savedUnusedInt = GaldatraStorage.unusedIntY;
		activity.currentFrame.cursorIndex = 0;
		activity.backPath = "";
		Galdatra.freeBitmap(activity.backgroundBitmap);
		activity.backgroundBitmap = null;
		layoutAndDraw(null, true, 0);
		activity.selectedShortcut = -1;
		// queuedAction 18 is queued only when no shortcuts are loaded.
		if (GaldatraStorage.shortcuts == null)
			queuedAction = 18;
	}

	// Moves the given frame to the front, pulls its child frames forward and
	// remaps every parent index to the new positions.
	private void movePageToFront(int index) {
		// Snapshot each frame and its parent object before the list is reordered, so parent links
		// can be rebuilt by object identity after the positions shift.
		int count = activity.frames.size();
		ElementStyle[] oldFrames = new ElementStyle[count];
		ElementStyle[] oldParents = new ElementStyle[count];
		int i0;
		int i1;
		ElementStyle frame;
		for (i0 = 0; i0 < count; i0++) {
			frame = activity.frames.get(i0);
			oldFrames[i0] = frame;
			oldParents[i0] = frame.parentIndex == -1 ? null : activity.frames.get(frame.parentIndex);
		}
		frame = activity.frames.remove(index);
		i0 = count - 1;
		// Walks the count - 1 frames left after removal and pulls each child of the moved frame to
		// the front. The test still uses the old index because parentIndex is rewritten only later;
		// a child already at position 0 is left where it is.
		for (i1 = 0; i1 < i0; i1++) {
			if ((activity.frames.get(i1).parentIndex == index) && (i1 > 0)) {
				activity.frames.add(0, activity.frames.remove(i1));
			}
		}
		// Added last, so the moved frame ends up ahead of all the children pulled forward above.
		activity.frames.add(0, frame);
		i1 = i0 + 1;
		// Points each frame with a parent at that parent's new position. If the recorded parent is
		// no longer in the list, parentIndex keeps its old value.
		for (i0 = 0; i0 < i1; i0++) {
			frame = activity.frames.get(i0);
			if (frame.parentIndex != -1) {
				for (int i2 = 0; i2 < i1; i2++) {
					if (oldFrames[i2] == frame) {
						ElementStyle parent = oldParents[i2];
						if (parent != null) {
							for (int i3 = 0; i3 < i1; i3++) {
								if (activity.frames.get(i3) == parent) {
									frame.parentIndex = i3;
									break;
								}
							}
						}
						break;
					}
				}
			}
		}
	}

	private void loadBackImage() {
		String path;
		// An empty backImagePath falls back to the document's own "_back.jpg". When the file is
		// missing, any previous back bitmap is recycled and cleared.
		if (activity.backPath.length() == 0) {
			path = activity.filePath + "_back.jpg";
		} else {
			path = activity.backPath;
		}
		if (new File(path).exists()) {
			loadBitmap(true, path, activity.drawingWidth, activity.drawingHeight);
		} else {
			Galdatra.freeBitmap(activity.backgroundBitmap);
			activity.backgroundBitmap = null;
		}
	}

	final void openPhoneMail(int openMode) {
		setShareImage();
		SharedPreferences prefs = activity.getSharedPreferences("phonemailprefs", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = prefs.edit();
		editor.putInt("mMode", -1);
		editor.commit();
		Intent intentPhoneMail = new Intent();
		intentPhoneMail.setClass(activity, PhoneMail.class);
		intentPhoneMail.putExtra("folder", GaldatraStorage.dataDirA);
		intentPhoneMail.putExtra("create", true);
		intentPhoneMail.putExtra("iscontact", true);
		intentPhoneMail.putExtra("openphonemail", openMode);
		activity.startActivityForResult(intentPhoneMail, 6);
	}

	private void loadShortcutsIfShown() {
		// Re-lays out shortcuts only in mode 2 for an unnamed document, with shortcuts unset, a
		// frame wider than 1 and a layout reported as outdated.
		if (activity.viewMode == 2 && (activity.filePath.length() == 0) && this.isDocumentEmpty()
				&& (GaldatraStorage.shortcuts == null)) {
			if (activity.frameWidth > 1) {
				if (GaldatraStorage.reloadShortcuts(activity.halfDrawingWidth)) {
					getContext();
					GaldatraStorage.layoutShortcuts(activity.halfDrawingWidth);
				}
			}
		}
	}

	final void updateScale() {
		int savedSizeIndex = activity.sizeIndex;
		if (!activity.fullSize) {
			activity.sizeIndex = 0;
		}
		// When not fullSize, sizeIndex is forced to 0 for these lookups and restored at the end.
		// The caller's value is never kept changed.
		activity.gridWidth = activity.drawingHeight * Galdatra.scaleFactors[activity.sizeIndex];
		activity.invGridWidth = 1f / activity.gridWidth;
		activity.gridLeft = activity.drawingHeight
				* Galdatra.alphaStops[activity.sizeIndex];
		activity.gridRight = activity.gridLeft + activity.gridWidth;
		float third = activity.gridWidth / 3;
		float inset = activity.gridWidth * 0.015f;
		// Guides sit at multiples of a third of the grid, pulled in by 1.5%. For example, gridLeft
		// 0 and gridWidth 300 give third 100 and inset 4.5, so the values truncate to 104, 195,
		// 404 and 495.
		activity.marginPadding[0] = (int) ((activity.gridLeft + third) + inset);
		activity.marginPadding[1] = (int) ((activity.gridLeft + 2 * third) - inset);
		activity.marginPadding[2] = (int) ((activity.gridLeft + 4 * third) + inset);
		activity.marginPadding[3] = (int) ((activity.gridLeft + 5 * third) - inset);
		activity.gridHeight = activity.drawingWidth * Galdatra.scaleFactors[activity.sizeIndex];
		activity.invGridHeight = 1f / activity.gridHeight;
		activity.gridTop = activity.drawingWidth
				* Galdatra.fadeStops[activity.sizeIndex];
		activity.gridBottom = activity.gridTop + activity.gridHeight;
		third = activity.gridHeight / 3;
		inset = activity.gridHeight * 0.015f;
		activity.borderPadding[0] = (int) ((activity.gridTop + third) + inset);
		activity.borderPadding[1] = (int) ((activity.gridTop + 2 * third) - inset);
		activity.borderPadding[2] = (int) ((activity.gridTop + 4 * third) + inset);
		activity.borderPadding[3] = (int) ((activity.gridTop + 5 * third) - inset);
		activity.sizeIndex = savedSizeIndex;
	}

	final void layoutRects() {
		int width = activity.saveIcon.getWidth();
		// Half the preview width is used to centre the rects on a quarter of the view. rightRect
		// is the same box shifted by the activity offset on the non-scrolling axis.
		int half = width >> 1;
		int top, left, right, bottom;
		if (activity.horizontal) {
			if (activity.reversed) {
				left = activity.drawingWidth - width;
				right = activity.drawingWidth;
				if (horizontal) {
					left -= width;
					right -= width;
				}
			} else {
				left = 0;
				right = width;
			}
			top = activity.drawingHeight / 4 - half;
			bottom = width + top;
			activity.rightRect = new Rect(left, activity.toolbarSize + top, right,
					activity.toolbarSize + bottom);
		} else {
			left = activity.drawingWidth / 4 - half;
			right = left + width;
			top = activity.drawingHeight - width;
			bottom = activity.drawingHeight;
			if (!horizontal) {
				bottom -= width;
				top -= width;
			}
			activity.rightRect = new Rect(activity.offsetX + left, top,
					activity.offsetX + right, bottom);
		}
		activity.leftRect = new Rect(left, top, right, bottom);
	}

	private void clampScroll() {
		int size = activity.currentFrame.strokes.size();
		// With no strokes there is nothing to keep in view, so the scroll offset is simply reset.
		if (size == 0) {
			activity.currentFrame.scrollOffset = 0f;
		} else {
			pageSpan = activity.horizontal ? activity.currentFrame.pageWidth
					: activity.currentFrame.pageHeight;
			float margin;
			activity.contentOffset = (margin = pageSpan * activity.currentFrame.marginRatio);
			activity.currentFrame.lineHeight = pageSpan * activity.currentFrame.lineHeightRatio;
			int cursorColumn;
			if (activity.currentFrame.cursorIndex <= 0) {
				cursorColumn = 0;
			} else {
				// cursorIndex is clamped to the last stroke, so an index at or past size still reads
				// a valid row.
				cursorColumn = activity.currentFrame.strokes
						.get(activity.currentFrame.cursorIndex < size ? activity.currentFrame.cursorIndex
								: size - 1).row;
			}

			float cursorStart;
			// If the item's start lies before the scrolled edge, the offset goes back to it, but
			// never below 0. Otherwise, if its end plus 2 * lineHeight runs past the view size, the offset
			// moves forward just enough to show it.
			if ((cursorStart = margin + cursorColumn * activity.currentFrame.lineHeight) < activity.currentFrame.scrollOffset
					+ activity.currentFrame.lineHeight) {
				if ((activity.currentFrame.scrollOffset = cursorStart
						- activity.currentFrame.lineHeight) < 0f) {
					activity.currentFrame.scrollOffset = 0f;
				}
			} else {
				if ((cursorStart += 2f * activity.currentFrame.lineHeight)
						- activity.currentFrame.scrollOffset >
						(activity.horizontal ? activity.drawingHeight
								: activity.drawingWidth)) {
					activity.currentFrame.scrollOffset = cursorStart
							- (activity.horizontal ? activity.drawingHeight
									: activity.drawingWidth);
				}
			}
			this.isWithinBounds();
		}
	}

	final float getViewSize() {
		return activity.horizontal ? activity.drawingWidth : activity.drawingHeight;
	}

	private void placeCursorAtStart() {
		if (activity.horizontal) {
			cursorSize = activity.drawingWidth * activity.currentFrame.lineHeightRatio;
			cursorX = activity.reversed ? activity.contentOffset
					: activity.drawingWidth - activity.contentOffset;
			cursorY = activity.contentOffset - activity.currentFrame.scrollOffset;
		} else {
			cursorSize = activity.drawingHeight * activity.currentFrame.lineHeightRatio;
			cursorX = activity.reversed ? activity.contentOffset
					: (activity.drawingWidth
							- activity.currentFrame.pageHeight
							* activity.currentFrame.lineHeightRatio - activity.contentOffset);
			cursorY = activity.contentOffset;
		}
	}

	private boolean hasPreviousStroke() {
		// cursorIndex > 0 is checked first, so get(cursorIndex - 1) never receives -1.
		return activity.currentFrame.cursorIndex > 0
				&& activity.currentFrame.strokes.get(
						activity.currentFrame.cursorIndex - 1).extent != 0
				&& activity.selectedFrameIndex == -1;
	}

	final void drawStrokes() {
		this.resetBuffer();
		Path path = new Path();
		int groupCount = activity.currentStroke.groups.size();
		// Sentinels are set so the first non-empty stroke replaces them. If every stroke is empty,
		// they stay at 1e9 and -1e9. Only X bounds (the writing axis addTouchPoint tracks) are
		// tracked in horizontal, and only Y bounds otherwise.
		activity.currentStroke.minY = activity.currentStroke.minX = 1e9f;
		activity.currentStroke.maxY = activity.currentStroke.maxX = -1e9f;
		for (int i = 0; i < groupCount; i++) {
			TextBlockGroup group = activity.currentStroke.groups.get(i);
			ArrayList list = group.elements;
			int pointCount = list.size();
			if (pointCount != 0) {
				path.reset();
				FloatPoint first = (FloatPoint) list.get(0);
				float fx = first.x;
				float fy = first.y;
				path.moveTo(fx, fy);
				for (int j = 1; j < pointCount; j++) {
					FloatPoint point = (FloatPoint) list.get(j);
					// Each point is used as a control point, and each curve ends halfway to the
					// next point, which smooths the corners. For example, (0,0),(10,0),(10,10)
					// gives quadTo(0,0,5,0), then quadTo(10,0,10,5), then lineTo(10,10).
					path.quadTo(fx, fy, (point.x + fx) / 2f, (point.y + fy) / 2f);
					fx = point.x;
					fy = point.y;
				}
				path.lineTo(fx, fy);
				bufferCanvas.drawPath(path, activity.penPaint);
				if (!activity.horizontal) {
					if ((group.minY) < activity.currentStroke.minY) {
						activity.currentStroke.minY = group.minY;
					}
					if ((group.maxY) > activity.currentStroke.maxY) {
						activity.currentStroke.maxY = group.maxY;
					}
				} else {
					if ((group.minX) < activity.currentStroke.minX) {
						activity.currentStroke.minX = group.minX;
					}
					if ((group.maxX) > activity.currentStroke.maxX) {
						activity.currentStroke.maxX = group.maxX;
					}
				}
			}
		}
	}

	// Returns true only when the zoom position was clamped on both axes.
	private boolean clampToBounds() {
		RectF limits = GaldatraStorage.contentBounds;
		boolean clampedX, clampedY;
		// Reaching an edge also zeroes that axis's motion term, so later movement does not keep
		// pushing past the bound.
		if ((clampedX = (activity.desktopOffsetX <= limits.left))) {
			activity.desktopOffsetX = limits.left;
			dragDeltaX = 0f;
		} else if ((clampedX = (activity.desktopOffsetX >= limits.right))) {
			activity.desktopOffsetX = limits.right;
			dragDeltaX = 0f;
		}
		if ((clampedY = (activity.desktopOffsetY <= limits.top))) {
			activity.desktopOffsetY = limits.top;
			dragDeltaY = 0f;
		} else if ((clampedY = (activity.desktopOffsetY >= limits.bottom))) {
			activity.desktopOffsetY = limits.bottom;
			dragDeltaY = 0f;
		}
		return clampedX && clampedY;
	}

	final void placeCursorAndStartDrag() {
		int target = findStrokeAt(touchX, touchY);
		// The hit index plus one becomes the target, and stepBy is given its distance from the
		// current cursorIndex.
		target++;
		activity.prevTouchIndex = activity.touchIndex;
		resetPage();
		GaldatraStorage.vibrate();
		strokePath.reset();
		stepBy(target - activity.currentFrame.cursorIndex);
		activity.dragging = true;
		// Records the touch coordinate along the scroll axis: Y in horizontal, X otherwise.
		anchor = activity.horizontal ? touchY : touchX;
	}

	private void updatePageBounds() {
		setRectF(activity.pageBounds, activity.desktopOffsetX, activity.desktopOffsetY
				- activity.drawingHeight, activity.desktopOffsetX + activity.drawingWidth,
				activity.desktopOffsetY);
	}

	/**
	 * Draws the desktop: each shortcut's icon in its bounds (kept to its aspect), moved by the
	 * desktop offset (desktopOffsetX, desktopOffsetY) and clipped to the drawing area. visible marks the shortcuts in
	 * the shown area (pageBounds), the ones hitTestShortcut answers for. A web page takes its saved
	 * thumbnail once its page has loaded (thumbnailChanged), or while it has no picture.
	 */
	private void drawShortcuts(Canvas canvas) {
		updatePageBounds();
		canvas.save();
		canvas.clipRect(0, 0, activity.drawingWidth, activity.drawingHeight);
		canvas.translate(-activity.desktopOffsetX, activity.drawingHeight - activity.desktopOffsetY);
		for (ImageItem item : GaldatraStorage.shortcuts) {
			item.visible = RectF.intersects(item.bounds, activity.pageBounds);
			if (item.isWebPage && (item.thumbnailChanged || item.bitmap == null)) {
				Bitmap thumbnail = GaldatraStorage.loadShortcutBitmap(item, (int) item.bounds.width());
				if (thumbnail != null) {
					GaldatraStorage.recycleBitmap(item.bitmap);
					item.bitmap = thumbnail;
				}
			}
			if (item.visible && item.bitmap != null && !item.bitmap.isRecycled()) {
				float fit = Math.min(item.bounds.width() / item.bitmap.getWidth(), item.bounds.height() / item.bitmap.getHeight());
				canvas.drawBitmap(item.bitmap, null, setRectF(item.bounds.left, item.bounds.top,
						item.bounds.left + fit * item.bitmap.getWidth(), item.bounds.top + fit * item.bitmap.getHeight()), null);
			}
		}
		canvas.restore();
	}

	final void resetView() {
		activity.desktopOffsetX = -activity.halfDrawingWidth;
		activity.desktopOffsetY = activity.halfDrawingHeight;
		// The exact float comparison means shortcuts are laid out again only when zoomScale
		// actually changes.
		if (GaldatraStorage.zoomScale != 1f / GaldatraStorage.defaultZoomDivisor) {
			GaldatraStorage.zoomScale = 1f / GaldatraStorage.defaultZoomDivisor;
			getContext();
			GaldatraStorage.layoutShortcuts(activity.halfDrawingWidth);
		}
		flingVelocityY = flingVelocityX = 0f;
		invalidate();
	}

	public final boolean isDesktopShown() {
		return activity.viewMode == 2 && isDocumentEmpty();
	}

	public final boolean onKeyDown(int keyCode) {
		boolean handled = true;
		// Both flags are rewritten on every key, so a volume flag from an earlier key never
		// lingers.
		activity.jumpToStart = (keyCode == KeyEvent.KEYCODE_VOLUME_UP);
		activity.jumpToEnd = (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN);
		if (activity.jumpToStart || activity.jumpToEnd) {
			if (!activity.suppressKeys) {
				resetPage();
				if (activity.viewMode != 4) {
					activity.keyHeld = false;
					activity.delayedTask.scheduleDelayed(500L);
				}
			}
		} else if (keyCode == KeyEvent.KEYCODE_BACK && activity.viewMode == 2
				&& activity.selectedItems.size() > 0 && !isDocumentEmpty()
				&& !activity.pendingChange) {
			queuedAction = 10;
			activity.pendingName = (String) activity.selectedItems
					.get(activity.selectedItems.size() - 1);
			activity.selectedItems.remove(activity.selectedItems.size() - 1);
			invalidate();
		} else
			handled = false;
		return handled;
	}

	/**
	 * While busy, no refresh timer is scheduled.
	 */
	public final void startTimer() {
		if (!activity.busy) {
			activity.refreshTimer.running = true;
			activity.refreshTimer.scheduleDelayed(1000L);
		}
	}
	
	/**
	 * Draws the cache of the current mode (document frames and strokes, or the desktop), the
	 * agenda in mode 4 and the scroll bar, then starts the action held in queuedAction, whose
	 * codes are the ones onRepeatTick dispatches.
	 */
	@Override
	protected final void onDraw(Canvas canvas) {
		// A transition queued by startTransition refreshes the view for the mode set before it.
		if (animationStep == 3) {
			animationStep = 0;
			refreshState(true, scrollToCursorOnTransition != 0.0f);
		}
		if (backBitmap == null) {
			renderCache();
		}
		canvas.drawBitmap(backBitmap, 0.0f, 0.0f, null);
		if (isDesktopShown() && GaldatraStorage.shortcuts != null) {
			drawShortcuts(canvas);
		}
		// In drawing mode the symbol being written lies on top: its finished segments (drawStrokes)
		// and the segment under the finger.
		if (activity.viewMode == 0 && backBuffer != null) {
			canvas.drawBitmap(backBuffer, 0.0f, 0.0f, null);
			canvas.drawPath(strokePath, activity.penPaint);
		}
		// renderCache puts the toolbar into the cache in mode 0 only.
		if (activity.viewMode != 0 && activity.cachedBitmap != null) {
			canvas.drawBitmap(activity.cachedBitmap, activity.cachedX, activity.cachedY, null);
		}
		if (activity.viewMode == 4) {
			drawAgenda(canvas);
		} else if (activity.viewMode <= 1) {
			drawScrollbar(canvas, activity.horizontal ? activity.currentFrame.pageHeight : activity.currentFrame.pageWidth,
					activity.horizontal ? activity.drawingHeight : activity.drawingWidth);
		}
		if (queuedAction > 0) {
			int action = pendingAction = queuedAction;
			// The index stays queued while its action runs (openWebView reads it), unless the
			// action queues another.
			onRepeatTick(this);
			if (queuedAction == action)
				queuedAction = 0;
		}
	}

	@Override
	protected final void onSizeChanged(int width, int height, int oldWidth, int oldHeight) {
		super.onSizeChanged(width, height, oldWidth, oldHeight);
		// The frame is the view's size; onCreate leaves it at 1.
		activity.frameWidth = width;
		activity.frameHeight = height;
		computeLayout(width, height);
		// restoreState read the document before the view had a size, which its picture needs.
		loadBackImage();
		// The licence dialog waits for the layout: onCreateDialog builds nothing before it.
		if (!activity.eulaAccepted)
			activity.showDialog(29);
	}

	/** One step of a running scroll (desktop: two-axis fling), as scheduled by refreshHandler. */
	final void refresh() {
		if (activity.viewMode == 2) {
			animateFling2D();
		} else {
			animateScroll();
		}
	}

	/** Draws the cache again, laying out the current frame first when relayout is set. */
	final void redraw(boolean relayout) {
		if (relayout) {
			layoutAndDraw(null, false, 0);
		}
		renderCache();
		invalidate();
	}

	/**
	 * Saves under path (the file browser's answer: a document, or a folder that gets a new one named
	 * by date, or by location in the location folder), or under the document's own name when path
	 * is empty; true when the .hwo was written.
	 */
	final boolean saveDocument(String path) {
		if (path.length() != 0) {
			activity.filePath = new File(path).isDirectory()
					? GaldatraStorage.buildNewItemPath(path, activity.horizontal, activity.reversed) : path;
		}
		if (activity.filePath.length() == 0) {
			return false;
		}
		saveDocument();
		return activity.filePath.equals(activity.tempPath);
	}

	/** Stops the refresh timer that startTimer starts. */
	final void stopRefresh() {
		activity.refreshTimer.running = false;
	}

	/** Commits the symbol still being written and goes back to the main frame, as onStop does. */
	private void prepareSave() {
		resetPage();
		selectEmptyPage();
	}

	/** Starts an empty document after a save. */
	private void clearDocument() {
		resetDocument();
	}

	/**
	 * Draws the toolbar page of the current mode into cachedBitmap, which renderCache and onDraw
	 * put at (cachedX, cachedY). A negative entry of toolbarPages takes its icon from toolbarAltIcons
	 * for the layout code cachedLayout.
	 */
	private void renderToolbar() {
		int mode = activity.viewMode;
		int width = horizontal ? activity.toolbarSize : activity.drawingWidth;
		int height = horizontal ? activity.drawingHeight : activity.toolbarSize;
		if (activity.cachedBitmap == null || activity.cachedBitmap.getWidth() != width
				|| activity.cachedBitmap.getHeight() != height) {
			Galdatra.freeBitmap(activity.cachedBitmap);
			activity.cachedBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		}
		Canvas canvas = new Canvas(activity.cachedBitmap);
		canvas.drawColor(Color.BLACK);
		int[] icons = GaldatraStorage.toolbarPages[mode][activity.currentToolbarPage[mode]];
		for (int i = 0; i < 6; i++) {
			int icon = icons[i] < 0 ? GaldatraStorage.toolbarAltIcons[mode][activity.cachedLayout][i] : icons[i];
			canvas.drawBitmap(activity.toolBitmaps[icon], activity.columnSlots[i], activity.rowSlots[i], null);
		}
		activity.cachedX = activity.toolX;
		activity.cachedY = activity.toolY;
		activity.cachedPhase = mode;
		activity.cachedState = activity.currentToolbarPage[mode];
	}

	/** A long press on the desktop counts while the finger has not moved. */
	private boolean isPointOnItem() {
		return activity.imageEditing && !moved;
	}

	/** Drops the symbol being written and clears the input buffer. */
	private void clearPage() {
		startNewStroke();
		resetBuffer();
	}

	/**
	 * Saves the document under the name queueSave (the save key's plain save) or pending action 29
	 * (remove and save) queued in frameKey; pendingFileType says what follows the save.
	 */
	private void saveQueuedDocument() {
		saveDocument(activity.frameKey);
	}

	/**
	 * Starts the file browser Grid2 for a result: request 1 opens, 2 saves, 4 browses the
	 * contacts. queueFileBrowser queued the file type (queuedFileType) and the start folder (browseStartFolder).
	 */
	private void openFileBrowser(int requestCode) {
		activity.pendingFileType = activity.queuedFileType;
		activity.frameCountSnapshot = activity.frames.size();
		activity.launchingActivity = true;
		Intent intent = new Intent();
		intent.putExtra("isopen", requestCode != 2);
		intent.putExtra("iscontact", requestCode == 4);
		intent.putExtra("showbrowseStartFolder", activity.browseStartFolder);
		intent.setClass(activity, Grid2.class);
		activity.startActivityForResult(intent, requestCode);
	}

	/** Hides the Android status bar, or shows it again. */
	private void toggleFullscreen() {
		GaldatraStorage.hideNotificationBar = !GaldatraStorage.hideNotificationBar;
		activity.getWindow().setFlags(GaldatraStorage.hideNotificationBar ? WindowManager.LayoutParams.FLAG_FULLSCREEN : 0,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
	}

	/** Loads the desktop shortcuts and their icons at the current icon size. */
	private void loadImages() {
		if (GaldatraStorage.reloadShortcuts(activity.halfDrawingWidth)) {
			GaldatraStorage.layoutShortcuts(activity.halfDrawingWidth);
		}
	}

	/**
	 * Ends a touch. A toolbar slot is handled here unless ACTION_DOWN handled it (slot 4 in modes 2
	 * and 4, page 0 of mode 0 except slots 0 and 2), and a held button stops repeating. On the
	 * canvas, mode 0 commits the written stroke as a symbol, mode 1 puts the cursor after a tapped
	 * symbol, mode 2 opens a tapped shortcut (folder, document, dial pad or e-mail) or keeps moved ones, mode 3
	 * switches to a tapped frame and mode 4 selects a tapped event. Scrolls go on as flings.
	 */
	final void handleTouchUp(float x, float y) {
		boolean tap = !activity.moving && !moved && !activity.wasMultiTouch;
		activity.longPressPending = false;
		activity.delayedTask.removeMessages(0);
		activity.multiTouch = false;
		if (!touchInCanvas) {
			if (isOnToolbar(touchX, touchY)) {
				// The mode the key was pressed in: a key handled on down may have left it.
				int mode = toolbarMode;
				boolean handledOnDown = mode == 2 || mode == 4 ? toolbarSlot == 4
						: mode == 0 && activity.currentToolbarPage[0] == 0 && toolbarSlot != 0 && toolbarSlot != 2;
				buttonState = 0;
				activity.toolbarOffset = 0.0F;
				if (!pageSwitched && !handledOnDown && isOnToolbar(x, y)) {
					handleKeyPress(toolbarSlot);
				}
			}
			invalidate();
			return;
		}
		switch (activity.viewMode) {
		case 0:
			if (activity.dragging) {
				activity.dragging = false;
			} else if (!activity.wasMultiTouch) {
				activity.currentStroke.groups.add(activity.currentGroup);
				drawStrokes();
				resetPage();
				strokePath.reset();
			}
			break;
		case 1:
			activity.dragging = false;
			if (tap) {
				int index = findCursorIndex(x, y);
				if (index != -1) {
					rangeStart = rangeEnd = -1;
					stepBy(index + 1 - activity.currentFrame.cursorIndex);
				}
			}
			break;
		case 2:
			if (!activity.imageEditing) {
				updateVelocity();
			} else if (moved || itemMoved) {
				itemMoved = false;
				Galdatra.saveItems();
			} else if (tap) {
				int hit = hitTestShortcut(x, y);
				if (isValidShortcut(hit)) {
					activity.selectedShortcut = hit;
					String path = GaldatraStorage.shortcuts.get(hit).path;
					if (new File(path).isDirectory()) {
						openFolder(path);
					} else if (path.equals(GaldatraStorage.shortcutDir + "/d") || path.equals(GaldatraStorage.shortcutDir + "/e")) {
						// the built-in dial pad and e-mail shortcuts start a new contact by number or by address
						queuedAction = path.endsWith("d") ? 19 : 20;
						invalidate();
					} else if (path.length() == GaldatraStorage.shortcutDir.length() + 2 && path.startsWith(GaldatraStorage.shortcutDir + "/")) {
						// the other built-in shortcuts: camera, camera folder, help, watch (the phone opens nothing)
						char letter = path.charAt(path.length() - 1);
						if (letter == 'c') {
							queuedAction = 9;
							invalidate();
						} else if (letter == 'f') {
							queueFileBrowser(7, 6, GaldatraStorage.dataDirB);
						} else if (letter == 'h') {
							activity.openWebView();
						} else if (letter == 'w') {
							openWatch();
						}
					} else if (path.charAt(0) == '_' || GaldatraStorage.isUrl(path)) {
						// an app shortcut is "_package_class"; a web page opens in the browser, as PageWebViewClient does
						int split = path.indexOf('_', 1);
						activity.startActivity(path.charAt(0) == '_'
								? new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setClassName(path.substring(1, split), path.substring(split + 1))
								: new Intent(Intent.ACTION_VIEW, Uri.parse(path)));
					} else if (new File(path + ".hwo").exists()) {
						activity.selectedItems.clear();
						int result = loadFile(path);
						if (result == -1) {
							startTransition(true);
						} else {
							activity.showErrorDialog(result);
							resetDocument();
						}
					}
				}
			}
			break;
		case 3:
			if (labelMoved) {
				activity.pendingChange = true;
				refreshState(true, false);
			} else if (tap && !labelGrabbed) {
				int frame = findFrameAt(x, y);
				if (frame != -1 && frame != currentFrameIndex) {
					scrollToFrame(frame);
				}
			} else if (scrollEnabled) {
				updateVelocity();
			}
			break;
		case 4:
			if (tap) {
				int index = findEventAt((int) x, (int) y);
				if (index != -1) {
					activeIndex = lastPickedIndex = index;
					invalidate();
				}
			}
			break;
		}
	}

	/** A cancelled touch stops what the touch started and writes, opens and switches nothing. */
	private void handleTouchCancel(float x, float y) {
		activity.longPressPending = false;
		activity.multiTouch = false;
		activity.dragging = false;
		activity.delayedTask.removeMessages(0);
		buttonState = 0;
		activity.toolbarOffset = 0.0F;
		strokePath.reset();
		invalidate();
	}

	/** Shows the agenda of the next day (forward) or of the previous one. */
	private void stepList(boolean forward) {
		activity.selectedDate = GaldatraStorage.addDays(activity.selectedDate, forward ? 1 : -1);
		activity.clearEvents();
		clearAgendaCache();
		switchMode(4, true);
	}

	/** Keeps the bounds a group label had before a resize step, for the group members to follow. */
	private void rememberBounds(RectF blockBounds) {
		initialBounds.set(blockBounds);
	}

	/** No desktop picture stays selected for dragging when the desktop is shown again. */
	private void clearShortcutSelection() {
		activity.selectedShortcut = -1;
		itemMoved = false;
	}

	/** The agenda rereads its event files and picks its event again on the next draw. */
	final void clearAgendaCache() {
		reloadEvents = true;
		activeIndex = -1;
		lastPickedIndex = -1;
	}

	/** Queues the rotation of the background picture by angle degrees (pending action 15). */
	final void rotateBy(float angle) {
		actionArg = angle;
		queuedAction = 15;
		invalidate();
	}

	/** Ends the repeat a volume key started in onKeyDown; true when the key was a volume key. */
	final boolean onKeyUp(int keyCode) {
		if (keyCode != KeyEvent.KEYCODE_VOLUME_UP && keyCode != KeyEvent.KEYCODE_VOLUME_DOWN) {
			return false;
		}
		activity.longPressPending = false;
		activity.jumpToStart = activity.jumpToEnd = false;
		activity.delayedTask.removeMessages(0);
		return true;
	}

}
