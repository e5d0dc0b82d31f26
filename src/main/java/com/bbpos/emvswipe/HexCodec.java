package com.bbpos.emvswipe;

/**
 * Hex text to bytes and back; hexToBytes is the same as fromHex.
 */
final class HexCodec {
	private HexCodec() {
	}

	/** Throws NumberFormatException on a character that is not hex. */
	static byte[] fromHex(String hex) {
		byte[] bytes = new byte[hex.length() / 2];
		for (int i = 0; i < bytes.length; i++)
			bytes[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
		return bytes;
	}

	static byte[] hexToBytes(String hex) {
		return fromHex(hex);
	}

	static String toHex(byte[] bytes) {
		StringBuilder builder = new StringBuilder();
		for (byte b : bytes)
			builder.append(String.format("%02X", b & 0xff));
		return builder.toString();
	}
}
