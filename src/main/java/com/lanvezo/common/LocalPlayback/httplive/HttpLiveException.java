/*
 * Checked exception that LiveSession throws when a playlist, segment, key or file write fails.
 */
package com.lanvezo.common.LocalPlayback.httplive;

public class HttpLiveException extends Exception {

	private static final long serialVersionUID = -7563308654626771597L;

}
