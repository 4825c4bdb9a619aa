/*
 * Coalesces fling steps: scheduleUpdate replaces any queued message with one after 1 ms, which
 * calls PhoneMail.view.fling.
 */
package com.galdatra.main;

import android.os.Handler;
import android.os.Message;

final class UpdateHandler extends Handler {
	public final void scheduleUpdate() {
        removeMessages(0);
        sendMessageDelayed(obtainMessage(0), 1L);
    }

	@Override
	public final void handleMessage(Message message) {
	    PhoneMail.view.fling();
	}
}
