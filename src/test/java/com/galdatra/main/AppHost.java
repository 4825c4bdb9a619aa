package com.galdatra.main;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import java.util.ArrayList;
import java.util.List;
import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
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

	/** The app's own start: the launcher activity. */
	protected Galdatra startApp() {
		return start(Galdatra.class, new Intent()).get();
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
}
