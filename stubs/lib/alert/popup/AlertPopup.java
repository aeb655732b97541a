/*
 * Stand-in for the alert popup library's dialog (the library is not served): an
 * android.app.AlertDialog whose two buttons call their AlertPopupListener with this popup.
 */
package lib.alert.popup;

import android.app.AlertDialog;

public class AlertPopup {
	private final AlertDialog dialog;

	AlertPopup(AlertPopupBuilder b) {
		dialog = new AlertDialog.Builder(b.context)
				.setTitle(b.title)
				.setMessage(b.message)
				.setCancelable(b.cancelable)
				.setPositiveButton(b.positiveText, (d, w) -> { if (b.positiveListener != null) b.positiveListener.onClick(this); })
				.setNegativeButton(b.negativeText, (d, w) -> { if (b.negativeListener != null) b.negativeListener.onClick(this); })
				.create();
		dialog.setCanceledOnTouchOutside(b.canceledOnTouchOutside);
	}

	public void show() { dialog.show(); }
	public void dismiss() { dialog.dismiss(); }
}
