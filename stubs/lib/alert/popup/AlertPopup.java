/*
 * Stand-in for the alert popup library's dialog (the library is not served). TODO (quiz)
 */
package lib.alert.popup;

public class AlertPopup {
	public void show() { }
	public void dismiss() { }
}
