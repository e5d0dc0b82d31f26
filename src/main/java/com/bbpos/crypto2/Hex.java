/*
 * Converts between hex text and bytes, two characters per byte; output is upper case.
 */
package com.bbpos.crypto2;

/**
 * Hex text to bytes and back.
 */
public final class Hex {
    private Hex() {
    }

    public static byte[] toBytes(String hex) {
        // An odd-length string drops its last character; a non-hex pair makes parseInt throw
        // NumberFormatException.
        byte[] bytes = new byte[hex.length() / 2];
        for (int i = 0; i < bytes.length; i++)
            bytes[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
        return bytes;
    }

    public static String toHex(byte[] bytes) {
        StringBuilder builder = new StringBuilder();
        for (byte b : bytes)
            builder.append(String.format("%02X", b & 0xff));
        return builder.toString();
    }
}
