/*
 * Sends command 106 with headerByte as its only payload byte when the controller is ready, or
 * calls the delegate's sendCommand106 instead. The command timer restarts just before the send,
 * and a false return is reported as DEVICE_BUSY.
 */
package com.bbpos.crypto2;

final class Command106Request implements Runnable {
    Command106Request(CipherModeBytes controller) {
        this.controller = controller;
    }

    @Override
    public final void run() {
        if (!this.controller.isReady()) {
            return;
        }
        if (CipherModeBytes.delegateEnabled) {
            CipherModeBytes.delegate.sendCommand106();
            return;
        }
        CipherModeBytes.commandTimer.restart();
        if (!CipherModeBytes.sendCommand(new Command((byte)106, new byte[]{DeviceProtocol.headerByte}))) {
            this.controller.onError(DeviceController.ErrorCode.DEVICE_BUSY, "");
        }
    }

    private CipherModeBytes controller;
}
