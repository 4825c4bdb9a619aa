/*
 * Checks the launcher activity Galdatra's start under Robolectric: the folders and alarm it sets
 * up, the toolbar it draws, the finish without storage, the single-instance rule, and the licence
 * dialog shown on an English first start. Each test starts the activity through AppHost's start or
 * startApp and runs queued main-thread work with idle before asserting. Acceptance of the licence
 * outlives the activity within one test, so a later start in the same test behaves differently
 * from the first.
 */
package com.galdatra.main;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Environment;
import java.io.File;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** J1: the launcher activity's start. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartTest extends AppHost {

	@Test
	public void startMakesTheFoldersSchedulesTheAlarmAndDrawsTheToolbar() {
		Galdatra app = startApp();
		assertFalse(app.isFinishing());
		File root = Environment.getExternalStorageDirectory();
		// Each path is relative to the external storage root, and the assertion message names
		// whichever folder is missing.
		for (String folder : new String[] { "Galdatra/+data/_A", "Galdatra/+data/_G", "Galdatra/+agenda",
				"Galdatra/+shortcut", "Galdatra/+data/+location", "Galdatra/+bookmark-icons",
				"Android/data/com.galdatra.main/files/+clipboard", "Android/data/com.galdatra.main/files/+notify" })
			assertTrue(folder, new File(root, folder).isDirectory());
		assertTrue(new File(root, "Android/data/com.galdatra.main/files/.nomedia").exists());
		AlarmManager alarms = (AlarmManager) RuntimeEnvironment.getApplication().getSystemService(Context.ALARM_SERVICE);
		// Only that some alarm is pending is checked, not its time or its intent.
		assertNotNull(shadowOf(alarms).getNextScheduledAlarm());

		Bitmap bitmap = draw(app.getWindow().getDecorView());
		// Sampling every fourth pixel in both directions keeps the loop short; a blank window
		// gives only a few distinct colours, so more than four is taken as the toolbar's icons
		// being drawn.
		java.util.HashSet<Integer> colours = new java.util.HashSet<>();
		for (int x = 0; x < bitmap.getWidth(); x += 4)
			for (int y = 0; y < bitmap.getHeight(); y += 4)
				colours.add(bitmap.getPixel(x, y));
		assertTrue("the toolbar's icons are drawn", colours.size() > 4);
	}

	@Test
	public void withoutStorageTheAppFinishesWithThePicture() {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
		// With storage unmounted the activity finishes at once and shows a toast built from a
		// custom view, so getView is not null.
		ActivityController<Galdatra> unmounted = start(Galdatra.class, new Intent());
		assertTrue(unmounted.get().isFinishing());
		assertNotNull(ShadowToast.getLatestToast().getView());
		// The finished instance is destroyed so it cannot count as a running instance for the
		// starts below.
		unmounted.destroy();

		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		startApp();
		// With storage back, the first start stays and the second finishes, so the failed start
		// left no instance behind.
		assertTrue("still one instance at most", startApp().isFinishing());
	}

	@Test
	public void aSecondInstanceFinishesWithAppRunning() {
		Galdatra first = startApp();
		Galdatra second = startApp();
		assertFalse(first.isFinishing());
		assertTrue(second.isFinishing());
		// documentView is static and shared, so the second start must not take it over from the
		// first.
		assertSame("the keys act on the view shown", first, Galdatra.documentView.getContext());
		assertEquals(first.getString(R.string.app_running), ShadowToast.getTextOfLatestToast());
	}

	/** The licence dialog a first English start shows: OK lets the app go on and is kept for the next start. */
	@Test
	public void theLicenceAcceptedIsKeptAcrossStarts() {
		ActivityController<Galdatra> first = start(Galdatra.class, new Intent());
		AlertDialog licence = (AlertDialog) ShadowDialog.getLatestDialog();
		assertTrue(licence.isShowing());
		assertEquals(first.get().getString(R.string.eula), shadowOf(licence).getTitle().toString());
		licence.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// The click's work is posted to the main looper, so it runs only here.
		idle();
		assertFalse(licence.isShowing());
		assertFalse(first.get().isFinishing());
		// Full teardown makes the next start a new activity that must read the stored acceptance.
		first.pause().stop().destroy();

		Galdatra second = start(Galdatra.class, new Intent()).get();
		assertFalse(second.isFinishing());
		// The latest dialog is still the first one, so the second start opened none.
		assertSame("no licence dialog on the next start", licence, ShadowDialog.getLatestDialog());
	}

	@Test
	public void theLicenceCancelledOrBackedOutFinishesTheApp() {
		ActivityController<Galdatra> first = start(Galdatra.class, new Intent());
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		idle();
		assertTrue(first.get().isFinishing());
		first.pause().stop().destroy();

		Galdatra second = start(Galdatra.class, new Intent()).get();
		// Refusing is not stored, so the dialog is shown again; cancel acts as the back key does.
		ShadowDialog.getLatestDialog().cancel();
		idle();
		assertTrue("asked again, and back finishes", second.isFinishing());
	}

	@Test
	@Config(qualifiers = "fr")
	public void anotherLanguageShowsNoLicence() {
		Galdatra app = start(Galdatra.class, new Intent()).get();
		// Under the French qualifier the licence counts as accepted without any dialog being
		// shown.
		assertTrue(app.eulaAccepted);
		assertNull(ShadowDialog.getLatestDialog());
	}
}
