/*
 * Sends command 96 with headerByte as its only payload byte when the controller is ready,
 * restarting the command timer first, or calls the delegate's sendCommand96 instead. A failed send
 * is reported as DEVICE_BUSY.
 */
package com.bbpos.crypto2;

final class Command96Request implements Runnable {
    Command96Request(CipherModeBytes controller) {
        this.controller = controller;
    }

    @Override
    public final void run() {
        if(!this.controller.isReady()) {
        }
        else if(CipherModeBytes.delegateEnabled) {
            CipherModeBytes.delegate.sendCommand96();
        }
        else {
            CipherModeBytes.commandTimer.restart();
            if(!CipherModeBytes.sendCommand(new Command((byte)96, new byte[]{DeviceProtocol.headerByte}))) {
                this.controller.onError(DeviceController.ErrorCode.DEVICE_BUSY, "");
            }
        }
    }

    private CipherModeBytes controller;
}
