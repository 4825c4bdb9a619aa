package com.galdatra.main;

import android.app.AlertDialog;
import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.RectF;
import android.content.pm.PackageManager;
import android.app.Activity;
import android.database.MatrixCursor;
import android.os.Environment;
import android.content.Intent;
import android.net.Uri;
import java.io.File;
import java.io.FileOutputStream;
import java.util.Date;
import android.content.SharedPreferences;
import android.content.Context;
import android.location.LocationManager;
import android.location.LocationRequest;
import android.view.WindowManager;
import android.widget.EditText;
import java.util.List;
import android.view.View;
import android.view.ViewGroup;
import java.time.Duration;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SettingsTest extends AppHost {

	/** J6: dialog 27 (from menu 9): the pen colour through the colour wheel, the pen width through the width dial. */
	@Test
	public void penColourAndWidthArePickedOnTheWheels() {
		Galdatra app = startApp();
		openSettings(app, 2);
		itemOf(27, R.string.pen_color);
		View wheel = contentOf(ShadowDialog.getLatestDialog());
		float w = wheel.getWidth(), h = wheel.getHeight();
		// the hue ring a quarter turn round (three quarters from green to cyan), then the preview disc
		touch(wheel, w / 2, h / 4 + 0.7f * h / 4);
		touch(wheel, w / 2, h / 4);
		int colour = app.penPaint.getColor();
		assertEquals(colour, app.penColor);
		assertEquals(0, Color.red(colour));
		assertEquals(255, Color.green(colour));
		assertTrue(Color.blue(colour) > 180 && Color.blue(colour) < 200);

		openSettings(app, 2);
		itemOf(27, R.string.pen_width);
		View dial = contentOf(ShadowDialog.getLatestDialog());
		float c = dial.getWidth() / 2f, max = app.screenSize / 16f;
		// straight down from the knob is half a turn: half the widest pen; a tap on the knob keeps it
		touch(dial, c, 1.8f * c);
		touch(dial, c, c);
		assertEquals(max / 2, app.penPaint.getStrokeWidth(), 0.5f);
		assertEquals(app.penPaint.getStrokeWidth() / app.screenSize, app.penScale, 1e-6f);

		// the cursor width likewise, and both are back after a restart
		openSettings(app, 2);
		itemOf(27, R.string.cursor_width);
		dial = contentOf(ShadowDialog.getLatestDialog());
		touch(dial, c, 1.8f * c);
		touch(dial, c, c);
		float pen = app.penPaint.getStrokeWidth(), cursor = app.borderPaint.getStrokeWidth();
		destroyAll();
		app = startApp();
		assertEquals(pen, app.penPaint.getStrokeWidth(), 0.5f);
		assertEquals(cursor, app.borderPaint.getStrokeWidth(), 0.5f);
	}

	/** J6 on a landscape screen: the picker opened for a selected range (mode 1) takes a tap on its accent button, drawn at the middle of the bottom edge. */
	@Test
	@Config(qualifiers = "land")
	public void inLandscapeTheAccentButtonOfTheRangesColourPickerIsTapped() {
		Galdatra app = startApp();
		key(app, 0);
		for (int x = 40; x < 200; x += 60)
			touch(Galdatra.documentView, x, 100, x + 10, 130, x + 20, 160, x + 30, 190);
		key(app, 5);
		Stroke first = app.currentFrame.strokes.get(0), second = app.currentFrame.strokes.get(1);
		touch(Galdatra.documentView, first.bounds.centerX(), first.bounds.centerY(), second.bounds.centerX(), second.bounds.centerY());
		key(app, 5);
		Dialog picker = ShadowDialog.getLatestDialog();
		assertTrue(picker instanceof ColorPickerDialog);
		View wheel = contentOf(picker);
		float w = wheel.getWidth(), h = wheel.getHeight();
		assertTrue(w > h);
		touch(wheel, w / 2, h - w / 24);
		assertFalse("the accent button picked", picker.isShowing());
		assertEquals(app.currentFrame.textColor, second.color);
		assertEquals(-1, Galdatra.documentView.rangeStart);
	}

	/** J7: dialog 996: time format (11) and toolbar width (19) are kept in "fngpaintprefs" and back after a restart. */
	@Test
	public void appSettingsAreBackAfterARestart() {
		ActivityController<Galdatra> first = start(Galdatra.class, new Intent());
		Galdatra app = first.get();
		assertFalse(GaldatraStorage.use24Hour);
		openSettings(app, 3);
		itemOf(996, R.string.time_format);
		itemOf(11, R.string.time_mil);
		openSettings(app, 3);
		itemOf(996, R.string.toolbar_width);
		itemOf(19, R.string.thinnest);
		assertEquals("the desktop centred again", -app.halfDrawingWidth, app.desktopOffsetX, 0f);
		assertEquals(app.halfDrawingHeight, app.desktopOffsetY, 0f);
		int height = Galdatra.documentView.getHeight();
		assertEquals(height / 14, app.toolbarSize);
		app.finish();
		first.pause().stop().destroy();
		SharedPreferences prefs = app.getSharedPreferences("fngpaintprefs", 0);
		assertTrue(prefs.getBoolean("timeFormat23", false));
		// a new process starts with the class's initial toolbar width
		GaldatraStorage.toolBarSizeRatio = 9;

		app = startApp();
		assertTrue(GaldatraStorage.use24Hour);
		assertEquals(height / 14, app.toolbarSize);
		openSettings(app, 3);
		itemOf(996, R.string.time_format);
		assertEquals(0, ShadowAlertDialog.getLatestAlertDialog().getListView().getCheckedItemPosition());
		// the toolbar width is a static the next tests share: back to the regular one
		openSettings(app, 3);
		itemOf(996, R.string.toolbar_width);
		itemOf(19, R.string.regular);
		assertEquals(9, GaldatraStorage.toolBarSizeRatio);
	}

	/**
	 * J7: the other settings of dialog 996: location source (21) and refresh (20), default e-mail subject (25),
	 * date format (15), distance units (12), rebuild folders, the notification list, and the Android bar, whose
	 * change restarts the activity; the restarted one shows them again from "fngpaintprefs".
	 */
	@Test
	public void theOtherAppSettingsAreKeptAcrossTheAndroidBarsRestart() throws Exception {
		ActivityController<Galdatra> controller = start(Galdatra.class, new Intent());
		Galdatra app = controller.get();
		LocationManager location = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
		write(new File(GaldatraStorage.notifyDir, "10@00 - 02.01 2020.txt"), GaldatraStorage.dataDirA + "/note");
		File folderC = new File(GaldatraStorage.dataDir, "_C");
		assertTrue(folderC.delete());

		openSettings(app, 3);
		itemOf(996, R.string.gps_source);
		itemOf(21, R.string.network);
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
		assertFalse(GaldatraStorage.gpsProviderEnabled);
		assertTrue(shadowOf(location).getLocationRequests(LocationManager.NETWORK_PROVIDER).isEmpty());
		openSettings(app, 3);
		itemOf(996, R.string.gps_refresh);
		itemOf(20, R.string.fastest);
		List<LocationRequest> requests = shadowOf(location).getLocationRequests(LocationManager.GPS_PROVIDER);
		assertEquals(0, requests.get(requests.size() - 1).getIntervalMillis());

		openSettings(app, 3);
		itemOf(996, R.string.def_email_subject);
		AlertDialog subject = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) subject.findViewById(R.id.username_edit)).setText(" Our picture ");
		subject.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
		openSettings(app, 3);
		itemOf(996, R.string.date_format);
		itemOf(15, R.string.format_mm_dd);
		openSettings(app, 3);
		itemOf(996, R.string.distance_format);
		itemOf(12, R.string.distance_metric);
		openSettings(app, 3);
		itemOf(996, R.string.rebuild_folders);
		assertTrue(folderC.isDirectory());
		openSettings(app, 3);
		itemOf(996, R.string.show_notif);
		assertEquals(MyNotificationDisplay.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());

		assertTrue(GaldatraStorage.hideNotificationBar);
		openSettings(app, 3);
		itemOf(996, R.string.show_androidbar);
		Galdatra before = app;
		app = controller.get();
		assertNotSame(before, app);
		assertSame(app, Galdatra.documentView.getContext());
		SharedPreferences prefs = app.getSharedPreferences("fngpaintprefs", 0);
		assertFalse(prefs.getBoolean("sourceGPSnet", true));
		assertEquals("Our picture", prefs.getString("defaultEmailSubject", ""));
		assertEquals(1, prefs.getInt("dateFormat", 0));
		assertTrue(prefs.getBoolean("lengthFormatMetric", false));
		assertFalse(prefs.getBoolean("nonotifbar", true));
		assertEquals(0, app.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN);
		assertFalse(GaldatraStorage.gpsProviderEnabled);
		assertEquals("Our picture", GaldatraStorage.defaultEmailSubject);
		assertEquals(1, GaldatraStorage.dateFormatIndex);
		assertTrue(GaldatraStorage.useMetric);
		openSettings(app, 3);
		itemOf(996, R.string.hide_androidbar);
	}

	/** J5: the background picture from the gallery (request 0), folder _B not made yet, then removed through dialogs 997 and 8. */
	@Test
	public void aGalleryPictureBecomesTheBackgroundAndIsRemoved() throws Exception {
		Galdatra app = startApp();
		assertTrue(new File(GaldatraStorage.dataDirB).delete());
		pasteGalleryPicture(app);
		assertEquals(Color.MAGENTA, draw(Galdatra.documentView).getPixel(100, 100) | 0x010001);
		assertEquals(GaldatraStorage.filesDir + "clipboard.jpg", app.backPath);

		openSettings(app, 1);
		itemOf(997, R.string.background_pix);
		itemOf(8, R.string.remove);
		draw(Galdatra.documentView);
		assertEquals("", app.backPath);
		assertNotEquals(Color.MAGENTA, draw(Galdatra.documentView).getPixel(100, 100) | 0x010001);
	}

	/**
	 * J5: on a named document, dialog 8's first item is "remove and save" (pending action 29): the background
	 * picture goes and the document is saved at once, so its saved background file goes too.
	 */
	@Test
	public void removeAndSaveDropsTheSavedBackgroundOfANamedDocument() throws Exception {
		Galdatra app = startApp();
		pasteGalleryPicture(app);
		save(app);
		File back = new File(app.filePath + "_back.jpg");
		assertTrue(back.exists());

		openSettings(app, 1);
		itemOf(997, R.string.background_pix);
		itemOf(8, R.string.removeandsave);
		draw(Galdatra.documentView);
		assertEquals("", app.backPath);
		assertFalse(back.exists());
		assertTrue(new File(app.filePath + ".hwo").exists());
	}

	/** J5: a named document without picture gets one from the gallery and is saved as another name (997): the new name has it. */
	@Test
	public void saveAsKeepsTheNewlyChosenBackgroundPicture() throws Exception {
		Galdatra app = startApp();
		writeASpace(app);
		tapToolbar(app, 3);
		draw(Galdatra.documentView);
		named(app, GaldatraStorage.dataDirA + "/plain");
		assertFalse(new File(app.filePath + "_back.jpg").exists());
		pasteGalleryPicture(app);
		openSettings(app, 1);
		itemOf(997, R.string.saveas);
		draw(Galdatra.documentView);
		String renamed = GaldatraStorage.dataDirA + "/renamed";
		named(app, renamed);
		assertEquals(renamed, app.filePath);
		assertEquals(Color.MAGENTA, BitmapFactory.decodeFile(renamed + "_back.jpg").getPixel(100, 100) | 0x010001);
	}

	/** The browser the app started answers with this document path. */
	private static void named(Galdatra app, String path) {
		shadowOf(app).receiveResult(shadowOf(app).getNextStartedActivity(), Activity.RESULT_OK, new Intent().putExtra("res", path));
		idle();
	}

	/** J5: dialog 8's "rotate +90" turns the background picture once: a stroke held later in writing mode turns it no more. */
	@Test
	public void aBackgroundPictureIsRotatedOnce() throws Exception {
		Galdatra app = startApp();
		pasteGalleryPicture(app);
		openSettings(app, 1);
		itemOf(997, R.string.background_pix);
		itemOf(8, R.string.rotate);
		draw(Galdatra.documentView);
		assertEquals(300, BitmapFactory.decodeFile(app.backPath).getWidth());
		// the pen key (desktop page 0), then a stroke whose finger stays down 600 ms before it is lifted
		for (int i = 0; i < 3 && app.currentToolbarPage[2] != 0; i++)
			swipeToolbar(app);
		tapToolbar(app, 0);
		draw(Galdatra.documentView);
		long down = SystemClock.uptimeMillis();
		Galdatra.documentView.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, 100, 100, 0));
		Galdatra.documentView.dispatchTouchEvent(MotionEvent.obtain(down, down + 10, MotionEvent.ACTION_MOVE, 100, 160, 0));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
		Galdatra.documentView.dispatchTouchEvent(MotionEvent.obtain(down, down + 620, MotionEvent.ACTION_UP, 100, 160, 0));
		idle();
		assertEquals(300, BitmapFactory.decodeFile(app.backPath).getWidth());
	}

	/** J5: in vertical right-to-left writing a picture wider than the page shows its right end, where the columns start. */
	@Test
	public void aWideBackgroundInVerticalRightToLeftWritingShowsItsRightEnd() throws Exception {
		Galdatra app = startApp();
		openSettings(app, 1);
		itemOf(997, R.string.direction);
		itemOf(5, R.string.ver_r2l);
		for (int i = 0; i < 3 && app.currentToolbarPage[2] != 0; i++)
			swipeToolbar(app);
		int[] halves = new int[1200 * 400];
		for (int i = 0; i < halves.length; i++)
			halves[i] = i % 1200 < 600 ? Color.RED : Color.BLUE;
		pasteGalleryPicture(app, Bitmap.createBitmap(halves, 1200, 400, Bitmap.Config.ARGB_8888));
		Bitmap shown = draw(Galdatra.documentView);
		assertEquals(255, Color.blue(shown.getPixel(20, 100)), 40);
		assertEquals(255, Color.blue(shown.getPixel(app.drawingWidth - 20, 100)), 40);
	}

	/** J5: direction (5), width (7) and height (16) "set as default" in dialog 997 are what New gives, also after a restart. */
	@Test
	public void newGivesTheSettingsSetAsDefaultAfterARestart() {
		ActivityController<Galdatra> first = start(Galdatra.class, new Intent());
		Galdatra app = first.get();
		openSettings(app, 1);
		itemOf(997, R.string.width);
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(3);
		idle();
		setHeight(app, R.string.output_size_screen_size);
		openSettings(app, 1);
		itemOf(997, R.string.direction);
		itemOf(5, R.string.ver_r2l);
		openSettings(app, 1);
		itemOf(997, R.string.set_settings_as_def_doc);
		app.finish();
		first.pause().stop().destroy();

		app = startApp();
		for (int i = 0; i < 3 && app.currentToolbarPage[2] != 0; i++)
			swipeToolbar(app);
		key(app, 1);
		assertFalse(app.horizontal);
		assertFalse(app.reversed);
		assertEquals(3, app.zoomChoice);
		assertTrue(app.screenSizeOutput);
	}

	/** J5: a one-line document is saved as high as its line, and with height "screen size" (16) as the drawing area. */
	@Test
	public void screenSizeHeightSavesAtLeastTheDrawingAreasHeight() {
		Galdatra app = startApp();
		key(app, 0);
		touch(Galdatra.documentView, 100, 100, 110, 130, 120, 160, 130, 190);
		key(app, 0);
		save(app);
		String jpg = app.filePath + ".jpg";
		float area = app.drawingHeight * app.getZoomFactor();
		assertTrue(BitmapFactory.decodeFile(jpg).getHeight() < area / 2);
		setHeight(app, R.string.output_size_screen_size);
		save(app);
		assertTrue(BitmapFactory.decodeFile(jpg).getHeight() >= area);
	}

	/** J5: with a gallery picture, a setting changed (16) and a save: the picture stays in the .jpg and on the screen. */
	@Test
	public void theBackgroundPictureStaysThroughSettingChangesAndSaves() throws Exception {
		Galdatra app = startApp();
		pasteGalleryPicture(app);
		setHeight(app, R.string.output_size_screen_size);
		save(app);
		assertEquals(Color.MAGENTA, BitmapFactory.decodeFile(app.filePath + ".jpg").getPixel(100, 100) | 0x010001);
		setHeight(app, R.string.output_size_text_size);
		assertEquals(Color.MAGENTA, draw(Galdatra.documentView).getPixel(100, 100) | 0x010001);
	}

	/** J5: a document saved with its picture and left in writing mode: after a restart the picture shows, and stays through two changes. */
	@Test
	public void theRestoredDocumentsPictureShowsAfterARestart() throws Exception {
		savePictureAndQuitAfterKey(0);
		Galdatra app = startApp();
		assertEquals(0, app.viewMode);
		assertEquals(Color.MAGENTA, draw(Galdatra.documentView).getPixel(100, 100) | 0x010001);
		key(app, 0);
		setHeight(app, R.string.output_size_screen_size);
		setHeight(app, R.string.output_size_text_size);
		assertEquals(Color.MAGENTA, draw(Galdatra.documentView).getPixel(100, 100) | 0x010001);
	}

	/** J5: a document with a picture opened from the browser (request 1) keeps it through two setting changes. */
	@Test
	public void anOpenedDocumentsPictureStaysThroughSettingChanges() throws Exception {
		String path = savePictureAndQuitAfterKey(1);
		Galdatra app = startApp();
		key(app, 2);
		shadowOf(app).receiveResult(shadowOf(app).getNextStartedActivity(), Activity.RESULT_OK, new Intent().putExtra("res", path));
		idle();
		assertEquals(path, app.filePath);
		setHeight(app, R.string.output_size_screen_size);
		setHeight(app, R.string.output_size_text_size);
		assertEquals(Color.MAGENTA, draw(Galdatra.documentView).getPixel(100, 100) | 0x010001);
	}

	/** A first run: the gallery picture as background, saved, then a desktop key (0 pen, 1 New) and the end; the file's path. */
	private String savePictureAndQuitAfterKey(int slot) throws Exception {
		ActivityController<Galdatra> first = start(Galdatra.class, new Intent());
		pasteGalleryPicture(first.get());
		save(first.get());
		String path = first.get().filePath;
		key(first.get(), slot);
		first.pause().stop().destroy();
		return path;
	}

	private static void setHeight(Galdatra app, int label) {
		openSettings(app, 1);
		itemOf(997, R.string.height);
		itemOf(16, label);
	}

	/** The save key (desktop page 0, slot 3); for an unnamed document the browser answers with folder _B. */
	private static void save(Galdatra app) {
		for (int i = 0; i < 3 && app.currentToolbarPage[2] != 0; i++)
			swipeToolbar(app);
		tapToolbar(app, 3);
		draw(Galdatra.documentView);
		Intent browse = shadowOf(app).getNextStartedActivity();
		if (browse != null)
			shadowOf(app).receiveResult(browse, Activity.RESULT_OK, new Intent().putExtra("res", GaldatraStorage.dataDirB));
		idle();
	}

	/** The gallery key (desktop page 1, slot 1) and the gallery's answer: a magenta picture becomes the background. */
	private void pasteGalleryPicture(Galdatra app) throws Exception {
		Bitmap magenta = Bitmap.createBitmap(200, 300, Bitmap.Config.ARGB_8888);
		magenta.eraseColor(Color.MAGENTA);
		pasteGalleryPicture(app, magenta);
	}

	/** J5: the gallery's answer to a main screen recreated while the gallery ran comes before its layout: the picture shows after it. */
	@Test
	public void aGalleryPictureKeptWhileTheMainScreenWasRecreatedShowsAfterItsLayout() throws Exception {
		start(Galdatra.class, new Intent()).pause().stop().destroy();
		Bitmap magenta = Bitmap.createBitmap(200, 300, Bitmap.Config.ARGB_8888);
		magenta.eraseColor(Color.MAGENTA);
		inGallery(magenta);
		Galdatra app = recreatedWithResult(0, new Intent().setData(Uri.parse("content://gallery/images/1")));
		assertEquals(GaldatraStorage.filesDir + "clipboard.jpg", app.backPath);
		assertEquals(Color.MAGENTA, draw(Galdatra.documentView).getPixel(100, 100) | 0x010001);
	}

	/** The gallery key (desktop page 1, slot 1) and the gallery's answer: the picture becomes the background. */
	private void pasteGalleryPicture(Galdatra app, Bitmap bitmap) throws Exception {
		inGallery(bitmap);
		swipeToolbar(app);
		tapToolbar(app, 1);
		draw(Galdatra.documentView);
		Intent pick = shadowOf(app).getNextStartedActivity();
		assertEquals(Intent.ACTION_PICK, pick.getAction());
		shadowOf(app).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://gallery/images/1")));
		idle();
	}

	/**
	 * J8: a document saved into a folder whose flags.info asks for e-mail (first flag 2) is sent by
	 * e-mail to the folder's contact.info addresses with its picture. The save goes through menu 4, the
	 * browser's answer "+agenda" and the date picker's answer, as those activities return them.
	 */
	@Test
	public void aSaveIntoAnEmailFolderSendsThePictureToItsAddresses() throws Exception {
		Galdatra app = startApp();
		Date when = new Date();
		File folder = new File(GaldatraStorage.yearMonthDayDir(when));
		assertTrue(folder.mkdirs());
		write(new File(folder, "flags.info"), "20000");
		// its last note without a text line: an odd number of lines
		write(new File(folder, "contact.info"), "@home\nann@example.com\n@work\nbob@example.com\n-note\nHello\n-later\n");

		for (int slot : new int[] { 0, 2, 0, 1 }) { // pen, a space, back to the desktop, New: save it first
			tapToolbar(app, slot);
			draw(Galdatra.documentView);
		}
		pickIcon(0);
		draw(Galdatra.documentView);
		// the browser answers with the agenda folder, "Galdatra/+agenda"
		Intent browse = shadowOf(app).getNextStartedActivity();
		assertEquals(Grid2.class.getName(), browse.getComponent().getClassName());
		shadowOf(app).receiveResult(browse, Activity.RESULT_OK, new Intent().putExtra("res", GaldatraStorage.parentDir(GaldatraStorage.agendaDir)));
		idle();
		Intent pick = shadowOf(app).getNextStartedActivity();
		assertEquals(DateTimePickerActivity.class.getName(), pick.getComponent().getClassName());
		shadowOf(app).receiveResult(pick, Activity.RESULT_OK, new Intent().putExtra("seldatemsec", when.getTime())
				.putExtra("nummindur", 30).putExtra("repeattype", 0).putExtra("destination", 0).putExtra("alarmminutes", -1));
		idle();

		assertTrue(app.filePath.startsWith(folder.getPath()));
		File picture = new File(app.filePath + ".jpg");
		assertTrue(picture.exists());
		Intent chooser = shadowOf(app).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		assertArrayEquals(new String[] { "ann@example.com", "bob@example.com" }, send.getStringArrayExtra(Intent.EXTRA_EMAIL));
		assertEquals(Uri.fromFile(picture), send.getParcelableExtra(Intent.EXTRA_STREAM));
		assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).startsWith("Hello"));
	}

	/**
	 * J8: a tap on the desktop shortcut of a folder whose contact.info holds numbers and addresses opens the
	 * contact menu (menu 2): call the first number, SMS to all numbers, e-mail to all addresses, or the folder
	 * in the browser. The desktop's dial pad and e-mail shortcuts start PhoneMail on its keypad or its address
	 * entry (pending actions 19 and 20).
	 */
	@Test
	public void aContactFolderShortcutCallsTextsMailsAndOpensTheFolder() throws Exception {
		// a phone: a new process asks the package manager for telephony
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature(PackageManager.FEATURE_TELEPHONY, true);
		GaldatraStorage.showPhoneShortcut = null;
		File root = new File(Environment.getExternalStorageDirectory(), "Galdatra");
		File ann = new File(root, "+data/_A/Ann");
		assertTrue(ann.mkdirs());
		write(new File(ann, "contact.info"), "#mobile\n+15550001\n#work\n+15550002\n@home\nann@example.com\n@work\nann@example.org\n");
		// the record of the shortcut the browser's shortcut key made for the folder
		assertTrue(new File(root, "+shortcut").mkdirs());
		write(new File(root, "+shortcut/@+data@_A@Ann"), "/+data/_A/Ann,0,0,1");
		Galdatra app = startApp();
		draw(Galdatra.documentView);

		Intent call = contactMenuItem(app, ann.getPath(), 0);
		assertEquals(Intent.ACTION_CALL, call.getAction());
		assertEquals("tel:+15550001", call.getDataString());
		Intent sms = contactMenuItem(app, ann.getPath(), 1);
		assertEquals(Intent.ACTION_VIEW, sms.getAction());
		assertEquals("sms", sms.getData().getScheme());
		assertEquals("+15550001,+15550002", sms.getData().getSchemeSpecificPart());
		Intent chooser = contactMenuItem(app, ann.getPath(), 2);
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, mail.getAction());
		assertArrayEquals(new String[] { "ann@example.com", "ann@example.org" }, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));
		Intent browse = contactMenuItem(app, ann.getPath(), 3);
		assertEquals(Grid2.class.getName(), browse.getComponent().getClassName());
		assertEquals(ann.getPath(), browse.getStringExtra("showbrowseStartFolder"));

		Intent keypad = tapShortcut(app, GaldatraStorage.shortcutDir + "/d");
		assertEquals(PhoneMail.class.getName(), keypad.getComponent().getClassName());
		assertEquals(0, keypad.getIntExtra("openphonemail", -1));
		Intent address = tapShortcut(app, GaldatraStorage.shortcutDir + "/e");
		assertEquals(1, address.getIntExtra("openphonemail", -1));
		GaldatraStorage.showPhoneShortcut = null;
	}

	/** Taps the folder's shortcut a quarter in from its corner (clear of the built-in ones), then an item of menu 2. */
	private static Intent contactMenuItem(Galdatra app, String folder, int item) {
		RectF shown = onScreen(app, folder);
		touch(Galdatra.documentView, shown.left + shown.width() / 4, shown.top + shown.height() / 4);
		assertEquals(2, IconOptionsDialog.optionType);
		pickIcon(item);
		draw(Galdatra.documentView);
		Intent started = shadowOf(app).getNextStartedActivity();
		assertNotNull("menu 2 item " + item, started);
		return started;
	}

	private static Intent tapShortcut(Galdatra app, String path) {
		RectF shown = onScreen(app, path);
		touch(Galdatra.documentView, shown.centerX(), shown.centerY());
		draw(Galdatra.documentView);
		return shadowOf(app).getNextStartedActivity();
	}

	/** Where the desktop, drawn as the user sees it, shows a shortcut: its bounds moved by the desktop offset. */
	private static RectF onScreen(Galdatra app, String path) {
		draw(Galdatra.documentView);
		for (ImageItem item : GaldatraStorage.shortcuts)
			if (item.path.equals(path)) {
				RectF r = new RectF(item.bounds);
				r.offset(-app.desktopOffsetX, app.drawingHeight - app.desktopOffsetY);
				return r;
			}
		throw new AssertionError("no shortcut " + path);
	}

	/**
	 * J8: the save key saves a new document through the browser into a folder whose flags.info asks for MMS
	 * (first flag 1), and, after a restart, the named document in place: each save sends the picture by MMS
	 * to the folder's numbers.
	 */
	@Test
	public void eachSaveIntoAnMmsFolderSendsThePicture() throws Exception {
		ActivityController<Galdatra> first = start(Galdatra.class, new Intent());
		Galdatra app = first.get();
		File bob = new File(GaldatraStorage.dataDirA, "Bob");
		assertTrue(bob.mkdirs());
		write(new File(bob, "flags.info"), "10000");
		write(new File(bob, "contact.info"), "#mobile\n+15550003\n#work\n+15550004\n-note\nHi\n");

		writeASpace(app);
		tapToolbar(app, 3);
		draw(Galdatra.documentView);
		Intent browse = shadowOf(app).getNextStartedActivity();
		assertEquals(Grid2.class.getName(), browse.getComponent().getClassName());
		shadowOf(app).receiveResult(browse, Activity.RESULT_OK, new Intent().putExtra("res", bob.getPath()));
		idle();
		String saved = app.filePath;
		assertTrue(saved.startsWith(bob.getPath() + "/"));
		assertMms(shadowOf(app).getNextStartedActivity(), saved);
		app.finish();
		first.pause().stop().destroy();

		app = startApp();
		assertEquals(saved, app.filePath);
		writeASpace(app);
		tapToolbar(app, 3);
		draw(Galdatra.documentView);
		assertEquals(saved, app.filePath);
		assertEquals(2, app.currentFrame.strokes.size());
		assertMms(shadowOf(app).getNextStartedActivity(), saved);
	}

	private static void assertMms(Intent mms, String document) {
		assertNotNull(mms);
		assertEquals(Intent.ACTION_SEND, mms.getAction());
		assertEquals("com.android.mms", mms.getComponent().getPackageName());
		assertEquals("+15550003,+15550004", mms.getStringExtra("address"));
		assertEquals("Hi", mms.getStringExtra("sms_body"));
		assertEquals(Uri.fromFile(new File(document + ".jpg")), mms.getParcelableExtra(Intent.EXTRA_STREAM));
	}

	/** The pen key, the space key of the writing toolbar, then back to the desktop. */
	private static void writeASpace(Galdatra app) {
		tapToolbar(app, 0);
		draw(Galdatra.documentView);
		tapToolbar(app, 2);
		tapToolbar(app, 0);
		draw(Galdatra.documentView);
	}

	private static void write(File file, String text) throws Exception {
		try (FileOutputStream out = new FileOutputStream(file)) {
			out.write(text.getBytes("UTF-8"));
		}
	}

	/** Menu 9 from the toolbar's second page, slot 4, then one of its icons (0 frame, 1 document, 2 input, 3 app). */
	private static void openSettings(Galdatra app, int icon) {
		if (app.currentToolbarPage[app.viewMode] == 0)
			swipeToolbar(app);
		tapToolbar(app, 4);
		pickIcon(icon);
	}

	/** Clicks the item with this label in the list dialog just opened (dialog id, named in the failure). */
	private static void itemOf(int id, int label) {
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(dialog.isShowing());
		CharSequence[] items = shadowOf(dialog).getItems();
		String text = dialog.getContext().getString(label);
		for (int i = 0; i < items.length; i++)
			if (items[i].toString().startsWith(text)) {
				shadowOf(dialog).clickOnItem(i);
				idle();
				return;
			}
		fail("no item " + text + " in dialog " + id + ": " + shadowOf(dialog).getTitle() + " " + java.util.Arrays.toString(items));
	}

	/** The dialog's own view, drawn once as the screen would (the wheels size their rings in onDraw). */
	private static View contentOf(Dialog dialog) {
		assertTrue(dialog.isShowing());
		draw(dialog.getWindow().getDecorView());
		return ((ViewGroup) dialog.findViewById(android.R.id.content)).getChildAt(0);
	}

	private static void tapToolbar(Galdatra app, int slot) {
		DocumentView view = Galdatra.documentView;
		touch(view, (slot + 0.5f) * view.getWidth() / 6f, app.drawingHeight + app.toolbarSize / 2f);
	}

	private static void swipeToolbar(Galdatra app) {
		DocumentView view = Galdatra.documentView;
		float y = app.drawingHeight + app.toolbarSize / 2f, w = view.getWidth();
		touch(view, 0.9f * w, y, 0.6f * w, y, 0.3f * w, y, 0.1f * w, y);
	}

	/** Taps an icon of the open option bar (menus 2, 6, 9, 10, 17 ...); the choice comes 10 ms after it is drawn. */
	private static void pickIcon(int index) {
		OptionBarView bar = IconOptionsDialog.barView;
		float along = (index + 0.5f) / IconOptionsDialog.optionCount;
		if (IconOptionsDialog.rotated)
			touch(bar, bar.getWidth() / 2f, along * bar.getHeight());
		else
			touch(bar, along * bar.getWidth(), bar.getHeight() / 2f);
		draw(bar);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
	}

}
