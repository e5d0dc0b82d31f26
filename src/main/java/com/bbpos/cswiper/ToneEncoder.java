/*
 * Renders bytes as audio sample buffers at 44100 samples per second, with two buffer bytes per
 * sample index: toneBytes emits a steady two-level tone, and encode/buildPacket turn a payload
 * into a framed bit stream. buildPacket sizes the buffer, then chains writeByteSamples and
 * writeBitSamples, each returning the sample index where the next write starts. A frame is
 * preamble zero bytes, a 0x01 sync byte, the data, its checksum, a zero byte and postamble zero
 * bytes, with unused tail bytes set to 0x80.
 */
package com.bbpos.cswiper;

import java.io.ByteArrayOutputStream;

public final class ToneEncoder {
	private static final byte[] emptyBytes = new byte[0];
	/**
	 * Two-byte patterns that toneBytes writes once per step; the in-phase pairs repeat one value
	 * in both bytes, the anti-phase pairs put different values in the two bytes.
	 */
	private static final char[] inPhaseLow = { 0x0000, 0x0000 };
	private static final char[] inPhaseHigh = { 0x00FF, 0x00FF };
	private static final char[] antiPhaseLow = { 0x0000, 0x00FF };
	private static final char[] antiPhaseHigh = { 0x00FF, 0x0000 };
	/**
	 * The A set is used when useAnotherPhase is true, the B set otherwise; a one bit is written as
	 * phase 4 then phase 3, a zero bit as phase 2 then phase 1.
	 */
	private static final byte[] pulseAPhase1 = { (byte) 0xFB, 0x05 };
	private static final byte[] pulseAPhase2 = { 0x05, (byte) 0xFB };
	private static final byte[] pulseAPhase3 = { 0x05, (byte) 0xFB };
	private static final byte[] pulseAPhase4 = { (byte) 0xFB, 0x05 };
	private static final byte[] pulseBPhase1 = { (byte) 0xFB, (byte) 0xFB };
	private static final byte[] pulseBPhase2 = { 0x05, 0x05 };
	private static final byte[] pulseBPhase3 = { 0x05, 0x05 };
	private static final byte[] pulseBPhase4 = { (byte) 0xFB, (byte) 0xFB };

	enum Phase {
		IN_PHASE, ANTI_PHASE
	};

	static byte[] toneBytes(double duration, Phase phase, int frequency) {
		// Zero or negative durations return the shared empty array.
		if (duration == 0 || duration < 0)
			return emptyBytes;

		ByteArrayOutputStream stream = new ByteArrayOutputStream();

		try {
			char[] lowWord = (phase == Phase.IN_PHASE) ? inPhaseLow
					: antiPhaseLow;
			char[] highWord = (phase == Phase.IN_PHASE) ? inPhaseHigh
					: antiPhaseHigh;
			int arrayByteLen = 4;
			byte[] lowBytes = new byte[arrayByteLen / 2];
			byte[] highBytes = new byte[arrayByteLen / 2];
			int sampleRate = 44100;

			// One step per sample and two bytes per step, so 0.01 s gives 441 steps and an
			// 882-byte result.
			int numBytes = (int) (duration * sampleRate);

			for (int i = 0; i < arrayByteLen / 2; i++) {
				lowBytes[i] = (byte) lowWord[i];
				highBytes[i] = (byte) highWord[i];
			}

			double m = 22.05 / frequency;

			for (int i = 0; i < numBytes; i++) {
				// Each step's pair is chosen by the parity of round(i / m), where m is derived
				// from frequency.
				long remainder = Math.round(i / m) % 2;

				if (remainder == 0)
					stream.write(lowBytes);
				else
					stream.write(highBytes);
			}
		} catch (Exception ex) {
			// ByteArrayOutputStream.write(byte[]) declares IOException; any exception yields the
			// empty array, never a partial tone.
			return emptyBytes;
		}

		return stream.toByteArray();
	}
	
	/**
	 * The audio link's sender name for buildPacket; the encoder parameter selects nothing in
	 * this line code.
	 */
	public static byte[] encode(byte[] writeData, double baudRate, boolean useAnotherPhase,
			int preambles, int postambles, int encoderParam) {
		return buildPacket(writeData, baudRate, useAnotherPhase, preambles, postambles);
	}

