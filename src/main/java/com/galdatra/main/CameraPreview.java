/*
 * Full-screen landscape camera screen that takes one photo at a time and then offers choices for
 * it. setupPreview configures the camera for a given surface size. Touches and the D-pad centre
 * key call capture, which either starts autofocus with a 4000 ms timer or shoots at once. Once a
 * photo file exists at tmpPath, drawOverlay and onTouchEvent switch to a review of it with four
 * icons. A tap on an icon stores its index in pendingAction, and handleTimer carries it out: keep
 * the photo and return RESULT_OK, save it as a new item, discard it and resume the preview, or
 * cancel. The boolean flags and pendingAction are shared by the timer, the touch code and the
 * overlay, which onCreate links through static handles.
 */
package com.galdatra.main;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ImageFormat;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.hardware.Camera;
import android.os.Bundle;
import android.util.FloatMath;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.OrientationEventListener;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;

import java.io.File;
import java.util.List;

public class CameraPreview extends Activity {

	/**
	 * Built in the instance initializer from GaldatraStorage.filesDir, so that path must already
	 * be set when this activity is instantiated.
	 */
	String tmpPath;

	// camera device and settings
	public Camera camera;
	/**
	 * Set in setupPreview from the device feature; decides whether capture focuses first or shoots
	 * at once.
	 */
	public boolean hasAutoFocus;
	public boolean largeScreen;

	// screen metrics
	public int screenWidth;
	public int screenHeight;

	// state variables
	public boolean createFolder;
	/**
	 * True from the start of autofocus until handleTimer fires the shutter; while set, capture and
	 * touches are ignored.
	 */
	public boolean capturing;
	public boolean reviewing;
	/**
	 * Tracks whether camera.startPreview is running; capture requires it.
	 */
	public boolean previewing;
	public boolean landscape;
	public boolean showHint;

	public int sensorOrientation;
	/**
	 * Orientation frozen for the current photo: 1 and 2 count as landscape, 1 and 4 reverse the
	 * icon order, and -1 means none yet.
	 */
	public int orientation;
	public int lastOrientation;
	/**
	 * -1 means no action; 0 to 3 is the icon index chosen in review.
	 */
	public int pendingAction;

	// icons
	private Bitmap folderIcon;
	private Bitmap camFolderIcon;
	private Bitmap moreIcon;
	private Bitmap closeIcon;
	private Bitmap closeSmallIcon;
	private Bitmap rotatedFolderIcon;
	private Bitmap rotatedCamFolderIcon;
	private Bitmap rotatedMoreIcon;
	/**
	 * Stays 0 after a successful in-memory rotation; holds the angle when rotating ran out of
	 * memory, and is returned in the rotateangle extra.
	 */
	float rotateAngle;

	// drawing constants
	private float circleRadius;
	public int centerX;
	public int centerY;
	/**
	 * Half the longer screen side; saved item images are scaled to it.
	 */
	public int maxDimension;

	// listener for detecting device orientation changes
	private OrientationEventListener orientationListener;

	// camera callback functions
	Camera.AutoFocusCallback autoFocusCallback;
	Camera.PictureCallback pictureCallback;

	// time the capture started
	private long startTime;

	// UI elements
	public PreviewOverlayView overlay;
	public static CameraSurfaceView surfaceView;

	// timer
	static CameraHandler handler;

	{
		// init variables
		tmpPath = GaldatraStorage.filesDir + "tmp.jpg";

		// set callbacks
		autoFocusCallback = new FocusCallback(this);
		pictureCallback = new PhotoCallback(this);
	}

