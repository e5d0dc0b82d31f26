/*
 * Sends command 8 with headerByte as its only payload byte when the controller is ready,
 * restarting the command timer first, or calls the delegate's sendCommand08 instead. A failed send
 * is reported as DEVICE_BUSY.
 */
package com.bbpos.crypto2;

final class ResetRequest implements Runnable {
    ResetRequest(CipherModeBytes controller) {
        this.controller = controller;
    }

    @Override
    public final void run() {
        if (!this.controller.isReady()) {
            return;
        }
        if (CipherModeBytes.delegateEnabled) {
            CipherModeBytes.delegate.sendCommand08();
            return;
        }
        CipherModeBytes.commandTimer.restart();
        if (!CipherModeBytes.sendCommand(new Command((byte)8, new byte[]{DeviceProtocol.headerByte}))) {
            this.controller.onError(DeviceController.ErrorCode.DEVICE_BUSY, "");
        }
    }

    private CipherModeBytes controller;
}
