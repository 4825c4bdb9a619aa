/*
 * Holds app-wide state and helpers in static fields and methods: the folder layout on external
 * storage, desktop shortcuts, picture thumbnails, folder listings, the agenda alarm list and a few
 * drawing routines. initPaths must run first, since nearly every path, both shared paints and the
 * unit labels come from it. Each shortcut exists twice: as a text record under shortcutDir and as
 * an ImageItem in the shared shortcuts list. reloadShortcuts fills that list from the records,
 * layoutShortcuts gives each item a bitmap and bounds, and updateBounds unites the bounds into
 * contentBounds. Anchors are stored divided by zoomScale and multiplied back at layout, so
 * changing zoomScale between those calls moves every shortcut. Agenda events are .hwo files in
 * dated or recurring folders under agendaDir, and writeTodayAlarms writes the ones whose alarm
 * falls today to alarmsFile, which getTodayAlarmText reads back.
 */
package com.galdatra.main;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.RectF;
import android.location.Location;
import android.net.Uri;
import android.os.Environment;
import android.os.Vibrator;
import android.util.DisplayMetrics;
import android.util.FloatMath;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.Toast;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public final class GaldatraStorage {
	/**
	 * Index into dateFormats for the date part of notification names, so it must be 0 or 1.
	 */
	public static int dateFormatIndex;
	public static boolean use24Hour;
	public static boolean useMetric;
	/**
	 * Boxed flag that reloadShortcuts unboxes, so it must be set before that call. True adds a top
	 * row holding the camera ("/c") and "/f" shortcuts.
	 */
	public static Boolean showExtraShortcuts;
	public static Galdatra app;
	/**
	 * Most recent location. buildThumbnail picks the location folder icon by it and loadEntries
	 * measures distances from it. buildNewItemPath needs it non-null for paths under locationDir.
	 */
	public static Location lastLocation;
	public static String metersLabel;
	public static String kilometersLabel;
	public static String milesLabel;
	public static String lastHelpUrl;
	/**
	 * Holds the saved pictures of web page and '_'-prefixed shortcuts, each named by
	 * sanitizeFileName of the path plus ".jpg". removeShortcut deletes them and
	 * applyShortcutRename points thumbnailPath into this folder.
	 */
	public static String bookmarkIconsDir;
	public static String appRootDir;
	public static String agendaDir;
	public static String dataDir;
	public static int agendaDirLength;
	/**
	 * Desktop shortcuts shared by the layout, drawing and record code. The list is null until
	 * reloadShortcuts runs, and most methods that touch it return early while it is null.
	 * layoutShortcuts does not check, so it needs reloadShortcuts first.
	 */
	public static ArrayList<ImageItem> shortcuts;
	/**
	 * Each shortcut has one record file here, named by shortcutPathFor. Built-in shortcuts have
	 * the path shortcutDir plus '/' plus one letter.
	 */
	public static String shortcutDir;
	public static String storageRoot;
	/**
	 * Format saveBitmap writes at quality 90. The static block sets it to JPEG, which matches the
	 * ".jpg" names.
	 */
	public static Bitmap.CompressFormat imageFormat;
	/**
	 * Three rows of drawable ids set in the static block: two rows of twelve and one of six.
	 */
	public static int[][] folderIcons;
	/**
	 * Fallback icons for folders named '_' plus a capital letter. buildThumbnail maps 'A' to entry
	 * 0 through 'G' to entry 6.
	 */
	public static final int[] contactIcons;
	/**
	 * The files that make up one item besides its bare path. renameShortcut and copyItemFiles walk
	 * them in this order.
	 */
	public static String[] fileSuffixes;
	public static final String[] dateFormats;
	public static int appVersionCode;
	public static String spareLabel;
	public static String appFolderName;
	/**
	 * entryLabels, entryNames and entryFlags are parallel arrays that loadEntries fills. Names are
	 * file or folder names, labels are the text shown (a distance when sorted by location), and
	 * flags are true for folders and the agenda.
	 */
	public static String[] entryLabels;
	/**
	 * Drawable ids by position, filled in the static block. toolbarPages and toolbarAltIcons hold
	 * these positions rather than the ids themselves.
	 */
	public static final int[] iconResIds;
	/**
	 * Text file holding today's alarms, written by writeAlarmsFile. rescheduleAlarm treats a null
	 * value as a sign that initPaths has not run yet.
	 */
	public static String alarmsFile;
	public static int iconSize;
	/**
	 * Base size of the strip that buildThumbnail leaves below a picture when asked for padding.
	 * Folders double it.
	 */
	public static int iconMargin;
	/**
	 * writeSettingsFile writes this value together with the three def flags declared further down.
	 */
	public static int defOutputSize;
	public static String filesDir;
	public static String clipboardDir;
	public static String helpDir;
	/**
	 * postNotification writes one small text record per notification into this folder.
	 */
	public static String notifyDir;
	/**
	 * When both provider flags are false, buildThumbnail shows the no-GPS icon on location
	 * folders.
	 */
	public static boolean gpsProviderEnabled;
	public static boolean networkProviderEnabled;
	/**
	 * Also the list that readFolderOrder matches saved names against.
	 */
	public static String[] entryNames;
	public static boolean[] entryFlags;
	/**
	 * When this is not -1, drawClock draws a pie of progressIndex out of progressTotal instead of
	 * the centre icon. initPaths resets it to -1.
	 */
	public static int progressIndex;
	/**
	 * Reused by drawClock for each pie, so no rectangle is allocated per call.
	 */
	public static RectF arcBounds;
	/**
	 * Divisor in drawClock, so it must not be zero whenever progressIndex is not -1.
	 */
	public static int progressTotal;
	public static int unusedCount;
	public static Paint gridPaint;
	/**
	 * Built by initArrowPaths and drawn by drawArrow, which needs both paths built first.
	 */
	public static Path pointerPathEnd;
	public static Path pointerPathStart;
	public static String dataDirB;
	public static Paint fillPaint;
	/**
	 * Shared by drawClock, which changes its colour, width and style on every call and leaves it
	 * in STROKE style after a pie.
	 */
	public static Paint strokePaint;
	public static String mediaDir;
	public static String locationDir;
	public static String dataDirA;
	/**
	 * resetView sets zoomScale to 1 / defaultZoomDivisor, the shortcut zoom of a fresh desktop,
	 * so it is never 0.
	 */
	public static int defaultZoomDivisor = 2;
	/**
	 * Anchors are stored divided by this value and bounds are multiplied by it. For example, at
	 * 0.5 an anchor of (-300,100) lays out at (-150,50).
	 */
	public static float zoomScale = 1.0F / defaultZoomDivisor;
	/**
	 * addShortcut adds the two offsets to place a new shortcut in the middle of the current
	 * drawing area.
	 */
	public static float offsetX;
	public static float offsetY;
	/**
	 * Union of all shortcut bounds, shifted by half the drawing area, kept up to date by
	 * updateBounds. initPaths sets it empty at (0,0,0,0).
	 */
	public static RectF contentBounds;
	public static Bitmap backgroundBitmap;
	/**
	 * Boxed flag read by reloadShortcuts. True puts a phone shortcut in the lower-left slot when
	 * no phone record exists.
	 */
	public static Boolean showPhoneShortcut;
	public static Boolean unusedOption;
	/**
	 * Must be set before vibrate is called.
	 */
	public static Vibrator vibrator;
	public static Context appContext;
	public static int selectedMenuItempos;
	/**
	 * initPaths sets this only when it is given a non-null Resources. The bitmap loaders and
	 * getStringResource read it.
	 */
	private static Resources resources;
	public static int cameraOrientation;
	public static int unusedIndex;
	public static boolean unusedFlag;
	public static boolean unusedSwitch;
	public static float unusedWidth;
	public static float unusedHeight;
	public static float unusedRatio;
	public static boolean shortcutsAdded;
	public static int unusedSlot;
	public static int unusedLevel;
	public static boolean unusedToggle;
	public static String dataDirC;
	public static boolean unusedMarker;
	public static boolean unusedState;
	public static ArrayList unusedList;
	public static int unusedSize;
	public static float unusedX;
	public static float unusedY;
	public static float unusedDeltaX;
	public static float unusedDeltaY;
	/**
	 * writeSettingsFile writes these three flags in the order minimum-size, horizontal,
	 * left-to-right.
	 */
	public static boolean defHorizontal;
	public static boolean defMinOutputSizeScreen;
	public static boolean defLeftToRight;
	/**
	 * For each mode, a list of toolbar pages holding six icon positions each. toolbarPageCounts
	 * holds the page counts.
	 */
	public static int[][][] toolbarPages;
	public static final int[] toolbarPageCounts;
	public static final String[] localeCodes;
	public static final String[] supportedLocales;
	public static final int[][][] toolbarAltIcons;
	public static final int[] keyValues;
	public static final boolean[][] exportedFolderIcons;

	// Values the activities set at start or read while running.
	public static int androidMajorVersion;
	public static float androidVersion;
	/**
	 * Live main activities. A second one finishes with app_running.
	 */
	public static int instanceCount;
	public static int languageIndex;
	public static boolean locationAvailable;
	public static boolean wifiConnected;
	public static boolean mobileConnected;
	public static boolean networkConnected;
	/**
	 * Pref "nonotifbar", which defaults to true.
	 */
	public static boolean hideNotificationBar = true;
	/**
	 * Pref "mToolBarSizeRatio": the toolbar is the short side divided by this, 14 (narrow) down to 7
	 * (wide), 9 being the regular width of dialog 19. Views divide by it, so it is never 0.
	 */
	public static int toolBarSizeRatio = 9;
	/**
	 * Pref "defaultEmailSubject", the subject of shared pictures (dialog 25).
	 */
	public static String defaultEmailSubject = "";
	public static int selectedIcon;
	public static int selectedTool;
	public static int textColor;
	public static float toolbarAlpha;
	public static float gridSpacing;
	public static float unitSize = 1.0F;
	public static float smallUnitSize = 1.0F;
	/**
	 * Pixel distances: two pointers closer than minPinchDistance start no pinch, and a move within
	 * touchSlop is still a tap.
	 */
	public static float minPinchDistance = 10.0F;
	public static float touchSlop = 10.0F;
	/**
	 * The layout flags of pictures saved from the camera (see suffixFor): portraitMode fits the
	 * width, otherwise anchorLeft anchors the height-fitted picture left.
	 */
	public static boolean portraitMode = true;
	public static boolean anchorLeft;
	public static boolean singleEmptyPage;
	public static int backgroundColor = -16777216;
	public static boolean imagesEnabled = true;
	public static boolean syncEnabled = true;
	public static String defaultOption;
	public static int unusedIntY;
	/**
	 * Frame defaults that new ElementStyles take and that the prefs "def_*" keep: char height
	 * (scale), line height and margin as fractions of the line length, text stroke width as a
	 * fraction of the view size, text colour and alignment; and the document background colour.
	 */
	public static float defCharHeightRatio = 1.0F;
	public static float defLineHeightRatio = 0.2F;
	public static float defMarginSizeRatio = 0.0125F;
	public static float defFrameStroke = 0.0023255814F;
	public static int defFrameTextColor = -1;
	public static int defAlignment;
	public static int defDocBackgroundColor = -16777216;

	// Positions in iconResIds of the full-screen and split-screen icons, which the help pages
	// show and WebView1 exports with the icons of the toolbar tables.
	public static int FULLSCREEN_ICON = 45;
	public static int SPLITSCREEN_ICON = 46;

	static {
		// Positions 0 to 50, in this order, are what toolbarPages, toolbarAltIcons,
		// FULLSCREEN_ICON and SPLITSCREEN_ICON refer to. Inserting an entry shifts every later
		// position and changes the meaning of those tables.
		int[] resIds = new int[51];
		resIds[0] = R.drawable.icon_new;
		resIds[1] = R.drawable.icon_garbage;
		resIds[2] = R.drawable.icon_del;
		resIds[3] = R.drawable.icon_save;
		resIds[4] = R.drawable.icon_ret;
		resIds[5] = R.drawable.icon_next;
		resIds[6] = R.drawable.icon_open;
		resIds[7] = R.drawable.icon_prev;
		resIds[8] = R.drawable.icon_pen;
		resIds[9] = R.drawable.icon_black;
		resIds[10] = R.drawable.icon_tools;
		resIds[11] = R.drawable.icon_settings;
		resIds[12] = R.drawable.icon_ret_upleft;
		resIds[13] = R.drawable.icon_next_down;
		resIds[14] = R.drawable.icon_page;
		resIds[15] = R.drawable.icon_questionmark;
		resIds[16] = R.drawable.icon_contact;
		resIds[17] = R.drawable.icon_camera;
		resIds[18] = R.drawable.icon_palette;
		resIds[19] = R.drawable.icon_cut;
		resIds[20] = R.drawable.icon_copy;
		resIds[21] = R.drawable.icon_paste;
		resIds[22] = R.drawable.icon_del_inv;
		resIds[23] = R.drawable.icon_textbold;
		resIds[24] = R.drawable.icon_ret_inv;
		resIds[25] = R.drawable.icon_textslim;
		resIds[26] = R.drawable.icon_gallery;
		resIds[27] = R.drawable.icon_frameplace;
		resIds[28] = R.drawable.icon_selstart;
		resIds[29] = R.drawable.icon_selend;
		resIds[30] = R.drawable.icon_ret_upright;
		resIds[31] = R.drawable.icon_next_frame;
		resIds[32] = R.drawable.icon_framenew;
		resIds[33] = R.drawable.icon_framedel;
		resIds[34] = R.drawable.icon_agenda;
		resIds[35] = R.drawable.icon_date;
		resIds[36] = R.drawable.icon_eye;
		resIds[37] = R.drawable.icon_rename_event;
		resIds[38] = R.drawable.icon_up;
		resIds[39] = R.drawable.icon_down;
		resIds[40] = R.drawable.icon_prev_up;
		resIds[41] = R.drawable.icon_selstart_vert;
		resIds[42] = R.drawable.icon_selend_vert;
		resIds[43] = R.drawable.icon_sun;
		resIds[44] = R.drawable.icon_just_center;
		resIds[45] = R.drawable.icon_fullscreen;
		resIds[46] = R.drawable.icon_splitscreen;
		resIds[47] = R.drawable.icon_lamp;
		resIds[48] = R.drawable.icon_just_center_vl2r;
		resIds[49] = R.drawable.icon_just_center_vr2l;
		resIds[50] = R.drawable.icon_framebehind;
		iconResIds = resIds;

		// There are five modes: modes 0, 1 and 2 have two pages each, and modes 3 and 4 have one.
		// Position 0 (icon_new) cannot carry a minus sign, so it can never have an alternative
		// icon.
		int[][][] pages = new int[5][][];
		int[][] mode0Pages = new int[2][];
		mode0Pages[0] = new int[6];
		mode0Pages[0][0] = 14;
		mode0Pages[0][1] = -2;
		mode0Pages[0][2] = -4;
		mode0Pages[0][3] = -7;
		mode0Pages[0][4] = -5;
		mode0Pages[0][5] = 10;
		mode0Pages[1] = new int[6];
		mode0Pages[1][0] = 14;
		mode0Pages[1][1] = -44;
		mode0Pages[1][2] = 18;
		mode0Pages[1][3] = 45;
		mode0Pages[1][4] = 43;
		mode0Pages[1][5] = 11;
		// Every value's magnitude is a position in iconResIds. For example, 14 is icon_page.
		// Negative entries line up with the same column in toolbarAltIcons, such as -44 here and 44 in
		// toolbarAltIcons[1].
		pages[0] = mode0Pages;

		int[][] mode1Pages = new int[2][];
		mode1Pages[0] = new int[6];
		mode1Pages[0][0] = 14;
		mode1Pages[0][1] = 8;
		mode1Pages[0][2] = 19;
		mode1Pages[0][3] = 20;
		mode1Pages[0][4] = 21;
		mode1Pages[0][5] = 18;
		mode1Pages[1] = new int[6];
		mode1Pages[1][0] = 14;
		mode1Pages[1][1] = 8;
		mode1Pages[1][2] = 25;
		mode1Pages[1][3] = 23;
		mode1Pages[1][4] = -28;
		mode1Pages[1][5] = -29;
		pages[1] = mode1Pages;

		int[][] mode2Pages = new int[2][];
		mode2Pages[0] = new int[6];
		mode2Pages[0][0] = 8;
		mode2Pages[0][1] = 0;
		mode2Pages[0][2] = 6;
		mode2Pages[0][3] = 3;
		mode2Pages[0][4] = 16;
		mode2Pages[0][5] = 34;
		mode2Pages[1] = new int[6];
		mode2Pages[1][0] = 17;
		mode2Pages[1][1] = 26;
		mode2Pages[1][2] = 1;
		mode2Pages[1][3] = 27;
		mode2Pages[1][4] = 11;
		mode2Pages[1][5] = 15;
		pages[2] = mode2Pages;

		int[][] mode3Pages = new int[1][];
		mode3Pages[0] = new int[6];
		mode3Pages[0][0] = 14;
		mode3Pages[0][1] = 32;
		mode3Pages[0][2] = 33;
		mode3Pages[0][3] = 50;
		mode3Pages[0][4] = 31;
		mode3Pages[0][5] = 15;
		pages[3] = mode3Pages;

		int[][] mode4Pages = new int[1][];
		mode4Pages[0] = new int[6];
		mode4Pages[0][0] = 14;
		mode4Pages[0][1] = 35;
		mode4Pages[0][2] = 37;
		mode4Pages[0][3] = 1;
		mode4Pages[0][4] = 13;
		mode4Pages[0][5] = 15;
		pages[4] = mode4Pages;

		toolbarPages = pages;
		// Each count must equal the page count of the matching toolbarPages entry, in
		// mode order.
		int[] pageCounts = new int[5];
		pageCounts[0] = 2;
		pageCounts[1] = 2;
		pageCounts[2] = 2;
		pageCounts[3] = 1;
		pageCounts[4] = 1;
		toolbarPageCounts = pageCounts;

		String[] codes = new String[5];
		codes[0] = "en";
		codes[1] = "de";
		codes[2] = "fr";
		codes[3] = "ja";
		codes[4] = "ko";
		localeCodes = codes;

		String[] supported = new String[9];
		supported[0] = "fr";
		supported[1] = "ja";
		supported[2] = "de";
		supported[3] = "es";
		supported[4] = "ko";
		supported[5] = "it";
		supported[6] = "pt";
		supported[7] = "zh";
		supported[8] = "hi";
		supportedLocales = supported;

		// Four groups, each with four rows of six columns. Only some columns are filled and the
		// rest stay 0. The rows give alternative icons for the same column; for example, column 1
		// of the first group reads 2, 22, 38 and 38 down its rows.
		int[][][] altIcons = new int[4][][];
		int[][] mode0AltIcons = new int[4][];
		mode0AltIcons[0] = new int[6];
		mode0AltIcons[0][1] = 2;
		mode0AltIcons[0][2] = 4;
		mode0AltIcons[0][3] = 7;
		mode0AltIcons[0][4] = 5;
		mode0AltIcons[1] = new int[6];
		mode0AltIcons[1][1] = 22;
		mode0AltIcons[1][2] = 24;
		mode0AltIcons[1][3] = 7;
		mode0AltIcons[1][4] = 5;
		mode0AltIcons[2] = new int[6];
		mode0AltIcons[2][1] = 38;
		mode0AltIcons[2][2] = 30;
		mode0AltIcons[2][3] = 40;
		mode0AltIcons[2][4] = 13;
		mode0AltIcons[3] = new int[6];
		mode0AltIcons[3][1] = 38;
		mode0AltIcons[3][2] = 12;
		mode0AltIcons[3][3] = 40;
		mode0AltIcons[3][4] = 13;
		altIcons[0] = mode0AltIcons;

		int[][] mode1AltIcons = new int[4][];
		mode1AltIcons[0] = new int[6];
		mode1AltIcons[0][1] = 44;
		mode1AltIcons[1] = new int[6];
		mode1AltIcons[1][1] = 44;
		mode1AltIcons[2] = new int[6];
		mode1AltIcons[2][1] = 48;
		mode1AltIcons[3] = new int[6];
		mode1AltIcons[3][1] = 49;
		altIcons[1] = mode1AltIcons;

		int[][] mode2AltIcons = new int[4][];
		mode2AltIcons[0] = new int[6];
		mode2AltIcons[0][4] = 28;
		mode2AltIcons[0][5] = 29;
		mode2AltIcons[1] = new int[6];
		mode2AltIcons[1][4] = 28;
		mode2AltIcons[1][5] = 29;
		mode2AltIcons[2] = new int[6];
		mode2AltIcons[2][4] = 41;
		mode2AltIcons[2][5] = 42;
		mode2AltIcons[3] = new int[6];
		mode2AltIcons[3][4] = 41;
		mode2AltIcons[3][5] = 42;
		altIcons[2] = mode2AltIcons;

		int[][] mode3AltIcons = new int[4][];
		mode3AltIcons[0] = new int[6];
		mode3AltIcons[0][1] = 2;
		mode3AltIcons[1] = new int[6];
		mode3AltIcons[1][1] = 22;
		mode3AltIcons[2] = new int[6];
		mode3AltIcons[2][1] = 38;
		mode3AltIcons[3] = new int[6];
		mode3AltIcons[3][1] = 38;
		altIcons[3] = mode3AltIcons;

		toolbarAltIcons = altIcons;
		keyValues = new int[] {59625, 63150, 65312, 3786930, 693154};

		// Three rows of twelve flags. The first two rows line up index for index with the twelve
		// icons of the first two folderIcons rows.
		boolean[][] folderExportFlags = new boolean[3][];
		folderExportFlags[0] = new boolean[] {true, true, true, false, false, false, true, true, true, true, false, true};
		folderExportFlags[1] = new boolean[] {true, true, false, true, true, true, false, false, false, false, true, false};
		folderExportFlags[2] = new boolean[] {false, false, false, true, false, false, false, false, false, false, false, false};
		exportedFolderIcons = folderExportFlags;

		int[][] folderIconLayouts = new int[3][];
		folderIconLayouts[0] = new int[12];
		folderIconLayouts[0][0] = R.drawable.icon_validate_open;
		folderIconLayouts[0][1] = R.drawable.icon_folder_new;
		folderIconLayouts[0][2] = R.drawable.icon_folder_settings;
		folderIconLayouts[0][3] = R.drawable.icon_cut;
		folderIconLayouts[0][4] = R.drawable.icon_copy;
		folderIconLayouts[0][5] = R.drawable.icon_paste;
		folderIconLayouts[0][6] = R.drawable.icon_small_icons;
		folderIconLayouts[0][7] = R.drawable.icon_big_icons;
		folderIconLayouts[0][8] = R.drawable.icon_delsel_all;
		folderIconLayouts[0][9] = R.drawable.icon_sort;
		folderIconLayouts[0][10] = R.drawable.icon_black;
		folderIconLayouts[0][11] = R.drawable.icon_questionmark;
		folderIconLayouts[1] = new int[12];
		folderIconLayouts[1][0] = R.drawable.icon_folder_new_contact;
		folderIconLayouts[1][1] = R.drawable.icon_folder_settings_inv;
		folderIconLayouts[1][2] = R.drawable.icon_delsel_all;
		folderIconLayouts[1][3] = R.drawable.icon_dialer_eye;
		folderIconLayouts[1][4] = R.drawable.icon_at_eye;
		folderIconLayouts[1][5] = R.drawable.icon_folder_eye;
		folderIconLayouts[1][6] = R.drawable.icon_cut;
		folderIconLayouts[1][7] = R.drawable.icon_copy;
		folderIconLayouts[1][8] = R.drawable.icon_paste;
		folderIconLayouts[1][9] = R.drawable.icon_sort;
		folderIconLayouts[1][10] = R.drawable.icon_black;
		folderIconLayouts[1][11] = R.drawable.icon_questionmark;
		folderIconLayouts[2] = new int[6];
		folderIconLayouts[2][0] = R.drawable.icon_delsel_all;
		folderIconLayouts[2][1] = R.drawable.icon_undelsel_all;
		folderIconLayouts[2][2] = R.drawable.icon_garbage;
		folderIconLayouts[2][3] = R.drawable.icon_shortcut;
		folderIconLayouts[2][4] = R.drawable.icon_doc2galry;
		folderIconLayouts[2][5] = R.drawable.icon_back2galry;
		folderIcons = folderIconLayouts;

		int[] contactIconIds = new int[7];
		contactIconIds[0] = R.drawable.icon_contact;
		contactIconIds[1] = R.drawable.icon_camfolder;
		contactIconIds[2] = R.drawable.icon_todo;
		contactIconIds[3] = R.drawable.icon_notes;
		contactIconIds[4] = R.drawable.icon_dispatch;
		contactIconIds[5] = R.drawable.icon_shopping;
		contactIconIds[6] = R.drawable.icon_heart;
		contactIcons = contactIconIds;

		String[] suffixes = new String[3];
		suffixes[0] = ".hwo";
		suffixes[1] = "_back.jpg";
		suffixes[2] = ".jpg";
		fileSuffixes = suffixes;

		// Day-first and month-first patterns. postNotification appends the year to the chosen one.
		String[] formats = new String[2];
		formats[0] = "dd MMM";
		formats[1] = "MMM dd";
		dateFormats = formats;

		appVersionCode = 0;
		imageFormat = Bitmap.CompressFormat.JPEG;
	}

	/**
	 * No delay, then 20 ms of vibration. vibrate passes -1, so the pattern does not repeat.
	 */
	private static final long[] vibratePattern = {0L, 20L};

	/**
	 * Euclidean distance in pixels between pointers 0 and 1, compared against minPinchDistance.
	 * The event must hold at least two pointers.
	 */
	public static float getSpacing(MotionEvent event) {
		return FloatMath.sqrt((event.getX(0) - event.getX(1)) * (event.getX(0) - event.getX(1)) + (event.getY(0) - event.getY(1)) * (event.getY(0) - event.getY(1)));
	}

	/**
	 * Converts 1.2 cm to pixels using the horizontal density, with a floor of 110 dpi. For
	 * example, xdpi 160 gives 160*1.2/2.54 = 75.6, cut to 75, and any xdpi below 110 gives 51.
	 */
	public static int computeIconPixelSize(WindowManager windowManager) {
		Display display = windowManager.getDefaultDisplay();
		DisplayMetrics metrics = new DisplayMetrics();
		display.getMetrics(metrics);
		return (int)(Math.max(metrics.xdpi, 110.0F) * 1.2F / 2.54D);
	}

	/**
	 * Decodes a drawable and, if it is wider than a sixteenth of screenSize, scales it to a square
	 * of that side. For example, screenSize 800 caps icons at 50x50. A narrower drawable is
	 * returned as decoded, and null is returned when memory runs out.
	 */
	public static Bitmap loadScaledResource(int resId, int screenSize) {
		Bitmap bitmap = null;
		try {
			bitmap = BitmapFactory.decodeResource(resources, resId);
			if (screenSize / 16 < bitmap.getWidth())
				bitmap = Bitmap.createScaledBitmap(bitmap, screenSize / 16, screenSize / 16, true);
		} catch (OutOfMemoryError oomErr) {
			bitmap = null;
		}
		return bitmap;
	}

	/**
	 * Returns a new bitmap rotated by degrees; at 90 or 270 degrees the width and height come out
	 * swapped. The source is left untouched, and null is returned on OutOfMemoryError.
	 */
	public static Bitmap rotateBitmap(Bitmap bitmap, float degrees) {
		Matrix matrix = new Matrix();
		matrix.postRotate(degrees);
		Bitmap rotated = null;
		try {
			rotated = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
		} catch (OutOfMemoryError oomErr) {
		}
		return rotated;
	}

	/**
	 * Picks a shortcut's picture according to its kind. Ordinary paths get a buildThumbnail of the
	 * path or of its ".hwo" file. A missing path of the form shortcutDir plus '/' and a known
	 * letter gets its built-in drawable at size by size. Web pages and '_' paths load their saved
	 * picture. thumbnailChanged is cleared first in every case, and null means nothing could be
	 * loaded or memory ran out.
	 */
	public static Bitmap loadShortcutBitmap(ImageItem item, int size) {
		Bitmap bitmap = null;
		String path = item.path;
		item.thumbnailChanged = false;
		// A path starting with '_' is not a file on disk. Its picture is kept in bookmarkIconsDir,
		// like a web page thumbnail.
		if (!item.isWebPage && path.charAt(0) != '_') {
			File file = new File(path);
			if (!file.exists())
				file = new File(path + ".hwo");
			if (file.exists()) {
				bitmap = buildThumbnail(file.isDirectory(), path, fileName(path), size, false, true);
			} else {
				int dirLength = shortcutDir.length();
				// built-in shortcuts are named by a single letter under the shortcut dir
				if ((path.length() == dirLength + 2) && (path.charAt(dirLength) == '/')) {
					int resId;
					switch (path.charAt(dirLength + 1)) {
						case 'c':
							resId = R.drawable.icon_camera;
							break;
						case 'd':
							resId = R.drawable.icon_dialpad;
							break;
						case 'e':
							resId = R.drawable.icon_at_contact;
							break;
						case 'f':
							resId = R.drawable.icon_camfolder;
							break;
						case 'h':
							resId = R.drawable.icon_questionmark;
							break;
						case 'p':
							resId = R.drawable.icon_dial;
							break;
						case 'w':
							resId = R.drawable.icon_watch;
							break;
						default:
							resId = -1;
					}
					// An unknown letter falls through here and leaves bitmap null.
					if (resId != -1)
						try {
							return Bitmap.createScaledBitmap(BitmapFactory.decodeResource(resources, resId), size, size, true);
						} catch (OutOfMemoryError oomErr) {
							return null;
						}
				}
			}
		} else {
			// Web pages keep their own thumbnailPath, while '_' paths find their picture by
			// sanitized name.
			if (item.isWebPage)
				path = item.thumbnailPath;
			else
				path = bookmarkIconsDir + "/" + sanitizeFileName(path) + ".jpg";
			Bitmap decoded = BitmapFactory.decodeFile(path);
			if (decoded != null) {
				// Landscape pictures keep their ratio at width size; for example, 200x100 at size
				// 50 becomes 50x25. Other pictures are scaled to size by size.
				int height = decoded.getWidth() > decoded.getHeight() ? decoded.getHeight() * size / decoded.getWidth() : size;
				try {
					bitmap = Bitmap.createScaledBitmap(decoded, size, height, true);
				} catch (OutOfMemoryError oomErr) {
				}
			}
		}
		return bitmap;
	}

	/**
	 * Builds a thumbnail of a folder or note from the sibling picture filePath plus ".jpg",
	 * falling back to an icon on black. For notes, the last character of fileName is the layout
	 * digit written by suffixFor. Digit 0 keeps the top of a picture scaled to full width, and 1
	 * and 2 keep the left or right of a picture scaled to full height. Folders are cropped by the
	 * fifth character of their flags.info instead. Returns null for thumbSize 0 or less and
	 * whenever memory runs out.
	 */
	public static Bitmap buildThumbnail(boolean isDirectory, String filePath, String fileName, int thumbSize, boolean addBottomPadding, boolean preserveAspect) {
		if (thumbSize <= 0)
			return null;
		// The strip left under the picture is iconMargin, doubled for folders, and becomes 0 below
		// unless addBottomPadding is set.
		int previewSize = iconMargin;
		int layoutDigit = 0;
		if (isDirectory) {
			previewSize *= 2;
		} else {
			int charLen = fileName.length();
			// A last character that is not a digit counts as 0. Any digit other than 0 and 1
			// behaves like 2 further down.
			if (charLen > 1) {
				try {
					layoutDigit = Integer.parseInt(fileName.substring(charLen - 1, charLen));
				} catch (NumberFormatException nfe) {
					layoutDigit = 0;
				}
			}
		}
		if (!addBottomPadding)
			previewSize = 0;
		String imgFilePath = filePath + ".jpg";
		File imgFile = new File(imgFilePath);
		// An empty picture file is removed so it is not decoded again.
		if (imgFile.exists() && imgFile.length() == 0L)
			imgFile.delete();
		Bitmap source = null;
		if (imgFile.exists()) {
			try {
				source = BitmapFactory.decodeFile(imgFilePath);
			} catch (OutOfMemoryError oomErr) {
				return null;
			}
			// A picture whose scaled size would round to 0 pixels is deleted and replaced by the
			// icon. For example, 1000x1 at thumbSize 100 with layout 0 gives 1*100/1000 = 0.
			if (source != null && (layoutDigit == 0 ? source.getHeight() * thumbSize / source.getWidth()
					: source.getWidth() * thumbSize / source.getHeight()) <= 0) {
				new File(imgFilePath).delete();
				source = null;
			}
		}
		// Fallback: an icon centred on a black square, raised by half the padding strip.
		if (source == null) {
			int resId = R.drawable.icon_warning;
			if (isDirectory) {
				int nameChar1 = fileName.charAt(1);
				char nameChar0 = fileName.charAt(0);
				// Folder names starting with '+' pick an icon by their second character: 'a' for
				// agenda, 'l' for location (showing GPS state), '+' for contact, and the question
				// mark for anything else.
				if (nameChar0 == '+') {
					if (nameChar1 == 'a')
						resId = R.drawable.icon_agenda;
					else if (nameChar1 == 'l') {
						if (!gpsProviderEnabled && !networkProviderEnabled)
							resId = R.drawable.icon_no_gps;
						else if (lastLocation == null)
							resId = R.drawable.icon_gps_wait;
						else
							resId = R.drawable.icon_gps;
					} else if (nameChar1 == '+')
						resId = R.drawable.icon_contact;
					else
						resId = R.drawable.icon_questionmark;
				} else if (nameChar0 == '_') {
					// Folders starting with '_' index contactIcons by their second letter, so "_A"
					// gives entry 0 and "_C" gives entry 2. Letters past the end of the table keep
					// the warning icon.
					int codeIndex = nameChar1 - 65;
					if ((codeIndex >= 0) && (codeIndex < contactIcons.length))
						resId = contactIcons[codeIndex];
				}
			}
			Bitmap iconBitmap = BitmapFactory.decodeResource(resources, resId);
			// With padding, the icon room shrinks by one and a half strips; for example, thumbSize
			// 100 with a strip of 8 gives 88.
			int scaledSize = addBottomPadding ? thumbSize - previewSize * 3 / 2 : thumbSize;
			if (scaledSize <= 0)
				scaledSize = 1;
			// Only icons taller than the room are shrunk; smaller icons keep their own size.
			if (iconBitmap.getHeight() > scaledSize) {
				try {
					iconBitmap = Bitmap.createScaledBitmap(iconBitmap, scaledSize, scaledSize, true);
				} catch (OutOfMemoryError oomErr) {
					return null;
				}
			}
			try {
				source = Bitmap.createBitmap(thumbSize, thumbSize, Bitmap.Config.ARGB_8888);
			} catch (OutOfMemoryError oomErr) {
				return null;
			}
			Canvas canvas = new Canvas(source);
			canvas.drawColor(Color.BLACK);
			canvas.drawBitmap(iconBitmap, (thumbSize - iconBitmap.getWidth()) / 2, (thumbSize - previewSize - iconBitmap.getHeight()) / 2, null);
			recycleBitmap(iconBitmap);
		}
		int imgHeight = source.getHeight();
		int imgWidth = source.getWidth();
		Bitmap thumbnail;
		// For folders, cropMode 0, 1 and 2 crop a square from the start, middle or end of the long
		// side after scaling the short side to thumbSize. cropMode 3 fits the whole picture into a
		// black square.
		if (isDirectory) {
			int cropMode = 0;
			// flags.info is written by writeFlagsFile. A missing or short file leaves cropMode at
			// 0.
			String flagsData = readFlagsInfo(filePath);
			if (flagsData.length() >= 5)
				cropMode = flagsData.charAt(4) - '0';
			int cropX = 0;
			int cropY;
			// flag value 3 fits the whole picture, otherwise it is cropped at start, center or end
			if (imgWidth < imgHeight) {
				if (cropMode == 3) {
					imgWidth = thumbSize * imgWidth / imgHeight;
					if (imgWidth <= 0)
						imgWidth = 1;
					try {
						source = Bitmap.createScaledBitmap(source, imgWidth, thumbSize, true);
					} catch (OutOfMemoryError oomErr) {
						return null;
					}
					cropY = 0;
					imgHeight = thumbSize;
				} else {
					if (imgWidth != thumbSize) {
						imgHeight = thumbSize * imgHeight / imgWidth;
						if (imgHeight <= 0)
							imgHeight = 1;
						try {
							source = Bitmap.createScaledBitmap(source, thumbSize, imgHeight, true);
						} catch (OutOfMemoryError oomErr) {
							return null;
						}
						imgWidth = thumbSize;
					}
					// For example, 100x200 at thumbSize 50 scales to 50x100, and cropMode 1 takes
					// rows 25 to 75, because the shift binds after the subtraction.
					cropY = cropMode == 0 ? 0 : cropMode == 1 ? imgHeight - imgWidth >> 1 : imgHeight - imgWidth;
				}
			} else if (cropMode == 3) {
				imgHeight = thumbSize * imgHeight / imgWidth;
				if (imgHeight <= 0)
					imgHeight = 1;
				try {
					source = Bitmap.createScaledBitmap(source, thumbSize, imgHeight, true);
				} catch (OutOfMemoryError oomErr) {
					return null;
				}
				cropY = 0;
				imgWidth = thumbSize;
			} else {
				if (imgHeight != thumbSize) {
					imgWidth = thumbSize * imgWidth / imgHeight;
					if (imgWidth <= 0)
						imgWidth = 1;
					try {
						source = Bitmap.createScaledBitmap(source, imgWidth, thumbSize, true);
					} catch (OutOfMemoryError oomErr) {
						return null;
					}
					imgHeight = thumbSize;
				}
				cropY = 0;
				// Landscape pictures use the same choice along x; for example, 300x100 at
				// thumbSize 100 with cropMode 2 starts at x 200.
				cropX = cropMode == 0 ? 0 : cropMode == 1 ? imgWidth - imgHeight >> 1 : imgWidth - imgHeight;
			}
			if (cropMode == 3) {
				try {
					thumbnail = Bitmap.createBitmap(thumbSize, thumbSize, Bitmap.Config.ARGB_8888);
				} catch (OutOfMemoryError oomErr) {
					return null;
				}
				Canvas paddingCanvas = new Canvas(thumbnail);
				paddingCanvas.drawColor(Color.BLACK);
				// Portrait pictures are centred across the square, while landscape ones sit at the
				// top-left with black below.
				paddingCanvas.drawBitmap(source, imgHeight < imgWidth ? 0.0F : (imgHeight - imgWidth) / 2.0F, 0.0F, null);
				recycleBitmap(source);
			} else {
				try {
					thumbnail = Bitmap.createBitmap(source, cropX, cropY, thumbSize, thumbSize);
				} catch (OutOfMemoryError oomErr) {
					return null;
				}
			}
		} else if (layoutDigit == 0) {
			if (imgWidth != thumbSize) {
				imgHeight = imgHeight * thumbSize / imgWidth;
				if (imgHeight <= 0)
					imgHeight = 1;
				try {
					source = Bitmap.createScaledBitmap(source, thumbSize, imgHeight, true);
				} catch (OutOfMemoryError oomErr) {
					return null;
				}
			} else
				thumbSize = imgWidth;
			if (imgHeight > thumbSize) {
				try {
					thumbnail = Bitmap.createBitmap(source, 0, 0, thumbSize, thumbSize);
				} catch (OutOfMemoryError oomErr) {
					return null;
				}
			} else if (imgHeight < thumbSize) {
				try {
					// The added rows stay transparent, because only the picture is drawn into the
					// new bitmap.
					thumbnail = Bitmap.createBitmap(thumbSize, Math.min(previewSize + imgHeight, thumbSize), Bitmap.Config.ARGB_8888);
				} catch (OutOfMemoryError oomErr) {
					return null;
				}
				new Canvas(thumbnail).drawBitmap(source, 0.0F, 0.0F, null);
				recycleBitmap(source);
			} else
				thumbnail = source;
		} else {
			if (imgHeight != thumbSize) {
				imgWidth = thumbSize * imgWidth / imgHeight;
				if (imgWidth <= 0)
					imgWidth = 1;
				try {
					source = Bitmap.createScaledBitmap(source, imgWidth, thumbSize, true);
				} catch (OutOfMemoryError oomErr) {
					return null;
				}
			} else
				thumbSize = imgHeight;
			if (imgWidth < thumbSize) {
				if (!preserveAspect) {
					try {
						thumbnail = Bitmap.createBitmap(thumbSize, thumbSize, Bitmap.Config.ARGB_8888);
					} catch (OutOfMemoryError oomErr) {
						return null;
					}
					new Canvas(thumbnail).drawBitmap(source, layoutDigit == 1 ? 0 : thumbSize - imgWidth, 0.0F, null);
					recycleBitmap(source);
				} else
					thumbnail = source;
			} else {
				// For example, a picture 250 wide at thumbSize 100 in layout 2 is cropped from x
				// 150.
				int cropX = layoutDigit == 1 ? 0 : imgWidth - thumbSize;
				try {
					thumbnail = Bitmap.createBitmap(source, cropX, 0, thumbSize, thumbSize);
				} catch (OutOfMemoryError oomErr) {
					return null;
				}
			}
		}
		return thumbnail;
	}

	/**
	 * Adds a desktop shortcut for path and returns it. If a record already exists, the shortcut is
	 * moved to the end of the list and null is returned. A new shortcut is a square half the
	 * drawing width times zoomScale, centred on the current view. Its record is written before it
	 * joins the list, so a failed write leaves the list unchanged and returns null. A supplied
	 * existingBitmap is used as the picture and also suppresses the success toast.
	 */
	public static ImageItem addShortcut(Context ctx, String path, Bitmap existingBitmap, boolean showFeedback) {
		if (shortcuts == null)
			return null;
		if (shortcutExists(path)) {
			int toastIcon = R.drawable.icon_invalid;
			int shortcutCount = shortcuts.size();
			// The record may exist while the list lacks the shortcut; in that case the invalid
			// icon is shown instead of the check mark.
			for (int index = 0; index < shortcutCount; index++)
				if (isSameText(shortcuts.get(index).path, path))
				{
					shortcuts.add(shortcuts.remove(index));
					toastIcon = R.drawable.icon_check_transp;
					break;
				}
			if (showFeedback)
				showPictureToast(toastIcon, ctx);
			return null;
		}
		int shortcutSize = (int)(app.halfDrawingWidth * zoomScale);
		Bitmap thumbnail = existingBitmap;
		if (existingBitmap == null) {
			File pathFile = new File(path);
			if (!pathFile.exists())
				pathFile = new File(path + ".hwo");
			if ((existingBitmap == null) && (pathFile.exists()))
				thumbnail = buildThumbnail(pathFile.isDirectory(), path, fileName(path), shortcutSize, false, true);
		}
		if (thumbnail == null)
			return null;
		// The bounds are centred in the offset drawing area and raised by one drawingHeight. For
		// example, with zero offsets, an 800x1000 area and size 200, they start at (300,-600),
		// which gives an anchor of (600,-1200) at zoom 0.5.
		PointF centerPoint = new PointF(offsetX + (app.drawingWidth - shortcutSize) / 2, offsetY + (app.drawingHeight - shortcutSize) / 2 - app.drawingHeight);
		RectF bounds = new RectF(centerPoint.x, centerPoint.y, centerPoint.x + shortcutSize, shortcutSize + centerPoint.y);
		centerPoint.x /= zoomScale;
		centerPoint.y /= zoomScale;
		ImageItem newItem = new ImageItem(path, centerPoint, 1.0F, thumbnail, bounds);
		// The item's fifth record field is set to the app's current reload interval.
		newItem.refreshMinutes = app.reloadMinutes;
		if (saveShortcut(ctx, newItem, false)) {
			shortcuts.add(newItem);
			updateBounds();
			if ((showFeedback) && (ctx != null) && (existingBitmap == null)) {
				showPictureToast(R.drawable.icon_check_transp, ctx);
			}
		} else {
			newItem = null;
		}
		return newItem;
	}

	/**
	 * Folder of weekly events for dayOfWeek 0 to 6, where 0 is Sunday, matching how listEventFiles
	 * computes it. For example, 3 gives agendaDir + "dow/03/".
	 */
	public static String dayOfWeekDir(int dayOfWeek) {
		return GaldatraStorage.agendaDir + "dow/" + twoDigitString(dayOfWeek) + "/";
	}

	/**
	 * Builds "H:MM" text, adding an am/pm suffix in 12-hour mode unless mode is 2; -1 for the hour
	 * or minute prints "--". In 12-hour mode with mode 1, hour 0 minute 5 gives "12:05 am" and
	 * hour 13 gives "1:05 pm".
	 */
	public static String formatTime(int hour, int minute, int mode) {
		String str = hour == -1 ? "--" : formatHour(hour, mode, use24Hour);
		str = str + ":";
		str = str + (minute == -1 ? "--" : padToTwoDigits("" + minute));
		if ((mode != 2) && (!use24Hour) && (hour != -1))
			str = str + " " + ((hour < 12) ? "am" : "pm");
		return str;
	}

	/**
	 * Only mode 1 without 24-hour time maps hours to 1..12: 0 becomes 12, 13 to 23 lose 12, and 12
	 * stays 12. Other modes return the hour unchanged and unpadded.
	 */
	public static String formatHour(int hour, int mode, boolean is24Hour) {
		int shownHour = hour;
		if ((mode == 1) && (!is24Hour)) {
			if (shownHour < 13) {
				if (shownHour == 0)
					shownHour = 12;
			} else
				shownHour -= 12;
		}
		return "" + shownHour;
	}

	/**
	 * Reads the "_data" column of the first row the resolver returns, so the query must return at
	 * least one row.
	 */
	public static String getPathFromUri(ContentResolver resolver, Uri uri) {
		Cursor cursor = resolver.query(uri, new String[] { "_data" }, null, null, null);
		cursor.moveToFirst();
		String path = cursor.getString(0);
		cursor.close();
		return path;
	}

	/**
	 * Drops the name from the end of the path but keeps the separator, so "/a/b/c.txt" gives
	 * "/a/b/".
	 */
	public static String getParentPath(File file) {
		String str = file.getPath();
		return (String)str.subSequence(0, str.length() - file.getName().length());
	}

	/**
	 * Returns the path of a new note in dir without a file extension, ending in suffixFor's layout
	 * digit. Under locationDir the name is built from lastLocation, which must be set.
	 */
	public static String buildNewItemPath(String dir, boolean horizontal, boolean leftToRight) {
		String str = dir + "/";
		String suffix = suffixFor(horizontal, leftToRight);
		if (hasPrefix(dir, GaldatraStorage.locationDir)) {
			String coordinates = "";
			double latitude = lastLocation.getLatitude();
			double longitude = lastLocation.getLongitude();
			double altitude = lastLocation.getAltitude();
			boolean flag = true;
			// nudge the coordinates until the file name is free
			while (flag) {
				// For example, latitude 1.5, longitude -2.25 and altitude 0.0 in horizontal layout
				// give "1_5,-2_25,0_0_0". loadEntries reads this form back to measure distances.
				coordinates = (latitude + "," + longitude + "," + altitude).replace('.', '_');
				String candidate = str + coordinates + suffix;
				if (new File(candidate + ".hwo").exists()) {
					latitude += 0.00000000000001D;
					longitude += 0.00000000000001D;
					altitude += 0.00000000000001D;
				} else {
					flag = false;
				}
			}
			return str + coordinates + suffix;
		} else {
			// Other folders name new notes by the current local time, down to the second.
			SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd--HH-mm-ss");
			Date date = new Date();
			return str + format.format(date) + suffix;
		}
	}

	/**
	 * Joins the elements after dropping the first line of each, so ["a\nx", "b\ny"] with ", "
	 * gives "x, y". Elements without a newline are used whole, and an empty list gives "".
	 */
	public static String joinLines(ArrayList lines, String separator) {
		int count = lines.size();
		if (count == 0)
			return "";
		String str = GaldatraStorage.stripFirstLine((String)lines.get(0));
		for (int j = 1; j < count; j++)
			str += separator + GaldatraStorage.stripFirstLine((String)lines.get(j));
		return str;
	}

	/**
	 * Folder of one-off events for a date: the four-digit year, then month and day padded to two
	 * digits, all in local time.
	 */
	public static String yearMonthDayDir(Date date) {
		return GaldatraStorage.agendaDir + (date.getYear() + 1900) + "/" + twoDigitString(date.getMonth() + 1) + "/" + twoDigitString(date.getDate()) + "/";
	}

	public static String suffixFor(boolean horizontal, boolean leftToRight) {
		// horizontal wins over leftToRight: "_0", "_1", otherwise "_2". buildThumbnail reads
		// this digit back.
		return "_" + (horizontal ? 0 : leftToRight ? 1 : 2);
	}

	public static Date addDays(Date date, int days) {
		Calendar calendar = Calendar.getInstance();
		calendar.setTimeInMillis(date.getTime());
		// Adding days rolls over months and years.
		calendar.add(Calendar.DAY_OF_MONTH, days);
		return new Date(calendar.getTimeInMillis());
	}

	/**
	 * Empties clipboardDir but keeps the folder itself. Folders inside go through deleteRecursive,
	 * which also removes their sibling pictures and shortcut records.
	 */
	public static void cleanClipboard() {
		File[] files = new File(GaldatraStorage.clipboardDir).listFiles();
		for (int i = 0; i < files.length; i++)
			if (files[i].isDirectory())
				deleteRecursive(files[i].getPath());
			else
				files[i].delete();
	}

	/**
	 * Shows a short toast containing only the image resId, inflated from the pictoast layout.
	 * context must be non-null.
	 */
	public static void showPictureToast(int resId, Context context) {
		LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View view = inflater.inflate(R.layout.pictoast, null);
		((ImageView)view.findViewById(R.id.pix)).setImageResource(resId);
		Toast toast = new Toast(context);
		toast.setView(view);
		toast.setDuration(Toast.LENGTH_SHORT);
		toast.show();
	}

	/**
	 * Schedules one RepeatingAlarm broadcast at triggerTime in wall-clock time. Because every call
	 * uses request code 0 and the same intent, each call replaces the previous alarm.
	 * AlarmManager.RTC does not wake a sleeping device.
	 */
	public static void scheduleAlarm(Context context, long triggerTime) {
		// If the alarm has been set, cancel it.
		boolean alarmUp = (PendingIntent.getBroadcast(context, 0, new Intent(context, RepeatingAlarm.class),
				PendingIntent.FLAG_NO_CREATE) != null);

		if (alarmUp) {
			Intent intent = new Intent(context, RepeatingAlarm.class);
			PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0, intent, 0);
			AlarmManager alarmManager = (AlarmManager) context.
			getSystemService(Context.ALARM_SERVICE);
			alarmManager.cancel(pendingIntent);
			pendingIntent.cancel();
		}

		// Set the alarm here.
		Intent intent = new Intent(context, RepeatingAlarm.class);
		PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0, intent, 0);
		AlarmManager alarmManager =
			(AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		Calendar calendar = Calendar.getInstance();
		calendar.setTimeInMillis(triggerTime);
		alarmManager.set(AlarmManager.RTC, triggerTime, pendingIntent);
	}

	/**
	 * Deletes a user shortcut: its record, its saved picture in bookmarkIconsDir and its bitmap,
	 * then recomputes the bounds. For web page shortcuts, the document refresh is stopped during
	 * the change and restarted afterwards.
	 */
	public static void removeShortcut(Context context, ImageItem item) {
		if (shortcuts == null)
			return;
		boolean isFolder = item.isWebPage;
		if (isFolder)
			Galdatra.documentView.stopRefresh();
		int pathLength = item.path.length();
		// Any path exactly shortcutDir.length()+2 characters long is taken as a built-in shortcut
		// and cannot be removed.
		if (pathLength == GaldatraStorage.shortcutDir.length() + 2)
			showPictureToast(R.drawable.icon_invalid, context);
		else {
			saveShortcut(null, item, true);
			File iconFile = new File(bookmarkIconsDir + "/" + sanitizeFileName(item.path) + ".jpg");
			if (iconFile.exists())
				iconFile.delete();
			recycleBitmap(item.bitmap);
			item.bitmap = null;
			shortcuts.remove(item);
			updateBounds();
			if (isFolder)
				Galdatra.documentView.startTimer();
		}
	}

	/**
	 * Writes a record holding filePath to notifyDir, named by the time of timestamp. Unless
	 * recordOnly is set, it then shows a notification that opens MyNotificationDisplay.
	 */
	public static void postNotification(final Context context, boolean recordOnly, long timestamp, String filePath) {
		String dateAndTime;
		{
			Date notifyDate = new Date(timestamp);
			String timeString = formatTime(notifyDate.getHours(),
				notifyDate.getMinutes(), 1);
			SimpleDateFormat dateFormat = new SimpleDateFormat(
				dateFormats[dateFormatIndex] + " yyyy");
			String dateString = dateFormat.format(notifyDate);
			// ':' becomes '@' so the time can be part of a file name, and the ticker turns it
			// back. For example, in 12-hour mode the name starts "2@05 pm - " and is followed by
			// the date.
			dateAndTime = (timeString + " - " + dateString).
			replace(':', '@');
		}

		File sourceFile = new File(filePath);
		File notifyFile = new File(notifyDir + "/" + dateAndTime + ".txt");
		// A record from the same minute is replaced. When filePath does not exist, no new record
		// is written.
		if (notifyFile.exists())
			notifyFile.delete();

		if (sourceFile.exists()) {
			try {
				OutputStream fileStream = new FileOutputStream(notifyFile);
				OutputStreamWriter streamWriter =
					new OutputStreamWriter(fileStream);
				streamWriter.write(filePath);
				streamWriter.close();
				fileStream.close();
			} catch (IOException e) {
			}
		}

		// With recordOnly the record file is still written, but no notification is shown.
		if (recordOnly)
			return;

		Intent intent = new Intent(context, MyNotificationDisplay.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		PendingIntent pendingIntent = PendingIntent.getActivity(context,
			0, intent, PendingIntent.FLAG_UPDATE_CURRENT);

		String touchToView = context.getText(R.string.touch_to_view).toString();
		String tickerText = dateAndTime.replace('@', ':');

		Notification notification = new Notification(R.drawable.icon,
			tickerText, System.currentTimeMillis());
		notification.defaults = Notification.DEFAULT_ALL;
		notification.setLatestEventInfo(context, tickerText,
			touchToView, pendingIntent);
		NotificationManager manager = (NotificationManager) context.
		getSystemService(Context.NOTIFICATION_SERVICE);
		// The notification id is fixed, so a new notification replaces one still showing.
		manager.notify(R.string.button_ok, notification);
	}

	public static void recycleBitmap(Bitmap bitmap) {
		if (bitmap != null)
			bitmap.recycle();
	}

	/**
	 * Inverts the colour channels in place and forces full opacity, so 0xFF102030 becomes
	 * 0xFFEFDFCF. pixels must hold at least width*height ints.
	 */
	public static void invertBitmap(Bitmap bitmap, int[] pixels) {
		int height = bitmap.getHeight();
		int width = bitmap.getWidth();
		bitmap.getPixels(pixels, 0, width, 0, 0, width, height);
		for (int row = 0; row < height; row++)
			for (int col = 0; col < width; col++) {
				int n = row * width + col;
				pixels[n] = (255 - (pixels[n] >> 16 & 0xFF)) << 16 | -16777216
						| (255 - (pixels[n] >> 8 & 0xFF)) << 8 | (255 - (pixels[n] & 0xFF));
			}
		bitmap.setPixels(pixels, 0, width, 0, 0, width, height);
	}

	/**
	 * Draws a clock face centred on the canvas: a ring with twelve marks, then either a progress
	 * pie or centerIcon in the middle.
	 */
	public static void drawClock(Canvas canvas, float width, float height, Bitmap centerIcon) {
		// Sizes follow the smaller side, capped at 500. For example, a 400x600 canvas gives
		// outerRadius 50 and hour marks reaching to about 83.
		float baseSize = Math.min(500.0F, Math.min(width, height));
		float outerRadius = baseSize / 8.0F;
		float innerRadius = baseSize / 4.8F;
		float centerX = width / 2.0F;
		float centerY = height / 2.0F;
		Path hoursPath = null;
		strokePaint.setColor(Color.BLACK);
		strokePaint.setStrokeWidth(outerRadius);
		canvas.drawCircle(centerX, centerY, outerRadius, strokePaint);
		hoursPath = new Path();
		strokePaint.setStrokeWidth(baseSize / 16.0F);
		// Twelve marks 30 degrees apart. Using sin for x and cos for y puts mark 0 straight below
		// the centre.
		for (int i = 0; i < 12; ++i) {
			double hoursAngle = i * 0.5235987755982988;
			double sinValue = Math.sin(hoursAngle);
			double cosValue = Math.cos(hoursAngle);
			hoursPath.moveTo((float) (sinValue * outerRadius) + centerX, (float) (cosValue * outerRadius) + centerY);
			hoursPath.lineTo((float) (sinValue * innerRadius) + centerX, (float) (cosValue * innerRadius) + centerY);
		}
		canvas.drawPath(hoursPath, strokePaint);
		hoursPath.reset();
		// A second, slightly thinner pass in a light colour over the black one leaves a dark
		// outline around the ring and marks.
		strokePaint.setColor(-2236963);
		strokePaint.setStrokeWidth(baseSize / 8.2F);
		canvas.drawCircle(centerX, centerY, outerRadius, strokePaint);
		float innerRadius2 = baseSize / 4.82F;
		strokePaint.setStrokeWidth(baseSize / 16.5F); 
		for (int i = 0; i < 12; ++i) {
			double hoursAngle = i * 0.5235987755982988;
			double sinValue = Math.sin(hoursAngle);
			double cosValue = Math.cos(hoursAngle);
			hoursPath.moveTo((float) (sinValue * outerRadius) + centerX, (float) (cosValue * outerRadius) + centerY);
			hoursPath.lineTo((float) (sinValue * innerRadius2) + centerX, (float) (cosValue * innerRadius2) + centerY);
		}
		canvas.drawPath(hoursPath, strokePaint);
		if (progressIndex != -1) {
			// The pie starts at the top and sweeps clockwise over what remains: progressIndex 1 of
			// 4 sweeps 270 degrees, and 0 sweeps the full circle.
			float arcSweepAngle = (float)(360.0D - (360.0D * progressIndex / progressTotal));
			arcBounds.left = (centerX - outerRadius);
			arcBounds.top = (centerY - outerRadius);
			arcBounds.right = (centerX + outerRadius);
			arcBounds.bottom = (centerY + outerRadius);
			strokePaint.setColor(Color.GREEN);
			strokePaint.setStyle(Paint.Style.FILL);
			strokePaint.setStrokeWidth(1.0F);
			canvas.drawArc(arcBounds, 270.0F, arcSweepAngle, true, strokePaint);
			strokePaint.setColor(Color.BLACK);
			strokePaint.setStyle(Paint.Style.STROKE);
			canvas.drawArc(arcBounds, 270.0F, arcSweepAngle, true, strokePaint);
		} else if (centerIcon != null) {
			// The icon is scaled to the mean of the ring radius and the outer mark radius, then
			// centred. A new scaled bitmap is made on each call.
			int centerIconSize = (int) (outerRadius + innerRadius2) / 2;
			centerIcon = Bitmap.createScaledBitmap(centerIcon, centerIconSize, centerIconSize, true);
			centerIconSize >>= 1; 
			float bitmapX = centerX - centerIconSize;
			float bitmapY = centerY - centerIconSize;
			canvas.drawBitmap(centerIcon, bitmapX, bitmapY, null);
		}
	}

	/**
	 * Fills the start or end arrow built by initArrowPaths in grey. Those paths must already
	 * exist.
	 */
	public static void drawArrow(Canvas canvas, boolean atStart) {
		fillPaint.setColor(Color.GRAY);
		Path path = atStart ? pointerPathStart : pointerPathEnd;
		canvas.drawPath(path, fillPaint);
	}

	/**
	 * Sets every storage path from the external storage root, creates the shared paints and resets
	 * the shortcut and clock state. The unit labels and helpDir come from res.
	 */
	public static void initPaths(Galdatra activity, Resources res) {
		app = activity;
		storageRoot = Environment.getExternalStorageDirectory().getAbsolutePath();
		appFolderName = "/Galdatra";
		appRootDir = storageRoot + appFolderName;
		// From here on appFolderName ends in '/', the form that shortcutPathFor searches for.
		appFolderName = appFolderName + '/';
		dataDir = storageRoot + appFolderName + "+data";
		dataDirA = dataDir + "/_A";
		locationDir = dataDir + "/+location";
		String str = appRootDir + "/";
		agendaDir = str + "+agenda/";
		shortcutDir = str + "+shortcut";
		// This makes a sibling folder "Galdatra_Media" next to the app folder, not a folder
		// inside it.
		mediaDir = appRootDir + "_Media";
		bookmarkIconsDir = str + "+bookmark-icons";
		filesDir = storageRoot + "/Android/data/com.galdatra.main/files/";
		alarmsFile = filesDir + "alarms.txt";
		clipboardDir = filesDir + "+clipboard";
		notifyDir = filesDir + "+notify";
		dataDirB = dataDir + "/_B";
		agendaDirLength = agendaDir.length();
		fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		fillPaint.setStyle(Paint.Style.FILL_AND_STROKE);
		strokePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		strokePaint.setStrokeJoin(Paint.Join.ROUND);
		strokePaint.setStrokeCap(Paint.Cap.ROUND);
		strokePaint.setStyle(Paint.Style.STROKE);
		contentBounds = new RectF(0.0F, 0.0F, 0.0F, 0.0F);
		backgroundBitmap = null;
		shortcuts = null;
		shortcutsAdded = false;
		cameraOrientation = -1;
		progressIndex = -1;
		arcBounds = new RectF();
		// When res is null, as rescheduleAlarm passes it, the paths are still set but resources,
		// helpDir and the unit labels keep their old values. app also becomes null.
		if (res != null) {
			resources = res;
			helpDir = filesDir + "+help_" + resources.getConfiguration().locale.getLanguage() + "/";
			kilometersLabel = getStringResource(R.string.kilometers);
			metersLabel = getStringResource(R.string.meters);
			milesLabel = getStringResource(R.string.miles);
			lastHelpUrl = "";
		}
	}
	
	/**
	 * Adds a built-in shortcut with no bitmap or bounds yet, anchored at (x, y) divided by
	 * zoomScale. layoutShortcuts must run before its bounds are used.
	 */
	private static void addDefaultShortcut(String suffix, float x, float y) {
		shortcuts.add(new ImageItem(shortcutDir + suffix, new PointF(x / zoomScale, y / zoomScale), 1.0F, null, null));
	}

	/**
	 * Rebuilds the picture of the first shortcut with this path at size times zoomScale times its
	 * scale; for example, 200 * 0.5 * 1.5 = 150. Nothing happens when no record exists for the
	 * path.
	 */
	public static void reloadShortcutBitmap(String path, int size) {
		if (!shortcutExists(path))
			return;
		if (shortcuts == null)
			return;
		int count = shortcuts.size();
		for (int j = 0; j < count; j++)
			if (isSameText(path, shortcuts.get(j).path))
			{
				ImageItem item = shortcuts.get(j);
				recycleBitmap(item.bitmap);
				item.bitmap = buildThumbnail(new File(path).isDirectory(), path, fileName(path), (int)(size * zoomScale * item.scale), false, true);
				break;
			}
	}

	/**
	 * Writes five characters: type, the three flags as 0 or 1, then cropMode. For example, type 2
	 * with only the near flag and cropMode 1 gives "21001". Readers take the near and far flags at
	 * positions 1 and 2 and cropMode at position 4, so type and cropMode must be single digits.
	 */
	public static void writeFlagsFile(String dir, int type, boolean flagNear, boolean flagFar, boolean flagOther, int cropMode) {
		try {
			File flagsFile = new File(dir + "/flags.info");
			if (flagsFile.exists())
				flagsFile.delete();
			OutputStream stream = new FileOutputStream(flagsFile);
			OutputStreamWriter writer = new OutputStreamWriter(stream);
			writer.write("" + type + (flagNear ? "1" : "0") + (flagFar ? "1" : "0") + (flagOther ? "1" : "0") + cropMode);
			writer.close();
			stream.close();
		} catch (IOException ioException) {
		}
	}

	/**
	 * Lists dir into entryNames, entryLabels and entryFlags. The optional "+agenda" entry comes
	 * first, then sorted folders, then notes sorted either by name or by distance from
	 * lastLocation.
	 */
	public static void loadEntries(String dir, boolean filterFolders, boolean showNear, boolean showFar, boolean showPlain, boolean showSpecial, boolean sortByDistance, boolean includeFolders) {
		entryLabels = null;
		entryNames = null;
		GaldatraStorage.entryFlags = null;
		int dirCount = 0;
		// A missing folder or an empty one leaves all three arrays null.
		File[] directoryEntries = new File(dir).listFiles();
		if ((directoryEntries == null) || (directoryEntries.length == 0))
			return;
		int totalEntries = directoryEntries.length;
		boolean[] hwoFileMask = new boolean[totalEntries];
		boolean[] dirMask = new boolean[totalEntries];
		boolean showFiles = !filterFolders;
		int hwoFileCount = 0;
		int entryIndex = 0;
		while (entryIndex < totalEntries) {
			dirMask[entryIndex] = false;
			hwoFileMask[entryIndex] = false;
			String fileName = directoryEntries[entryIndex].getName();
			// Note files appear only when folders are not being filtered.
			if (showFiles && (directoryEntries[entryIndex].isFile()) && (fileName.endsWith(".hwo"))) {
				hwoFileMask[entryIndex] = true;
				hwoFileCount++;
			} else if (includeFolders && directoryEntries[entryIndex].isDirectory()) {
				boolean addDir = true;
				if (filterFolders)
					if (fileName.charAt(0) == '+') {
						addDir = false;
					} else {
						boolean isNear = false;
						boolean isFar = false;
						String flagsInfo = readFlagsInfo(directoryEntries[entryIndex].getPath());
						if (flagsInfo.length() >= 5) {
							isNear = flagsInfo.charAt(1) == '1';
							isFar = flagsInfo.charAt(2) == '1';
						}
						addDir = ((showNear) && (isNear)) || ((showFar) && (isFar)) || (((showPlain) && (!isNear) && (!isFar)) || ((!showPlain) && (showSpecial) && (fileName.length() > 1) && (fileName.charAt(0) == '_') && (fileName.charAt(1) == 'A')));
					}
				if (addDir) {
					dirMask[entryIndex] = true;
					dirCount++;
				}
			}
			entryIndex++;
		}
		// The "+agenda" entry appears only in the unfiltered view, and only when both showSpecial
		// and includeFolders are set.
		boolean hasAgenda = showSpecial && includeFolders && !filterFolders;
		String zeroPadding = "00000000";
		String unknownLocation = "";
		int entryCount = (hasAgenda ? 1 : 0) + hwoFileCount + dirCount;
		if (entryCount == 0)
			return;
		entryNames = new String[entryCount];
		entryLabels = new String[entryCount];
		GaldatraStorage.entryFlags = new boolean[entryCount];
		String[] hwoFileLabels = new String[hwoFileCount];
		String[] dirLabels = new String[dirCount];
		String[] locationKeys = sortByDistance ? new String[hwoFileCount] : null;
		boolean hasLocation = sortByDistance && (lastLocation != null);
		int hwoIndex = 0;
		int dirIndex = 0;
		int fileIndex = 0;
		int fileCount = directoryEntries.length;
		while (fileIndex < fileCount) {
			if ((hwoFileCount != 0) && hwoFileMask[fileIndex]) {
				hwoFileLabels[hwoIndex] = stripExtension(directoryEntries[fileIndex].getName());
				if (sortByDistance) {
					if (hasLocation) {
						// file names hold "latitude,longitude,altitude" with '_' for '.'
						String[] coordParts = hwoFileLabels[hwoIndex].substring(0, hwoFileLabels[hwoIndex].length() - 2).replace('_', '.').split(",");
						double latitude;
						double longitude;
						double altitude = 0.0D;
						try {
							latitude = Double.valueOf(coordParts[0].trim()).doubleValue();
							longitude = Double.valueOf(coordParts[1].trim()).doubleValue();
							altitude = Double.valueOf(coordParts[2].trim()).doubleValue();
						} catch (NumberFormatException numberFormatException) {
							longitude = 0.0D;
							latitude = 0.0D;
						}
						// The copy keeps lastLocation's provider; only the coordinates differ.
						Location fileLocation = new Location(lastLocation);
						fileLocation.setLatitude(latitude);
						fileLocation.setLongitude(longitude);
						fileLocation.setAltitude(altitude);
						float distance = lastLocation.distanceTo(fileLocation);
						String distanceString = String.format(Locale.US, "%.1f", distance);
						// Pads the part before the point to nine digits so that string order
						// equals numeric order; for example, "1234.5" becomes "000001234.5". The
						// ",index" tail maps each sorted key back to its file.
						int padLength = 9 - distanceString.indexOf('.');
						if (padLength > 0)
							distanceString = zeroPadding.substring(0, padLength) + distanceString;
						locationKeys[hwoIndex] = distanceString + "," + hwoIndex;
					} else {
						// Without a location every key is "0,i", so the order from listFiles is
						// kept.
						locationKeys[hwoIndex] = "0," + hwoIndex;
					}
				}
				hwoIndex++;
			} else if (dirMask[fileIndex]) {
				dirLabels[dirIndex] = directoryEntries[fileIndex].getName();
				dirIndex++;
			}
			fileIndex++;
		}
		int cursor = 0;
		if (hasAgenda) {
			GaldatraStorage.entryLabels[cursor] = "+agenda";
			GaldatraStorage.entryNames[cursor] = "+agenda";
			entryFlags[cursor] = true;
			cursor++;
		}
		if (dirCount > 0) {
			Arrays.sort(dirLabels);
			for (int j = 0; j < dirCount; j++) {
				GaldatraStorage.entryLabels[(cursor + j)] = dirLabels[j];
				GaldatraStorage.entryNames[(cursor + j)] = dirLabels[j];
				entryFlags[(cursor + j)] = true;
			}
		}
		cursor += dirCount;
		if (sortByDistance) {
			if (hasLocation) {
				Arrays.sort(locationKeys);
			} else {
				unknownLocation = getStringResource(R.string.current_location_unknown);
			}
			for (int j = 0; j < hwoIndex; j++) {
				int hwoEntryIndex = Integer.parseInt(locationKeys[j].split(",")[1].trim());
				if (hasLocation) {
					String distKey = locationKeys[j].split(",")[0];
					// Only whole meters are shown. For example, 1234 m in metric reads "1 " +
					// kilometersLabel + " + 234 " + metersLabel.
					int dist = Integer.parseInt(distKey.substring(0, distKey.indexOf('.')));
					String distText = "";
					if (useMetric) {
						int km = dist / 1000;
						int m = dist - km * 1000;
						if (km > 0) {
							distText = km + " " + kilometersLabel;
							if (m > 0)
								distText = distText + " + ";
						}
						if ((m > 0) || (km == 0))
							distText = distText + m + " " + metersLabel;
					} else {
						// In miles the remainder is still given in meters, so 2000 m gives 1 mile
						// plus 390 meters.
						int miles = (int)Math.abs(dist / 1609.344F);
						int remainder = (int)(dist - miles * 1609.344F);
						if (miles > 0) {
							distText = miles + " " + milesLabel;
							if (remainder > 0)
								distText = distText + " + ";
						}
						if ((remainder > 0) || (miles == 0))
							distText = distText + remainder + " " + metersLabel;
					}
					entryLabels[(cursor + j)] = distText;
				} else
					entryLabels[(cursor + j)] = unknownLocation;
				entryNames[(cursor + j)] = hwoFileLabels[hwoEntryIndex];
				entryFlags[(cursor + j)] = false;
			}
		}else{
			// The plain listing sorts names case-sensitively, layout suffix included.
			String[] fileNamesToSort = hwoFileLabels;
			Arrays.sort(fileNamesToSort);
			for (int j = 0; j < hwoIndex; j++){
				GaldatraStorage.entryLabels[(cursor + j)] = fileNamesToSort[j];
				GaldatraStorage.entryNames[(cursor + j)] = fileNamesToSort[j];
				entryFlags[(cursor + j)] = false;
				}
		}
	}

	/**
	 * Builds two small triangles, size across, at the start and end of a bar: along x when not
	 * vertical, along y when vertical.
	 */
	public static void initArrowPaths(boolean vertical, int width, int height, int size) {
		// These are integer divisions done before conversion. For example, width 600 and size 60
		// give center=30, lengthX=10, halfWidth=10, and the end arrow runs from (599,30) back to
		// x=590, y 20 to 40.
		float center = size / 2;
		float lengthX = width / 60;
		float lengthY = height / 60;
		float halfWidth = size / 6;
		pointerPathEnd = new Path();
		if (vertical) {
			pointerPathEnd.moveTo(center, height - 1);
			pointerPathEnd.lineTo(center - halfWidth, height - lengthY);
			pointerPathEnd.lineTo(center + halfWidth, height - lengthY);
			pointerPathEnd.lineTo(center, height - 1);
		} else {
			pointerPathEnd.moveTo(width - 1, center);
			pointerPathEnd.lineTo(width - lengthX, center - halfWidth);
			pointerPathEnd.lineTo(width - lengthX, center + halfWidth);
			pointerPathEnd.lineTo(width - 1, center);
		}
		pointerPathStart = new Path();
		if (vertical) {
			pointerPathStart.moveTo(center, 1.0F);
			pointerPathStart.lineTo(center - halfWidth, lengthY);
			pointerPathStart.lineTo(halfWidth + center, lengthY);
			pointerPathStart.lineTo(center, 1.0F);
		} else {
			pointerPathStart.moveTo(1.0F, center);
			pointerPathStart.lineTo(lengthX, center - halfWidth);
			pointerPathStart.lineTo(lengthX, halfWidth + center);
			pointerPathStart.lineTo(1.0F, center);
		}
	}

	public static void writeAlarmsFile(String[] alarms) {
		File alarmFile = new File(alarmsFile);
		// The list is written beside the old one, which it replaces only once written, so a
		// failed write keeps the old list.
		File newFile = new File(alarmsFile + ".new");
		// The first field is the write time in milliseconds, which getTodayAlarmText compares with
		// today. Each alarm follows it after a comma.
		String text = "" + System.currentTimeMillis();
		if (alarms != null)
			for (String alarm : alarms)
				text = text + "," + alarm;
		try {
			OutputStream stream = new FileOutputStream(newFile);
			OutputStreamWriter writer = new OutputStreamWriter(stream);
			writer.write(text);
			writer.close();
			stream.close();
			if (alarmFile.exists())
				alarmFile.delete();
			newFile.renameTo(alarmFile);
		} catch (IOException ioException) {
		}
	}

	/**
	 * Rebuilds the shortcuts list from the records in shortcutDir, first recycling the old
	 * bitmaps. It then adds any missing built-in shortcuts at default spots spaced by spacing.
	 * Returns true when the list is not empty.
	 */
	public static boolean reloadShortcuts(float spacing) {
		int builtInPathLength = shortcutDir.length() + 2;
		if (shortcuts != null)
			recycleShortcutBitmaps();
		shortcuts = new ArrayList<ImageItem>();
		boolean hasHelp = false;
		boolean hasCamera = false;
		boolean hasDialpad = false;
		boolean hasEmail = false;
		boolean hasCamFolder = false;
		boolean hasPhone = false;
		boolean hasWatch = false;
		File[] shortcutFiles = new File(shortcutDir).listFiles();
		if (shortcutFiles != null) {
			for (File shortcutFile : shortcutFiles) {
				float scale = 1.0F;
				float y = 0.0F;
				float x = 0.0F;
				int slot = -1;
				boolean invalid;
				String[] parts = null;
				// A record that cannot be read, has fewer than four fields or holds a bad number
				// is deleted further down.
				String str = GaldatraStorage.readFileText(shortcutFile);
				if (str != null) {
					parts = str.split(",");
					// A path may hold commas (location notes are named "lat,lon,alt"), so past
					// five fields the last four are x, y, scale and slot and the rest is the path.
					if (parts.length > 5) {
						int cut = str.length();
						for (int k = 0; k < 4; k++)
							cut = str.lastIndexOf(',', cut - 1);
						String[] tail = str.substring(cut + 1).split(",", -1);
						parts = new String[] { str.substring(0, cut), tail[0], tail[1], tail[2], tail[3] };
					}
					if (parts.length < 4)
						invalid = true;
					else
						try {
							x = Float.parseFloat(parts[1]);
							y = Float.parseFloat(parts[2]);
							scale = Float.parseFloat(parts[3]);
							// The slot is read only when there are five fields. Four fields
							// leave it at -1.
							if (parts.length == 5)
								slot = Integer.parseInt(parts[4]);
							invalid = false;
						} catch (NumberFormatException numberFormatException) {
							invalid = true;
						}
				} else {
					invalid = true;
				}
				if (!invalid && (parts != null)) {
					String path = new String(parts[0]);
					if ((path.length() > 0) && (path.charAt(0) == '/'))
						path = appRootDir + path;
					// A built-in path found in a record marks that built-in as present, so no
					// default copy of it is added later.
					if ((path.length() == builtInPathLength) && (path.charAt(builtInPathLength - 2) == '/'))
						switch (path.charAt(builtInPathLength - 1)) {
							case 'c':
								hasCamera = true;
								break;
							case 'd':
								hasDialpad = true;
								break;
							case 'e':
								hasEmail = true;
								break;
							case 'f':
								hasCamFolder = true;
								break;
							case 'h':
								hasHelp = true;
								break;
							case 'p':
								hasPhone = true;
								break;
							case 'w':
								hasWatch = true;
								break;
							default:
								break;
						}
					ImageItem item = new ImageItem(path, new PointF(x, y), scale, null, null);
					item.refreshMinutes = slot;
					shortcuts.add(item);
				} else {
					shortcutFile.delete();
				}
			}
		}
		// The default positions are multiples of spacing. addDefaultShortcut divides by zoomScale
		// again, so anchors come out as, for example, -1.5*spacing. With step=100: dialpad
		// (-150,-50), email (50,-50), phone or help (-150,100), watch (50,100) or (-50,100) when
		// the left slot is free.
		float step = spacing * zoomScale;
		int leftX = (int)(-1.5F * step);
		int rightX = (int)(0.5F * step);
		int lowerY;
		int upperY;
		if (showExtraShortcuts) {
			// The extra row sits two steps up: with step 100, the camera is at (-150,-200) and the
			// picture folder at (50,-200).
			int topY = (int)(-2.0F * step);
			if (!hasCamera)
				addDefaultShortcut("/c", leftX, topY);
			if (!hasCamFolder)
				addDefaultShortcut("/f", rightX, topY);
			lowerY = (int) step;
			upperY = (int)(-0.5F * step);
		} else {
			// Without the extra row, both default rows move up: with step 100, dialpad and email
			// sit at y -150 and the lower row at y 50.
			lowerY = rightX;
			upperY = leftX;
		}
		if (!hasDialpad)
			addDefaultShortcut("/d", leftX, upperY);
		if (!hasEmail)
			addDefaultShortcut("/e", rightX, upperY);
		// leftTaken records whether the lower-left slot now holds a phone or help shortcut, which
		// moves the watch to the right.
		boolean leftTaken = !hasPhone && showPhoneShortcut;
		if (leftTaken) {
			addDefaultShortcut("/p", leftX, lowerY);
		} else if (!hasHelp) {
			addDefaultShortcut("/h", leftX, lowerY);
			leftTaken = true;
			hasHelp = true;
		}
		if (!hasWatch)
			addDefaultShortcut("/w", leftTaken ? rightX : -rightX, lowerY);
		// This is reached only when the phone took the left slot and help is still missing. Help
		// then goes one and a half steps lower, at x -50 for step 100.
		if (!hasHelp && leftTaken)
			addDefaultShortcut("/h", -rightX, (int)(1.5F * step) + lowerY);
		return shortcuts.size() > 0;
	}

	public static boolean isAlarmScheduled(Context context) {
		Intent intent = new Intent(context, RepeatingAlarm.class);
		// With FLAG_NO_CREATE the result is non-null only while an alarm is pending.
		PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_NO_CREATE);
		return pendingIntent != null;
	}

	/**
	 * Deletes the shortcut's record and, unless removeOnly is set, writes a fresh one. context is
	 * used only for the failure toast, so it may be null together with removeOnly.
	 */
	public static boolean saveShortcut(Context context, ImageItem item, boolean removeOnly) {
		boolean saved = true;
		String infoPath = shortcutPathFor(item.path);
		File infoFile = new File(infoPath);
		if (infoFile.exists()) {
			infoFile.delete();
		}
		if (!removeOnly) {
			saved = writeShortcutInfo(item, infoPath);
			if (!saved)
				showPictureToast(R.drawable.icon_invalid, context);
		}
		return saved;
	}

	/**
	 * Renames whichever of the ".hwo", "_back.jpg" and ".jpg" files of oldPath exist, then moves
	 * its shortcut record. Returns false if any existing file failed to rename, but the record is
	 * moved either way.
	 */
	public static boolean renameShortcut(Context context, String oldPath, String newPath) {
		boolean renamed = true;
		int suffixCount = fileSuffixes.length;
		for (int j = 0; j < suffixCount; j++) {
			File file = new File(oldPath + fileSuffixes[j]);
			if ((!file.exists()) || (renameFile(oldPath + fileSuffixes[j], newPath + fileSuffixes[j])))
				continue;
			renamed = false;
		}
		applyShortcutRename(context, oldPath, newPath);

		return renamed;
	}

	/**
	 * Writes bitmap to path, replacing any file already there. Returns true only when compress
	 * succeeded and a non-empty file remains.
	 */
	public static boolean saveBitmap(Bitmap bitmap, String path) {
		boolean saved = false;
		File file = new File(path);
		if (file.exists())
			file.delete();
		Boolean compressed;
		try {
			FileOutputStream fileStream = new FileOutputStream(file);
			DataOutputStream dataStream = new DataOutputStream(fileStream);
			// compress reports its own success apart from any stream errors.
			compressed = bitmap.compress(imageFormat, 90, dataStream);
			fileStream.close();
			dataStream.close();
		} catch (IOException ioException) {
			return false;
		}
		// An empty result is removed, so later loads fall back to icons instead of decoding
		// nothing.
		if ((file.exists()) && (file.length() == 0L))
			file.delete();
		else if (compressed && file.exists())
			saved = true;
		return saved;
	}

	private static boolean writeShortcutInfo(ImageItem item, String infoPath) {
		boolean written = false;
		File infoFile = new File(infoPath);
		if (infoFile.exists()) {
			infoFile.delete();
		}
		// Paths starting with '/' lose their first appRootDir.length() characters, so a path under
		// appRootDir is stored relative. reloadShortcuts prepends appRootDir again on reading.
		String path = item.path;
		if ((path.length() > 0) && (path.charAt(0) == '/')) {
			path = path.substring(GaldatraStorage.appRootDir.length());
		}
		try {
			OutputStream stream = new FileOutputStream(infoFile);
			OutputStreamWriter writer = new OutputStreamWriter(stream);
			// Record format is "path,x,y,scale,slot". reloadShortcuts reads it back, with slot
			// optional. The anchor follows the bounds first, where a drag or a pinch left them.
			item.anchor.set(item.bounds.left / zoomScale, item.bounds.top / zoomScale);
			writer.write(path + "," + item.anchor.x + "," + item.anchor.y + "," + item.scale + "," + item.refreshMinutes);
			writer.close();
			stream.close();
			written = true;
		} catch (IOException ioException) {
		}
		return written;
	}

	public static boolean isHwoFile(String name) {
		return name.endsWith(".hwo");
	}

	/**
	 * Rotates a picture file in place. Returns false when the file is missing, cannot be decoded,
	 * memory runs out or saving fails.
	 */
	public static boolean rotateImageFile(String path, float degrees) {
		if (new File(path).exists()) {
			Bitmap bitmap;
			try {
				bitmap = BitmapFactory.decodeFile(path);
				if (bitmap == null)
					return false;
			} catch (OutOfMemoryError oomErr) {
				return false;
			}
			Bitmap rotated = rotateBitmap(bitmap, degrees);
			if (rotated != null)
				return saveBitmap(rotated, path);
		}

		return false;
	}

	/**
	 * Renames one file or folder and refuses to overwrite an existing target. A folder's sibling
	 * thumbnail (its path plus ".jpg") is renamed along with it, and the result of that second
	 * rename is ignored.
	 */
	public static boolean renameFile(String from, String to) {
		boolean renamed = false;
		File source = new File(from);
		if (source.exists()) {
			File target = new File(to);
			if (!target.exists()) {
				boolean isDirectory = source.isDirectory();
				if (source.renameTo(target)){
					if (isDirectory) {
						from = from + ".jpg";
						if (new File(from).exists()) {
							to = to + ".jpg";
							renameFile(from, to);
						}
					}
					renamed = true;
				}
			}
		}
		return renamed;
	}

	/**
	 * Sorts the tagged lines of dir/contact.info into three lists by the tags '#', '@' and '-'.
	 * Each entry is the tag line without its tag, a newline, then the value line that follows it.
	 * An empty tag line skips its pair, and an unknown tag stops reading. Returns true whenever
	 * the file was read.
	 */
	public static boolean readContactInfo(String dir, ArrayList hashEntries, ArrayList atEntries, ArrayList dashEntries) {
		File infoFile = new File(dir + "/contact.info");
		if (infoFile.exists()) {
			try {
				FileInputStream fileStream = new FileInputStream(infoFile);
				InputStreamReader reader = new InputStreamReader(fileStream);
				char[] buffer = new char[(int) infoFile.length()];
				reader.read(buffer);

				String[] lines = new String(buffer).split("\n");
				int lineCount = lines.length;
				// lines come in pairs: a tagged line followed by its value
				for (int j = 0; j < lineCount; j += 2) {
					String line = lines[j];
					if (line.length() > 0) {
						char c = line.charAt(0);
						ArrayList target;
						if (c == '#') {
							target = hashEntries;
						} else if (c == '@') {
							target = atEntries;
						} else if (c == '-') {
							target = dashEntries;
						} else {
							break;
						}
						// A last tag without its value line (split also drops an empty last
						// value) gets an empty value.
						target.add(line.substring(1, line.length()) + "\n" + (j + 1 < lineCount ? lines[(j + 1)] : ""));
					}
				}
				reader.close();
				fileStream.close();

				return true;
			} catch (IOException ioException) {
			}
		}
		return false;
	}

	/**
	 * Fills indices with a display order for the first indices.length entries of entryNames, so
	 * entryNames must hold at least that many. Returns false, with indices untouched, when the
	 * file is missing or unreadable.
	 */
	public static boolean readFolderOrder(String path, int[] indices) {
		int partCount, count = indices.length;
		String[] parts;
		try {
			File file = new File(path);
			if (!file.exists())
				return false;
			FileInputStream fileStream = new FileInputStream(file);
			InputStreamReader streamReader =
				new InputStreamReader(fileStream);
			char[] charBuffer = new char[(int) file.length()];
			streamReader.read(charBuffer);
			parts = new String(charBuffer).split(",");
			streamReader.close();
			fileStream.close();
			partCount = parts.length;
		} catch (IOException e) {
			return false;
		}
		if (partCount < 0)
			return false;
		int[] mapping = new int[count];
		for (int j = 0; j < count; ++j)
			mapping[j] = -1;
		int[] indexArray = new int[partCount];
		boolean[] specialFlags = new boolean[partCount];
		int mappedCount = 0;
		// Each saved name takes the first matching entry. Once every entry has been matched, the
		// rest of the file is ignored.
		for (int j = 0; j < partCount; ++j) {
			String part = parts[j];
			for (int k = 0; k < count; ++k) {
				if (!isSameText(part, entryNames[k]))
					continue;
				mapping[k] = mappedCount;
				indexArray[mappedCount] = k;
				boolean isSpecial = false;
				// Saved names of two or more characters that start with '+', '_' or '~' come
				// first, then the other saved names, both in file order. Entries the file does not
				// name follow in their own order. For example, the file "b,+x" with entries a, b,
				// +x gives 2, 1, 0.
				if (part.length() > 1) {
					char first = part.charAt(0);
					isSpecial = first == '+' || first == '_' || first == '~';
				}
				specialFlags[mappedCount] = isSpecial;
				++mappedCount;
				break;
			}
			if (mappedCount == count)
				break;
		}
		int index = 0;
		for (int j = 0; j < mappedCount; ++j) {
			if (!specialFlags[j])
				continue;
			indices[index] = indexArray[j];
			++index;
		}
		for (int j = 0; j < mappedCount; ++j) {
			if (specialFlags[j])
				continue;
			indices[index] = indexArray[j];
			++index;
		}
		for (int j = 0; j < count; ++j) {
			if (mapping[j] == -1) {
				indices[index] = j;
				++index;
			}
		}
		return true;
	}

	/**
	 * Gathers the agenda files for date from its dated folder, its month-day folder, its
	 * day-of-month folder, its weekday folder and the all-days folder, in that order. Returns null
	 * when none are found. Unless unsorted is set, the result is ordered by the first 11
	 * characters of each file name.
	 */
	public static File[] listEventFiles(Date date, boolean unsorted) {
		Calendar calendar = Calendar.getInstance();
		calendar.setTimeInMillis(date.getTime());
		File[] dateFiles = listAgendaFiles(yearMonthDayDir(date));
		File[] monthDayFiles = listAgendaFiles(monthDayDir(date));
		File[] dayFiles = listAgendaFiles(dayDir(date));
		// Calendar counts Sunday as 1, so (6 + dayOfWeek) % 7 gives 0 for Sunday and 6 for
		// Saturday.
		File[] weekdayFiles = listAgendaFiles(dayOfWeekDir((6 + calendar.get(Calendar.DAY_OF_WEEK))% 7));
		File[] dailyFiles = listAgendaFiles(allEntriesDir());
		int dateCount = dateFiles != null ? dateFiles.length : 0;
		int monthDayCount = monthDayFiles != null ? monthDayFiles.length : 0;
		int dayCount = dayFiles != null ? dayFiles.length : 0;
		int weekdayCount = weekdayFiles != null ? weekdayFiles.length : 0;
		int dailyCount = dailyFiles != null ? dailyFiles.length : 0;
		int total = dateCount + monthDayCount + dayCount + weekdayCount + dailyCount;
		if (total == 0)
			return null;
		File[] mergedFiles = new File[total];
		for (int idx = 0; idx < dateCount; idx++)
			mergedFiles[idx] = dateFiles[idx];
		for (int idx = 0; idx < monthDayCount; idx++)
			mergedFiles[(idx + dateCount)] = monthDayFiles[idx];
		int start3 = dateCount + monthDayCount;
		for (int idx = 0; idx < dayCount; idx++)
			mergedFiles[(idx + start3)] = dayFiles[idx];
		int start4 = start3 + dayCount;
		for (int idx = 0; idx < weekdayCount; idx++)
			mergedFiles[(idx + start4)] = weekdayFiles[idx];
		int idx5 = 0;
		int start5 = start4 + weekdayCount;
		while (idx5 < dailyCount) {
			mergedFiles[(idx5 + start5)] = dailyFiles[idx5];
			idx5++;
		}
		if (!unsorted) {
			// sort by the 11-character time prefix of the file names
			String[] nameKeys = new String[total];
			for (int idx = 0; idx < total; idx++) {
				// The merge position is appended so each sorted key maps back to its file. Every
				// name must be at least 11 characters long.
				nameKeys[idx] = (mergedFiles[idx].getName().substring(0, 11) + idx);
			}
			Arrays.sort(nameKeys);
			File[] sortedFiles = new File[total];
			for (int idx = 0; idx < total; idx++) {
				int fileIndex = -1;
				try {
					fileIndex = Integer.parseInt(nameKeys[idx].substring(11, nameKeys[idx].length()));
				} catch (NumberFormatException numberFormatException) {
				}
				if (fileIndex != -1)
					sortedFiles[idx] = mergedFiles[fileIndex];
			}
			return sortedFiles;
		}
		return mergedFiles;
	}

	/**
	 * Screen diagonal in centimetres, from pixel counts and the density of each axis. For example,
	 * 480x800 at 160 dpi gives 7.62 cm and 12.7 cm, so about 14.8 cm.
	 */
	public static float computeScreenDiagonal(WindowManager windowManager) {
		DisplayMetrics metrics = new DisplayMetrics();
		windowManager.getDefaultDisplay().getMetrics(metrics);
		double d1 = Math.pow(2.54D * metrics.widthPixels / metrics.xdpi, 2.0D);
		return (float)Math.sqrt(d1 + Math.pow(2.54D * metrics.heightPixels / metrics.ydpi, 2.0D));
	}

	/**
	 * Copies the source and draws a "no" mark over it: a diagonal slash and a ring of radius 0.3
	 * times the width, both white with black edges. Width sets both axes, so a square source is
	 * assumed. At 100 px the stroke is 12, the ring radius 30 with edges at 24 and 36, and the
	 * slash runs from (30,30) to (70,70).
	 */
	public static Bitmap makeUnavailableIcon(Bitmap source) {
		Bitmap result = Bitmap.createBitmap(source.getWidth(), source.getHeight(), Bitmap.Config.ARGB_8888);
		Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		paint.setStyle(Paint.Style.STROKE);
		Canvas canvas = new Canvas(result);
		canvas.drawBitmap(source, 0.0F, 0.0F, null);
		paint.setColor(Color.BLACK);
		float strokeWidth = 0.12F * source.getWidth();
		paint.setStrokeWidth(strokeWidth);
		float center = source.getWidth() / 2.0F;
		float lineStart = center - 0.2F * source.getWidth();
		float lineEnd = center + 0.2F * source.getWidth();
		canvas.drawLine(lineStart, lineStart, lineEnd, lineEnd, paint);
		paint.setColor(Color.WHITE);
		canvas.drawCircle(center, center, 0.3F * source.getWidth(), paint);
		paint.setStrokeWidth(1.0F);
		paint.setColor(Color.BLACK);
		canvas.drawCircle(center, center, 0.3F * source.getWidth() + strokeWidth / 2.0F, paint);
		canvas.drawCircle(center, center, 0.3F * source.getWidth() - strokeWidth / 2.0F, paint);
		paint.setColor(Color.WHITE);
		paint.setStrokeWidth(0.85F * strokeWidth);
		canvas.drawLine(lineStart, lineStart, lineEnd, lineEnd, paint);
		return result;
	}

	public static String allEntriesDir() {
		return GaldatraStorage.agendaDir + "all/";
	}

	public static String twoDigitString(int value) {
		return padToTwoDigits("" + value);
	}

	/**
	 * Pads only one-character strings, so "7" gives "07" while "-1" and "123" stay as they are.
	 */
	public static String padToTwoDigits(String value) {
		if (value.length() == 1)
			value = "0" + value;
		return value;
	}

	/**
	 * Folder of yearly events by month and then day, for example agendaDir + "m-d/03/09/".
	 */
	public static String monthDayDir(Date date) {
		return GaldatraStorage.agendaDir + "m-d/" + twoDigitString(date.getMonth() + 1) + "/" + twoDigitString(date.getDate()) + "/";
	}

	/**
	 * Folder of monthly events by day of month, for example agendaDir + "day/09/".
	 */
	public static String dayDir(Date date) {
		return GaldatraStorage.agendaDir + "day/" + twoDigitString(date.getDate()) + "/";
	}

	public static void vibrate() {
		vibrator.vibrate(vibratePattern, -1);
	}

	/**
	 * Gives every listed shortcut a fresh bitmap and square bounds of scale times size times
	 * zoomScale, at least 1 pixel; for example, size 200, zoom 0.5 and scale 1.5 give 150. Web
	 * page items get no bitmap, only a running index. shortcuts must be non-null.
	 */
	public static void layoutShortcuts(int size) {
		float zoomedSize = size * zoomScale;
		recycleShortcutBitmaps();
		int itemCount = shortcuts.size();
		int folderCount = 0;
		for (int k = 0; k < itemCount; k++) {
			ImageItem item = shortcuts.get(k);
			int itemSize = (int)(item.scale * zoomedSize);
			itemSize = itemSize > 0 ? itemSize : 1;
			Bitmap bitmap = null;
			if (item.isWebPage) {
				item.index = (folderCount++);
			} else {
				bitmap = loadShortcutBitmap(item, itemSize);
				// A shortcut whose picture cannot be loaded shows the warning icon, which is not
				// scaled to itemSize.
				if (bitmap == null)
					bitmap = BitmapFactory.decodeResource(resources, R.drawable.icon_warning);
			}
			item.bitmap = bitmap;
			// The bounds are square, itemSize on a side, starting at the anchor times zoomScale.
			float left = item.anchor.x * zoomScale;
			float top = item.anchor.y * zoomScale;
			item.bounds = new RectF(left, top, itemSize + left, itemSize + top);
		}
		// Folder items draw through the web views of documentView.webViews rather than bitmaps. Each
		// takes the next index, and the array is sized to the folder count with every slot empty.
		AppWebView[] renderers = Galdatra.documentView.webViews = new AppWebView[folderCount];
		for (int k = 0; k < folderCount; k++)
			renderers[k] = null;
		updateBounds();
	}

	/**
	 * Copies each existing suffix file of an item. It stops at the first failed copy and returns
	 * false, leaving earlier copies in place.
	 */
	public static boolean copyItemFiles(String from, String to) {
		int suffixCount = fileSuffixes.length;
		for (int j = 0; j < suffixCount; j++) {
			File file = new File(from + fileSuffixes[j]);
			if ((!file.exists()) || (copyFile(from + fileSuffixes[j], to + fileSuffixes[j])))
				continue;
			return false;
		}
		return true;
	}

	/**
	 * Returns the whole alarms file text, timestamp first, when it was written today. Returns null
	 * when the file is missing, unreadable or from another day.
	 */
	public static String getTodayAlarmText() {
		File alarmFile = new File(alarmsFile);
		if (alarmFile.exists()) {
			String str;
			try {
				FileInputStream fileStream = new FileInputStream(alarmFile);
				InputStreamReader reader = new InputStreamReader(fileStream);
				char[] buffer = new char[(int) alarmFile.length()];
				reader.read(buffer);
				str = new String(buffer);
				reader.close();
				fileStream.close();
			} catch (IOException ioException) {
				return null;
			}
			String[] parts = str.split(",");
			long time;
			try {
				time = Long.parseLong(parts[0]);
			} catch (NumberFormatException numberFormatException) {
				return null;
			}
			Calendar now = Calendar.getInstance();
			now.setTimeInMillis(System.currentTimeMillis());
			Calendar written = Calendar.getInstance();
			written.setTimeInMillis(time);
			// A file written earlier today in local time is returned whole. Any other file gives
			// null.
			if ((now.get(Calendar.YEAR) == written.get(Calendar.YEAR)) && (now.get(Calendar.MONTH) == written.get(Calendar.MONTH)) && (now.get(Calendar.DAY_OF_MONTH) == written.get(Calendar.DAY_OF_MONTH)))
				return str;
		}
		return null;
	}

	/**
	 * Needs resources to have been set by initPaths.
	 */
	private static String getStringResource(int id) {
		return (String) resources.getText(id);
	}

	/**
	 * Deletes a folder tree, or the files of a note, together with its thumbnail and shortcut
	 * record.
	 */
	public static boolean deleteRecursive(String path) {
		File file = new File(path);
		if ((file.exists()) && (file.isDirectory())) {
			File[] children = file.listFiles();
			int childCount = children.length;
			for (int j = 0; j < childCount; j++) {
				File child = new File(children[j].getPath());
				if (child.isDirectory())
					deleteRecursive(children[j].getPath());
				else {
					child.delete();
				}
			}
			// A folder that cannot be deleted, for example because a child stayed, returns false
			// and keeps its thumbnail and record.
			if (!file.delete())
				return false;
			File thumbFile = new File(path + ".jpg");
			if (thumbFile.exists())
				thumbFile.delete();
			removeShortcutRecord(path);
			return true;
		}
		// A note is its ".hwo" file plus optional ".jpg" and "_back.jpg" files. The result is true
		// once none of the three is left, even if none existed to begin with.
		file = new File(path + ".hwo");
		if (file.exists())
			file.delete();
		file = new File(path + ".jpg");
		if (file.exists())
			file.delete();
		file = new File(path + "_back.jpg");
		if (file.exists())
			file.delete();
		removeShortcutRecord(path);
		return (!new File(path + ".jpg").exists()) && (!new File(path + ".hwo").exists()) && (!new File(path + "_back.jpg").exists());
	}

	/**
	 * Case-sensitive prefix test that returns false when text is shorter than prefix.
	 */
	public static boolean hasPrefix(String text, String prefix) {
		int textLength = text.length();
		int prefixLength = prefix.length();
		if (textLength >= prefixLength) {
			return isSameText(text.substring(0, prefixLength), prefix);
		}
		return false;
	}

	/**
	 * Returns the text before the last '/', without the slash, so "/a/b" gives "/a". Returns ""
	 * when there is no slash.
	 */
	public static String parentDir(String path) {
		for (int i = path.length() - 1; i >= 0; i--)
			if (path.charAt(i) == '/')
				return path.substring(0, i);
		return "";
	}

	/**
	 * Collects the agenda notes whose alarm (event time less lead minutes) falls today and writes
	 * them to alarmsFile as a minute-of-day key plus path, in sorted order. Candidates come from
	 * today and later days of this month, later months of this year, later years and every
	 * non-year top folder.
	 */
	public static void writeTodayAlarms()
	{
		Calendar calendar = Calendar.getInstance();
		calendar.setTimeInMillis(System.currentTimeMillis());
		int year = calendar.get(Calendar.YEAR);
		int month = calendar.get(Calendar.MONTH) + 1;
		int day = calendar.get(Calendar.DAY_OF_MONTH);
		int today = calendar.get(Calendar.DAY_OF_MONTH);
		calendar.set(Calendar.HOUR_OF_DAY, 0);
		calendar.set(Calendar.MINUTE, 0);
		calendar.set(Calendar.SECOND, 0);
		calendar.set(Calendar.MILLISECOND, 0);
		ArrayList eventFiles = new ArrayList();
		// Day folders of the current month, from today onward.
		File[] dayDirs = listEventDirs(agendaDir + year + "/" + padToTwoDigits("" + month) + "/");
		if (dayDirs != null) {
			for (int index = 0; index < dayDirs.length; index++) {
				try {
					if (Integer.parseInt(dayDirs[index].getName()) < today)
						continue;
				} catch (NumberFormatException numberFormatException) {
					continue;
				}
				eventFiles.addAll(collectHwoFiles(dayDirs[index]));
			}
		}
		File[] monthDirs = listEventDirs(agendaDir + year + "/");
		if (monthDirs != null) {
			for (int index = 0; index < monthDirs.length; index++) {
				try {
					// Later months of this year; the current month was handled day by day above.
					if (Integer.parseInt(monthDirs[index].getName()) <= month)
						continue;
				} catch (NumberFormatException numberFormatException) {
					continue;
				}
				eventFiles.addAll(collectHwoFiles(monthDirs[index]));
			}
		}
		File[] topDirs = listEventDirs(agendaDir);
		if (topDirs != null) {
			for (int index = 0; index < topDirs.length; index++) {
				// Top folders starting with '2' are years, and only later years are taken. Other
				// top folders, the recurring ones among them, are collected whole.
				if (topDirs[index].getName().charAt(0) == '2') {
					try {
						if (Integer.parseInt(topDirs[index].getName()) <= year)
							continue;
					} catch (NumberFormatException numberFormatException) {
						continue;
					}
				}
				eventFiles.addAll(collectHwoFiles(topDirs[index]));
			}
		}
		ArrayList alarmEntries = new ArrayList();
		Calendar eventCalendar = Calendar.getInstance();
		eventCalendar.setTimeInMillis(System.currentTimeMillis());
		int prefixLength = agendaDir.length();
		int minute = 0;
		int fileCount = eventFiles.size();
		int hour = 0;
		for (int index = 0; index < fileCount; index++) {
			String[] pathParts = ((String) eventFiles.get(index)).substring(prefixLength).split("/");
			if (pathParts.length == 0)
				continue;
			String kind = pathParts[0];
			if (kind.length() == 3) {
				// recurring events: "all", "m-d", "day" or "dow"
				String eventName = pathParts[pathParts.length - 1];
				int eventHour;
				int eventMinute;
				int leadMinutes;
				try {
					// Names start with "HH?MM" and carry the lead minutes from position 12 up to
					// six characters before the end, where "_N.hwo" begins. isEventFile's
					// 19-character minimum fits a one-digit lead.
					eventHour = Integer.parseInt(eventName.substring(0, 2));
					eventMinute = Integer.parseInt(eventName.substring(3, 5));
					leadMinutes = Integer.parseInt(eventName.substring(12, eventName.length() - 6));
				} catch (NumberFormatException numberFormatException) {
					continue;
				}
				boolean matches;
				// Daily events always match. Only the clock time of the alarm is kept, so an event
				// at 00:10 with lead 20 is listed at 23:50.
				if (kind.equals("all")) {
					eventCalendar.set(year, month - 1, day, eventHour, eventMinute, 0);
					eventCalendar.add(Calendar.MINUTE, -leadMinutes);
					hour = eventCalendar.get(Calendar.HOUR_OF_DAY);
					minute = eventCalendar.get(Calendar.MINUTE);
					matches = true;
				} else {
					// The day tested against the folder value is the day of the event whose alarm
					// falls today: today's midnight plus the alarm's minute of today (event time
					// less lead, wrapped into the day) plus lead. For example, an event at 00:10
					// with lead 20 rings at 23:50 and tests the next day; one at 23:50 tests today.
					eventCalendar.set(year, month - 1, day, 0, 0, 0);
					eventCalendar.add(Calendar.MINUTE, ((eventHour * 60 + eventMinute - leadMinutes) % 1440 + 1440) % 1440 + leadMinutes);
					int eventMonth = eventCalendar.get(Calendar.MONTH) + 1;
					int eventDay = eventCalendar.get(Calendar.DAY_OF_MONTH);
					int eventDayOfWeek = eventCalendar.get(Calendar.DAY_OF_WEEK);
					int firstValue;
					try {
						firstValue = Integer.parseInt(pathParts[1]);
					} catch (NumberFormatException numberFormatException) {
						continue;
					}
					if (kind.equals("m-d")) {
						try {
							int secondValue = Integer.parseInt(pathParts[2]);
							matches = firstValue == eventMonth && secondValue == eventDay;
						} catch (NumberFormatException numberFormatException) {
							continue;
						}
					} else if (kind.equals("day")) {
						matches = firstValue == eventDay;
					} else if (kind.equals("dow")) {
						// Folder values count Sunday as 0 while Calendar counts it as 1, hence the
						// +1.
						matches = firstValue + 1 == eventDayOfWeek;
					} else {
						matches = false;
					}
					if (matches) {
						eventCalendar.set(year, month - 1, day, eventHour, eventMinute, 0);
						eventCalendar.add(Calendar.MINUTE, -leadMinutes);
						hour = eventCalendar.get(Calendar.HOUR_OF_DAY);
						minute = eventCalendar.get(Calendar.MINUTE);
					}
				}
				if (!matches)
					continue;
			} else if (kind.length() == 4) {
				// dated events: year/month/day/file
				int eventYear;
				int eventMonth;
				int eventDay;
				int eventHour;
				int eventMinute;
				int leadMinutes;
				try {
					eventYear = Integer.parseInt(kind);
					eventMonth = Integer.parseInt(pathParts[1]) - 1;
					eventDay = Integer.parseInt(pathParts[2]);
					eventHour = Integer.parseInt(pathParts[3].substring(0, 2));
					eventMinute = Integer.parseInt(pathParts[3].substring(3, 5));
					leadMinutes = Integer.parseInt(pathParts[3].substring(12, pathParts[3].length() - 6));
				} catch (NumberFormatException numberFormatException) {
					continue;
				}
				// One-off events count only when event time less lead lands on today's date. For
				// example, an event at 00:10 tomorrow with lead 20 rings at 23:50 today and is
				// listed.
				calendar.set(eventYear, eventMonth, eventDay, eventHour, eventMinute, 0);
				calendar.add(Calendar.MINUTE, -leadMinutes);
				if (calendar.get(Calendar.YEAR) != year || calendar.get(Calendar.MONTH) + 1 != month || calendar.get(Calendar.DAY_OF_MONTH) != day)
					continue;
				hour = calendar.get(Calendar.HOUR_OF_DAY);
				minute = calendar.get(Calendar.MINUTE);
			}
			String timeKey;
			// The key is the alarm's minute of day padded to four digits, so the sort orders
			// entries by time; for example, 07:05 gives "0425".
			for (timeKey = "" + (hour * 60 + minute); timeKey.length() < 4; timeKey = "0" + timeKey) {
			}
			alarmEntries.add(timeKey + (String) eventFiles.get(index));
		}
		int entryCount = alarmEntries.size();
		String[] alarms = new String[entryCount];
		for (int index = 0; index < entryCount; index++)
			alarms[index] = (String) alarmEntries.get(index);
		Arrays.sort(alarms);
		writeAlarmsFile(alarms);
	}

	/**
	 * Gives the same result as equals for non-null strings, comparing from the last character
	 * backwards.
	 */
	public static boolean isSameText(String first, String second) {
		int length = first.length();
		if (length != second.length())
			return false;
		for (int j = length - 1; j >= 0; j--)
			if (first.charAt(j) != second.charAt(j))
				return false;
		return true;
	}

	/**
	 * Returns the text after the last '/', or "" when there is no slash, so a bare name gives "".
	 */
	public static String fileName(String path) {
		int length = path.length();
		for (int j = length - 1; j >= 0; j--)
			if (path.charAt(j) == '/')
				return path.substring(j + 1, length);
		return "";
	}

	/**
	 * Recomputes contentBounds as the union of all shortcut bounds. Every listed item needs
	 * bounds, which layoutShortcuts sets.
	 */
	public static void updateBounds() {
		if (shortcuts == null)
			return;
		int count = shortcuts.size();
		contentBounds.top = 1.0E+009F;
		GaldatraStorage.contentBounds.left = 1.0E+009F;
		GaldatraStorage.contentBounds.bottom = -1.0E+009F;
		GaldatraStorage.contentBounds.right = -1.0E+009F;
		for (int j = 0; j < count; j++) {
			RectF bounds = shortcuts.get(j).bounds;
			if (bounds.left < GaldatraStorage.contentBounds.left)
				contentBounds.left = bounds.left;
			if (bounds.top < GaldatraStorage.contentBounds.top)
				GaldatraStorage.contentBounds.top = bounds.top;
			if (bounds.right > GaldatraStorage.contentBounds.right)
				GaldatraStorage.contentBounds.right = bounds.right;
			if (bounds.bottom > GaldatraStorage.contentBounds.bottom)
				GaldatraStorage.contentBounds.bottom = bounds.bottom;
		}
		// The shift of half of drawingWidth and drawingHeight matches the centring offset used in
		// addShortcut. With an empty list the rectangle stays inverted: left near 1e9, right near
		// -1e9.
		contentBounds.left -= app.drawingWidth / 2;
		contentBounds.right -= app.drawingWidth / 2;
		contentBounds.top += app.drawingHeight / 2;
		contentBounds.bottom += app.drawingHeight / 2;
	}

	/**
	 * Records the drawing area, beside the toolbar when horizontal and above it otherwise, that
	 * addShortcut centres new shortcuts in and updateBounds shifts contentBounds by, and updates
	 * contentBounds when the shortcuts are laid out.
	 */
	public static void setScreenSize(boolean horizontal, int width, int height, int toolbarSize) {
		app.drawingWidth = width;
		app.drawingHeight = height;
		app.toolbarSize = toolbarSize;
		// Bounds are recomputed only once the list has been laid out, judged by its first item.
		if ((shortcuts != null) && (shortcuts.size() > 0) && (shortcuts.get(0).bounds != null))
			updateBounds();
	}

	/**
	 * The shortcut laid out at bounds shows icon, scaled to the bounds, until its own picture is
	 * loaded. Its previous bitmap is recycled.
	 */
	public static void setItemIcon(Bitmap icon, RectF bounds) {
		if (shortcuts == null)
			return;
		for (ImageItem item : shortcuts)
			if (item.bounds == bounds) {
				Bitmap scaled;
				try {
					scaled = Bitmap.createScaledBitmap(icon, Math.max(1, (int) bounds.width()), Math.max(1, (int) bounds.height()), true);
				} catch (OutOfMemoryError oomErr) {
					return;
				}
				if (item.bitmap != scaled)
					recycleBitmap(item.bitmap);
				item.bitmap = scaled;
				break;
			}
	}

	/**
	 * Removes the last four characters when the fourth from the end is '.', so "note_0.hwo" gives
	 * "note_0" while "a.jpeg" stays unchanged.
	 */
	public static String stripExtension(String name) {
		int dotIndex = name.length() - 4;
		if ((dotIndex >= 0) && (name.charAt(dotIndex) == '.'))
			return name.substring(0, dotIndex);
		return name;
	}

	/**
	 * Compares against the string value of Environment.MEDIA_MOUNTED.
	 */
	public static boolean isStorageMounted() {
		return Environment.getExternalStorageState().equals("mounted");
	}

	/**
	 * Recycles every shortcut bitmap and clears the references, so nothing keeps drawing a
	 * recycled bitmap.
	 */
	private static void recycleShortcutBitmaps() {
		if (shortcuts == null)
			return;
		int count = shortcuts.size();
		for (int j = 0; j < count; j++) {
			ImageItem item = shortcuts.get(j);
			recycleBitmap(item.bitmap);
			item.bitmap = null;
		}
	}

	/**
	 * Returns true unless a SecurityException is thrown. The result of mkdirs is not checked,
	 * including when the folder already exists.
	 */
	public static boolean makeDirs(String path) {
		try {
			new File(path).mkdirs();
			return true;
		} catch (SecurityException securityException) {
		}
		return false;
	}

	/**
	 * Deletes one file. True when it is gone afterwards.
	 */
	public static boolean deleteFile(String path) {
		File file = new File(path);
		if (file.exists())
			file.delete();
		return !file.exists();
	}

	/**
	 * Returns true unless an IOException is thrown, including when the file already existed.
	 */
	public static boolean createFile(String path) {
		File file = new File(path);
		try {
			file.createNewFile();
			return true;
		} catch (IOException ioException) {
		}
		return false;
	}

	/**
	 * Returns everything after the first newline, or the text unchanged when there is none;
	 * "tag\nvalue" gives "value".
	 */
	public static String stripFirstLine(String text) {
		int newlineIndex = text.indexOf('\n');
		if (newlineIndex != -1)
			text = text.substring(newlineIndex + 1);
		return text;
	}

	public static boolean isEventFile(String name) {
		return (name.length() >= 19) && (name.endsWith(".hwo"));
	}

	/**
	 * Replaces each of the ten characters listed below with '@', so a web address or path can
	 * serve as a single file name.
	 */
	public static String sanitizeFileName(String name) {
		char[] forbidden = new char[10];
		forbidden[0] = 124;
		forbidden[1] = 92;
		forbidden[2] = 63;
		forbidden[3] = 42;
		forbidden[4] = 60;
		forbidden[5] = 39;
		forbidden[6] = 58;
		forbidden[7] = 62;
		forbidden[8] = 47;
		forbidden[9] = 46;
		for (char c : forbidden)
			name = name.replace(c, '@');
		return name;
	}

	/**
	 * Only web addresses can become page shortcuts, since their thumbnail is taken from a web view.
	 */
	public static boolean isInvalidImage(String path) {
		return !isUrl(path);
	}

	public static boolean isUrl(String text) {
		return (text.length() > 7) && (text.substring(0, 4).equals("http")) && ((text.charAt(4) == ':') || ((text.charAt(4) == 's') && (text.charAt(5) == ':')));
	}

	/**
	 * A shortcut exists when its record file does, whether or not the list holds it.
	 */
	public static boolean shortcutExists(String path) {
		return new File(shortcutPathFor(path)).exists();
	}

	/**
	 * Builds a send intent to the comma-separated addresses. Subject and text are passed as
	 * one-element arrays holding a single space.
	 */
	public static Intent createEmailIntent(String addresses) {
		Intent intent = new Intent("android.intent.action.SEND");
		String[] subject = { " " };
		String[] text = { " " };
		String[] recipients = addresses.split(",");
		intent.setType("plain/text");
		intent.putExtra("android.intent.extra.EMAIL", recipients);
		intent.putExtra("android.intent.extra.SUBJECT", subject);
		intent.putExtra("android.intent.extra.TEXT", text);
		return intent;
	}

	/**
	 * Returns the whole text of dir/flags.info, or "" when it is missing or unreadable, so readers
	 * check the length before indexing.
	 */
	public static String readFlagsInfo(String dir) {
		try {
			File flagsFile = new File(dir + "/flags.info");
			if (flagsFile.exists()) {
				FileInputStream fileStream = new FileInputStream(flagsFile);
				InputStreamReader reader = new InputStreamReader(fileStream);
				char[] buffer = new char[(int) flagsFile.length()];
				reader.read(buffer);
				reader.close();
				fileStream.close();
				return new String(buffer);
			} else
				return "";

		} catch (IOException ioException) {
		}
		return "";
	}

	/**
	 * Reads up to five comma-separated integers from dir/display.info, in the form
	 * writeDisplayInfo writes. Returns null when the file is missing or unreadable, or when any of
	 * the first five fields is not a number. That covers an empty file, since splitting "" yields
	 * one empty field.
	 */
	public static int[] readDisplayInfo(String dir)
	{
		try
		{
			File infoFile = new File(dir + "/display.info");
			String str;
			if(!infoFile.exists())
				return null;
			FileInputStream fileStream = new FileInputStream(infoFile);
			InputStreamReader reader = new InputStreamReader(fileStream);
			char[] buffer = new char[(int)infoFile.length()];
			reader.read(buffer);
			str = new String(buffer);
			reader.close();
			fileStream.close();
			
			String[] parts = str.split(",");
			if(parts.length == 0){
			return null;
			}else{
				int fieldCount = parts.length;

				if(fieldCount > 5)
					fieldCount = 5;

				int[] values = new int[fieldCount];

				for(int j=0; j < fieldCount; j++){	
					try{
						values[j] = Integer.parseInt(parts[j]);
					} catch(NumberFormatException numberFormatException){
						return null;
					}
				}
				return values;
			}
		} catch(IOException ioException) {
			return null;
		}
	}
	
	/**
	 * Writes a binary settings file with DataOutputStream, so any reader must take the ints and
	 * booleans in this same order. Returns false on an I/O failure.
	 */
	public static boolean writeSettingsFile(String path) {
		boolean written = true;
		try {
			File settingsFile = new File(path);
			settingsFile.delete();
			FileOutputStream fileStream = new FileOutputStream(settingsFile);
			DataOutputStream dataStream = new DataOutputStream(fileStream);
			dataStream.writeInt(300000006);
			dataStream.writeInt(0);
			dataStream.writeInt(defOutputSize);
			dataStream.writeBoolean(defMinOutputSizeScreen);
			dataStream.writeBoolean(defHorizontal);
			dataStream.writeBoolean(defLeftToRight);
			dataStream.writeInt(0);
			dataStream.writeInt(-16777216);
			fileStream.close();
			dataStream.close();
		} catch (IOException ioException) {
			written = false;
		}
		return written;
	}
	
	/**
	 * Returns null for a missing folder, which listEventFiles counts as empty.
	 */
	private static File[] listAgendaFiles(String path) {
		return new File(path).listFiles(new ImageFileFilter());
	}
	
	/**
	 * Deletes the record of path and, only if one existed, drops the first listed shortcut with
	 * that path. Bounds are not recomputed.
	 */
	private static void removeShortcutRecord(String path) {
		File infoFile = new File(shortcutPathFor(path));
		if (infoFile.exists()) {
			infoFile.delete();
			if (shortcuts != null) {
				int count = shortcuts.size();
				for (int j = 0; j < count; j++)
					if (isSameText(path, shortcuts.get(j).path)) {
						shortcuts.remove(j);
						break;
					}
			}
		}
	}
	
	/**
	 * Returns null for a missing folder, which the callers skip.
	 */
	private static File[] listEventDirs(String path) {
		return new File(path).listFiles(new DirectoryFilter());
	}

	private static String shortcutPathFor(String path) {
		// Maps a path to its record file name. An absolute path containing "/Galdatra/" keeps the
		// part from that folder's trailing '/'. For example, root+"/Galdatra/notes/a" becomes
		// "/notes/a" and then "@notes@a". Other paths are used whole.
		int offset = appFolderName.length() - 1, rootLen = storageRoot.length();
		int index;
		String relative;
		if ((path.length() > rootLen) && (path.charAt(0) == '/') && ((index = path.indexOf(appFolderName)) != -1))
			relative = path.substring(offset + index, path.length());
		else
			relative = path;
		// Only web addresses use this 200-character cut, applied before sanitizing. Other paths
		// keep their full relative form.
		if (path.length() > 200)
			path = path.substring(0, 200);
		return shortcutDir + "/" + (isUrl(path) 
			? sanitizeFileName(path): relative.replace('/', '@'));
	}
	
	/**
	 * Returns a depth-first list of the paths of event notes (as judged by isEventFile) under dir.
	 * A null or unreadable folder gives an empty list.
	 */
	private static ArrayList collectHwoFiles(File dir) {
		ArrayList fileList = new ArrayList();
		if (dir == null)
			return fileList;
		File[] files = dir.listFiles();
		if (files == null)
			return fileList;
		int len = files.length;
		if (len <= 0)
			return fileList;
		for (int i = 0; i < len; ++i) {
			if (files[i].isDirectory()) {
				fileList.addAll(collectHwoFiles(files[i]));
				continue;
			}
			if (!isEventFile(files[i].getName()))
				continue;
			fileList.add(files[i].getPath());
		}
		return fileList;
	}
	
	/**
	 * Drops today's alarm list and schedules the RepeatingAlarm broadcast 10 ms from now. When the
	 * paths are unset, it first runs initPaths without an activity or resources.
	 */
	public static void rescheduleAlarm(Context ctx) {
		if (alarmsFile == null)
			initPaths(null, null);
		(new File(alarmsFile)).delete();
		Calendar alarmTime = Calendar.getInstance();
		alarmTime.setTimeInMillis(10L + System.currentTimeMillis());
		scheduleAlarm(ctx, alarmTime.getTimeInMillis());
	}

	/**
	 * Moves the shortcut record of oldPath to newPath: deletes the old record, then renames the
	 * first listed shortcut with that path and writes its new record.
	 */
	private static void applyShortcutRename(Context context, String oldPath, String newPath) {

		if (!shortcutExists(oldPath))
			return;
		
		File fileOld = new File(shortcutPathFor(oldPath));
		fileOld.delete();
		
		if (shortcuts != null) {
			int count = shortcuts.size();
			for (int k = 0; k < count; k++)
				if (isSameText(oldPath, shortcuts.get(k).path)) {
					ImageItem item = shortcuts.get(k);
					item.path = newPath;
					// For list items isWebPage follows isUrl, which makes loadShortcutBitmap use
					// thumbnailPath. When the old path is not in the list, its record is deleted
					// and not recreated.
					item.isWebPage = isUrl(newPath);
					item.thumbnailPath = (bookmarkIconsDir + "/" + sanitizeFileName(newPath) + ".jpg");
					saveShortcut(context, item, false);
					break;
				}
		}

	}
	
	/**
	 * Writes "mode,first,second,third,extra" with each option as 0 or 1, for example "2,1,0,0,5".
	 * I/O errors are ignored.
	 */
	public static void writeDisplayInfo(String dir, int displayMode, boolean firstOption, boolean secondOption, boolean thirdOption, int extra)
	{
	try
	{
		File infoFile = new File(dir + "/display.info");
		if(infoFile.exists())
				infoFile.delete();
				
			FileOutputStream fileStream = new FileOutputStream(infoFile);
			OutputStreamWriter writer = new OutputStreamWriter(fileStream);
			
			writer.write("" + displayMode + "," + (firstOption ? 1 : 0) + "," + (secondOption ? 1 : 0) + "," + (thirdOption ? 1 : 0) + "," + extra);

			writer.close();
			fileStream.close();
	}catch(IOException ioException){
	}
	}
	
	/**
	 * True only for paths strictly inside agendaDir; agendaDir itself gives false.
	 */
	public static boolean isAgendaPath(String path) {
		return ((path.length() > GaldatraStorage.agendaDir.length()) && (isSameText(path.substring(0, GaldatraStorage.agendaDir.length()), GaldatraStorage.agendaDir)));
	}

	/**
	 * Copies the file in 1 KB chunks, replacing any existing target. Returns false when the source
	 * is missing or when reading or writing fails.
	 */
	public static boolean copyFile(String from, String to) {
		try {
			File source = new File(from);
			if (source.exists()) {
				File target = new File(to);
				if (target.exists())
					target.delete();
				try (InputStream inputStream = new FileInputStream(source);
						OutputStream outputStream = new FileOutputStream(target)) {
					byte[] buffer = new byte[1024];
					while (true) {
						int bytesRead = inputStream.read(buffer);
						if (bytesRead <= 0)
							break;
						outputStream.write(buffer, 0, bytesRead);
					}
				}
				return true;
			}
		}
		catch (FileNotFoundException fileNotFoundException) {
		}
		catch (IOException ioException) {
		}
		return false;
	}
	
	/**
	 * Returns null when the file cannot be opened or read.
	 */
	private static String readFileText(File file) {
		String str = null;
		try {
			FileInputStream fileStream = new FileInputStream(file);
			InputStreamReader reader = new InputStreamReader(fileStream);
			char[] buffer = new char[(int)file.length()];
			// The buffer is sized in bytes; only the characters read are kept.
			str = new String(buffer, 0, Math.max(reader.read(buffer), 0));
			reader.close();
			fileStream.close();
		} catch (IOException e) {
			str = null;
		}
		return str;
	}
}
