package com.bbpos.listener;

/**
 * The two-byte codec of PairEncoder: a pair is carried as its two bytes, type first.
 */
final class CodecUtil {
    private CodecUtil() {
    }

    static byte[] encode(byte type, byte value) {
        return new byte[] { type, value };
    }

    /**
     * Returns the same bytes as encode, so decoding undoes encoding.
     */
    static byte[] decode(byte type, byte value) {
        return new byte[] { type, value };
    }
}
