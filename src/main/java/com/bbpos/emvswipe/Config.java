package com.bbpos.emvswipe;

import android.media.MediaRecorder;

import com.bbpos.cswiper.SignalSession;

/**
 * Settings of the EMV reader's link.
 */
final class Config {
	/** first data byte of most commands; payloadPrefix is the same byte */
	static final byte commandPrefix = 0x00;
	/**
	 * Changing commandPrefix also changes payloadPrefix, as one is defined as the other.
	 */
	static final byte payloadPrefix = commandPrefix;
	/** F2F frequencies of a 1 and a 0 cell from the reader */
	static final int MARK_FREQUENCY = 2000;
	static final int SPACE_FREQUENCY = 1000;
	static final int THRESHOLD = SignalSession.THRESHOLD;
	static final int AUDIO_SOURCE = MediaRecorder.AudioSource.MIC;
	/** when set, bad frames are not counted towards COMM_ERROR */
	static boolean ignoreErrors;
	/** a session of the session mode is open */
	static boolean sessionActive;

	private Config() {
	}

	/** Back to the defaults. */
	static void load() {
		// Only the two flags are reset; the frequencies, threshold and source are constants.
		ignoreErrors = false;
		sessionActive = false;
	}

	static void endSession() {
		sessionActive = false;
	}
}
