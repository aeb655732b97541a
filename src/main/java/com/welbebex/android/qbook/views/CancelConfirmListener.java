/*
 * Dismisses the dialog on any button; the fragment passed in is not kept.
 */
package com.welbebex.android.qbook.views;

import android.content.DialogInterface;

/**
 * Closes the delete confirmation.
 */
public class CancelConfirmListener implements DialogInterface.OnClickListener {
    public CancelConfirmListener(PageFragment fragment) {
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        dialog.dismiss();
    }
}
