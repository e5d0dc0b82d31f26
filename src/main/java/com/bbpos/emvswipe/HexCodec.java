package com.bbpos.emvswipe;

import com.bbpos.crypto2.Hex;

/**
 * Hex text to bytes and back, as crypto2.Hex does it; hexToBytes is the same as fromHex.
 */
final class HexCodec {
	private HexCodec() {
	}

	/** Throws NumberFormatException on a character that is not hex. */
	static byte[] fromHex(String hex) {
		return Hex.toBytes(hex);
	}

	/**
	 * Delegates to fromHex, so non-hex text throws the same way.
	 */
	static byte[] hexToBytes(String hex) {
		return fromHex(hex);
	}

	static String toHex(byte[] bytes) {
		return Hex.toHex(bytes);
	}
}
