/*
 * Robolectric tests, drawn with native graphics, of the Grid2 browser as the main screen starts
 * it. Documents are saved through Galdatra.documentView into GaldatraStorage folders. The browser
 * is started with the intent the main screen asked for and driven by taps at item rectangles,
 * breadcrumb cells and toolbar slots. Its answer is handed back to the main screen. Positions are
 * computed from Grid2's public fields, and itemRects are adjusted by scrollY, because they are in
 * content coordinates. After each gesture, frames() draws until the browser's pendingAction is
 * back to 0; the checks then read files, display info and the browser's fields.
 */
package com.galdatra.main;

import android.app.Activity;
import android.content.Intent;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.RectF;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** J17: the file browser Grid2, started from the main screen and driven by touch. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class BrowserTest extends AppHost {

	@Test
	public void openReturnsTheChosenDocumentToTheMainScreenWhichLoadsIt() {
		Galdatra app = startApp();
		// The test saves a document with one added frame, then resets the view to one frame, so
		// two frames after loading shows that the file was loaded.
		String doc = GaldatraStorage.dataDirA + "/2020-01-02--03-04-05_2";
		app.frames.add(new ElementStyle());
		Galdatra.documentView.saveDocument(doc);
		Galdatra.documentView.resetDocument();
		assertEquals(1, app.frames.size());

		ShadowActivity.IntentForResult request = pressMainKey(app, 2);
		// Open uses request code 1 and save uses code 2; the main screen tells its answers apart
		// by these codes.
		assertEquals(1, request.requestCode);
		Grid2 grid = start(Grid2.class, request.intent).get();
		// The first tap selects _A and the second opens it; the document is then selected and slot
		// 0 confirms it.
		openItem(grid, "_A");
		assertEquals(GaldatraStorage.dataDirA, grid.currentFolder);
		tapItem(grid, "2020-01-02--03-04-05_2");
		tapSlot(grid, 0);
		assertTrue(grid.isFinishing());
		answer(app, request, grid);
		assertEquals(doc, app.filePath);
		assertEquals(2, app.frames.size());
	}

	@Test
	public void saveWritesTheDocumentIntoTheChosenFolder() {
		Galdatra app = startApp();
		// saveFirst makes New ask to save the current document; choosing save starts the browser
		// with request code 2.
		saveFirst(app);
		draw(Galdatra.documentView);
		idle();
		ShadowActivity.IntentForResult request = shadowOf(app).getNextStartedActivityForResult();
		assertEquals(2, request.requestCode);
		Grid2 grid = start(Grid2.class, request.intent).get();
		openItem(grid, "_B");
		tapSlot(grid, 0);
		assertTrue(grid.isFinishing());
		answer(app, request, grid);
		String[] saved = new File(GaldatraStorage.dataDir + "/_B").list();
		java.util.Arrays.sort(saved);
		assertEquals(2, saved.length);
		// The saved name follows the year-month-day--hour-minute-second pattern with one trailing
		// digit. Its .jpg sorts after the .hwo.
		assertTrue(saved[0], saved[0].matches("\\d{4}-\\d\\d-\\d\\d--\\d\\d-\\d\\d-\\d\\d_\\d\\.hwo"));
		assertEquals(saved[0].replace(".hwo", ".jpg"), saved[1]);
		// The document goes inside _B, not next to it under _B's name.
		assertFalse(new File(GaldatraStorage.dataDir + "/_B.hwo").exists());
	}

	@Test
	public void copyAndPasteThroughTheClipboardFolder() {
		Galdatra app = startApp();
		document(GaldatraStorage.dataDirA, "2020-01-02--03-04-05_2");
		Grid2 grid = browse(app);
		openItem(grid, "_A");
		tapItem(grid, "2020-01-02--03-04-05_2");
		// Slot 4 copies the selected document into the clipboard folder, and the source stays in
		// _A.
		tapSlot(grid, 4);
		assertTrue(new File(GaldatraStorage.clipboardDir, "2020-01-02--03-04-05_2.hwo").exists());
		// The test shortens the view by 40 pixels; the breadcrumbs must survive the new layout.
		Grid2.gridView.layout(0, 0, grid.screenWidth, grid.screenHeight - 40); // the window resized
		frames(grid);
		assertEquals("the breadcrumbs still show the folder and _A", 2, grid.previewCount);
		tapCrumb(grid, 0);
		assertEquals(GaldatraStorage.dataDir, grid.currentFolder);
		openItem(grid, "_B");
		// Slot 5 pastes the clipboard into the open folder.
		tapSlot(grid, 5);
		assertEquals(GaldatraStorage.dataDir + "/_B", grid.currentFolder);
		assertEquals(1, grid.itemCount);
		assertTrue(new File(GaldatraStorage.dataDir + "/_B/2020-01-02--03-04-05_2.hwo").exists());
		assertTrue(new File(GaldatraStorage.dataDirA + "/2020-01-02--03-04-05_2.hwo").exists());
	}

	@Test
	public void multiSelectDeleteAsksAndDeletesTheCheckedDocuments() {
		Galdatra app = startApp();
		String[] docs = threeDocumentsInA();
		Grid2 grid = browse(app);
		openItem(grid, "_A");
		// The second toolbar page comes by a swipe; there, slot 2 enters mode 2, where taps tick
		// items.
		swipeToolbar(grid);
		tapSlot(grid, 2);
		assertEquals(2, grid.mode);
		tapItem(grid, docs[0]);
		tapItem(grid, docs[2]);
		// Pressing slot 2 again with items ticked opens the options bar with type 3; option 0
		// deletes them.
		tapSlot(grid, 2);
		assertEquals(3, IconOptionsDialog.optionType);
		chooseOption(0);
		frames(grid);
		assertEquals(0, grid.mode);
		assertFalse(new File(GaldatraStorage.dataDirA, docs[0] + ".hwo").exists());
		assertTrue(new File(GaldatraStorage.dataDirA, docs[1] + ".hwo").exists());
		assertFalse(new File(GaldatraStorage.dataDirA, docs[2] + ".hwo").exists());
		assertEquals(1, grid.itemCount);
	}

	@Test
	public void dragReordersDocumentsAndMovesOneIntoAFolder() throws Exception {
		Galdatra app = startApp();
		String[] docs = threeDocumentsInA();
		assertTrue(new File(GaldatraStorage.dataDirA, "_F").mkdir());
		Grid2 grid = browse(app);
		openItem(grid, "_A");
		tapItem(grid, docs[2]);
		// Dropping an item on a document reorders the folder, and the order is stored in
		// folder.info.
		drag(grid, docs[2], docs[0]);
		String order = new String(java.nio.file.Files.readAllBytes(new File(GaldatraStorage.dataDirA, "folder.info").toPath()));
		assertTrue(order, order.indexOf(docs[2]) < order.indexOf(docs[0]));
		tapItem(grid, docs[1]);
		// Dropping on a folder moves the document into it; _A then shows two documents and _F.
		drag(grid, docs[1], "_F");
		assertTrue(new File(GaldatraStorage.dataDirA + "/_F", docs[1] + ".hwo").exists());
		assertFalse(new File(GaldatraStorage.dataDirA, docs[1] + ".hwo").exists());
		assertEquals(3, grid.itemCount);
	}

	@Test
	public void iconSizeChangePersistsInDisplayInfo() {
		Galdatra app = startApp();
		Grid2 grid = browse(app);
		int columns = grid.columnCount, size = grid.thumbSize;
		swipeToolbar(grid);
		tapSlot(grid, 0);
		// One more column means smaller thumbnails. Slot 1 twice then goes one column below the
		// start, and each change is saved in display info field 0.
		assertEquals(columns + 1, grid.columnCount);
		assertTrue(grid.thumbSize < size);
		assertEquals(columns + 1, GaldatraStorage.readDisplayInfo(GaldatraStorage.dataDir)[0]);
		tapSlot(grid, 1);
		tapSlot(grid, 1);
		assertEquals(columns - 1, GaldatraStorage.readDisplayInfo(GaldatraStorage.dataDir)[0]);
		grid.finish();
		// A new browser reads the column count back from display info.
		assertEquals(columns - 1, browse(app).columnCount);
	}

	@Test
	public void newFolderIsMadeByPhoneMailAndShownOnItsAnswer() throws Exception {
		Galdatra app = startApp();
		Grid2 grid = browse(app);
		openItem(grid, "_A");
		tapSlot(grid, 1);
		ShadowActivity.IntentForResult request = shadowOf(grid).getNextStartedActivityForResult();
		assertEquals(1, request.requestCode);
		// The "create" extra true means PhoneMail makes a new folder in the open one.
		assertTrue(request.intent.getBooleanExtra("create", false));
		PhoneMail mail = start(PhoneMail.class, request.intent).get();
		iconFromTheGalleryAndSave(mail);

		shadowOf(grid).receiveResult(request.intent, shadowOf(mail).getResultCode(), shadowOf(mail).getResultIntent());
		frames(grid);
		assertEquals(1, grid.itemCount);
		// The new folder is the only item, and its icon is a .jpg of the same name beside it.
		assertTrue(grid.itemIsFolder[0]);
		assertTrue(new File(GaldatraStorage.dataDirA, grid.itemNames[0]).isDirectory());
		assertTrue(new File(GaldatraStorage.dataDirA, grid.itemNames[0] + ".jpg").exists());
	}

	@Test
	public void folderSettingsStartPhoneMailOnTheSelectedFolderWhoseNewIconIsShown() throws Exception {
		Galdatra app = startApp();
		assertTrue(new File(GaldatraStorage.dataDirA, "Trips").mkdir());
		Grid2 grid = browse(app);
		openItem(grid, "_A");
		tapItem(grid, "Trips");
		tapSlot(grid, 2);
		ShadowActivity.IntentForResult request = shadowOf(grid).getNextStartedActivityForResult();
		assertEquals(1, request.requestCode);
		// With a folder selected, "create" is false, and "folder" gives the full path of the
		// folder to edit.
		assertFalse(request.intent.getBooleanExtra("create", true));
		assertEquals(GaldatraStorage.dataDirA + "/Trips", request.intent.getStringExtra("folder"));
		PhoneMail mail = start(PhoneMail.class, request.intent).get();
		iconFromTheGalleryAndSave(mail);

		shadowOf(grid).receiveResult(request.intent, shadowOf(mail).getResultCode(), shadowOf(mail).getResultIntent());
		frames(grid);
		assertTrue(new File(GaldatraStorage.dataDirA, "Trips.jpg").exists());
		Bitmap thumb = grid.thumbnails[0];
		int shown = thumb.getPixel(thumb.getWidth() / 2, thumb.getHeight() / 3);
		// The photo's colour is 0xff3366cc. Blue and red in the thumbnail are checked within 24 of
		// 0xcc and 0x33, to absorb JPEG loss and scaling.
		assertEquals(0xcc, shown & 0xff, 24);
		assertEquals(0x33, (shown >> 16) & 0xff, 24);
	}

	@Test
	public void aFolderDroppedOnAFolderMovesIntoItAndACutFolderIsPastedElsewhere() {
		Galdatra app = startApp();
		for (String folder : new String[] { "Trips", "Old", "New" })
			assertTrue(new File(GaldatraStorage.dataDirA, folder).mkdir());
		document(GaldatraStorage.dataDirA + "/Old", "2020-01-01--00-00-01_2");
		Grid2 grid = browse(app);
		openItem(grid, "_A");
		tapItem(grid, "Old");
		drag(grid, "Old", "Trips");
		// Dropping a folder on a folder asks first, with an options bar of type 8.
		assertEquals(8, IconOptionsDialog.optionType);
		chooseOption(0);
		frames(grid);
		assertFalse(new File(GaldatraStorage.dataDirA, "Old").exists());
		assertTrue(new File(GaldatraStorage.dataDirA, "Trips/Old/2020-01-01--00-00-01_2.hwo").exists());
		assertEquals(2, grid.itemCount);

		tapItem(grid, "New");
		// Slot 3 cuts the selected folder at once. Slot 5 in Trips pastes it there, next to the
		// moved Old.
		tapSlot(grid, 3);
		assertFalse(new File(GaldatraStorage.dataDirA, "New").exists());
		assertEquals(1, grid.itemCount);
		openItem(grid, "Trips");
		tapSlot(grid, 5);
		assertTrue(new File(GaldatraStorage.dataDirA, "Trips/New").isDirectory());
		assertEquals(2, grid.itemCount);
	}

	@Test
	public void holdingTheValidateKeyAlsoAddsTheSavedDocumentAsAShortcut() {
		Galdatra app = startApp();
		draw(Galdatra.documentView); // the desktop of shortcuts
		saveFirst(app);
		draw(Galdatra.documentView);
		idle();
		ShadowActivity.IntentForResult request = shadowOf(app).getNextStartedActivityForResult();
		Grid2 grid = start(Grid2.class, request.intent).get();
		openItem(grid, "_B");
		long down = SystemClock.uptimeMillis();
		// Only a down event is sent, with no up, at slot 0's centre (a twelfth of the width).
		// Waiting 600 ms makes it a long press.
		Grid2.gridView.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, grid.screenWidth / 12f,
				grid.screenHeight - grid.buttonSize / 2f, 0));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
		assertTrue(grid.isFinishing());
		// The long press answers with "addshortcut" set, and the main screen then appends the
		// saved path to the shortcuts.
		assertTrue(shadowOf(grid).getResultIntent().getBooleanExtra("addshortcut", false));
		answer(app, request, grid);
		String[] saved = new File(GaldatraStorage.dataDir + "/_B").list((dir, name) -> name.endsWith(".hwo"));
		assertEquals(1, saved.length);
		String path = GaldatraStorage.dataDir + "/_B/" + saved[0].replace(".hwo", "");
		assertTrue(GaldatraStorage.shortcutExists(path));
		assertEquals(path, ((ImageItem) GaldatraStorage.shortcuts.get(GaldatraStorage.shortcuts.size() - 1)).path);
	}

	@Test
	public void checkedDocumentsExportTheirPicturesToTheGalleryFolder() throws Exception {
		Galdatra app = startApp();
		String[] docs = threeDocumentsInA();
		// the first one has a background picture
		java.nio.file.Files.copy(new File(GaldatraStorage.dataDirA, docs[0] + ".jpg").toPath(),
				new File(GaldatraStorage.dataDirA, docs[0] + "_back.jpg").toPath());
		Grid2 grid = browse(app);
		openItem(grid, "_A");
		swipeToolbar(grid);
		tapSlot(grid, 2);
		tapItem(grid, docs[0]);
		tapItem(grid, docs[2]);
		// Slot 4 of the second page copies the ticked documents' pictures to the media folder and
		// sends ACTION_MEDIA_MOUNTED.
		tapSlot(grid, 4);
		assertEquals(java.util.Arrays.asList(docs[0] + ".jpg", docs[2] + ".jpg"), gallery());
		java.util.List<Intent> sent = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents();
		assertEquals(Intent.ACTION_MEDIA_MOUNTED, sent.get(sent.size() - 1).getAction());
		// Slot 5 also copies the background picture of a ticked document.
		tapSlot(grid, 5);
		assertEquals(java.util.Arrays.asList(docs[0] + ".jpg", docs[0] + "_back.jpg", docs[2] + ".jpg"), gallery());
	}

	@Test
	public void contactColumnsHideFoldersAndTheActionsDialogCallsTextsMailsOrOpens() throws Exception {
		// A phone with telephony; the app asks once a process, the answer is left as it was found.
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature(PackageManager.FEATURE_TELEPHONY, true);
		// showPhoneShortcut keeps the telephony answer in a static field. It is cleared so the app
		// asks again, and put back in finally for later tests.
		Boolean cachedTelephony = GaldatraStorage.showPhoneShortcut;
		GaldatraStorage.showPhoneShortcut = null;
		try {
			Galdatra app = startApp();
			contact("Anna", true, false, "#Anna\n555 0404\n@Anna\nanna@example.com\n");
			contact("Bob", false, true, "@Bob\nbob@example.com\n");
			assertTrue(new File(GaldatraStorage.dataDirA, "Notes").mkdir());
			Grid2 grid = contactBrowser(app);
			// Anna has a phone column, Bob an e-mail column and Notes neither; slots 3, 4 and 5
			// toggle the dialer, @ and folder columns.
			assertEquals(3, grid.itemCount);
			tapSlot(grid, 3); // dialer column off
			assertEquals(2, grid.itemCount);
			// Field 1 of _A's display info records the dialer column as off.
			assertEquals(0, GaldatraStorage.readDisplayInfo(GaldatraStorage.dataDirA)[1]);
			tapSlot(grid, 4); // @ column off
			tapSlot(grid, 5); // folder column off
			assertEquals(0, grid.itemCount);
			tapSlot(grid, 3);
			// With only the dialer column on, only the contact with a phone is shown.
			assertEquals(java.util.Arrays.asList("Anna"), java.util.Arrays.asList(grid.itemNames).subList(0, grid.itemCount));

			tapItem(grid, "Anna");
			// Options 0 to 3 of the contact's bar call, text, mail or open the contact's folder;
			// the phone number comes from contact.info.
			Intent call = contactAction(grid, 0);
			assertEquals(Intent.ACTION_CALL, call.getAction());
			assertEquals("tel:555 0404", call.getDataString());
			Intent sms = contactAction(grid, 1);
			assertEquals(Intent.ACTION_VIEW, sms.getAction());
			assertEquals("sms", sms.getData().getScheme());
			assertEquals("555 0404", sms.getData().getSchemeSpecificPart());
			Intent chooser = contactAction(grid, 2);
			assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
			Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
			assertTrue(java.util.Arrays.toString(mail.getStringArrayExtra(Intent.EXTRA_EMAIL)),
					java.util.Arrays.asList(mail.getStringArrayExtra(Intent.EXTRA_EMAIL)).contains("anna@example.com"));
			contactAction(grid, 3);
			assertEquals(GaldatraStorage.dataDirA + "/Anna", grid.currentFolder);
		} finally {
			GaldatraStorage.showPhoneShortcut = cachedTelephony;
		}
	}

	@Test
	public void helpShowsTheBrowsersOwnPageForDocumentsAndForContacts() {
		Galdatra app = startApp();
		Grid2 grid = browse(app);
		swipeToolbar(grid);
		tapSlot(grid, 5);
		Intent intent = shadowOf(grid).getNextStartedActivity();
		// Help starts WebView1 with mode 5 for documents and mode 6 for contacts, and loads
		// help_<mode>_en.html from helpDir.
		assertEquals(5, intent.getIntExtra("mode", -1));
		WebView1 help = start(WebView1.class, intent).get();
		assertEquals("file://" + GaldatraStorage.helpDir + "help_5_en.html", shadowOf(help.webView).getLastLoadedUrl());
		grid.finish();

		grid = contactBrowser(app);
		swipeToolbar(grid);
		tapSlot(grid, 5);
		assertEquals(6, shadowOf(grid).getNextStartedActivity().getIntExtra("mode", -1));
	}

	@Test
	public void aPinchChangesTheIconSize() {
		Galdatra app = startApp();
		Grid2 grid = browse(app);
		int columns = grid.columnCount;
		// Spreading the fingers from 100 to 300 pixels removes a column, and pinching back
		// restores it; the count is saved as with the keys.
		pinch(Grid2.gridView, grid.screenWidth / 2f, grid.viewHeight / 2f, 100, 300);
		frames(grid);
		assertEquals(columns - 1, grid.columnCount);
		assertEquals(columns - 1, GaldatraStorage.readDisplayInfo(GaldatraStorage.dataDir)[0]);
		pinch(Grid2.gridView, grid.screenWidth / 2f, grid.viewHeight / 2f, 300, 100);
		frames(grid);
		assertEquals(columns, grid.columnCount);
	}

	/** The pictures in the gallery folder. */
	private static java.util.List<String> gallery() {
		// The names are sorted so they can be compared as a list, whatever order the file system
		// lists them in.
		String[] names = new File(GaldatraStorage.mediaDir).list();
		java.util.Arrays.sort(names);
		return java.util.Arrays.asList(names);
	}

	/** A contact folder in _A: its phone and e-mail columns, and its contact.info. */
	private static void contact(String name, boolean phone, boolean email, String info) throws Exception {
		File folder = new File(GaldatraStorage.dataDirA, name);
		// mkdir must create the folder, so the contact's name must not already exist in _A.
		assertTrue(folder.mkdir());
		// writeFlagsFile gets the phone and e-mail flags that decide the contact's columns.
		GaldatraStorage.writeFlagsFile(folder.getPath(), 1, phone, email, false, 0);
		try (FileOutputStream out = new FileOutputStream(new File(folder, "contact.info"))) {
			out.write(info.getBytes());
		}
	}

	/** The main screen's contact key (desktop page 0, slot 4) and the contact browser it starts. */
	private Grid2 contactBrowser(Galdatra app) {
		ShadowActivity.IntentForResult request = pressMainKey(app, 4);
		// The contact browser comes back to the main screen under request code 4.
		assertEquals(4, request.requestCode);
		Grid2 grid = start(Grid2.class, request.intent).get();
		frames(grid);
		return grid;
	}

	/** A tap on the selected contact opens its actions dialog (a column of options); one is chosen. */
	private static Intent contactAction(Grid2 grid, int option) {
		// itemOrder maps the selected position to the item index, and the tap falls on the
		// selected contact again.
		RectF r = rect(grid, grid.itemNames[grid.itemOrder[grid.selectedIndex]]);
		touch(Grid2.gridView, r.centerX(), r.centerY() - grid.scrollY);
		frames(grid);
		assertEquals(2, IconOptionsDialog.optionType);
		OptionBarView bar = IconOptionsDialog.barView;
		// This options bar is a column: option n is centred at (n + 0.5) / optionCount of its
		// height.
		touch(bar, bar.width / 2f, (option + 0.5f) * bar.height / IconOptionsDialog.optionCount);
		draw(bar);
		// The bar acts after a short delay, so the test advances the looper 50 ms before reading
		// the started activity.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
		frames(grid);
		return shadowOf(grid).getNextStartedActivity();
	}

	/** In PhoneMail: the folder icon from the gallery (row 1, rightmost key), then the save bar. */
	private static void iconFromTheGalleryAndSave(PhoneMail mail) throws Exception {
		KeypadView pad = PhoneMail.view;
		// The rightmost key of row 1 is half a slot in from the right edge and 1.5 item sizes
		// down.
		touch(pad, mail.viewWidth - pad.slotWidth / 2, pad.itemSize * 1.5f);
		ShadowActivity.IntentForResult pick = shadowOf(mail).getNextStartedActivityForResult();
		Gallery.path = picture();
		// The fake gallery provider is registered under the authority "media" and answers the URI
		// below with the photo's path in "_data".
		Robolectric.setupContentProvider(Gallery.class, "media");
		shadowOf(mail).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://media/internal/images/media/1")));
		padFrames(pad);
		// An upward swipe from y 400 to 100 scrolls the pad, so the save bar row is then found by
		// subtracting scrollOffset.
		touch(pad, 100, 400, 100, 300, 100, 200, 100, 100);
		touch(pad, mail.centerX / 2f, (mail.saveBarRow + 0.5f) * pad.itemSize - pad.scrollOffset);
		padFrames(pad);
		assertTrue(mail.isFinishing());
	}

	private static void padFrames(KeypadView pad) {
		// Five draws, 20 ms apart, let the pad finish its scheduled work.
		for (int i = 0; i < 5; i++) {
			draw(pad);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
		}
	}

	/** A picture in the phone's camera folder. */
	private static String picture() throws Exception {
		File file = new File(Environment.getExternalStorageDirectory(), "DCIM/photo.jpg");
		file.getParentFile().mkdirs();
		Bitmap photo = Bitmap.createBitmap(60, 40, Bitmap.Config.ARGB_8888);
		// This is the colour the folder-icon test looks for in the thumbnail.
		photo.eraseColor(0xff3366cc);
		try (FileOutputStream out = new FileOutputStream(file)) {
			photo.compress(Bitmap.CompressFormat.JPEG, 90, out);
		}
		return file.getPath();
	}

	/** A document saved by the app into folder, the main screen then starting a new one. */
	private static void document(String folder, String name) {
		// resetDocument after saving means each helper call saves a fresh document.
		Galdatra.documentView.saveDocument(folder + "/" + name);
		Galdatra.documentView.resetDocument();
	}

	/** Three documents saved into folder _A, oldest first; their names. */
	private static String[] threeDocumentsInA() {
		// The names differ only in the seconds, so they sort oldest first.
		String[] docs = { "2020-01-01--00-00-01_2", "2020-01-01--00-00-02_2", "2020-01-01--00-00-03_2" };
		for (String doc : docs)
			document(GaldatraStorage.dataDirA, doc);
		return docs;
	}

	/** The browser the open key starts. */
	private Grid2 browse(Galdatra app) {
		return start(Grid2.class, pressMainKey(app, 2).intent).get();
	}

	/** Drags the selected item onto another one. */
	private static void drag(Grid2 grid, String from, String to) {
		// The drag runs through the midpoint of the two centres. scrollY is subtracted, since
		// itemRects are in content coordinates.
		RectF a = rect(grid, from), b = rect(grid, to);
		float dy = -grid.scrollY;
		touch(Grid2.gridView, a.centerX(), a.centerY() + dy, (a.centerX() + b.centerX()) / 2, (a.centerY() + b.centerY()) / 2 + dy,
				b.centerX(), b.centerY() + dy);
		frames(grid);
	}

	/** The next toolbar page, by a swipe along the toolbar. */
	private static void swipeToolbar(Grid2 grid) {
		float y = grid.screenHeight - grid.buttonSize / 2f;
		// A swipe leftward from 0.9 to 0.3 of the width along the toolbar row.
		touch(Grid2.gridView, grid.screenWidth * 0.9f, y, grid.screenWidth * 0.5f, y, grid.screenWidth * 0.3f, y);
		frames(grid);
	}

	/** A tap on a folder of the breadcrumb strip. */
	private static void tapCrumb(Grid2 grid, int column) {
		// Each visible crumb is stripRect's width divided by previewCount. The column minus
		// previewOffset gives its visible place: column 0 with offset 0 is half a cell in from the
		// left.
		float cell = grid.stripRect.width() / (float) grid.previewCount;
		touch(Grid2.gridView, grid.stripRect.left + (column - grid.previewOffset + 0.5f) * cell, grid.stripRect.exactCenterY());
		frames(grid);
	}

	private static RectF rect(Grid2 grid, String name) {
		// Only the first itemCount positions are shown. A name not among them fails the test,
		// naming the folder it was looked for in.
		for (int i = 0; i < grid.itemCount; i++)
			if (grid.itemNames[grid.itemOrder[i]].equals(name))
				return grid.itemRects[grid.itemOrder[i]];
		throw new AssertionError(name + " not shown in " + grid.currentFolder);
	}

	/** Picks an option of the icon bar on top (IconOptionsDialog) as a finger would. */
	private static void chooseOption(int option) {
		OptionBarView bar = IconOptionsDialog.barView;
		// This bar is a row: option n is centred at (n + 0.5) / optionCount of its width.
		touch(bar, (option + 0.5f) * bar.width / IconOptionsDialog.optionCount, bar.height / 2f);
		draw(bar);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
	}

	/** A key of the main screen's toolbar (desktop page 0), and the browser it starts. */
	private static ShadowActivity.IntentForResult pressMainKey(Galdatra app, int slot) {
		DocumentView view = Galdatra.documentView;
		// Two pixels above the bottom edge is inside the toolbar row. The result is null if the
		// key started nothing for a result.
		touch(view, (slot + 0.5f) * view.getWidth() / 6, view.getHeight() - 2);
		draw(view);
		idle();
		return shadowOf(app).getNextStartedActivityForResult();
	}

	/** A space written in a new document, then New, which asks to save it first (menu 4): save. */
	private static void saveFirst(Galdatra app) {
		// The slots are pen, a space, back to the desktop and New; option 0 of the ask-to-save bar
		// saves.
		for (int slot : new int[] { 0, 2, 0, 1 }) // pen, a space, back to the desktop, New
			pressMainKey(app, slot);
		chooseOption(0);
	}

	/** Grid2's answer, handed back to the main screen. */
	private static void answer(Galdatra app, ShadowActivity.IntentForResult request, Grid2 grid) {
		// The result code and intent are the browser's own, and the draw then runs what the answer
		// queued on the main screen.
		shadowOf(app).receiveResult(request.intent, shadowOf(grid).getResultCode(), shadowOf(grid).getResultIntent());
		draw(Galdatra.documentView);
		idle();
	}

	private static void tapItem(Grid2 grid, String name) {
		// The rectangle is moved by scrollY into screen coordinates before the tap.
		RectF r = rect(grid, name);
		touch(Grid2.gridView, r.centerX(), r.centerY() - grid.scrollY);
		frames(grid);
	}

	/** A tap selects, a second tap opens. */
	private static void openItem(Grid2 grid, String name) {
		tapItem(grid, name);
		tapItem(grid, name);
	}
}
