package com.bbpos.audio;

/**
 * Options of one sender, and the playing time of its last clip.
 */
public class SenderSettings {
	/** doubles the preamble of every sender */
	public static boolean longPreamble;
	/** plays at AudioConfig.outputFrequency instead of 3000 Hz */
	public boolean useCustomFrequency;
	/**
	 * Volatile, so a duration written by the playing thread is seen by any thread that reads it.
	 */
	private volatile int playbackDuration;

	/**
	 * Stored as given, in milliseconds, with no range check.
	 */
	public void setPlaybackDuration(int milliseconds) {
		playbackDuration = milliseconds;
	}

	public int getPlaybackDuration() {
		return playbackDuration;
	}
}
