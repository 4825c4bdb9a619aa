package com.galdatra.main;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Rect;
import android.os.Environment;
import java.io.File;
import java.io.FileOutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** J12-J16: the agenda, its events, their alarms and the notification list. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AgendaTest extends AppHost {

	private static String agenda() {
		return Environment.getExternalStorageDirectory().getAbsolutePath() + "/Galdatra/+agenda";
	}

	private static String today() {
		return agenda() + "/" + new SimpleDateFormat("yyyy/MM/dd").format(new Date());
	}

	/** An event as the app saves it: name.hwo and its picture name.jpg, in a folder of the agenda. */
	private static String event(String folder, String name, int colour) throws Exception {
		new File(folder).mkdirs();
		String path = folder + "/" + name;
		FileOutputStream hwo = new FileOutputStream(path + ".hwo");
		hwo.write(new byte[] { 0 });
		hwo.close();
		Bitmap picture = Bitmap.createBitmap(40, 40, Bitmap.Config.ARGB_8888);
		picture.eraseColor(colour);
		FileOutputStream jpg = new FileOutputStream(path + ".jpg");
		picture.compress(Bitmap.CompressFormat.JPEG, 95, jpg);
		jpg.close();
		return path;
	}

	/** The user taps "Open" on the desktop's toolbar and picks "+agenda" in the browser. */
	private Galdatra openAgenda() {
		Galdatra app = startApp();
		DocumentView view = Galdatra.documentView;
		touch(view, 2.5F * view.getWidth() / 6, app.cropOffsetY + 20);
		draw(view);
		ShadowActivity.IntentForResult browser = shadowOf(app).getNextStartedActivityForResult();
		assertEquals(Grid2.class.getName(), browser.intent.getComponent().getClassName());
		shadowOf(app).receiveResult(browser.intent, Activity.RESULT_OK, new Intent().putExtra("res", agenda()));
		idle();
		return app;
	}

	private static boolean near(int pixel, int colour) {
		return Math.abs(Color.red(pixel) - Color.red(colour)) < 40 && Math.abs(Color.green(pixel) - Color.green(colour)) < 40
				&& Math.abs(Color.blue(pixel) - Color.blue(colour)) < 40;
	}

	@Test
	public void theAgendaShowsTodaysEventsAndTheDailyOnes() throws Exception {
		String once = event(today(), "09-00-10-00-15_0", Color.RED);
		String daily = event(agenda() + "/all", "14-00-15-30_0", Color.BLUE);
		Galdatra app = openAgenda();
		assertEquals(4, app.viewMode);
		Bitmap shown = draw(Galdatra.documentView);
		assertEquals(2, app.events.length);
		assertEquals(once, app.events[0].label);
		assertEquals(daily, app.events[1].label);
		int[] colours = { Color.RED, Color.BLUE };
		for (int i = 0; i < 2; i++) {
			Rect box = app.events[i].srcRect;
			assertTrue("event " + i + " drawn in its time box", near(shown.getPixel(box.centerX(), box.centerY()), colours[i]));
		}
	}
}
