package com.galdatra.main;

import android.content.DialogInterface;
import android.widget.EditText;

/**
 * Adds the typed text to PhoneMail.view: from dialog 2 as an email after a format check, from any
 * other dialog as a tag with no check.
 */
final class ContactInputListener implements DialogInterface.OnClickListener {
    final PhoneMail mail;
    private final EditText inputField;
    private final int dialogId;

    ContactInputListener(PhoneMail mail, EditText inputField, int dialogId) {
        this.mail = mail;
        this.inputField = inputField;
        this.dialogId = dialogId;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        String text = inputField.getText().toString().trim();
        // Blank or all-whitespace input is ignored, and nothing is redrawn.
        if (text.length() > 0) {
            if (dialogId == 2) {
                // indexOf(64) finds '@'. It must be past index 0, so something has to precede it.
                int atIndex = text.indexOf(64);
                if (atIndex > 0) {
                    atIndex += 2;
                    // Needs a '.' somewhere after the first character following '@'
                    if (atIndex <= text.length() && text.substring(atIndex, text.length()).indexOf(46) != -1) {
                        // The leading newline leaves the title part empty, the same "title\nvalue"
                        // form ContactLoadTask builds.
                        PhoneMail.view.addItem("\n" + text, mail.emailInfo, true);
                    } else {
                        GaldatraStorage.showPictureToast(R.drawable.icon_invalid, PhoneMail.view.getContext());
                    }
                } else {
                    GaldatraStorage.showPictureToast(R.drawable.icon_invalid, PhoneMail.view.getContext());
                }
            } else {
                PhoneMail.view.addItem("\n" + text, mail.tagInfo, true);
            }
            PhoneMail.view.invalidate();
        }
    }
}
