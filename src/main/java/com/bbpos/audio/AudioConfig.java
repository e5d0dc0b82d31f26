package com.bbpos.audio;

/**
 * Audio output settings of the phone-to-reader link.
 */
public final class AudioConfig {
	/** preamble and postamble lengths, in units of 16 zero bytes */
	public static int preambleLength = 1;
	public static int postambleLength = 1;
	/** bit rate used when SenderSettings.useCustomFrequency is set */
	public static double outputFrequency = 3000.0;
	/** encoder parameter for the default and the custom rate */
	public static int encoderParamDefaultFrequency = 0;
	public static int encoderParamCustomFrequency = 0;
	/** steps below the music stream's maximum volume */
	public static int volumeOffset = 0;

	/**
	 * Holds only static settings, so it is never instantiated.
	 */
	private AudioConfig() {
	}
}
