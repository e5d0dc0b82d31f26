/*
 * Sends the caller's hex data inside a framed block as command 118 when the controller is ready,
 * and clears the shared cachedResponse once the send is accepted. The delegate path calls
 * sendBlock27 with the raw string. PendingBlockRequest builds the same frame with 33 in place of
 * 27.
 */
package com.bbpos.crypto2;

import java.io.ByteArrayOutputStream;

final class OnlineProcessResultRequest implements Runnable {
    OnlineProcessResultRequest(CipherModeBytes controller, String hex) {
        this.controller = controller;
        this.hex = hex;
    }

    @Override
    public final void run() {
        if (!this.controller.isReady()) {
            return;
        }
        if (CipherModeBytes.delegateEnabled) {
            CipherModeBytes.delegate.sendBlock27(this.hex);
            return;
        }
        CipherModeBytes.commandTimer.restart();
        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
        byte[] bytes = Hex.toBytes(this.hex);
        byteArrayOutputStream.write(DeviceProtocol.headerByte);
        // After headerByte come the fixed bytes 27, 255, 0, 0, then a two-byte big-endian data
        // length, then the data. For example, 260 data bytes give the length bytes 0x01, 0x04.
        byteArrayOutputStream.write(27);
        byteArrayOutputStream.write(255);
        byteArrayOutputStream.write(0);
        byteArrayOutputStream.write(0);
        byteArrayOutputStream.write(bytes.length >> 8 & 0xff);
        byteArrayOutputStream.write(255 & bytes.length);
        byteArrayOutputStream.write(bytes, 0, bytes.length);
        if (!CipherModeBytes.sendCommand(new Command((byte)118, byteArrayOutputStream.toByteArray()))) {
            this.controller.onError(DeviceController.ErrorCode.DEVICE_BUSY, "");
            return;
        }
        // Because of the early return, cachedResponse keeps its value when sendCommand fails.
        CipherModeBytes.cachedResponse = null;
    }

    private CipherModeBytes controller;
    private final String hex;
}
