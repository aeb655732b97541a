package com.welbebex.android.qbook.views;

import android.content.DialogInterface;
import android.widget.Button;

import com.welbebex.android.qbook.storage.Element;

import java.io.File;

/**
 * Deletes the recording once the user confirms. TODO (views)
 */
public class DeleteConfirmListener implements DialogInterface.OnClickListener {
	public DeleteConfirmListener(PageFragment fragment, File file, Element element, Button deleteButton, Button shareButton) {
	}

	@Override
	public void onClick(DialogInterface dialog, int which) { }
}
