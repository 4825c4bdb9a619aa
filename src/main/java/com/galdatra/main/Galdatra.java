/*
 * Hosts the app's single drawing screen. onCreate checks storage and that no other instance is
 * live, creates the shared static DocumentView, builds the storage folders and seeds sample files
 * on first setup, then sets up paints and default state. Menus, pickers and other activities
 * report back here: onOptionSelected dispatches on activeDialog, onColorPicked and onWidthSelected
 * on a paint or width key, and onActivityResult on the request code. Each hands the change to the
 * view or to currentFrame, then invalidates the view or rebuilds it through switchMode. Results
 * that arrive before the view has a size (drawingWidth 0) wait in pendingResource and
 * reloadPending until executePendingLayout replays them. Pictures are shared through SEND intents
 * built from the document folder's contact lists, and much state sits in static GaldatraStorage
 * fields shared with the view and the dialogs.
 */
package com.galdatra.main;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PathEffect;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Vibrator;
import android.telephony.TelephonyManager;
import android.view.Display;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

/**
 * The activity is its own listener for color, option and color-pick callbacks and for location
 * fixes; startLocationUpdates registers it with the LocationManager and stopLocationUpdates
 * removes it.
 */
public class Galdatra extends Activity
    implements ColorSelectionListener, OptionSelectedListener, ColorPickListener, LocationListener
{
	/**
	 * Static so the static helpers below and other classes reach the one view; onDestroy compares
	 * the view's context with the dying activity before freeing its bitmaps.
	 */
	public static DocumentView documentView;
	static final float scaleFactors[];
	static final float alphaStops[];
	static final float fadeStops[];
	static
	{
		// Each factor halves the one before: 1, 1/2, 1/4, 1/8.
		scaleFactors = new float[] {
			1.0F, 0.5F, 0.25F, 0.125F
		};
		alphaStops = (new float[] {
			0.0F, 0.0F, 0.25F, 0.6F
		});
		fadeStops = (new float[] {
			0.0F, 0.0F, 0.25F, 0.375F
		});
	}
	/**
	 * Base names of bundled assets; copyAssetsToFolder copies each one as .hwo, .jpg and _back.jpg
	 * straight into dataDir.
	 */
	private static final String eventNames[] = {
		"2012-11-12--18-00-05_0", "2012-11-12--18-23-34_0", "2012-11-13--23-34-22_0", "2012-11-26--15-18-20_0", "2012-11-26--21-27-12_0", "2012-11-27--00-15-34_0", "2012-11-27--22-09-50_0"
	};
	/**
	 * Base names copied into dataDir's _D folder as .hwo and _back.jpg, with the _back.jpg asset
	 * also written under the plain .jpg name.
	 */
	private static final String dayFolderNames[] = {
		"2012-11-22--16-44-15_0", "2012-11-22--16-37-54_0", "2012-11-22--16-37-24_0", "2012-11-22--16-07-46_0", "2012-11-22--16-06-50_0", "2012-11-22--16-06-21_0", "2012-11-22--16-05-53_0", "2012-11-13--23-58-50_0", "2012-11-13--23-39-43_0", "2012-11-13--23-36-10_0", 
		"2012-11-13--22-04-50_0", "2012-11-12--19-56-24_0", "2012-11-12--18-15-50_0", "2012-11-26--17-59-35_0", "2012-11-26--17-59-59_0", "2012-11-26--21-19-55_0", "2012-11-26--21-20-16_0", "2012-11-26--21-20-55_0", "2012-11-26--23-56-26_0", "2012-11-26--23-57-54_0", 
		"2012-11-26--23-58-58_0", "2012-11-27--00-07-17_0", "2012-11-27--00-08-00_0", "2012-11-27--16-11-49_0", "2012-11-27--22-21-27_0"
	};
	Paint fillPaint;
	Paint accentPaint;
	Paint hairlinePaint;
	Paint smoothPaint;
	Paint dimPaint;
	Paint blackPaint;
	ArrayList strokes;
	Paint tintPaint;
	Paint textPaint;
	ArrayList historyList;
	ElementStyle currentFrame;
	int[] columnSlots;
	int[] rowSlots;
	/**
	 * One remembered toolbar page per view mode, indexed by viewMode; onCreate makes five entries,
	 * all 0.
	 */
	int currentToolbarPage[];
	Bitmap[] toolBitmaps;
	Bitmap frameBitmap;
	Bitmap gridBitmap;
	Bitmap pickedBitmap;
	Bitmap cachedBitmap;
	Bitmap saveIcon;
	Bitmap snapshotBitmap;
	boolean redrawNeeded;
	boolean firstRun;
	int borderColor;
	int accentColor;
	int baseIndex;
	/**
	 * Current mode of the view, starting at 2; it indexes currentToolbarPage and picks branches
	 * such as deleting the whole document (mode 2) or only a page.
	 */
	int viewMode;
	String defaultPath;
	String tempPath;
	String pendingResource;
	DelayHandler2 delayedTask;
	String eventName;
	String filePath;
	String contactPath;
	boolean horizontal;
	boolean reversed;
	boolean toolbarVisible;
	boolean statusVisible;
	boolean pendingChange;
	boolean twoInputPanels;
	boolean dialogPending;
	boolean selectionActive;
	boolean scrollActive;
	boolean zoomActive;
	boolean fastLocation;
	boolean needsHwoCheck;
	boolean screenSizeOutput;
	boolean needsRedraw;
	boolean agendaPending;
	boolean eraseMode;
	boolean highContrast;
	boolean eulaAccepted;
	Rect cropRect;
	Rect previewRect;
	RectF boundsRect;
	Rect clipRect;
	/**
	 * Border width as a fraction of screenSize: 0.005 on a 480 px screen gives 2.4 px, which
	 * applyInputColors turns back into pixels.
	 */
	float borderScale;
	/**
	 * Pen width as a fraction of screenSize; applyLoadedSettings and onWidthSelected convert
	 * between it and pixels.
	 */
	float penScale;
	float lastX;
	float lastY;
	float startX;
	float startY;
	float scrollOffset;
	ArrayList itemList;
	String backPath;
	String titleText;
	String subjectText;
	String bodyText;
	int penColor;
	int tintColor;
	int gridColor;
	int cursorColor;
	int selectionColor;
	int cursorWidth;
	int inputMode;
	int fillColor;
	public boolean paused;
	int inputAreaIndex;
	/**
	 * Request code of a deferred file-browser result, replayed by executePendingLayout together
	 * with pendingResource and addShortcutPending.
	 */
	int pendingRequest;
	/**
	 * Tells onOptionSelected which menu an index belongs to; each caller sets it just before
	 * opening its IconOptionsDialog.
	 */
	int activeDialog;
	/**
	 * Passed on as pendingFileType when menu 4 saves; when 0, menu 4's discard entry resets the
	 * document instead of opening the browser.
	 */
	int resumeMode;
	int selectedShortcut;
	int lastPage;
	int menuIndex;
	int highlightIndex;
	int scrollIndex;
	int touchCount;
	int dragIndex;
	/**
	 * What a pending save or open is for: 4 when a save also adds a shortcut, 5 for an event with
	 * an alarm (onDocumentSaved then reschedules), 6 to paste an image in openSelection.
	 */
	int pendingFileType;
	/**
	 * frames.size() taken in onPause; onActivityResult rebuilds the view when the count differs
	 * after another activity returns.
	 */
	int frameCountSnapshot;
	int hoverIndex;
	/**
	 * Index into frames of the frame picked for editing, -1 when none; width type 4 does nothing
	 * while it is -1.
	 */
	int selectedFrameIndex;
	float touchDownX;
	float touchDownY;
	float dragX;
	float dragY;
	float pinchStart;
	float pinchScale;
	float panOffsetX;
	float panOffsetY;
	float scaleStart;
	float rotation;
	float velocity;
	boolean keyHeld;
	boolean readyFlag;
	boolean addShortcutPending;
	boolean wasHidden;
	boolean menuVisible;
	boolean toolbarLocked;
	boolean largeScreen;
	boolean paletteShown;
	boolean gridShown;
	boolean reloadPending;
	boolean dragging;
	boolean selecting;
	boolean moving;
	private LocationListener locationListener;
	long startTime;
	long lastTime;
	Bitmap backgroundBitmap;
	int pendingSlot;
	int pageCount;
	int pageIndex;
	int backgroundColor;
	/**
	 * Zoom list position from dialog 7; getZoomFactor turns 0 into 1, 1 into 1.5 and any higher n
	 * into n.
	 */
	int zoomChoice;
	/**
	 * String resource that dialog 18 shows as its message.
	 */
	int errorResId;
	int toolX;
	int toolY;
	int selectedEventIndex;
	public boolean locationActive;
	float rotationAngle;
	Resources appResources;
	/**
	 * Agenda entries of the selected day; clearEvents recycles their bitmaps and dialog 13 lists
	 * their fileName values.
	 */
	ClipFrame events[];
	private LocationManager locationManager;
	Date selectedDate;
	RectF pageBounds = new RectF();
	int marginPadding[];
	int borderPadding[];
	Path clipPath;
	Rect hitRects[];
	int hitTypes[];
	ArrayList shortcutList;
	ArrayList frameCache;
	ArrayList<ElementStyle> frames;
	PathEffect dashEffect;
	public boolean keepLocationOnPause;
	public int frameWidth;
	public int frameHeight;
	public int halfDrawingHeight;
	public int halfDrawingWidth;
	public int offsetX;
	public int toolbarSize;
	public int drawingHeight;
	/**
	 * Stays 0 until the view has been laid out; onActivityResult and onCreateDialog treat 0 as not
	 * ready yet.
	 */
	public int drawingWidth;
	/**
	 * Set from menu 18 to 3, 5, 15 or 0; -1 until something is chosen.
	 */
	public int reloadMinutes;
	public float desktopOffsetX;
	public float desktopOffsetY;
	public float panX;
	public float panY;
	public float screenSize;
	Paint penPaint;
	Paint borderPaint;
	Paint backPaint;
	ArrayList selectedItems = new ArrayList();
	DelayHandler refreshTimer = new DelayHandler();

	/**
	 * Only the button_ok text is shown briefly; any other message stays up with LENGTH_LONG.
	 */
	static void showStringToast(Galdatra galdatra, int messageId)
	{
		galdatra.showToast(galdatra.getStringRes(messageId), messageId == R.string.button_ok ? Toast.LENGTH_SHORT : Toast.LENGTH_LONG);
	}
	/**
	 * widthType follows onWidthSelected: 0 pen, 1 current frame's pen, 2 border, 3 margin, 4 the
	 * selected frame's pen; any other value, or 4 with no frame selected, shows nothing.
	 */
	static void showWidthDialog(Galdatra galdatra, int widthType)
	{
		// Default slider limit for pen and border: a 480 px screen gives 30 px.
		float maxWidth = galdatra.screenSize / 16.0F;
		float strokeWidth;
		if(widthType == 0)
			strokeWidth = galdatra.penPaint.getStrokeWidth();
		else
		if(widthType == 2)
			strokeWidth = galdatra.borderPaint.getStrokeWidth();
		else
		if(widthType == 1)
		{
			// The pen width is kept relative to the view size. onWidthSelected divides by the same
			// factor.
			strokeWidth = galdatra.currentFrame.penWidthRatio * documentView.getViewSize();
			// A width already past the limit doubles it so the slider can still reach it: 40 px
			// against a limit of 30 gives a limit of 80.
			if(strokeWidth > maxWidth)
				maxWidth = 2.0F * strokeWidth;
		} else
		if(widthType == 3)
		{
			// The margin is kept as a fraction of frameWidth.
			strokeWidth = galdatra.currentFrame.marginRatio * galdatra.frameWidth;
			maxWidth = galdatra.screenSize / 4.0F;
		} else
		{
			if(widthType != 4 || galdatra.selectedFrameIndex == -1)
				return;
			// Type 4 reads the frame at selectedFrameIndex rather than currentFrame, scaled by the
			// view size like type 1; margin and type 4 both allow up to a quarter of screenSize.
			strokeWidth = galdatra.frames.get(galdatra.selectedFrameIndex).penWidthRatio * documentView.getViewSize();
			maxWidth = galdatra.screenSize / 4.0F;
		}
		// The activity is passed as the dialog's listener; onWidthSelected takes the same type
		// numbers back.
		new ColorWheelDialog(galdatra, galdatra, widthType, strokeWidth, maxWidth, galdatra.frameWidth, galdatra.frameHeight).show();
	}
	static String getNoEventsText(Galdatra galdatra)
	{
		return galdatra.getStringRes(R.string.no_events);
	}
	/**
	 * openMode is the file browser's request code: 1 opens and 2 saves, any other value does
	 * nothing. A file named "+agenda" switches to the agenda or opens the date picker instead.
	 */
	final void openSelection(int openMode, String resourceString, boolean addShortcut)
	{
		boolean agendaSelected = GaldatraStorage.isSameText(GaldatraStorage.fileName(resourceString), "+agenda");
		if(openMode == 1)
		{
			if(agendaSelected)
			{
				agendaPending = true;
				documentView.setMode(4);
			} else
			if(pendingFileType == 6)
			{
				// For an image paste the background picture is tried first, then the plain .jpg;
				// with neither the call ends silently.
				String imagePath = (new StringBuilder(resourceString)).append("_back.jpg").toString();
				if(!(new File(imagePath)).exists())
				{
					imagePath = (new StringBuilder(resourceString)).append(".jpg").toString();
					if(!(new File(imagePath)).exists())
						return;
				}
				documentView.pasteImage(imagePath);
			} else
			{
				selectedItems.clear();
				// loadFile returns -1 on success; any other value is treated as a string resource
				// for the error dialog, and the document is then reset.
				int returnCode = documentView.loadFile(resourceString);
				if(returnCode == -1)
				{
					documentView.startTransition(true);
				} else
				{
					showErrorDialog(returnCode);
					documentView.resetDocument();
				}
			}
			return;
		}
		if(openMode == 2)
		{
			if(agendaSelected)
				openDateTimePicker(0);
			else
			{
				// pendingFileType is set before saveDocument starts so the save sees type 4.
				if(addShortcut)
					pendingFileType = 4;
				documentView.saveDocument(resourceString);
			}
			return;
		}
	}
	/**
	 * Recycles and requests a collection; null is ignored.
	 */
	static void freeBitmap(Bitmap bitmap)
	{
		recycleBitmap(bitmap);
	}
	static void openColorPicker(Galdatra galdatra, int paintKey, int color)
	{
		galdatra.showColorPicker(paintKey, color);
	}
	static void toast(Galdatra galdatra, String message, int duration)
	{
		galdatra.showToast(message, duration);
	}
	/**
	 * Opens icon menu 2, the contact actions handled by onOptionSelected; the phone entry needs
	 * both withPhone and a telephony-capable device.
	 */
	static void showContactMenu(Galdatra galdatra, boolean withPhone, boolean withEmail)
	{
		galdatra.activeDialog = 2;
		boolean portrait = !documentView.horizontal;
		boolean phoneAvailable = withPhone && GaldatraStorage.showPhoneShortcut;
		new IconOptionsDialog(galdatra, galdatra, 2, null, portrait, phoneAvailable, withEmail, false).show();
	}
	/**
	 * Adds a web-page shortcut (isWebPage) that is due for refresh, on wifi or mobile data. Its
	 * reload interval in minutes is refreshMinutes; with 0 the icon file (thumbnailPath) must be over a
	 * day (86400000 ms) old, and a missing file counts as old because lastModified returns 0.
	 * lastRefreshTime is the last refresh, and loading marks a refresh still running.
	 */
	static void addIfRefreshDue(ImageItem document, ArrayList list)
	{
		long now = System.currentTimeMillis();
		if(document.isWebPage && (document.refreshMinutes != 0 || Math.abs(now - (new File(document.thumbnailPath)).lastModified()) > 86400000L)
				&& (GaldatraStorage.wifiConnected || GaldatraStorage.mobileConnected) && Math.abs(now - document.lastRefreshTime) > document.refreshMinutes * 60000 && !document.loading)

			list.add(document);
	}
	/**
	 * Copies in 1 KB chunks until read returns -1; neither stream is closed here, the caller's
	 * try-with-resources does that.
	 */
	private static void copyStream(InputStream in, OutputStream out)
		throws IOException
	{
		byte buffer[] = new byte[1024];
		int read;
		while((read = in.read(buffer)) != -1)
			out.write(buffer, 0, read);
	}
	private void showToast(String message, int duration)
	{
		Toast.makeText(getApplicationContext(), message, duration).show();
	}
	private static void copyAsset(String assetFileName, String destinationFile)
	{
		AssetManager assetManager = documentView.getContext().getAssets();
		// The asset is opened before the output file is created, so a missing asset leaves no
		// empty file behind; every IOException is swallowed.
		try(InputStream inputstream = assetManager.open(assetFileName);
			OutputStream outputstream = new FileOutputStream(destinationFile))
		{
			copyStream(inputstream, outputstream);
			outputstream.flush();
		}
		catch(IOException ioexception) { }
	}
	/**
	 * Makes one lettered folder per contactIcons entry, _A, _B and so on; the first one that
	 * cannot be made ends the activity.
	 */
	private void checkFolders(boolean showConfirmation)
	{
		int contactsLen = GaldatraStorage.contactIcons.length;
		for(int contactsCounter = 0; contactsCounter < contactsLen; contactsCounter++)
		{
			String folderName = (new StringBuilder()).append(GaldatraStorage.dataDir).append("/_").append((char)(65 + contactsCounter)).toString();
			if(!(new File(folderName)).exists())
				if(!GaldatraStorage.makeDirs(folderName))
				{
					showToast((new StringBuilder()).append(getText(R.string.cant_create_folder).toString()).append("\n").append(folderName).toString(), Toast.LENGTH_LONG);
					// exitWithMessage(0) finishes without a second message, since the toast above
					// already names the folder.
					exitWithMessage(0);
					return;
				}
		}
	
		if(showConfirmation)
			GaldatraStorage.showPictureToast(R.drawable.icon_check_transp, documentView.getContext());
	}
	/**
	 * The result reflects only whether mkdirs threw a SecurityException; the toast names the
	 * folder's last path element.
	 */
	private boolean createFolder(File parentFolder)
	{
		boolean result = true;
		try
		{
			parentFolder.mkdirs();
		}
		catch(SecurityException e)
		{
			showToast((new StringBuilder()).append(getStringRes(R.string.cant_create_folder)).append(" ").append(parentFolder.getName()).toString(), Toast.LENGTH_LONG);
			result = false;
		}
		return result;
	}
	/**
	 * Every suffix is tried even after a failure; files that do not exist count as deleted, and
	 * the result is false if any existing file stayed.
	 */
	static boolean deleteDocumentFiles(String basePath)
	{
		int suffixesLen = GaldatraStorage.fileSuffixes.length;
		boolean result = true;
		for(int i = 0; i < suffixesLen; i++)
		{
			File file = new File((new StringBuilder(basePath)).append(GaldatraStorage.fileSuffixes[i]).toString());
			if(file.exists() && !file.delete())
				result = false;
		}
		return result;
	}
	static void exitSilently(Galdatra galdatra)
	{
		galdatra.exitWithMessage(0);
	}
	static void clearAgendaPending(Galdatra galdatra)
	{
		galdatra.agendaPending = false;
	}
	static void clearSelectedFrame(Galdatra galdatra)
	{
		galdatra.selectedFrameIndex = -1;
	}
	static void clearReloadPending(Galdatra galdatra)
	{
		galdatra.reloadPending = false;
	}
	static void redraw()
	{
		documentView.invalidate();
	}
	/**
	 * 0 closes silently, -1 shows the no-SD-card picture, any other value is shown as a string
	 * resource; the activity finishes in every case.
	 */
	private void exitWithMessage(int messageResId)
	{
		if(messageResId != 0)
			if(messageResId == -1)
				GaldatraStorage.showPictureToast(R.drawable.icon_nosdcard, this);
			else
				showToast(getText(messageResId).toString(), Toast.LENGTH_LONG);
		finish();
	}
	private void showColorPicker(int paintKey, int color)
	{
		// The alpha byte is forced to 0xff, so 0x33112233 opens the picker as 0xff112233; the
		// frame's text color is passed along.
		new ColorPickerDialog(this, this, color & 0xffffff | 0xff000000, paintKey, frameWidth, frameHeight, currentFrame.textColor).show();
	}
	/**
	 * Null is skipped; after each recycle a collection is requested.
	 */
	private static void recycleBitmap(Bitmap bitmap)
	{
		if(bitmap != null)
		{
			bitmap.recycle();
			System.gc();
		}
	}
	/**
	 * Needs at least one number and an existing picture at filePath + .jpg; otherwise nothing is
	 * sent.
	 */
	private void sendMms(String phoneNumbers, String content)
	{
		if(phoneNumbers.length() == 0)
			return;
		File attachedFile = new File((new StringBuilder(filePath)).append(".jpg").toString());
		if(attachedFile.exists())
		{
			// An empty body becomes a single space before it goes into sms_body.
			if(content.length() == 0)
				content = " ";
			Intent sendIntent = new Intent("android.intent.action.SEND");
			sendIntent.setClassName("com.android.mms", "com.android.mms.ui.ComposeMessageActivity");
			sendIntent.putExtra("address", phoneNumbers);
			sendIntent.putExtra("sms_body", content);
			sendIntent.putExtra("android.intent.extra.STREAM", Uri.parse(Uri.fromFile(attachedFile).toString()));
			sendIntent.setType("image/jpeg");
			startActivity(sendIntent);
		}
	}
	// the first character of the folder flags picks how the picture is shared
	static void shareWithFolderSettings(Galdatra galdatra)
	{
		String folder = GaldatraStorage.parentDir(galdatra.filePath);
		String flags = GaldatraStorage.readFlagsInfo(folder);
		// Flags shorter than five characters, or mode '0', mean this folder shares nothing after a
		// save.
		if(flags.length() < 5)
			return;
		char shareMode = flags.charAt(0);
		if(shareMode == '0')
			return;
		// '3' opens the general share chooser through shareImage.
		if(shareMode == '3')
		{
			galdatra.shareImage();
			return;
		}
		// The second and third characters count only when exactly '1'.
		boolean withPhone = flags.charAt(1) == '1';
		boolean optionFlag = flags.charAt(2) == '1';
		// '4' lets the user choose in icon menu 1; the third flag becomes the dialog's email
		// option.
		if(shareMode == '4')
		{
			galdatra.activeDialog = 1;
			boolean portrait = !documentView.horizontal;
			boolean phoneAvailable = withPhone && GaldatraStorage.showPhoneShortcut;
			new IconOptionsDialog(galdatra, galdatra, 1, null, portrait, phoneAvailable, optionFlag, false).show();
			return;
		}
		ArrayList phonesList = new ArrayList();
		ArrayList emailsList = new ArrayList();
		ArrayList textContentList = new ArrayList();
		GaldatraStorage.readContactInfo(folder, phonesList, emailsList, textContentList);
		String textContent = GaldatraStorage.joinLines(textContentList, " ");
		// '1' sends MMS to all folder phones and '2' mails all folder addresses; with an empty
		// list, or any other mode character, nothing happens.
		if(shareMode == '1')
		{
			if(phonesList.size() != 0)
				galdatra.sendMms(GaldatraStorage.joinLines(phonesList, ","), textContent);
		} else
		if(shareMode == '2' && emailsList.size() != 0)
			galdatra.sendEmail(GaldatraStorage.joinLines(emailsList, ","), textContent);
	}
	/**
	 * High contrast swaps in fixed colors and triples the border width without touching the stored
	 * colors, so turning it off restores them. Example: screenSize 800 and scale 0.005 give 4 px,
	 * or 12 px.
	 */
	static void applyInputColors(Galdatra galdatra)
	{
		int newPenColor = galdatra.penColor;
		int newBorderColor = galdatra.borderColor;
		int newTintColor = galdatra.tintColor;
		float strokeWidth = galdatra.screenSize * galdatra.borderScale;
		if(galdatra.highContrast)
		{
			newPenColor = Color.CYAN;
			newTintColor = Color.WHITE;
			newBorderColor = Color.YELLOW;
			strokeWidth *= 3.0F;
		}
		galdatra.penPaint.setColor(newPenColor);
		galdatra.borderPaint.setColor(newBorderColor);
		galdatra.tintPaint.setColor(newTintColor);
		documentView.startTransition(false);
		galdatra.borderPaint.setStrokeWidth(strokeWidth);
	}
	static void resetBorderScale(Galdatra galdatra)
	{
		galdatra.borderScale = 0.005F;
	}
	static void markPendingChange(Galdatra galdatra)
	{
		galdatra.pendingChange = true;
	}
	/**
	 * After the frame at selectedFrameIndex is removed, parent indices past it move down one, and
	 * no frame stays selected.
	 */
	static void renumberLayers(Galdatra galdatra)
	{
		for (ElementStyle frame : galdatra.frames)
			if (frame.parentIndex > galdatra.selectedFrameIndex)
				frame.parentIndex--;
		galdatra.selectedFrameIndex = -1;
	}
	static void clearSelectedEvent(Galdatra galdatra)
	{
		galdatra.selectedEventIndex = -1;
	}
	/**
	 * Runs once the preferences are loaded: the pen width follows its saved ratio of screenSize,
	 * as onWidthSelected stores it.
	 */
	static void applyLoadedSettings(Galdatra galdatra)
	{
		galdatra.penPaint.setStrokeWidth(galdatra.penScale * galdatra.screenSize);
	}
	/**
	 * Writes every shortcut's record (position, scale, slot), so a move or zoom on the desktop
	 * lasts.
	 */
	static void saveItems()
	{
		int shortcutsLen = GaldatraStorage.shortcuts.size();
		for(int i = 0; i < shortcutsLen; i++)
			GaldatraStorage.saveShortcut(documentView.getContext(), GaldatraStorage.shortcuts.get(i), false);
	}
	/**
	 * Acts on what onActivityResult stored while the view had no size yet (drawingWidth 0), once
	 * the layout is known: the camera's or gallery's picture is pasted, and a browser result is opened or saved.
	 */
	final void executePendingLayout()
	{
		// The clipboard paste runs before a deferred file result, and pendingResource is emptied
		// afterwards so each stored result is replayed once.
		if(reloadPending)
		{
			clearReloadPending(this);
			documentView.pasteClipboard();
		}
		if(pendingResource.length() > 0)
		{
			openSelection(pendingRequest, pendingResource, addShortcutPending);
			pendingResource = "";
		}
	}
	/**
	 * The end of a save: a new event
 saved with an alarm (file type 5, see onActivityResult)
	 * schedules the alarms again so it rings, and the folder's flags.info may share the picture.
	 */
	final void onDocumentSaved()
	{
		if(pendingFileType == 5)
			GaldatraStorage.rescheduleAlarm(this);
		shareWithFolderSettings(this);
	}


	/**
	 * Removing first makes showDialog call onCreateDialog again, so the dialog is built from
	 * current state instead of its cached copy.
	 */
	final void refreshDialog(int dialogId)
	{
		removeDialog(dialogId);
		showDialog(dialogId);
	}
	/**
	 * Sends the picture at filePath + .jpg to comma-separated addresses; an empty address list or
	 * a missing picture sends nothing.
	 */
	final void sendEmail(String emailText, String initialText)
	{
		if(emailText.length() == 0)
			return;
		File attachment = new File((new StringBuilder(filePath)).append(".jpg").toString());
		if(attachment.exists())
		{
			Intent sendEmailIntent = new Intent("android.intent.action.SEND");
			sendEmailIntent.setType("plain/text");
			// The extra takes an array, so "a,b" becomes two recipients.
			sendEmailIntent.putExtra("android.intent.extra.EMAIL", emailText.split(","));
			sendEmailIntent.putExtra("android.intent.extra.SUBJECT", GaldatraStorage.defaultEmailSubject);
			sendEmailIntent.putExtra("android.intent.extra.TEXT", (new StringBuilder(initialText)).append(getShareSignature()).toString());
			sendEmailIntent.putExtra("android.intent.extra.STREAM", Uri.parse(Uri.fromFile(attachment).toString()));
			startActivity(Intent.createChooser(sendEmailIntent, getStringRes(R.string.send_picture_with)));
		}
	}
	static void showNotifications(Galdatra galdatra)
	{
		Intent intent = new Intent();
		intent.setClass(galdatra, MyNotificationDisplay.class);
		galdatra.startActivity(intent);
	}
	static void rebuildFolders(Galdatra galdatra)
	{
		galdatra.checkFolders(true);
	}
	final String getStringRes(int stringResId)
	{
		return (String)appResources.getText(stringResId);
	}
	static void showDocumentMenu(Galdatra galdatra, int menuType)
	{
		galdatra.activeDialog = menuType;
		// The delete menu (3) opened in mode 3 gets no path.
		String path = galdatra.activeDialog == 3 && galdatra.viewMode == 3 ? null : galdatra.filePath;
		boolean portrait = !documentView.horizontal;
		boolean vertical = !galdatra.horizontal;
		new IconOptionsDialog(galdatra, galdatra, menuType, path, portrait, false, false, vertical).show();
	}
	/**
	 * errorResId must be set before refreshDialog, because dialog 18 reads it while being built.
	 */
	final void showErrorDialog(int resId)
	{
		this.errorResId = resId;
		refreshDialog(18);
	}
	static void updateConnectivity(Galdatra galdatra)
	{
		// All flags start false, so a missing ConnectivityManager or network entry reads as
		// offline.
		GaldatraStorage.networkConnected = false;
		GaldatraStorage.mobileConnected = false;
		GaldatraStorage.wifiConnected = false;
		ConnectivityManager connectivityManager = (ConnectivityManager)galdatra.getSystemService("connectivity");
		if(connectivityManager != null)
		{
			NetworkInfo wifiInfo = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
			if(wifiInfo != null)
				GaldatraStorage.wifiConnected = wifiInfo.isConnected();
			NetworkInfo mobileInfo = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
			if(mobileInfo != null)
				GaldatraStorage.mobileConnected = mobileInfo.isConnected();
			GaldatraStorage.networkConnected = GaldatraStorage.wifiConnected || GaldatraStorage.mobileConnected;
		}
	}
	/**
	 * A fresh unit rectangle on each call, so callers may change it freely.
	 */
	static RectF unitRect()
	{
		return new RectF(0.0F, 0.0F, 1.0F, 1.0F);
	}
	/**
	 * mode travels as "destination" and returns with request code 5 to onActivityResult: 0 new
	 * event, 1 pick a day, 2 move eventName; without selectedDate the picker gets 0 ms.
	 */
	final void openDateTimePicker(int mode)
	{
		String fileNameToMove = mode == 2 ? eventName : "";
		long dateToMove = selectedDate != null ? selectedDate.getTime() : 0L;
		Intent dateTimePickerIntent = new Intent();
		dateTimePickerIntent.putExtra("datemsec", dateToMove);
		dateTimePickerIntent.putExtra("destination", mode);
		dateTimePickerIntent.putExtra("streventtomove", fileNameToMove);
		dateTimePickerIntent.setClass(this, DateTimePickerActivity.class);
		startActivityForResult(dateTimePickerIntent, 5);
	}
	/**
	 * Seeds dataDir with sample files; onCreate calls it only when appRootDir had to be created,
	 * right after checkFolders.
	 */
	private static void copyAssetsToFolder()
	{
		String destinationFolder = (new StringBuilder()).append(GaldatraStorage.dataDir).append("/").toString();
		int assetsLen = eventNames.length;
		for(int assetsCounter = 0; assetsCounter < assetsLen; assetsCounter++)
		{
			String fileName = (new StringBuilder(eventNames[assetsCounter])).append(".hwo").toString();
			copyAsset(fileName, (new StringBuilder()).append(destinationFolder).append(fileName).toString());
			copyAsset((new StringBuilder(eventNames[assetsCounter])).append(".jpg").toString(), (new StringBuilder()).append(destinationFolder).append(eventNames[assetsCounter]).append(".jpg").toString());
			copyAsset((new StringBuilder(eventNames[assetsCounter])).append("_back.jpg").toString(), (new StringBuilder()).append(destinationFolder).append((new StringBuilder(eventNames[assetsCounter])).append("_back.jpg").toString()).toString());
		}

		String dayFolder = (new StringBuilder()).append(destinationFolder).append("_D/").toString();
		int namesLen = dayFolderNames.length;
		for(int namesCounter = 0; namesCounter < namesLen; namesCounter++)
		{
			String hwoFileName = (new StringBuilder(dayFolderNames[namesCounter])).append(".hwo").toString();
			copyAsset(hwoFileName, (new StringBuilder()).append(dayFolder).append(hwoFileName).toString());
			String backFileName = (new StringBuilder(dayFolderNames[namesCounter])).append("_back.jpg").toString();
			copyAsset(backFileName, (new StringBuilder()).append(dayFolder).append(backFileName).toString());
			// The same _back.jpg asset is written twice, once under its own name and once as the
			// plain .jpg.
			copyAsset(backFileName, (new StringBuilder()).append(dayFolder).append(dayFolderNames[namesCounter]).append(".jpg").toString());
		}

	}
	/**
	 * Index of the device language in localeCodes; 0 when none matches.
	 */
	private int findLanguageIndex()
	{
		String currentLanguage = appResources.getConfiguration().locale.getLanguage();
		int languageIndex = 0;
		int languageCodesLen = GaldatraStorage.localeCodes.length;
		for(int i = 0; i < languageCodesLen; i++)
			if(currentLanguage.equals(GaldatraStorage.localeCodes[i]))
			{
				languageIndex = i;
				break;
			}

		return languageIndex;
	}
	final String getShareSignature()
	{
		return (new StringBuilder("\n\n--\n")).append(getStringRes(R.string.via_name)).toString();
	}
	/**
	 * The answer is cached in showPhoneShortcut, null meaning not checked yet; no telephony
	 * service, no package manager, a failing call or a non-Boolean result all count as false.
	 */
	private boolean checkTelephony()
	{
		if(GaldatraStorage.showPhoneShortcut == null)
		{
			TelephonyManager tm = (TelephonyManager)getSystemService("phone");
			if(tm == null)
				GaldatraStorage.showPhoneShortcut = Boolean.valueOf(false);
			else
			{
				PackageManager pm = getPackageManager();
				if(pm == null)
				{
					GaldatraStorage.showPhoneShortcut = Boolean.valueOf(false);
				}
				else
				{
					try
					{
						Class params[] = {
							java.lang.String.class
						};
						// hasSystemFeature is looked up and invoked by reflection, so any failure
						// lands in the catch below.
						Object result = pm.getClass().getMethod("hasSystemFeature", params).invoke(pm, new Object[] {
							new String("android.hardware.telephony")
						});
						if(result instanceof Boolean)
							GaldatraStorage.showPhoneShortcut = (Boolean)result;
						else
							GaldatraStorage.showPhoneShortcut = Boolean.valueOf(false);
					}
					catch(Exception exception)
					{
						GaldatraStorage.showPhoneShortcut = Boolean.valueOf(false);
					}
				}
			}
		}
		return GaldatraStorage.showPhoneShortcut.booleanValue();
	}
	/**
	 * Shares the current document's picture or, when the document is empty and selectedShortcut is
	 * valid, that shortcut's picture; nothing happens if the .jpg is absent.
	 */
	final void shareImage()
	{
		String shareSignature = getShareSignature();
		String shareFilePath;
		if(!documentView.isDocumentEmpty() || GaldatraStorage.shortcuts == null || !DocumentView.isValidShortcut(selectedShortcut))
			shareFilePath = filePath;
		else
			shareFilePath = GaldatraStorage.shortcuts.get(selectedShortcut).path
;
		File attachedFile = new File((new StringBuilder(shareFilePath)).append(".jpg").toString());
		if(attachedFile.exists())
		{
			String phoneNumbers;
			String emails;
			String textContent;
			ArrayList phonesList = new ArrayList();
			ArrayList emailsList = new ArrayList();
			ArrayList textContentList = new ArrayList();
			// Contacts come from the folder holding the shared picture.
			GaldatraStorage.readContactInfo(GaldatraStorage.parentDir(shareFilePath), phonesList, emailsList, textContentList);
			// Address, email, subject, text and sms_body all go on one SEND intent, so whichever
			// app the chooser picks finds its own field.
			Intent sendIntent = new Intent("android.intent.action.SEND");
			sendIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			sendIntent.putExtra("android.intent.extra.STREAM", Uri.parse(Uri.fromFile(attachedFile).toString()));
			sendIntent.setType("image/jpeg");
			if(phonesList.size() > 0)
			{
				phoneNumbers = GaldatraStorage.joinLines(phonesList, ",");
				sendIntent.putExtra("address", phoneNumbers);
			}
			if(emailsList.size() > 0)
			{
				emails = GaldatraStorage.joinLines(emailsList, ",");
				sendIntent.putExtra("android.intent.extra.EMAIL", emails.split(","));
			}
			sendIntent.putExtra("android.intent.extra.SUBJECT", GaldatraStorage.defaultEmailSubject);
			textContent = (new StringBuilder(GaldatraStorage.joinLines(textContentList, " "))).append(shareSignature).toString();
			sendIntent.putExtra("android.intent.extra.TEXT", textContent);
			sendIntent.putExtra("sms_body", textContent);
			startActivity(Intent.createChooser(sendIntent, getStringRes(R.string.send_picture_with)));
		}
	}
	/**
	 * Example: zoomChoice 3 gives 3, so a 480 px width is reported as 1440.
	 */
	final float getZoomFactor()
	{
		float zoomFactor = 1.0F;
		if(zoomChoice > 0)
			if(zoomChoice > 1)
				zoomFactor = zoomChoice;
			else
				zoomFactor = 1.5F;
		return zoomFactor;
	}
	/**
	 * Recycles each event's bitmap and nulls the reference; the array itself stays.
	 */
	final void clearEvents()
	{
		if(events != null)
		{
			int eventsLen = events.length;
			if(eventsLen > 0)
			{
				for(int i = 0; i < eventsLen; i++)
				{
					recycleBitmap(events[i].bitmap);
					events[i].bitmap = null;
				}
	
			}
		}
	}
	/**
	 * Drops event bitmaps and the view's agenda cache, then switches to mode 4, the mode
	 * openSelection uses for the agenda, so the day is read again.
	 */
	private void deleteAndRefresh()
	{
		clearEvents();
		documentView.clearAgendaCache();
		documentView.switchMode(4, true);
	}
	/**
	 * True when the document's .hwo file exists beside filePath; onActivityResult uses it to
	 * notice a missing document file after another activity.
	 */
	final boolean hasHwoFile()
	{
		return (new File((new StringBuilder(filePath)).append(".hwo").toString())).exists();
	}
	final void openWebView()
	{
		File helpDirectory = new File(GaldatraStorage.helpDir);
		// Without the help folder the first call queues action 24 for the view instead; once any
		// action is queued, a later call starts WebView1 anyway.
		if(!helpDirectory.exists() && documentView.queuedAction == 0)
		{
			documentView.queuedAction = 24;
			documentView.invalidate();
		} else
		{
			Intent intent = new Intent();
			intent.putExtra("mode", viewMode);
			GaldatraStorage.lastHelpUrl = "";
			intent.setClass(this, WebView1.class);
			startActivity(intent);
		}
	}
	/**
	 * locationActive is cleared even when no listener or manager exists.
	 */
	final void stopLocationUpdates()
	{
		if(locationListener != null && locationManager != null)
			locationManager.removeUpdates(locationListener);
		locationActive = false;
	}
	private AlertDialog createRotateDialog()
	{
		return (new AlertDialog.Builder(this))
			.setTitle(R.string.dontrotate)
			.setNegativeButton(R.string.button_cancel, null).create();
	}
	public final void startLocationUpdates()
	{
		// Nothing happens without a LocationManager or while updates already run.
		if(locationManager == null || locationActive)
			return;
		boolean networkRequest = false;
		boolean gpsRequest = false;
		long timeHint = 60000L;
		float distanceHint = 2.0F;
		// Normally at most one fix a minute or per 2 m moved; fastLocation asks for every change.
		if(fastLocation)
		{
			timeHint = 0L;
			distanceHint = 0.0F;
		}
		// Each provider is requested in its own try, so an IllegalArgumentException for one leaves
		// the other free to register.
		try
		{
			// networkProviderEnabled governs the "gps" request and gpsProviderEnabled the
			// "network" one; dialog 21 pairs the flags with its rows the same way.
			if(GaldatraStorage.networkProviderEnabled)
			{
				locationManager.requestLocationUpdates("gps", timeHint, distanceHint, this);
				networkRequest = true;
			}
			else
				networkRequest = true;
		}
		catch(IllegalArgumentException illegalargumentexception) { }
		try
		{
			if(GaldatraStorage.gpsProviderEnabled)
			{
				locationManager.requestLocationUpdates("network", timeHint, distanceHint, this);
				gpsRequest = true;
			}
			else
				gpsRequest = true;
		}
		catch(IllegalArgumentException illegalargumentexception1) { }
		// locationActive is true when either flag is on; locationAvailable turns false only when
		// both flags are on and neither request flagged success.
		GaldatraStorage.locationAvailable = true;
		locationActive = GaldatraStorage.networkProviderEnabled || GaldatraStorage.gpsProviderEnabled;
		if(GaldatraStorage.networkProviderEnabled && !networkRequest && GaldatraStorage.gpsProviderEnabled && !gpsRequest)
			GaldatraStorage.locationAvailable = false;
	}
	/**
	 * parameterType uses showWidthDialog's numbering; value arrives in pixels.
	 */
	@Override
	public final void onWidthSelected(float value, int parameterType)
	{
		if(parameterType == 0)
		{
			// Example: 6 px on a 480 px screen stores 0.0125, which applyLoadedSettings turns back
			// into 6 px.
			penScale = value / screenSize;
			penPaint.setStrokeWidth(value);
			documentView.invalidate();
		} else
		if(parameterType == 1)
		{
			// Frame widths are stored relative to the view size and need a rebuild through
			// switchMode.
			currentFrame.penWidthRatio = value / documentView.getViewSize();
			needsRedraw = true;
			documentView.switchMode(viewMode, true);
		} else
		if(parameterType == 2)
		{
			borderScale = value / screenSize;
			borderPaint.setStrokeWidth(value);
			documentView.invalidate();
		} else
		if(parameterType == 3)
		{
			// The margin is stored relative to frameWidth, the inverse of showWidthDialog's type
			// 3.
			currentFrame.marginRatio = value / frameWidth;
			needsRedraw = true;
			documentView.switchMode(viewMode, true);
		} else
		if(parameterType == 4 && selectedFrameIndex != -1)
		{
			needsRedraw = true;
			// Type 4 makes the selected frame current, carrying over the old frame's scrollOffset,
			// then edits it in mode 2.
			float angle = currentFrame.scrollOffset;
			documentView.currentFrameIndex = selectedFrameIndex;
			ElementStyle selectedFrame = frames.get(selectedFrameIndex);
			currentFrame = selectedFrame;
			currentFrame.penWidthRatio = value / documentView.getViewSize();
			currentFrame.scrollOffset = angle;
			documentView.setMode(2);
		}
	}
	/**
	 * activeDialog picks the menu the index belongs to; negative indexes are ignored.
	 */
	@Override
	public final void onOptionSelected(int selectedIndex)
	{
		if(selectedIndex < 0)
			return;
		if(activeDialog == 18)
		{
			// Entries 0-3 map to modes 3, 5, 15 and 0. The mode is applied later through
			// queuedAction 22.
			if(selectedIndex >= 0 && selectedIndex < 4)
			{
				// reloadMinutes becomes 3, 5, 15 or 0 for entries 0 to 3; the view acts on it when
				// it runs queued action 22.
				if(selectedIndex == 0)
					reloadMinutes = 3;
				else
				if(selectedIndex == 1)
					reloadMinutes = 5;
				else
				if(selectedIndex == 2)
					reloadMinutes = 15;
				else
					reloadMinutes = 0;
				documentView.queuedAction = 22;
				documentView.invalidate();
				return;
			}
		}
		else
		if(activeDialog == 17)
		{
			// Menu 17: the view's color dialog, or the color picker for the frame background (key
			// 7).
			if(selectedIndex == 0)
			{
				documentView.openColorDialog();
				return;
			}
			if(selectedIndex == 1)
			{
				showColorPicker(7, currentFrame.backgroundColor);
				return;
			}
		}
		else
		if(activeDialog == 14)
		{
			// Menu 14: queue view action 17, or open the file browser with arguments 7 and 6 under
			// dataDirB.
			if(selectedIndex == 0)
			{
				documentView.queuedAction = 17;
				documentView.invalidate();
				return;
			}
			if(selectedIndex == 1)
			{
				documentView.queueFileBrowser(7, 6, GaldatraStorage.dataDirB);
				return;
			}
		}
		else
		if(activeDialog == 10)
		{
			// Menus 10 and 9 rebuild dialogs: 27 input settings, 998 frame settings, 997 document
			// settings, 996 app settings; menu 10's third entry opens help.
			if(selectedIndex == 0)
			{
				refreshDialog(27);
				return;
			}
			if(selectedIndex == 1)
			{
				refreshDialog(998);
				return;
			}
			if(selectedIndex == 2)
			{
				openWebView();
				return;
			}
		}
		else
		if(activeDialog == 9)
		{
			if(selectedIndex == 0)
			{
				refreshDialog(998);
				return;
			}
			if(selectedIndex == 1)
			{
				refreshDialog(997);
				return;
			}
			if(selectedIndex == 2)
			{
				refreshDialog(27);
				return;
			}
			if(selectedIndex == 3)
			{
				refreshDialog(996);
				return;
			}
		}
		else
		if(activeDialog == 7)
		{
			// Menu 7: entry 0 queues action 23, entry 1 queues 21 only while online; the view is
			// redrawn either way.
			if(selectedIndex == 0)
				documentView.queuedAction = 23;
			else
			if(selectedIndex == 1 && GaldatraStorage.networkConnected)
				documentView.queuedAction = 21;
			documentView.invalidate();
			return;
		}
		else
		if(activeDialog == 6)
		{
			// The alignment menu always returns the current mode's toolbar to its first page.
			currentToolbarPage[viewMode] = 0;
			if(selectedIndex < 4 && selectedIndex >= 0)
			{
				// Horizontal and not reversed, which dialog 5 shows as right-to-left, swaps
				// entries 0 and 1 before mapping.
				if(horizontal && !reversed)
					if(selectedIndex == 0)
						selectedIndex = 1;
					else
					if(selectedIndex == 1)
						selectedIndex = 0;
				int oldAlignment = currentFrame.alignment;
				int newStyle = 0;
				// Entries map 0 to 0, 1 to 2, 2 to 1, 3 to 3; so in the swapped layout entry 0
				// becomes 1 and then alignment 2. Only a real change sets needsRedraw.
				if(selectedIndex != 0)
					if(selectedIndex == 1)
						newStyle = 2;
					else
					if(selectedIndex == 2)
						newStyle = 1;
					else
						newStyle = 3;
				currentFrame.alignment = newStyle;
				if(oldAlignment != newStyle)
					needsRedraw = true;
				documentView.switchMode(viewMode, true);
			}
		}
		else
		if(activeDialog == 3)
		{
			// Entry 0 deletes the whole document in mode 2 and only the current page otherwise.
			if(selectedIndex == 0)
			{
				if(viewMode == 2)
					DocumentView.deleteDocument(documentView);
				else
					documentView.removePage();
			}
		}
		else
		if(activeDialog == 2)
		{
			// Contact menu 2 reads contactPath's folder info: call the first number, SMS all
			// numbers, mail all addresses, or browse the folder.
			ArrayList phonesList = new ArrayList();
			ArrayList emailsList = new ArrayList();
			ArrayList textContentList = new ArrayList();
			GaldatraStorage.readContactInfo(contactPath, phonesList, emailsList, textContentList);
			if(selectedIndex == 0)
			{
				if(phonesList.size() > 0)
				{
					String callIntentData = "tel:"+GaldatraStorage.stripFirstLine((String)phonesList.get(0));
					startActivity(new Intent("android.intent.action.CALL", Uri.parse(callIntentData)));
				}
			}
			else
			if(selectedIndex == 1)
			{
				String phoneNumbers = GaldatraStorage.joinLines(phonesList, ",");
				if(phoneNumbers.length() != 0)
					startActivity(new Intent("android.intent.action.VIEW", Uri.fromParts("sms", phoneNumbers, null)));
			}
			else
			if(selectedIndex == 2)
			{
				String emails = GaldatraStorage.joinLines(emailsList, ",");
				if(emails.length() != 0)
					startActivity(Intent.createChooser(GaldatraStorage.createEmailIntent(emails), getStringRes(R.string.send_picture_with)));
			}
			else
			if(selectedIndex == 3)
				documentView.queueFileBrowser(7, -1, contactPath);
		}
		else
		if(activeDialog == 4 || activeDialog == 5)
		{
			// Menus 4 and 5 ask to save; only menu 4 also offers discarding, as entry 1.
			boolean offersDiscard = activeDialog == 4;
			if(selectedIndex == 1 && offersDiscard)
			{
				if(resumeMode == 0)
				{
					documentView.resetDocument();
					return;
				}
				documentView.queueFileBrowser(7, -1, null);
				return;
			}
			if(selectedIndex == 0)
			{
				// A document still at defaultPath counts as unnamed, so the browser opens in mode
				// 8 to choose a name.
				if(GaldatraStorage.isSameText(filePath, defaultPath))
					filePath = "";
				if(filePath.length() != 0)
				{
					// Menu 4 hands resumeMode on as pendingFileType; menu 5 keeps the current one.
					if(offersDiscard)
						pendingFileType = resumeMode;
					documentView.saveDocument("");
					return;
				} else
				{
					documentView.queueFileBrowser(8, offersDiscard ? resumeMode : pendingFileType, null);
					return;
				}
			}
		} else
		{
			// Any other menu is the share menu: 0 MMS and 1 email, each with the folder's text, 2
			// the share chooser.
			if(selectedIndex > 2 || selectedIndex < 0)
				return;
			if(selectedIndex == 2)
				shareImage();
			else
			{
				String phoneNumbers;
				String emails;
				String textContent;
				ArrayList phonesList = new ArrayList();
				ArrayList emailsList = new ArrayList();
				ArrayList textContentList = new ArrayList();
				GaldatraStorage.readContactInfo(GaldatraStorage.parentDir(filePath), phonesList, emailsList, textContentList);
				textContent = GaldatraStorage.joinLines(textContentList, " ");
				if(selectedIndex == 0)
				{
					phoneNumbers = GaldatraStorage.joinLines(phonesList, ",");
					sendMms(phoneNumbers, textContent);
				} else
				if(selectedIndex == 1)
				{
					emails = GaldatraStorage.joinLines(emailsList, ",");
					sendEmail(emails, textContent);
				}
			}
		}
	}
	/**
	 * paintKey tells what the color is for: below 2 the stroke attribute (0 also the text color),
	 * 2 background, 3 pen, 4 border, 5 accent, 6 tint, 7 frame background.
	 */
	@Override
	public final void onColorPicked(int colorValue, int paintKey)
	{
		if(paintKey < 0)
			return;
		if(paintKey < 2)
		{
			documentView.applyStrokeAttribute(colorValue);
			if(paintKey == 0)
			{
				fillColor = currentFrame.textColor = colorValue;
				backPaint.setColor(colorValue);
			}
			// In mode 0 the toolbar goes back to its first page after a stroke color pick.
			if(viewMode == 0)
				currentToolbarPage[viewMode] = 0;
		}
		else
		if(paintKey == 3)
			penPaint.setColor(penColor = colorValue);
		else
		if(paintKey == 4)
			borderPaint.setColor(borderColor = colorValue);
		else
		{
			// Keys 2, 5, 6, 7 and any key above 7 rebuild the view through switchMode; keys 0, 1,
			// 3 and 4 only invalidate it. The tint keeps alpha 0x88: 0xff00ff00 becomes
			// 0x8800ff00.
			if(paintKey == 2)
			{
				backgroundColor = colorValue;
				needsRedraw = true;
			}
			else
			if(paintKey == 5)
				accentPaint.setColor(accentColor = colorValue);
			else
			if(paintKey == 6)
				tintPaint.setColor(tintColor = ((colorValue & 0xffffff) | 0x88000000));
			else
			if(paintKey == 7)
			{
				currentFrame.backgroundColor = colorValue;
				needsRedraw = true;
			}
			documentView.switchMode(viewMode, true);
			return;
		}
		documentView.invalidate();
	}
    /**
     * requestCode: 0 a picked image URI, 1 open and 2 save from the browser, 3 rotation, 5 date
     * picker, 7 bookmark icon, 8 background position; the rest fall to the generic file branch.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled result while editing a non-empty document in mode 2 with no page bitmap
        // changes nothing.
        if(resultCode != RESULT_OK && viewMode == 2 && !documentView.isDocumentEmpty() && backgroundBitmap == null)
            return;
        // A shortcut added meanwhile becomes the selected one.
        if(GaldatraStorage.shortcutsAdded)
        {
            selectedShortcut = GaldatraStorage.shortcuts.size() - 1;
            GaldatraStorage.shortcutsAdded = false;
        }
        Bundle intentExtras;
        if(data != null)
            intentExtras = data.getExtras();
        else
            intentExtras = null;
        if(requestCode == 8)
        {
            if(resultCode == RESULT_OK && backgroundBitmap != null)
            {
                float backgroundOffset = 0.0F;
                if(horizontal)
                {
                    // Horizontal: the ratio maps onto the bitmap height minus offsetX, clamped to
                    // height - drawingHeight and then to 0 or more. Example: height 2000, ratio
                    // 0.5, offsetX 100 gives 900, under the limit 1200 for drawingHeight 800.
                    backgroundOffset = backgroundBitmap.getHeight() * intentExtras.getFloat("bmpratioy") - offsetX;
                    float maxOffset = backgroundBitmap.getHeight() - drawingHeight;
                    if(backgroundOffset > maxOffset)
                        backgroundOffset = maxOffset;
                } else
                {
                    float bmpRatioX = intentExtras.getFloat("bmpratiox");
                    float bitmapWidth = backgroundBitmap.getWidth();
                    // Vertical: the x ratio is mirrored unless reversed, toolbarSize is taken off,
                    // and the same clamp applies against the width.
                    if(!reversed)
                        bmpRatioX = 1.0F - bmpRatioX;
                    backgroundOffset = bmpRatioX * bitmapWidth - toolbarSize;
                    float maxOffset = backgroundBitmap.getWidth() - drawingWidth;
                    if(backgroundOffset > maxOffset)
                        backgroundOffset = maxOffset;
                }
                currentFrame.scrollOffset = backgroundOffset >= 0.0F ? backgroundOffset : 0.0F;
                documentView.renderCache();
                documentView.invalidate();
            }
        } else
        if(requestCode == 7)
        {
            if(resultCode == RESULT_OK)
            {
                // The icon picture is read from clipboard.jpg in filesDir.
                File clipboardFile = new File((new StringBuilder()).append(GaldatraStorage.filesDir).append("clipboard.jpg").toString());
                if(clipboardFile.exists())
                {
                    Bitmap bmp = documentView.loadBitmap(clipboardFile.getPath());
                    if(bmp != null)
                    {
                        // The icon is named "_package_class" after the returned names; an older
                        // icon file of that name is deleted first.
                        String bkmkFileName = (new StringBuilder()).append("_").append(intentExtras.getString("packagename")).append("_").append(intentExtras.getString("classname")).toString();
                        File iconFile = new File((new StringBuilder()).append(GaldatraStorage.bookmarkIconsDir).append("/").append(GaldatraStorage.sanitizeFileName(bkmkFileName)).append(".jpg").toString());
                        if(iconFile.exists())
                            iconFile.delete();
                        // The shortcut lands where the view was last touched, measured from the
                        // screen centre and shifted by the desktop offset.
                        GaldatraStorage.offsetX = desktopOffsetX - (halfDrawingWidth - documentView.touchX);
                        GaldatraStorage.offsetY = desktopOffsetY - (halfDrawingHeight - documentView.touchY);
                        // The clipboard picture becomes the icon file only if addShortcut returned
                        // a result.
                        if(GaldatraStorage.addShortcut(documentView.getContext(), bkmkFileName, bmp, true) != null)
                            clipboardFile.renameTo(iconFile);
                    }
                }
            }
        } else
        {
            // For open/save results whose .hwo file is gone, fall back to the same relative name
            // under clipboardDir. A document already in clipboardDir is reset instead.
            if((requestCode == 1 || requestCode == 2) && needsHwoCheck && !hasHwoFile())
            {
                String parentDir = GaldatraStorage.parentDir(filePath);
                if(parentDir.equals(GaldatraStorage.clipboardDir))
                    documentView.resetDocument();
                else
                {
                    // Only the part after the parent folder is kept and looked up under
                    // clipboardDir; filePath changes only if that .hwo exists.
                    String relativeName = filePath.substring(parentDir.length(), filePath.length());
                    String newFileName = (new StringBuilder()).append(GaldatraStorage.clipboardDir).append(relativeName).toString();
                    if((new File((new StringBuilder()).append(newFileName).append(".hwo").toString())).exists())
                        filePath = newFileName;
                }
            }
            if(requestCode == 5)
            {
                if(resultCode == RESULT_OK)
                {
                    int nameLength;
                    int repeatType;
                    int durationMinutes;
                    int alarmOffset;
                    int destination;
                    // Picker extras: start time, duration, repeat type, destination and alarm
                    // offset, -1 meaning no alarm.
                    Date pickedDateTime = new Date(intentExtras.getLong("seldatemsec"));
                    durationMinutes = intentExtras.getInt("nummindur");
                    repeatType = intentExtras.getInt("repeattype");
                    destination = intentExtras.getInt("destination");
                    alarmOffset = intentExtras.getInt("alarmminutes");
                    // Destination 0 saves a new event, 2 moves eventName; 1 only picks the day.
                    if(destination == 0 || destination == 2)
                    {
                        String hourText = GaldatraStorage.padToTwoDigits((new StringBuilder()).append(pickedDateTime.getHours()).toString());
                        String minuteText = GaldatraStorage.padToTwoDigits((new StringBuilder()).append(pickedDateTime.getMinutes()).toString());
                        Calendar endDateTime = Calendar.getInstance();
                        // Duration is split and rejoined: 90 gives 1 h 30 min, so 09:30 ends at
                        // 11:00. A duration of -1 gives minute -1, clamped to 0, so the event ends
                        // when it starts.
                        int hourValue = durationMinutes / 60;
                        int minuteValue = durationMinutes - hourValue * 60;
                        if(hourValue == -1)
                            hourValue = 0;
                        if(minuteValue == -1)
                            minuteValue = 0;
                        endDateTime.setTimeInMillis(pickedDateTime.getTime());
                        endDateTime.add(Calendar.MINUTE, minuteValue + hourValue * 60);
                        String endHourText = GaldatraStorage.padToTwoDigits((new StringBuilder()).append(endDateTime.get(Calendar.HOUR_OF_DAY)).toString());
                        String endMinuteText = GaldatraStorage.padToTwoDigits((new StringBuilder()).append(endDateTime.get(Calendar.MINUTE)).toString());
                        // Names read start then end, e.g. "09-30-11-00", with "-15" added for a
                        // 15-minute alarm.
                        String fileName = (new StringBuilder()).append(hourText).append("-").append(minuteText).append("-").append(endHourText).append("-").append(endMinuteText).toString();
                        if(alarmOffset != -1)
                            fileName = (new StringBuilder()).append(fileName).append("-").append(alarmOffset).toString();
                        // A moved event keeps "_" plus the last character of its old name; a new
                        // one, or an empty eventName, takes suffixFor's orientation suffix.
                        fileName = (new StringBuilder()).append(fileName).append(destination != 2 || (nameLength = eventName.length()) <= 0 ? GaldatraStorage.suffixFor(horizontal, reversed) : (new StringBuilder("_")).append(eventName.substring(nameLength - 1, nameLength)).toString()).toString();
                        int dayOfWeekIndex = 0;
                        String parentPath;
                        // repeatType picks the folder: 0 year/month/day, 1 month/day, 2 day, 3 day
                        // of week, 4 all entries.
                        if(repeatType == 0)
                            parentPath = GaldatraStorage.yearMonthDayDir(pickedDateTime);
                        else
                        if(repeatType == 1)
                            parentPath = GaldatraStorage.monthDayDir(pickedDateTime);
                        else
                        if(repeatType == 2)
                            parentPath = GaldatraStorage.dayDir(pickedDateTime);
                        else
                        if(repeatType == 4)
                            parentPath = GaldatraStorage.allEntriesDir();
                        else
                        {
                            Calendar calendarPicker = Calendar.getInstance();
                            calendarPicker.setTimeInMillis(pickedDateTime.getTime());
                            // Calendar numbers Sunday 1 to Saturday 7; this gives Sunday 0, Monday
                            // 1, Saturday 6.
                            dayOfWeekIndex = (calendarPicker.get(Calendar.DAY_OF_WEEK) + 6) % 7;
                            parentPath = GaldatraStorage.dayOfWeekDir(dayOfWeekIndex);
                        }
                        File checkFolderFile;
                        boolean createSuccessful;
                        // Only when the target folder is missing are the folders built one level
                        // at a time, each level only if the one above succeeded.
                        checkFolderFile = new File(parentPath);
                        createSuccessful = true;
                        if(!checkFolderFile.exists())
                        {
                            String agendaFolderPath = GaldatraStorage.agendaDir;
                            File agendaFolderFile = new File(agendaFolderPath);
                            if(agendaFolderFile.exists() || (createSuccessful = createFolder(agendaFolderFile)))
                            {
                                String subfolderName;
                                String folderPath;
                                // Year folder for one-off events, otherwise m-d, day, dow or all.
                                if(repeatType == 0)
                                {
                                    folderPath = (new StringBuilder(agendaFolderPath)).append(1900 + pickedDateTime.getYear()).append("/").toString();
                                    createSuccessful = (checkFolderFile = new File(folderPath)).exists() || (createSuccessful = createFolder(checkFolderFile));
                                } else
                                {
                                    if(repeatType == 1)
                                        subfolderName = "m-d/";
                                    else
                                    if(repeatType == 2)
                                        subfolderName = "day/";
                                    else
                                    if(repeatType == 3)
                                        subfolderName = "dow/";
                                    else
                                        subfolderName = "all/";
                                    folderPath = (new StringBuilder(agendaFolderPath)).append(subfolderName).append("/").toString();
                                    createSuccessful = (checkFolderFile = new File(folderPath)).exists() || (createSuccessful = createFolder(checkFolderFile));
                                }
                                // Month follows for repeat types 0 and 1, then day of month for 0
                                // to 2, or the weekday index for 3; type 4 stops at all/.
                                if(createSuccessful && repeatType < 2)
                                {
                                    folderPath = (new StringBuilder(folderPath)).append(GaldatraStorage.twoDigitString(pickedDateTime.getMonth() + 1)).append("/").toString();
                                    createSuccessful = (checkFolderFile = new File(folderPath)).exists() || (createSuccessful = createFolder(checkFolderFile));
                                }
                                if(createSuccessful && repeatType < 3)
                                {
                                    folderPath = (new StringBuilder(folderPath)).append(GaldatraStorage.twoDigitString(pickedDateTime.getDate())).append("/").toString();
                                    createSuccessful = (checkFolderFile = new File(folderPath)).exists() || (createSuccessful = createFolder(checkFolderFile));
                                } else
                                if(createSuccessful && repeatType == 3)
                                {
                                    folderPath = (new StringBuilder(folderPath)).append(GaldatraStorage.twoDigitString(dayOfWeekIndex)).append("/").toString();
                                    createSuccessful = (checkFolderFile = new File(folderPath)).exists() || (createSuccessful = createFolder(checkFolderFile));
                                }
                            }
                        }
                        // Any failed level ends here with an error dialog; nothing is saved or
                        // moved.
                        if(!createSuccessful)
                        {
                            showErrorDialog(R.string.cant_create_folder);
                            return;
                        }
                        if(destination == 2)
                        {
                            if(eventName != fileName)
                            {
                                // The shortcut moves to the new name; if it is the open document,
                                // filePath and a non-empty backPath follow, and in agenda mode (4)
                                // the day is read again.
                                String docPath = (new StringBuilder(parentPath)).append(fileName).toString();
                                GaldatraStorage.renameShortcut(documentView.getContext(), eventName, docPath);
                                if(GaldatraStorage.isSameText(eventName, filePath))
                                {
                                    filePath = docPath;
                                    if(backPath.length() > 0)
                                        backPath = (new StringBuilder(filePath)).append("_back.jpg").toString();
                                }
                                if(viewMode == 4)
                                {
                                    deleteAndRefresh();
                                }
                            }
                            if(alarmOffset != -1)
                                GaldatraStorage.rescheduleAlarm(this);
                        } else
                        {
                            // A new event is saved at its path; with an alarm pendingFileType 5
                            // makes onDocumentSaved reschedule.
                            filePath = (new StringBuilder(parentPath)).append(fileName).toString();
                            pendingFileType = alarmOffset != -1 ? 5 : -1;
                            documentView.saveDocument("");
                        }
                    } else
                    if(destination == 1)
                    {
                        // The picked day without time of day: the Date constructor rebuilds it at
                        // midnight local time.
                        selectedDate = new Date(pickedDateTime.getYear(), pickedDateTime.getMonth(), pickedDateTime.getDate());
                        deleteAndRefresh();
                    }
                }
            } else
            {
                // With drawingWidth 0 results are stored for later instead of acted on now.
                boolean deferResult = drawingWidth == 0;
                needsRelayout = deferResult;
                if(requestCode == 0)
                {
                    if(resultCode == RESULT_OK)
                    {
                        // The image replaces the background at once, whether or not deferResult is
                        // set.
                        Uri contentUri = data.getData();
                        if(contentUri != null)
                        {
                            documentView.clearBackground();
                            documentView.pasteImage(GaldatraStorage.getPathFromUri(getContentResolver(), contentUri));
                        }
                    }
                } else
                if(requestCode == 3)
                {
                    if(resultCode == RESULT_OK)
                    {
                        float rotationAngle = intentExtras.getFloat("rotateangle");
                        // A failed rotation only shows a toast. The frame's scroll offset and cursor
                        // are reset either way.
                        if(rotationAngle != 0.0F && !GaldatraStorage.rotateImageFile((new StringBuilder()).append(GaldatraStorage.filesDir).append("clipboard.jpg").toString(), rotationAngle))
                            showToast(getText(R.string.no_mem_to_rotate).toString(), Toast.LENGTH_LONG);
                        currentFrame.scrollOffset = 0.0F;
                        currentFrame.cursorIndex = 0;
                        if(deferResult)
                            reloadPending = true;
                        else
                            documentView.pasteClipboard();
                    }
                } else
                {
                    if(frameCountSnapshot != frames.size())
                    {
                        documentView.switchMode(viewMode, true);
                        needsRedraw = true;
                    }
                    // Request 6 never opens or saves; cancelled or failed results just redraw.
                    if(resultCode == RESULT_OK && requestCode != 6)
                    {
                        String pathParam = intentExtras.getString("res");
                        boolean addShortcut = intentExtras.getBoolean("addshortcut");
                        // Before layout the choice is stored for executePendingLayout.
                        if(deferResult)
                        {
                            pendingResource = pathParam;
                            pendingRequest = requestCode;
                            addShortcutPending = addShortcut;
                        } else {
                            openSelection(requestCode, pathParam, addShortcut);
                        }
                    } else
                    {
                        documentView.invalidate();
                    }
                }
            }
        }
    }
	/**
	 * Order matters: window features come before setContentView, the instance check before the
	 * view is made, and folders before paints and defaults.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);		
		String systemVersionName = Build.VERSION.RELEASE;
		String versionName = Build.VERSION.RELEASE;
		String shortVersionName = versionName;
		
		int dotIndex = versionName.indexOf('.');
		if(dotIndex != -1)
		{
			shortVersionName = versionName.substring(0, dotIndex);
			dotIndex++;
		}
		try
		{
			GaldatraStorage.androidMajorVersion = Integer.parseInt(shortVersionName);
			float shortVersionNameNumber;
			// Keeps one digit after the first dot: "2.2" gives 2.2, "2.3.4" gives 2.3, "4.10" gives
			// 4.1, and "10" falls back to the major number. dotIndex is bumped only when a dot was found.
			if(dotIndex != -1 && (dotIndex += 1) <= systemVersionName.length())
				shortVersionNameNumber = Float.parseFloat(systemVersionName.substring(0, dotIndex));
			else
				shortVersionNameNumber = GaldatraStorage.androidMajorVersion;
			GaldatraStorage.androidVersion = shortVersionNameNumber;
		}
		catch(NumberFormatException numberformatexception)
		{
			GaldatraStorage.androidMajorVersion = 2;
			GaldatraStorage.androidVersion = 2.1F;
		}
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		if(GaldatraStorage.androidMajorVersion != 3)
		{
			SharedPreferences preferences = getSharedPreferences("fngpaintprefs", MODE_PRIVATE);
			GaldatraStorage.hideNotificationBar = preferences.getBoolean("nonotifbar", true);
			// FLAG_FULLSCREEN hides the bar. The preference defaults to hidden and is not applied at all
			// on major version 3.
			if(GaldatraStorage.hideNotificationBar)
				getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		}
		appResources = getResources();
		// checkTelephony caches its answer in the same field, so this only stores it again.
		GaldatraStorage.showPhoneShortcut = Boolean.valueOf(checkTelephony());
		GaldatraStorage.showExtraShortcuts = Boolean.valueOf(getPackageManager().hasSystemFeature("android.hardware.camera"));
		Display display = getWindowManager().getDefaultDisplay();
		int height = display.getHeight();
		int width = display.getWidth();
		// The shorter side drives all scaled sizes; unitSize is 1 % of it and never below 1 px:
		// 480 gives 4.8, 80 gives 1.
		screenSize = Math.min(height, width);
		GaldatraStorage.unitSize = Math.max(1.0F, screenSize * 0.01F);
		GaldatraStorage.smallUnitSize = Math.max(1.0F, screenSize * 0.008F);
		// A diagonal above 18 in computeScreenDiagonal's units marks a large screen.
		largeScreen = GaldatraStorage.computeScreenDiagonal(getWindowManager()) > 18F;
		pendingChange = false;
		// Only one live instance is allowed. Every start increments the count, also one that
		// exits here, and its onDestroy brings the count back down.
		++GaldatraStorage.instanceCount;
		if(!GaldatraStorage.isStorageMounted())
		{
			exitWithMessage(-1);
			return;
		}
		if(GaldatraStorage.instanceCount > 1)
		{
			exitWithMessage(R.string.app_running);
			return;
		}
		// Created only by the instance that stays, so a second start never re-points the
		// running instance's view.
		documentView = new DocumentView(this, this, (byte)0);
		GaldatraStorage.initPaths(this, appResources);
		// defaultPath is the unnamed document; saving it goes through the browser in
		// onOptionSelected.
		defaultPath = (new StringBuilder()).append(GaldatraStorage.filesDir).append("default").toString();
		baseIndex = -1;
		
		delayedTask = new DelayHandler2();
		File filesDirFileObj = new File(GaldatraStorage.filesDir);
		// First setup only: creates filesDir with the clipboard and notify folders and a .nomedia
		// marker that keeps media scanners out; any failure ends the activity.
		if(!filesDirFileObj.exists())
		{
			try
			{
				filesDirFileObj.mkdirs();
				(new File(GaldatraStorage.clipboardDir)).mkdirs();
				(new File(GaldatraStorage.notifyDir)).mkdirs();
			}
			catch(SecurityException e)
			{
				exitWithMessage(R.string.cant_write_file);
				return;
			}
			String antiMediaScanFileName = (new StringBuilder()).append(GaldatraStorage.filesDir).append(".nomedia").toString();
			if(!GaldatraStorage.createFile(antiMediaScanFileName))
			{
				exitWithMessage(R.string.cant_write_file);
				return;
			}
		}
		File appRootDirObj = new File(GaldatraStorage.appRootDir);
		// When appRootDir is new the whole folder tree is made and the sample files copied; an
		// existing root skips all of it.
		if(!appRootDirObj.exists())
		{
			try
			{
				appRootDirObj.mkdirs();
				(new File(GaldatraStorage.dataDir)).mkdirs();
				(new File(GaldatraStorage.shortcutDir)).mkdirs();
				(new File(GaldatraStorage.agendaDir)).mkdirs();
				(new File(GaldatraStorage.locationDir)).mkdirs();
				(new File(GaldatraStorage.bookmarkIconsDir)).mkdirs();
			}
			catch(SecurityException e)
			{
				exitWithMessage(R.string.cant_write_file);
				return;
			}
			String antiMediaScanFileName = (new StringBuilder()).append(GaldatraStorage.appRootDir).append("/.nomedia").toString();
			if(!GaldatraStorage.createFile(antiMediaScanFileName))
			{
				exitWithMessage(R.string.cant_write_file);
				return;
			}
			checkFolders(false);
			copyAssetsToFolder();
		}
		// backPaint follows the text color: onColorPicked key 0 sets both.
		backPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		backPaint.setDither(true);
		backPaint.setColor(Color.WHITE);
		backPaint.setStyle(android.graphics.Paint.Style.STROKE);
		backPaint.setStrokeJoin(android.graphics.Paint.Join.ROUND);
		backPaint.setStrokeCap(android.graphics.Paint.Cap.ROUND);

		smoothPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		smoothPaint.setAntiAlias(true);
		smoothPaint.setStrokeJoin(android.graphics.Paint.Join.ROUND);
		smoothPaint.setStrokeCap(android.graphics.Paint.Cap.ROUND);
		smoothPaint.setStrokeWidth(1.0F);
		
		accentPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		accentPaint.setDither(true);
		accentPaint.setColor(Color.BLUE);
		accentColor= Color.BLUE;
		accentPaint.setStyle(android.graphics.Paint.Style.STROKE);
		accentPaint.setStrokeJoin(android.graphics.Paint.Join.ROUND);
		accentPaint.setStrokeWidth(2.0F);
		accentPaint.setStrokeCap(android.graphics.Paint.Cap.ROUND);
		
		hairlinePaint = new Paint();
		hairlinePaint.setAntiAlias(false);
		hairlinePaint.setStyle(android.graphics.Paint.Style.STROKE);

		penPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		penPaint.setDither(true);
		penPaint.setColor(Color.RED);
		penPaint.setStyle(android.graphics.Paint.Style.STROKE);
		penPaint.setStrokeJoin(android.graphics.Paint.Join.ROUND);
		penPaint.setStrokeCap(android.graphics.Paint.Cap.ROUND);
		// On a 430 px screen this ratio gives a 1 px pen.
		penScale = 1.0F / 430F;
		
		// borderPaint keeps its default stroke width here; applyInputColors sets it from
		// borderScale.
		borderPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		borderPaint.setDither(true);
		borderColor = Color.RED;
		
		dimPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		dimPaint.setStyle(android.graphics.Paint.Style.FILL);
		dimPaint.setColor(0x99000000);
		
		blackPaint = new Paint();
		blackPaint.setStyle(android.graphics.Paint.Style.FILL);
		blackPaint.setColor(Color.BLACK);
		borderScale = 0.005F;
		
		fillPaint = new Paint();
		fillPaint.setStyle(android.graphics.Paint.Style.FILL);
		fillPaint.setAntiAlias(false);
		
		GaldatraStorage.gridPaint = new Paint();
		GaldatraStorage.gridPaint.setColor(Color.DKGRAY);
		GaldatraStorage.gridPaint.setStrokeWidth(1.0F);
		GaldatraStorage.gridPaint.setStyle(android.graphics.Paint.Style.STROKE);
		
		previewRect = null;
		cropRect = null;
		cachedBitmap = null;
		columnSlots = new int[6];
		rowSlots = new int[6];
		GaldatraStorage.use24Hour = false;
		GaldatraStorage.dateFormatIndex = 0;
		GaldatraStorage.useMetric = false;
		
		twoInputPanels = true;
		inputAreaIndex = 1;
		snapshotBitmap = null;
		backgroundBitmap = null;
		pickedBitmap = null;
		backPath = "";
		pendingSlot = -1;
		viewMode = 2;
		currentToolbarPage = new int[5];
		for(int i = 0; i < 5; i++)
			currentToolbarPage[i] = 0;
		fillColor = Color.WHITE;
		itemList = new ArrayList();
		toolbarVisible = true;
		statusVisible = true;
		GaldatraStorage.selectedTool = 0;
		GaldatraStorage.toolbarAlpha = 0.2F;
		GaldatraStorage.defHorizontal = true;
		GaldatraStorage.defLeftToRight = true;
		GaldatraStorage.selectedIcon = -1;
		// Default output size index: 0 from 500 px, 1 from 300 px, 2 below.
		GaldatraStorage.defOutputSize = screenSize >= 300F ? screenSize >= 500F ? 0 : 1 : 2;
		GaldatraStorage.defMinOutputSizeScreen = false;
		GaldatraStorage.gridSpacing = 0.0125F;
		GaldatraStorage.textColor = Color.BLACK;
		GaldatraStorage.vibrator = (Vibrator)getSystemService("vibrator");
		penColor = Color.RED;
		// Its alpha byte is 0x88, the same alpha onColorPicked forces for tint picks.
		tintColor = -2004318072;
		backgroundColor = Color.BLACK;
		selectedFrameIndex = -1;
		hoverIndex = -1;
		reloadMinutes = -1;
		highlightIndex = -1;
		selectedShortcut = -1;
		selectedEventIndex = -1;
		readyFlag = true;
		GaldatraStorage.networkProviderEnabled = true;
		GaldatraStorage.gpsProviderEnabled = true;
		firstRun = true;
		horizontal = true;
		reversed = true;
		lastTime = 0L;
		startTime = 0L;
		errorResId = 0;
		lastPage = 0;
		toolbarSize = 0;
		drawingWidth = 0;
		offsetX = 0;
		drawingHeight = 0;
		scrollIndex = 0;
		scrollOffset = 0.0F;
		dragY = 0.0F;
		// Starts at 1 rather than 0 because marginRatio is computed as value / frameWidth.
		frameHeight = 1;
		frameWidth = 1;
		keepLocationOnPause = false;
		locationActive = false;
		moving = false;
		selecting = false;
		paused = false;
		highContrast = false;
		keyHeld = false;
		gridShown = false;
		paletteShown = false;
		wasHidden = false;
		fastLocation = false;
		zoomActive = false;
		reloadPending = false;
		needsRedraw = false;
		redrawNeeded = false;
		dialogPending = false;
		agendaPending = false;
		filePath = "";
		tempPath = "";
		pendingResource = "";
		marginPadding = new int[4];
		borderPadding = new int[4];
		saveIcon = BitmapFactory.decodeResource(appResources, R.drawable.icon_save_transp);
		selectedDate = new Date();
		clipPath = new Path();
		hitRects = new Rect[6];
		hitTypes = new int[6];
		historyList = new ArrayList();
		strokes = new ArrayList();
		GaldatraStorage.languageIndex = findLanguageIndex();
		GaldatraStorage.lastLocation = null;
		locationManager = (LocationManager)getSystemService("location");
		// startLocationUpdates registers the activity itself and stopLocationUpdates removes this
		// same reference.
		locationListener = this;
		// The view is attached before restoreState and refresh run on it.
		setContentView(documentView);
		documentView.restoreState();
		documentView.refresh();
		Context presentContext = documentView.getContext();
		// Alarms are scheduled again only when none is pending.
		if(!GaldatraStorage.isAlarmScheduled(presentContext))
		{
			GaldatraStorage.rescheduleAlarm(presentContext);
		}

	}
	/**
	 * Ids 998, 997 and 996 are the frame, document and app settings; the others are smaller
	 * pickers, and an unknown id gets an empty dialog. refreshDialog rebuilds several of them so
	 * they show current state.
	 */
	@Override
	protected Dialog onCreateDialog(int dialogId)
	{
		// With drawingWidth 0 nothing is built on 2.2 or later. Older versions get the rotate
		// notice.
		if(drawingWidth == 0)
		{
			if(GaldatraStorage.androidVersion >= 2.2)
				return null;
			else
				return createRotateDialog();
		}
		if(dialogId == 998)
		{
			int optionIds[] = {
				R.string.pen_color, R.string.pen_width, R.string.margin_width, R.string.background_color, R.string.frame_transp_background_color, R.string.alignment, R.string.set_settings_as_def_frame
			};
			int optionIdsLen = optionIds.length;
			int hideBackColorOpt = currentFrame.backgroundColor != 0 ? 0 : 1;
			boolean optionsEnabled[] = new boolean[optionIdsLen];
			
			for(int i = 0; i < optionIdsLen; i++)
				optionsEnabled[i] = true;
			
			// With backgroundColor 0 the transparent-background option is hidden. A last entry with index
			// -1 lists the disabled items.
			if(hideBackColorOpt != 0)
				optionsEnabled[4] = false;
			
			String disabledOptionsText = "";
			if(hideBackColorOpt != 0)
				disabledOptionsText = (new StringBuilder(disabledOptionsText)).append("\n\n").append("").append(getText(R.string.disabled).toString()).toString();
			
			CharSequence enabledOptions[] = new CharSequence[optionIdsLen];
			int enabledOptionsIndexes[] = new int[optionIdsLen];
			int enabledOptionsLen = 0;
			// Enabled entries are compacted; enabledOptionsIndexes maps each shown row back to
			// optionIds, e.g. with option 4 hidden row 4 maps to 5.
			for(int i = 0; i < optionIdsLen; i++)
			{
				String s = getText(optionIds[i]).toString();
				if(optionsEnabled[i]){
					enabledOptions[enabledOptionsLen] = s;
					enabledOptionsIndexes[enabledOptionsLen] = i;
					enabledOptionsLen++;
				}
				else
					disabledOptionsText = (new StringBuilder(disabledOptionsText)).append("\n-").append(s).toString();
			}
			
			if(hideBackColorOpt != 0)
			{
				enabledOptions[enabledOptionsLen] = disabledOptionsText;
				enabledOptionsIndexes[enabledOptionsLen] = -1;
			}
			
			// Title reads "Frame n/total" with a 1-based index.
			String dialogTitle = (new StringBuilder(getText(R.string.frame).toString())).append(" ").append(documentView.currentFrameIndex + 1).append("/").append(frames.size()).toString();
			AlertDialog.Builder builder = (new AlertDialog.Builder(this)).setTitle(dialogTitle);
			Bitmap icon = GaldatraStorage.loadScaledResource(R.drawable.icon_frame_settings_transp, halfDrawingWidth);
			if(icon != null) {
				builder = builder.setIcon(new BitmapDrawable(icon));
			}
			return builder.setItems(enabledOptions, new OptionClickListener(this, enabledOptionsIndexes)).create();
		}
		if(dialogId == 997)
		{
			int docSettingIds[] = {
				R.string.saveas, R.string.background_pix, R.string.background_color, R.string.width, R.string.height, R.string.direction, R.string.set_settings_as_def_doc
			};
			float zoomFactor = getZoomFactor();
			int sizeValue = 0;
			int sizeLabelId = 0;
			int otherSizeLabelId = 0;
			// Entry 3 shows the size along the scroll direction times the zoom: 480 at zoom 1.5
			// shows 720; entry 4 names the other axis.
			if(horizontal)
			{
				sizeValue = drawingWidth;
				sizeLabelId = R.string.width;
				otherSizeLabelId = R.string.height;
			} else
			{
				sizeValue = drawingHeight;
				sizeLabelId = R.string.height;
				otherSizeLabelId = R.string.width;
			}
			int numMenuEntriesMax = docSettingIds.length;
			boolean hideSaveAsEntry = filePath.length() == 0;
			int hideSaveAsEntryOfs = hideSaveAsEntry ? 1 : 0;
			boolean hideBackgroundPixEntry = backPath == null || backPath.length() == 0;
			int hideBackgroundPixEntryOfs = hideBackgroundPixEntry ? 1 : 0;
			// Save-as needs a file name, the background picture needs backPath, and the direction
			// may change only on a single frame with no strokes.
			boolean hideDirectionEntry = currentFrame.strokes.size() != 0 || frames.size() != 1;
			int hideDirectionEntryOfs = hideDirectionEntry ? 1 : 0;
			int numMenuEntries = numMenuEntriesMax - hideSaveAsEntryOfs - hideBackgroundPixEntryOfs - hideDirectionEntryOfs;
			
			boolean optionsEnabled[] = new boolean[numMenuEntriesMax];
			for(int i = 0; i < numMenuEntriesMax; i++)
				optionsEnabled[i] = true;
			
			if(hideSaveAsEntry)
				optionsEnabled[0] = false;
			if(hideBackgroundPixEntry)
				optionsEnabled[1] = false;
			if(hideDirectionEntry)
				optionsEnabled[5] = false;
			
			// When anything is hidden one more row holds a note with the count and the names: two
			// hidden entries give 5 options plus the note.
			boolean showDisabledOptionsText = numMenuEntries != numMenuEntriesMax;
			String disabledOptionsText = "";
			if(showDisabledOptionsText)
			{
				disabledOptionsText = (new StringBuilder(""))
					.append(getText(R.string.disabled).toString())
					.toString();
				numMenuEntries++;
			}
			
			CharSequence enabledOptions[] = new CharSequence[numMenuEntries];
			int enabledOptionsIndexes[] = new int[numMenuEntries];
			
			int enabledOptionsLen = 0;
			int disabledOptionsLen = 0;
			for(int i = 0; i < numMenuEntriesMax; i++)
			{
				String fieldTextValue;
				if(i == 3)
					fieldTextValue = (new StringBuilder(String.valueOf(getText(sizeLabelId).toString())))
						.append("   (")
						.append((int)(sizeValue * zoomFactor))
						.append(")")
						.toString();
				else
				if(i == 4)
					fieldTextValue = getText(otherSizeLabelId).toString();
				else
					fieldTextValue = getText(docSettingIds[i]).toString();
				if(optionsEnabled[i]){
					enabledOptions[enabledOptionsLen] = fieldTextValue;
					enabledOptionsIndexes[enabledOptionsLen] = i;
					enabledOptionsLen++;
				}
				else {
					disabledOptionsText = (new StringBuilder(disabledOptionsText)).append("\n-").append(fieldTextValue).toString();
					disabledOptionsLen++;
				}
			}
			
			if(showDisabledOptionsText){
				enabledOptions[enabledOptionsLen] = (new StringBuilder("\n\n")).append(disabledOptionsLen).append(" ").append(disabledOptionsText).toString();
				enabledOptionsIndexes[enabledOptionsLen] = -1;
			}
			AlertDialog.Builder builder = (new AlertDialog.Builder(this)).setTitle(R.string.doc_settings);
			Bitmap icon = GaldatraStorage.loadScaledResource(R.drawable.icon_doc_settings_transp, halfDrawingWidth);
			if(icon != null) {
				return builder.setIcon(new BitmapDrawable(icon)).setItems(enabledOptions, new ItemActionListener(this, enabledOptionsIndexes)).create();
			}
			return builder.setItems(enabledOptions, new ItemActionListener(this, enabledOptionsIndexes)).create();
		}
		if(dialogId == 996)
		{
			int settingsIds[] = {
				R.string.toolbar_width, R.string.gps_source, R.string.gps_refresh, R.string.show_androidbar, R.string.show_notif, R.string.def_email_subject, R.string.rebuild_folders, R.string.time_format, R.string.date_format, R.string.distance_format
			};
			int settingsIdsLen = settingsIds.length;
			
			// No location drops both GPS entries; both sources off drops only the refresh entry;
			// major version 3 drops the bar entry; an empty or unreadable notifyDir drops the
			// notification entry.
			boolean noGpsOption = !GaldatraStorage.locationAvailable;
			boolean noSourceOption = (!GaldatraStorage.networkProviderEnabled && !GaldatraStorage.gpsProviderEnabled);
			boolean hideAndroidBarEntry = GaldatraStorage.androidMajorVersion == 3;
			boolean hideNotifEntry = false;
			File notifyFiles[] = (new File(GaldatraStorage.notifyDir)).listFiles();
			if(notifyFiles == null || notifyFiles.length == 0)
				hideNotifEntry = true;
			
			int optionsNumTotal = settingsIdsLen;
			if(noGpsOption)
				optionsNumTotal -= 2;
			else
			if(noSourceOption)
				optionsNumTotal--;
			if(hideAndroidBarEntry)
				optionsNumTotal--;
			if(hideNotifEntry)
				optionsNumTotal--;
			
			boolean optionsEnabled[] = new boolean[settingsIdsLen];
			
			for(int i = 0; i < settingsIdsLen; i++)
				optionsEnabled[i] = true;
			
			if(noGpsOption)
			{
				optionsEnabled[2] = false;
				optionsEnabled[1] = false;
			} else
			if(noSourceOption)
				optionsEnabled[2] = false;
			if(hideAndroidBarEntry)
				optionsEnabled[3] = false;
			if(hideNotifEntry)
				optionsEnabled[4] = false;
			
			String disabledOptionsText = "";
			// The note row and its -1 index are added only when the notification entry is hidden;
			// it then also lists the other hidden entries except the bar entry.
			if(hideNotifEntry)
			{
				optionsNumTotal++;
				disabledOptionsText = (new StringBuilder(disabledOptionsText)).append("\n\n").append("").append(getText(R.string.disabled).toString()).toString();
			}
			
			CharSequence enabledOptions[] = new CharSequence[optionsNumTotal];
			int enabledOptionsIndexes[] = new int[optionsNumTotal];
			
			int enabledOptionsLen = 0;
			for(int i = 0; i < settingsIdsLen; i++)
			{
				String compTextValue = "";
				// Entry 3 is labelled with the action it would take, showing or hiding the bar.
				if(i == 3)
					compTextValue = getText(GaldatraStorage.hideNotificationBar ? R.string.show_androidbar : R.string.hide_androidbar).toString();
				else
					compTextValue = getText(settingsIds[i]).toString();
				if(optionsEnabled[i]){
					enabledOptions[enabledOptionsLen] = compTextValue;
					enabledOptionsIndexes[enabledOptionsLen] = i;
					enabledOptionsLen++;
				}
				else 
				if(i != 3 || !hideAndroidBarEntry)
					disabledOptionsText = (new StringBuilder(disabledOptionsText)).append("\n-").append(compTextValue).toString();
			}
			if(hideNotifEntry)
			{
				enabledOptions[enabledOptionsLen] = disabledOptionsText;
				enabledOptionsIndexes[enabledOptionsLen] = -1;
			}
			
			AlertDialog.Builder builder = (new AlertDialog.Builder(this))
				.setTitle(R.string.app_name);
			Bitmap icon = GaldatraStorage.loadScaledResource(R.drawable.icon, halfDrawingWidth);
			if(icon != null)
				builder = builder.setIcon(new BitmapDrawable(icon));
			return builder
				.setItems(enabledOptions, new MenuActionListener(this, enabledOptionsIndexes))
				.create();
		}
		if(dialogId == 4)
		{
			int choiceIds[] = {
				R.string.input_area_phone, R.string.input_area_bigphone, R.string.input_area_tablet
			};
			int choiceIdsLen = choiceIds.length;
			CharSequence choices[] = new CharSequence[choiceIdsLen];
			int activeOption = 0;
			for(int i = 0; i < choices.length; i++)
			{
				choices[i] = getText(choiceIds[i]).toString();
			}
			
			// inputAreaIndex counts from 1, the list from 0.
			activeOption = inputAreaIndex - 1;
			
			AlertDialog.Builder builder = (new AlertDialog.Builder(this)).setTitle(R.string.input_area);
			return builder.setSingleChoiceItems(choices, activeOption, new SortChoiceListener(this)).create();
		}
		if(dialogId == 5)
		{
			int choiceIds[] = {
				R.string.hor_l2r, R.string.hor_r2l, R.string.ver_l2r, R.string.ver_r2l
			};
			int choiceIdsLen = choiceIds.length;
			CharSequence choices[] = new CharSequence[choiceIdsLen];
			for(int i = 0; i < choices.length; i++)
			{
				choices[i] = getText(choiceIds[i]).toString();
			}
			int activeOption = 0;
			// Horizontal and reversed gives row 0, horizontal only 1, vertical and reversed 2,
			// vertical only 3.
			if(horizontal)
				activeOption = reversed ? 0 : 1;
			else
				activeOption = reversed ? 2 : 3;
			
			AlertDialog.Builder builder = (new AlertDialog.Builder(this)).setTitle(R.string.direction);
			return builder.setSingleChoiceItems(choices, activeOption, new ModeChoiceListener(this)).create();
		}
		if(dialogId == 8)
		{
			int numMenuEntries = 4;
			CharSequence listOptions[] = new CharSequence[numMenuEntries];
			String rotateText = getText(R.string.rotate).toString();
			// The remove entry says it also saves when the document has a name.
			listOptions[0] = getText(filePath.length() > 0 ? R.string.removeandsave : R.string.remove).toString();
			listOptions[1] = (new StringBuilder(rotateText)).append(" +90").toString();
			listOptions[2] = (new StringBuilder(rotateText)).append(" -90").toString();
			listOptions[3] = (new StringBuilder(rotateText)).append(" 180").toString();
			
			AlertDialog.Builder builder = (new AlertDialog.Builder(this)).setTitle(R.string.background_pix);
			return builder.setItems(listOptions, new RotationListener(this)).create();
		}
		if(dialogId == 7)
		{
			int sizeValue = horizontal ? drawingWidth : drawingHeight;
			// Factors 1, 1.5, 2, 3, 4, 5, 6, matching getZoomFactor; row n shows size times
			// factor, e.g. 480 at index 3 gives "1440   (*3.0)".
			float zoomFactors[] = new float[7];
			for(int i = 0; i < zoomFactors.length; i++)
				zoomFactors[i] = i;
			
			zoomFactors[0] = 1.0F;
			zoomFactors[1] = 1.5F;
			
			CharSequence listOptions[] = new CharSequence[zoomFactors.length];
			for(int i = 0; i < zoomFactors.length; i++)
				listOptions[i] = (new StringBuilder(String.valueOf((int)(sizeValue * zoomFactors[i]))))
					.append("   (*")
					.append(zoomFactors[i])
					.append(")").toString();
			
			int sizeLabelId = horizontal ? R.string.width : R.string.height;
			return (new AlertDialog.Builder(this))
				.setTitle((new StringBuilder(String.valueOf(getText(sizeLabelId).toString())))
				.append(" (")
				.append(getText((!documentView.horizontal ? R.string.portrait : R.string.landscape)).toString())
				.append(")").toString())
				.setSingleChoiceItems(listOptions, zoomChoice, new IndexPrefListener(this)).create();
		}
		if(dialogId == 11)
		{
			int choiceIds[] = {
				R.string.time_mil, R.string.time_am_pm
			};
			int choiceIdsLen = choiceIds.length;
			CharSequence choices[] = new CharSequence[choiceIdsLen];
			for(int i = 0; i < choices.length; i++)
			{
				choices[i] = getText(choiceIds[i]).toString();
			}
			// Row 0 is 24-hour time, row 1 AM/PM.
			int activeOption = !GaldatraStorage.use24Hour ? 1 : 0;
			
			AlertDialog.Builder builder = (new AlertDialog.Builder(this)).setTitle(R.string.time_format);
			return builder.setSingleChoiceItems(choices, activeOption, new ConfirmSettingListener(this)).create();
		}
		if(dialogId == 12)
		{
			int choiceIds[] = {
				R.string.distance_metric, R.string.distance_miles
			};
			int choiceIdsLen = choiceIds.length;
			CharSequence choices[] = new CharSequence[choiceIdsLen];
			for(int i = 0; i < choices.length; i++)
			{
				choices[i] = getText(choiceIds[i]).toString();
			}
			int activeOption = !GaldatraStorage.useMetric ? 1 : 0;
			
			AlertDialog.Builder builder = (new AlertDialog.Builder(this)).setTitle(R.string.distance_format);
			return builder.setSingleChoiceItems(choices, activeOption, new ToggleSettingListener(this)).create();
		}
		if(dialogId == 13)
		{
			// Without events the rotate notice is shown instead.
			if(events == null)
				return createRotateDialog();
			else
			{
				int eventsLen = 1;
				if(events != null)
					eventsLen = events.length;

				CharSequence eventLabels[] = new CharSequence[eventsLen];
				boolean eventChecked[] = new boolean[eventsLen];
				// Each row shows an event's time range; the view's activeIndex row starts checked,
				// and both listeners share eventChecked.
				for(int i = 0; i < eventsLen; i++)
				{
					eventLabels[i] = DocumentView.formatTimeRange(false, events[i].fileName);
					eventChecked[i] = false;
					if(i == documentView.activeIndex)
						eventChecked[i] = true;
				}

				// Title is the selected day in the chosen day/month order plus the year.
				SimpleDateFormat format = new SimpleDateFormat((new StringBuilder(String.valueOf(GaldatraStorage.dateFormats[GaldatraStorage.dateFormatIndex])))
                    .append(" yyyy")
                    .toString());
				String title = (new StringBuilder(String.valueOf(format.format(selectedDate))))
                    .append(" - ")
                    .append(getText(R.string.delete_events).toString())
                    .toString();
				return (new AlertDialog.Builder(this))
					.setTitle(title)
					.setMultiChoiceItems(eventLabels, eventChecked, new GaldatraMultiChoiceListener(this, eventChecked))
					.setPositiveButton(R.string.button_ok, new ExportDialogListener(this, eventChecked))
					.setNegativeButton(R.string.button_cancel, null)
					.create();
			}
		}
		if(dialogId == 15)
		{
			int choiceIds[] = {
				R.string.format_dd_mm, R.string.format_mm_dd
			};
			int choiceIdsLen = choiceIds.length;
			CharSequence choices[] = new CharSequence[choiceIdsLen];
			for(int i = 0; i < choices.length; i++)
			{
				choices[i] = getText(choiceIds[i]).toString();
			}
			int activeOption = GaldatraStorage.dateFormatIndex;
			
			AlertDialog.Builder builder = (new AlertDialog.Builder(this)).setTitle(R.string.date_format);
			return builder.setSingleChoiceItems(choices, activeOption, new IndexChoiceListener(this)).create();
		}
		if(dialogId == 16)
		{
			int settingIds[] = {
				R.string.output_size_text_size, R.string.output_size_screen_size
			};
			int settingIdsLen = settingIds.length;
			CharSequence choices[] = new CharSequence[settingIdsLen];
			for(int i = 0; i < choices.length; i++)
			{
				choices[i] = getText(settingIds[i]).toString();
			}
			
			int activeOption = screenSizeOutput ? 1 : 0;
			String title = getText(horizontal ? R.string.height : R.string.width).toString();
			
			return (new AlertDialog.Builder(this))
				.setTitle(title)
				.setSingleChoiceItems(choices, activeOption, new ToggleChoiceListener(this)).create();
		}
		if(dialogId == 18)
		{
			// The message text is errorResId, set by showErrorDialog.
			View view = LayoutInflater.from(this).inflate(R.layout.alert_dialog_text_entry, null);
			((TextView)view.findViewById(R.id.username_view)).setText(errorResId);
			return (new AlertDialog.Builder(this))
				.setTitle(R.string.error)
				.setView(view)
				.setPositiveButton(R.string.button_ok, null).create();
		}
		if(dialogId == 19)
		{
			int settingIds[] = {
				R.string.thinnest, R.string.thin, R.string.regular, R.string.large, R.string.widest
			};
			int settingIdsLen = settingIds.length;
			CharSequence choices[] = new CharSequence[settingIdsLen];
			for(int i = 0; i < choices.length; i++)
			{
				choices[i] = getText(settingIds[i]).toString();
			}
			
			// Ratio 14 gives row 0, any other ratio above 9 row 1, then 9 gives 2, 8 gives 3 and 7
			// gives 4.
			int activeOption = GaldatraStorage.toolBarSizeRatio > 9 ? GaldatraStorage.toolBarSizeRatio != 14 ? 1 : 0 : 11 - GaldatraStorage.toolBarSizeRatio;
			return (new AlertDialog.Builder(this))
				.setTitle(R.string.toolbar_width)
				.setSingleChoiceItems(choices, activeOption, new TypeChoiceListener(this)).create();
		}
		if(dialogId == 20)
		{
			CharSequence enabledOptions[] = new CharSequence[2];
			enabledOptions[0] = getText(R.string.one_min).toString();
			enabledOptions[1] = getText(R.string.fastest).toString();
			int activeOption = 0;
			if(fastLocation)
				activeOption = 1;

			return (new AlertDialog.Builder(this)).setTitle(R.string.gps_refresh).setSingleChoiceItems(enabledOptions, activeOption, new FlagChoiceListener(this)).create();
		}
		if(dialogId == 21)
		{
			CharSequence enabledOptions[] = new CharSequence[2];
			enabledOptions[0] = getText(R.string.satellite).toString();
			enabledOptions[1] = getText(R.string.network).toString();
			boolean activeOptions[] = new boolean[2];
			// The satellite row shows networkProviderEnabled and the network row
			// gpsProviderEnabled; OptionsListener receives the same array the checkboxes edit.
			activeOptions[0] = GaldatraStorage.networkProviderEnabled;
			activeOptions[1] = GaldatraStorage.gpsProviderEnabled;

			return (new AlertDialog.Builder(this)).setTitle(R.string.gps_source)
				.setPositiveButton(R.string.button_ok, new OptionsListener(this, activeOptions))
				.setNegativeButton(R.string.button_cancel, null)
				.setMultiChoiceItems(enabledOptions, activeOptions, new MultiChoiceListener(this, activeOptions)).create();
		}
		if(dialogId == 25) {
			View v = LayoutInflater.from(this).inflate(R.layout.folder_name_entry, null);
			EditText editEntry = (EditText)v.findViewById(R.id.username_edit);
			
			// Prefilled with the current default subject.
			editEntry.setText(GaldatraStorage.defaultEmailSubject);
			return (new AlertDialog.Builder(this)).setTitle(R.string.def_email_subject).setView(v)
				.setPositiveButton(R.string.button_ok, new TextInputListener(this, editEntry))
				.setNegativeButton(R.string.button_cancel, null).create();
		}
		if(dialogId == 27) {
            int optionIds[] = {
                R.string.input_area, R.string.pen_color, R.string.pen_width, R.string.input_grid_color, R.string.sel_text_color, R.string.cursor_color, R.string.cursor_width
            };
			int optionIdsLen = optionIds.length;
			CharSequence enabledOptions[] = new CharSequence[optionIdsLen];
			for(int i = 0; i < optionIdsLen; i++)
				enabledOptions[i] = getText(optionIds[i]).toString();
            AlertDialog.Builder builder = (new AlertDialog.Builder(this))
                .setTitle(R.string.input_settings);
            Bitmap icon = GaldatraStorage.loadScaledResource(R.drawable.icon_edit_settings_transp, halfDrawingWidth);
            if(icon != null) {
            	builder = builder.setIcon(new BitmapDrawable(icon));
            }
            return builder.setItems(enabledOptions, new ActionMenuListener(this))
                .create();
        }
		if(dialogId == 28) {
			int len = shortcutList.size();
			CharSequence enabledOptions[] = new CharSequence[len];
			for(int i = 0; i < len; i++)
			{
				String s = (String)shortcutList.get(i);
				s = s.substring(s.indexOf("//") + 2);
				int start = 0;
				if(s.length() > 4)
				{
					String firstPart = s.substring(0, 4);
					if(firstPart.equals("www."))
						start = 4;
				}
				int maxLen = documentView.horizontal ? 30 : 20;
				boolean shortString = s.length() < maxLen;
				String endMark = "...";
				if(shortString)
				{
					endMark = "";
					maxLen = s.length();
				}
				s = s.substring(start, maxLen);
				s = (new StringBuilder(s)).append(endMark).toString();
				if(s.length() > 0 && s.charAt(s.length() - 1) == '/')
					s = s.substring(0, s.length() - 1);
				enabledOptions[i] = s;
			}

			AlertDialog.Builder builder = (new AlertDialog.Builder(this))
				.setTitle(R.string.desktop_shortcut);
			return builder
				.setItems(enabledOptions, new IndexSelectListener(this))
				.create();
		}
		if(dialogId == 29)
			return (new AlertDialog.Builder(this))
				.setTitle(R.string.eula)
				.setMessage(R.string.eula_txt)
				.setOnCancelListener(new CancelFinishListener(this))
				.setPositiveButton(R.string.button_ok, new EnableFlagListener(this))
				.setNegativeButton(R.string.button_cancel, new FinishListener(this)).create();
		else
			return (new AlertDialog.Builder(this)).create();
	}
	@Override
	protected void onDestroy()
	{
		// Updates stop and the instance count drops before bitmaps and buttons are freed. Only
		// the instance whose view it is frees the view's bitmaps.
		stopLocationUpdates();
		GaldatraStorage.instanceCount--;
		if(documentView != null && documentView.getContext() == this)

		{
			recycleBitmap(documentView.backBuffer);
			recycleBitmap(documentView.backBitmap);
			recycleBitmap(pickedBitmap);
			if(documentView.webViews != null)
			{
				AppWebView buttons[] = documentView.webViews;
				int buttonsLen = buttons.length;
				for(int i = 0; i < buttonsLen; i++)
				{
					if(buttons[i] != null)
						buttons[i].destroy();
				}

			}
		}
		super.onDestroy();
		System.gc();
	}
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        // The view sees the key first; keyHeld is set whether or not it handled it.
        boolean handled = documentView.onKeyDown(keyCode);
    	keyHeld = true;
        if(handled)
            return true;
        else
            return super.onKeyDown(keyCode, event);
    }
	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event)
	{
		// keyHeld clears before the view sees the release.
		keyHeld = false;
		if(documentView.onKeyUp(keyCode))
			return true;
		else
			return super.onKeyUp(keyCode, event);
	}
	/**
	 * Keeps one shared Location copied from each fix, so the caller's object is not retained;
	 * onProviderDisabled clears it.
	 */
	@Override
	public void onLocationChanged(Location location)
	{
		if(GaldatraStorage.lastLocation == null)
			GaldatraStorage.lastLocation = new Location(location);
		else
			GaldatraStorage.lastLocation.set(location);
	}
    @Override
    public void onPause()
    {
        if(viewMode == 0)
            documentView.fitFrameToStrokes();
        paused = true;
        documentView.releaseImages();
        // onActivityResult compares with it when a started activity returns.
        frameCountSnapshot = frames.size();

        // keepLocationOnPause lets one pause keep location running. It is reset here so the next pause
        // stops it.
        if(!keepLocationOnPause)
            stopLocationUpdates();
        keepLocationOnPause = false;
        super.onPause();
    }
	@Override
	public void onProviderDisabled(String provider)
	{
		GaldatraStorage.lastLocation = null;
	}
	@Override
	public void onProviderEnabled(String provider)
	{
	}
    /**
     * A missing storage ends the activity on resume too; otherwise location updates start, skipped
     * inside if already running.
     */
    @Override
    public void onResume()
    {
        super.onResume();
        if(!GaldatraStorage.isStorageMounted())
            exitWithMessage(-1);
        else
        {
            paused = false;
            startLocationUpdates();
            documentView.invalidate();
        }
    }
	@Override
	public void onStatusChanged(String provider, int status, Bundle extras)
	{
	}
    /**
     * In mode 0, except while firstRun holds, the open touch is finished before the page is reset
     * and preferences are saved.
     */
    @Override
    protected void onStop()
    {
        if(viewMode == 0 && !firstRun)
            documentView.handleTouchUp(documentView.touchX, documentView.touchY);
        documentView.resetPage();
        documentView.selectEmptyPage();
        documentView.savePreferences();
        super.onStop();
    }

	// Fields DocumentView reads
	TextBlockGroup currentGroup;
	TextBlockGroup selectedGroup;
	Stroke currentStroke;
	TextBlockGroup previousGroup;
	int currentColor;
	Object pendingObject;
	String statusText = "";
	int saveState;
	boolean watchOpen;
	boolean launchingActivity;
	float pageMargin;
	boolean animationsEnabled;
	int backupOffsetX;
	boolean backgroundLoaded;
	int previousPhase;
	boolean modeSwitching;
	boolean timeExpansion;
	boolean modeInitialized;
	boolean useCloseZoom;
	Bitmap alarmIcon;
	int panelIndex;
	boolean pendingMove;
	boolean agendaHorizontal = true;
	boolean agendaLeftToRight = true;
	boolean closing;
	boolean resetRange;
	boolean jumpToStart;
	boolean jumpToEnd;
	int editMode;
	int pendingPage = -1;
	String pendingName = "";
	boolean rotated;
	int lastViewMode;
	int hitTypeCount;
	int landscapeId = -1;
	String frameKey = "";
	boolean switchPending;
	boolean switchDone;
	boolean rendering;
	int selectedLayer = -1;
	int cachedPhase;
	int cachedState;
	int cachedLayout;
	float cachedX;
	float cachedY;
	boolean wasMultiTouch;
	boolean tapConsumed;
	Rect popupRect = new Rect();
	Rect menuRect = new Rect();
	Rect shownRect;
	Rect pendingRect;
	Rect rightRect;
	Rect leftRect;
	int editingIndex = -1;
	boolean longPressEdit;
	boolean longPressPending;
	boolean longPressMenu;
	int pressedIndex = -1;
	int previousSelection = -1;
	int hitIndex = -1;
	boolean imageEditing;
	float selectedScale;
	int resizeAxis = -1;
	boolean multiTouch;
	float pinchCenterX;
	float pinchCenterY;
	float toolbarOffset;
	float toolbarSlotSize;
	float unitWidth;
	float gapSize;
	int lastOrientation;
	float scaleX;
	float scaleY;
	Bitmap plusIcon;
	Bitmap checkIcon;
	/**
	 * Set in onActivityResult to whether results are being deferred for lack of a layout.
	 */
	boolean needsRelayout;
	int queuedFileType;
	String browseStartFolder;
	boolean fullSize;
	boolean altIcon;
	int savedUnusedInt;
	int sizeIndex;
	float gridWidth;
	float invGridWidth;
	float gridLeft;
	float gridRight;
	float gridHeight;
	float invGridHeight;
	float gridTop;
	float gridBottom;
	float contentOffset;
	int prevTouchIndex;
	int touchIndex;
	boolean suppressKeys;
	boolean busy;
	final void clearTimeExpansion()
	{
		timeExpansion = false;
	}
	// Shows the given page of the current mode's toolbar keys.
	final void showToolbarPage(int page)
	{
		currentToolbarPage[viewMode] = page;
		resetState();
	}
	// The rendered toolbar no longer matches: the next draw renders it anew.
	final void resetState()
	{
		cachedState = -1;
	}
}
