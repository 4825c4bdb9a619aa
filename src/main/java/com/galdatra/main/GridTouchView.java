/*
 * Draws a scrollable grid of item thumbnails with a six-slot toolbar (along the bottom in
 * portrait, down the right side in landscape) and a breadcrumb strip of parent folders, and turns
 * touches into taps, selection, drag and drop, flings, pinch changes of column count and toolbar
 * paging. All state lives in the shared grid object. Touch handlers mostly record an action code
 * in grid.pendingAction. While that code is above 0, onDraw draws a clock and schedules
 * actionHandler, which calls onDelayedAction to do the file work (copy, cut, paste, delete,
 * export, reload). Long presses use the same handler with a 500 ms delay set on ACTION_DOWN.
 * onSizeChanged must run before drawing, because it sets the sizes, the toolbar bitmap and
 * cellRects that onDraw and the touch code read.
 */
package com.galdatra.main;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Region;
import android.net.Uri;
import android.os.Environment;
import android.util.FloatMath;
import android.view.MotionEvent;
import android.view.View;

import java.io.File;
import java.util.ArrayList;

final class GridTouchView extends View {

	/**
	 * Holds every piece of state this view reads and writes; apart from flingHandler the view
	 * keeps nothing of its own.
	 */
	final Grid2 grid;

	/**
	 * Posts the next fling step; fling reschedules itself through it for as long as clampScroll
	 * returns true.
	 */
	private ScheduleHandler flingHandler = new ScheduleHandler();

	GridTouchView(Grid2 grid, Context context) {
		super(context);
		this.grid = grid;
	}

	private int columnForX(float x) {
		// The result is the strip's starting column plus the column under x. With left 0, width
		// 600, previewCount 3 and previewOffset 0, x = 450 gives 2. The int cast truncates toward zero.
		return grid.previewOffset + (int) ((x - grid.stripRect.left) * grid.previewCount / grid.stripRect.width());
	}

	/**
	 * Deletes each checked item except, at top level, items whose names pass Grid2.isPhoneNumber.
	 * checkedFlags is indexed by display position and the name by itemOrder[i]. pendingAction
	 * becomes 4 only if at least one deletion ran, so a reload follows only then. setMode(-1,
	 * true) leaves selection mode either way.
	 */
	final void deleteSelected() {
		grid.pendingAction = 0;
		for (int i = 0; i < grid.itemCount; i++) {
			if (grid.checkedFlags[i]) {
				if (!grid.isTopLevel || !Grid2.isPhoneNumber(grid.itemNames[grid.itemOrder[i]])) {
					GaldatraStorage.deleteRecursive(grid.currentFolder + "/" + grid.itemNames[grid.itemOrder[i]]);
					grid.pendingAction = 4;
				}
			}
		}
		grid.setMode(-1, true);
		invalidate();
	}

	/**
	 * Takes the raw item index (an itemOrder value), because itemRects is indexed that way. dragX
	 * anchors the sideways motion that ACTION_MOVE adds to dragRect.
	 */
	private void startDrag(float x, int index) {
		grid.dragX = x;
		grid.dragging = true;
		// The copied rect is shifted into screen coordinates. touchedIndex is cleared so the
		// pending long press cannot also fire.
		grid.dragRect = new RectF(grid.itemRects[index]);
		grid.dragRect.top -= grid.scrollY;
		grid.dragRect.bottom -= grid.scrollY;
		grid.touchedIndex = -1;
	}

	/** Runs the action that was scheduled by a long press or by a strip button. */
	static void onDelayedAction(GridTouchView view) {
		// done records whether the clipboard copy or move succeeded; only the cut and copy branch
		// reads it.
		boolean done = false;
		// -1 is set by ACTION_DOWN on toolbar slot 0 of page 0. If onTouchUp has not cleared it
		// when the 500 ms timer fires, the long press finishes with the selected item's raw index,
		// or with -2 when nothing is selected.
		if (view.grid.pendingAction == -1) {
			view.grid.pendingAction = 0;
			GaldatraStorage.vibrate();
			view.grid.resultIndex = view.grid.selectedIndex >= 0 ? view.grid.itemOrder[view.grid.selectedIndex] : -2;
			view.grid.finishWithResult(true);
			return;
		}
		// A long press on an item. touchedIndex was set on ACTION_DOWN and is cleared by moving
		// past touchSlop or by a pinch. The press counts only if the finger is still over the same
		// display position at lastX and lastY. The item is then selected and dragged using its raw
		// index.
		if (view.grid.pendingAction == 0 && view.grid.touchedIndex >= 0) {
			int pressed = view.grid.touchedIndex;
			view.grid.touchedIndex = -1;
			if (pressed == view.grid.findItemAt(view.grid.lastX, view.grid.lastY)) {
				view.grid.gestureConsumed = true;
				view.grid.selectedIndex = pressed;
				GaldatraStorage.vibrate();
				view.grid.scrollToSelected();
				Grid2.gridView.startDrag(view.grid.lastX, view.grid.itemOrder[view.grid.selectedIndex]);
				Grid2.gridView.invalidate();
				return;
			}
		} else if (view.grid.pendingAction == 16) {
			view.grid.loadFolder();
			view.grid.reloadFolder();
		} else if (view.grid.pendingAction == 4) {
			view.grid.reloadFolder();
		} else if (view.grid.pendingAction == 1) {
			view.grid.saveOrder();
			view.grid.layoutThumbnails();
			view.grid.scrollToSelected();
			Grid2.gridView.invalidate();
		} else if (view.grid.pendingAction == 2) {
			// An resultIndex of -1 finishes without any folder.
			if (view.grid.resultIndex == -1) {
				view.grid.pendingAction = 0;
				view.grid.pushPreview(null, false, null);
				return;
			}
			// Folders open directly, except at top level when the name has the "+agenda" tag.
			// Those, and plain files, end through finishWithResult.
			if (view.grid.itemIsFolder[view.grid.resultIndex]
					&& (!view.grid.isTopLevel || !GaldatraStorage.isSameText(view.grid.itemNames[view.grid.resultIndex], "+agenda"))) {
				view.grid.pendingAction = 0;
				String path = view.grid.currentFolder + "/" + view.grid.itemNames[view.grid.resultIndex];
				// In contact mode, a folder with entries in either scanned list asks which one to
				// use. contactPath keeps the path for that choice.
				if (view.grid.isContactMode) {
					ArrayList phoneList = new ArrayList();
					ArrayList emailList = new ArrayList();
					GaldatraStorage.readContactInfo(path, phoneList, emailList, new ArrayList());
					boolean hasPhones = phoneList.size() > 0;
					boolean hasEmails = emailList.size() > 0;
					if (hasPhones || hasEmails) {
						view.grid.contactPath = path;
						view.grid.showContactOptions(hasPhones, hasEmails);
						Grid2.gridView.invalidate();
						return;
					}
				}
				view.grid.pushPreview(path, true, GaldatraStorage.buildThumbnail(
						view.grid.itemIsFolder[view.grid.resultIndex], path, view.grid.itemNames[view.grid.resultIndex],
						view.grid.previewSize, false, false));
				return;
			}
			view.grid.finishWithResult(false);
		} else if (view.grid.pendingAction == 3) {
			// Action 3 is queued by the sort button only when the order is not already the
			// default.
			view.grid.resetOrder();
		} else if (view.grid.pendingAction != 5 && view.grid.pendingAction != 6) {
			if (view.grid.pendingAction == 7) {
				view.grid.pendingAction = 0;
				Grid2.gridView.pasteFiles();
				return;
			}
			if (view.grid.pendingAction == 8) {
				// Action 8 is queued by both new-folder buttons; action 9 by folder settings.
				view.grid.openPhoneMail(true);
			} else if (view.grid.pendingAction == 9) {
				view.grid.openPhoneMail(false);
			} else {
				if (view.grid.pendingAction == 10) {
					view.grid.applyColumnCount();
					return;
				}
				if (view.grid.pendingAction == 13) {
					Grid2.gridView.deleteSelected();
					return;
				}
				if (view.grid.pendingAction == 14) {
					// exportNextFile sets 14 again until the last file is copied, so each drawn
					// frame's clock exports one more file.
					view.grid.pendingAction = 0;
					view.exportNextFile();
					return;
				}
				if (view.grid.pendingAction == 15) {
					view.grid.pendingAction = 0;
					// Action 15 is queued by the two gallery buttons, which first set grid.suffix.
					view.startExport();
					return;
				}
			}
		} else if (view.grid.canOpenSelected()) {
			boolean copy = view.grid.pendingAction == 6;
			view.grid.pendingAction = 0;
			GridTouchView target = Grid2.gridView;
			// cleanClipboard runs before the item is placed in clipboardDir under its own name,
			// where pasteFiles later reads it.
			GaldatraStorage.cleanClipboard();
			String name = target.grid.itemNames[target.grid.itemOrder[target.grid.selectedIndex]];
			String source = target.grid.currentFolder + "/" + name;
			String destination = GaldatraStorage.clipboardDir + "/" + name;
			if (new File(source).isDirectory()) {
				if (copy) {
					done = target.grid.copyFolderMerging(source, destination);
				} else if (target.grid.moveFolderRecursive(source, destination) == -1) {
					done = true;
				}
			} else {
				done = copy ? GaldatraStorage.copyItemFiles(source, destination)
						: GaldatraStorage.renameShortcut(target.getContext(), source, destination);
			}
			if (!done) {
				if (copy) {
					target.grid.errorResId = R.string.cant_copy_file;
				} else {
					target.grid.errorResId = R.string.cant_rename_file;
				}
				target.grid.showErrorDialog();
			} else if (!copy) {
				target.grid.hideSelectedOnce = true;
				target.grid.pendingAction = 4;
			}
			if (copy && done) {
				GaldatraStorage.showPictureToast(R.drawable.icon_check_transp, target.getContext());
			}
			// clipboardDir has just changed, so the paste state is checked again before redrawing.
			target.grid.checkPasteState();
			target.invalidate();
			return;
		}
		// Any code that reaches this line ends cleared, including unmatched values.
		view.grid.pendingAction = 0;
	}

