/*
 * When the button is pressed, deletes the files of each document checked in selectedItems, using
 * the entry of activity.events at the same index. Dialog 13 is then removed and the mode switched.
 * If the open document's image was among those deleted, the view is reset first. selectedItems
 * must be no longer than events, or the lookup throws.
 */
package com.galdatra.main;

import android.content.DialogInterface;

import java.io.File;

final class ExportDialogListener implements DialogInterface.OnClickListener {
    final Galdatra activity;
    private final boolean[] selectedItems;
    
    ExportDialogListener(final Galdatra activity, final boolean[] selectedItems) {
        this.activity = activity;
        this.selectedItems = selectedItems;
    }
    
    @Override
    public final void onClick(final DialogInterface dialogInterface, final int position) {
        // With no event list loaded, nothing is deleted and the dialog is left in place.
        if (activity.events == null) {
            return;
        }
        boolean hasPath = false;
        String jpgName = "";
        // The open document is matched by its file name plus .jpg, compared with isSameText
        // against each fileName. For example, a filePath ending in note1 is matched against
        // note1.jpg. An empty filePath never matches.
        if (activity.filePath.length() > 0) {
            hasPath = true;
            jpgName = new File(activity.filePath).getName()
                    + ".jpg";
        }
        boolean currentDeleted = false;
        int index = 0;
        while (true) {
            if (index >= selectedItems.length) {
                break;
            }
            if (selectedItems[index]) {
                Galdatra.deleteDocumentFiles(activity.events[index].basePath);
                // Records whether the open document's image was among those deleted, which means
                // the document in the view is gone and is reset.
                if (hasPath && GaldatraStorage.isSameText(jpgName, activity.events[index].fileName)) {
                    currentDeleted = true;
                }
            }
            ++index;
        }
        activity.removeDialog(13);
        if (currentDeleted) {
            Galdatra.documentView.resetDocument();

        }
        Galdatra.documentView.switchMode(activity.viewMode, true);
    }
}
