package com.galdatra.main;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentProvider;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Color;
import android.graphics.Picture;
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
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** J9-J11: the desktop of shortcuts (mode 2) and the app and web-page shortcuts. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class DesktopTest extends AppHost {

	@Test
	public void aSavedDocumentsShortcutShowsMovesAndOpensItsDocument() throws Exception {
		Galdatra app = startApp();
		DocumentView view = Galdatra.documentView;
		draw(view);
		assertEquals(2, app.viewMode);
		// The browser answers a save with "add shortcut"; New then shows the desktop again.
		String doc = new File(Environment.getExternalStorageDirectory(), "Galdatra/+data/_A/note").getPath();
		app.onActivityResult(2, Activity.RESULT_OK, new Intent().putExtra("res", doc).putExtra("addshortcut", true));
		touch(view, 80, 443);
		assertEquals("", app.filePath);
		ImageItem item = shortcut(doc);
		File record = new File(GaldatraStorage.shortcutDir, "@+data@_A@note");
		assertTrue(record.exists());

		RectF shown = onScreen(app, item);
		assertNotEquals(0xFF000000, draw(view).getPixel((int) shown.centerX(), (int) shown.centerY()));

		// A long press selects it, a drag moves it, and the new place is written to its record.
		longPress(view, shown.centerX(), shown.centerY());
		RectF before = new RectF(item.bounds);
		touch(view, shown.centerX(), shown.centerY(), shown.centerX() + 30, shown.centerY() + 20, shown.centerX() + 50, shown.centerY() + 30);
		assertEquals(before.left + 50, item.bounds.left, 0.5f);
		assertEquals(before.top + 30, item.bounds.top, 0.5f);
		String[] saved = new String(java.nio.file.Files.readAllBytes(record.toPath())).split(",");
		assertEquals(item.bounds.left, Float.parseFloat(saved[1]) * GaldatraStorage.zoomScale, 0.5f);
		assertEquals(item.bounds.top, Float.parseFloat(saved[2]) * GaldatraStorage.zoomScale, 0.5f);

		// A tap opens the document.
		shown = onScreen(app, item);
		touch(view, shown.centerX(), shown.centerY());
		assertEquals(doc, app.filePath);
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
	@Config(shadows = { DesktopTest.OldPhoneBrowser.class, DesktopTest.PageWebView.class })
	public void aBookmarksShortcutTakesThePagesThumbnailOrGoesWhenThePageFails() {
		Robolectric.setupContentProvider(Bookmarks.class, "browser");
		Galdatra app = startApp();
		DocumentView view = Galdatra.documentView;
		draw(view);

		ImageItem page = addBookmark(view, 0, 1);
		assertEquals("http://example.org/", page.path);
		assertEquals(5, page.cacheSlot);
		AppWebView web = view.buttons[page.index];
		assertEquals(View.INVISIBLE, web.getVisibility());
		assertEquals("http://example.org/", shadowOf(web).getLastLoadedUrl());
		assertTrue(page.modified);
		// The web view reports the page, as its engine does: started, then finished.
		web.client.onPageStarted(web, page.path, null);
		web.client.onPageFinished(web, page.path);
		assertFalse(page.modified);
		assertTrue(new File(page.thumbnailPath).exists());
		RectF shown = onScreen(app, page);
		int pixel = draw(view).getPixel((int) shown.centerX(), (int) shown.centerY());
		assertFalse(page.loaded);
		assertTrue(Color.blue(pixel) > 150 && Color.red(pixel) < 100);

		ImageItem broken = addBookmark(view, 1, 3);
		AppWebView brokenWeb = view.buttons[broken.index];
		int toasts = ShadowToast.shownToastCount();
		brokenWeb.client.onPageStarted(brokenWeb, broken.path, null);
		brokenWeb.client.onReceivedError(brokenWeb, -2, "host lookup", broken.path);
		brokenWeb.client.onPageFinished(brokenWeb, broken.path);
		assertFalse(GaldatraStorage.shortcuts.contains(broken));
		assertFalse(GaldatraStorage.shortcutExists(broken.path));
		assertEquals(toasts + 1, ShadowToast.shownToastCount());
	}

	/** Long press on the empty desktop, menu 7's web-page item, the bookmark, then the reload interval of menu 18. */
	private ImageItem addBookmark(DocumentView view, int bookmark, int interval) {
		longPress(view, 160, 40);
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

	private static ImageItem shortcut(String path) {
		for (ImageItem item : GaldatraStorage.shortcuts)
			if (item.path.equals(path))
				return item;
		fail("no shortcut " + path);
		return null;
	}

	/** Where the desktop shows the shortcut: its bounds moved by the desktop offset. */
	private static RectF onScreen(Galdatra app, ImageItem item) {
		RectF r = new RectF(item.bounds);
		r.offset(-app.zoomX, app.cropOffsetY - app.zoomY);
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
