package com.bbpos.emvswipe;

import android.util.Log;

/**
 * The SDK's debug log: lines go to logcat while it is enabled.
 */
final class DebugLog {
	/**
	 * Volatile, so a change made by setEnabled is seen at once by logging on other threads.
	 */
	private static volatile boolean enabled;

	private DebugLog() {
	}

	static void log(String message) {
		if (enabled)
			Log.d("EmvSwipe", message);
	}

	static void setEnabled(boolean isEnabled) {
		enabled = isEnabled;
	}

	static boolean isEnabled() {
		return enabled;
	}

	/** Lines are written as they come, so there is nothing to flush. */
	static void flush() {
	}
}
