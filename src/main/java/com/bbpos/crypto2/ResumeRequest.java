/*
 * Calls resume on the shared CipherModeBytes instance with no readiness check, and ignores its
 * constructor argument.
 */
package com.bbpos.crypto2;

final class ResumeRequest implements Runnable {
    ResumeRequest(CipherModeBytes controller) {
    }

    @Override
    public final void run() {
        CipherModeBytes.instance.resume();
    }
}