	// rotates an image, loads it into memory, saves the rotated image back into
	// a file, returns the bitmap object
	private Bitmap loadPhoto(String path) {
		Bitmap result;
		// Requests a collection before decoding a full-size photo, and again before the rotated
		// copy is made.
		System.gc();
		float angle;
		rotateAngle = 0f;
		File f = new File(path);

		if (f.exists()) {
			// Maps orientation to degrees: 1 gives 90, 2 gives -90, 3 gives 0, and any other
			// value, including 4 and -1, gives 180.
			angle = (orientation == 1) ? 90f : (orientation == 2) ? -90f
					: (orientation == 3) ? 0f : 180;
			result = null;

			try {
				result = BitmapFactory.decodeFile(path);
			} catch (OutOfMemoryError ex) {
			}

			// An undecodable photo, or one too large for memory, finishes the screen as cancelled
			// and returns null.
			if (result == null) {
				cancel();
				result = null;
			} else if (angle != 0f) {
				Matrix matrix = new Matrix();
				matrix.postRotate(angle);
				System.gc();
				try {
					// If this copy runs out of memory, result still holds the unrotated decode and
					// rotateAngle keeps the angle.
					result = Bitmap.createBitmap(result, 0, 0,
							result.getWidth(), result.getHeight(), matrix, true);
				} catch (OutOfMemoryError ex) {
					rotateAngle = angle;
				}

				// Only a successful rotation rewrites the file, with the rotated bitmap at the
				// same path; an angle of 0 leaves the file as taken.
				if (rotateAngle == 0f && result != null) {
					// save rotated image
					f.delete();
					GaldatraStorage.saveBitmap(result, path);
				}
			}
		} else {
			result = null;
		}

		return result;
	}

	// called by the timer: hides the hint, takes the photo once the focus
	// delay is over or carries out the action the user picked
	static void handleTimer(CameraPreview preview) {
		// The branches are tried in order and one runs per call: hide the hint, fire the shutter
		// after autofocus, carry out the chosen action, or else enter review.
		if (preview.showHint) {
			preview.showHint = false;
			preview.overlay.invalidate();
		} else if (preview.capturing) {
			preview.capturing = false;
			preview.previewing = false;
			preview.camera.stopPreview();
			preview.camera.takePicture(null, null, preview.pictureCallback);
			preview.overlay.invalidate();
		} else if (preview.pendingAction != -1) {
			int action = preview.pendingAction;
			// Action 2 deleted the photo when it was tapped, so it normally finds no file here and
			// takes the restart path.
			boolean exists = new File(preview.tmpPath).exists();
			preview.reviewing = false;

			if (action == 0) {
				if (exists) {
					// In create-folder mode the photo is only copied to the clipboard file;
					// otherwise it is first loaded, rotated and kept as the background bitmap.
					if (!preview.createFolder) {
						Bitmap photo = preview.loadPhoto(preview.tmpPath);
						// A photo that cannot be decoded has cancelled the screen: nothing is kept.
						if (photo == null) {
							preview.pendingAction = -1;
							return;
						}
						GaldatraStorage.backgroundBitmap = photo;
					}

					File clipboard = new File(GaldatraStorage.filesDir
							+ "clipboard.jpg");
					if (clipboard.exists())
						clipboard.delete();

					GaldatraStorage.copyFile(preview.tmpPath,
							clipboard.getPath());

					Intent intent = new Intent();
					intent.putExtra("rotateangle", preview.rotateAngle);
					preview.setResult(RESULT_OK, intent);
					preview.finish();
				}
			} else if (action == 1 || action == 2) {
				if (action == 1 && exists) {
					Bitmap bmp = preview.loadPhoto(preview.tmpPath);

					if (bmp == null) {
						preview.cancel();
					} else {
						String base;
						// base is assigned inside the condition, so if the data directory cannot
						// be made, no item path is built and no settings file is written.
						if ((new File(GaldatraStorage.dataDirB).exists() || GaldatraStorage
								.makeDirs(GaldatraStorage.dataDirB))
								&& GaldatraStorage
										.writeSettingsFile((base = GaldatraStorage
												.buildNewItemPath(
														GaldatraStorage.dataDirB,
														GaldatraStorage.portraitMode,
														GaldatraStorage.anchorLeft))
												+ ".hwo")) {
							GaldatraStorage.copyFile(preview.tmpPath, base
									+ "_back.jpg");

							// scale the photo to the item size
							try {
								// Scales the width in portrait mode, or otherwise the height, to
								// maxDimension and keeps the aspect: with maxDimension 400, a
								// 1600x1200 photo becomes 400x300 in portrait and 533x400
								// otherwise.
								if (GaldatraStorage.portraitMode) {
									if (bmp.getWidth() != preview.maxDimension) {
										bmp = Bitmap.createScaledBitmap(bmp,
												preview.maxDimension,
												(int) ((float) preview.maxDimension
														* bmp.getHeight() / bmp
														.getWidth()), true);
									}
								} else if (bmp.getHeight() != preview.maxDimension) {
									bmp = Bitmap.createScaledBitmap(bmp,
											(int) ((float) preview.maxDimension
													* bmp.getWidth() / bmp
													.getHeight()),
											preview.maxDimension, true);
								}
							} catch (OutOfMemoryError ex) {
								bmp = null;
							}

							if (bmp == null) {
								preview.cancel();
							} else {
								GaldatraStorage.saveBitmap(bmp, base + ".jpg");
								preview.camera.startPreview();
								preview.previewing = true;
								preview.overlay.invalidate();
							}
						} else {
							// If the settings file could not be written, the photo is not saved
							// and the preview resumes.
							preview.camera.startPreview();
							preview.previewing = true;
							preview.overlay.invalidate();
						}
					}
				} else {
					// Action 2, or action 1 with no photo file, only returns to live preview.
					preview.camera.startPreview();
					preview.previewing = true;
					preview.overlay.invalidate();
				}
				// The touch code treats an existing tmp file as a taken photo, so the saved one is
				// removed for the next shot.
				new File(preview.tmpPath).delete();
			} else {
				// Action 3 is the close icon in the fourth band.
				preview.cancel();
			}

			// Clearing the action also stops drawOverlay from drawing the clock and requesting the
			// short delay.
			preview.pendingAction = -1;
		} else {
			preview.reviewing = true;
			preview.overlay.invalidate();
		}
	}

