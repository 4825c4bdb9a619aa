/*
 * Shows one folder of stored items as a scrollable grid of thumbnails, and lets the user open,
 * reorder, move, check and delete items and reach contact actions before a chosen path is returned
 * to the caller. onCreate picks the starting folder from the intent extras and the saved
 * preferences, builds the paints and finally installs a GridTouchView. loadFolder then pulls entry
 * lists from GaldatraStorage, draws badges or date and time bars onto each thumbnail, restores the
 * saved order and calls layoutThumbnails. Most actions store a numeric step in pendingAction and
 * invalidate gridView, which is shared statically. itemOrder maps display positions to item
 * indexes, and selectedIndex is a display position. onStop saves the folder in use for the next
 * launch.
 */
package com.galdatra.main;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.net.Uri;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

public class Grid2 extends Activity implements OptionSelectedListener
{
	/**
	 * Static, so every call such as invalidate or rescaleToolbarIcons goes through the view built
	 * at the end of onCreate.
	 */
	static GridTouchView gridView;
	/**
	 * Preferences file where onStop writes the current folder and onCreate reads it back, under
	 * the key from getPrefKey.
	 */
	private static String prefsName = "grid2prefs";
	/**
	 * Five icon sets, each as an empty and a full variant. computeThumbnails scales them into
	 * thumbIcons. The set index comes from the first character of a folder's flags info, and the
	 * full variant is used when the folder has matching files.
	 */
	private static final int[][] iconIds = {
		{R.drawable.icon_open_transp, R.drawable.icon_folder_full_transp},
		{R.drawable.icon_phone_transp, R.drawable.icon_phone_full_transp},
		{R.drawable.icon_email_transp, R.drawable.icon_email_full_transp},
		{R.drawable.icon_dispatch_transp, R.drawable.icon_dispatch_full_transp},
		{R.drawable.icon_select_transp, R.drawable.icon_select_full_transp},
		};
	public static final int[] toolbarPageCounts = {2, 2, 1};
	int toolbarX;
	int toolbarY;
	/**
	 * Side of one breadcrumb cell; layoutThumbnails also adds it as extra scroll room below the
	 * top level.
	 */
	int cellSize;
	/**
	 * Display position of the item that another item was dropped on; onOptionSelected uses it for
	 * dialog type 8.
	 */
	int targetIndex;
	/** Current toolbar mode; mode 2 keeps per-item check flags. */
	int mode;
	int pressedButton;
	int dragIndex;
	int bgColor;
	int textColor;
	/**
	 * Type of the last options dialog opened. onOptionSelected branches on it: 8 for a drop, 3 for
	 * delete, and any other value for contact actions.
	 */
	int dialogType;
	/**
	 * Number of checked items in mode 2; showDeleteDialog opens only when this is above zero.
	 */
	int checkedCount;
	int folderFlags;
	int dropIndex;
	private Paint bgPaint;
	Paint strokePaint;
	private Paint textPaint;
	Paint selectFillPaint;
	Paint scrollbarPaint;
	Paint outlinePaint;
	Paint fillPaint;
	boolean isLocationFolder;
	boolean dragging;
	boolean scrolling;
	boolean hideSelectedOnce;
	/**
	 * True when currentFolder is the data root. Breadcrumbs are drawn only below it, and the top
	 * level gets one extra default column.
	 */
	boolean isTopLevel;
	boolean gestureConsumed;
	float downX;
	float downY;
	float lastX;
	float lastY;
	float dragX;
	float dragY;
	float dragOffsetY;
	/** Current folder path. */
	String currentFolder;
	/** Path of the item order file in the current folder. */
	String folderInfoPath;
	/**
	 * Contact folder whose phones, emails and tags onOptionSelected reads for the contact actions.
	 */
	String contactPath;
	String selectedName;
	RectF dragRect;
	RectF selectionRect;
	DelayedHandler actionHandler;
	Rect stripRect;
	Rect[] cellRects;
	/**
	 * Breadcrumb thumbnails. They stay index-aligned with previewPaths because pushPreview always
	 * adds or removes from both together.
	 */
	ArrayList previewBitmaps;
	ArrayList previewPaths;
	Bitmap toolbarBitmap;
	Bitmap stripBitmap;
	private Bitmap plainIconResized;
	private Bitmap dialerIconResized;
	private Bitmap atIconResized;
	Bitmap checkBitmap;
	private Bitmap tagIconResized;
	Bitmap uncheckBitmap;
	boolean isLandscape;
	boolean moved;
	boolean isOpenMode;
	boolean isContactMode;
	boolean canPaste;
	boolean toolbarVisible;
	boolean hasPhone, hasEmail, hasTag;
	boolean flinging;
	boolean redrawAll;
	boolean pressed;
	boolean checkedFlags[];
	float viewWidth, viewHeight;
	float touchSlop;
	float dragThreshold;
	float scrollStart;
	float scrollStartY;
	/**
	 * Scroll offset in content coordinates, kept between 0 and contentHeight by clampScroll.
	 */
	float scrollY;
	float scrollVelocity;
	/**
	 * Maximum scroll value, not the full content height; layoutThumbnails has already subtracted
	 * the view height.
	 */
	float contentHeight;
	float toolbarDragOffset;
	float pinchStart;
	float pinchDistance;
	Bitmap[] modeIcons;
	private Bitmap[][] thumbIcons;
	Resources resources;
	long lastStepTime;
	long previousStepTime;
	float moveDeltaY;
	float flingStartY;
	float flingTime;
	File[] exportFiles;
	String[] itemNames;
	boolean[] itemIsFolder;
	private String[] itemLabels;
	Bitmap[] thumbnails;
	/**
	 * Indexed by item index, not by display position, so lookups always go through itemOrder.
	 */
	RectF[] itemRects;
	/**
	 * Maps display position to item index into itemNames, thumbnails and itemRects.
	 */
	int[] itemOrder;
	int itemCount;
	int thumbSize;
	/**
	 * Display position of the selection. It is -1 while loadFolder starts and -2 once entries are
	 * loaded. Any negative value means no item, and confirmSelection then returns the folder
	 * itself.
	 */
	int selectedIndex;
	private int thumbsPerRow;
	int touchedIndex;
	/**
	 * Step recorded for gridView to carry out on its next draw; this class sets 1, 2, 4, 10, 13
	 * and 16.
	 */
	int pendingAction;
	/**
	 * Read by finishWithResult: -1 cancels, -2 returns the current folder, and any other value is
	 * an item index appended to it.
	 */
	int resultIndex;
	int columnCount;
	int errorResId;
	int buttonSize;
	/**
	 * Side of a breadcrumb thumbnail, centred inside a cellSize cell in the strip.
	 */
	int previewSize;
	int toolbarPage;
	float buttonSpacing;
	int screenWidth, screenHeight;
	int previewCount;
	int previewOffset;
	int[] shadedSlots = new int[6];
	int shadedCount = 0;
	Path shapePath = new Path();
	boolean pinchMode, pinchMoved, pinchApplied;
	float deceleration;
	float gestureDistance;
	float swipeTolerance;
	float scrollbarLeft, scrollbarRight;
	/** The smaller side of the view, from onSizeChanged. */
	int shortSide;
	int mediaIndex;
	/** Suffix of the pictures exported to the gallery: ".jpg" or "_back.jpg". */
	String suffix;
	/** The app icon at breadcrumb size, the root entry of the breadcrumbs. */
	Bitmap iconBitmap;

