package com.galdatra.main;

import android.content.Intent;
import android.os.Handler;
import android.os.Message;

final class TapTimerHandler extends Handler {

	/**
	 * Drops any pending message before posting, so only one 500 ms long-press timer is ever
	 * pending.
	 */
	public final void restartTimer() {
		removeMessages(0);
        sendMessageDelayed(obtainMessage(0), 500L);
	 }
		 
	// A long press without movement opens the watch
	@Override
	public final void handleMessage(Message m) {
		FullScreenDisplay display = FullScreenDisplay.view.display; 
		// Any move sets moved and a finished gesture sets gestureHandled; setting it here
		// also blocks a second launch.
		if (!display.moved && !display.gestureHandled) {
			display.gestureHandled = true;
			GaldatraStorage.vibrate();
			Intent watchIntent = new Intent();
			// viewWidth and viewHeight hold the view size, so the centre is half of each.
			watchIntent.putExtra("centerx", (int)(display.viewWidth / 2));
			watchIntent.putExtra("centery", (int)(display.viewHeight / 2));
			watchIntent.putExtra("screenwidth", (int)(display.viewWidth));
			watchIntent.putExtra("screenheight", (int)(display.viewHeight));
			watchIntent.setClass(display, MyWatch.class);
			display.startActivity(watchIntent);
		}
     }

}