	/**
	 * Orientations 1 and 4 reverse the top-to-bottom icon order, both when drawing and when
	 * mapping a tap to an action.
	 */
	private boolean isInverted() {
		return (orientation == 1) || (orientation == 4);
	}

	private void capture() {
		// Repeated taps while autofocus runs do nothing.
		if (previewing && !capturing) {
			orientation = sensorOrientation;

			startTime = System.currentTimeMillis();
			overlay.invalidate();

			landscape = (orientation == 1) || (orientation == 2);

			// On large screens landscape flips and the orientation is remapped: 1 becomes 3, 2
			// becomes 4, 3 becomes 2 and 4 becomes 1.
			if (largeScreen) {
				landscape = !landscape;
				if (orientation < 3) {
					orientation += 2;
				} else if (orientation == 3) {
					orientation = 2;
				} else {
					orientation = 1;
				}
			}

			GaldatraStorage.cameraOrientation = orientation;

			// With autofocus, the shot is fired by handleTimer's capturing branch after the 4000
			// ms delay, the same span that the ring animation in drawOverlay uses.
			if (hasAutoFocus) {
				capturing = true;
				handler.scheduleDelayed(4000);
				camera.autoFocus(autoFocusCallback);
			} else {
				camera.stopPreview();
				previewing = false;
				camera.takePicture(null, null, pictureCallback);
			}
		}
	}

	public final void cancel() {
		setResult(RESULT_CANCELED, new Intent());
		finish();
	}

