package com.galdatra.main;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Bundle;
import android.view.Window;
import android.view.WindowManager;

public class FullScreenDisplay extends Activity {

	TapTimerHandler longPressTimer = new TapTimerHandler();

	boolean fillsHeight;
	boolean pinching;
	boolean moved;
	boolean scaling;
	boolean gestureHandled;

	float viewWidth;
	float viewHeight;
	float pinchDistance;
	float viewAspect;
	float pinchFractionX;
	float scale;
	float lastTouchX;
	float lastTouchY;
	float pinchFractionY;
	float dragDeltaX;
	float dragDeltaY;
	float pinchCenterX;
	float pinchCenterY;
	float pinchStartScale;
	float imageWidth;
	float imageHeight;

	// bitmap
	Bitmap image;

	// paint objects
	Rect imageRect;
	RectF displayRect;

	// UI
	static FullScreenView view;

	// parameters
	private String jpgPath;

	// returns the given result and bitmap ratios to the caller
	final void finishWithResult(int result, float ratiox, float ratioy) {
		Intent intent = new Intent();
		intent.putExtra("bmpratiox", ratiox);
		intent.putExtra("bmpratioy", ratioy);
		setResult(result, intent);
		finish();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// set full-screen mode
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);

		// read extras
		jpgPath = getIntent().getExtras().getString("jpgpath");
		pinching = false;

		// load image
		if (jpgPath.length() > 0) {
			// Images of 2000 pixels or more on either side are dropped in favour of the background
			// bitmap.
			try {
				image = BitmapFactory.decodeFile(jpgPath);
				if (image != null
						&& (image.getWidth() >= 2000 || image.getHeight() >= 2000))
					image = null;
			} catch (OutOfMemoryError ex) {
				image = null;
			}

			if (image == null)
				image = GaldatraStorage.backgroundBitmap;
		} else {
			image = GaldatraStorage.backgroundBitmap;
		}

		view = new FullScreenView(this, this);

		// The fallback background is held to the same 2000-pixel limit; if nothing is usable, the
		// activity toasts and cancels with both ratios at 0.
		if (image == null || image.getWidth() >= 2000
				|| image.getHeight() >= 2000) {

			GaldatraStorage.showPictureToast(R.drawable.icon_toobig,
					view.getContext());
			finishWithResult(RESULT_CANCELED, 0, 0);
		} else {
			imageWidth = image.getWidth();
			imageHeight = image.getHeight();

			// init paint objects
			imageRect = new Rect(0, 0, image.getWidth(), image.getHeight());

			// Starts unzoomed at the bitmap's own size.
			scale = 1; // init scale
			setContentView(view); // init UI
		}
	}

	// Drops the static view, unless a newer display owns it, so the finished activity and its
	// bitmap are not kept; the long-press timer that reads it is cancelled first.
	@Override
	protected void onDestroy() {
		longPressTimer.removeMessages(0);
		if (view != null && view.display == this)
			view = null;
		super.onDestroy();
	}
}
