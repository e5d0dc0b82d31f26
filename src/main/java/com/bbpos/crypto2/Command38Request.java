/*
 * Sends command 38 carrying only headerByte when the controller is ready, restarting the command
 * timer first. When delegateEnabled is set it calls the delegate's sendCommand38 instead. A false
 * return from sendCommand is reported as DEVICE_BUSY, and an unready controller makes the call do
 * nothing.
 */
package com.bbpos.crypto2;

final class Command38Request implements Runnable {
    Command38Request(CipherModeBytes controller) {
        this.controller = controller;
    }

    @Override
    public final void run() {
        if(!this.controller.isReady()) {
        }
        else {
            if(CipherModeBytes.delegateEnabled) {
                CipherModeBytes.delegate.sendCommand38();
                return;
            }
            else {
                CipherModeBytes.commandTimer.restart();
                if(!CipherModeBytes.sendCommand(new Command((byte)38, new byte[]{DeviceProtocol.headerByte}))) {
                    this.controller.onError(DeviceController.ErrorCode.DEVICE_BUSY, "");
                    return;
                }
            }
        }
    }

    private CipherModeBytes controller;
}
