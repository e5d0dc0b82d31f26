package com.bbpos.crypto2;

import java.io.ByteArrayOutputStream;

/**
 * Runnable that sends command 72 with the header byte followed by the decoded hex, or calls the
 * delegate.
 */
final class CipherModeBytes$17 implements Runnable {
    CipherModeBytes$17(CipherModeBytes controller, String string) {
        this.controller = controller;
        this.hex = string;
    }

    @Override
    public final void run() {
        if (!this.controller.isReady()) {
            return;
        }
        if (CipherModeBytes.delegateEnabled) {
            CipherModeBytes.delegate.sendCommand72(this.hex);
            return;
        }
        byte[] arrby = Hex.toBytes(this.hex);
        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
        byteArrayOutputStream.write(DeviceProtocol.headerByte);
        byteArrayOutputStream.write(arrby, 0, arrby.length);
        // The hex is decoded before the timer restarts, so an exception from Hex.toBytes leaves
        // the timer untouched.
        CipherModeBytes.commandTimer.restart();
        if (!CipherModeBytes.sendCommand(new Command((byte)72, byteArrayOutputStream.toByteArray()))) {
            this.controller.onError(DeviceController.ErrorCode.DEVICE_BUSY, "");
        }
    }

    private CipherModeBytes controller;
    private final String hex;
}