	/**
	 * Maps a toolbar slot to its action through the icon shown there, folderIcons[mode][page × 6 +
	 * slot]; slot 2 on page 1 reads entry 8. Dispatch is by drawable id, so an icon acts the same
	 * on any page or mode. Most buttons only queue a pendingAction and invalidate, and
	 * onDelayedAction does the work.
	 */
	private void handleAction(int actionIndex) {
		int iconDrawable;
		iconDrawable = GaldatraStorage.folderIcons[grid.mode][grid.toolbarPage * 6 + actionIndex];
		// The inverted settings icon acts the same as the plain one.
		if (iconDrawable == R.drawable.icon_folder_settings_inv) {
			iconDrawable = R.drawable.icon_folder_settings;
		}
		switch (iconDrawable) {
		case R.drawable.icon_close:
			closeSelection();
			break;
		case R.drawable.icon_copy:
			if (grid.canOpenSelected()) {
				grid.pendingAction = 6;
			}
			invalidate();
			break;
		case R.drawable.icon_cut:
			if (grid.canOpenSelected()) {
				grid.pendingAction = 5;
				grid.hideSelectedOnce = true;
			}
			invalidate();
			break;
		case R.drawable.icon_delsel_all:
			selectAll(true);
			break;
		case R.drawable.icon_undelsel_all:
			selectAll(false);
			break;
		// With no backgroundBitmap, each checked item goes to addShortcut and counts when a
		// non-null result comes back. Otherwise each checked file, never a folder, is added to the
		// app's frames as an ElementStyle spanning 0.3 to 0.7 of the frame. The toast shows a
		// check if anything was added.
		case R.drawable.icon_shortcut:
			if (grid.checkedCount > 0) {
				boolean isHome = GaldatraStorage.backgroundBitmap == null;
				int count = 0;
				for (int i = 0; i < grid.itemCount; i++) {
					if (grid.checkedFlags[i]) {
						String fullPath = grid.currentFolder + "/" + grid.itemNames[grid.itemOrder[i]];
						if (isHome) {
							GaldatraStorage.shortcutsAdded = true;
							if (GaldatraStorage.addShortcut(Grid2.gridView.getContext(), fullPath, null, false) != null) {
								count++;
							}
						} else if (!grid.itemIsFolder[grid.itemOrder[i]]) {
							ElementStyle style = new ElementStyle();
							style.picturePath = fullPath;
							style.bounds = new RectF(0.3f, 0.3f, 0.7f, 0.7f);
							GaldatraStorage.app.frames.add(style);
							count++;
						}
					}
				}
				GaldatraStorage.showPictureToast(count > 0 ? R.drawable.icon_check_transp : R.drawable.icon_invalid,
						Grid2.gridView.getContext());
			}
			break;
		// Big icons lowers the column count by one step and small icons raises it; a pinch does
		// the same.
		case R.drawable.icon_big_icons:
			grid.changeColumnCount(-1);
			break;
		case R.drawable.icon_small_icons:
			grid.changeColumnCount(1);
			break;
		case R.drawable.icon_folder_new:
			grid.pendingAction = 8;
			invalidate();
			break;
		case R.drawable.icon_validate_open:
			grid.confirmSelection();
			break;
		case R.drawable.icon_validate_save:
			grid.confirmSelection();
			break;
		case R.drawable.icon_folder_settings:
			if (grid.canOpenSelectedFolder()) {
				grid.pendingAction = 9;
			}
			invalidate();
			break;
		case R.drawable.icon_folder_new_contact:
			grid.pendingAction = 8;
			invalidate();
			break;
		// Exporting the back side is off in contact mode and needs at least one checked file. The
		// suffix picks which side file of each item startExport looks for.
		case R.drawable.icon_back2galry:
			if (!grid.isContactMode && (grid.checkedCount > 0)) {
				if (!allSelectedAreFolders()) {
					grid.pendingAction = 15;
					grid.suffix = "_back.jpg";
					invalidate();
				}
			}
			break;
		case R.drawable.icon_doc2galry:
			if (grid.checkedCount > 0) {
				grid.pendingAction = 15;
				grid.suffix = ".jpg";
				invalidate();
			}
			break;
		case R.drawable.icon_questionmark:
			grid.showHelp();
			break;
		case R.drawable.icon_sort:
			if (!grid.isDefaultOrder()) {
				grid.pendingAction = 3;
				Grid2.gridView.invalidate();
			}
			break;
		case R.drawable.icon_garbage:
			grid.showDeleteDialog();
			break;
		case R.drawable.icon_paste:
			if (grid.canPaste) {
				grid.pendingAction = 7;
				invalidate();
			}
			break;
		// Each eye button flips one visibility flag, writes the display settings at once and
		// queues a reload (4) so the list follows the new flag.
		case R.drawable.icon_folder_eye:
			grid.hasTag = !grid.hasTag;
			persistViewSettingsNow();
			grid.pendingAction = 4;
			invalidate();
			break;
		case R.drawable.icon_at_eye:
			grid.hasEmail = !grid.hasEmail;
			persistViewSettingsNow();
			grid.pendingAction = 4;
			invalidate();
			break;
		case R.drawable.icon_dialer_eye:
			grid.hasPhone = !grid.hasPhone;
			persistViewSettingsNow();
			grid.pendingAction = 4;
			invalidate();
			break;
		default:
			break;
		}
	}

