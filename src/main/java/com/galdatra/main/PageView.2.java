package com.galdatra.main;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.view.KeyEvent;
import android.view.View;
import java.io.File;
import java.util.ArrayList;

public final class PageView extends View {

	private float anchor;
	private float dragDeltaX;
	private float downY;
	private float downX;
	private float delta;
	private float accumulatedDy;
	private float pageSpan;
	private float flingDecelX;
	private float flingDecelY;
	private float scrollOffset;
	float downX2;
	float downY2;
	private float flingVelocityX;
	private float flingVelocityY;
	public float offsetX;
	private float flingStartX;
	private boolean adjusting;
	private int cacheWidth;
	public float offsetY;
	float touchX;
	float touchY;
	Bitmap backBitmap;
	private Canvas bufferCanvas;
	private Canvas backCanvas;
	private boolean isDirty;
	private boolean pauseScrolling;
	private float dragOffsetY;
	private float lineStartX;
	private float dragOffsetX;
	private int activePointerId;
	int currentSection;
	final Galdatra activity;
	int pendingIndex;
	private int bufferWidth;
	int rangeEnd;
	int rangeStart;
	private int animationStep;
	private int downSlot;
	private int activeSlot;
	Bitmap backBuffer;
	private Canvas cacheCanvas;
	private Path strokePath;
	boolean horizontal;
	int activeIndex;
	int currentFrameIndex;
	private float baseScale;
	boolean backPressed;

