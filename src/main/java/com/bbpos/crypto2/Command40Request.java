/*
 * Sends command 40 carrying only headerByte when the controller is ready, after restarting the
 * command timer, or calls the delegate's sendCommand40 when delegateEnabled is set. A failed send
 * is reported as DEVICE_BUSY.
 */
package com.bbpos.crypto2;

final class Command40Request implements Runnable {
    Command40Request(CipherModeBytes controller) {
        this.controller = controller;
    }

    @Override
    public final void run() {
        if (!this.controller.isReady()) {
        }
        else if (CipherModeBytes.delegateEnabled) {
            CipherModeBytes.delegate.sendCommand40();
        }
        else {
            CipherModeBytes.commandTimer.restart();
            if(!CipherModeBytes.sendCommand(new Command((byte) 40, new byte[]{DeviceProtocol.headerByte}))) {
                this.controller.onError(DeviceController.ErrorCode.DEVICE_BUSY, "");
            }
        }
    }

    private CipherModeBytes controller;
}