	static byte[] buildPacket(byte[] writeData, double baudRate, boolean useAnotherPhase,
			int preambles, int postambles) {
		int dataLength = writeData.length + 4; // sync byte, data, checksum, final zero and one extra byte
		int bitsDataLength = dataLength * Byte.SIZE;
		// Each preamble or postamble unit is 16 zero bytes, 128 bits. With 10 data bytes and one
		// of each, the bits total 256 + 14 * 8 = 368, while 360 are written; the 8 spare bits end
		// up as 0x80 fill.
		int bitsLength = (preambles + postambles) * 128 + bitsDataLength;
		double bytesLength = (44100 / baudRate) * bitsLength;
		// At baudRate 2205 each bit spans 20 samples, so 368 bits give 7360 sample indexes; the
		// shift doubles this to 14720 bytes because each index takes two bytes.
		byte[] sampleBuf = new byte[((int) bytesLength) << 1];

		int index = 0;
		for (int i = 0; i < preambles; i++)
			for (int j = 0; j < Byte.SIZE * 2; j++)
				index = writeByteSamples(sampleBuf, index, (byte) 0x00, baudRate, useAnotherPhase);
		index = writeByteSamples(sampleBuf, index, (byte) 0x01, baudRate, useAnotherPhase);
		for (int i = 0; i < writeData.length; i++)
			index = writeByteSamples(sampleBuf, index, writeData[i], baudRate, useAnotherPhase);
		index = writeByteSamples(sampleBuf, index, Checksum.calculate(writeData, 0, writeData.length),
				baudRate, useAnotherPhase);
		index = writeByteSamples(sampleBuf, index, (byte) 0x00, baudRate, useAnotherPhase);
		for (int i = 0; i < postambles; i++)
			for (int j = 0; j < Byte.SIZE * 2; j++)
				index = writeByteSamples(sampleBuf, index, (byte) 0x00, baudRate, useAnotherPhase);
		// Everything past the last written sample is set to 0x80, so the buffer's remaining bytes
		// hold that value instead of zero.
		for (int i = index << 1; i < sampleBuf.length; i++)
			sampleBuf[i] = (byte) 0x80;

		return sampleBuf;
	}

	private static int writeBitSamples(byte[] samples, int startWrite, boolean bitVal, double baudRate, boolean useAnotherPhase) {
		byte[] pulse1 = (useAnotherPhase) ? pulseAPhase1 : pulseBPhase1;
		byte[] pulse2 = (useAnotherPhase) ? pulseAPhase2 : pulseBPhase2;
		byte[] pulse3 = (useAnotherPhase) ? pulseAPhase3 : pulseBPhase3;
		byte[] pulse4 = (useAnotherPhase) ? pulseAPhase4 : pulseBPhase4;
		
		int startPulse = startWrite;
		// Finds the next bit boundary after startWrite, so bits stay aligned even when samples per
		// bit is not a whole number. At baudRate 2000, starts 0, 22 and 44 end at 22, 44 and 66,
		// tracking 22.05 samples per bit.
		int pulseIndex = (int) Math.ceil(startPulse * baudRate / 44100.0);
		pulseIndex++;
		int endPulse = (int) (pulseIndex * 44100 / baudRate);

		// The bit splits at this index: integer division takes half of its span, and the two
		// halves get different pulse pairs.
		int pulseMiddleIndex = Math.round(startPulse + (endPulse - startPulse) / 2);

		for (int i = startPulse; i < pulseMiddleIndex; i++) {
			if (bitVal)
				System.arraycopy(pulse4, 0, samples, i << 1, 2);
			else
				System.arraycopy(pulse2, 0, samples, i << 1, 2);
		}

		for (int i = pulseMiddleIndex; i < endPulse; i++) {
			if (bitVal)
				System.arraycopy(pulse3, 0, samples, i << 1, 2);
			else
				System.arraycopy(pulse1, 0, samples, i << 1, 2);
		}

		return endPulse;
	}

	private static int writeByteSamples(byte[] samples, int startWrite, byte byteVal,
			double baudRate, boolean useAnotherPhase) {
		int index = startWrite;
		// Bits go most significant first; the mask starts at 0x80 and shifts right, so byte 0x01
		// is seven zero bits then a one bit.
		int mask = 1 << (Byte.SIZE - 1);
		
		for (int i = 0; i < Byte.SIZE; i++) {
			if ((byteVal & mask) > 0)
				index = writeBitSamples(samples, index, true, baudRate, useAnotherPhase);
			else
				index = writeBitSamples(samples, index, false, baudRate, useAnotherPhase);
			mask >>= 1;
		}
		
		return index;
	}
}
