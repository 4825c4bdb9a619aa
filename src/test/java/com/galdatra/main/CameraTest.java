/*
 * Robolectric tests drive the camera screen as the main screen or the folder editor starts it,
 * using a shadowed Camera whose takePicture hands back a prepared red 160x120 JPEG and whose open
 * can be made to fail. Setup declares the camera features and an accelerometer, and makes
 * AsyncTasks run inline. Helpers open the screen, raise its surface, tilt the phone, shoot, and
 * tap a review band, in that order. Tests then check the result code, the intent extras and the
 * files written. The static photo and inUse fields are shared by setup, the shadow and the tests,
 * and setup resets both before every test.
 */
package com.galdatra.main;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.hardware.Camera;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.SurfaceHolder;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** J19: the camera screen as the main screen starts it. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = CameraTest.PhotoCamera.class)
public class CameraTest extends AppHost {

	/** The camera device: takePicture hands the JPEG callback the photo the test made. */
	@Implements(Camera.class)
	public static class PhotoCamera extends ShadowCamera {
		/**
		 * Static because the shadow's instance methods and the setup both reach it; set before any
		 * shot is taken.
		 */
		static byte[] photo;
		/** Another app holds the camera: opening it fails as on a phone. */
		static boolean inUse;
		/**
		 * The real Camera being shadowed, passed back to the JPEG callback so the screen receives
		 * the same device object it opened.
		 */
		@RealObject Camera camera;

		/**
		 * Throws while inUse is set; otherwise it delegates to ShadowCamera.open.
		 */
		@Implementation
		protected static Camera open() {
			if (inUse)
				throw new RuntimeException("Fail to connect to camera service");
			return ShadowCamera.open();
		}

		/**
		 * Skips the shutter and raw callbacks and calls the JPEG one synchronously, so the photo
		 * bytes arrive inside the call that took the picture.
		 */
		@Implementation
		protected void takePicture(Camera.ShutterCallback shutter, Camera.PictureCallback raw, Camera.PictureCallback jpeg) {
			jpeg.onPictureTaken(photo, camera);
		}
	}

	private Galdatra app;
	/**
	 * The last start-for-result, kept so a test can hand its intent back through receiveResult or
	 * start the camera screen again with it.
	 */
	private ShadowActivity.IntentForResult request;

	@Before
	public void phoneWithCamera() {
		Context context = RuntimeEnvironment.getApplication();
		// Robolectric's package manager then reports the camera and autofocus features as present.
		shadowOf(context.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA, true);
		shadowOf(context.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA_AUTOFOCUS, true);
		// One accelerometer is registered so that hold can find it by getDefaultSensor and reach
		// its listeners.
		shadowOf((SensorManager) context.getSystemService(Context.SENSOR_SERVICE))
				.addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
		// AsyncTask work runs on the calling thread, so saving finishes within the tap or idle
		// that starts it.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		// The photo is landscape, so a 120x160 result shows a quarter turn, and a red channel near
		// 255 shows the pixels came from this photo; native graphics mode gives real compress and
		// decode.
		Bitmap photo = Bitmap.createBitmap(160, 120, Bitmap.Config.ARGB_8888);
		photo.eraseColor(Color.RED);
		ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
		photo.compress(Bitmap.CompressFormat.JPEG, 90, jpeg);
		PhotoCamera.photo = jpeg.toByteArray();
		// Static state outlives a test; cancelReturnsCanceled sets it true.
		PhotoCamera.inUse = false;
	}

	/** The main screen's pending action 9 starts the camera screen. */
	private CameraPreview openCamera() {
		app = startApp();
		// The queued action is consumed when the view draws on the next line.
		Galdatra.documentView.queuedAction = 9;
		draw(Galdatra.documentView);
		request = shadowOf(app).getNextStartedActivityForResult();
		// Request code 3 marks the main screen's camera request; the folder editor uses 2.
		assertEquals(3, request.requestCode);
		assertEquals(CameraPreview.class.getName(), request.intent.getComponent().getClassName());
		// With true as the default, this passes only if the extra is present and false.
		assertFalse(request.intent.getBooleanExtra("iscreatefolder", true));
		return preview(request.intent);
	}

	/** The camera screen started with the intent its caller made; its surface comes up 800x480. */
	private CameraPreview preview(Intent intent) {
		CameraPreview camera = start(CameraPreview.class, intent).get();
		// The fake holder calls no callbacks itself, so each registered callback gets
		// surfaceCreated, then surfaceChanged at 800x480.
		ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf(CameraPreview.surfaceView).getFakeSurfaceHolder();
		for (SurfaceHolder.Callback callback : holder.getCallbacks())
			callback.surfaceCreated(holder);
		holder.emitSurfaceChanged(PixelFormat.RGBA_8888, 800, 480);
		return camera;
	}

