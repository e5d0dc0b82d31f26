package com.bbpos.crypto2;

/**
 * Runnable that resumes the shared instance; the controller passed to the constructor is not kept.
 */
final class CipherModeBytes$64 implements Runnable {
    CipherModeBytes$64(CipherModeBytes controller) {
    }

    @Override
    public final void run() {
        CipherModeBytes.instance.resume();
    }
}
