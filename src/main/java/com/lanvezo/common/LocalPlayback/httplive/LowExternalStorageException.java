/*
 * Thrown when free external storage is too small for the next write.
 */
package com.lanvezo.common.LocalPlayback.httplive;

public class LowExternalStorageException extends Exception {

	private static final long serialVersionUID = 5920177007560532174L;

}
