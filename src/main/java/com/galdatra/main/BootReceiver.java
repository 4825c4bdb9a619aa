/*
 * Asks the storage helper to reschedule the alarm on every broadcast it receives, whatever the
 * intent's action.
 */
package com.galdatra.main;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class BootReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		GaldatraStorage.rescheduleAlarm(context);
	}
}
