package com.bbpos.audio;

/**
 * Per-phone flags of the audio link.
 */
public final class DeviceFlags {
	/** the phone needs a doubled preamble */
	public static boolean longPreamble;

	/**
	 * Holds only static state. Its longPreamble is a separate field from
	 * SenderSettings.longPreamble, and setting one leaves the other unchanged.
	 */
	private DeviceFlags() {
	}
}