	/** The phone held so: accelerometer values along x and y. */
	private static void hold(float x, float y) {
		SensorManager sensors = (SensorManager) RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE);
		// Gravity of 9.8 on y means upright and on x means on its side; the timestamp is fixed at
		// 1.
		shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
				.setSensor(sensors.getDefaultSensor(Sensor.TYPE_ACCELEROMETER)).setValues(new float[] { x, y, 0f })
				.setTimestamp(1).build());
	}

	/** A tap in the shutter circle, the focus reported, the photo saved; the screen shows the review. */
	private void shoot(CameraPreview camera) {
		touch(camera.getWindow().getDecorView(), camera.centerX, camera.centerY);
		ShadowCamera device = shadowOf(camera.camera);
		// The tap requests autofocus; reporting success leads to takePicture, and idling 10 ms
		// runs the posted work.
		assertTrue(device.hasRequestedAutoFocus());
		device.invokeAutoFocusCallback(true, camera.camera);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
		assertTrue(camera.reviewing);
	}

	/** A tap on the review icon in band 0..3 (top to bottom), then the screen draws and acts. */
	private static void pick(CameraPreview camera, int band) {
		// Bands are screenHeight/4 tall: with a height of 480, band 3 is tapped at y = 3*120+20 =
		// 380, 10 pixels in from the right edge.
		touch(camera.getWindow().getDecorView(), camera.screenWidth - 10, band * camera.screenHeight / 4 + 20);
		draw(camera.overlay);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
	}

	@Test
	public void aShotKeptBecomesTheClipboardPictureAndTheDocumentsBackground() {
		CameraPreview camera = openCamera();
		hold(0f, 9.8f); // upright: the photo turns a quarter
		shoot(camera);
		pick(camera, 3); // held upright the icons run bottom to top: keep is the lowest

		assertTrue(camera.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(camera).getResultCode());
		Intent result = shadowOf(camera).getResultIntent();
		// The default of -1 means a 0 here requires the extra to be set.
		assertEquals(0f, result.getFloatExtra("rotateangle", -1f), 0f);
		Bitmap clipboard = BitmapFactory.decodeFile(GaldatraStorage.filesDir + "clipboard.jpg");
		// 120 wide by 160 high is the 160x120 photo turned a quarter.
		assertEquals(120, clipboard.getWidth());
		assertEquals(160, clipboard.getHeight());

		// The result goes to the main screen under the original request intent.
		shadowOf(app).receiveResult(request.intent, Activity.RESULT_OK, result);
		assertNotNull(app.backgroundBitmap);
		assertTrue(app.backgroundBitmap.getHeight() > app.backgroundBitmap.getWidth());
		assertTrue(app.pendingChange);
	}

	/** The main screen recreated while the camera ran gets the kept shot before its resume: it shows after the first layout. */
	@Test
	public void aShotKeptWhileTheMainScreenWasRecreatedShowsAfterItsLayout() throws Exception {
		// The first main screen is taken through to destroy, so the next one is a fresh instance.
		start(Galdatra.class, new Intent()).pause().stop().destroy();
		// The clipboard file is written directly, standing where the camera screen would have
		// saved it.
		try (FileOutputStream out = new FileOutputStream(GaldatraStorage.filesDir + "clipboard.jpg")) {
			out.write(PhotoCamera.photo);
		}
		app = recreatedWithResult(3, new Intent().putExtra("rotateangle", 0f));
		assertFalse(app.reloadPending);
		assertEquals(GaldatraStorage.filesDir + "clipboard.jpg", app.backPath);
		// The document's pixel at (100,100) must have a red channel within 40 of 255.
		assertEquals(255, Color.red(draw(Galdatra.documentView).getPixel(100, 100)), 40);
	}

	@Test
	public void aShotKeptForAFolderBecomesTheFoldersIconAndNotTheBackground() {
		app = startApp();
		// The main screen's contact key starts the contact browser, whose new-folder key starts PhoneMail.
		DocumentView main = Galdatra.documentView;
		// 4.5/6 of the width is the centre of the fifth of six key columns, just above the bottom
		// edge.
		touch(main, 4.5f * main.getWidth() / 6, main.getHeight() - 2);
		draw(main);
		idle();
		Grid2 grid = start(Grid2.class, shadowOf(app).getNextStartedActivityForResult().intent).get();
		frames(grid);
		// width/12 is the centre of the first of six columns, half a button up from the bottom.
		touch(Grid2.gridView, grid.screenWidth / 12f, grid.screenHeight - grid.buttonSize / 2f);
		frames(grid);
		PhoneMail mail = start(PhoneMail.class, shadowOf(grid).getNextStartedActivityForResult().intent).get();
		float slot = PhoneMail.view.slotWidth; // icon slots counted from the right edge
		tap(mail, 3, mail.viewWidth - slot / 2); // the camera key
		request = shadowOf(mail).getNextStartedActivityForResult();
		assertEquals(2, request.requestCode);
		assertTrue(request.intent.getBooleanExtra("iscreatefolder", false));
		// Taken before the shot so assertSame can show the shared background was left unchanged.
		Bitmap shared = GaldatraStorage.backgroundBitmap;
		CameraPreview camera = preview(request.intent);
		hold(0f, 9.8f);
		shoot(camera);
		pick(camera, 3);

		assertEquals(Activity.RESULT_OK, shadowOf(camera).getResultCode());
		assertSame("the shot is not made the document's background", shared, GaldatraStorage.backgroundBitmap);
		shadowOf(mail).receiveResult(request.intent, Activity.RESULT_OK, shadowOf(camera).getResultIntent());
		// 4.5 slots from the right edge is the centre of the fifth icon slot.
		tap(mail, 6, mail.viewWidth - 4.5f * slot); // storage only
		// Row 14, plus the entry count (at least 1), plus one.
		tap(mail, 14 + Math.max(1, mail.currentList().size()) + 1, mail.viewWidth / 4f); // the save bar after the entries
		assertTrue(shadowOf(mail).getResultIntent().getBooleanExtra("done", false));
		File[] made = new File(grid.currentFolder).listFiles((dir, name) -> name.endsWith(".jpg"));
		Bitmap icon = BitmapFactory.decodeFile(made[0].getPath());
		assertEquals("held upright, the icon turns a quarter", 120, icon.getWidth());
		assertEquals(160, icon.getHeight());
		// (60,80) is the centre of the 120x160 icon.
		assertEquals(255, Color.red(icon.getPixel(60, 80)), 40);
	}

	/** A tap on a row of the folder editor; the D-pad scrolls to it. */
	private static void tap(PhoneMail mail, int row, float x) {
		KeypadView view = PhoneMail.view;
		draw(view);
		idle();
		// A row's top is row*itemSize; down keys are sent while its bottom lies below the visible
		// height, at most 40 times, so the loop ends even if scrolling stops.
		float top = row * view.itemSize;
		for (int i = 0; i < 40 && top + view.itemSize - view.scrollOffset > mail.viewHeight; i++)
			mail.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_DOWN));
		// The row's centre in view coordinates, after the scroll offset is taken off.
		touch(view, x, top - view.scrollOffset + view.itemSize / 2f);
		draw(view);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(5));
		draw(view);
	}

	@Test
	public void aShotSavedToTheCameraFolderWritesItsThreeFilesAndThePreviewGoesOn() {
		CameraPreview camera = openCamera();
		hold(9.8f, 0f); // on its side, as the screen stands
		shoot(camera);
		pick(camera, 1);

		assertFalse(camera.isFinishing());
		File[] files = new File(GaldatraStorage.dataDirB).listFiles();
		// The .hwo file, its _back.jpg and its .jpg.
		assertEquals(3, files.length);
		String base = null;
		for (File f : files)
			if (f.getName().endsWith(".hwo"))
				base = f.getPath().substring(0, f.getPath().length() - 4);
		// Date and time fields with a _0 suffix; the path is the failure message.
		assertTrue(base, new File(base).getName().matches("\\d{4}-\\d\\d-\\d\\d--\\d\\d-\\d\\d-\\d\\d_0"));
		// The back image keeps the photo's width of 160; the item is 400x300, the same 4:3 shape.
		assertEquals(160, BitmapFactory.decodeFile(base + "_back.jpg").getWidth());
		Bitmap item = BitmapFactory.decodeFile(base + ".jpg");
		assertEquals(400, item.getWidth());
		assertEquals(300, item.getHeight());
		assertTrue(shadowOf(camera.camera).isPreviewing());

		// A second shot passing its checks shows the preview went on after the save.
		shoot(camera);
	}

	@Test
	public void theCentreKeyShootsWithoutFocusAfterFourSecondsAndDiscardDropsThePhoto() {
		CameraPreview camera = openCamera();
		hold(9.8f, 0f);
		draw(camera.overlay); // the hint shows, then goes
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
		camera.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_CENTER));
		assertTrue(camera.capturing);
		// 3990 ms is just short of four seconds; the further 20 ms passes it.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3990));
		assertFalse(camera.reviewing);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
		assertTrue(camera.reviewing);
		assertTrue(new File(camera.tmpPath).exists());

		// Band 2 is discard.
		pick(camera, 2);
		assertFalse(new File(camera.tmpPath).exists());
		assertFalse(camera.isFinishing());
		assertTrue(shadowOf(camera.camera).isPreviewing());
		String[] saved = new File(GaldatraStorage.dataDirB).list();
		// list returns null when the folder does not exist.
		assertTrue(saved == null || saved.length == 0);
	}

	@Test
	public void cancelReturnsCanceled() {
		CameraPreview camera = openCamera();
		hold(9.8f, 0f);
		shoot(camera);
		// Held on its side, band 3 is cancel, while held upright it is keep, as the icon order
		// reverses.
		pick(camera, 3);
		assertTrue(camera.isFinishing());
		assertEquals(Activity.RESULT_CANCELED, shadowOf(camera).getResultCode());

		PhotoCamera.inUse = true; // the screen says so and returns cancelled
		// The same request intent is reused, now with the camera held by another app.
		camera = preview(request.intent);
		assertEquals(camera.getString(R.string.no_camera), ShadowToast.getTextOfLatestToast());
		assertTrue(camera.isFinishing());
		assertEquals(Activity.RESULT_CANCELED, shadowOf(camera).getResultCode());
	}
}
