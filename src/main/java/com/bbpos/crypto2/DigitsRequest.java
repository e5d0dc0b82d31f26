/*
 * Sends a string of decimal digits when the controller is ready, either as text to the delegate's
 * sendDigits or as command 10 with one byte per digit. A failed send is reported as DEVICE_BUSY.
 */
package com.bbpos.crypto2;

import java.io.ByteArrayOutputStream;

final class DigitsRequest implements Runnable {
    DigitsRequest(CipherModeBytes controller, String digits) {
        this.controller = controller;
        this.digits = digits;
    }

    @Override
    public final void run() {
        if (!this.controller.isReady()) {
        }
        else if (CipherModeBytes.delegateEnabled) {
            CipherModeBytes.delegate.sendDigits(this.digits);
        }
        else {
            // One byte per decimal digit
            ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
            for (int i = 0; i < this.digits.length(); i++) {
                // Each character is parsed on its own, so "407" becomes the bytes 4, 0, 7. A
                // non-digit character makes Integer.parseInt throw NumberFormatException, and an
                // empty string sends an empty payload.
                byteArrayOutputStream.write(Integer.parseInt(this.digits.substring(i, i + 1)));
            }
            if (!CipherModeBytes.sendCommand(new Command((byte)10, byteArrayOutputStream.toByteArray()))) {
                this.controller.onError(DeviceController.ErrorCode.DEVICE_BUSY, "");
            }
        }
    }

    private CipherModeBytes controller;
    private final String digits;
}
