/*
 * Sends command 28 with one byte for the transaction result when the controller is ready. With
 * delegateEnabled it reports CMD_NOT_AVAILABLE and sends nothing. A failed send is reported as
 * DEVICE_BUSY.
 */
package com.bbpos.crypto2;

final class TransactionResultRequest implements Runnable {
    TransactionResultRequest(CipherModeBytes controller, DeviceController.TransactionResult result) {
        this.controller = controller;
        this.result = result;
    }

    @Override
    public final void run() {
        if (!this.controller.isReady()) {
            return;
        }
        if (CipherModeBytes.delegateEnabled) {
            this.controller.onError(DeviceController.ErrorCode.CMD_NOT_AVAILABLE, "");
            return;
        }
        // Only DECLINED maps to 1. Because n starts at 0, APPROVED and every other result value,
        // including null, send 0.
        int n = 0;
        if (this.result == DeviceController.TransactionResult.APPROVED) {
            n = 0;
        } else if (this.result == DeviceController.TransactionResult.DECLINED) {
            n = 1;
        }
        if (!CipherModeBytes.sendCommand(new Command((byte)28, new byte[]{(byte)n}))) {
            this.controller.onError(DeviceController.ErrorCode.DEVICE_BUSY, "");
        }
    }

    private CipherModeBytes controller;
    private final DeviceController.TransactionResult result;
}
