package com.galdatra.main;

import android.app.AlertDialog;
import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.View;
import android.view.ViewGroup;
import java.time.Duration;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import android.os.Looper;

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
		int height = Galdatra.documentView.getHeight();
		assertEquals(height / 14, app.offsetY);
		app.finish();
		first.pause().stop().destroy();
		SharedPreferences prefs = app.getSharedPreferences("fngpaintprefs", 0);
		assertTrue(prefs.getBoolean("timeFormat23", false));
		// a new process starts with the class's initial toolbar width
		GaldatraStorage.toolBarSizeRatio = 9;

		app = startApp();
		assertTrue(GaldatraStorage.use24Hour);
		assertEquals(height / 14, app.offsetY);
		openSettings(app, 3);
		itemOf(996, R.string.time_format);
		assertEquals(0, ShadowAlertDialog.getLatestAlertDialog().getListView().getCheckedItemPosition());
		// the toolbar width is a static the next tests share: back to the regular one
		openSettings(app, 3);
		itemOf(996, R.string.toolbar_width);
		itemOf(19, R.string.regular);
		assertEquals(9, GaldatraStorage.toolBarSizeRatio);
	}

	/** Menu 9 from the toolbar's second page, slot 4, then one of its icons (0 frame, 1 document, 2 input, 3 app). */
	private static void openSettings(Galdatra app, int icon) {
		if (app.modeCounters[app.viewMode] == 0)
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
		touch(view, (slot + 0.5f) * view.getWidth() / 6f, app.cropOffsetY + app.offsetY / 2f);
	}

	private static void swipeToolbar(Galdatra app) {
		DocumentView view = Galdatra.documentView;
		float y = app.cropOffsetY + app.offsetY / 2f, w = view.getWidth();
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
