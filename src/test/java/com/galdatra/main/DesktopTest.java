package com.galdatra.main;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentProvider;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Picture;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.graphics.RectF;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Browser;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.GridView;
import java.io.File;
import java.time.Duration;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowConnectivityManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** J9-J11: the desktop of shortcuts (mode 2) and the app and web-page shortcuts. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class DesktopTest extends AppHost {

	@Test
	public void aSavedDocumentsShortcutShowsMovesZoomsAndOpensItsDocument() throws Exception {
		Galdatra app = startApp();
		DocumentView view = Galdatra.documentView;
		draw(view);
		assertEquals(2, app.viewMode);
		// A line written in draw mode; back on the desktop, New saves first (menu 4), and the
		// browser answers with "add shortcut"; New then shows the desktop again.
		key(app, 0);
		touch(view, 100, 100, 110, 130, 120, 160, 130, 190);
		key(app, 0);
		key(app, 1);
		pickOption(0);
		draw(view);
		ShadowActivity.IntentForResult save = shadowOf(app).getNextStartedActivityForResult();
		assertEquals(2, save.requestCode);
		String doc = new File(Environment.getExternalStorageDirectory(), "Galdatra/+data/_A/note").getPath();
		shadowOf(app).receiveResult(save.intent, Activity.RESULT_OK, new Intent().putExtra("res", doc).putExtra("addshortcut", true));
		assertTrue(new File(doc + ".hwo").exists());
		key(app, 1);
		assertEquals("", app.filePath);
		ImageItem item = shortcut(doc);
		File record = new File(GaldatraStorage.shortcutDir, "@+data@_A@note");
		assertTrue(record.exists());

		// Its icon, the page's picture, shows the written line.
		RectF shown = onScreen(app, item);
		assertTrue(lit(draw(view), shown));

		// A long press selects it, a drag moves it, and the new place is written to its record.
		longPress(view, shown.centerX(), shown.centerY());
		RectF before = new RectF(item.bounds);
		touch(view, shown.centerX(), shown.centerY(), shown.centerX() + 30, shown.centerY() + 20, shown.centerX() + 50, shown.centerY() + 30);
		assertEquals(before.left + 50, item.bounds.left, 0.5f);
		assertEquals(before.top + 30, item.bounds.top, 0.5f);
		String[] saved = new String(java.nio.file.Files.readAllBytes(record.toPath())).split(",");
		assertEquals(item.bounds.left, Float.parseFloat(saved[1]) * GaldatraStorage.zoomScale, 0.5f);
		assertEquals(item.bounds.top, Float.parseFloat(saved[2]) * GaldatraStorage.zoomScale, 0.5f);

		// With nothing selected (a tap on the empty desktop), two fingers closing to half their
		// distance zoom the desktop out about the pinch centre; opening again zooms back.
		touch(view, 160, 40);
		shown = onScreen(app, item);
		float zoom = GaldatraStorage.zoomScale;
		pinch(view, 160, 40, 200, 100);
		assertEquals(zoom / 2, GaldatraStorage.zoomScale, 0.001f);
		RectF zoomed = onScreen(app, item);
		assertEquals(shown.width() / 2, zoomed.width(), 0.5f);
		assertEquals(160 + (shown.left - 160) / 2, zoomed.left, 0.5f);
		assertEquals(40 + (shown.top - 40) / 2, zoomed.top, 0.5f);
		pinch(view, 160, 40, 100, 200);
		assertEquals(zoom, GaldatraStorage.zoomScale, 0.001f);
		assertEquals(shown.left, onScreen(app, item).left, 0.5f);

		// A tap opens the document.
		shown = onScreen(app, item);
		touch(view, shown.centerX(), shown.centerY());
		assertEquals(doc, app.filePath);
	}

	@Test
	public void aFolderShortcutOpensTheBrowserThereAndIsRemovedThroughTheToolbar() {
		Galdatra app = startApp();
		DocumentView view = Galdatra.documentView;
		draw(view);
		// The browser's multi-select page: folder _B checked, its shortcut key.
		key(app, 2);
		ShadowActivity.IntentForResult browse = shadowOf(app).getNextStartedActivityForResult();
		Grid2 grid = start(Grid2.class, browse.intent).get();
		float y = grid.screenHeight - grid.buttonSize / 2f;
		touch(Grid2.gridView, grid.screenWidth * 0.9f, y, grid.screenWidth * 0.5f, y, grid.screenWidth * 0.3f, y);
		tapSlot(grid, 2);
		for (int i = 0; i < grid.itemCount; i++)
			if (grid.itemNames[grid.itemOrder[i]].equals("_B")) {
				RectF r = grid.itemRects[grid.itemOrder[i]];
				touch(Grid2.gridView, r.centerX(), r.centerY() - grid.scrollY);
				frames(grid);
			}
		tapSlot(grid, 3);
		grid.finish();
		shadowOf(app).receiveResult(browse.intent, Activity.RESULT_CANCELED, null);
		draw(view);
		String folder = GaldatraStorage.dataDir + "/_B";
		ImageItem item = shortcut(folder);

		// A tap on it opens the browser on that folder.
		RectF shown = onScreen(app, item);
		touch(view, shown.centerX(), shown.centerY());
		draw(view);
		ShadowActivity.IntentForResult open = shadowOf(app).getNextStartedActivityForResult();
		assertEquals(Grid2.class.getName(), open.intent.getComponent().getClassName());
		assertEquals(1, open.requestCode);
		assertEquals(folder, open.intent.getStringExtra("showbrowseStartFolder"));
		shadowOf(app).receiveResult(open.intent, Activity.RESULT_CANCELED, null);

		// Selected by a long press, it goes with key 2 of the toolbar's second page, record and all.
		longPress(view, shown.centerX(), shown.centerY());
		float ky = app.drawingHeight + app.toolbarSize / 2f;
		touch(view, app.drawingWidth * 0.4f, ky, app.drawingWidth * 0.25f, ky, app.drawingWidth * 0.05f, ky);
		assertEquals(1, app.currentToolbarPage[2]);
		key(app, 2);
		assertFalse(GaldatraStorage.shortcuts.contains(item));
		assertFalse(new File(GaldatraStorage.shortcutDir, "@+data@_B").exists());

		// A built-in shortcut (the watch) stays, with the icon_invalid toast.
		ImageItem watch = shortcut(GaldatraStorage.shortcutDir + "/w");
		shown = onScreen(app, watch);
		longPress(view, shown.centerX(), shown.centerY());
		int toasts = ShadowToast.shownToastCount();
		key(app, 2);
		assertTrue(GaldatraStorage.shortcuts.contains(watch));
		assertEquals(toasts + 1, ShadowToast.shownToastCount());
	}

	@Test
	public void aTapOnABuiltInOrAppShortcutStartsWhatItStandsFor() throws Exception {
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature("android.hardware.camera", true);
		// An app shortcut from an earlier run, named as the app chooser's result makes it ("_package_class"),
		// between the dial pad and e-mail shortcuts.
		String appShortcut = "_org.example.notes_org.example.notes.Main";
		File root = new File(Environment.getExternalStorageDirectory(), "Galdatra");
		new File(root, "+shortcut").mkdirs();
		java.nio.file.Files.write(new File(root, "+shortcut/" + appShortcut).toPath(), (appShortcut + ",-40,-40,1").getBytes());
		new File(root, "+bookmark-icons").mkdirs();
		try (java.io.FileOutputStream icon = new java.io.FileOutputStream(new File(root, "+bookmark-icons/_org@example@notes_org@example@notes@Main.jpg"))) {
			Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, icon);
		}
		Galdatra app = startApp();
		DocumentView view = Galdatra.documentView;
		draw(view);
		String dir = GaldatraStorage.shortcutDir;
		assertEquals(CameraPreview.class.getName(), tapShortcut(app, dir + "/c").getComponent().getClassName());
		Intent folder = tapShortcut(app, dir + "/f");
		assertEquals(Grid2.class.getName(), folder.getComponent().getClassName());
		assertEquals(GaldatraStorage.dataDirB, folder.getStringExtra("showbrowseStartFolder"));
		assertEquals(WebView1.class.getName(), tapShortcut(app, dir + "/h").getComponent().getClassName());
		assertEquals(MyWatch.class.getName(), tapShortcut(app, dir + "/w").getComponent().getClassName());
		Intent launch = tapShortcut(app, appShortcut);
		assertEquals("org.example.notes", launch.getComponent().getPackageName());
		assertEquals("org.example.notes.Main", launch.getComponent().getClassName());
		assertTrue(launch.hasCategory(Intent.CATEGORY_LAUNCHER));
	}

	@Test
	public void shortcutsToAnAccentedFolderAndALocationNoteStayOverARestart() throws Exception {
		// Records from an earlier run, as the app writes them ("path,x,y,scale,slot"): a folder named with
		// an accent, and a note of the location folder, named by its "latitude,longitude,altitude".
		File root = new File(Environment.getExternalStorageDirectory(), "Galdatra");
		File folder = new File(root, "+data/_A/Caf\u00e9");
		assertTrue(folder.mkdirs());
		String note = "/+data/+location/48_85,2_35,35_0_0";
		new File(root, "+data/+location").mkdirs();
		for (String extension : new String[] { ".hwo", ".jpg" })
			try (java.io.FileOutputStream out = new java.io.FileOutputStream(root + note + extension)) {
				Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
			}
		new File(root, "+shortcut").mkdirs();
		java.nio.file.Files.write(new File(root, "+shortcut/@+data@_A@Caf\u00e9").toPath(), "/+data/_A/Caf\u00e9,-40.0,-40.0,1.0,-1".getBytes("UTF-8"));
		java.nio.file.Files.write(new File(root, "+shortcut/" + note.replace('/', '@')).toPath(), (note + ",40.0,40.0,1.0,-1").getBytes("UTF-8"));
		startApp();
		draw(Galdatra.documentView);
		assertEquals(-40, shortcut(folder.getPath()).anchor.x, 0.5f);
		assertEquals(40, shortcut(root + note).anchor.x, 0.5f);
	}

	/** Taps the shortcut on the desktop, runs the action it queued, and returns the intent started. */
	private static Intent tapShortcut(Galdatra app, String path) {
		RectF shown = onScreen(app, shortcut(path));
		touch(Galdatra.documentView, shown.centerX(), shown.centerY());
		draw(Galdatra.documentView);
		idle();
		Intent started = shadowOf(app).getNextStartedActivity();
		assertNotNull("started for " + path, started);
		return started;
	}

	@Test
	public void theAppChoosersPickBecomesAShortcutWithItsIcon() {
		ResolveInfo notes = new ResolveInfo();
		notes.activityInfo = new ActivityInfo();
		notes.activityInfo.packageName = "org.example.notes";
		notes.activityInfo.name = "org.example.notes.Main";
		notes.activityInfo.applicationInfo = new ApplicationInfo();
		notes.activityInfo.applicationInfo.packageName = "org.example.notes";
		Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addResolveInfoForIntent(launcher, notes);

		Galdatra app = startApp();
		DocumentView view = Galdatra.documentView;
		draw(view);
		// A long press on the empty desktop opens menu 7; its first item asks for an app.
		longPress(view, 160, 40);
		assertEquals(7, IconOptionsDialog.optionType);
		pickOption(0);
		draw(view);
		ShadowActivity.IntentForResult chooser = shadowOf(app).getNextStartedActivityForResult();
		assertEquals(layoutanimation1.class.getName(), chooser.intent.getComponent().getClassName());
		assertEquals(7, chooser.requestCode);
		assertEquals((int) app.screenSize, chooser.intent.getIntExtra("minsize", -1));

		layoutanimation1 grid = start(layoutanimation1.class, chooser.intent).get();
		int position = -1;
		for (int i = 0; i < grid.resolveInfos.size(); i++)
			if (grid.resolveInfos.get(i).activityInfo.packageName.equals("org.example.notes"))
				position = i;
		assertTrue("the launcher app is listed", position >= 0);
		GridView gridView = (GridView) ((ViewGroup) grid.findViewById(android.R.id.content)).getChildAt(0);
		assertEquals(grid.resolveInfos.size(), gridView.getAdapter().getCount());
		gridView.performItemClick(null, position, position);
		assertTrue(grid.isFinishing());
		assertTrue(new File(GaldatraStorage.filesDir + "clipboard.jpg").exists());

		shadowOf(app).receiveResult(chooser.intent, shadowOf(grid).getResultCode(), shadowOf(grid).getResultIntent());
		ImageItem item = shortcut("_org.example.notes_org.example.notes.Main");
		assertTrue(new File(item.thumbnailPath).exists());
		RectF shown = onScreen(app, item);
		assertNotEquals(0xFF000000, draw(view).getPixel((int) shown.centerX(), (int) shown.centerY()));
	}

	@Test
	public void aNewAppShortcutIsCentredWhereTheFingerPressed() throws Exception {
		Galdatra app = startApp();
		DocumentView view = Galdatra.documentView;
		draw(view);
		pinch(view, 160, 40, 200, 100); // the desktop zoomed out
		// A long press on the empty desktop, menu 7's app item, and the chooser's pick with its icon.
		float[][] presses = { { 40, 60 }, { 280, app.drawingHeight - 40 } };
		for (int i = 0; i < 2; i++) {
			longPress(view, presses[i][0], presses[i][1]);
			pickOption(0);
			draw(view);
			ShadowActivity.IntentForResult chooser = shadowOf(app).getNextStartedActivityForResult();
			try (java.io.FileOutputStream icon = new java.io.FileOutputStream(GaldatraStorage.filesDir + "clipboard.jpg")) {
				Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, icon);
			}
			shadowOf(app).receiveResult(chooser.intent, Activity.RESULT_OK, new Intent().putExtra("packagename", "p" + i).putExtra("classname", "c"));
			RectF shown = onScreen(app, shortcut("_p" + i + "_c"));
			assertEquals(presses[i][0], shown.centerX(), 1);
			assertEquals(presses[i][1], shown.centerY(), 1);
		}
		pinch(view, 160, 40, 100, 200); // back to the zoom the other tests start from
	}

	@Test
	@Config(shadows = { DesktopTest.OldPhoneBrowser.class, DesktopTest.PageWebView.class })
	public void aBookmarksShortcutTakesThePagesThumbnailOrGoesWhenThePageFails() {
		Robolectric.setupContentProvider(Bookmarks.class, "browser");
		Galdatra app = startApp();
		DocumentView view = Galdatra.documentView;
		draw(view);

		ImageItem page = addBookmark(view, 0, 1);
		assertEquals("http://example.org/", page.path);
		assertEquals(5, page.refreshMinutes);
		AppWebView web = view.webViews[page.index];
		assertEquals(View.INVISIBLE, web.getVisibility());
		assertEquals("http://example.org/", shadowOf(web).getLastLoadedUrl());
		assertTrue(page.loading);
		// The web view reports the page, as its engine does: started, then finished.
		web.client.onPageStarted(web, page.path, null);
		web.client.onPageFinished(web, page.path);
		assertFalse(page.loading);
		assertTrue(new File(page.thumbnailPath).exists());
		RectF shown = onScreen(app, page);
		int pixel = draw(view).getPixel((int) shown.centerX(), (int) shown.centerY());
		assertFalse(page.thumbnailChanged);
		assertTrue(Color.blue(pixel) > 150 && Color.red(pixel) < 100);

		ImageItem broken = addBookmark(view, 1, 3);
		AppWebView brokenWeb = view.webViews[broken.index];
		int toasts = ShadowToast.shownToastCount();
		brokenWeb.client.onPageStarted(brokenWeb, broken.path, null);
		brokenWeb.client.onReceivedError(brokenWeb, -2, "host lookup", broken.path);
		brokenWeb.client.onPageFinished(brokenWeb, broken.path);
		assertFalse(GaldatraStorage.shortcuts.contains(broken));
		assertFalse(GaldatraStorage.shortcutExists(broken.path));
		assertEquals(toasts + 1, ShadowToast.shownToastCount());
	}

	@Test
	@Config(shadows = { DesktopTest.OldPhoneBrowser.class, DesktopTest.PageWebView.class })
	public void theRefreshTimerReloadsADayOldPageOnWifiOrMobileDataButNotOffline() {
		Robolectric.setupContentProvider(Bookmarks.class, "browser");
		Galdatra app = startApp();
		DocumentView view = Galdatra.documentView;
		draw(view);
		// Reloaded with no interval: once its icon is a day old.
		ImageItem page = addBookmark(view, 1, 3);
		assertEquals(0, page.refreshMinutes);
		AppWebView web = view.webViews[page.index];
		web.client.onPageStarted(web, page.path, null);
		web.client.onPageFinished(web, page.path);
		File icon = new File(page.thumbnailPath);
		long loaded = page.lastRefreshTime;

		// Offline, the timer's tick leaves a day-old page alone (a reload sets its access time).
		ShadowConnectivityManager network = shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE));
		network.setNetworkInfo(ConnectivityManager.TYPE_WIFI, networkInfo(ConnectivityManager.TYPE_WIFI, false));
		network.setNetworkInfo(ConnectivityManager.TYPE_MOBILE, networkInfo(ConnectivityManager.TYPE_MOBILE, false));
		assertTrue(icon.setLastModified(System.currentTimeMillis() - 2 * 86400000L));
		minute();
		assertEquals(loaded, page.lastRefreshTime);
		assertFalse(page.loading);
		// On mobile data the next tick reloads it, and the loaded page renews the icon.
		network.setNetworkInfo(ConnectivityManager.TYPE_MOBILE, networkInfo(ConnectivityManager.TYPE_MOBILE, true));
		minute();
		assertTrue(page.loading);
		long reloaded = page.lastRefreshTime;
		assertTrue(reloaded > loaded);
		web.client.onPageStarted(web, page.path, null);
		web.client.onPageFinished(web, page.path);
		// On wifi alone: not while the icon is new, again once it is a day old.
		network.setNetworkInfo(ConnectivityManager.TYPE_MOBILE, networkInfo(ConnectivityManager.TYPE_MOBILE, false));
		network.setNetworkInfo(ConnectivityManager.TYPE_WIFI, networkInfo(ConnectivityManager.TYPE_WIFI, true));
		minute();
		assertEquals(reloaded, page.lastRefreshTime);
		assertTrue(icon.setLastModified(System.currentTimeMillis() - 2 * 86400000L));
		minute();
		assertTrue(page.lastRefreshTime > reloaded);
	}

	private static NetworkInfo networkInfo(int type, boolean connected) {
		return ShadowNetworkInfo.newInstance(connected ? NetworkInfo.DetailedState.CONNECTED : NetworkInfo.DetailedState.DISCONNECTED,
				type, 0, true, connected ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED);
	}

	/** A minute passes on the main looper, where the app's refresh timer (DelayHandler) ticks every minute. */
	private static void minute() {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));
	}

	/** Long press on the empty desktop, menu 7's web-page item, the bookmark, then the reload interval of menu 18. */
	private ImageItem addBookmark(DocumentView view, int bookmark, int interval) {
		longPress(view, 160, 40 + 140 * bookmark); // the new icon lands where pressed: the second below the first
		pickOption(1);
		draw(view);
		AlertDialog bookmarks = (AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals(2, bookmarks.getListView().getAdapter().getCount());
		shadowOf(bookmarks).clickOnItem(bookmark);
		idle();
		assertEquals(18, IconOptionsDialog.optionType);
		pickOption(interval);
		draw(view);
		return GaldatraStorage.shortcuts.get(GaldatraStorage.shortcuts.size() - 1);
	}

	/** The web engine: a loaded page draws as a blue page. */
	@Implements(WebView.class)
	public static class PageWebView extends ShadowWebView {
		@Implementation
		protected Picture capturePicture() {
			Picture page = new Picture();
			page.beginRecording(400, 600).drawColor(0xFF2040E0);
			page.endRecording();
			return page;
		}
	}

	/** The browser's bookmarks, as its provider gives them. */
	public static class Bookmarks extends ContentProvider {
		@Override public boolean onCreate() { return true; }
		@Override public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
			MatrixCursor cursor = new MatrixCursor(new String[] { Browser.BookmarkColumns.URL });
			cursor.addRow(new Object[] { "http://example.net/broken" });
			cursor.addRow(new Object[] { "http://example.org/" });
			return cursor;
		}
		@Override public String getType(Uri uri) { return null; }
		@Override public Uri insert(Uri uri, ContentValues values) { return null; }
		@Override public int delete(Uri uri, String selection, String[] args) { return 0; }
		@Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
	}

	/** Browser.getAllBookmarks as the phones the app was written for have it: the bookmarks of the browser's provider. */
	@Implements(Browser.class)
	public static class OldPhoneBrowser {
		@Implementation
		public static Cursor getAllBookmarks(ContentResolver resolver) {
			return resolver.query(Uri.parse("content://browser/bookmarks"), new String[] { Browser.BookmarkColumns.URL }, "bookmark = 1", null, null);
		}
	}

	/** Whether any pixel inside r is not black. */
	private static boolean lit(Bitmap bitmap, RectF r) {
		for (int x = (int) r.left + 1; x < (int) r.right - 1; x++)
			for (int y = (int) r.top + 1; y < (int) r.bottom - 1; y++)
				if (bitmap.getPixel(x, y) != 0xFF000000)
					return true;
		return false;
	}

	private static ImageItem shortcut(String path) {
		for (ImageItem item : GaldatraStorage.shortcuts)
			if (item.path.equals(path))
				return item;
		fail("no shortcut " + path);
		return null;
	}

	/** Where the desktop shows the shortcut: its icon fitted into its bounds, moved by the desktop offset. */
	private static RectF onScreen(Galdatra app, ImageItem item) {
		RectF r = new RectF(item.bounds);
		float fit = Math.min(r.width() / item.bitmap.getWidth(), r.height() / item.bitmap.getHeight());
		r.right = r.left + fit * item.bitmap.getWidth();
		r.bottom = r.top + fit * item.bitmap.getHeight();
		r.offset(-app.desktopOffsetX, app.drawingHeight - app.desktopOffsetY);
		return r;
	}

	/** A tap on the given item of the shown option bar (IconOptionsDialog), which draws its clock and then reports it. */
	private static void pickOption(int index) {
		OptionBarView bar = IconOptionsDialog.barView;
		float band = (index + 0.5f) / IconOptionsDialog.optionCount;
		if (IconOptionsDialog.rotated)
			touch(bar, bar.getWidth() / 2f, band * bar.getHeight());
		else
			touch(bar, band * bar.getWidth(), bar.getHeight() / 2f);
		draw(bar);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
	}

	/** A finger held still for a second, then lifted. */
	private static void longPress(DocumentView view, float x, float y) {
		long down = SystemClock.uptimeMillis();
		MotionEvent event = MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0);
		view.dispatchTouchEvent(event);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		event = MotionEvent.obtain(down, down + 1000, MotionEvent.ACTION_UP, x, y, 0);
		view.dispatchTouchEvent(event);
		idle();
	}
}