	public final void setupPreview(int w, int h) {
		if (camera != null) {
			// The preview is stopped before its size and other parameters change, and is restarted
			// at the end.
			if (previewing) {
				camera.stopPreview();
				previewing = false;
			}

			screenWidth = w;
			screenHeight = h;
			// The division is done on ints before the float conversion: for an 800x480 surface the
			// radius is 60, centerY is 240, centerX is 738 and maxDimension is 400.
			circleRadius = Math.min(screenWidth, screenHeight) / 8;
			centerY = screenHeight >> 1;
			centerX = screenWidth - (int) circleRadius - 2;

			maxDimension = Math.max(w, h) >> 1;

			int bestWidth = 0;
			int bestHeight = 0;
			int minDiff;
			int diff;

			Camera.Parameters params = camera.getParameters();

			// turn the flash on for cameras that have one
			if (surfaceView.getContext().getPackageManager()
					.hasSystemFeature(PackageManager.FEATURE_CAMERA_FLASH)) {
				params.setFlashMode(Camera.Parameters.FLASH_MODE_ON);
			}

			// use auto-focus where the camera supports it
			hasAutoFocus = surfaceView
					.getContext()
					.getPackageManager()
					.hasSystemFeature(
							PackageManager.FEATURE_CAMERA_AUTOFOCUS);

			if (hasAutoFocus) {
				params.setFocusMode("auto");
			}

			List<Camera.Size> prevSizes = params.getSupportedPreviewSizes();
			Camera.Size previewSize = CameraSurfaceView.findBestPreviewSize(prevSizes, w, h);

			if (previewSize != null) {
				params.setPreviewSize(previewSize.width, previewSize.height);
			} else {
				params.setPreviewSize(w, h);
			}

			List<Camera.Size> list = params.getSupportedPictureSizes();
			// Picks the supported picture size whose width is nearest 1600; because the test is
			// strict, the first of equally near sizes wins.
			minDiff = 20000000; // high value

			for (Camera.Size sz : list) {
				diff = Math.abs(sz.width - 1600);

				if (minDiff > diff) {
					minDiff = diff;
					bestWidth = sz.width;
					bestHeight = sz.height;
				}
			}

			params.set("jpeg-quality", 85);
			params.setPictureFormat(ImageFormat.JPEG);
			params.setPictureSize(bestWidth, bestHeight);

			// A leftover photo is removed so the touch code starts in shooting mode rather than
			// review.
			File f = new File(tmpPath);
			if (f.exists())
				f.delete();

			params.setPictureFormat(ImageFormat.JPEG);
			camera.setParameters(params);
			camera.startPreview();
			previewing = true;
		} else {
			cancel();
		}
	}

