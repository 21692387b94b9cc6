/*
 * Read-only view of an in-app dialog's title, message and button label.
 */
package jp.synotia.sdk;

public interface NoahAlertInfo {
	public String getTitle();
	public String getMessage();
	public String getButton();
}
