// Stand-in for the legacy Facebook Android SDK (com.facebook.android).
package com.facebook.android;

/** An error answer from the service. */
public class FacebookError extends RuntimeException {
	private static final long serialVersionUID = 1L;

	public FacebookError(String message) {
		super(message);
	}
}
