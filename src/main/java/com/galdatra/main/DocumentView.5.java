package com.galdatra.main;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.view.Display;
import android.view.View;
import java.io.File;
import java.util.ArrayList;
import java.util.Date;

public final class DocumentView extends View {
	private float dragStartX;
	private float baseScale;
	private float dragStartY;
	float animProgress;
	private float flingStartX;
	private float flingStartY;
	public float offsetX;
	private float lastViewSize;
	private boolean dirty;
	private boolean isScaling;
	private int activePointerId;
	boolean pendingRefresh;
	private int downSlot;
	private long lastEventTime;
	public float offsetY;
	float touchX;
	float touchY;
	Bitmap bufferBitmap;
	private Canvas backCanvas;
	private Canvas bufferCanvas;
	private boolean isDragging;
	private boolean isDoubleTapState;
	private float dragOffsetX;
	private float dragOffsetY;
	private float scaleStartDistance;
	private int downSlotX;
	int hitCount;
	final Galdatra activity;
	private Rect iconBounds = new Rect();
	private RefreshHandler refreshHandler = new RefreshHandler();
	private Context context;
	int pendingIndex;
	private int downSlotY;
	int rangeEnd;
	int rangeStart;
	private int buttonHeight;
	private int pointerCount;
	private int iconSpacing;
	private Path strokePath;
	boolean horizontalLayout;
	private PointF touchPoint;
	int currentFrameIndex;
	private boolean batchMode;
	public AppWebView[] buttons;

	// Applies the value to the selected strokes, or to all strokes when nothing is selected
	private void applyStrokeAttribute(int value) {
		int size = activity.currentStyle.points.size();
		// An empty stroke list leaves the selection and the modified flag untouched.
		if (size != 0) {
			// An inverted range counts as no selection.
			if (rangeStart == -1 || rangeEnd < rangeStart) {
				for (int i = 0; i < size; i++) {
					activity.currentStyle.points.get(i).attribute = value;
				}
			} else {
				for (int i = rangeStart; i <= rangeEnd; i++) {
					activity.currentStyle.points.get(i).attribute = value;
				}
			}
			// The selection is consumed, so the next call affects all strokes unless a new range
			// is set.
			rangeStart = -1;
			rangeEnd = -1;
			activity.modified = true;
			applyMode(activity.mode);
		}
	}

	private void pasteImage(String path) {
		// Copies into a fixed clipboard.jpg. If the copy fails, nothing else changes.
		String clipboardPath = GaldatraStorage.appDir + "clipboard.jpg";
		if (GaldatraStorage.copyFile(path, clipboardPath)) {
			activity.currentStyle.angle = 0.0f;
			activity.currentStyle.styleIndex = 0;
			if (activity.dialogMode == 0) {
				// View not laid out yet: load the image later
				activity.pendingImagePath = clipboardPath;
			} else {
				trimFrames();
				loadBitmap(true, clipboardPath, activity.dialogMode, activity.cropOffsetY);
				activity.selectedIndex = -1;
				redraw(true);
			}
		}
	}

