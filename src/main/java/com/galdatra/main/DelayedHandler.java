/*
 * Runs GridTouchView.onDelayedAction on Grid2.gridView once, after the delay given to the latest
 * scheduleAction call.
 */
package com.galdatra.main;

import android.os.Handler;
import android.os.Message;

final class DelayedHandler extends Handler {

    final void scheduleAction(long delay) {
        // Drops any pending run, so only the last delay fires.
        removeMessages(0);
        sendMessageDelayed(obtainMessage(0), delay);
    }

    @Override public final void handleMessage(Message m) {
        GridTouchView.onDelayedAction(Grid2.gridView);
    }

}
