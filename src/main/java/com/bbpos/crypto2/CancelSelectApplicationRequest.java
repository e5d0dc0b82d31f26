/*
 * Cancels application selection when the controller is ready. The delegate gets sendKeyFf, or
 * command 10 goes out with the single byte 0xFF (-1 as a signed byte). A failed send is reported
 * as DEVICE_BUSY.
 */
package com.bbpos.crypto2;

final class CancelSelectApplicationRequest implements Runnable {
    CancelSelectApplicationRequest(CipherModeBytes controller) {
        this.controller = controller;
    }

    @Override
    public final void run() {
        if (!this.controller.isReady()) {
        }
        else if (CipherModeBytes.delegateEnabled) {
            CipherModeBytes.delegate.sendKeyFf();
        }
        else {
            if(!CipherModeBytes.sendCommand(new Command((byte)10, new byte[]{-1}))) {
                this.controller.onError(DeviceController.ErrorCode.DEVICE_BUSY, "");
            }
        }
    }

    private CipherModeBytes controller;
}