	/**
	 * Draws uncheckBitmap over a toolbar cell whose flag is off. It is shifted by
	 * toolbarDragOffset so it moves with the toolbar during a page drag. Its only callers are in
	 * onDraw's contact-mode branch, the one mode where onSizeChanged creates uncheckBitmap.
	 */
	private void drawOffMark(Canvas canvas, boolean enabled, int slot) {
		if (!enabled) {
			float xOffset = 0.0f;
			float yOffset = 0.0f;
			if (grid.isLandscape) {
				yOffset = grid.toolbarDragOffset;
			} else {
				xOffset = grid.toolbarDragOffset;
			}
			canvas.drawBitmap(grid.uncheckBitmap, xOffset + grid.cellRects[slot].left, yOffset + grid.cellRects[slot].top,
					null);
		}
	}

	/**
	 * In selection mode (2) this sets or clears every flag and the count to match. From any other
	 * mode it switches to selection mode and checks only the currently selected item, if one
	 * exists; the select argument is not read on that path.
	 */
	private void selectAll(boolean select) {
		if (grid.mode == 2) {
			for (int i = 0; i < grid.itemCount; i++) {
				grid.checkedFlags[i] = select;
			}
			if (select) {
				grid.checkedCount = grid.itemCount;
			} else {
				grid.checkedCount = 0;
			}
		} else {
			grid.setMode(2, true);
			if ((grid.selectedIndex >= 0) && grid.selectedIndex < grid.checkedFlags.length) {
				grid.checkedFlags[grid.selectedIndex] = true;
				grid.checkedCount = 1;
			}
			grid.selectedIndex = -1;
		}
		invalidate();
	}

	/**
	 * True over the toolbar: at or right of viewWidth in landscape, at or below viewHeight in
	 * portrait, using the bounds onSizeChanged sets.
	 */
	private boolean isInTouchZone(float x, float y) {
		if (grid.isLandscape) {
			return x >= grid.viewWidth;
		} else {
			return y >= grid.viewHeight;
		}
	}

	/**
	 * Scales each modeIcons entry to cellSize and rebuilds the toolbar bitmap. Outside contact
	 * mode, each icon is first decoded for the current mode and then inverted. In contact mode the
	 * existing bitmaps are only rescaled, and pixels stays null.
	 */
	final void rescaleToolbarIcons() {
		int[] pixels = null;
		if (!grid.isContactMode) {
			// pixels is one scratch buffer of cellSize² ints, reused by invertBitmap for every
			// icon.
			pixels = new int[grid.cellSize * grid.cellSize];
		}
		int count = grid.modeIcons.length;
		for (int i = 0; i < count; i++) {
			if (!grid.isContactMode) {
				// Decoded anew, so a later size change does not invert the stored icon back.
				grid.modeIcons[i] = BitmapFactory.decodeResource(grid.resources, GaldatraStorage.folderIcons[grid.mode][i]);
			}
			grid.modeIcons[i] = Bitmap.createScaledBitmap(grid.modeIcons[i], grid.cellSize, grid.cellSize, true);
			if (!grid.isContactMode) {
				GaldatraStorage.invertBitmap(grid.modeIcons[i], pixels);
			}
		}
		buildToolbar();
	}

	/**
	 * Ends a gesture in one of three places. Over the toolbar, a button fires only if the finger
	 * stayed on the same slot. Over the grid, the release taps, toggles, drops or flings. Over the
	 * breadcrumb strip during a drag, the item moves into that ancestor folder.
	 */
	private void onTouchUp(float x, float y) {
		int selectedItem;
		grid.pressed = false;
		// moveDeltaY is saved before it is cleared so a fling can still use the last step.
		float lastDeltaY = grid.moveDeltaY;
		grid.toolbarDragOffset = 0f;
		grid.moveDeltaY = 0f;
		// A gesture already handled by a long press, a strip tap or a pinch stops here without any
		// tap logic.
		if (grid.gestureConsumed) {
			grid.dragging = false;
			invalidate();
			return;
		}
		grid.touchedIndex = -1;
		// Releasing before the 500 ms timer cancels the armed long press on slot 0, so a short tap
		// runs the plain button action instead.
		if (grid.pendingAction == -1) {
			grid.pendingAction = 0;
		}
		if (grid.selectedIndex >= 0) {
			selectedItem = grid.itemOrder[grid.selectedIndex];
		} else {
			selectedItem = -1;
		}
		if (grid.isTopLevel || !grid.stripRect.contains((int) x, (int) y)) {
			if (isInTouchZone(x, y)) {
				// Slot from position: in portrait with width 720, x = 400 gives 400 × 6 / 720 =
				// 3.33, which truncates to slot 3.
				int actionSlot = (int) ((grid.isLandscape ? ((y * 6) / grid.screenHeight) : ((x * 6) / grid.screenWidth)));
				invalidate();
				// The press is cancelled by a page swipe (moved), a pinch, a change of slot, or a
				// slip along the toolbar beyond swipeTolerance.
				if (grid.moved || grid.pinchApplied || (actionSlot != grid.pressedButton)
						|| (grid.isLandscape && (Math.abs(y - grid.downY) > grid.swipeTolerance))
						|| (!grid.isLandscape && (Math.abs(x - grid.downX) > grid.swipeTolerance))) {
					grid.moved = false;
				} else {
					// scrolling is false for presses that began on the toolbar. When it is true,
					// the gesture began in the grid, and a release over a button acts only when an
					// item is being dragged onto it.
					if (grid.scrolling) {
						if (grid.dragging) {
							handleAction(actionSlot);
						}
					} else if (actionSlot == grid.pressedButton) {
						handleAction(actionSlot);
						return;
					}
					grid.dragging = false;
				}
				return;
			}
			// findItemAt returns a display position, or -1 over empty space.
			int tappedItem = grid.findItemAt(x, y);
			boolean primaryClick = true;
			if (grid.mode == 2) {
				primaryClick = false;
				// In selection mode a short tap toggles the item, and checkedCount tracks how many
				// are selected.
				if ((grid.gestureDistance < grid.touchSlop) && (tappedItem != -1)) {
					grid.checkedFlags[tappedItem] = !grid.checkedFlags[tappedItem];
					if (grid.checkedFlags[tappedItem]) {
						grid.checkedCount++;
					} else {
						grid.checkedCount--;
					}
					invalidate();
					return;
				}
			}
			// A short tap counts when nothing is dragged, or when the drag is on the tapped item
			// itself.
			if (primaryClick && (grid.gestureDistance < grid.touchSlop)
					&& (!grid.dragging || grid.selectedIndex == -2 || tappedItem == grid.selectedIndex)) {
				if (tappedItem == -1) {
					grid.selectedIndex = -1;
					invalidate();
				} else if (tappedItem == grid.selectedIndex) {
					// A tap on the item already selected opens it.
					grid.dragging = false;
					grid.selectCurrent();
				} else {
					// A first tap only selects; the same item tapped again opens it.
					grid.selectedIndex = tappedItem;
					grid.checkPasteState();
				}
			} else if (primaryClick && grid.dragging) {
				// Dropping on another item works as follows. A folder on a folder either moves it,
				// when a phone-number name is involved, or asks before overwriting. A file on a
				// folder is renamed into it. A folder on a file does nothing. A file on a file
				// calls moveItem.
				if ((tappedItem != grid.selectedIndex) && (tappedItem != -1)) {
					// targetIdx and selectedItem are raw indexes into the item arrays; tappedItem
					// stays a display position for moveItem and targetIndex.
					int targetIdx = grid.itemOrder[tappedItem];
					grid.hideSelectedOnce = true;
					if (grid.itemIsFolder[targetIdx]) {
						if (grid.itemIsFolder[selectedItem]) {
							if (Grid2.isPhoneNumber(grid.itemNames[targetIdx])
									|| Grid2.isPhoneNumber(grid.itemNames[selectedItem])) {
								grid.moveItem(tappedItem);
							} else {
								grid.targetIndex = tappedItem;
								grid.showDropDialog();
							}
						} else {
							String base = grid.currentFolder + "/";
							GaldatraStorage.renameShortcut(getContext(), base + grid.itemNames[selectedItem], base
									+ grid.itemNames[targetIdx] + "/" + grid.itemNames[selectedItem]);
							grid.pendingAction = 4;
						}
					} else if (grid.itemIsFolder[selectedItem]) {
						grid.hideSelectedOnce = false;
					} else {
						grid.moveItem(tappedItem);
					}
				}
				grid.dragging = false;
				invalidate();
			} else if (grid.lastStepTime > 0L) {
				grid.moveDeltaY = lastDeltaY;
				long elapsed = System.currentTimeMillis() - grid.previousStepTime;
				if (elapsed < 200L && elapsed > 0L) {
					grid.scrollVelocity = grid.moveDeltaY / elapsed;
					grid.deceleration = grid.scrollVelocity / 2000.0f;
					fling();
				}
			}
		} else {
			if (grid.scrolling && grid.dragging) {
				int targetColumn = columnForX(x);
				// The last strip entry is the current folder itself, so only earlier columns, its
				// ancestors, accept a drop.
				if (targetColumn >= 0 && targetColumn < grid.previewPaths.size() - 1) {
					String destination = (String) grid.previewPaths.get(targetColumn);
					if (grid.itemIsFolder[selectedItem]) {
						if (!grid.isTopLevel) {
							grid.moveFolderAndRefresh(grid.itemNames[selectedItem], destination);
							grid.hideSelectedOnce = true;
							grid.pendingAction = 4;
						}
					} else {
						GaldatraStorage.renameShortcut(getContext(), grid.currentFolder + "/" + grid.itemNames[selectedItem],
								destination + "/" + grid.itemNames[selectedItem]);
						grid.pendingAction = 4;
						grid.hideSelectedOnce = true;
					}
				}
			}
			grid.dragging = false;
			invalidate();
		}
	}

