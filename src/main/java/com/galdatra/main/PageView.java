package com.galdatra.main;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Region;
import android.provider.Browser;
import android.view.View;
import java.io.File;
import java.util.ArrayList;

public final class PageView extends View {

	private float flingStartX;
	private float dragX;
	private float captionSize;
	private float flingDecelX;
	private float dragStartX;
	private float offsetX;
	public float scale;
	private boolean adjusting;
	private int scrollOffset;
	float touchX;
	float touchY;
	Bitmap backBitmap;
	private boolean isDirty;
	private float dragOffsetY;
	private float lineStartX;
	private float dragOffsetX;
	final Galdatra activity;
	private RectF tempRectF = new RectF();
	private Rect clipBounds = new Rect();
	private Rect bounds = new Rect();
	private Rect iconBounds = new Rect();
	private Context context;
	int pendingIndex;
	private int activeSlot;
	int rangeEnd;
	int rangeStart;
	private int downSlot;
	boolean horizontal;
	private int cellSize;
	private PointF touchPoint;
	boolean backPressed;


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
		if (activity.shortcutList.size() == 0) {
			activity.toast(R.string.no_bookmark_icons);
		} else {
			activity.refreshDialog(28);
		}
		invalidate();
	}

	final boolean selectNextFolder() {
		invalidate();
		boolean direction;
		// Landscape compares x and portrait compares y against the touch point. True means step
		// backwards through the sorted entries.
		if (activity.landscape)
			direction = (touchX <= touchPoint.x) ? false : true;
		else
			direction = (touchY >= touchPoint.y) ? false : true;

		String parentDir = GaldatraStorage
				.parentDir(activity.currentPath);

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

		String targetName = GaldatraStorage.fileName(activity.currentPath);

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
			if (!GaldatraStorage.sortShortcutIndices(configPath, sortOrder)) {
				for (int i = 0 ; i < length; i++)
					sortOrder[i] = i;
			}

			length = sortOrder.length;

			int step = 1;
			if (direction)
				step = -1;

			// inside the agenda folder the browsing direction is reversed
			if (activity.currentPath.length() > GaldatraStorage.agendaDir
					.length()
					&& GaldatraStorage.isSameText(activity.currentPath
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
						activity.selectPage(result);
						resetDocument();
					}
					return true;
				}
			}
		}

		return false;
	}

	private void createItems() {
		activity.pendingStroke = new Stroke(activity.style.colorIndex);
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
		if (activity.landscape) {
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
						!activity.rightToLeft ? bitmap.getWidth()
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
	private static String formatTimeRange(boolean formatted, String timeStr) {
		String displayTime;
		int startPure = 0;
		int endPure = 0;
		String startSep = timeStr.substring(0, 2);
		String endSep = timeStr.substring(6, 8);

		try {
			startPure = Integer.parseInt(startSep);
			endPure = Integer.parseInt(endSep);
		} catch (NumberFormatException e) {
			startPure = 0;
		}

		String startMin = timeStr.substring(3, 5);
		String endMin = timeStr.substring(9, 11);

		// 24-hour mode shows the hour text as given when formatted, and the parsed number
		// otherwise ("9:30 - 17:45").
		if (GaldatraStorage.use24Hour) { 
			displayTime = formatted ? startSep + ":" + startMin + " - "
					+ endSep + ":" + endMin : startPure + ":"
					+ startMin + " - " + endPure + ":" + endMin;
			return displayTime;
		}

		String startAP, endAP;
		if (startPure < 12)
			startAP = "am";
		else
			startAP = "pm";

		// 0 becomes 12 am, 12 stays 12 pm, 13-23 lose 12. "09:30-17:45" unformatted gives "9:30 am
		// - 5:45 pm".
		if (startPure < 13) {
			if (startPure == 0)
				startPure = 12;
		} else
			startPure = startPure - 12;

		if (endPure < 12)
			endAP = "am";
		else
			endAP = "pm";
		if (endPure < 13) {
			if (endPure == 0)
				endPure = 12;
		} else
			endPure = endPure - 12;

		if (formatted) {
			startSep = GaldatraStorage.padToTwoDigits("" + startPure);
			endSep = GaldatraStorage.padToTwoDigits("" + endPure);
			displayTime = startSep + ":" + startMin + " " + startAP + " - "
					+ endSep + ":" + endMin + " " + endAP;
		} else {
			displayTime = startPure + ":" + startMin + " " + startAP + " - "
					+ endPure + ":" + endMin + " " + endAP;
		}
		return displayTime;
	}

	/**
	 * Grows the stroke extents. Landscape keeps min x in width and max x in height, portrait keeps
	 * min y in scaleY, and max y always goes to offsetX.
	 */
	private void addTouchPoint(float x, float y) {
		activity.activeStroke.points.add(new FloatPoint(x, y));
		if (activity.landscape) {
			if (x < activity.activeStroke.width)
				activity.activeStroke.width = x;
			if (x > activity.activeStroke.height)
				activity.activeStroke.height = x;
		} else {
			if (y < activity.activeStroke.scaleY)
				activity.activeStroke.scaleY = y;
		}
		if (y > activity.activeStroke.offsetX)
			activity.activeStroke.offsetX = y;
	}

	private void setTouchState(float startX, float offsetX, float lastY) {
		// Clamps x below dialogMode and the offset below cropOffsetY, the drawing-area sizes set
		// in computeLayout.
		this.lineStartX = startX > activity.dialogMode ? activity.dialogMode - 1 : startX; 

		this.dragOffsetX = offsetX > activity.cropOffsetY ? activity.cropOffsetY - 1 : offsetX;

		this.dragOffsetY = lastY;
	}

	private void positionItem(float offsetXVal, float offsetYVal, Stroke frame, float flingDecel) {
		RectF bounds = frame.bounds;

		frame.offsetX = offsetXVal;
		bounds.left = offsetXVal;
		frame.offsetY = offsetYVal;
		bounds.top = offsetYVal;
		bounds.bottom = (frame.lastY = activity.style.startX + offsetYVal);
		bounds.right = (frame.lastX = offsetXVal + flingDecel
				+ flingStartX);
	}

	/**
	 * The aggressive factors are the inverses of the default step: 1/0.98 = 1.0204082 and 1/0.95 =
	 * 1.0526316. A caller-given verticalScale is used only when uniform.
	 */
	private void zoomItems(float verticalScale, boolean uniform, boolean aggressive) {
		float heightScale;
		if (uniform && verticalScale != 0)
			heightScale = 0.95f;
		else if (aggressive) {
			verticalScale = 1.0204082f;
			heightScale = 1.0526316f;
		} else {
			verticalScale = 0.98f;
			heightScale = 0.95f;
		}

		activity.pagesChanged = true;
		// A range scales each item in it, but a range covering every item falls through to scaling
		// the whole style. rangeEnd is clamped to the last item.
		if (rangeStart != -1 && rangeEnd >= rangeStart
				&& (rangeStart != 0 || rangeEnd != activity.style.points.size() - 1)) {
			if (rangeEnd >= activity.style.points.size())
				rangeEnd = activity.style.points.size() - 1;

			Stroke frame;
			for (int i = rangeStart; i <= rangeEnd; i++) {
				frame = activity.style.points.get(i);

				if (uniform) {
					frame.scaleX *= verticalScale;
					frame.scaleY *= verticalScale;
				} else {
					frame.scaleY *= heightScale;
				}
			}
		} else if (uniform) {
			// Whole-style zoom is skipped when the scaled width would reach screenWidthUnits.
			if ((activity.style.tilt * activity.dialogMode) * verticalScale < activity.screenWidthUnits) {
				if (activity.transformMode == 0)
					activity.style.tilt *= verticalScale;
				else
					activity.style.scale *= verticalScale;
				activity.style.fontSize *= verticalScale;
			}
		} else {
			activity.style.fontSize *= heightScale;
		}
		layoutAndDraw(null, true, 0);
	}

	private void computeLayout(int width, int height) {
		float gridStepW, gridStepH;
		// Horizontal puts the toolbar, width / toolbarDivisor, beside the drawing area; otherwise
		// it goes below. The grid has six cells either way.
		if (horizontal) {
			activity.offsetY = width / GaldatraStorage.toolbarDivisor;
			activity.cropOffsetY = height;
			activity.dialogMode = width - activity.offsetY;
			gridStepW = activity.frameHeight / 6f;
			gridStepH = height / 6f;

			activity.unitWidth = gridStepH;
		} else { 
			activity.offsetY = height / GaldatraStorage.toolbarDivisor;
			activity.cropOffsetY = height - activity.offsetY;
			activity.dialogMode = width;
			gridStepW = activity.frameWidth / 6f;
			gridStepH = width / 6f;

			activity.unitWidth = gridStepH;
		}

		activity.gapSize = activity.unitWidth / 4f;

		updateScale();

		int rowCellH = activity.offsetY - 2;
		if (!GaldatraStorage.showExtraShortcuts)
			GaldatraStorage.iconResIds[17] = R.drawable.icon_watch;  
		activity.iconBitmaps = new Bitmap[GaldatraStorage.iconResIds.length]; 

		int count = activity.iconBitmaps.length;

		for (int i = 0 ; i < count; i++) {
			activity.iconBitmaps[i] = BitmapFactory.decodeResource(
					activity.appResources, GaldatraStorage.iconResIds[i]); 
		}

		// Icons are the toolbar height minus 2, capped at 78% of a grid cell. offsetY 60 with a 70
		// px cell gives min(58, 54) = 54.
		cellSize = rowCellH;
		int maxCellH = (int) (gridStepW * 0.78f);
		if (cellSize > maxCellH)
			cellSize = maxCellH; 

		GaldatraStorage.iconPixelSize = GaldatraStorage
				.computeIconPixelSize(activity.getWindowManager());

		// Only the first icon's height is checked, so all icons are assumed to share one size.
		if (cellSize != activity.iconBitmaps[0].getHeight()) {
			count = activity.iconBitmaps.length;

			for (int i = 0 ; i < count; i++) {
				activity.iconBitmaps[i] = Bitmap.createScaledBitmap(
						activity.iconBitmaps[i], cellSize, cellSize, true);
			}
		}

		activity.screenWidthUnits = activity.cropOffsetY >> 1;
		activity.screenHeightUnits = activity.dialogMode >> 1;
		int currentOrientation = horizontal ? 1 : 0;
		// Zoom is recentred only when the orientation changes, so other relayouts keep the current
		// zoom.
		if (currentOrientation != activity.lastOrientation) {
			activity.zoomX = -activity.screenHeightUnits;
			activity.zoomY = activity.screenWidthUnits;
			activity.lastOrientation = currentOrientation;
		}

		// 0.011764706 is 1/85, a scrollbar strip of at most 8 px. dialogMode 480 gives 480 - 5.65
		// = 474.35.
		activity.scaleX = activity.dialogMode
				- Math.min(8f, activity.dialogMode * 0.011764706f);
		activity.scaleY = activity.dialogMode - 1;

		float spacing = (gridStepW - cellSize) / 2f;
		int offsetXVal = (activity.offsetY - cellSize) >> 1;
		int offsetYVal = (activity.offsetY - cellSize) >> 1;
		int i;
		if (horizontal) {
			activity.tabLeft = activity.frameWidth - activity.offsetY;
			activity.tabRight = 0;

			for (i = 0 ; i < 6; i++) {
				activity.columnOffsets[i] = offsetXVal;
				activity.rowOffsets[i] = (int) (i * gridStepW + spacing);
			}

			captionSize = 0.7f;
			gridStepH = activity.cropOffsetY;
		} else {
			activity.tabLeft = 0;
			activity.tabRight = activity.frameHeight - activity.offsetY;

			for (i = 0 ; i < 6; i++) {
				activity.columnOffsets[i] = (int) (i * gridStepW + spacing);
				activity.rowOffsets[i] = offsetYVal;
			}

			captionSize = 0.6f;
			gridStepH = activity.dialogMode;
		}

		scrollOffset = (int) (activity.cropOffsetY / 16f);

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

		GaldatraStorage.setScreenSize(horizontal, activity.dialogMode,
				activity.cropOffsetY, activity.offsetY);

		boolean forceRelayout = isDocumentEmpty();
		if (forceRelayout)
			activity.style.bounds = Galdatra.getPrintingBounds();

		if (activity.needsRelayout)
			activity.executePendingLayout();
	}

	private void selectItem(int slot, int page, String itemKey) {
		// True only for an open file with no strokes and exactly one frame.
		GaldatraStorage.singleEmptyPage = (activity.openPath.length() != 0
				&& activity.style.points.size() == 0 && activity.frames.size() == 1);

		setShareImage();
		activity.selectedSlot = page;
		activity.selectedName = itemKey;
		this.pendingIndex = slot;
		invalidate();
	}

	private void switchMode(int slot, boolean alreadySelected) { 
		if (slot == 0 || slot == 1) {
			layoutAndDraw(null, true, 0);
		} else {
			if (slot == 4) {
				backPressed = true;
			} else if (slot == 2) {
				resetFrame();
			}
			
			// The angle is saved before the first refreshState, which runs with transformMode 1.
			// With alreadySelected the saved angle is put back before the real mode is set.
			activity.savedAngle = activity.style.angle; 
			activity.transformMode = 1;

			refreshState(false, false);

			if (alreadySelected) {
				activity.style.angle = activity.savedAngle;
			}
			activity.transformMode = slot;

			// Only slot 2 refreshes without forcing an update.
			boolean forceUpdate = slot != 2 ? true : false;

			refreshState(true, forceUpdate);

			saveThumbnail();
		}
	}

	private void drawScrollbar(Canvas canvas, float trackLength,
			float viewLength) {

		// Drawn only when the content is longer than the view. Track 2000 and view 500 give a 125
		// thumb, and angle 750 puts it at 750 * 375 / 1500 = 187.5.
		if (trackLength > viewLength) {
			float currentOffset = activity.style.angle;

			float thumbBarThickness;

			float thumbLength = viewLength * (viewLength / trackLength);

			float thumbStart = currentOffset * (viewLength - thumbLength)
					/ (trackLength - viewLength);

			Path scrollbarPath = new Path();

			if (activity.landscape) {
				float scrollbarStart = 1;
				float scrollbarEnd = activity.dialogMode * 0.011764706f;

				if (activity.rightToLeft) {
					scrollbarStart = activity.scaleX;
					scrollbarEnd = activity.scaleY;
				}

				thumbBarThickness = scrollbarEnd - scrollbarStart;

				activity.strokePaint.setStrokeWidth(thumbBarThickness);

				float scrollbarMid = (scrollbarStart + scrollbarEnd) / 2f;

				scrollbarPath.moveTo(scrollbarMid, thumbStart);
				scrollbarPath.lineTo(scrollbarMid, thumbStart + thumbLength);
			} else {
				float scrollbarStart = activity.cropOffsetY - 1;
				float scrollbarEnd = activity.cropOffsetY
						- activity.cropOffsetY * 0.011764706f;

				thumbBarThickness = scrollbarStart - scrollbarEnd;

				activity.strokePaint.setStrokeWidth(thumbBarThickness);

				// Left-to-right portrait mirrors the thumb, so offset 0 sits at the right end.
				if (!activity.rightToLeft)
					thumbStart = viewLength - (thumbStart + thumbLength);

				float midY = (scrollbarStart + scrollbarEnd) / 2f;

				scrollbarPath.moveTo(thumbStart, midY);
				scrollbarPath.lineTo(thumbStart + thumbLength, midY);
			}

			canvas.drawPath(scrollbarPath, activity.strokePaint);
		}
	}

	private void drawRow(Canvas canvas, ClipFrame frame, Paint paint, int columnWidth,
			boolean skipGridCells) {

		Rect srcRect = frame.srcRect;
		if (skipGridCells)
			canvas.clipRect(0, 0, activity.dialogMode,
					activity.cropOffsetY, Region.Op.REPLACE);
		else
			canvas.clipRect(srcRect, Region.Op.REPLACE);

		paint.setStyle(Paint.Style.FILL);
		paint.setColor(GaldatraStorage.backgroundColor);
		canvas.drawRect(srcRect, paint);

		if (skipGridCells)
			canvas.clipRect(0, 0, activity.dialogMode,
					activity.cropOffsetY, Region.Op.REPLACE);
		else
			canvas.clipRect(frame.srcRect, Region.Op.REPLACE);

		canvas.drawBitmap(frame.bitmap, frame.dstRect.left, frame.dstRect.top,
				null);

		// Set when the bitmap runs past the screen bottom. It holds the bitmap row where the next
		// overflow column starts.
		int firstColumnWidth = -1;
		if (frame.dstRect.bottom > activity.cropOffsetY)
			firstColumnWidth = activity.cropOffsetY
					- frame.dstRect.top;

		paint.setStyle(Paint.Style.STROKE);

		int borderColor = frame.active ? (skipGridCells ? 0xFF00FFFF : 0xFF000066)
				: (skipGridCells ? 0xFF00FF00 : 0xFFAAAAAA);
		paint.setColor(borderColor);

		int maxY = srcRect.bottom;

		if (skipGridCells && frame.dstRect.height() > srcRect.height()) {
			copyRect(frame.dstRect);
			if (clipBounds.bottom > activity.cropOffsetY)
				clipBounds.bottom = activity.cropOffsetY + 10;
			canvas.drawRect(clipBounds, paint);
			maxY = Math.max(srcRect.bottom, frame.dstRect.bottom);
		} else {
			copyRect(srcRect);
			// Bottoms past the screen move 10 px below it, so no bottom border line is visible
			// there.
			if (clipBounds.bottom > activity.cropOffsetY)
				clipBounds.bottom = activity.cropOffsetY + 10;
			canvas.drawRect(clipBounds, paint);
		}

		int iconHeight = frame.bitmap.getHeight();

		int iconResId = 0;

		// the part below the screen is drawn as further columns to the right
		while (maxY > activity.cropOffsetY) {
			int nextColumnX = (iconResId + 1) * columnWidth;
			paint.setStyle(Paint.Style.FILL);
			paint.setColor(GaldatraStorage.backgroundColor);
			setRect(iconResId * columnWidth + srcRect.right, scrollOffset, srcRect.right
					+ nextColumnX, scrollOffset + (maxY - activity.cropOffsetY));

			if (clipBounds.bottom > activity.cropOffsetY)
				clipBounds.bottom = activity.cropOffsetY + 10;

			canvas.clipRect(clipBounds, Region.Op.REPLACE);

			canvas.drawRect(clipBounds.left, clipBounds.top, clipBounds.right,
					clipBounds.bottom - 1, paint);

			if (firstColumnWidth != -1) {
				assignRect(bounds, 0, firstColumnWidth, frame.bitmap.getWidth(),
						iconHeight);
				assignRect(iconBounds, frame.dstRect.left + nextColumnX,
						scrollOffset, frame.dstRect.left + nextColumnX + columnWidth,
						scrollOffset + (iconHeight - firstColumnWidth));

				canvas.drawBitmap(frame.bitmap, bounds, iconBounds, null);

				firstColumnWidth += activity.cropOffsetY - scrollOffset;
				if (firstColumnWidth > iconHeight)
					firstColumnWidth = -1;
			}

			paint.setStyle(Paint.Style.STROKE);
			paint.setColor(borderColor);

			canvas.drawLine(clipBounds.left, clipBounds.top, clipBounds.left,
					clipBounds.bottom, paint);

			canvas.drawLine(clipBounds.right - 1, clipBounds.top,
					clipBounds.right - 1, clipBounds.bottom, paint);

			// A bottom border is drawn only for a column that ends on screen.
			if (clipBounds.bottom < activity.cropOffsetY)
				canvas.drawLine(clipBounds.left, clipBounds.bottom - 1,
						clipBounds.right - 1, clipBounds.bottom - 1, paint);

			maxY -= activity.cropOffsetY - scrollOffset;
			iconResId++;
		}
	}

}
