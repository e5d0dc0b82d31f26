/*
 * Sends the caller's hex string as command 70 when the controller is ready, with headerByte in
 * front of the converted bytes. With delegateEnabled the unconverted string goes to sendCommand70
 * instead.
 */
package com.bbpos.crypto2;

import java.io.ByteArrayOutputStream;

final class TerminalTimeRequest implements Runnable {
    TerminalTimeRequest(CipherModeBytes controller, String hex) {
        this.controller = controller;
        this.hex = hex;
    }

    @Override
    public final void run() {
        if (!this.controller.isReady()) {
            return;
        }
        if (CipherModeBytes.delegateEnabled) {
            CipherModeBytes.delegate.sendCommand70(this.hex);
            return;
        }
        // The hex is not checked or padded here, and the bytes from Hex.toBytes follow the header
        // unchanged.
        byte[] bytes = Hex.toBytes(this.hex);
        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
        byteArrayOutputStream.write(DeviceProtocol.headerByte);
        byteArrayOutputStream.write(bytes, 0, bytes.length);
        // The command timer restarts after the payload is built and before the send, and a false
        // return is reported as DEVICE_BUSY.
        CipherModeBytes.commandTimer.restart();
        if (!CipherModeBytes.sendCommand(new Command((byte)70, byteArrayOutputStream.toByteArray()))) {
            this.controller.onError(DeviceController.ErrorCode.DEVICE_BUSY, "");
        }
    }

    private CipherModeBytes controller;
    private final String hex;
}