	/**
	 * Rebuilds the strip's parallel lists, previewBitmaps and previewPaths. Entry 0 is the app
	 * icon for dataDir, followed by one folder thumbnail per path segment. Example: dataDir "/d"
	 * and current folder "/d/a/b" give the paths /d, /d/a and /d/a/b.
	 */
	private void rebuildBreadcrumbs() {
		String path = grid.currentFolder;
		int pathLen = grid.currentFolder.length();
		int baseLen = GaldatraStorage.dataDir.length();
		// A current folder shorter than dataDir is reset to dataDir.
		if (pathLen < baseLen) {
			path = grid.currentFolder = GaldatraStorage.dataDir;
		}
		// A later size change builds the strip anew.
		grid.previewBitmaps.clear();
		grid.previewPaths.clear();
		grid.previewBitmaps.add(grid.iconBitmap);
		grid.previewPaths.add(GaldatraStorage.dataDir);
		// When the current folder is dataDir itself, only the root entry remains.
		if (path.length() >= baseLen + 1) {
			String[] segments = path.substring(baseLen + 1, path.length()).split("/");
			int segLen = segments.length;
			String built = GaldatraStorage.dataDir;
			for (int i = 0; i < segLen; i++) {
				built += "/" + segments[i];
				grid.previewBitmaps.add(GaldatraStorage.buildThumbnail(true, built, segments[i], grid.previewSize, false, false));
				grid.previewPaths.add(built);
			}
		}
		grid.setCurrentFolder(grid.currentFolder);
	}

	/**
	 * A cancel is handled as a release at the last position, and pinch mode is then cleared.
	 */
	private void onTouchCancel(float x, float y) {
		onTouchUp(x, y);
		grid.pinchMode = false;
	}

	/**
	 * Renders the current toolbar page into toolbarBitmap and stores each slot's screen rect in
	 * cellRects, which drawOffMark and the shading in onDraw use. Cells are placed in screen
	 * coordinates, while icons are drawn in bitmap-local coordinates. In landscape, the bitmap's y
	 * matches the screen because toolbarY is 0.
	 */
	private void buildToolbar() {
		Grid2.recycleBitmap(grid.toolbarBitmap);
		int w, h;
		if (grid.isLandscape) {
			w = grid.buttonSize;
			h = grid.screenHeight;
		} else {
			w = grid.screenWidth;
			h = grid.buttonSize;
		}
		grid.toolbarBitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		// slotSpace centres each cell in its buttonSpacing span along the toolbar.
		float slotSpace = (grid.buttonSpacing - grid.cellSize) / 2.0f;
		// With buttonSize 120 and cellSize 93, the inset is 13. With buttonSpacing 120, slot 2 starts at
		// 2 × 120 + 13.5 = 253 px.
		int inset = (grid.buttonSize - grid.cellSize) >> 1;
		int startIdx = grid.toolbarPage * 6;
		int cellPx = grid.cellSize;
		Canvas stripCanvas = new Canvas(grid.toolbarBitmap);
		stripCanvas.drawColor(grid.textColor);
		if (grid.isLandscape) {
			grid.toolbarX = grid.screenWidth - grid.buttonSize;
			grid.toolbarY = 0;
			for (int s = 0; s < 6; s++) {
				grid.cellRects[s] = new Rect(grid.toolbarX + inset, (int) (s * grid.buttonSpacing + slotSpace),
						grid.toolbarX + inset + cellPx, (int) (s * grid.buttonSpacing + slotSpace) + cellPx);
				stripCanvas.drawBitmap(grid.modeIcons[s + startIdx], inset, grid.cellRects[s].top, null);
			}
		} else {
			grid.toolbarX = 0;
			grid.toolbarY = grid.screenHeight - grid.buttonSize;
			for (int s = 0; s < 6; s++) {
				grid.cellRects[s] = new Rect((int) (s * grid.buttonSpacing + slotSpace), grid.toolbarY + inset,
						(int) (s * grid.buttonSpacing + slotSpace) + cellPx, grid.toolbarY + inset + cellPx);
				stripCanvas.drawBitmap(grid.modeIcons[s + startIdx], grid.cellRects[s].left, inset, null);
			}
		}
		// Arrows appear only when this mode has more than one page: one pointing forward when a
		// later page exists, and one pointing back when an earlier page exists.
		if (Grid2.toolbarPageCounts[grid.mode] > 1) {
			GaldatraStorage.initArrowPaths(grid.isLandscape, w, h, grid.buttonSize);
			if (grid.toolbarPage < Grid2.toolbarPageCounts[grid.mode] - 1) {
				GaldatraStorage.drawArrow(stripCanvas, false);
			}
			if (grid.toolbarPage > 0) {
				GaldatraStorage.drawArrow(stripCanvas, true);
			}
		}
	}

