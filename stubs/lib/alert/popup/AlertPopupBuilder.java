/*
 * Stand-in for the alert popup library's builder (the library is not served): gathers the title,
 * message, cancel settings and the two buttons of an AlertPopup.
 */
package lib.alert.popup;

import android.content.Context;

public class AlertPopupBuilder {
	final Context context;
	String title, message, positiveText, negativeText;
	boolean cancelable = true, canceledOnTouchOutside = true;
	AlertPopupListener positiveListener, negativeListener;

	public AlertPopupBuilder(Context context) { this.context = context; }
	public AlertPopupBuilder setTitle(String title) { this.title = title; return this; }
	public AlertPopupBuilder setMessage(String message) { this.message = message; return this; }
	public AlertPopupBuilder setCancelable(boolean cancelable) { this.cancelable = cancelable; return this; }
	public AlertPopupBuilder setCanceledOnTouchOutside(boolean cancel) { canceledOnTouchOutside = cancel; return this; }

	public AlertPopupBuilder setPositiveButton(String text, AlertPopupListener listener) {
		positiveText = text;
		positiveListener = listener;
		return this;
	}

	public AlertPopupBuilder setNegativeButton(String text, AlertPopupListener listener) {
		negativeText = text;
		negativeListener = listener;
		return this;
	}

	public AlertPopup build() { return new AlertPopup(this); }
}