	public final void drawOverlay(Canvas canvas) {
		// Nothing is drawn in portrait, or before setupPreview, because onCreate sets screenWidth
		// to -1 against a screenHeight of 0.
		if (screenWidth >= screenHeight) {
			Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

			// review mode: show the taken photo and the action icons
			if (reviewing && new File(tmpPath).exists()) {
				// Icons are re-rotated only when the orientation differs from the one they were
				// built for; lastOrientation starts at -1, so the first review builds them.
				if (orientation != lastOrientation) {
					// rotate icons
					float angle = (orientation == 1) ? -90f : (orientation == 4) ? 180f
							: (orientation == 2) ? 90f : 0f;
					rotatedFolderIcon = GaldatraStorage.rotateBitmap(
							folderIcon, angle);
					rotatedCamFolderIcon = GaldatraStorage.rotateBitmap(
							camFolderIcon, angle);
					rotatedMoreIcon = GaldatraStorage
							.rotateBitmap(moreIcon, angle);
					lastOrientation = orientation;
				}

				// load the image
				Bitmap bmp = null;
				try {
					bmp = BitmapFactory.decodeFile(tmpPath);
				} catch (OutOfMemoryError ex) {
				}

				// resize the image
				if (bmp != null && bmp.getHeight() != screenHeight) {
					// Scaled to the screen height, keeping the aspect: a 1600x1200 photo on a
					// 480-high screen becomes 640x480, drawn from the top left.
					bmp = Bitmap.createScaledBitmap(bmp, (int) (screenHeight
							* (float) bmp.getWidth() / (float) bmp.getHeight()),
							screenHeight, true);
				}

				// draw bitmap
				if (bmp != null) {
					canvas.drawColor(Color.BLACK);
					canvas.drawBitmap(bmp, 0, 0, null);
				}

				// draw icons
				float[] y = new float[4];

				// The height is split into four bands with an icon centred in each: for height 480
				// and iconSize 64 the icon tops are 28, 148, 268 and 388, in reverse order when
				// inverted.
				float bandHalfHeight = screenHeight / 8f;
				float halfIcon = GaldatraStorage.iconSize / 2f;

				boolean inverted = isInverted();

				for (int i = 0; i < 4; ++i) {
					y[inverted ? (3 - i) : i] = (2 * i + 1) * bandHalfHeight - halfIcon;
				}

				// Same column edge that onTouchEvent tests before accepting icon taps.
				float x = screenWidth - GaldatraStorage.iconSize - 2;
				canvas.drawBitmap(rotatedFolderIcon, x, y[0], null);
				canvas.drawBitmap(rotatedCamFolderIcon, x, y[1], null);
				canvas.drawBitmap(rotatedMoreIcon, x, y[2], null);
				canvas.drawBitmap(closeIcon, x, y[3], null);
			} else {
				// prepare the paint and draw the circles
				paint.setStyle(Paint.Style.STROKE);
				// Translucent white when ready to shoot; opaque while focusing, while showing the
				// hint or without a live preview.
				paint.setColor((!capturing && previewing && !showHint) ? 0x88FFFFFF
						: 0xFFFFFFFF);
				// While focusing, the ring thins from radius/1.3 toward radius/3 over 4000 ms;
				// with radius 60 it goes from about 46 to 20 pixels, and it keeps thinning past
				// that time.
				float strokeWidth = (capturing) ? circleRadius
						/ (1.3f + 1.7f
								* ((float) (System.currentTimeMillis() - startTime) / 4000f))
						: (previewing) ? circleRadius / 1.3f : circleRadius / 3f;
				paint.setStrokeWidth(strokeWidth);
				// Drawn at the radius minus half the stroke, so the ring's outer edge lies on
				// circleRadius.
				canvas.drawCircle(centerX, centerY, circleRadius - strokeWidth
						/ 2f, paint);
				paint.setColor(0xFF000000);
				paint.setStrokeWidth(Math.max(circleRadius / 14f, 1f));
				float innerRadius = circleRadius - strokeWidth;

				// draw shutter blades
				float phi = 1.5707964f;
				for (int i = 0; i < 10; ++i, phi += 0.62831855f) {
					canvas.drawLine(centerX
							+ FloatMath.sin(phi)
							* circleRadius, centerY
							+ FloatMath.cos(phi)
							* circleRadius, centerX
							+ FloatMath.sin(phi + 1.0471976f)
							* innerRadius, centerY
							+ FloatMath.cos(phi + 1.0471976f)
							* innerRadius, paint);
				}

				canvas.drawCircle(centerX, centerY, circleRadius, paint);
				canvas.drawCircle(centerX, centerY, innerRadius, paint);

				// draw hint
				if (showHint) {
					int halfWidth = closeSmallIcon.getWidth() / 2;

					// The small close icon is centred on the circle's x, halfway between the top
					// edge and the circle's top.
					canvas.drawBitmap(closeSmallIcon, centerX - halfWidth,
							((centerY - circleRadius) / 2) - halfWidth, null);

					// Requests the 1500 ms delay after which handleTimer's first branch clears the
					// hint.
					handler.scheduleDelayed(1500);
				}

				// Requests another frame so the ring keeps animating during autofocus.
				if (capturing) {
					overlay.invalidate();
				}
			}

			// draw clock
			if (pendingAction != -1) {
				// While an action is pending, the clock is drawn and a 5 ms delay is requested so
				// the action runs right after this frame.
				GaldatraStorage.drawClock(canvas, screenWidth, screenHeight,
						null);
				handler.scheduleDelayed(5);
			}
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// set full-screen mode
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);

		// read extras
		createFolder = getIntent().getExtras().getBoolean("iscreatefolder");

		// init variables
		Resources res = getResources();

		// Landscape is the only layout drawOverlay draws in.
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
		largeScreen = ((res.getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK)) >= Configuration.SCREENLAYOUT_SIZE_LARGE;

		folderIcon = BitmapFactory
				.decodeResource(res,
						createFolder ? R.drawable.icon_save2foldericon
								: R.drawable.icon_jpg2background);
		camFolderIcon = BitmapFactory.decodeResource(res,
				R.drawable.icon_save2camfolder);
		moreIcon = BitmapFactory
				.decodeResource(res, R.drawable.icon_more);
		closeSmallIcon = BitmapFactory.decodeResource(res,
				R.drawable.icon_close_transp_small);

		// Only the folder icon's width is checked; the other two icons are scaled with it.
		if (folderIcon.getWidth() != GaldatraStorage.iconSize) {
			folderIcon = Bitmap.createScaledBitmap(folderIcon,
					GaldatraStorage.iconSize, GaldatraStorage.iconSize, true);
			camFolderIcon = Bitmap.createScaledBitmap(camFolderIcon,
					GaldatraStorage.iconSize, GaldatraStorage.iconSize, true);
			moreIcon = Bitmap.createScaledBitmap(moreIcon,
					GaldatraStorage.iconSize, GaldatraStorage.iconSize, true);
		}

		// closeIcon must be scaled from the original small icon before closeSmallIcon is replaced
		// by a copy capped at 64 pixels.
		closeIcon = Bitmap.createScaledBitmap(closeSmallIcon,
				GaldatraStorage.iconSize, GaldatraStorage.iconSize, true);
		closeSmallIcon = Bitmap.createScaledBitmap(closeSmallIcon,
				Math.min(64, GaldatraStorage.iconSize),
				Math.min(64, GaldatraStorage.iconSize), true);

		camera = null;
		reviewing = false;
		capturing = false;
		previewing = false;

		orientation = -1;
		lastOrientation = -1;
		pendingAction = -1;
		// Keeps drawOverlay from drawing until setupPreview supplies the real size.
		screenWidth = -1;

		// The first overlay draw shows the hint and requests its timer.
		showHint = true;

		// initialize the timer
		handler = new CameraHandler();
		CameraHandler.owner = this;

		// init UI elements and global handles
		overlay = new PreviewOverlayView(this);
		overlay.preview = this;

		surfaceView = new CameraSurfaceView(this);
		CameraSurfaceView.preview = this;

		setContentView(surfaceView);
		addContentView(overlay, new ViewGroup.LayoutParams(
				ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT));
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean result;
		// The D-pad centre key acts as the shutter; onKeyUp also consumes its release.
		if (keyCode == KeyEvent.KEYCODE_DPAD_CENTER) {
			capture();
			result = true;
		} else {
			result = super.onKeyDown(keyCode, event);
		}
		return result;
	}

	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		return (keyCode == KeyEvent.KEYCODE_DPAD_CENTER) ? true : super
				.onKeyUp(keyCode, event);
	}

	@Override
	protected void onPause() {
		// Drops pending timer messages with code 0 and stops orientation updates; onResume has
		// already created the listener, since an activity resumes before it pauses.
		handler.removeMessages(0);
		orientationListener.disable();
		super.onPause();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// The listener is created once and re-enabled on each resume if the device can report
		// orientation.
		if (orientationListener == null) {
			orientationListener = new OrientationListener(this, this);
		}

		if (orientationListener.canDetectOrientation()) {
			orientationListener.enable();
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		boolean result;
		int action = event.getAction();

		// Any touch cancels the pending hint timer and hides the hint.
		if (showHint) {
			handler.removeMessages(0);
		}

		showHint = false;

		switch (action) {
		case MotionEvent.ACTION_DOWN:
			boolean photoTaken;
			if (!capturing) {
				File f = new File(tmpPath);
				photoTaken = f.exists();
				float x = event.getX();
				float y = event.getY();
				if (!photoTaken) {
					double dx = x - centerX;
					double dy = y - centerY;
					// Without a photo, a tap inside the shutter circle captures; a tap in the
					// top-right square whose side is twice the radius cancels, for example x of at
					// least 680 and y of at most 120 for an 800-wide screen and radius 60.
					if (Math.sqrt(dx * dx + dy * dy) < circleRadius) {
						capture();
					} else {
						int closeAreaSize = (int) circleRadius << 1;
						if (x >= screenWidth - closeAreaSize && y <= closeAreaSize) {
							cancel();
						}
					}
				} else if (reviewing && photoTaken) {
					if (!(x < screenWidth - GaldatraStorage.iconSize - 2)) {
						// The int-cast y times 4, divided by the height, gives the band: y 300 of
						// 480 gives band 2, which becomes action 1 when inverted.
						pendingAction = (int) y * 4 / screenHeight;

						if (isInverted()) {
							pendingAction = 3 - pendingAction;
						}

						// Action 2 discards the photo at once, so handleTimer only resumes the
						// preview.
						if (pendingAction == 2) {
							if (photoTaken) {
								f.delete();
							}
						}

						// Redrawing shows the clock and requests the short delay that runs the
						// action.
						overlay.invalidate();
					}
				}
			}
			result = true;
			break;
		default:
			result = super.onTouchEvent(event);
		}

		return result;

	}
}
