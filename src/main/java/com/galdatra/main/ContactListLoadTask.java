/*
 * Loads SIM contacts in the background through mail.loadSimContacts; on the UI thread a non-empty
 * list goes into mail.simInfo and dialog 1 is refreshed, while a null or empty result only shows
 * no_contact, and the view is redrawn either way.
 */
package com.galdatra.main;

import android.os.AsyncTask;

import java.util.ArrayList;

final class ContactListLoadTask extends AsyncTask {
	final PhoneMail mail;

	ContactListLoadTask(PhoneMail mail) {
		this.mail = mail;
	}

	@Override
	protected final Object doInBackground(Object... params) {
	    return this.mail.loadSimContacts();
	}

	@Override
	protected final void onPostExecute(Object result) {
	    ArrayList list = (ArrayList) result;
	    if (list == null || list.size() <= 0) {
	        PhoneMail.showToast(this.mail, R.string.no_contact);
	    } else {
	        this.mail.simInfo = list;
	        this.mail.refreshDialog(1);
	    }
	    PhoneMail.view.invalidate();
	}
}
