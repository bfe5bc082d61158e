// Stand-in for the legacy Facebook Android SDK (com.facebook.android).
package com.facebook.android;

/** Failure of a dialog itself (not an error answer from the service). */
public class DialogError extends Throwable {
	private static final long serialVersionUID = 1L;

	public DialogError(String message) {
		super(message);
	}
}
