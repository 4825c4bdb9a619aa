package com.galdatra.main;

import android.content.DialogInterface;

final class PhoneMailItemListener implements DialogInterface.OnClickListener {
	
	final PhoneMail mail;

	PhoneMailItemListener(PhoneMail mail, CharSequence[] items) {
		this.mail = mail;
		this.items = items;
	}

	private final CharSequence[] items;

	@Override
	public final void onClick(DialogInterface dialog, int which) {
        // which is the index tapped in items. The chosen entry is added to the current list, then the
        // view is redrawn.
        String entry = (String) items[which];
        PhoneMail.view.addItem(entry, mail.currentList(), true);
        PhoneMail.view.invalidate();
    }
	
}
