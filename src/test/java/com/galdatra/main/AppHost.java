package com.galdatra.main;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

import static org.robolectric.Shadows.shadowOf;

/**
 * The host's part for the tests, as a phone does it: external storage mounted, activities started
 * through their whole life cycle (one that finishes in onCreate is not resumed), touches sent to a
 * view, and every started activity destroyed after the test, so the app's static state ends as
 * the phone would leave it.
 */
public abstract class AppHost {
	private final List<ActivityController<? extends Activity>> started = new ArrayList<>();

	@Before
	public void mountStorage() {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
	}

	@After
	public void destroyAll() {
		for (int i = started.size() - 1; i >= 0; i--) {
			ActivityController<? extends Activity> controller = started.get(i);
			if (controller.get().isDestroyed())
				continue;
			if (controller.get().isFinishing() || controller.get().isDestroyed())
				controller.destroy();
			else
				controller.pause().stop().destroy();
		}
	}

	protected <T extends Activity> ActivityController<T> start(Class<T> cls, Intent intent) {
		ActivityController<T> controller = Robolectric.buildActivity(cls, intent).create();
		started.add(controller);
		if (!controller.get().isFinishing())
			controller.start().postCreate(null).resume().visible();
		idle();
		return controller;
	}

	/**
	 * The main screen created anew while another activity ran: that activity's answer comes before the
	 * screen's resume, as Android delivers it; then it is resumed and laid out.
	 */
	protected Galdatra recreatedWithResult(int request, Intent result) {
		ActivityController<Galdatra> controller = Robolectric.buildActivity(Galdatra.class, new Intent()).create().start();
		started.add(controller);
		shadowOf(controller.get()).callOnActivityResult(request, Activity.RESULT_OK, result);
		controller.resume().visible();
		return controller.get();
	}

	/** The app's own start: the launcher activity, its licence dialog accepted with a tap on OK as a user does. */
	protected Galdatra startApp() {
		Galdatra app = start(Galdatra.class, new Intent()).get();
		Dialog licence = ShadowDialog.getLatestDialog();
		if (licence != null && licence.isShowing() && !app.eulaAccepted) {
			((AlertDialog) licence).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
			idle();
		}
		return app;
	}

	protected static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** One finger: down at the first point, moves through the others, up at the last. */
	protected static void touch(View view, float... xy) {
		long down = SystemClock.uptimeMillis();
		int last = xy.length - 2;
		for (int i = 0; i <= last; i += 2) {
			int action = i == 0 ? MotionEvent.ACTION_DOWN : MotionEvent.ACTION_MOVE;
			MotionEvent event = MotionEvent.obtain(down, down + i * 10L, action, xy[i], xy[i + 1], 0);
			view.dispatchTouchEvent(event);
			event.recycle();
		}
		MotionEvent up = MotionEvent.obtain(down, down + xy.length * 10L, MotionEvent.ACTION_UP, xy[last], xy[last + 1], 0);
		view.dispatchTouchEvent(up);
		up.recycle();
		idle();
	}

	/** What the view shows, drawn into a bitmap. */
	protected static Bitmap draw(View view) {
		Bitmap bitmap = Bitmap.createBitmap(Math.max(1, view.getWidth()), Math.max(1, view.getHeight()), Bitmap.Config.ARGB_8888);
		view.draw(new Canvas(bitmap));
		return bitmap;
	}

	/** Two fingers about (cx, cy), moved from one distance apart to another. */
	protected static void pinch(View view, float cx, float cy, float from, float to) {
		long t = SystemClock.uptimeMillis();
		view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, cx - from / 2, cy, 0));
		view.dispatchTouchEvent(twoFingers(t, MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), cx, cy, from));
		for (int step = 1; step <= 4; step++)
			view.dispatchTouchEvent(twoFingers(t, MotionEvent.ACTION_MOVE, cx, cy, from + (to - from) * step / 4));
		view.dispatchTouchEvent(twoFingers(t, MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), cx, cy, to));
		view.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, cx - to / 2, cy, 0));
		idle();
	}

	/** Both fingers of a pinch, distance apart about (cx, cy). */
	private static MotionEvent twoFingers(long t, int action, float cx, float cy, float distance) {
		MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[2];
		MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[2];
		for (int i = 0; i < 2; i++) {
			properties[i] = new MotionEvent.PointerProperties();
			properties[i].id = i;
			properties[i].toolType = MotionEvent.TOOL_TYPE_FINGER;
			coords[i] = new MotionEvent.PointerCoords();
			coords[i].x = cx + (i == 0 ? -distance : distance) / 2;
			coords[i].y = cy;
			coords[i].pressure = 1;
		}
		return MotionEvent.obtain(t, t + 50, action, 2, properties, coords, 0, 0, 1, 1, 0, 0, 0, 0);
	}

	/** A tap on toolbar slot 0..5 of the main screen, then the screen drawn (onDraw starts a queued action). */
	protected static void key(Galdatra app, int slot) {
		touch(Galdatra.documentView, app.drawingWidth * (slot + 0.5f) / 6f, app.drawingHeight + app.toolbarSize / 2f);
		draw(Galdatra.documentView);
		idle();
	}

	/** The next frames of the browser, until its scheduled action has run. */
	protected static void frames(Grid2 grid) {
		for (int i = 0; i < 20; i++) {
			draw(Grid2.gridView);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2));
			if (grid.pendingAction == 0) break;
		}
	}

	/** A key of the browser's toolbar, then its frames. */
	protected static void tapSlot(Grid2 grid, int slot) {
		touch(Grid2.gridView, (slot + 0.5f) * grid.screenWidth / 6, grid.screenHeight - grid.buttonSize / 2f);
		frames(grid);
	}

	/** The picture as the gallery's one picture. */
	protected static void inGallery(Bitmap bitmap) throws IOException {
		File picture = new File(Environment.getExternalStorageDirectory(), "DCIM/picked.jpg");
		picture.getParentFile().mkdirs();
		try (FileOutputStream out = new FileOutputStream(picture)) {
			bitmap.compress(Bitmap.CompressFormat.JPEG, 95, out);
		}
		Gallery.path = picture.getPath();
		Robolectric.setupContentProvider(Gallery.class, "gallery");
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
}
