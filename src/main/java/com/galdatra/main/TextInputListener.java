package com.galdatra.main;

import android.content.DialogInterface;
import android.widget.EditText;

final class TextInputListener implements DialogInterface.OnClickListener {
    final Galdatra activity;
    private final EditText input;
    
    TextInputListener(final Galdatra activity, final EditText input) {
        this.activity = activity;
        this.input = input;
    }
    
    @Override
    public final void onClick(final DialogInterface dialogInterface, final int which) {
        // The input is trimmed. Blank input keeps the previous email subject, but preferences are
        // saved either way.
        final String text = input.getText().toString().trim();
        if (text.length() > 0) {
            GaldatraStorage.defaultEmailSubject = text;
        }
        Galdatra.documentView.savePreferences();
        activity.removeDialog(25);
    }
}