	/** Keeps the scroll position in range; returns false if it had to be clamped. */
	boolean clampScroll()
	{
		boolean inRange = false;
		if(scrollY < 0.0F)
		{
			scrollY = 0.0F;
		}
		else if(scrollY > contentHeight)
		{
			scrollY = contentHeight;
		}
		else
		{
			inRange = true;
		}
		return inRange;
	}
	/** Returns the position in the display order of the item under the point, or -1. */
	int findItemAt(float x, float y)
	{
		// Scans display positions and tests each item's rect, shifting y by scrollY since rects
		// are in content coordinates. It returns the display position, not the item index.
		for(int idx = 0; idx < itemCount; idx++)
		{
			if(itemRects[itemOrder[idx]].contains(x, scrollY + y)) return idx;
		}
		return -1;
	}
	/**
	 * Gives every rect in the row that ends just before index the height of the row's tallest
	 * thumbnail. It walks backwards while the top equals rowTop. Example: heights 200 and 230 in a
	 * row at top 0 both get bottom 230, so a tap anywhere in the row band can hit an item.
	 */
	private void stretchRowRects(int index, float rowTop, float rowHeight)
	{
		float rowBottom = rowTop + rowHeight;
		for(int i = index - 1; i >= 0; i--)
		{
			RectF rect = itemRects[itemOrder[i]];
			if(rect.top != rowTop) break;
			rect.bottom = rowBottom;
		}
	}
	/**
	 * Loads the toolbar icons for a mode from the shared GaldatraStorage.folderIcons table through
	 * resources. Entering mode 2 clears all checks; leaving it moves the toolbar to page 0 for
	 * contacts or page 1 otherwise. With rescale false, gridView is not touched.
	 */
	void setMode(int newMode, boolean rescale)
	{
		int oldMode = mode;
		// -1 selects the default mode for the current folder type
		if(newMode == -1)
		{
			if(isContactMode) newMode = 1;
			else newMode = 0;
		}
		mode = newMode;
		int iconCount = GaldatraStorage.folderIcons[mode].length;
		modeIcons = new Bitmap[iconCount];
		if(mode == 0)
		{
			// This writes into the shared GaldatraStorage.folderIcons table before decoding, so the first
			// icon of mode 0 follows isOpenMode.
			GaldatraStorage.folderIcons[mode][0] = isOpenMode ? R.drawable.icon_validate_open : R.drawable.icon_validate_save;
		}
		for(int i = 0; i < iconCount; i++)
		{
			modeIcons[i] = BitmapFactory.decodeResource(resources, GaldatraStorage.folderIcons[mode][i]);
		}
		if(mode == 2)
		{
			if(isContactMode)
			{
				// In contact mode, slots 4 and 5 of the mode 2 icons are replaced, so that row of
				// the table needs at least six entries.
				modeIcons[4] = BitmapFactory.decodeResource(resources, R.drawable.icon_doc2galry_onblack);
				modeIcons[5] = BitmapFactory.decodeResource(resources, R.drawable.icon_black);
			}
			// The flags are sized to itemCount at the moment of entry, and every check starts
			// cleared.
			checkedFlags = new boolean[itemCount];
			for(int i = 0; i < itemCount; i++)
			{
				checkedFlags[i] = false;
			}
			checkedCount = 0;
			toolbarPage = 0;
		}
		else if(oldMode == 2 && mode != 2)
		{
			toolbarPage = isContactMode ? 0 : 1;
		}
		if(rescale) gridView.rescaleToolbarIcons();
	}
	/**
	 * dialogType 2 sends the choice to the contact branch of onOptionSelected. The phone option is
	 * offered only when the contact has phones and the showPhoneShortcut setting is on.
	 */
	void showContactOptions(boolean hasPhones, boolean hasEmails)
	{
		dialogType = 2;
		boolean portrait = !isLandscape;
		boolean phoneAvailable = hasPhones && GaldatraStorage.showPhoneShortcut;
		new IconOptionsDialog(this, this, 2, null, portrait, phoneAvailable, hasEmails, false).show();
	}
	/**
	 * Moves an entry of the current folder into destFolder under the same name. Any return other
	 * than -1 is a string resource, shown in the error dialog after a redraw.
	 */
	void moveFolderAndRefresh(String srcName, String destFolder)
	{
		String srcPath = currentFolder + "/" + srcName;
		String destPath = destFolder + "/" + srcName;
		errorResId = moveFolderRecursive(srcPath, destPath);
		if(errorResId != -1)
		{
			gridView.invalidate();
			showErrorDialog();
		}
	}
	/**
	 * Going forward pushes a breadcrumb and opens its folder. Going back pops the last one and
	 * reopens the folder now on top, so going back needs at least two entries. In both cases the
	 * strip is rebuilt through setCurrentFolder and pendingAction 4 is left for the view.
	 */
	void pushPreview(String folderPath, boolean forward, Bitmap thumbnail)
	{
		if(forward)
		{
			previewBitmaps.add(thumbnail);
			previewPaths.add(folderPath);
		}
		else // pop back to the previous folder
		{
			previewBitmaps.remove(previewBitmaps.size() - 1);
			previewPaths.remove(previewPaths.size() - 1);
			// Both lists have just shrunk together, so the size of one is a valid last index into
			// the other.
			folderPath = (String)previewPaths.get(previewBitmaps.size() - 1);
		}
		setCurrentFolder(folderPath);
		pendingAction = 4;
		gridView.invalidate();
	}
	/**
	 * Puts the path in the "res" extra. Example: currentFolder "/a" with itemNames[3] "b" gives
	 * "/a/b" for resultIndex 3, "/a" for -2, and an empty string with RESULT_CANCELED for -1.
	 */
	void finishWithResult(boolean addShortcut)
	{
		int resultCode = Activity.RESULT_OK;
		String result;
		if(resultIndex == -1)
		{
			result = "";
			resultCode = Activity.RESULT_CANCELED;
		}
		else
		{
			result = currentFolder;
			if(resultIndex != -2) result += "/" + itemNames[resultIndex];
		}
		Intent returnIntent = new Intent();
		returnIntent.putExtra("res", result);
		returnIntent.putExtra("addshortcut", addShortcut);
		setResult(resultCode, returnIntent);
		finish();
	}
	void showDropDialog()
	{
		showOptionsDialog(8);
	}
	/**
	 * Acts only when isSelectedItemEnabled returns false. In open mode it hands off to
	 * selectCurrent; otherwise it returns the selected item, or the folder itself when nothing is
	 * selected.
	 */
	void confirmSelection()
	{
		if(!isSelectedItemEnabled())
		{
			if(isOpenMode)
			{
				selectCurrent();
			}
			else
			{
				resultIndex = selectedIndex >= 0 ? itemOrder[selectedIndex] : -2;
				finishWithResult(false);
			}
		}
	}
	boolean canOpenSelectedFolder()
	{
		return canOpenSelected() && itemIsFolder[itemOrder[selectedIndex]];
	}
	/**
	 * Type 3 is the delete dialog, offered only when at least one item is checked.
	 */
	void showDeleteDialog()
	{
		if(checkedCount > 0) showOptionsDialog(3);
	}
	/** True when the items are shown in their natural order or the order cannot be changed. */
	boolean isDefaultOrder()
	{
		if(!isLocationFolder)
		{
			// The order is reported as default in the location folder and in contact folders that hide a
			// column, because it cannot be changed there.
			if(!isContactMode || hasPhone && hasEmail && hasTag)
			{
				for(int idx = 0; idx < itemCount; idx++)
				{
					if(itemOrder[idx] != idx) return false;
				}
			}
		}
		return true;
	}
	/**
	 * The help page gets mode 6 for contacts and 5 otherwise, and the stored last URL is cleared
	 * first.
	 */
	void showHelp()
	{
		Intent intent = new Intent();
		intent.putExtra("mode", isContactMode ? 6 : 5);
		GaldatraStorage.lastHelpUrl = "";
		intent.setClass(this, WebView1.class);
		startActivity(intent);
	}
	void cancelAndFinish()
	{
		resultIndex = -1;
		finishWithResult(false);
	}
	void showPasteError()
	{
		errorResId = R.string.cant_paste_file;
		showErrorDialog();
	}
	/**
	 * Dialog 2 is built in onCreateDialog from errorResId. Removing it first makes Android rebuild
	 * it with the current message instead of reusing the cached one.
	 */
	final void showErrorDialog()
	{
		removeDialog(2); // dismiss previous if any
		showDialog(2);
	}
	private void showOptionsDialog(int type)
	{
		dialogType = type;
		boolean portrait = !isLandscape;
		new IconOptionsDialog(this, this, type, "", portrait, false, false, false).show();
	}
	/**
	 * Ignores null. After recycle the bitmap can no longer be drawn, so callers replace their
	 * reference right away.
	 */
	static void recycleBitmap(Bitmap bitmap)
	{
		if(bitmap != null)
		{
			bitmap.recycle();
			System.gc();
		}
	}
	/**
	 * Copies the four edges, so selectionRect holds no reference to the caller's rect.
	 */
	void setSelectionRect(RectF rect)
	{
		selectionRect.left = rect.left;
		selectionRect.top = rect.top;
		selectionRect.right = rect.right;
		selectionRect.bottom = rect.bottom;
	}
	/**
	 * Recomputes the order file name, with folderct.info for contacts, and the location and
	 * top-level flags. Entries are not reloaded here; callers follow with loadFolder or
	 * pendingAction 4.
	 */
	void setCurrentFolder(String path)
	{
		currentFolder = path;
		folderInfoPath = currentFolder + "/";
		folderInfoPath += isContactMode ? "folderct.info" : "folder.info";
		isLocationFolder = GaldatraStorage.hasPrefix(currentFolder, GaldatraStorage.locationDir);
		isTopLevel = GaldatraStorage.isSameText(currentFolder, GaldatraStorage.dataDir);
		if(!isTopLevel) if(previewPaths.size() > 0) buildPreviewStrip();
	}
	/**
	 * Unlike moveFolderRecursive, this copies and merges into an existing destination. The source
	 * stays in place, and the result of the sidecar .jpg copy is ignored.
	 */
	final boolean copyFolderMerging(String sourcePath, String destPath)
	{
		// The destination is created only when it is missing, so the copy merges into whatever is
		// already there.
		if(!(new File(destPath).exists() ? true : GaldatraStorage.makeDirs(destPath))) return false;
		File[] files = new File(sourcePath).listFiles();
		int length = files.length;
		for(int idx = 0; idx < length; idx++)
		{
			String srcItem = files[idx].getPath();
			String dstItem = destPath + "/" + files[idx].getName();
			if(new File(srcItem).isDirectory())
			{
				// The first child that fails aborts the copy and returns false, leaving the
				// entries copied so far in place.
				if(!copyFolderMerging(srcItem, dstItem)) return false;
			}
			else if(!GaldatraStorage.copyFile(srcItem, dstItem)) return false;
		}
		// The .jpg file stored beside the folder under the folder's name is copied with it.
		GaldatraStorage.copyFile(sourcePath + ".jpg", destPath + ".jpg");
		return true;
	}
	/**
	 * Returns -1 on success, or a string resource for the first failure: destination already
	 * exists, cannot create it, or cannot delete the emptied source. Files are renamed one by one
	 * and subfolders recurse, stopping at the first failing subfolder.
	 */
	final int moveFolderRecursive(String sourcePath, String destPath)
	{
		int result;
		if(new File(destPath).exists()) result = R.string.folder_already_exists;
		else if(GaldatraStorage.makeDirs(destPath))
		{
			File[] files = new File(sourcePath).listFiles();
			int length = files.length;
			for(int idx = 0; idx < length; idx++)
			{
				String suffix = "/" + files[idx].getName();
				String srcItem = sourcePath + suffix;
				String dstItem = destPath + suffix;
				if(files[idx].isDirectory())
				{
					result = moveFolderRecursive(srcItem, dstItem);
					if(result != -1) return result;
				}
				else GaldatraStorage.renameFile(srcItem, dstItem);
			}
			GaldatraStorage.renameFile(sourcePath + ".jpg", destPath + ".jpg");
			// The source is deleted only after all its children and the sibling .jpg have been
			// renamed away.
			if(!GaldatraStorage.deleteRecursive(sourcePath)) return R.string.cant_delete_folder;
			else return -1;
		}
		else result = R.string.cant_create_folder;
		return result;
	}
	/**
	 * Three separate keys, so the contact, open and save uses each remember their own last folder.
	 */
	private String getPrefKey()
	{
		return isContactMode ? "foldercontact" : isOpenMode ? "folderopen" : "foldersave";
	}
	/**
	 * Clears the stored mode in phonemailprefs before launching PhoneMail. With create true it
	 * passes the current folder; otherwise it passes the selected item and returns silently
	 * without a valid selection. Request code 1 is matched in onActivityResult.
	 */
	void openPhoneMail(boolean create)
	{
		SharedPreferences.Editor editor = getSharedPreferences("phonemailprefs", MODE_PRIVATE).edit();
		editor.putInt("mMode", -1);
		editor.commit();
		Intent intent = new Intent();
		intent.setClass(this, PhoneMail.class);
		String folder = currentFolder;
		if(!create)
		{
			if(selectedIndex < 0 || selectedIndex >= itemOrder.length) return;
			folder += "/" + itemNames[itemOrder[selectedIndex]];
		}
		intent.putExtra("folder", folder);
		intent.putExtra("create", create);
		intent.putExtra("iscontact", isContactMode);
		intent.putExtra("openphonemail", -1);
		startActivityForResult(intent, 1);
	}
	/**
	 * Reordering is refused in the location folder, and in a contact folder unless phone, email and tag are
	 * all shown. This is the same condition under which isDefaultOrder checks the order and
	 * saveOrder writes it.
	 */
	boolean moveItem(int target)
	{
		boolean blocked = isContactMode && !(hasPhone && hasEmail && hasTag);
		if(isLocationFolder || blocked)
		{
			hideSelectedOnce = false;
			if(blocked)
			{
				// The toast picture names the first column that is hidden. Example: phone shown
				// but email hidden gives the at icon.
				int drawable;
				if(!hasPhone)
				{
					drawable = R.drawable.icon_dialer_eye;
				}
				else if(!hasEmail)
				{
					drawable = R.drawable.icon_at_eye;
				}
				else drawable = R.drawable.icon_folder_eye;
				GaldatraStorage.showPictureToast(drawable, gridView.getContext());
			}
			gridView.invalidate();
			return false;
		}
		// movedItem is the index of the item being moved.
		// The entries between the old and new display positions shift by one toward the old slot.
		// Example: order [0,1,2,3], selectedIndex 3, target 1 gives [0,3,1,2].
		int movedItem = itemOrder[selectedIndex];
		if(target < selectedIndex)
		{
			for(int i = selectedIndex; i >= target + 1; i--)
			{
				itemOrder[i] = itemOrder[i - 1];
			}
		}
		else
		{
			for(int i = selectedIndex; i < target; i++)
			{
				itemOrder[i] = itemOrder[i + 1];
			}
		}
		// The selection follows the moved item, and pendingAction 1 tells the view the order
		// changed.
		itemOrder[target] = movedItem;
		pendingAction = 1;
		selectedIndex = target;
		return true;
	}
	/**
	 * Checks only for a leading '+' and at least one more character. Top-level names with 'a'
	 * after the '+' get the plain app icon and count as openable.
	 */
	static boolean isPhoneNumber(String token)
	{
		return token.length() > 1 && token.charAt(0) == '+';
	}
	/**
	 * Expects the hour at positions 0-1 and the minutes at 3-4. In 12-hour mode, "00:05" gives
	 * "12:05 am", "12:30" gives "12:30 pm" and "13:45" gives "01:45 pm". An unparsable hour stays
	 * 0 and shows as 12 am.
	 */
	private static String formatTime(String timeHHMM)
	{
		int hour = 0;
		String hourStr = timeHHMM.substring(0, 2);
		String minuteStr = timeHHMM.substring(3, 5);
		if(GaldatraStorage.use24Hour)
		{
			return hourStr + ":" + minuteStr;
		}
		else
		{
			String ampm;
			try
			{
				hour = Integer.parseInt(hourStr);
			}
			catch(NumberFormatException e)
			{
			}
			ampm = hour < 12 ? "am" : "pm"; //$NON-NLS-1$
			if(hour < 13)
			{
				if(hour == 0) hour = 12;
			}
			else hour -= 12;
			String timeString = GaldatraStorage.padToTwoDigits(hour + ""); //$NON-NLS-1$
			return timeString + ":" + minuteStr + " " + ampm; //$NON-NLS-1$
		}
	}
	/**
	 * canPaste is decided by the first clipboard directory, or else the first matching file. A
	 * directory counts only if no entry of that name exists here. A file counts outside contact
	 * mode when its name has at least 4 characters and is not already here. The test on the fifth
	 * character is inverted in the location folder.
	 */
	final void checkPasteState()
	{
		canPaste = false;
		if(GaldatraStorage.clipboardDir != null)
		{
			File[] files = (new File(GaldatraStorage.clipboardDir)).listFiles();
			if(files != null)
			{
				int filesLength = files.length;
				if(filesLength != 0)
				{
					for(int idx = 0; idx < filesLength; idx++)
					{
						String fileName = files[idx].getName();
						if(files[idx].isDirectory())
						{
							boolean pasteable = !(new File(currentFolder + "/" + fileName)).exists();
							canPaste = pasteable;
							return;
						}
						if(!GaldatraStorage.isHwoFile(fileName))
						{
							// Entries that are not directories and fail isHwoFile are skipped
							// without deciding anything.
							continue;
						}
						if(isContactMode)
						{
							return;
						}
						if(fileName.length() < 4)
						{
							return;
						}
						boolean exists = (new File(currentFolder + "/" + fileName)).exists();
						if(exists)
						{
							return;
						}
						boolean pasteable = fileName.length() > 4 && fileName.charAt(4) == '-';
						if(isLocationFolder)
						{
							pasteable = !pasteable;
						}
						canPaste = pasteable;
						return;
					}
					// nothing matching was found in the clipboard
					if(isLocationFolder) canPaste = true;
				}
			}
		}
	}
	void computeThumbnails(int colCount)
	{
		int thumbIconSize;
		float colCountExtra = colCount;
		if(isLandscape) colCountExtra += 1.0F;
		// The width is shrunk by 1/70 and divided by the column count, plus one in landscape.
		// Example: width 700, 3 columns gives thumbSize 230, iconMargin 25, badge size 57.
		thumbSize = (int)((viewWidth - viewWidth/70.0F) / colCountExtra);
		GaldatraStorage.iconMargin = thumbSize / 9;
		thumbIconSize = thumbSize / 4;
		if(thumbIconSize < 0) thumbIconSize = 1;
		// Every icon set and variant, and then each badge, is decoded again at the new size, and
		// the previous bitmap is recycled first.
		for(int iconSet = 0; iconSet < 5; iconSet++)
		{
			for(int col = 0; col < 2; col++)
			{
				recycleBitmap(thumbIcons[iconSet][col]);
				thumbIcons[iconSet][col] = Bitmap.createScaledBitmap(
						BitmapFactory.decodeResource(resources, iconIds[iconSet][col])
						, thumbIconSize, thumbIconSize, true
						);
			}
		}
		recycleBitmap(plainIconResized);
		plainIconResized = Bitmap.createScaledBitmap(BitmapFactory.decodeResource(resources, R.drawable.icon)
				, thumbIconSize, thumbIconSize, true
				);
		recycleBitmap(dialerIconResized);
		dialerIconResized = Bitmap.createScaledBitmap(BitmapFactory.decodeResource(resources, R.drawable.icon_dialer_transp)
				, thumbIconSize, thumbIconSize, true
				);
		recycleBitmap(atIconResized);
		atIconResized = Bitmap.createScaledBitmap(BitmapFactory.decodeResource(resources, R.drawable.icon_at_transp)
				, thumbIconSize, thumbIconSize, true
				);
		recycleBitmap(tagIconResized);
		tagIconResized = Bitmap.createScaledBitmap(BitmapFactory.decodeResource(resources, R.drawable.icon_tag_transp)
				, thumbIconSize, thumbIconSize, true
				);
	}
	/**
	 * Renders the breadcrumbs into one bitmap, keeping only the last ones that fit across.
	 * Example: cellSize 100 and width 450 allow 4; with 6 entries previewOffset is 2, entries 2 to
	 * 5 fill columns 0 to 3, and the strip is 400 wide.
	 */
	private void buildPreviewStrip()
	{
		int previewIndex;
		int left, top;
		recycleBitmap(stripBitmap);
		previewCount = previewBitmaps.size();
		previewOffset = 0;
		int iconCount = previewCount;
		int cellsPerRow = (int)viewWidth / cellSize;
		if(previewCount > cellsPerRow)
		{
			iconCount = previewCount;
			previewOffset = iconCount - cellsPerRow;
			previewCount = cellsPerRow;
		}
		int stripWidth = previewCount * cellSize;
		int stripHeight = cellSize;
		stripBitmap = Bitmap.createBitmap(stripWidth, stripHeight, Bitmap.Config.ARGB_8888);
		float offsetX = ((float)cellSize - (float)previewSize) / 2.0F;
		// Shift binds more loosely than minus, so this is (cellSize - previewSize) / 2, the
		// vertical centring inside a cell.
		int offsetY = cellSize - previewSize >> 1;
		Canvas canvas = new Canvas(stripBitmap);
		canvas.drawColor(bgColor);
		for(previewIndex = previewOffset; previewIndex < iconCount; previewIndex++)
		{
			int columnIndex = previewIndex - previewOffset;
			canvas.drawBitmap((Bitmap)previewBitmaps.get(previewIndex)
					, (int)((float)columnIndex * cellSize + offsetX)
					, offsetY
					, null);
		}
		if(isLandscape)
		{
			// The strip is centred horizontally. In landscape it sits one cell above the bottom,
			// otherwise two.
			left = (int)viewWidth - stripWidth >> 1;
			top = screenHeight - cellSize;
		}
		else
		{
			// Portrait centres on screenWidth, while landscape uses viewWidth.
			left = screenWidth - stripWidth >> 1;
			top = screenHeight - cellSize * 2;
		}
		stripRect = new Rect(left, top, stripWidth + left, top + stripHeight);
	}
	/**
	 * Rebuilds all per-folder state: paste state, display settings, entry names, thumbnails with
	 * badges or date bars, item order and layout. Thumbnails from a previous load must already be
	 * recycled by the caller, as reloadFolder does.
	 */
	final void loadFolder()
	{
		checkPasteState();
		itemCount = 0;
		selectedIndex = -1;
		int[] folderInfo = GaldatraStorage.readDisplayInfo(currentFolder);
		// Stored display info holds column count, phone, email and tag flags, and folderFlags.
		// Without it the three flags keep their previous values, which start as true.
		if(folderInfo != null && folderInfo.length > 4)
		{
			columnCount = folderInfo[0];
			hasPhone = folderInfo[1] != 0;
			hasEmail = folderInfo[2] != 0;
			hasTag = folderInfo[3] != 0;
			folderFlags = folderInfo[4];
		}
		else
		{
			float screenDiagonal = GaldatraStorage.computeScreenDiagonal(getWindowManager());
			// Example: a diagonal of 10 gives 3 columns, and 4 at the top level.
			columnCount = screenDiagonal < 8.0F ? 2
										: screenDiagonal < 16.0F ? 3
										: screenDiagonal < 22.0F ? 4
												                 : 5;
			if(isTopLevel) columnCount++;
		}
		// loadEntries fills static arrays in GaldatraStorage, which are picked up right after.
		GaldatraStorage.loadEntries(currentFolder, isContactMode, hasPhone, hasEmail, hasTag, isTopLevel, isLocationFolder, true);
		if(GaldatraStorage.entryNames != null)
		{
			itemNames = GaldatraStorage.entryNames;
			itemLabels = GaldatraStorage.entryLabels;
			itemIsFolder = GaldatraStorage.entryFlags;
			itemCount = itemNames.length;
			computeThumbnails(columnCount);
			scrollY = 0;
			selectedIndex = -2;
			thumbnails = new Bitmap[itemCount];
			itemRects = new RectF[itemCount];
			itemOrder = new int[itemCount];
			// readFolderOrder returns true when a stored order was read into itemOrder, and that
			// order is then written straight back.
			boolean useNaturalOrder = !GaldatraStorage.readFolderOrder(folderInfoPath, itemOrder);
			if(!useNaturalOrder) saveOrder();
			for(int idx = 0; idx < itemCount; idx++)
			{
				recycleBitmap(thumbnails[idx]);
				thumbnails[idx] = GaldatraStorage.buildThumbnail(itemIsFolder[idx], currentFolder + "/" + itemNames[idx], itemNames[idx], thumbSize, true, false);
				// A null thumbnail is taken as out of memory. The list is cut to the items already
				// built, and natural order replaces the stored one, which could point past the
				// cut.
				if(thumbnails[idx] == null)
				{
					Toast.makeText(getApplicationContext()
							, getText(R.string.out_of_mem_grid2).toString()
							, Toast.LENGTH_LONG).show();
					itemCount = idx;
					useNaturalOrder = true;
					break;
				}
				Bitmap thumbnail = thumbnails[idx];
				Canvas canvas = new Canvas(thumbnail);
				int iconWidth;
				int iconHeight;
				int thumbWidth = canvas.getWidth();
				int thumbHeight = canvas.getHeight();
				int margin = GaldatraStorage.iconMargin;
				if(itemIsFolder[idx])
				{
					iconWidth = thumbIcons[0][0].getWidth();
					// Icons are square, so the icon's width doubles as its height and places it
					// along the bottom edge.
					iconHeight = thumbHeight - iconWidth;
					if(iconHeight >= 0)
					{
						Bitmap icon;
						String itemName = itemNames[idx];
						if(isTopLevel && isPhoneNumber(itemName) && itemName.charAt(1) == 'a')
						{
							icon = plainIconResized;
						}
						else
						{
							String folderPath = currentFolder + "/" + itemNames[idx];
							File[] files = (new File(folderPath)).listFiles(new HwoFileFilter(this));
							boolean hasContent = files != null && files.length > 0;
							int iconIndex = 0;
							boolean hasPhoneIcon = false;
							boolean hasEmailIcon = false;
							boolean hasTagIcon = false;
							// The first character is a digit selecting the icon set, and the next
							// three are '1' for phone, email and tag badges. Example: "2101" gives
							// set 2 with phone and tag badges.
							String typeString = GaldatraStorage.readFlagsInfo(folderPath);
							if(typeString.length() >= 4)
							{
								iconIndex = typeString.charAt(0) - 48;
								hasPhoneIcon = typeString.charAt(1) == '1';
								hasEmailIcon = typeString.charAt(2) == '1';
								hasTagIcon = typeString.charAt(3) == '1';
							}
							icon = thumbIcons[iconIndex][hasContent ? 1 : 0];
							// Badges are right-aligned, one icon width apart: phone at the far
							// right, email to its left, tag next.
							if(hasPhoneIcon)
							{
								int offsetX = thumbWidth - iconWidth;
								canvas.drawBitmap(dialerIconResized, offsetX, iconHeight, null);
							}
							if(hasEmailIcon)
							{
								int offsetX = thumbWidth - iconWidth * 2;
								canvas.drawBitmap(atIconResized, offsetX, iconHeight, null);
							}
							if(hasTagIcon)
							{
								int offsetX = thumbWidth - iconWidth * 3;
								canvas.drawBitmap(tagIconResized, offsetX, iconHeight, null);
							}
						}
						canvas.drawBitmap(icon, 1.0F, iconHeight, null);
					}
				}
				else
				{
					// Files get a filled band the height of iconMargin along the bottom, with the
					// date on the left and the time on the right.
					bgPaint.setColor(-16742264);
					int textStartY = thumbnail.getHeight() - margin;
					canvas.drawRect(0.0F, textStartY, thumbWidth, thumbHeight, bgPaint);
					String dateStr = itemLabels[idx];
					String dateTimeStr;
					if(isLocationFolder)
					{
						dateTimeStr = dateStr;
					}
					else
					{
						// Outside the location folder, the last two characters of the label are
						// dropped. Positions 0-9 hold year, month and day, and the time starts at
						// position 12.
						dateTimeStr = dateStr.substring(0, dateStr.length() - 2);
						String datePart = dateTimeStr.substring(0, 10);
						int year = 0;
						int month = 0;
						int day = 0;
						boolean dateValid;
						try
						{
							// java.util.Date counts years from 1900 and months from 0, hence the
							// offsets.
							year = Integer.parseInt(datePart.substring(0, 4)) - 1900;
							month = Integer.parseInt(datePart.substring(5, 7)) - 1;
							day = Integer.parseInt(datePart.substring(8, 10));
							dateValid = true;
						}
						catch(NumberFormatException numEx)
						{
							dateValid = false;
						}
						if(dateValid)
						{
							dateStr = new SimpleDateFormat(
									GaldatraStorage.dateFormats[GaldatraStorage.dateFormatIndex] + " yyyy").format(new Date(year, month, day));
						}
						else dateStr = "?"; //$NON-NLS-1$
					}
					// Text is 60% of the band height, with its baseline 1.2 text sizes below the
					// band's top.
					float textSize = margin * 0.6F;
					textPaint.setTextSize(textSize);
					textPaint.setTextAlign(Paint.Align.LEFT);
					float textBaseline = textSize * 1.2F + textStartY;
					canvas.drawText(" " + dateStr, 0.0F, textBaseline, textPaint);
					if(!isLocationFolder)
					{
						String timeStr = formatTime(dateTimeStr.substring(12));
						textPaint.setTextAlign(Paint.Align.RIGHT);
						canvas.drawText(timeStr + " ", thumbWidth, textBaseline, textPaint); //$NON-NLS-1$
					}
				}
			}
			// Identity order when no stored order was read or the thumbnail list was cut short.
			if(useNaturalOrder)
			{
				for(int idx = 0; idx < itemCount; idx++)
				{
					itemOrder[idx] = idx;
				}
			}
			layoutThumbnails();
		}
	}
	/**
	 * Writes item names in display order, separated by commas, replacing any earlier file. Contact
	 * folders that hide a column are skipped, as in moveItem and isDefaultOrder, and write errors
	 * are ignored.
	 */
	final void saveOrder()
	{
		if(!isContactMode || hasPhone && hasEmail && hasTag)
		{
			try
			{
				File folderInfo = new File(folderInfoPath);
				if(folderInfo.exists())
				{
					folderInfo.delete();
				}
				try(FileOutputStream fos = new FileOutputStream(folderInfo);
					OutputStreamWriter out = new OutputStreamWriter(fos))
				{
					int lastIndex = itemCount - 1;
					for(int i = 0; i < lastIndex; i++)
					{
						out.write(itemNames[itemOrder[i]] + ",");
					}
					out.write(itemNames[itemOrder[lastIndex]]);
				}
			}
			catch(IOException err)
			{
			}
		}
	}
	/**
	 * Scrolls just far enough to show the selected rect, with the top edge taking priority.
	 * Example: scrollY 0, viewHeight 800 and a rect from 700 to 950 give scrollY 150. It needs a
	 * selection at 0 or above.
	 */
	void scrollToSelected()
	{
		RectF rect = itemRects[itemOrder[selectedIndex]];
		if(rect.top < scrollY)
		{
			scrollY = rect.top;
		}
		else if(rect.bottom > scrollY + viewHeight)
		{
			scrollY = rect.bottom - viewHeight;
		}
	}
	final void layoutThumbnails()
	{
		// thumbsPerRow is the number of thumbnails that fit across. With more than
		// one, spacing spreads them so the first starts at the left edge and the last ends at the
		// right. Example: width 700, thumb 225 gives 3 across, spacing 237, rowGap 12, rowStartX
		// 0.
		thumbsPerRow = (int)(viewWidth / thumbSize);
		// rowGap is the leftover width shared between columns, and it is reused as the vertical
		// gap between rows.
		int spacing = (int)viewWidth;
		int rowGap = spacing - thumbsPerRow * thumbSize;
		if(thumbsPerRow > 1)
		{
			rowGap /= thumbsPerRow - 1;
			spacing = (spacing - thumbSize) / (thumbsPerRow - 1);
		}
		int rowStartX = (int)viewWidth - ((thumbsPerRow - 1) * spacing + thumbSize) >> 1;
		contentHeight = 0;
		int maxRowHeight = 0;
		float xPos = rowStartX;
		int colIndex = 0;
		float rowY = 0.0F;
		for(int idx = 0; idx < itemCount; idx++)
		{
			int itemIndex = itemOrder[idx];
			Bitmap thumbnail = thumbnails[itemIndex];
			int thumbWidth = thumbnail.getWidth();
			// A thumbnail that would cross the right edge starts a new row, after the finished
			// row's rects are stretched to its height.
			if(thumbWidth + xPos > viewWidth)
			{
				stretchRowRects(idx, rowY, maxRowHeight);
				rowY += maxRowHeight + rowGap;
				xPos = rowStartX;
				maxRowHeight = 0;
				colIndex = 0;
			}
			int thumbHeight = thumbnail.getHeight();
			if(thumbHeight > maxRowHeight) maxRowHeight = thumbHeight;
			RectF thumbRect = new RectF(xPos, rowY, thumbWidth + xPos, thumbHeight + rowY);
			itemRects[itemIndex] = thumbRect;
			if(thumbRect.bottom > contentHeight) contentHeight = thumbRect.bottom;
			colIndex++;
			// The next x comes from the column number times spacing, not from adding widths, so
			// narrower thumbnails still line up in columns.
			xPos = colIndex * spacing + rowStartX;
		}
		// Stretches the last row, which has no wrap to trigger it.
		stretchRowRects(itemCount, rowY, maxRowHeight);
		// Turns the content bottom into a scroll limit. Example: bottom 1500, view 800 and
		// cellSize 100 below the top level give 800; anything negative becomes 0.
		contentHeight -= viewHeight;
		if(!isTopLevel) contentHeight += cellSize;
		if(contentHeight < 0.0F) contentHeight = 0.0F;
	}
	/**
	 * Old thumbnails are recycled before loadFolder replaces the array that holds them.
	 */
	void reloadFolder()
	{
		for(int idx = 0; idx < itemCount; idx++)
		{
			recycleBitmap(thumbnails[idx]);
		}
		loadFolder();
		gridView.invalidate();
	}
	/**
	 * False with no selection, an index outside the names, or a name starting with '+'.
	 */
	final boolean canOpenSelected()
	{
		if(selectedIndex < 0) return false;
		int itemIndex = itemOrder[selectedIndex];
		if(itemIndex >= itemNames.length) return false;
		return itemNames[itemIndex].charAt(0) != '+';
	}
	/**
	 * With no selection, true only in open mode or in the location folder while lastLocation is
	 * null. In open mode a selected item counts only if it is a folder, or at the top level a name
	 * with 'a' after '+'. Otherwise files count, and folders count only when lastLocation is null
	 * and the name starts with locationDir.
	 */
	final boolean isSelectedItemEnabled()
	{
		if(selectedIndex < 0)
		{
			if(!(isOpenMode || isLocationFolder && GaldatraStorage.lastLocation == null)) return false;
		}
		else
		{
			int itemIndex = itemOrder[selectedIndex];
			boolean isDir = itemIsFolder[itemIndex];
			String itemName = itemNames[itemIndex];
			if(isOpenMode)
			{
				if(isTopLevel)
				{
					if(!(isDir || isPhoneNumber(itemName) && itemName.charAt(1) == 'a')) return false;
				}
				else
				{
					if(!isDir) return false;
				}
			}
			else
			{
				if(isDir)
				{
					if(!(GaldatraStorage.lastLocation == null && GaldatraStorage.hasPrefix(itemName, GaldatraStorage.locationDir))) return false;
				}
			}
		}
		return true;
	}
	/**
	 * Records the item and leaves pendingAction 2 when it is a folder or isSelectedItemEnabled
	 * returns false; otherwise it only redraws.
	 */
	final void selectCurrent()
	{
		if(selectedIndex < 0) return;
		int itemIndex = itemOrder[selectedIndex];
		if(!isSelectedItemEnabled() || itemIsFolder[itemIndex])
		{
			resultIndex = itemIndex;
			pendingAction = 2;
		}
		gridView.invalidate();
	}
	/**
	 * Never goes below two columns. Example: 2 with delta -1 is ignored, while 2 with delta +1
	 * becomes 3 and leaves pendingAction 10.
	 */
	void changeColumnCount(int delta)
	{
		if(columnCount + delta >= 2)
		{
			pendingAction = 10;
			columnCount += delta;
			gridView.invalidate();
		}
	}
	void resetOrder()
	{
		new File(folderInfoPath).delete();
		for(int idx = 0; idx < itemCount; idx++)
		{
			itemOrder[idx] = idx;
		}
		saveOrder();
		loadFolder();
		gridView.invalidate();
	}
	/**
	 * Resizes the icons for the new column count, asks the view to save its settings, and leaves
	 * pendingAction 4 for the relayout.
	 */
	void applyColumnCount()
	{
		computeThumbnails(columnCount);
		gridView.persistViewSettingsNow();
		pendingAction = 4;
		gridView.invalidate();
	}
	/**
	 * Handles the answer to whichever options dialog dialogType names, after clearing
	 * hideSelectedOnce and redrawing.
	 */
	@Override
	public final void onOptionSelected(int option)
	{
		hideSelectedOnce = false;
		gridView.invalidate();
		if(dialogType == 8)
		{
			// For a drop, option 0 moves the selected item into the target folder and option 1
			// reorders it to the target position. Only after a successful step is the selected
			// item hidden for one draw.
			if(option < 0 || option > 1) return;
			if(option == 0)
			{
				moveFolderAndRefresh(itemNames[itemOrder[selectedIndex]], currentFolder + "/" + itemNames[itemOrder[targetIndex]]);
				pendingAction = 4;
			}
			else
			{
				if(!moveItem(targetIndex)) return;
			}
			hideSelectedOnce = true;
			return;
		}
		if(dialogType == 3)
		{
			if(option == 0)
			{
				// Option 0 of the delete dialog leaves the deletion to the view as pendingAction
				// 13.
				pendingAction = 13;
			}
		}
		else
		{
			ArrayList phoneList = new ArrayList(), emailList = new ArrayList(), tagList = new ArrayList();
			GaldatraStorage.readContactInfo(contactPath, phoneList, emailList, tagList);
			if(option == 0)
			{
				if(phoneList.size() > 0)
				{
					// Only the first phone is used. ACTION_CALL places the call directly rather
					// than opening the dialer.
					final String uriString = "tel:" + GaldatraStorage.stripFirstLine((String)phoneList.get(0));
					final Intent dialIntent = new Intent(Intent.ACTION_CALL, Uri.parse(uriString));
					startActivity(dialIntent);
				}
			}
			else if(option == 1)
			{
				// All phones are joined with commas into one sms address, and nothing happens when
				// there are none.
				final String phoneNumbers = GaldatraStorage.joinLines(phoneList, ",");
				if(phoneNumbers.length() == 0)
					return;
				final Intent smsIntent = new Intent(Intent.ACTION_VIEW, Uri.fromParts("sms", phoneNumbers, null));
				startActivity(smsIntent);
			}
			else if(option == 2)
			{
				final String emails = GaldatraStorage.joinLines(emailList, ",");
				if(emails.length() != 0)
				{
					startActivity(Intent.createChooser(GaldatraStorage.createEmailIntent(emails), resources.getText(R.string.send_picture_with)));
				}
			}
			else if(option == 3)
			{
				final int itemIndex = itemOrder[selectedIndex];
				String itemPath = currentFolder + "/" + itemNames[itemIndex];
				// The thumbnail is built at previewSize so it fits a preview strip cell.
				Bitmap thumbnail = GaldatraStorage.buildThumbnail(itemIsFolder[itemIndex], itemPath, itemNames[itemIndex]
						, previewSize, false, false);
				pushPreview(itemPath, true, thumbnail);
			}
		}
	}
	/**
	 * Any result other than OK only redraws. A PhoneMail result, request code 1, with "done" set
	 * leaves pendingAction 16.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent)
	{
		super.onActivityResult(requestCode, resultCode, intent);
		if(resultCode != Activity.RESULT_OK)
		{
			gridView.invalidate();
		}
		else if(requestCode == 1 && intent.getExtras().getBoolean("done", false))
		{
			pendingAction = 16;
			gridView.invalidate();
		}
	}
	/**
	 * Sets fullscreen from the stored preference, except when androidMajorVersion is 3, and picks
	 * colours for contact or file mode. The starting folder is the saved one if it exists,
	 * replaced by an existing start folder from the extras and, in contact mode, forced under
	 * dataDirA.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		int scrollbarColor;
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		if(GaldatraStorage.androidMajorVersion != 3)
		{
			SharedPreferences sharedPrefs = getSharedPreferences("fngpaintprefs", MODE_PRIVATE);
			GaldatraStorage.hideNotificationBar = sharedPrefs.getBoolean("nonotifbar", true);
			if(GaldatraStorage.hideNotificationBar)
			{
				getWindow().setFlags(
						WindowManager.LayoutParams.FLAG_FULLSCREEN,
						WindowManager.LayoutParams.FLAG_FULLSCREEN);
			}
		}
		Bundle extras = getIntent().getExtras();
		String startFolder;
		setContentView(R.layout.main);
		previewBitmaps = new ArrayList();
		previewPaths = new ArrayList();
		currentFolder = "";
		isOpenMode = extras.getBoolean("isopen");
		int selectFillColor;
		// The assignment inside the condition stores isContactMode and branches on it at once.
		if((isContactMode = extras.getBoolean("iscontact")))
		{
			mode = 1;
			bgColor = 0xff555555;
			textColor = 0xff000000;
			selectFillColor = 0x99000000;
			scrollbarColor = 0x88888888;
		}
		else
		{
			mode = 0;
			textColor = 0xffffffff;
			bgColor = 0xffffffff;
			selectFillColor = 0x88ffffff;
			scrollbarColor = 0x88777777;
		}
		scrollbarPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		scrollbarPaint.setStyle(Paint.Style.FILL);
		scrollbarPaint.setColor(scrollbarColor);
		selectFillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		selectFillPaint.setStyle(Paint.Style.FILL);
		selectFillPaint.setColor(selectFillColor);
		bgPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		bgPaint.setStyle(Paint.Style.FILL);
		strokePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		strokePaint.setStrokeWidth(1.0F);
		strokePaint.setStyle(Paint.Style.FILL);
		strokePaint.setStrokeJoin(Paint.Join.ROUND);
		strokePaint.setStrokeCap(Paint.Cap.SQUARE);
		textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		textPaint.setDither(true);
		textPaint.setColor(0xffffffff);
		textPaint.setFakeBoldText(true);
		outlinePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		outlinePaint.setStyle(Paint.Style.STROKE);
		outlinePaint.setStrokeJoin(Paint.Join.ROUND);
		outlinePaint.setStrokeCap(Paint.Cap.ROUND);
		fillPaint = new Paint();
		fillPaint.setStyle(Paint.Style.FILL);
		fillPaint.setColor(textColor);
		pendingAction = 0;
		actionHandler = new DelayedHandler();
		resources = getResources();
		cellRects = new Rect[6];
		selectionRect = new RectF();
		// Runs after resources is set, because setMode decodes icons through it. With rescale
		// false the view is not touched, since gridView is only built at the end.
		setMode(mode, false);
		selectedIndex = -2;
		plainIconResized = null;
		stripBitmap = null;
		uncheckBitmap = null;
		tagIconResized = null;
		atIconResized = null;
		dialerIconResized = null;
		toolbarBitmap = null;
		folderFlags = 0;
		toolbarPage = 0;
		toolbarDragOffset = 0.0F;
		gestureConsumed = false;
		dragging = false;
		flinging = false;
		hideSelectedOnce = false;
		hasTag = true;
		hasEmail = true;
		hasPhone = true;
		itemNames = null;
		checkPasteState();
		// Filled in later by computeThumbnails, which recycles each old entry, so they start as
		// null.
		thumbIcons = new Bitmap[5][2];
		for(int row = 0; row < 5; row++)
		{
			for(int col = 0; col < 2; col++)
			{
				thumbIcons[row][col] = null;
			}
		}
		currentFolder = getSharedPreferences(prefsName, MODE_PRIVATE).getString(getPrefKey(), "");
		// A saved folder that no longer exists falls back to the empty path.
		if(!(new File(currentFolder)).exists()) currentFolder = "";
		startFolder = extras.getString("showbrowseStartFolder");
		if(startFolder != null && startFolder.length() > 0 && (new File(startFolder)).exists())
		{
			currentFolder = startFolder;
		}
		if(isContactMode)
		{
			if(!GaldatraStorage.hasPrefix(currentFolder, GaldatraStorage.dataDirA))
				currentFolder = GaldatraStorage.dataDirA;
		}
		// The touch view replaces the inflated layout as the content.
		gridView = new GridTouchView(this, this);
		setContentView(gridView);
	}
	/**
	 * Only id 2 is built: an error box whose text is errorResId at creation time. Other ids return
	 * null.
	 */
	@Override
	protected Dialog onCreateDialog(int id)
	{
		Dialog dialog = null;
		if(id == 2)
		{
			View textEntryView = LayoutInflater.from(this).inflate(R.layout.alert_dialog_text_entry, null);
			((TextView)textEntryView.findViewById(R.id.username_view)).setText(errorResId);
			dialog = new AlertDialog.Builder(this)
				.setTitle(R.string.error)
				.setView(textEntryView)
				.setPositiveButton(R.string.button_ok, null)
				.create();
		}
		return dialog;
	}
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		boolean keyHandled;
		// In mode 2, Back closes the selection instead of leaving the activity.
		if(mode == 2 && keyCode == KeyEvent.KEYCODE_BACK)
		{
			gridView.closeSelection();
			keyHandled = true;
		}
		else
			keyHandled = super.onKeyDown(keyCode, event);
		return keyHandled;
	}
	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event)
	{
		return super.onKeyUp(keyCode, event);
	}
	/**
	 * Saves the current folder under this use's key, so the next onCreate can start there.
	 */
	@Override
	protected void onStop()
	{
		SharedPreferences.Editor editor;
		editor = getSharedPreferences(prefsName, MODE_PRIVATE).edit();
		editor.putString(getPrefKey(), currentFolder);
		editor.commit();
		super.onStop();
	}
}
