package com.galdatra.main;

import android.content.DialogInterface;

final class SelectionResetCancelListener implements DialogInterface.OnCancelListener {
    final PhoneMail mail;

    SelectionResetCancelListener(PhoneMail mail) {
        this.mail = mail;
    }

    @Override
    public final void onCancel(DialogInterface dialog) {
        // Same rule as the click listener, so cancelling ends the dialog the same way as the Cancel button.
        if (mail.openMode != -1) {
            mail.cancelAndFinish();
        }
    }
}
