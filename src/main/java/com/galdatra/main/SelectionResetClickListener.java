package com.galdatra.main;

import android.content.DialogInterface;

final class SelectionResetClickListener implements DialogInterface.OnClickListener {
    final PhoneMail mail;

    SelectionResetClickListener(PhoneMail mail) {
        this.mail = mail;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        // When openMode is -1, Cancel does nothing. Otherwise the screen is cancelled and finished.
        if (mail.openMode != -1) {
            mail.cancelAndFinish();
        }
    }
}
