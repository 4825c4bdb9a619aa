/*
 * Full-screen activity that takes a centre point and a screen size from int extras (missing ones
 * read as 0) and shows a WatchFaceView built with itself.
 */
package com.galdatra.main;

import android.app.Activity;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.Window;
import android.view.WindowManager;

public class MyWatch extends Activity {

	float centerX;
	float centerY;

	float screenWidth;
	float screenHeight;

	/**
	 * Set by any touch-down and never cleared here; every event still goes on to the default
	 * handling.
	 */
	boolean touched = false;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// set full-screen mode
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);

		Bundle extras = getIntent().getExtras();
		centerX = extras.getInt("centerx");
		centerY = extras.getInt("centery");
		screenWidth = extras.getInt("screenwidth");
		screenHeight = extras.getInt("screenheight");

		setContentView(new WatchFaceView(this, this));
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			touched = true;
			break;
		}

		return super.onTouchEvent(event);
	}
}
