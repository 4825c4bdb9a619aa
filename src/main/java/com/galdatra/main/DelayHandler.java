package com.galdatra.main;

import android.os.Handler;
import android.os.Message;

final class DelayHandler extends Handler {
	boolean running = false;
	/**
	 * Replaces any pending message, so only the latest delay triggers the refresh tick.
	 */
	public final void scheduleDelayed(long msecs) {
		this.removeMessages(0);
		this.sendMessageDelayed(this.obtainMessage(0), msecs);
		return;
	}
	@Override
	public final void handleMessage(Message message) {
		DocumentView.onRefreshTimer(Galdatra.documentView);

	}
}
