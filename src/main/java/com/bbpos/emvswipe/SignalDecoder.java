package com.bbpos.emvswipe;

import com.bbpos.cswiper.SignalSession;

/**
 * The receive demodulator of the EMV reader's link: the swipe reader's SignalSession, whose F2F
 * line code it shares. A 1 cell shows a full period of the mark frequency and a 0 cell half a
 * period of the space frequency, so the bit rate is the mark frequency; the threshold is the
 * session's own.
 */
final class SignalDecoder extends SignalSession {
	/**
	 * Each name must match a SignalMode constant, since the constructor maps by name.
	 */
	enum Phase {
		SILENCE,
		LENGTH
	}

	SignalDecoder(Phase phase, int markFrequency, int sampleRate, int spaceFrequency, Object filters, int threshold) {
		// The reader type is always NORMAL.
		super(SignalMode.valueOf(phase.name()), markFrequency, sampleRate, ReaderType.NORMAL, null, threshold);
	}
}
