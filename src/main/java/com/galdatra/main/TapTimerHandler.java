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
	    FullScreenView v = FullScreenDisplay.view;
		FullScreenDisplay display = v.display; 
		// Any move sets fitToScreen and a finished gesture sets animating; setting animating here
		// also blocks a second launch.
		if (!display.fitToScreen && !display.animating) {
			display.animating = true;
			GaldatraStorage.vibrate();
			Intent settings = new Intent();
			// touchStartX and touchStartY hold the view size, so the centre is half of each.
			settings.putExtra("centerx", (int)(display.touchStartX / 2));
			settings.putExtra("centery", (int)(display.touchStartY / 2));
			settings.putExtra("screenwidth", (int)(display.touchStartX));
			settings.putExtra("screenheight", (int)(display.touchStartY));
			settings.setClass(display, MyWatch.class);
			display.startActivity(settings);
		}
     }

}
