/*
 * Sends the caller's hex string as command 72 when the controller is ready, with headerByte in
 * front of the converted bytes. With delegateEnabled the unconverted string goes to sendCommand72
 * instead.
 */
package com.bbpos.crypto2;

import java.io.ByteArrayOutputStream;

final class FinalConfirmRequest implements Runnable {
    FinalConfirmRequest(CipherModeBytes controller, String hex) {
        this.controller = controller;
        this.hex = hex;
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
        // Unlike the DF24 and DF824A requests, the hex is neither checked nor padded here, and
        // whatever Hex.toBytes returns is appended as is.
        byte[] bytes = Hex.toBytes(this.hex);
        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
        byteArrayOutputStream.write(DeviceProtocol.headerByte);
        byteArrayOutputStream.write(bytes, 0, bytes.length);
        // The timer restarts after the payload is built and just before the send, and a false
        // return is reported as DEVICE_BUSY.
        CipherModeBytes.commandTimer.restart();
        if (!CipherModeBytes.sendCommand(new Command((byte)72, byteArrayOutputStream.toByteArray()))) {
            this.controller.onError(DeviceController.ErrorCode.DEVICE_BUSY, "");
        }
    }

    private CipherModeBytes controller;
    private final String hex;
}
