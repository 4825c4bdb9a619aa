package com.galdatra.main;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.graphics.RectF;
import java.io.File;
import java.time.Duration;
import org.junit.Test;
import org.junit.runner.RunWith;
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
		for (int i = 0; i < grid.itemCount; i++) {
			if (grid.itemNames[grid.itemOrder[i]].equals(name)) {
				RectF r = grid.itemRects[grid.itemOrder[i]];
				touch(Grid2.gridView, r.centerX(), r.centerY() - grid.scrollY);
				frames(grid);
				return;
			}
		}
		fail(name + " not shown in " + grid.currentFolder);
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
