/*
 * Wraps a hex string from the caller as tag DF824A and sends it as command 100 behind headerByte,
 * restarting the command timer first. When delegateEnabled is set, the raw string goes to the
 * delegate's sendDf824a without the DataUtil.isHex check.
 */
package com.bbpos.crypto2;

import java.io.ByteArrayOutputStream;

final class Df824aRequest implements Runnable {
    Df824aRequest(CipherModeBytes controller, String hex) {
        this.controller = controller;
        this.hex = hex;
    }

    @Override
    public final void run() {
        if (!this.controller.isReady()) {
            return;
        }
        if (CipherModeBytes.delegateEnabled) {
            CipherModeBytes.delegate.sendDf824a(this.hex);
            return;
        }
        if (DataUtil.isHex(this.hex)) {
            String value = this.hex;
            // Padding keeps the string to whole bytes, so "12345" becomes "012345" and the length
            // field is built for 3 bytes.
            if (value.length() % 2 != 0) {
                value = "0" + value;
            }
            String tlv = "DF824A" + Capk.encodeLength(value.length() / 2) + value;
            ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
            byteArrayOutputStream.write(DeviceProtocol.headerByte);
            byteArrayOutputStream.write(Hex.toBytes(tlv), 0, tlv.length() / 2);
            CipherModeBytes.commandTimer.restart();
            if (!CipherModeBytes.sendCommand(new Command((byte)100, byteArrayOutputStream.toByteArray()))) {
                this.controller.onError(DeviceController.ErrorCode.DEVICE_BUSY, "");
                return;
            }
        } else {
            // Non-hex input is reported as INPUT_INVALID on the shared CipherModeBytes.instance,
            // not on this controller, and nothing is sent.
            CipherModeBytes.instance.onError(DeviceController.ErrorCode.INPUT_INVALID, "");
        }
    }

    private CipherModeBytes controller;
    private final String hex;
}