	private boolean isInBounds(float x, float y) {
		if (horizontalLayout) {
			// Both comparisons are inclusive of the edge.
			return x >= activity.dialogMode;
		}
		return y >= activity.cropOffsetY;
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
			success = GaldatraStorage.saveBitmap(activity.outputBitmap, path);
			if (!success) {
				activity.showErrorDialog(R.string.cant_save_jpg);
			}
		}
		Galdatra.recycleBitmap(activity.outputBitmap);
		activity.outputBitmap = null;
		if (success) {
			layoutAndDraw(null, false, 0);
		}
		return success;
	}

	private boolean renderAllFrames(boolean toMemory) {
		baseScale = 0.0f;
		final int frameCount = activity.frames.size();
		// Lays out every frame in batch mode without a canvas. The current frame and its style
		// index are restored afterwards.
		batchMode = true;
		int originalFrame = currentFrameIndex;
		int originalStyle = activity.currentStyle.styleIndex;
		activity.currentStyle.styleIndex = -1;
		for (int i = 0; i < frameCount; i++) {
			currentFrameIndex = i;
			activity.currentStyle = activity.frames.get(i);
			layoutAndDraw(null, false, 0);
		}
		batchMode = false;
		currentFrameIndex = originalFrame;
		activity.currentStyle = activity.frames.get(originalFrame);
		activity.currentStyle.styleIndex = originalStyle;
		float scale = getViewSize();
		float contentLeft = 1.0E9f;
		// Sentinels: when no frame holds strokes or a label, contentBottom and contentRight stay
		// at -1e9, so sizes taken from them go negative and are clamped to 1 below unless a
		// background or fitToBounds makes them larger.
		float contentBottom = -1.0E9f;
		float contentRight = -1.0E9f;
		for (int i = 0; i < frameCount; i++) {
			ElementStyle frame = activity.frames.get(i);
			// Only frames with strokes or a label add to the content extent.
			if (frame.points.size() > 0 || frame.label.length() > 0) {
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
		float panelMargin = activity.getZoomFactor();
		boolean hasBackground = activity.backJpgName.length() > 0 && activity.backgroundImage != null;
		float outputWidth;
		float outputHeight;
		if (activity.landscape) {
			outputWidth = activity.dialogMode * panelMargin;
			outputHeight = contentBottom * panelMargin;
			if (hasBackground) {
				float bgHeight = activity.backgroundImage.getHeight() * panelMargin;
				if (bgHeight > outputHeight) {
					outputHeight = bgHeight;
				}
			}
			if (activity.fitToBounds && outputHeight < activity.cropOffsetY * panelMargin) {
				outputHeight = activity.cropOffsetY * panelMargin;
			}
		} else {
			outputHeight = activity.cropOffsetY * panelMargin;
			if (activity.horizontalLayout) {
				outputWidth = contentRight * panelMargin;
			} else {
				// Vertical portrait measures width from the right edge. For example, view size 800
				// and leftmost bound 0.25 give contentLeft 200 and a width of 600 times the zoom
				// factor.
				outputWidth = (scale - contentLeft) * panelMargin;
			}
			if (hasBackground) {
				float bgWidth = activity.backgroundImage.getWidth() * panelMargin;
				if (bgWidth > outputWidth) {
					outputWidth = bgWidth;
				}
			}
			if (activity.fitToBounds && outputWidth < activity.dialogMode * panelMargin) {
				outputWidth = activity.dialogMode * panelMargin;
			}
		}
		String bgFilePath = "";
		if (activity.backgroundAlpha > 0 && activity.backgroundImage != null) {
			if (activity.backJpgName.length() == 0) {
				bgFilePath = activity.documentPath + "_back.jpg";
			} else {
				bgFilePath = activity.backJpgName;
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
		Galdatra.recycleBitmap(activity.outputBitmap);
		try {
			activity.outputBitmap = Bitmap.createBitmap((int) outputWidth, (int) outputHeight, Bitmap.Config.ARGB_8888);
		} catch (OutOfMemoryError e) {
			if (activity.backgroundImage != null) {
				// Reloads the background at view size so the screen still has one after the failed
				// allocation.
				loadBitmap(false, bgFilePath, activity.dialogMode, activity.cropOffsetY);
			}
			activity.showErrorDialog(R.string.out_of_mem);
			return false;
		}
		Canvas outputCanvas = new Canvas(activity.outputBitmap);
		// A recycled background is dropped so that it is never drawn.
		if (activity.backgroundImage != null && activity.backgroundImage.isRecycled()) {
			activity.backgroundImage = null;
		}
		// Only the RGB bits are tested, so a black background colour of any alpha leaves the
		// output transparent.
		if ((activity.backgroundColor & 0xffffff) != 0) {
			outputCanvas.drawColor(activity.backgroundColor);
		}
		if (activity.backgroundImage != null) {
			float bgOffsetX = 0.0f;
			if (!activity.landscape && !activity.horizontalLayout) {
				// In vertical portrait the background is right-aligned, matching the
				// right-anchored width above.
				bgOffsetX = outputWidth - activity.backgroundImage.getWidth();
			}
			float bgOffsetY = 0.0f;
			outputCanvas.drawBitmap(activity.backgroundImage, bgOffsetX, bgOffsetY, null);
		}
		layoutAndDraw(outputCanvas, false, 0);
		// When toMemory is true the background is left at output size.
		if (!toMemory && activity.backgroundAlpha > 0 && activity.backgroundImage != null) {
			loadBitmap(false, bgFilePath, activity.dialogMode, activity.cropOffsetY);
		}
		return true;
	}

	final int hitTestFrame(float rawX, float rawY) {
		if (GaldatraStorage.shortcuts == null) {
			return -1;
		}
		float viewX = rawX + activity.zoomX;
		float viewY = rawY - (activity.cropOffsetY - activity.zoomY);
		// Scans from the end, so the last matching item in the list wins. Only items with hidden
		// set are tested.
		for (int idx = GaldatraStorage.shortcuts.size() - 1; idx >= 0; idx--) {
			ImageItem shortcut = GaldatraStorage.shortcuts.get(idx);
			if (!shortcut.hidden) {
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
		if (buttons == null) {
			return;
		}
		for (int i = 0, n = buttons.length; i < n; i++) {
			AppWebView btn = buttons[i];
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

	private void restoreState() {
		SharedPreferences prefs = activity.getSharedPreferences("fngpaintprefs", 0);
		String savedFrameFile = prefs.getString("curframefilename", "");
		activity.documentPath = savedFrameFile;
		boolean needsReset;
		if (new File(activity.workFilePath + ".hwo").exists()) {
			// A return of -1 counts as a loaded document; any other result leads to resetView.
			if (loadDocument(activity.workFilePath) == -1) {
				activity.documentPath = savedFrameFile;
				needsReset = false;
			} else {
				needsReset = true;
			}
		} else if (activity.documentPath.length() != 0 && loadDocument(activity.documentPath) == -1) {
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
					activity.frames.get(i).styleIndex = position;
				}
			}
			currentFrameIndex = prefs.getInt("mCurFrameIndex", 0);
			needsReset = false;
		} else {
			pendingIndex = 0;
			invalidate();
			needsReset = true;
		}
		GaldatraStorage.defCharHeightRatio = prefs.getFloat("def_CharHeightRatio", 1.0f);
		GaldatraStorage.defLineHeightRatio = prefs.getFloat("def_lineHeightRatio", GaldatraStorage.defLineHeightRatio);
		GaldatraStorage.dirLeftToRight = prefs.getBoolean("dirleft2right", GaldatraStorage.dirLeftToRight);
		GaldatraStorage.dirHorizontal = prefs.getBoolean("dirhoriz", GaldatraStorage.dirHorizontal);
		GaldatraStorage.defFrameTextColor = prefs.getInt("def_frameTextColor", GaldatraStorage.defFrameTextColor);
		GaldatraStorage.defAlignment = prefs.getInt("def_alignment", GaldatraStorage.defAlignment);
		GaldatraStorage.defOutputSize = prefs.getInt("def_outputSize", GaldatraStorage.defOutputSize);
		GaldatraStorage.minOutputSizeScreen = prefs.getBoolean("def_mMinOutputSizeScreen", GaldatraStorage.minOutputSizeScreen);
		GaldatraStorage.marginSizeRatio = prefs.getFloat("def_marginSizeRatio", GaldatraStorage.marginSizeRatio);
		GaldatraStorage.docBackgroundColor = prefs.getInt("def_docBackgroundColor", -16777216);
		int mode = prefs.getInt("mMode", 2);
		activity.mode = mode;
		// Mode 3 is never restored; it reopens as mode 2.
		if (mode == 3) {
			activity.mode = 2;
		}
		activity.curColor = prefs.getInt("mCurColor", 0);
		activity.textInputColor = prefs.getInt("textinputcolor", -65536);
		int gridColor = prefs.getInt("mGridColor", -2004318072);
		activity.gridColor = gridColor;
		activity.gridPaint.setColor(gridColor);
		activity.cursorColor = prefs.getInt("mCurCursorColor", -65536);
		activity.backJpgName = prefs.getString("mDocJpgFileName", "");
		activity.textInputStrokeWidthRatio = prefs.getFloat("mCurTextInputStrokeWidthRatio", 0.0023255814f);
		activity.modified = prefs.getBoolean("modified", false);
		activity.selectedTextColor = prefs.getInt("mSelectedTextColor", -16776961);
		Galdatra.updateColors(activity);
		activity.agendaHorizontal = prefs.getBoolean("agendaHorizontal", true);
		activity.agendaLeftToRight = prefs.getBoolean("agendaLeft2Right", true);
		GaldatraStorage.timeFormat23 = prefs.getBoolean("timeFormat23", false);
		GaldatraStorage.dateFormat = prefs.getInt("dateFormat", 0);
		GaldatraStorage.lengthFormatMetric = prefs.getBoolean("lengthFormatMetric", false);
		activity.input2Panels = prefs.getBoolean("mInput2Panels", true);
		activity.inputPanelsFormat = prefs.getInt("mInputPanelsFormat", 1);
		GaldatraStorage.sourceGpsSatellite = prefs.getBoolean("sourceGPSsat", true);
		GaldatraStorage.sourceGpsNetwork = prefs.getBoolean("sourceGPSnet", true);
		activity.locked = prefs.getBoolean("locked", false);
		Date now = new Date();
		Date lastSave = new Date(prefs.getLong("lastSaveMsec", now.getTime()));
		// The agenda date is only restored when the last save was today
		activity.agendaDate = activity.mode == 4 && lastSave.getYear() == now.getYear()
				&& lastSave.getMonth() == now.getMonth() && lastSave.getDate() == now.getDate()
				? new Date(prefs.getLong("dtAgendaMsec", now.getTime())) : now;
		GaldatraStorage.defaultEmailSubject = prefs.getString("defaultEmailSubject", "");
		if (GaldatraStorage.defaultEmailSubject.length() == 0) {
			GaldatraStorage.defaultEmailSubject = activity.getText(R.string.see_attached_pic).toString();
		}
		activity.landscapeId = prefs.getInt("landscapeid", -1);
		Display display = activity.getWindow().getWindowManager().getDefaultDisplay();
		// The default offsets are half the display size, using integer division.
		activity.zoomX = prefs.getFloat("desktopOffsetX", -display.getWidth() / 2);
		activity.zoomY = prefs.getFloat("desktopOffsetY", display.getHeight() / 2);
		// The default is true for any language other than English.
		activity.eulaAccepted = prefs.getBoolean("eulaAccepted",
				!activity.resources.getConfiguration().locale.getLanguage().equals("en"));
		if (needsReset) {
			resetView();
		}
		Galdatra.applyLoadedSettings(activity);
		// Help directories are deleted on every restore while this flag reads true, which is the
		// default.
		if (prefs.getBoolean("clearhelp2-2", true)) {
			GaldatraStorage.deleteDirectory(GaldatraStorage.helpDir);
			String helpPrefix = GaldatraStorage.appDir + "+help_";
			for (int i = 0, n = GaldatraStorage.helpLanguages.length; i < n; i++) {
				GaldatraStorage.deleteDirectory(helpPrefix + GaldatraStorage.helpLanguages[i] + "/");
			}
		}
	}

	private void openFile(String filePath) {
		final ArrayList<String> phones = new ArrayList<String>();
		final ArrayList<String> emails = new ArrayList<String>();
		GaldatraStorage.readContactInfo(filePath, phones, emails, new ArrayList<String>());
		final boolean hasPhone = phones.size() > 0;
		final boolean hasEmail = emails.size() > 0;
		// Files without a phone number or email go straight to item selection.
		if (hasPhone || hasEmail) {
			activity.lastFilePath = filePath;
			Galdatra.onSelectionChanged(activity, hasPhone, hasEmail);
			invalidate();
		} else {
			selectItem(7, -1, filePath);
		}
	}

	private void deleteRange(boolean copyToClipboard) {
		if (rangeStart == -1) {
			return;
		}
		// A preceding stroke with rotation 0 joins the range, so it is removed and, when copying,
		// copied too.
		if (rangeStart > 0 && activity.currentStyle.points.get(rangeStart - 1).rotation == 0.0f) {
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
			activity.currentStyle.points.remove(rangeStart);
		}
		// The cursor is left where the removed range started.
		activity.currentStyle.styleIndex = rangeStart;
		rangeStart = -1;
		rangeEnd = -1;
		activity.modified = true;
		if (copyToClipboard) {
			layoutAndDraw(null, false, 0);
			layoutAndDraw(null, true, -1);
		}
	}

	private int findFrameAt(float touchX, float touchY) {
		float rotation = activity.currentStyle.angle;
		float viewSize = getViewSize();
		if (activity.landscape) {
			touchY += rotation;
		} else if (activity.horizontalLayout) {
			touchX += rotation;
		} else {
			// Vertical portrait content is anchored to the right, so the point is shifted by the
			// width beyond dialogMode.
			touchX = touchX - rotation + (viewSize - activity.dialogMode);
		}
		// Frame bounds are fractions of the view size, so the point is scaled the same way.
		touchX /= viewSize;
		touchY /= viewSize;
		float currentSize = 1.0E9f;
		int bestIndex = -1;
		// The current frame wins whenever it contains the point, even if a smaller frame also
		// does.
		if (activity.currentStyle.layerIndex == -1
				&& activity.currentStyle.bounds != null && activity.currentStyle.bounds.contains(touchX, touchY)) {
			return currentFrameIndex;
		}
		// Otherwise pick the smallest frame containing the point
		for (int i = 0, n = activity.frames.size(); i < n; i++) {
			final ElementStyle style = activity.frames.get(i);
			if (style.layerIndex != -1) {
				continue;
			}
			if (style.bounds != null && style.bounds.contains(touchX, touchY)) {
				float area = style.bounds.width() * style.bounds.height();
				// Strict comparison keeps the first of equally sized frames.
				if (area < currentSize) {
					currentSize = area;
					bestIndex = i;
				}
			}
		}
		return bestIndex;
	}

	final void clearBackground() {
		if (activity.documentPath.length() > 0
				&& new File(activity.documentPath + "_back.jpg").exists()) {
			if (activity.frames.size() == 1
					&& activity.currentStyle.points.size() == 0) {
				activity.documentPath = "";
				activity.modified = true;
			}
		}
	}

	private void loadFromPath(String locationPath) {
		// docType 4 always builds its path from locationPath.
		if (activity.documentPath.length() != 0 && locationPath.length() <= 0 && activity.docType != 4) {
			// The layout suffix is the last two characters of documentPath, so the path must be at
			// least that long.
			int extensionStart = activity.documentPath.length() - 2;
			String currentSuffix = activity.documentPath.substring(extensionStart, extensionStart + 2);
			String expectedSuffix = GaldatraStorage.suffixFor(activity.landscape, activity.horizontalLayout);
			if (currentSuffix.equals(expectedSuffix)) {
				activity.frameKey = activity.documentPath;
			} else {
				// A path whose suffix no longer matches the layout is renamed, and its shortcut
				// and background name follow it.
				activity.frameKey = activity.documentPath.substring(0, extensionStart) + expectedSuffix;
				GaldatraStorage.renameShortcut(getContext(), activity.documentPath, activity.frameKey);
				activity.documentPath = activity.frameKey;
				activity.backJpgName = activity.frameKey + "_back.jpg";
			}
		} else {
			activity.frameKey = GaldatraStorage.buildLocationFilePath(locationPath, activity.landscape, activity.horizontalLayout);
			// An empty location path aborts without scheduling a load.
			if (activity.frameKey.length() == 0) {
				return;
			}
		}
		pendingIndex = 1;
		invalidate();
	}

	private void copyRange(boolean showFeedback) {
		if (!hasSelection()) {
			return;
		}
		int count = rangeEnd - rangeStart + 1;
		// The clipboard is replaced, not appended to.
		activity.clipboardStrokes.clear();
		for (int i = 0; i < count; i++) {
			activity.clipboardStrokes.add(new Stroke(activity.currentStyle.points.get(rangeStart + i)));
		}
		if (showFeedback) {
			GaldatraStorage.showPictureToast(R.drawable.icon_check_transp, getContext());
		}
	}

	private static boolean isValidFrame(int index) {
		// shortcuts must be non-null here.
		return index >= 0 && index < GaldatraStorage.shortcuts.size();
	}

	private int findCursorIndex(float x, float y) {
		float angle = activity.currentStyle.angle;
		float viewSize = getViewSize();
		if (activity.landscape) {
			y += angle;
		} else if (activity.horizontalLayout) {
			x += angle;
		} else {
			x = x - angle + (viewSize - activity.dialogMode);
		}
		// findItemAt runs with the angle at zero and the point relative to the frame's top-left
		// corner in pixels. The angle is put back afterwards.
		activity.currentStyle.angle = 0.0f;
		RectF bounds = activity.currentStyle.bounds;
		int result = findItemAt(x - bounds.left * viewSize, y - viewSize * bounds.top);
		activity.currentStyle.angle = angle;
		return result;
	}

	final void trimFrames() {
		int frameCount = activity.frames.size();
		for (int i = 0; i < frameCount; i++) {
			ElementStyle frame = activity.frames.get(i);
			RectF bounds = frame.bounds;
			if (frame.fillMode == 0) {
				continue;
			}
			// Frames that nearly cover the page along the layout direction lose their fill
			if (activity.landscape) {
				if (bounds.left < 0.03 && bounds.top < 0.03 && bounds.right > 0.97)
					frame.fillMode = 0;
			} else if (activity.horizontalLayout) {
				if (bounds.left < 0.03 && bounds.top < 0.03 && bounds.bottom > 0.97)
					frame.fillMode = 0;
			} else {
				if (bounds.top < 0.03 && bounds.right > 0.97 && bounds.bottom > 0.97)
					frame.fillMode = 0;
			}
		}
	}

	private void scrollToFrame(int targetSlot) {
		activity.pendingRefresh = true;
		activity.switchPending = false;
		activity.switchDone = false;
		animProgress = targetSlot;
		// The switch waits 500 ms on the activity's handler. Until then animProgress holds the
		// target slot.
		DelayedTask.schedule(activity.delayedHandler, 500L);
	}

	private void finishSwitch(boolean preserveDirtyState) {
		activity.pendingRefresh = false;
		isScaling = false;
		// The slot is truncated from animProgress. The rotation angle carries over from the
		// previous frame.
		currentFrameIndex = (int) animProgress;
		float savedAngle = activity.currentStyle.angle;
		activity.currentStyle = activity.frames.get(currentFrameIndex);
		activity.currentStyle.angle = savedAngle;
		computeOffsets();
		// rendering is set only while finishEditing runs.
		activity.rendering = true;
		finishEditing();
		activity.rendering = false;
		renderCache();
		// Set last, after renderCache, so the caller decides the final dirty state.
		dirty = preserveDirtyState;
		invalidate();
	}
}
