/*
 * Coalesces refresh requests: each call drops any pending message and posts one that runs
 * documentView.refresh after 1 ms.
 */
package com.galdatra.main;

import android.os.Handler;
import android.os.Message;

final class RefreshHandler extends Handler {
	public final void scheduleRefresh() {
		this.removeMessages(0);
		this.sendMessageDelayed(this.obtainMessage(0), 1);
	}
	@Override
	public final void handleMessage(Message m) {
		Galdatra.documentView.refresh();
	}
}
