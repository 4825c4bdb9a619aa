package com.galdatra.main;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.RectF;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.widget.TextView;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.time.Duration;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** J2 handwrite and edit, J3 frames, J4 save and open: the main screen's document. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class DocumentTest extends AppHost {

	/** A swipe along the toolbar to its next page. */
	private static void nextToolbarPage(Galdatra app) {
		float y = app.drawingHeight + app.toolbarSize / 2f;
		touch(Galdatra.documentView, app.drawingWidth * 0.4f, y, app.drawingWidth * 0.25f, y, app.drawingWidth * 0.05f, y);
	}

	/** A finger stroke on the drawing area, left to right from x. */
	private static void stroke(float x) {
		touch(Galdatra.documentView, x, 100, x + 10, 130, x + 20, 160, x + 30, 190);
	}

	/** The choice of the menu bar shown by Galdatra.showDocumentMenu, tapped as a user does. */
	private static void chooseMenuItem(int index) {
		OptionBarView bar = IconOptionsDialog.barView;
		float band = (IconOptionsDialog.rotated ? bar.getHeight() : bar.getWidth()) / (float) IconOptionsDialog.optionCount;
		float at = band * (index + 0.5f);
		if (IconOptionsDialog.rotated)
			touch(bar, 1, at);
		else
			touch(bar, at, 1);
		draw(bar);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
		draw(Galdatra.documentView);
		idle();
	}

	/** The browser's answer to the request the app made (Grid2 answers with res and addshortcut). */
	private static Intent answerBrowser(Galdatra app, int request, String path) {
		ShadowActivity.IntentForResult started = shadowOf(app).getNextStartedActivityForResult();
		assertNotNull(started);
		assertEquals(Grid2.class.getName(), started.intent.getComponent().getClassName());
		assertEquals(request, started.requestCode);
		assertEquals(request != 2, started.intent.getBooleanExtra("isopen", request == 2));
		Intent answer = new Intent().putExtra("res", path).putExtra("addshortcut", false);
		shadowOf(app).receiveResult(started.intent, Activity.RESULT_OK, answer);
		idle();
		return started.intent;
	}

	private static Galdatra startInDrawMode(AppHost host) {
		Galdatra app = host.startApp();
		assertEquals("the main screen starts on the desktop", 2, app.viewMode);
		key(app, 0);
		assertEquals(0, app.viewMode);
		return app;
	}

	@Test
	public void strokesBecomeSymbolsInTheLineAndDelRemovesTheLast() {
		Galdatra app = startInDrawMode(this);
		stroke(100);
		stroke(200);
		assertEquals(2, app.currentFrame.strokes.size());
		assertEquals(2, app.currentFrame.cursorIndex);
		Stroke first = app.currentFrame.strokes.get(0), second = app.currentFrame.strokes.get(1);
		assertEquals(4, first.groups.get(0).elements.size());
		assertTrue("a symbol has its extent along the line", first.extent > 0.01f && first.extent < 1f);
		// Left to right: the second symbol follows the first on the same line.
		assertEquals(first.bounds.top, second.bounds.top, 0.01f);
		assertTrue(second.bounds.left > first.bounds.left);

		key(app, 1);
		assertEquals(1, app.currentFrame.strokes.size());
		assertSame(first, app.currentFrame.strokes.get(0));
		assertEquals(1, app.currentFrame.cursorIndex);
	}

	@Test
	public void aFrameIsAddedAndRemovedInMode3() {
		Galdatra app = startInDrawMode(this);
		stroke(100);
		key(app, 0);
		assertEquals(2, app.viewMode);
		nextToolbarPage(app);
		assertEquals(1, app.currentToolbarPage[2]);
		key(app, 3);
		assertEquals(3, app.viewMode);

		key(app, 1);
		assertEquals(2, app.frames.size());
		assertSame(app.frames.get(1), app.currentFrame);

		key(app, 0);
		key(app, 3);
		assertEquals(3, app.viewMode);
		key(app, 2);
		chooseMenuItem(0);
		assertEquals(1, app.frames.size());
		assertEquals(1, app.currentFrame.strokes.size());
	}

	@Test
	public void removeAfterNextMakesFrame0CurrentDownToOneFrame() {
		Galdatra app = startInDrawMode(this);
		stroke(100);
		key(app, 0);
		nextToolbarPage(app);
		key(app, 3);
		for (int i = 0; i < 2; i++) {
			key(app, 1);
			key(app, 0);
			key(app, 3);
		}
		java.util.List<ElementStyle> frames = new java.util.ArrayList<>(app.frames);
		assertEquals(3, frames.size());
		// Next twice (from the third frame to the second), remove; Next once more, remove.
		for (int next = 2; next >= 1; next--) {
			for (int i = 0; i < next; i++)
				key(app, 4);
			frames.remove(app.currentFrame);
			key(app, 2);
			chooseMenuItem(0);
			assertEquals(frames, app.frames);
			assertSame(frames.get(0), app.currentFrame);
		}
	}

	/** The top of each band of rows (above height) where the picture has ink. */
	private static java.util.List<Integer> inkLines(Bitmap picture, int height) {
		java.util.List<Integer> tops = new java.util.ArrayList<>();
		boolean above = false;
		for (int y = 0; y < Math.min(height, picture.getHeight()); y++) {
			boolean ink = false;
			for (int x = 0; x < picture.getWidth() && !ink; x++)
				ink = (picture.getPixel(x, y) & 0xC0C0C0) != 0;
			if (ink && !above)
				tops.add(y);
			above = ink;
		}
		return tops;
	}

	@Test
	public void aDraggedFrameIsShownWhereItNowIsInMode3() {
		Galdatra app = startInDrawMode(this);
		stroke(100);
		key(app, 0);
		nextToolbarPage(app);
		key(app, 3);
		int top = inkLines(draw(Galdatra.documentView), app.drawingHeight).get(0);
		// The frame dragged 100 pixels down: its symbol shows there once the finger is up.
		touch(Galdatra.documentView, 160, 30, 160, 80, 160, 130);
		assertEquals(100f / Galdatra.documentView.getViewSize(), app.currentFrame.bounds.top, 0.001f);
		assertEquals(top + 100, inkLines(draw(Galdatra.documentView), app.drawingHeight).get(0), 1);
	}

	@Test
	public void aSavedDocumentOpensWithTheSameFramesAndStrokes() {
		Galdatra app = startInDrawMode(this);
		stroke(100);
		stroke(200);
		key(app, 0);
		Stroke saved = app.currentFrame.strokes.get(1);
		String path = new File(Environment.getExternalStorageDirectory(), "Galdatra/+data/_A/note").getPath();
		// New with changes pending: menu 4 offers to save first; the browser names the file.
		key(app, 1);
		chooseMenuItem(0);
		answerBrowser(app, 2, path);
		assertTrue(new File(path + ".hwo").exists());
		assertTrue(new File(path + ".jpg").length() > 0);
		assertEquals("then the new, empty document", 0, app.currentFrame.strokes.size());
		assertEquals("", app.filePath);

		key(app, 2);
		answerBrowser(app, 1, path);
		assertEquals(path, app.filePath);
		assertEquals(1, app.frames.size());
		assertEquals(2, app.currentFrame.strokes.size());
		Stroke opened = app.currentFrame.strokes.get(1);
		assertEquals(saved.extent, opened.extent, 0f);
		assertEquals(saved.groups.get(0).elements.get(3).x, opened.groups.get(0).elements.get(3).x, 0f);
		assertEquals(saved.groups.get(0).elements.get(3).y, opened.groups.get(0).elements.get(3).y, 0f);
	}

	@Test
	public void newKeepsTheSavedDocumentsBackgroundPicture() throws IOException {
		Galdatra app = startInDrawMode(this);
		stroke(100);
		key(app, 0);
		// The gallery key (desktop page 1, slot 1) and the gallery's answer: a magenta picture.
		Bitmap magenta = Bitmap.createBitmap(200, 300, Bitmap.Config.ARGB_8888);
		magenta.eraseColor(Color.MAGENTA);
		inGallery(magenta);
		nextToolbarPage(app);
		key(app, 1);
		Intent pick = shadowOf(app).getNextStartedActivity();
		shadowOf(app).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://gallery/images/1")));
		idle();
		// The save key names it in the browser; then New.
		while (app.currentToolbarPage[2] != 0)
			nextToolbarPage(app);
		String path = new File(Environment.getExternalStorageDirectory(), "Galdatra/+data/_A/back").getPath();
		key(app, 3);
		answerBrowser(app, 2, path);
		assertTrue(new File(path + "_back.jpg").exists());
		key(app, 1);
		for (String suffix : new String[] { ".hwo", ".jpg", "_back.jpg" })
			assertTrue(suffix, new File(path + suffix).exists());
		key(app, 2);
		answerBrowser(app, 1, path);
		assertEquals(Color.MAGENTA, draw(Galdatra.documentView).getPixel(100, 250) | 0x010001);
	}

	@Test
	public void everyLineOfALongDocumentIsInTheSavedPicture() {
		Galdatra app = startInDrawMode(this);
		for (int i = 0; i < 9; i++) {
			stroke(100);
			key(app, 2);
		}
		key(app, 0);
		// Nine lines, longer than the screen; New with changes pending saves it first (menu 4).
		String path = new File(Environment.getExternalStorageDirectory(), "Galdatra/+data/_A/long").getPath();
		key(app, 1);
		chooseMenuItem(0);
		answerBrowser(app, 2, path);
		assertEquals(9, inkLines(BitmapFactory.decodeFile(path + ".jpg"), Integer.MAX_VALUE).size());
	}

	@Test
	public void aBrokenFileShowsTheErrorAndAnEmptyDocument() throws IOException {
		Galdatra app = startInDrawMode(this);
		stroke(100);
		key(app, 0);
		File broken = new File(Environment.getExternalStorageDirectory(), "Galdatra/+data/_A/broken.hwo");
		DataOutputStream out = new DataOutputStream(new FileOutputStream(broken));
		out.writeInt(300000006);
		out.writeInt(3);
		out.close();
		// Open with changes pending: menu 4, discard (item 1), then the browser.
		key(app, 2);
		chooseMenuItem(1);
		answerBrowser(app, 1, broken.getPath().replace(".hwo", ""));
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		assertEquals(app.getString(R.string.cant_read_file),
				((TextView) dialog.findViewById(R.id.username_view)).getText().toString());
		assertEquals(1, app.frames.size());
		assertEquals(0, app.currentFrame.strokes.size());
		assertEquals("", app.filePath);
	}

	/** A .hwo as saveFile writes it: frames of one symbol each, frame i a child of frame i - 1 in version 300000006, each showing the picture label (under +data) if not empty. */
	private static File writeHwo(String name, int version, int frames, String label) throws IOException {
		File file = new File(Environment.getExternalStorageDirectory(), name + ".hwo");
		DataOutputStream out = new DataOutputStream(new FileOutputStream(file));
		out.writeInt(version);
		out.writeInt(frames);
		for (int f = 0; f < frames; f++) {
			out.writeInt(1); // symbols
			out.writeInt(1); // segments
			out.writeInt(2); // points
			out.writeFloat(0.1f * (f + 1)); out.writeFloat(0.2f);
			out.writeFloat(0.3f); out.writeFloat(0.4f);
			out.writeInt(0); // segment page
			out.writeInt(0); out.writeFloat(1f); out.writeFloat(1f); out.writeFloat(0.5f); // kind, scales, extent
			out.writeFloat(1f); out.writeFloat(0.1f); out.writeFloat(1f); out.writeFloat(0.05f); // scale, line height, font, margin
			out.writeInt(1); out.writeInt(0); out.writeInt(0); out.writeInt(2); // cursor, colour, fill, alignment
			out.writeInt(label.length()); out.writeBytes(label);
			out.writeFloat(0f); out.writeFloat(0f); out.writeFloat(1f); out.writeFloat(1f);
			if (version == 300000006)
				out.writeInt(f - 1);
		}
		out.writeInt(0); out.writeBoolean(false); out.writeBoolean(true); out.writeBoolean(false);
		out.writeInt(1); out.writeInt(0xFF123456);
		out.close();
		return file;
	}

	@Test
	public void loadFileReadsBothVersionsAndRefusesOthers() throws IOException {
		startApp();
		DocumentView view = Galdatra.documentView;
		Galdatra app = (Galdatra) view.getContext();
		String root = Environment.getExternalStorageDirectory().getPath() + "/";
		for (int version : new int[] { 300000005, 300000006 }) {
			writeHwo("v" + version, version, 2, "");
			assertEquals(-1, view.loadFile(root + "v" + version));
			assertEquals(2, app.frames.size());
			assertSame("the stored current frame", app.frames.get(1), app.currentFrame);
			assertEquals(version == 300000006 ? 0 : -1, app.frames.get(1).parentIndex);
			assertEquals(0.2f, app.frames.get(1).strokes.get(0).groups.get(0).elements.get(0).x, 0f);
			assertEquals(2, app.frames.get(1).alignment);
			assertTrue(app.horizontal);
			assertFalse(app.reversed);
			assertEquals(0xFF123456, app.backgroundColor);
		}
		writeHwo("v7", 300000007, 1, "");
		assertEquals(R.string.badversion, view.loadFile(root + "v7"));
		assertEquals(R.string.filenotfound, view.loadFile(root + "none"));
	}

	@Test
	public void theLineFollowsDirectionAndAlignment() {
		Galdatra app = startApp();
		assertTrue(app.horizontal);
		assertTrue("left to right by default", app.reversed);
		// Settings (toolbar page 1, menu 9), document settings, direction: horizontal right to left.
		direction(app, 1);
		assertTrue(app.horizontal);
		assertFalse(app.reversed);

		nextToolbarPage(app);
		key(app, 0);
		assertEquals(0, app.viewMode);
		stroke(150);
		Stroke symbol = app.currentFrame.strokes.get(0);
		float width = app.drawingWidth, margin = app.pageMargin, length = symbol.size * symbol.extent;
		assertTrue(length > 0);
		assertEquals("the line starts at the right margin", width - margin, symbol.left + length, 0.5f);

		// Toolbar page 1, alignment menu: item 2 centres.
		nextToolbarPage(app);
		key(app, 1);
		chooseMenuItem(2);
		assertEquals(1, app.currentFrame.alignment);
		assertEquals(width / 2f, symbol.left + length / 2f, 0.5f);
	}

	/** Settings (toolbar page 1, menu 9), document settings, direction: the given item. */
	private static void direction(Galdatra app, int item) {
		nextToolbarPage(app);
		key(app, 4);
		chooseMenuItem(1);
		org.robolectric.shadows.ShadowAlertDialog settings = shadowOf(org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog());
		settings.clickOnItem(java.util.Arrays.asList(settings.getItems()).indexOf(app.getText(R.string.direction)));
		shadowOf(org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(item);
	}

	@Test
	public void aJustifiedColumnOfOneSymbolKeepsFiniteBounds() {
		Galdatra app = startApp();
		// Document settings (toolbar page 1, menu 9), direction: vertical right to left.
		direction(app, 3);
		assertFalse(app.horizontal);
		nextToolbarPage(app);
		key(app, 0);
		// Alignment menu: item 3 justifies; then a pinch makes the symbols so big that a column holds one.
		nextToolbarPage(app);
		key(app, 1);
		chooseMenuItem(3);
		assertEquals(3, app.currentFrame.alignment);
		while (app.currentToolbarPage[0] != 0)
			nextToolbarPage(app);
		float h = app.drawingHeight;
		pinch(Galdatra.documentView, app.drawingWidth / 2f, h / 2, 60, 240);
		for (int i = 0; i < 3; i++)
			touch(Galdatra.documentView, 150, 0.1f * h, 155, 0.4f * h, 150, 0.7f * h);
		Stroke first = app.currentFrame.strokes.get(0);
		assertNotEquals("the next symbol went to the next column", first.row, app.currentFrame.strokes.get(1).row);
		assertTrue(first.bottom + " along the column", Float.isFinite(first.bottom));
	}

	/** A finger pressed on one symbol and drawn to another selects the symbols between them. */
	private static void select(Stroke from, Stroke to) {
		touch(Galdatra.documentView, from.bounds.centerX(), from.bounds.centerY(), to.bounds.centerX(), to.bounds.centerY());
	}

	@Test
	public void aRangeIsSelectedRecolouredCutPastedAndCopiedInMode1() {
		Galdatra app = startInDrawMode(this);
		for (int i = 0; i < 4; i++)
			stroke(40 + 60 * i);
		java.util.List<Stroke> symbols = new java.util.ArrayList<>(app.currentFrame.strokes);
		key(app, 5);
		assertEquals(1, app.viewMode);
		assertFalse("the key that opens mode 1 acts once", ShadowDialog.getLatestDialog() instanceof ColorPickerDialog);

		// Colour of the range: the picker opens for the selection (mode 1), its choice recolours it.
		select(symbols.get(1), symbols.get(2));
		key(app, 5);
		int green = 0xFF00FF00;
		((ColorPickerDialog) ShadowDialog.getLatestDialog()).listener.onColorPicked(green, 1);
		assertEquals(green, symbols.get(1).color);
		assertEquals(green, symbols.get(2).color);
		assertNotEquals(green, symbols.get(0).color);
		assertNotEquals(green, symbols.get(3).color);

		// Cut (the delete key copies the range first), then paste it back at the cursor.
		select(symbols.get(1), symbols.get(2));
		key(app, 2);
		assertEquals(java.util.Arrays.asList(symbols.get(0), symbols.get(3)), app.currentFrame.strokes);
		assertEquals(1, app.currentFrame.cursorIndex);
		key(app, 4);
		assertEquals(4, app.currentFrame.strokes.size());
		assertEquals(3, app.currentFrame.cursorIndex);
		assertEquals(green, app.currentFrame.strokes.get(2).color);
		assertEquals(symbols.get(2).extent, app.currentFrame.strokes.get(2).extent, 0f);

		// Copy the first symbol (a drag along it selects it alone); a tap puts the cursor after the last one, where it is pasted.
		Stroke first = app.currentFrame.strokes.get(0), last = app.currentFrame.strokes.get(3);
		touch(Galdatra.documentView, first.bounds.centerX(), first.bounds.top + 5, first.bounds.centerX(), first.bounds.bottom - 5);
		key(app, 3);
		assertEquals(4, app.currentFrame.strokes.size());
		touch(Galdatra.documentView, last.bounds.centerX(), last.bounds.centerY());
		assertEquals(4, app.currentFrame.cursorIndex);
		key(app, 4);
		assertEquals(5, app.currentFrame.strokes.size());
		assertNotSame(first, app.currentFrame.strokes.get(4));
		assertEquals(first.extent, app.currentFrame.strokes.get(4).extent, 0f);
	}

	/** One finger event at (x, y) of a touch that began at down. */
	private static void finger(int action, long down, float x, float y) {
		MotionEvent event = MotionEvent.obtain(down, SystemClock.uptimeMillis(), action, x, y, 0);
		Galdatra.documentView.dispatchTouchEvent(event);
		event.recycle();
	}

	@Test
	public void theStrokeIsDrawnWhileWrittenAndHoldingUndoRedoes() {
		Galdatra app = startInDrawMode(this);
		stroke(100);
		stroke(200);
		int background = draw(Galdatra.documentView).getPixel(150, 300);
		long down = SystemClock.uptimeMillis();
		finger(MotionEvent.ACTION_DOWN, down, 150.5f, 250);
		finger(MotionEvent.ACTION_MOVE, down, 150.5f, 280);
		finger(MotionEvent.ACTION_MOVE, down, 150.5f, 320);
		finger(MotionEvent.ACTION_MOVE, down, 150.5f, 360);
		// The pen is a thin red line on black: the pixel under it takes the pen's red.
		assertEquals(0xFFFF0000, app.penPaint.getColor());
		int pixel = draw(Galdatra.documentView).getPixel(150, 300);
		assertEquals("the stroke shows under the finger", background, pixel & 0xFF00FFFF);
		assertTrue(android.graphics.Color.red(pixel) > 0x80);
		finger(MotionEvent.ACTION_UP, down, 150.5f, 360);
		assertEquals(3, app.currentFrame.strokes.size());
		java.util.List<Stroke> symbols = new java.util.ArrayList<>(app.currentFrame.strokes);
		assertEquals("once written it is laid out in the line", background, draw(Galdatra.documentView).getPixel(150, 300));

		key(app, 1);
		key(app, 1);
		assertEquals(1, app.currentFrame.strokes.size());
		// Held, the undo key takes one more, then brings back every symbol undone, in order.
		float y = app.drawingHeight + app.toolbarSize / 2f, x = app.drawingWidth * 1.5f / 6f;
		down = SystemClock.uptimeMillis();
		finger(MotionEvent.ACTION_DOWN, down, x, y);
		assertEquals(0, app.currentFrame.strokes.size());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
		finger(MotionEvent.ACTION_UP, down, x, y);
		idle();
		assertEquals(3, app.currentFrame.strokes.size());
		assertEquals(3, app.currentFrame.cursorIndex);
		for (int i = 0; i < 3; i++)
			assertEquals(symbols.get(i).extent, app.currentFrame.strokes.get(i).extent, 0f);
	}

	/** An event of one or two fingers, at x0, y0 and x1, y1. */
	private static void fingers(int action, long down, float... xy) {
		int count = xy.length / 2;
		MotionEvent.PointerProperties[] ids = new MotionEvent.PointerProperties[count];
		MotionEvent.PointerCoords[] at = new MotionEvent.PointerCoords[count];
		for (int i = 0; i < count; i++) {
			ids[i] = new MotionEvent.PointerProperties();
			ids[i].id = i;
			at[i] = new MotionEvent.PointerCoords();
			at[i].x = xy[2 * i];
			at[i].y = xy[2 * i + 1];
		}
		MotionEvent event = MotionEvent.obtain(down, SystemClock.uptimeMillis(), action, count, ids, at, 0, 0, 1f, 1f, 0, 0, 0, 0);
		Galdatra.documentView.dispatchTouchEvent(event);
		event.recycle();
	}

	@Test
	public void aFrameIsMovedResizedSwitchedAndBroughtToFrontInMode3() {
		Galdatra app = startInDrawMode(this);
		stroke(100);
		key(app, 0);
		nextToolbarPage(app);
		key(app, 3);
		key(app, 1);
		key(app, 0);
		key(app, 3);
		assertEquals(3, app.viewMode);
		ElementStyle first = app.frames.get(0), added = app.frames.get(1);
		assertSame(added, app.currentFrame);
		float size = Galdatra.documentView.getViewSize();

		// One finger on the current frame drags it.
		touch(Galdatra.documentView, 160, 100, 160, 130, 160, 160);
		assertEquals(60f / size, added.bounds.top, 0.001f);
		assertEquals(0f, first.bounds.top, 0f);

		// Two fingers drawn together shrink it to half around its centre across the line.
		RectF before = new RectF(added.bounds);
		long down = SystemClock.uptimeMillis();
		int second = MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT);
		int lift = MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT);
		fingers(MotionEvent.ACTION_DOWN, down, 60, 200);
		fingers(second, down, 60, 200, 260, 200);
		fingers(MotionEvent.ACTION_MOVE, down, 110, 200, 210, 200);
		fingers(lift, down, 110, 200, 210, 200);
		fingers(MotionEvent.ACTION_UP, down, 110, 200);
		idle();
		assertEquals(before.width() / 2f, added.bounds.width(), 0.001f);
		assertEquals(before.height() / 2f, added.bounds.height(), 0.001f);
		assertEquals(before.centerX(), added.bounds.centerX(), 0.001f);
		assertTrue(app.pendingChange);

		// Next frame (pending action 27) wraps to the first and says which it is.
		key(app, 4);
		assertSame(first, app.currentFrame);
		assertEquals("1/2", org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
		key(app, 4);
		assertSame(added, app.currentFrame);
		// To front: the current frame becomes the first of the list.
		key(app, 3);
		assertEquals(java.util.Arrays.asList(added, first), app.frames);
		assertSame(added, app.currentFrame);
		// A tap on the other frame switches to it once the tick comes.
		touch(Galdatra.documentView, first.bounds.left * size + 3, first.bounds.top * size + 3);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
		assertSame(first, app.currentFrame);
	}

	@Test
	public void aPictureFrameIsResizedAlongTheFingersSpanInMode3() throws IOException {
		Galdatra app = startApp();
		// A document of one frame that shows a picture, opened from the browser.
		try (FileOutputStream out = new FileOutputStream(GaldatraStorage.dataDirA + "/pic.jpg")) {
			Bitmap.createBitmap(40, 40, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 95, out);
		}
		File framed = writeHwo("framed", 300000006, 1, "/_A/pic");
		key(app, 2);
		answerBrowser(app, 1, framed.getPath().replace(".hwo", ""));
		nextToolbarPage(app);
		key(app, 3);
		assertEquals(3, app.viewMode);
		assertEquals(GaldatraStorage.dataDirA + "/pic", app.currentFrame.picturePath);
		float width = app.currentFrame.bounds.width();
		// Two fingers 200 across and 100 down from each other, drawn in to 180 across: the picture narrows to 0.9.
		long down = SystemClock.uptimeMillis();
		fingers(MotionEvent.ACTION_DOWN, down, 60, 150);
		fingers(MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), down, 60, 150, 260, 250);
		fingers(MotionEvent.ACTION_MOVE, down, 70, 150, 250, 250);
		assertEquals(0.9f * width, app.currentFrame.bounds.width(), 0.01f);
	}

	@Test
	public void heldVolumeKeysPutTheCursorAtTheEndAndTheStart() {
		Galdatra app = startInDrawMode(this);
		stroke(100);
		stroke(200);
		key(app, 3);
		assertEquals(1, app.currentFrame.cursorIndex);
		for (int code : new int[] { KeyEvent.KEYCODE_VOLUME_DOWN, KeyEvent.KEYCODE_VOLUME_UP }) {
			app.onKeyDown(code, new KeyEvent(KeyEvent.ACTION_DOWN, code));
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
			app.onKeyUp(code, new KeyEvent(KeyEvent.ACTION_UP, code));
			assertEquals(code == KeyEvent.KEYCODE_VOLUME_DOWN ? 2 : 0, app.currentFrame.cursorIndex);
		}
		// Released, the keys leave no jump behind: a held toolbar key repeats its own action.
		float x = app.drawingWidth * 4.5f / 6f, y = app.drawingHeight + app.toolbarSize / 2f;
		long down = SystemClock.uptimeMillis();
		finger(MotionEvent.ACTION_DOWN, down, x, y);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(700));
		finger(MotionEvent.ACTION_UP, down, x, y);
		assertEquals(1, app.currentFrame.cursorIndex);
	}
}
