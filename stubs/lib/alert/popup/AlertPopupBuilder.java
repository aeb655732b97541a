/*
 * Stand-in for the alert popup library's builder (the library is not served). TODO (quiz)
 */
package lib.alert.popup;

import android.content.Context;

public class AlertPopupBuilder {
	public AlertPopupBuilder(Context context) { }
	public AlertPopupBuilder setTitle(String title) { return this; }
	public AlertPopupBuilder setMessage(String message) { return this; }
	public AlertPopupBuilder setCancelable(boolean cancelable) { return this; }
	public AlertPopupBuilder setCanceledOnTouchOutside(boolean cancel) { return this; }
	public AlertPopupBuilder setPositiveButton(String text, AlertPopupListener listener) { return this; }
	public AlertPopupBuilder setNegativeButton(String text, AlertPopupListener listener) { return this; }
	public AlertPopup build() { return new AlertPopup(); }
}
