package com.galdatra.main;

import android.os.Handler;
import android.os.Message;

final class DelayHandler2 extends Handler
{
	// Replaces any pending message with a new one delivered after the given delay
	void scheduleDelayed(final long delayMillis)
	{
		removeMessages(0);
		sendMessageDelayed(obtainMessage(0), delayMillis);
	}

	@Override
	public final void handleMessage(final Message message)
	{
		// Repeated scheduleDelayed calls restart the delay, so onRepeatTick runs once afterwards.
		DocumentView.onRepeatTick(Galdatra.documentView);

	}
}
