package com.galdatra.main;

import android.os.Handler;
import android.os.Message;

final class ScheduleHandler extends Handler {

    /**
     * Coalesces a burst of calls into one fling step about 1 ms later.
     */
    public final void scheduleUpdate() {
        removeMessages(0);
        sendMessageDelayed(obtainMessage(0), 1);
    }

    @Override public final void handleMessage(Message m) {
        Grid2.gridView.fling();
    }

}
