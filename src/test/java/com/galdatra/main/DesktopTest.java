package com.galdatra.main;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.RectF;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.widget.GridView;
import java.io.File;
import java.time.Duration;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;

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
