/*
 * Drives the full-screen picture viewer FullScreenDisplay, the watch MyWatch and the help pages
 * WebView1 from the desktop with simulated touches. The helpers at the end fill the page in draw
 * mode, open the full-screen view with a pinch, and tap toolbar keys in the strip between
 * drawingHeight and the bottom of the document view. FullScreenDisplay.view and
 * Galdatra.documentView are static, so the helpers always act on the latest instance started.
 * Results are checked through the started or returned intents and by feeding a viewer's result
 * back to the app.
 */
package com.galdatra.main;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.time.Duration;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** J20 full-screen picture, J21 watch, J22 help. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ViewerTest extends AppHost {

	@Test
	public void aTapOnTheFullScreenPictureScrollsTheFrameToThePoint() {
		Galdatra app = startApp();
		// Ten written lines make the page taller than the drawing area, which the next assertion
		// needs.
		writeLines(10);
		Bitmap page = app.backgroundBitmap;
		assertTrue("the page is taller than the screen", page.getHeight() > app.drawingHeight);
		ShadowActivity.IntentForResult request = pinchOut(app);
		assertEquals(8, request.requestCode);
		FullScreenDisplay display = start(FullScreenDisplay.class, request.intent).get();
		assertSame(page, display.image);
		View view = FullScreenDisplay.view;
		// the tall page is drawn the view's height high, centred across: the tap a quarter into it
		float drawn = view.getHeight() * page.getWidth() / (float) page.getHeight();
		touch(view, (view.getWidth() - drawn) / 2 + drawn / 4, view.getHeight() / 4f);

		ShadowActivity shadow = shadowOf(display);
		assertTrue(display.isFinishing());
		assertEquals(Activity.RESULT_OK, shadow.getResultCode());
		assertEquals(0.25f, shadow.getResultIntent().getFloatExtra("bmpratiox", -1), 0.01f);
		assertEquals(0.25f, shadow.getResultIntent().getFloatExtra("bmpratioy", -1), 0.01f);
		// Checks that no message with code 0 is left queued on the long-press handler.
		assertFalse("the tap cancels the long press", display.longPressTimer.hasMessages(0));

		// The viewer's result is handed back to the app as if the viewer had returned.
		shadowOf(app).receiveResult(request.intent, Activity.RESULT_OK, shadow.getResultIntent());
		assertEquals("scrolled a quarter down the page", page.getHeight() / 4f, app.currentFrame.scrollOffset, 1f);
	}

	@Test
	public void onTheFullScreenPictureAHoldOpensTheWatchTwoFingersZoomOneFingerPansAndAPinchInCloses() {
		Galdatra app = startApp();
		writeLines(2);
		FullScreenDisplay display = start(FullScreenDisplay.class, pinchOut(app).intent).get();
		View view = FullScreenDisplay.view;
		long t = SystemClock.uptimeMillis();
		view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 160, 235, 0));
		// Only a down is sent, then the main looper is advanced 600 ms, so the long-press timer
		// fires and starts the watch.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
		Intent watch = shadowOf(display).getNextStartedActivity();
		assertEquals(MyWatch.class.getName(), watch.getComponent().getClassName());
		assertEquals(view.getWidth(), watch.getIntExtra("screenwidth", 0));
		// The up ends the hold; a release after a long press must not give a tap result.
		view.dispatchTouchEvent(MotionEvent.obtain(t, t + 700, MotionEvent.ACTION_UP, 160, 235, 0));
		assertFalse("no tap result after the hold", display.isFinishing());

		int width = display.image.getWidth();
		// The fingers spread from 100 to 200 apart, twice the distance, so the shown part of the
		// picture halves, e.g. 320 pixels wide becomes 160.
		pinch(view, view.getWidth() / 2f, view.getHeight() / 2f, 100, 200);
		assertEquals("spread to twice the distance: half the picture", width / 2, display.imageRect.width());
		int left = display.imageRect.left;
		// The drag covers 80 pixels; at twice the zoom, a quarter of the view is an eighth of the
		// picture, e.g. 320/8 = 40 image pixels, so the rect's left drops by width/8.
		touch(view, 160, 235, 200, 235, 240, 235);
		assertEquals("dragged right by a quarter of the view: the rect moves left", left - width / 8, display.imageRect.left);
		assertFalse(display.isFinishing());

		display = start(FullScreenDisplay.class, pinchOut(app).intent).get();
		// Fingers closing from 200 to 100 close the viewer with RESULT_CANCELED instead of zooming
		// out.
		pinch(FullScreenDisplay.view, FullScreenDisplay.view.getWidth() / 2f, FullScreenDisplay.view.getHeight() / 2f, 200, 100);
		assertTrue(display.isFinishing());
		assertEquals(Activity.RESULT_CANCELED, shadowOf(display).getResultCode());
	}

	@Test
	public void aPageOf2000PixelsOrMoreCancelsWithTheToast() {
		Galdatra app = startApp();
		// Thirty-two lines push the page to 2000 pixels or more, which the viewer refuses at
		// start.
		writeLines(32);
		assertTrue(app.backgroundBitmap.getHeight() >= 2000);
		FullScreenDisplay display = start(FullScreenDisplay.class, pinchOut(app).intent).get();
		assertTrue(display.isFinishing());
		assertEquals(Activity.RESULT_CANCELED, shadowOf(display).getResultCode());
		// The refusal toast carries an image view whose drawable must come from icon_toobig.
		ImageView pix = ShadowToast.getLatestToast().getView().findViewById(R.id.pix);
		assertEquals(R.drawable.icon_toobig, shadowOf(pix.getDrawable()).getCreatedFromResId());
	}

	@Test
	public void theWatchKeyShowsTheTimeAndATouchClosesIt() {
		Galdatra app = startApp();
		// Key 0 on the second toolbar page is the watch key.
		toolbarPage(1);
		key(0);
		Intent intent = shadowOf(app).getNextStartedActivity();
		assertEquals(MyWatch.class.getName(), intent.getComponent().getClassName());
		MyWatch watch = start(MyWatch.class, intent).get();
		View decor = watch.getWindow().getDecorView();
		Bitmap face = draw(decor);
		int light = 0;
		// Every second pixel is sampled; the low byte of an ARGB pixel is its blue part, and
		// pixels with blue above 0x80 count as light.
		for (int x = 0; x < face.getWidth(); x += 2)
			for (int y = 0; y < face.getHeight(); y += 2)
				if ((face.getPixel(x, y) & 0xff) > 0x80)
					light++;
		assertTrue("hands and time drawn", light > 50);
		assertFalse(watch.isFinishing());
		touch(decor, 100, 100);
		// The window is drawn again after the touch, and only then is the finish checked.
		draw(decor);
		assertTrue(watch.isFinishing());
	}

	@Test
	public void theHelpKeyWritesThePagesAndShowsTheModesPage() {
		Galdatra app = startApp();
		toolbarPage(1);
		key(5);
		Intent intent = shadowOf(app).getNextStartedActivity();
		// Mode 2 selects the modes page, whose file is named help_2_<language>.html.
		assertEquals(2, intent.getIntExtra("mode", -1));
		WebView1 help = start(WebView1.class, intent).get();
		File page = new File(GaldatraStorage.helpDir, "help_2_en.html");
		assertTrue(page.exists());
		assertEquals("file://" + page.getPath(), shadowOf(help.webView).getLastLoadedUrl());
		// Images the pages use are written next to them in the i subfolder.
		assertTrue(new File(GaldatraStorage.helpDir, "i/hand_pinchzoom.png").exists());

		// A web address passed to the client's onLoadResource must be handed to an outside viewer
		// with ACTION_VIEW.
		shadowOf(help.webView).getWebViewClient().onLoadResource(help.webView, "http://www.vendor.example/");
		Intent browser = shadowOf(help).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, browser.getAction());
		assertEquals("http://www.vendor.example/", browser.getDataString());
	}

	@Test
	@Config(qualifiers = "fr")
	public void onAPhoneInFrenchTheHelpKeyShowsTheModesPageInFrench() throws IOException {
		Galdatra app = startApp();
		toolbarPage(1);
		key(5);
		WebView1 help = start(WebView1.class, shadowOf(app).getNextStartedActivity()).get();
		assertFalse(help.isFinishing());
		File page = new File(GaldatraStorage.helpDir, "help_2_fr.html");
		assertEquals("file://" + page.getPath(), shadowOf(help.webView).getLastLoadedUrl());
		String html = new String(Files.readAllBytes(page.toPath()));
		// The written page must hold the French text, not only carry the French name.
		assertTrue(html.contains("<h2>Mode bureau</h2>"));
	}

	/** Lines written in draw mode (key 0; a symbol, then key 2, return, for each), then back to the desktop. */
	private static void writeLines(int lines) {
		toolbarPage(0);
		key(0);
		for (int line = 0; line < lines; line++) {
			// Each line is a four-point stroke moving down and right, then key 2.
			touch(Galdatra.documentView, 100, 100, 110, 130, 120, 160, 130, 190);
			key(2);
		}
		// Key 0 again leaves draw mode for the desktop.
		key(0);
	}

	/** A large pinch on the desktop: the page is shown full screen. */
	private static ShadowActivity.IntentForResult pinchOut(Galdatra app) {
		// A spread from 40 to 200 apart around the centre of the view opens the page full screen.
		pinch(Galdatra.documentView, Galdatra.documentView.getWidth() / 2f, Galdatra.documentView.getHeight() / 2f, 40, 200);
		ShadowActivity.IntentForResult request = shadowOf(app).getNextStartedActivityForResult();
		assertEquals(FullScreenDisplay.class.getName(), request.intent.getComponent().getClassName());
		return request;
	}

	private static float keyY() {
		Galdatra app = (Galdatra) Galdatra.documentView.getContext();
		// Halfway between the bottom of the drawing area and the bottom of the view, e.g. (400 +
		// 470) / 2 = 435.
		return (app.drawingHeight + Galdatra.documentView.getHeight()) / 2f;
	}

	/** The screen shown, then a swipe along the toolbar to the given page of the current mode. */
	private static void toolbarPage(int page) {
		DocumentView view = Galdatra.documentView;
		// The view is drawn and idled first, so the key row is laid out before the swipe.
		draw(view);
		idle();
		float y = keyY();
		for (int i = 0; i < page; i++)
			touch(view, 180, y, 140, y, 100, y, 60, y, 20, y);
	}

	/** A tap on one of the six toolbar keys; the screen is drawn after it, which runs what it queued. */
	private static void key(int slot) {
		DocumentView view = Galdatra.documentView;
		// The x coordinate is the middle of the slot, e.g. slot 2 in a 320-wide view gives
		// 2.5·320/6 ≈ 133.
		touch(view, (slot + 0.5f) * view.getWidth() / 6f, keyY());
		draw(view);
		idle();
	}
}
