/*
 * Deletes the given recording file on confirmation, then has the fragment refresh the delete and
 * share buttons for the element.
 */
package com.welbebex.android.qbook.views;

import android.content.DialogInterface;
import android.util.Log;
import android.widget.Button;

import com.welbebex.android.qbook.storage.Element;

import java.io.File;

/**
 * Deletes the recording once the user confirms; share and delete then follow the file (off).
 */
public class DeleteConfirmListener implements DialogInterface.OnClickListener {
    private final PageFragment fragment;
    private final File file;
    private final Element element;
    private final Button deleteButton;
    private final Button shareButton;

    public DeleteConfirmListener(PageFragment fragment, File file, Element element, Button deleteButton, Button shareButton) {
        this.fragment = fragment;
        this.file = file;
        this.element = element;
        this.deleteButton = deleteButton;
        this.shareButton = shareButton;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // A failed delete is only logged; the buttons are refreshed either way.
        if (!file.delete()) Log.w("DeleteConfirmListener", "Not deleted: " + file);
        fragment.updateRecordButtons(element.getId(), deleteButton, shareButton);
    }
}
