/*
 * Sends the entry of the shared hexBlocks array selected by hexBlockIndex as a framed command 118
 * when the controller is ready. The delegate path passes the shared blockRequest to sendBlock33
 * instead. The index is only read here and never advanced, so each run sends whichever block the
 * index points at.
 */
package com.bbpos.crypto2;

import java.io.ByteArrayOutputStream;

final class PendingBlockRequest implements Runnable {
    PendingBlockRequest(CipherModeBytes controller) {
        this.controller = controller;
    }

    @Override
    public final void run() {
        if (!this.controller.isReady()) {
            return;
        }
        if (CipherModeBytes.delegateEnabled) {
            CipherModeBytes.delegate.sendBlock33(CipherModeBytes.blockRequest);
            return;
        }
        CipherModeBytes.commandTimer.restart();
        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
        // hexBlockIndex must lie within hexBlocks, or the array access throws
        // ArrayIndexOutOfBoundsException after the timer restart but before anything is sent.
        byte[] bytes = Hex.toBytes(CipherModeBytes.hexBlocks[CipherModeBytes.hexBlockIndex]);
        byteArrayOutputStream.write(DeviceProtocol.headerByte);
        // The fixed bytes 33, 255, 0, 0 follow headerByte, the same positions
        // OnlineProcessResultRequest fills with 27, 255, 0, 0.
        byteArrayOutputStream.write(33);
        byteArrayOutputStream.write(255);
        byteArrayOutputStream.write(0);
        byteArrayOutputStream.write(0);
        // Two-byte big-endian data length, the same framing as OnlineProcessResultRequest.
        byteArrayOutputStream.write(bytes.length >> 8 & 0xff);
        byteArrayOutputStream.write(255 & bytes.length);
        byteArrayOutputStream.write(bytes, 0, bytes.length);
        if (CipherModeBytes.sendCommand(new Command((byte)118, byteArrayOutputStream.toByteArray()))) {
            return;
        }
        this.controller.onError(DeviceController.ErrorCode.DEVICE_BUSY, "");
    }

    private CipherModeBytes controller;
}
