package com.bbpos.emvswipe;

/**
 * The frame check of the EMV reader's link: the XOR of the bytes it covers.
 */
final class Checksum {
	private Checksum() {
	}

	/**
	 * An empty array gives 0; 0x12 and 0x34 give 0x26.
	 */
	static byte compute(byte[] data) {
		byte result = 0;
		for (byte b : data)
			result ^= b;
		return result;
	}
}
