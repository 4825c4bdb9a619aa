package com.galdatra.main;

import android.content.DialogInterface;

import java.util.ArrayList;

final class PhoneMailItemListener implements DialogInterface.OnClickListener {
	
	final PhoneMail mail;

	PhoneMailItemListener(PhoneMail m, CharSequence[] items) {
		mail = m;
		this.items = items;
	}

	private final CharSequence[] items;

	@Override
	public final void onClick(DialogInterface dialog, int item) {
        // item is the index tapped in items. The chosen tag is added to the current list, then the
        // view is redrawn.
        String newTag = (String) items[item];
        ArrayList current = mail.currentList();
        PhoneMail.view.addItem(newTag, current, true);
        PhoneMail.view.invalidate();
    }
	
}
