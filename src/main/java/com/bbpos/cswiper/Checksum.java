package com.bbpos.cswiper;

/**
 * The audio link's one checksum: the XOR of the bytes it covers.
 */
final class Checksum {
    /**
     * XORs the bytes in [offset, offset + length); a length of zero gives 0.
     */
    static byte calculate(byte[] data, int offset, int length) {
        byte result = 0;
        for (int i = offset; i < offset + length; i++)
            result ^= data[i];
        return result;
    }

    static byte frameChecksum(byte[] frame, int offset, int length) {
        return calculate(frame, offset, length);
    }

    static int dataChecksum(byte[] data, int offset, int length) {
        // Masks to 0..255, so a byte of 0xF0 reads 240, not -16.
        return calculate(data, offset, length) & 0xff;
    }
}
