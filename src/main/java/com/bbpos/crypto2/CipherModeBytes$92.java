package com.bbpos.crypto2;

import java.io.ByteArrayOutputStream;

/**
 * Runnable that wraps a hex value as one DF24 TLV entry and sends it under command 108; input that
 * is not hex is reported as INPUT_INVALID.
 */
final class CipherModeBytes$92 implements Runnable {
    CipherModeBytes$92(CipherModeBytes controller, String string) {
        this.controller = controller;
        this.hex = string;
    }

    @Override
    public final void run() {
        if (!this.controller.isReady()) {
            return;
        }
        if (CipherModeBytes.delegateEnabled) {
            CipherModeBytes.delegate.sendDf24(this.hex);
            return;
        }
        if (!DataUtil.isHex(this.hex)) {
            // This error goes to the shared instance rather than to this.controller.
            CipherModeBytes.instance.onError(DeviceController.ErrorCode.INPUT_INVALID, "");
            return;
        }
        String str = this.hex;
        // Odd-length hex gets a leading zero so it splits into whole bytes: "ABC" becomes "0ABC",
        // length 2.
        if (str.length() % 2 != 0) {
            str = new StringBuilder("0").append(str).toString();
        }
        StringBuilder stringBuilder = new StringBuilder("DF24");
        String s = stringBuilder.append(Capk.encodeLength(str.length() / 2)).append(str).toString();
        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
        byteArrayOutputStream.write(DeviceProtocol.headerByte);
        // Exactly half of the string length is written, which is the byte count of the even-length
        // TLV string.
        byteArrayOutputStream.write(Hex.toBytes(s), 0, s.length() / 2);
        CipherModeBytes.commandTimer.restart();
        if (!CipherModeBytes.sendCommand(new Command((byte)108, byteArrayOutputStream.toByteArray()))) {
            this.controller.onError(DeviceController.ErrorCode.DEVICE_BUSY, "");
        }
    }

    private CipherModeBytes controller;
    private final String hex;
}
