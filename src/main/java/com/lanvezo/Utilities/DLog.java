/*
 * Declares an empty class with no members.
 */
package com.lanvezo.Utilities;

public class DLog {
}
