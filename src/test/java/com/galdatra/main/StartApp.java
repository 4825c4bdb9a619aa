package com.galdatra.main;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import java.io.File;
import java.io.FileOutputStream;
import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

import static org.robolectric.Shadows.shadowOf;

/**
 * The start command's host: mounts external storage as a phone has it, starts an activity of the app
 * (the launcher activity Galdatra, or -Dactivity=NAME) and writes what its window, and any dialog on
 * top, shows as PNG files under target/.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

	public static void main(String[] args) {
		Result result = JUnitCore.runClasses(StartApp.class);
		result.getFailures().forEach(f -> System.out.println(f.getTrace()));
		System.exit(result.wasSuccessful() ? 0 : 1);
	}

	@Test
	public void start() throws Exception {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		String name = System.getProperty("activity", "Galdatra");
		Class<? extends Activity> cls = Class.forName("com.galdatra.main." + name).asSubclass(Activity.class);
		Activity activity = Robolectric.buildActivity(cls, new Intent()).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		write(activity.getWindow().getDecorView(), new File("target/start-" + name + ".png"));
		Dialog dialog = ShadowDialog.getLatestDialog();
		if (dialog != null && dialog.isShowing()) {
			write(dialog.getWindow().getDecorView(), new File("target/start-" + name + "-dialog.png"));
			// The licence dialog of a first English start: accepted with a tap on OK, as a user does.
			if (activity instanceof Galdatra && !((Galdatra) activity).eulaAccepted) {
				((AlertDialog) dialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
				shadowOf(Looper.getMainLooper()).idle();
				write(activity.getWindow().getDecorView(), new File("target/start-" + name + "-accepted.png"));
			}
		}
		System.out.println(name + (activity.isFinishing() ? " finished" : " is running") + "; pictures under target/");
	}

	private static void write(View view, File file) throws Exception {
		int width = Math.max(1, view.getWidth()), height = Math.max(1, view.getHeight());
		Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		view.draw(new Canvas(bitmap));
		try (FileOutputStream out = new FileOutputStream(file)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
	}
}