	/**
	 * One fling step. Velocity falls by deceleration for each millisecond since the previous step.
	 * If the new velocity would change sign, the fling stops without moving. Otherwise scrollY
	 * advances by elapsed × velocity. The next step is posted only while clampScroll returns true;
	 * otherwise the velocity is zeroed.
	 */
	final void fling() {
		long elapsed;
		float prevVel;
		if (Math.abs(grid.scrollVelocity) <= 0.0f) {
			return;
		}
		long now = System.currentTimeMillis();
		grid.lastStepTime = now;
		elapsed = now - grid.previousStepTime;
		grid.previousStepTime = grid.lastStepTime;
		invalidate();
		prevVel = grid.scrollVelocity;
		grid.scrollVelocity -= grid.deceleration * elapsed;
		if ((prevVel < 0.0f && grid.scrollVelocity >= 0.0f) || (prevVel >= 0.0f && grid.scrollVelocity < 0.0f)) {
			grid.scrollVelocity = 0.0f;
		} else {
			grid.scrollY += elapsed * grid.scrollVelocity;
			if (grid.clampScroll()) {
				flingHandler.scheduleUpdate();
			} else {
				grid.scrollVelocity = 0.0f;
			}
		}
	}

	/**
	 * Writes the current folder's column count and the phone, email and tag visibility flags
	 * together with folderFlags.
	 */
	final void persistViewSettingsNow() {
		GaldatraStorage.writeDisplayInfo(grid.currentFolder, grid.columnCount, grid.hasPhone, grid.hasEmail, grid.hasTag,
				grid.folderFlags);
	}

	/**
	 * Copies one export file into mediaDir per call, walking exportFiles from the end. With 2
	 * files, the first call copies [1] and leaves mediaIndex at 1, and the second copies [0] and
	 * leaves 0. The third copies nothing and drops mediaIndex to -1. It then clears progress and
	 * broadcasts ACTION_MEDIA_MOUNTED for external storage.
	 */
	final void exportNextFile() {
		if (grid.mediaIndex > 0) {
			File sourceFile = grid.exportFiles[grid.mediaIndex - 1];
			GaldatraStorage.copyFile(sourceFile.getPath(), GaldatraStorage.mediaDir + "/" + sourceFile.getName());
		}
		grid.mediaIndex--;
		if (grid.mediaIndex == -1) {
			GaldatraStorage.progressIndex = -1;
			grid.sendBroadcast(new Intent(android.content.Intent.ACTION_MEDIA_MOUNTED, Uri.parse("file://"
					+ Environment.getExternalStorageDirectory())));
		} else {
			grid.pendingAction = 14;
			GaldatraStorage.progressIndex = grid.mediaIndex;
			GaldatraStorage.progressTotal = grid.exportFiles.length;
		}
		invalidate();
	}

	/**
	 * For each checked item, collects the file formed by the item name plus suffix if it exists,
	 * copies the list into exportFiles and starts the exportNextFile chain. When no file is found
	 * it returns without queuing anything.
	 */
	final void startExport() {
		File mediaFolder = new File(GaldatraStorage.mediaDir);
		if (!mediaFolder.exists()) {
			// A SecurityException from mkdirs is swallowed, and the copies are still attempted.
			try {
				mediaFolder.mkdirs();
			} catch (SecurityException e) {
			}
		}
		ArrayList<File> collected = new ArrayList<File>();
		for (int i = 0; i < grid.itemCount; i++) {
			if (grid.checkedFlags[i]) {
				File candidate = new File(grid.currentFolder + "/" + grid.itemNames[grid.itemOrder[i]] + grid.suffix);
				if (candidate.exists()) {
					collected.add(candidate);
				}
			}
		}
		grid.mediaIndex = collected.size();
		if (grid.mediaIndex == 0) {
			return;
		}
		grid.exportFiles = new File[grid.mediaIndex];
		for (int i = 0; i < grid.mediaIndex; i++) {
			grid.exportFiles[i] = collected.get(i);
		}
		exportNextFile();
		invalidate();
	}

	/**
	 * Outside selection mode, the close button cancels and finishes the screen.
	 */
	final void closeSelection() {
		if (grid.mode == 2) {
			grid.setMode(-1, true);
			invalidate();
		} else {
			grid.cancelAndFinish();
		}
	}

	/**
	 * Pastes from clipboardDir into currentFolder. The first directory met is pasted and the
	 * method returns at once. Otherwise the first item accepted by isHwoFile is pasted through
	 * copyItemFiles, which gets both paths with the extension stripped. A target that already
	 * exists shows a paste error instead of being overwritten.
	 */
	final void pasteFiles() {
		invalidate();
		File[] items = new File(GaldatraStorage.clipboardDir).listFiles();
		if (items == null) {
			return;
		}
		int itemCount = items.length;
		if (itemCount == 0) {
			return;
		}
		String hwoName = "";
		String hwoSrc = "";
		for (int i = 0; i < itemCount; i++) {
			if (items[i].isDirectory()) {
				String folderName = items[i].getName();
				String destPath = grid.currentFolder + "/" + folderName;
				String srcPath = GaldatraStorage.clipboardDir + "/" + folderName;
				// A pasted folder also gets its ".jpg" side file copied next to it.
				if (!new File(destPath).exists() && grid.copyFolderMerging(srcPath, destPath)) {
					GaldatraStorage.copyFile(srcPath + ".jpg", destPath + ".jpg");
					grid.pendingAction = 4;
				} else {
					grid.showPasteError();
				}
				return;
			} else if (GaldatraStorage.isHwoFile(items[i].getName())) {
				hwoName = items[i].getName();
				hwoSrc = items[i].getPath();
				break;
			}
		}
		// hwoName stays empty when no directory or matching file was found; nothing is pasted
		// then, and no error appears.
		if (hwoName.length() >= 4) {
			if (!new File(grid.currentFolder + "/" + hwoName).exists()) {
				String destPath = grid.currentFolder + "/" + hwoName;
				if (!new File(destPath).exists()
						&& GaldatraStorage.copyItemFiles(GaldatraStorage.stripExtension(hwoSrc), GaldatraStorage.stripExtension(destPath))) {
					grid.pendingAction = 4;
				} else {
					grid.showPasteError();
				}
				return;
			}
			grid.showPasteError();
		}
	}

	/**
	 * True when no checked item is a file, which includes the case where nothing is checked.
	 */
	private boolean allSelectedAreFolders() {
		boolean allFolders = true;
		for (int i = 0; i < grid.itemCount; i++) {
			if (grid.checkedFlags[i] && !grid.itemIsFolder[grid.itemOrder[i]]) {
				allFolders = false;
				break;
			}
		}
		return allFolders;
	}

