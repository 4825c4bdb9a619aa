/*
 * Posts one delayed message that calls CameraPreview.handleTimer on the static owner. Each
 * reschedule first drops any message still pending.
 */
package com.galdatra.main;

import android.os.Handler;
import android.os.Message;

final class CameraHandler extends Handler {
	public final void scheduleDelayed(long msec) {
		this.removeMessages(0);
		this.sendMessageDelayed(this.obtainMessage(0), msec);
		return;
	}
	@Override
	public final void handleMessage(Message m) {
		CameraPreview.handleTimer(owner);
		return;
	}
	static CameraPreview owner;
}
