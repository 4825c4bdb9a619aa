/*
 * Coalesces calls to PhoneMail.view.performPendingAction: scheduleRefresh drops any queued message
 * and posts one after 1 ms, so a burst of calls runs it once.
 */
package com.galdatra.main;

import android.os.Handler;
import android.os.Message;

final class RefreshHandler2 extends Handler {
	static void scheduleRefresh(RefreshHandler2 handler) {
	    handler.removeMessages(0);
	    handler.sendMessageDelayed(handler.obtainMessage(0), 1L);
	}

	@Override
	public final void handleMessage(Message message) {
	    PhoneMail.view.performPendingAction();
	}
}
