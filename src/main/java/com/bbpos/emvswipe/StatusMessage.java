package com.bbpos.emvswipe;

/**
 * A status frame from the reader: F1, a code, a value and the checksum. The codes are those named
 * here; the value is the command concerned, or the check-card mode for WAITING_FOR_CARD.
 */
final class StatusMessage {
	static final int ACCEPTED = 0;
	static final int BUSY = 1;
	static final int NOT_AVAILABLE = 2;
	static final int INPUT_INVALID = 3;
	static final int TIMEOUT = 4;
	static final int WAITING_FOR_CARD = 5;
	static final int CANCELLED = 6;

	final int code;
	final int value;
	/** set while the handshake waits for its reply */
	volatile boolean pending;

	/**
	 * Both bytes are masked to 0..255, so 0xF1 becomes 241, not -15.
	 */
	StatusMessage(byte code, byte value) {
		this.code = code & 0xff;
		this.value = value & 0xff;
	}

	/** Marks a handshake reply as awaited. */
	void prepare() {
		// Only sets the flag; nothing here clears it.
		pending = true;
	}
}
