/*
 * Stand-in for the alert popup library's button listener (the library is not served).
 */
package lib.alert.popup;

public interface AlertPopupListener {
	void onClick(AlertPopup dialog);
}
