package com.bbpos.crypto2;

/**
 * The cipher padding's name as bytes, for TripleDesCipher; not set in this library.
 */
final class CipherPaddingBytes {
    /**
     * The reference is final and points to a zero-length array.
     */
    static final byte[] padding = new byte[0];

    private CipherPaddingBytes() {
    }
}
