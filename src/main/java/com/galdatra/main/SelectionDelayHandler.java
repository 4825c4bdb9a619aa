/*
 * Delivers a tapped option 10 ms after the bar draws its clock by calling deliverSelection on the
 * static barView; each new schedule replaces a pending one.
 */
package com.galdatra.main;

import android.os.Handler;
import android.os.Message;

final class SelectionDelayHandler extends Handler {
	public final void scheduleSelection() {
        removeMessages(0);
        sendMessageDelayed(obtainMessage(0), 10L);
    }

	@Override
	public final void handleMessage(Message message) {
	    OptionBarView.deliverSelection(IconOptionsDialog.barView);
	}
}
