/*
 * Cancels amount entry when the controller is ready. The delegate gets sendKeyFe, or command 10
 * goes out with the single byte 0xFE (-2 as a signed byte), the same command code DigitsRequest
 * uses. A failed send is reported as DEVICE_BUSY.
 */
package com.bbpos.crypto2;

final class CancelSetAmountRequest implements Runnable {
    CancelSetAmountRequest(CipherModeBytes controller) {
        this.controller = controller;
    }

    @Override
    public final void run() {
        if (!this.controller.isReady()) {
            return;
        }
        if (CipherModeBytes.delegateEnabled) {
            CipherModeBytes.delegate.sendKeyFe();
            return;
        }
        if(!CipherModeBytes.sendCommand(new Command((byte)10, new byte[]{-2}))) {
            this.controller.onError(DeviceController.ErrorCode.DEVICE_BUSY, "");
        }
    }

    private CipherModeBytes controller;
}