	final void handleKeyPress(int key) {
		int slot = activity.modeSlots[activity.currentMode];
		switch (activity.currentMode) {
		case 2:
			switch (slot) {
			case 0:
				switch (key) {
				case 0:
					setMode(0);
					break;
				case 1:
					// When isDocumentEmpty() is false and changes are pending, the action is
					// deferred to dialog 4. choice records which action to run afterwards.
					if ((!this.isDocumentEmpty()) && activity.pendingChanges) {
						activity.choice = 0;
						Galdatra.openDialog(activity, 4);
					} else {
						activity.selectedItems.clear();
						resetDocument();
					}
					break;
				case 2:
					if ((!this.isDocumentEmpty()) && activity.pendingChanges) {
						activity.choice = 1;
						Galdatra.openDialog(activity, 4);
					} else {
						selectItem(7, -1, null);
					}
					break;
				case 3:
					handleBack(false);
					break;
				case 4:
					selectItem(11, -1, null);
					break;
				case 5:
					pendingIndex = 30;
					this.invalidate();
					break;
				}
				break;
			case 1:
				switch (key) {
				case 0: {
					if (GaldatraStorage.showExtraShortcuts) {
						pendingIndex = 9;
						this.invalidate();
					} else {
						openWatch();
					}
				}
					break;
				case 1: {
					File[] files = new File(GaldatraStorage.dataDirB)
							.listFiles();
					// With no files in dataDirB, dialog 14 is skipped and a pending screen is
					// shown instead.
					if (files.length > 0) {
						Galdatra.openDialog(activity, 14);
					} else {
						pendingIndex = 17;
						this.invalidate();
					}
				}
					break;
				case 2:
					if (this.isDocumentEmpty()) {
						if (isValidFrame(activity.selectedShortcut)) {
							GaldatraStorage.removeShortcut(this.getContext(),
									GaldatraStorage.shortcuts
											.get(activity.selectedShortcut));
							activity.selectedShortcut = -1;
							this.invalidate();
						}
					} else
						Galdatra.openDialog(activity, 3);
					break;
				case 3:
					setMode(3);
					break;
				case 4:
					Galdatra.openDialog(activity, 9);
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
					Galdatra.finishApp(activity);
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
			boolean return_without_rebuild = false;
			if (key == 1) {
				boolean ur_delete_folder = (slot == 0);
				return_without_rebuild = (slot == 2);
				if (ur_delete_folder || return_without_rebuild) {
					endPageAction();
					if (return_without_rebuild) {
						// Only leaves the selected frame when its index and its layerIndex are
						// both inside frames. The parent becomes current before the selected frame
						// is removed.
						if (hasNoContent()
								&& activity.selectedFrame >= 0
								&& activity.selectedFrame < activity.frames
										.size()) {
							int parentIndex = activity.frames
									.get(activity.selectedFrame).layerIndex;
							if (parentIndex >= 0 && parentIndex < activity.frames
									.size()) {
								currentFrameIndex = parentIndex;
								activity.currentElement = activity.frames
										.get(parentIndex);
								activity.modeSlots[0] = 0;
								activity.frames.remove(activity.selectedFrame);
								Galdatra.rebuildFrames(activity);
								setMode(2);
								return;
							}
						}
					}
					return;
				}
			}
			// return_without_rebuild is always false here, because every path that set it true has
			// already returned. resetPage is skipped only for slot 2.
			if (!return_without_rebuild && (slot != 2)) {
				resetPage();
			}
			switch (slot) {
			case 0:
				switch (key) {
				case 0:
					switchPage();
					setMode(2);
					break;
				case 2:
					addStroke();
					break;
				case 3:
					scrollByStep(-1);
					break;
				case 4:
					scrollByStep(1);
					break;
				case 5:
					switchPage();
					setMode(1);
					break;
				}
				break;
			case 1:
				activePointerId = -1;
				animationStep = -1;
				switch (key) {
				case 0:
					switchPage();
					setMode(2);
					break;
				case 1:
					Galdatra.openDialog(activity, 6);
					break;
				case 2:
					Galdatra.openDialog(activity, 17);
					break;
				case 3:
					// sizeIndex only applies when fullSize is set, so the grid is recomputed after
					// the toggle and before the pages are rendered.
					resetPage();
					activity.fullSize = !activity.fullSize;
					scheduleAction(activity.currentMode);
					updateScale();
					renderPages();
					activity.modeSlots[activity.currentMode] = 0;
					break;
				case 4:
					activity.altIcon = !activity.altIcon;
					GaldatraStorage.localeIndexTable[0][1][4] = activity.altIcon ? 47 : 43;
					renderPages();
					Galdatra.refreshToggles(activity);
					activity.modeSlots[activity.currentMode] = 0;
					break;
				case 5:
					Galdatra.openDialog(activity, 10);
					break;
				}
				break;
			}
		}
			break;
		case 1:
			switch (slot) {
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
					notifyColorSelection();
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
					Galdatra.openDialog(activity, 3);
				}
				break;
			case 3:
				int page = activity.frames.size();
				if (page >= 2) {
					// The reorder runs only when the current frame is not already first. The toast
					// is shown in both cases.
					if (currentFrameIndex != 0) {
						movePageToFront(currentFrameIndex);
						currentFrameIndex = 0;
						activity.pendingChanges = true;
						adjusting = true;
						finishEditing();
						this.invalidate();
					}
					GaldatraStorage.showPictureToast(R.drawable.icon_check_transp,
							Galdatra.appContext.getContext());
				}
				break;
			case 4:
				pendingIndex = 27;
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
					int index = activeIndex;
					activity.selectedEvent = activity.events[index].eventId;
					activity.openDateTimePicker(2);
				}
				break;
			case 3:
				if (!((activity.events == null) || (activity.events.length == 0))) {
					activity.refreshDialog(13);
				}
				break;
			case 4:
				if (!activity.keyLocked) {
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
		// The old back image file is deleted before the fields are reset, so it is not picked up
		// again for the new document.
		String backImgFile1 = activity.docBase + "_back.jpg";
		File f0 = new File(backImgFile1);
		if (f0.exists()) {
			f0.delete();
		}
		activity.leftAligned = GaldatraStorage.showGrid;
		activity.landscape = GaldatraStorage.showIcons;
		activity.frames.clear();
		activity.frames.add(activity.currentElement = new ElementStyle());
		currentFrameIndex = 0;
		activity.docName = "";
		activity.pendingChanges = false;
		activity.viewMode = GaldatraStorage.viewMode;
		activity.showLabels = GaldatraStorage.showLabels;
		activity.leftAligned = GaldatraStorage.showGrid;
		activity.landscape = GaldatraStorage.showIcons;
		activity.savedUnusedInt = GaldatraStorage.unusedIntY;
		activity.currentElement.styleIndex = 0;
		activity.backImagePath = "";
		Galdatra.recycleBitmap(activity.backBitmap);
		activity.backBitmap = null;
		loadPage(null, true, 0);
		activity.selectedShortcut = -1;
		// pendingIndex 18 is queued only when no shortcuts are loaded.
		if (GaldatraStorage.shortcuts == null)
			pendingIndex = 18;
	}

	// Moves the given frame to the front, pulls its child frames forward and
	// remaps every parent index to the new positions.
	private void movePageToFront(int index) {
		// Snapshot each frame and its parent object before the list is reordered, so parent links
		// can be rebuilt by object identity after the positions shift.
		int count = activity.frames.size();
		ElementStyle[] styles0 = new ElementStyle[count];
		ElementStyle[] styles1 = new ElementStyle[count];
		int i0;
		int i1;
		ElementStyle el;
		for (i0 = 0; i0 < count; i0++) {
			el = activity.frames.get(i0);
			styles0[i0] = el;
			styles1[i0] = el.layerIndex == -1 ? null : activity.frames.get(el.layerIndex);
		}
		el = activity.frames.remove(index);
		i0 = count - 1;
		// Walks the count - 1 frames left after removal and pulls each child of the moved frame to
		// the front. The test still uses the old index because layerIndex is rewritten only later;
		// a child already at position 0 is left where it is.
		for (i1 = 0; i1 < i0; i1++) {
			if ((activity.frames.get(i1).layerIndex == index) && (i1 > 0)) {
				activity.frames.add(0, activity.frames.remove(i1));
			}
		}
		// Added last, so the moved frame ends up ahead of all the children pulled forward above.
		activity.frames.add(0, el);
		i1 = i0 + 1;
		// Points each frame with a parent at that parent's new position. If the recorded parent is
		// no longer in the list, layerIndex keeps its old value.
		for (i0 = 0; i0 < i1; i0++) {
			el = activity.frames.get(i0);
			if (el.layerIndex != -1) {
				for (int i2 = 0; i2 < i1; i2++) {
					if (styles0[i2] == el) {
						ElementStyle temp_el = styles1[i2];
						if (temp_el != null) {
							for (int i3 = 0; i3 < i1; i3++) {
								if (activity.frames.get(i3) == temp_el) {
									el.layerIndex = i3;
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
		if (activity.backImagePath.length() == 0) {
			path = activity.docName + "_back.jpg";
		} else {
			path = activity.backImagePath;
		}
		if (new File(path).exists()) {
			loadBitmap(false, path, activity.dialogMode, activity.cropOffsetY);
		} else {
			Galdatra.recycleBitmap(activity.backBitmap);
			activity.backBitmap = null;
		}
	}

	final void openPhoneMail(int openMode) {
		setShareImage();
		SharedPreferences mPrefs = activity.getSharedPreferences("phonemailprefs", 0);
		SharedPreferences.Editor ed = mPrefs.edit();
		ed.putInt("mMode", -1);
		ed.commit();
		Intent intentPhoneMail = new Intent();
		intentPhoneMail.setClass(activity, PhoneMail.class);
		intentPhoneMail.putExtra("folder", GaldatraStorage.dataDirA);
		intentPhoneMail.putExtra("create", true);
		intentPhoneMail.putExtra("iscontact", true);
		intentPhoneMail.putExtra("openphonemail", openMode);
		activity.startActivityForResult(intentPhoneMail, 6);
	}

	private void saveThumbnail() {
		int n = activity.currentMode;
		// Re-lays out shortcuts only in mode 2 for an unnamed document, with shortcuts unset, a
		// frame wider than 1 and a layout reported as outdated.
		if (n == 2 && (activity.docName.length() == 0) && this.isDocumentEmpty()
				&& (GaldatraStorage.shortcuts == null)) {
			if (activity.frameWidth > 1) {
				if (GaldatraStorage.isLayoutOutdated(activity.screenHeightUnits)) {
					getContext();
					GaldatraStorage.layoutShortcuts(activity.screenHeightUnits);
				}
			}
		}
	}

	final void updateScale() {
		int saved = activity.sizeIndex;
		if (!activity.fullSize) {
			activity.sizeIndex = 0;
		}
		// When not fullSize, sizeIndex is forced to 0 for these lookups and restored at the end.
		// The caller's value is never kept changed.
		activity.gridWidth = activity.cropOffsetY * Galdatra.pageScales[activity.sizeIndex];
		activity.invGridWidth = 1f / activity.gridWidth;
		activity.gridLeft = activity.cropOffsetY
				* Galdatra.pageLeftOffsets[activity.sizeIndex];
		activity.gridRight = activity.gridLeft + activity.gridWidth;
		float temp0 = activity.gridWidth / 3;
		float temp1 = activity.gridWidth * 0.015f;
		// Guides sit at multiples of a third of the grid, pulled in by 1.5%. For example, gridLeft
		// 0 and gridWidth 300 give temp0 100 and temp1 4.5, so the values truncate to 104, 195,
		// 404 and 495.
		activity.marginPadding[0] = (int) ((activity.gridLeft + temp0) + temp1);
		activity.marginPadding[1] = (int) ((activity.gridLeft + 2 * temp0) - temp1);
		activity.marginPadding[2] = (int) ((activity.gridLeft + 4 * temp0) + temp1);
		activity.marginPadding[3] = (int) ((activity.gridLeft + 5 * temp0) - temp1);
		activity.gridHeight = activity.dialogMode * Galdatra.pageScales[activity.sizeIndex];
		activity.invGridHeight = 1f / activity.gridHeight;
		activity.gridTop = activity.dialogMode
				* Galdatra.pageTopOffsets[activity.sizeIndex];
		activity.gridBottom = activity.gridTop + activity.gridHeight;
		temp0 = activity.gridHeight / 3;
		temp1 = activity.gridHeight * 0.015f;
		activity.borderPadding[0] = (int) ((activity.gridTop + temp0) + temp1);
		activity.borderPadding[1] = (int) ((activity.gridTop + 2 * temp0) - temp1);
		activity.borderPadding[2] = (int) ((activity.gridTop + 4 * temp0) + temp1);
		activity.borderPadding[3] = (int) ((activity.gridTop + 5 * temp0) - temp1);
		activity.sizeIndex = saved;
	}

	final void layoutRects() {
		int width = activity.previewView.getWidth();
		// Half the preview width is used to centre the rects on a quarter of the view. rightRect
		// is the same box shifted by the activity offset on the non-scrolling axis.
		int half = width >> 1;
		int top, left, right, bottom;
		if (activity.landscape) {
			if (activity.leftAligned) {
				left = activity.dialogMode - width;
				right = activity.dialogMode;
				if (horizontal) {
					left -= width;
					right -= width;
				}
			} else {
				left = 0;
				right = width;
			}
			top = activity.cropOffsetY / 4 - half;
			bottom = width + top;
			activity.rightRect = new Rect(left, activity.offsetY + top, right,
					activity.offsetY + bottom);
		} else {
			left = activity.dialogMode / 4 - half;
			right = left + width;
			top = activity.cropOffsetY - width;
			bottom = activity.cropOffsetY;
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
		int size = activity.currentElement.points.size();
		// With no points there is nothing to keep in view, so the scroll angle is simply reset.
		if (size == 0) {
			activity.currentElement.angle = 0f;
		} else {
			pageSpan = activity.landscape ? activity.currentElement.strokeWidth
					: activity.currentElement.opacity;
			float toggle;
			activity.contentOffset = (toggle = pageSpan * activity.currentElement.spacing);
			activity.currentElement.startX = pageSpan * activity.currentElement.tilt;
			int stroke_width;
			if (activity.currentElement.styleIndex <= 0) {
				stroke_width = 0;
			} else {
				// styleIndex is clamped to the last point, so an index at or past size still reads
				// a valid width.
				stroke_width = activity.currentElement.points
						.get(activity.currentElement.styleIndex < size ? activity.currentElement.styleIndex
								: size - 1).width;
			}

			float strtx;
			// If the item's start lies before the scrolled edge, angle scrolls back to it, but
			// never below 0. Otherwise, if its end plus 2 * startX runs past the view size, angle
			// scrolls forward just enough to show it.
			if ((strtx = toggle + stroke_width * activity.currentElement.startX) < activity.currentElement.angle
					+ activity.currentElement.startX) {
				if ((activity.currentElement.angle = strtx
						- activity.currentElement.startX) < 0f) {
					activity.currentElement.angle = 0f;
				}
			} else {
				if ((strtx += 2f * activity.currentElement.startX)
						- activity.currentElement.angle >
						(activity.landscape ? activity.cropOffsetY
								: activity.dialogMode)) {
					activity.currentElement.angle = strtx
							- (activity.landscape ? activity.cropOffsetY
									: activity.dialogMode);
				}
			}
			this.isWithinBounds();
		}
	}

	final float getViewSize() {
		return activity.landscape ? activity.dialogMode : activity.cropOffsetY;
	}

	private void computeOffsets() {
		if (activity.landscape) {
			dragOffsetY = activity.dialogMode * activity.currentElement.tilt;
			lineStartX = activity.leftAligned ? activity.contentOffset
					: activity.dialogMode - activity.contentOffset;
			dragOffsetX = activity.contentOffset - activity.currentElement.angle;
		} else {
			dragOffsetY = activity.cropOffsetY * activity.currentElement.tilt;
			lineStartX = activity.leftAligned ? activity.contentOffset
					: (activity.dialogMode
							- activity.currentElement.opacity
							* activity.currentElement.tilt - activity.contentOffset);
			dragOffsetX = activity.contentOffset;
		}
	}

	private boolean hasPreviousStroke() {
		// styleIndex > 0 is checked first, so get(styleIndex - 1) never receives -1.
		return activity.currentElement.styleIndex > 0
				&& activity.currentElement.points.get(
						activity.currentElement.styleIndex - 1).rotation != 0
				&& activity.selectedFrame == -1;
	}

	final void drawStrokes() {
		this.resetBuffer();
		Path path = new Path();
		int stroke_count = activity.layer.points.size();
		// Sentinels are set so the first non-empty stroke replaces them. If every stroke is empty,
		// they stay at 1e9 and -1e9. Only Y bounds are tracked in landscape, and only X bounds
		// otherwise.
		activity.layer.minY = activity.layer.minX = 1e9f;
		activity.layer.maxY = activity.layer.maxX = -1e9f;
		for (int i0 = 0; i0 < stroke_count; i0++) {
			TextBlockGroup variable = activity.layer.points.get(i0);
			ArrayList list = variable.elements;
			int fcount = list.size();
			if (fcount != 0) {
				path.reset();
				FloatPoint f0 = (FloatPoint) list.get(0);
				float fx = f0.x;
				float fy = f0.y;
				path.moveTo(fx, fy);
				for (int i1 = 1; i1 < fcount; i1++) {
					FloatPoint f1 = (FloatPoint) list.get(i1);
					// Each point is used as a control point, and each curve ends halfway to the
					// next point, which smooths the corners. For example, (0,0),(10,0),(10,10)
					// gives quadTo(0,0,5,0), then quadTo(10,0,10,5), then lineTo(10,10).
					path.quadTo(fx, fy, (f1.x + fx) / 2f, (f1.y + fy) / 2f);
					fx = f1.x;
					fy = f1.y;
				}
				path.lineTo(fx, fy);
				bufferCanvas.drawPath(path, activity.penPaint);
				if (activity.landscape) {
					if ((variable.minY) < activity.layer.minY) {
						activity.layer.minY = variable.minY;
					}
					if ((variable.maxY) > activity.layer.maxY) {
						activity.layer.maxY = variable.maxY;
					}
				} else {
					if ((variable.minX) < activity.layer.minX) {
						activity.layer.minX = variable.minX;
					}
					if ((variable.maxX) > activity.layer.maxX) {
						activity.layer.maxX = variable.maxX;
					}
				}
			}
		}
	}

	// Returns true only when the zoom position was clamped on both axes.
	private boolean clampToBounds() {
		RectF temprect = GaldatraStorage.contentBounds;
		boolean test0, test1;
		// Reaching an edge also zeroes that axis's motion term, so later movement does not keep
		// pushing past the bound.
		if ((test0 = (activity.zoomX <= temprect.left))) {
			activity.zoomX = temprect.left;
			dragDeltaX = 0f;
		} else if ((test0 = (activity.zoomX >= temprect.right))) {
			activity.zoomX = temprect.right;
			dragDeltaX = 0f;
		}
		if ((test1 = (activity.zoomY <= temprect.top))) {
			activity.zoomY = temprect.top;
			downY = 0f;
		} else if ((test1 = (activity.zoomY >= temprect.bottom))) {
			activity.zoomY = temprect.bottom;
			downY = 0f;
		}
		return test0 && test1;
	}

	final void endSelection() {
		int n0 = findItemAt(touchX, touchY);
		// The hit index plus one becomes the target, and stepBy is given its distance from the
		// current styleIndex.
		n0++;
		activity.prevTouchIndex = activity.touchIndex;
		resetPage();
		GaldatraStorage.vibrate();
		strokePath.reset();
		stepBy(n0 - activity.currentElement.styleIndex);
		activity.redrawPending = true;
		// Records the touch coordinate along the scroll axis: Y in landscape, X otherwise.
		anchor = activity.landscape ? touchY : touchX;
	}

	private void drawOverlay() {
		setRectF(activity.pageBounds, activity.zoomX, activity.zoomY
				- activity.cropOffsetY, activity.zoomX + activity.dialogMode,
				activity.zoomY);
	}

	final void resetView() {
		activity.zoomX = -activity.offsetX;
		activity.zoomY = activity.offsetY;
		// The exact float comparison means shortcuts are laid out again only when zoomScale
		// actually changes.
		if (GaldatraStorage.zoomScale != 1f / GaldatraStorage.unusedIntAl) {
			GaldatraStorage.zoomScale = 1f / GaldatraStorage.unusedIntAl;
			getContext();
			GaldatraStorage.layoutShortcuts(activity.screenHeightUnits);
		}
		flingVelocityY = flingVelocityX = 0f;
		invalidate();
	}

	public final boolean isEditing() {
		return activity.currentMode == 2 && isDocumentEmpty();
	}

	public final boolean onKeyDown(int keyCode) {
		boolean test = true;
		// Both flags are rewritten on every key, so a volume flag from an earlier key never
		// lingers.
		activity.volUpKey = (keyCode == KeyEvent.KEYCODE_VOLUME_UP);
		activity.volDownKey = (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN);
		if (activity.volUpKey || activity.volDownKey) {
			if (!activity.suppressKeys) {
				resetPage();
				if (activity.currentMode != 4) {
					activity.keyLocked = false;
					DelayedTask.start(activity.delayHandler, 500L);
				}
			}
		} else if (keyCode == KeyEvent.KEYCODE_BACK && activity.currentMode == 2
				&& activity.selectedItems.size() > 0 && !isDocumentEmpty()
				&& !activity.pendingChanges) {
			pendingIndex = 10;
			activity.pendingName = (String) activity.selectedItems
					.get(activity.selectedItems.size() - 1);
			activity.selectedItems.remove(activity.selectedItems.size() - 1);
			invalidate();
		} else
			test = false;
		return test;
	}

	/**
	 * While busy, no selection timer is scheduled.
	 */
	public final void startTimer() {
		if (!activity.busy) {
			activity.selection.active = true;
			activity.selection.schedule(1000L);
		}
	}
	
}
