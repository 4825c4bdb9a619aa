package com.galdatra.main;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.RectF;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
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
		String doc = GaldatraStorage.dataDirA + "/2020-01-02--03-04-05_2";
		app.frames.add(new ElementStyle());
		Galdatra.documentView.saveDocument(doc);
		Galdatra.documentView.resetDocument();
		assertEquals(1, app.frames.size());

		ShadowActivity.IntentForResult request = pressMainKey(app, 2);
		assertEquals(1, request.requestCode);
		Grid2 grid = start(Grid2.class, request.intent).get();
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
		pressMainKey(app, 5);
		chooseOption(0);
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
		assertTrue(saved[0], saved[0].matches("\\d{4}-\\d\\d-\\d\\d--\\d\\d-\\d\\d-\\d\\d_\\d\\.hwo"));
		assertEquals(saved[0].replace(".hwo", ".jpg"), saved[1]);
		assertFalse(new File(GaldatraStorage.dataDir + "/_B.hwo").exists());
	}

	@Test
	public void copyAndPasteThroughTheClipboardFolder() {
		Galdatra app = startApp();
		document(GaldatraStorage.dataDirA, "2020-01-02--03-04-05_2");
		Grid2 grid = browse(app);
		openItem(grid, "_A");
		tapItem(grid, "2020-01-02--03-04-05_2");
		tapSlot(grid, 4);
		assertTrue(new File(GaldatraStorage.clipboardDir, "2020-01-02--03-04-05_2.hwo").exists());
		tapCrumb(grid, 0);
		assertEquals(GaldatraStorage.dataDir, grid.currentFolder);
		openItem(grid, "_B");
		tapSlot(grid, 5);
		assertEquals(GaldatraStorage.dataDir + "/_B", grid.currentFolder);
		assertEquals(1, grid.itemCount);
		assertTrue(new File(GaldatraStorage.dataDir + "/_B/2020-01-02--03-04-05_2.hwo").exists());
		assertTrue(new File(GaldatraStorage.dataDirA + "/2020-01-02--03-04-05_2.hwo").exists());
	}

	@Test
	public void multiSelectDeleteAsksAndDeletesTheCheckedDocuments() {
		Galdatra app = startApp();
		String[] docs = { "2020-01-01--00-00-01_2", "2020-01-01--00-00-02_2", "2020-01-01--00-00-03_2" };
		for (String doc : docs)
			document(GaldatraStorage.dataDirA, doc);
		Grid2 grid = browse(app);
		openItem(grid, "_A");
		swipeToolbar(grid);
		tapSlot(grid, 2);
		assertEquals(2, grid.mode);
		tapItem(grid, docs[0]);
		tapItem(grid, docs[2]);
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
		String[] docs = { "2020-01-01--00-00-01_2", "2020-01-01--00-00-02_2", "2020-01-01--00-00-03_2" };
		for (String doc : docs)
			document(GaldatraStorage.dataDirA, doc);
		assertTrue(new File(GaldatraStorage.dataDirA, "_F").mkdir());
		Grid2 grid = browse(app);
		openItem(grid, "_A");
		tapItem(grid, docs[2]);
		drag(grid, docs[2], docs[0]);
		String order = new String(java.nio.file.Files.readAllBytes(new File(GaldatraStorage.dataDirA, "folder.info").toPath()));
		assertTrue(order, order.indexOf(docs[2]) < order.indexOf(docs[0]));
		tapItem(grid, docs[1]);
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
		assertEquals(columns + 1, grid.columnCount);
		assertTrue(grid.thumbSize < size);
		assertEquals(columns + 1, GaldatraStorage.readDisplayInfo(GaldatraStorage.dataDir)[0]);
		tapSlot(grid, 1);
		tapSlot(grid, 1);
		assertEquals(columns - 1, GaldatraStorage.readDisplayInfo(GaldatraStorage.dataDir)[0]);
		grid.finish();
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
		assertTrue(request.intent.getBooleanExtra("create", false));
		PhoneMail mail = start(PhoneMail.class, request.intent).get();
		KeypadView pad = PhoneMail.view;
		// the folder icon from the gallery (row 1, rightmost key), then the save bar
		touch(pad, mail.limit - pad.labelOffset / 2, pad.itemSize * 1.5f);
		ShadowActivity.IntentForResult pick = shadowOf(mail).getNextStartedActivityForResult();
		Gallery.path = picture();
		Robolectric.setupContentProvider(Gallery.class, "media");
		shadowOf(mail).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://media/internal/images/media/1")));
		padFrames(pad);
		touch(pad, 100, 400, 100, 300, 100, 200, 100, 100);
		touch(pad, mail.selectedIndex / 2f, (mail.anchor + 0.5f) * pad.itemSize - pad.scrollOffset);
		padFrames(pad);
		assertTrue(mail.isFinishing());

		shadowOf(grid).receiveResult(request.intent, shadowOf(mail).getResultCode(), shadowOf(mail).getResultIntent());
		frames(grid);
		assertEquals(1, grid.itemCount);
		assertTrue(grid.itemIsFolder[0]);
		assertTrue(new File(GaldatraStorage.dataDirA, grid.itemNames[0]).isDirectory());
		assertTrue(new File(GaldatraStorage.dataDirA, grid.itemNames[0] + ".jpg").exists());
	}

	private static void padFrames(KeypadView pad) {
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
		photo.eraseColor(0xff3366cc);
		try (FileOutputStream out = new FileOutputStream(file)) {
			photo.compress(Bitmap.CompressFormat.JPEG, 90, out);
		}
		return file.getPath();
	}

	/** The phone's gallery: one picture, the file the test wrote. */
	public static class Gallery extends ContentProvider {
		static String path;
		@Override public boolean onCreate() { return true; }
		@Override public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
			MatrixCursor cursor = new MatrixCursor(new String[] { "_data" });
			cursor.addRow(new Object[] { path });
			return cursor;
		}
		@Override public String getType(Uri uri) { return "image/jpeg"; }
		@Override public Uri insert(Uri uri, ContentValues values) { return null; }
		@Override public int delete(Uri uri, String selection, String[] args) { return 0; }
		@Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
	}

	/** A document saved by the app into folder, the main screen then starting a new one. */
	private static void document(String folder, String name) {
		Galdatra.documentView.saveDocument(folder + "/" + name);
		Galdatra.documentView.resetDocument();
	}

	/** The browser the open key starts. */
	private Grid2 browse(Galdatra app) {
		return start(Grid2.class, pressMainKey(app, 2).intent).get();
	}

	/** Drags the selected item onto another one. */
	private static void drag(Grid2 grid, String from, String to) {
		RectF a = rect(grid, from), b = rect(grid, to);
		float dy = -grid.scrollY;
		touch(Grid2.gridView, a.centerX(), a.centerY() + dy, (a.centerX() + b.centerX()) / 2, (a.centerY() + b.centerY()) / 2 + dy,
				b.centerX(), b.centerY() + dy);
		frames(grid);
	}

	/** The next toolbar page, by a swipe along the toolbar. */
	private static void swipeToolbar(Grid2 grid) {
		float y = grid.screenHeight - grid.buttonSize / 2f;
		touch(Grid2.gridView, grid.screenWidth * 0.9f, y, grid.screenWidth * 0.5f, y, grid.screenWidth * 0.3f, y);
		frames(grid);
	}

	/** A tap on a folder of the breadcrumb strip. */
	private static void tapCrumb(Grid2 grid, int column) {
		float cell = grid.stripRect.width() / (float) grid.previewCount;
		touch(Grid2.gridView, grid.stripRect.left + (column - grid.previewOffset + 0.5f) * cell, grid.stripRect.exactCenterY());
		frames(grid);
	}

	private static RectF rect(Grid2 grid, String name) {
		for (int i = 0; i < grid.itemCount; i++)
			if (grid.itemNames[grid.itemOrder[i]].equals(name))
				return grid.itemRects[grid.itemOrder[i]];
		throw new AssertionError(name + " not shown in " + grid.currentFolder);
	}

	/** Picks an option of the icon bar on top (IconOptionsDialog) as a finger would. */
	private static void chooseOption(int option) {
		OptionBarView bar = IconOptionsDialog.barView;
		touch(bar, (option + 0.5f) * bar.width / IconOptionsDialog.optionCount, bar.height / 2f);
		draw(bar);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
	}

	/** A key of the main screen's toolbar (desktop page 0), and the browser it starts. */
	private static ShadowActivity.IntentForResult pressMainKey(Galdatra app, int slot) {
		DocumentView view = Galdatra.documentView;
		touch(view, (slot + 0.5f) * view.getWidth() / 6, view.getHeight() - 2);
		draw(view);
		idle();
		return shadowOf(app).getNextStartedActivityForResult();
	}

	/** Grid2's answer, handed back to the main screen. */
	private static void answer(Galdatra app, ShadowActivity.IntentForResult request, Grid2 grid) {
		shadowOf(app).receiveResult(request.intent, shadowOf(grid).getResultCode(), shadowOf(grid).getResultIntent());
		draw(Galdatra.documentView);
		idle();
	}

	/** The next frames of the browser, until its scheduled action has run. */
	private static void frames(Grid2 grid) {
		for (int i = 0; i < 20; i++) {
			draw(Grid2.gridView);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2));
			if (grid.pendingAction == 0) break;
		}
	}

	private static void tapItem(Grid2 grid, String name) {
		RectF r = rect(grid, name);
		touch(Grid2.gridView, r.centerX(), r.centerY() - grid.scrollY);
		frames(grid);
	}

	/** A tap selects, a second tap opens. */
	private static void openItem(Grid2 grid, String name) {
		tapItem(grid, name);
		tapItem(grid, name);
	}

	private static void tapSlot(Grid2 grid, int slot) {
		touch(Grid2.gridView, (slot + 0.5f) * grid.screenWidth / 6, grid.screenHeight - grid.buttonSize / 2f);
		frames(grid);
	}
}
