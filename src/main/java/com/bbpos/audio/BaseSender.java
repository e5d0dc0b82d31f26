package com.bbpos.audio;

/**
 * Sends bytes to the reader over the audio link.
 */
public abstract class BaseSender {
	/**
	 * Each subclass decides how the buffer is turned into sound on the audio link.
	 */
	public abstract void sendData(byte[] buffer);

	public abstract void stopPlayback();
}
