package com.bbpos.crypto2;

/**
 * The cipher algorithm's name as bytes, for TripleDesCipher; not set in this library.
 */
final class CipherAlgorithmBytes {
    /**
     * The reference is final and points to a zero-length array.
     */
    static final byte[] algorithm = new byte[0];

    private CipherAlgorithmBytes() {
    }
}