	/**
	 * Draws, in this order: the visible thumbnails with check marks in selection mode, the
	 * selection highlight, the scrollbar, the toolbar with its page-drag fill, the shaded cells,
	 * the breadcrumb strip and the busy clock. itemOrder lays items out in rising y, so the loop
	 * stops at the first item below the view.
	 */
	@Override
	protected final void onDraw(Canvas canvas) {
		canvas.drawColor(grid.bgColor);
		// visibleBottom is in content coordinates, like itemRects.
		float visibleBottom = grid.scrollY + grid.viewHeight;
		boolean selMode = grid.mode == 2;
		float checkStroke = 0.0f;
		float checkShortArm = 0.0f;
		float checkLongArm = 0.0f;
		float checkBase = 0.0f;
		if (selMode) {
			// Check mark geometry with thumbSize 180: stroke 20, short arm 22.5, long arm 45, and
			// a vertex 90 px right of and below the thumbnail's top left.
			checkStroke = grid.thumbSize / 9.0f;
			checkShortArm = grid.thumbSize / 8.0f;
			checkLongArm = grid.thumbSize / 4.0f;
			checkBase = grid.thumbSize / 2.0f;
		}
		for (int i = 0; i < grid.itemCount; i++) {
			RectF r = grid.itemRects[grid.itemOrder[i]];
			if (r.bottom < grid.scrollY) {
				continue;
			}
			if (r.top > visibleBottom) {
				break;
			}
			// The selected item is left out here while it is dragged or while hideSelectedOnce is set.
			// The highlight block below redraws it at its drag or resting position.
			if (i == grid.selectedIndex && (grid.dragging || grid.hideSelectedOnce)) {
				continue;
			}
			canvas.drawBitmap(grid.thumbnails[grid.itemOrder[i]], r.left, r.top - grid.scrollY, null);
			if (selMode && grid.checkedFlags[i]) {
				grid.outlinePaint.setStyle(Paint.Style.FILL);
				grid.outlinePaint.setColor(0x8800FF00);
				canvas.drawRect(r.left, r.top - grid.scrollY, r.right, r.bottom - grid.scrollY, grid.outlinePaint);
				grid.outlinePaint.setStyle(Paint.Style.STROKE);
				grid.outlinePaint.setStrokeWidth(checkStroke);
				grid.outlinePaint.setColor(0xFF000000);
				float cx = r.left + checkBase;
				float cy = r.top + checkBase - grid.scrollY;
				grid.shapePath.reset();
				grid.shapePath.moveTo(cx - checkShortArm, cy - checkShortArm);
				grid.shapePath.lineTo(cx, cy);
				grid.shapePath.lineTo(cx + checkLongArm, cy - checkLongArm);
				canvas.drawPath(grid.shapePath, grid.outlinePaint);
				// The white inner line is slightly shorter and thinner, so a black edge shows
				// around it.
				float innerShortArm = checkShortArm * 0.99f;
				float innerLongArm = checkLongArm * 0.99f;
				grid.outlinePaint.setStrokeWidth(checkStroke * 0.9f);
				grid.outlinePaint.setColor(0xFFFFFFFF);
				grid.shapePath.reset();
				grid.shapePath.moveTo(cx - innerShortArm, cy - innerShortArm);
				grid.shapePath.lineTo(cx, cy);
				grid.shapePath.lineTo(cx + innerLongArm, cy - innerLongArm);
				canvas.drawPath(grid.shapePath, grid.outlinePaint);
			}
		}
		if (grid.selectedIndex >= 0) {
			RectF highlightRect = null;
			float highlightTop = 0.0f;
			RectF selTarget = grid.itemRects[grid.itemOrder[grid.selectedIndex]];
			float bmpSize = grid.thumbnails[grid.itemOrder[grid.selectedIndex]].getWidth();
			// A dragged rect is already in screen coordinates (startDrag subtracted scrollY), so
			// highlightTop is 0. The resting rect is in content coordinates, so scrollY is
			// subtracted.
			if (grid.dragging) {
				highlightTop = 0.0f;
				grid.setSelectionRect(grid.dragRect);
				highlightRect = grid.selectionRect;
			} else if (!grid.hideSelectedOnce) {
				highlightTop = grid.scrollY;
				grid.setSelectionRect(selTarget);
				highlightRect = grid.selectionRect;
			}
			if (highlightRect != null) {
				float thumbLeft = highlightRect.left;
				float thumbTop = highlightRect.top;
				// shortSide holds min(width, height) from onSizeChanged. With 720 px the padding is
				// 36 px while dragging and 14.4 px at rest, and never less than 1.
				float pad = grid.shortSide / (grid.dragging ? 20.0f : 50.0f);
				pad = Math.max(1.0f, pad);
				// The highlight is sized from the thumbnail bitmap's width, not from the item
				// rect, and padded on every side.
				highlightRect.right = highlightRect.left + bmpSize + pad;
				highlightRect.left -= pad;
				highlightRect.bottom = bmpSize + highlightRect.top + pad - highlightTop;
				highlightRect.top = highlightRect.top - pad - highlightTop;
				float rx = pad * 1.5f;
				grid.strokePaint.setStyle(Paint.Style.FILL);
				grid.strokePaint.setColor(0x8800FF00);
				canvas.drawRoundRect(highlightRect, rx, rx, grid.strokePaint);
				grid.strokePaint.setStyle(Paint.Style.STROKE);
				grid.strokePaint.setStrokeWidth(1.0f);
				grid.strokePaint.setColor(0xFF000000);
				canvas.drawRoundRect(highlightRect, rx, rx, grid.strokePaint);
				canvas.drawBitmap(grid.thumbnails[grid.itemOrder[grid.selectedIndex]], thumbLeft, thumbTop - highlightTop,
						null);
			}
		}
		if (grid.contentHeight > 0.0f) {
			// The bar length is viewHeight² / (contentHeight + viewHeight). With a view of 1000
			// and contentHeight 3000 the bar is 250; at scrollY 1500 its top is 750 × 1500 / 3000
			// = 375.
			float barHeight = grid.viewHeight * (grid.viewHeight / (grid.contentHeight + grid.viewHeight));
			float barLeft = grid.scrollbarLeft;
			float barRight = grid.scrollbarRight;
			float barTop = (grid.viewHeight - barHeight) * grid.scrollY / grid.contentHeight;
			canvas.drawRect(barLeft, barTop, barRight, barTop + barHeight, grid.scrollbarPaint);
		}
		canvas.clipRect(0f, 0f, grid.screenWidth, grid.screenHeight, Region.Op.UNION);
		float bgLeft = grid.toolbarX;
		float bgTop = grid.toolbarY;
		// During a page drag the toolbar slides by toolbarDragOffset, and the band it uncovers, on
		// the side it moved away from, is filled with fillPaint.
		if (grid.isLandscape) {
			bgTop += grid.toolbarDragOffset;
			if (bgTop < 0.0f) {
				canvas.drawRect(bgLeft, grid.screenHeight + bgTop, grid.screenWidth, grid.screenHeight,
						grid.fillPaint);
			} else if (bgTop > 0.0f) {
				canvas.drawRect(bgLeft, 0.0f, grid.screenWidth, bgTop, grid.fillPaint);
			}
		} else {
			bgLeft += grid.toolbarDragOffset;
			if (bgLeft < 0.0f) {
				canvas.drawRect(grid.viewWidth + bgLeft, bgTop, grid.viewWidth, grid.screenHeight, grid.fillPaint);
			} else if (bgLeft > 0.0f) {
				canvas.drawRect(0.0f, bgTop, bgLeft, grid.screenHeight, grid.fillPaint);
			}
		}
		canvas.drawBitmap(grid.toolbarBitmap, bgLeft, bgTop, null);
		if (selMode) {
			// shadedSlots lists the strip cells that are overlaid with selectFillPaint. In
			// selection mode with nothing selected, cells 1 to 5 are covered and only cell 0 stays
			// clear.
			grid.shadedCount = 0;
			if (grid.checkedCount == 0) {
				for (int i = 1; i < 6; i++) {
					grid.shadedSlots[grid.shadedCount++] = i;
				}
			} else {
				// With items checked, slot 5 is shaded in contact mode or when only folders are
				// checked. Slot 3 is shaded when only folders are checked and a background bitmap
				// exists.
				boolean allFolders = allSelectedAreFolders();
				if (grid.isContactMode || allFolders) {
					grid.shadedSlots[grid.shadedCount++] = 5;
				}
				if (allFolders && GaldatraStorage.backgroundBitmap != null) {
					grid.shadedSlots[grid.shadedCount++] = 3;
				}
			}
		} else if (!grid.pressed) {
			grid.shadedCount = 0;
			boolean settingsAtSlot2 = false;
			if (grid.toolbarPage == 0) {
				if (grid.isContactMode) {
					drawOffMark(canvas, grid.hasPhone, 3);
					drawOffMark(canvas, grid.hasEmail, 4);
					drawOffMark(canvas, grid.hasTag, 5);
				} else {
					settingsAtSlot2 = true;
					if (grid.isSelectedItemEnabled() || (!grid.isOpenMode && grid.isLocationFolder && GaldatraStorage.lastLocation == null)) {
						grid.shadedSlots[grid.shadedCount++] = 0;
					}
					if (grid.selectedIndex < 0) {
						grid.shadedSlots[grid.shadedCount++] = 3;
						grid.shadedSlots[grid.shadedCount++] = 4;
					}
					if (!grid.canPaste) {
						grid.shadedSlots[grid.shadedCount++] = 5;
					}
				}
				// The folder-settings cell is slot 2 outside contact mode and slot 1 in it.
				if (!grid.canOpenSelectedFolder()) {
					grid.shadedSlots[grid.shadedCount++] = settingsAtSlot2 ? 2 : 1;
				}
			} else if (grid.toolbarPage == 1) {
				boolean defaultOrder = grid.isDefaultOrder();
				if (grid.isContactMode) {
					if (grid.selectedIndex < 0) {
						grid.shadedSlots[grid.shadedCount++] = 0;
						grid.shadedSlots[grid.shadedCount++] = 1;
					}
					if (!grid.canPaste) {
						grid.shadedSlots[grid.shadedCount++] = 2;
					}
					if (defaultOrder) {
						grid.shadedSlots[grid.shadedCount++] = 3;
					}
				} else {
					if (grid.columnCount == 2) {
						grid.shadedSlots[grid.shadedCount++] = 1;
					}
					if (defaultOrder) {
						grid.shadedSlots[grid.shadedCount++] = 3;
					}
				}
			}
		}
		for (int i = 0; i < grid.shadedCount; i++) {
			Rect r = grid.cellRects[grid.shadedSlots[i]];
			if (grid.isLandscape) {
				canvas.drawRect(r.left, r.top + grid.toolbarDragOffset, r.right, r.bottom + grid.toolbarDragOffset,
						grid.selectFillPaint);
			} else {
				canvas.drawRect(r.left + grid.toolbarDragOffset, r.top, r.right + grid.toolbarDragOffset, r.bottom,
						grid.selectFillPaint);
			}
		}
		// The strip is drawn under the same conditions ACTION_DOWN uses to accept strip taps:
		// below top level and outside selection mode.
		if (!grid.isTopLevel && !selMode && grid.stripBitmap != null) {
			canvas.drawBitmap(grid.stripBitmap, grid.stripRect.left, grid.stripRect.top, null);
		}
		// While any action above 0 is pending, each frame shows the clock and posts actionHandler 1
		// ms later. This keeps the cycle going until the action is reset.
		if (grid.pendingAction > 0) {
			GaldatraStorage.drawClock(canvas, grid.viewWidth, grid.viewHeight, null);
			grid.actionHandler.scheduleAction(1L);
		}
		// hideSelectedOnce lasts for a single frame, since every draw clears it.
		grid.hideSelectedOnce = false;
	}

