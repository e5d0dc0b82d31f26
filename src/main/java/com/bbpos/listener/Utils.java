/*
 * Holds package-wide static helpers for setup and text logging, plus a shared zero-length byte
 * array.
 */
package com.bbpos.listener;

final class Utils {
	protected static final byte[] EMPTY = new byte[]{};
	private static boolean enabled = false;
	private static boolean debug = false;
	
	protected static void init() {
	}
	
	protected static void log(final String text) {
	}
	protected static void logError(final String text) {
	}
}