	/**
	 * Derives every layout size from the view size; it runs before the first draw and again when
	 * the size changes. Example: portrait 720×1280 with toolBarSizeRatio 10 gives buttonSize 128,
	 * viewHeight 1152, buttonSpacing 120, touchSlop 60, dragThreshold 120, swipeTolerance 30,
	 * cellSize min(126, 93) = 93 and previewSize 115.
	 */
	@Override
	protected final void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		grid.screenWidth = w;
		grid.screenHeight = h;
		grid.shortSide = Math.min(w, h);
		grid.isLandscape = w > h;
		if (grid.isLandscape) {
			grid.buttonSize = (int) ((float) w / GaldatraStorage.toolBarSizeRatio);
			grid.viewHeight = h;
			grid.viewWidth = w - grid.buttonSize;
			grid.buttonSpacing = grid.screenHeight / 6.0f;
			grid.touchSlop = h / 12;
			grid.scrollbarLeft = 0.0f;
			// The scrollbar is viewWidth × 0.011764706 wide, about 8.5 px for a width of 720. It
			// sits at the left edge in landscape and at the right edge in portrait.
			grid.scrollbarRight = grid.viewWidth * 0.011764706f;
			grid.dragThreshold = h / 6.0f;
		} else {
			grid.buttonSize = (int) ((float) h / GaldatraStorage.toolBarSizeRatio);
			grid.viewHeight = h - grid.buttonSize;
			grid.viewWidth = w;
			grid.buttonSpacing = grid.screenWidth / 6.0f;
			grid.touchSlop = w / 12;
			grid.scrollbarLeft = grid.viewWidth - grid.viewWidth * 0.011764706f;
			grid.scrollbarRight = grid.viewWidth - 1.0f;
			grid.dragThreshold = w / 6.0f;
		}
		grid.swipeTolerance = grid.dragThreshold / 4.0f;
		grid.cellSize = grid.buttonSize - 2;
		// Cells are capped at 78 percent of a slot so neighbouring icons keep a gap, and kept at
		// least 1 px.
		int maxCell = (int) (grid.buttonSpacing * 0.78f);
		if (grid.cellSize > maxCell) {
			grid.cellSize = maxCell;
		}
		if (grid.cellSize <= 0) {
			grid.cellSize = 1;
		}
		grid.previewSize = (grid.buttonSize * 9) / 10;
		if (grid.previewSize <= 0) {
			grid.previewSize = 1;
		}
		int baseSize = grid.previewSize;
		if (baseSize <= 0) {
			baseSize = 1;
		}
		grid.iconBitmap = Bitmap.createScaledBitmap(
				BitmapFactory.decodeResource(grid.resources, R.drawable.icon), baseSize, baseSize, true);
		if (baseSize < grid.previewSize && grid.iconBitmap != null) {
			Bitmap canvasBmp = Bitmap.createBitmap(grid.previewSize, grid.previewSize, Bitmap.Config.ARGB_8888);
			Canvas canvas = new Canvas(canvasBmp);
			canvas.drawColor(0xFF000000);
			int pad = (grid.previewSize - baseSize) / 2;
			canvas.drawBitmap(grid.iconBitmap, pad, pad, null);
			Grid2.recycleBitmap(grid.iconBitmap);
			grid.iconBitmap = canvasBmp;
		}
		// uncheckBitmap is created only in contact mode, the one mode whose drawing uses it.
		if (grid.isContactMode) {
			grid.uncheckBitmap = Bitmap.createScaledBitmap(BitmapFactory.decodeResource(grid.resources,
					R.drawable.icon_close_transp), grid.cellSize, grid.cellSize, true);
		}
		// These steps must run in this order. Rescaling needs cellSize, and the breadcrumbs need
		// iconBitmap and previewSize, which are all set above.
		rescaleToolbarIcons();
		rebuildBreadcrumbs();
		grid.loadFolder();
		grid.computeThumbnails(grid.columnCount);
		invalidate();
	}

	/**
	 * ACTION_DOWN decides whether a gesture belongs to the strip, the toolbar or the grid. Later
	 * events branch on the flags it sets: gestureConsumed, scrolling and pendingAction. The method
	 * returns true for every event so the view receives the whole gesture.
	 */
	@Override
	public final boolean onTouchEvent(MotionEvent event) {
		// While export steps are running (action 14), any touch stops them and is consumed.
		if (grid.pendingAction == 14) {
			grid.pendingAction = 0;
			invalidate();
			return true;
		}
		float x = event.getX();
		float y = event.getY();
		switch (event.getAction() & MotionEvent.ACTION_MASK) {
		case MotionEvent.ACTION_DOWN:
			grid.pressed = true;
			float preVelocity = grid.scrollVelocity;
			grid.lastX = grid.dragX = x;
			grid.lastY = grid.dragY = y;
			grid.previousStepTime = grid.lastStepTime = System.currentTimeMillis();
			grid.moveDeltaY = 0.0f;
			grid.scrollVelocity = grid.deceleration = grid.gestureDistance = 0.0f;
			grid.gestureConsumed = grid.moved = grid.pinchMoved = grid.pinchApplied = false;
			// Tapping a strip entry removes every entry after that column and makes that ancestor
			// current. Example: with 4 entries, a tap on column 1 gives diff 2, and entries 3 and
			// 2 are removed. Tapping the last entry, the current folder, changes nothing.
			if (!grid.isTopLevel && grid.mode != 2 && grid.stripRect.contains((int) x, (int) y)) {
				int clickedSlot = columnForX(x);
				int diff = grid.previewPaths.size() - clickedSlot - 1;
				if (diff > 0) {
					for (int j = 0; j < diff; j++) {
						grid.previewPaths.remove(grid.previewPaths.size() - 1);
						grid.previewBitmaps.remove(grid.previewBitmaps.size() - 1);
					}
					grid.setCurrentFolder((String) grid.previewPaths.get(grid.previewPaths.size() - 1));
					grid.pendingAction = 4;
					invalidate();
				}
				grid.gestureConsumed = true;
			} else if (isInTouchZone(x, y)) {
				grid.scrolling = false;
				grid.downX = x;
				grid.downY = y;
				grid.pressedButton = (int) ((grid.isLandscape ? ((y * 6) / grid.screenHeight) : ((x * 6) / grid.screenWidth)));
				// On slot 0 of page 0, outside open and contact modes and while the selected item
				// is not enabled, a 500 ms timer arms the long-press finish (action -1).
				if (!grid.isOpenMode && !grid.isContactMode && grid.pressedButton == 0 && grid.toolbarPage == 0
						&& !grid.isSelectedItemEnabled()) {
					grid.pendingAction = -1;
					grid.touchedIndex = -1;
					grid.actionHandler.scheduleAction(500L);
				}
				return true;
			} else {
				grid.scrolling = true;
				// A touch during a fling stops it, since the velocity was zeroed above, and
				// swallows the rest of the gesture.
				if (preVelocity != 0.0f) {
					grid.gestureConsumed = true;
					invalidate();
					return true;
				}
				if (grid.selectedIndex >= 0) {
					int folderIdx = grid.itemOrder[grid.selectedIndex];
					// itemRects are in content coordinates, hence y + scrollY. Touching the
					// selected item starts a drag at once, without waiting for a long press.
					if (grid.itemRects[folderIdx].contains(x, y + grid.scrollY)) {
						startDrag(x, folderIdx);
						return true;
					}
				}
				// Arms the 500 ms long press on the touched item, except in selection mode.
				grid.touchedIndex = grid.findItemAt(x, y);
				if (grid.touchedIndex >= 0 && grid.mode != 2) {
					grid.pendingAction = 0;
					grid.actionHandler.scheduleAction(500L);
				}
				return true;
			}
			break;
		case MotionEvent.ACTION_UP:
			onTouchUp(x, y);
			break;
		case MotionEvent.ACTION_POINTER_DOWN:
			grid.pinchStart = GaldatraStorage.getSpacing(event);
			// Pinch mode needs the two pointers to be more than 10 px apart.
			if (grid.pinchStart > 10.0f) {
				grid.pinchMode = true;
				grid.touchedIndex = -1;
			}
			break;
		case MotionEvent.ACTION_POINTER_UP:
			grid.pinchMode = false;
			break;
		case MotionEvent.ACTION_MOVE:
			float moveX = event.getX();
			float moveY = event.getY();
			grid.lastX = moveX;
			grid.lastY = moveY;
			// Only gestures that began in the grid scroll or drag.
			if (grid.scrolling) {
				// Once a pinch has happened, later single-finger moves in the same gesture are
				// ignored.
				if (grid.pinchMode) {
					grid.pinchMoved = true;
				} else if (grid.pinchMoved) {
					return true;
				}
				if (grid.pinchMode && !grid.pinchApplied) {
					grid.gestureConsumed = true;
					float currentDist = GaldatraStorage.getSpacing(event);
					if (currentDist > GaldatraStorage.minPinchDistance) {
						float ratio = currentDist / grid.pinchStart;
						int dir = 0;
						// Spreading past 1.6 times the start distance calls changeColumnCount(-1),
						// the same as the big-icons button. Closing below 0.6 calls it with +1.
						// Only one step is applied per gesture.
						if (ratio > 1.6f) {
							dir = -1;
						} else if (ratio < 0.6f) {
							dir = 1;
						}
						if (dir != 0) {
							grid.pinchStart = currentDist;
							grid.pinchApplied = true;
							grid.changeColumnCount(dir);
						}
					}
					grid.moveDeltaY = grid.scrollVelocity = 0.0f;
					return true;
				}
				grid.moveDeltaY = grid.dragY - moveY;
				// The x part is measured from dragX, which only advances while an item is
				// dragged. Outside a drag the sideways offset from the down point is added again
				// on every move. Once the total passes touchSlop (a twelfth of the strip's
				// length), the long press and the tap are dropped.
				grid.gestureDistance += FloatMath.sqrt(grid.moveDeltaY * grid.moveDeltaY
						+ (grid.dragX - moveX) * (grid.dragX - moveX));
				if (grid.gestureDistance > grid.touchSlop) {
					grid.touchedIndex = -1;
					grid.gestureConsumed = false;
				}
				if (grid.dragging) {
					grid.dragRect.left += moveX - grid.dragX;
					grid.dragRect.top += moveY - grid.dragY;
					grid.dragX = moveX;
				} else {
					// scrollY grows by the finger's upward movement, so the content follows the
					// finger, and clampScroll keeps it in range.
					grid.scrollY += grid.moveDeltaY;
					grid.clampScroll();
				}
				grid.dragY = moveY;
				// previousStepTime takes the previous move's time. onTouchUp therefore measures from
				// the move before the last one.
				grid.previousStepTime = grid.lastStepTime;
				grid.lastStepTime = System.currentTimeMillis();
				invalidate();
			} else if (isInTouchZone(moveX, moveY) && grid.mode <= 1 && !grid.moved) {
				grid.toolbarDragOffset = grid.isLandscape ? moveY - grid.downY : moveX - grid.downX;
				invalidate();
				float dragSpan = 0.0f;
				boolean triggered = true;
				if (grid.isLandscape) {
					dragSpan = moveY - grid.downY;
					if (!(Math.abs(dragSpan) > grid.dragThreshold)) {
						triggered = false;
					}
				} else {
					dragSpan = moveX - grid.downX;
					if (!(Math.abs(dragSpan) > grid.dragThreshold)) {
						triggered = false;
					}
				}
				// Past dragThreshold the page changes. A drag toward lower x (portrait) or y
				// (landscape) goes to the next page, the other way to the previous one, and pages
				// wrap: with 3 pages, going forward from page 2 gives page 0.
				if (triggered) {
					grid.pendingAction = 0;
					grid.toolbarDragOffset = 0.0f;
					int dir = 0;
					if (dragSpan < 0.0f) {
						dir = 1;
					}
					grid.toolbarPage += dir != 0 ? 1 : -1;
					// dir is reused here as the index of the mode's last page.
					dir = Grid2.toolbarPageCounts[grid.mode] - 1;
					if (grid.toolbarPage < 0) {
						grid.toolbarPage = dir;
					} else if (grid.toolbarPage > dir) {
						grid.toolbarPage = 0;
					}
					buildToolbar();
					invalidate();
					grid.moved = true;
				}
			}
			break;
		case MotionEvent.ACTION_CANCEL:
			onTouchCancel(x, y);
			break;
		// A touch outside the view is handled the same way as a cancel.
		case MotionEvent.ACTION_OUTSIDE:
			onTouchCancel(x, y);
			break;
		default:
			break;
		}
		return true;
	}
}
