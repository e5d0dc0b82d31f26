/*
 * Runs only when the controller is ready and calls the delegate's sendCommand44Set when
 * delegateEnabled is set. On the direct path it restarts the command timer before the send and
 * reports DEVICE_BUSY on failure.
 */
package com.bbpos.crypto2;

/**
 * Runnable that sends the same command 44 as Command44ClearRequest but sets command44Flag to true
 * on success.
 */
final class Command44SetRequest implements Runnable {
    Command44SetRequest(CipherModeBytes controller) {
        this.controller = controller;
    }

    @Override
    public final void run() {
        if (!this.controller.isReady()) {
            return;
        }
        if (CipherModeBytes.delegateEnabled) {
            CipherModeBytes.delegate.sendCommand44Set();
            return;
        }
        CipherModeBytes.commandTimer.restart();
        if (!CipherModeBytes.sendCommand(new Command((byte)44, new byte[]{DeviceProtocol.headerByte}))) {
            this.controller.onError(DeviceController.ErrorCode.DEVICE_BUSY, "");
            return;
        }
        // Because of the early return on failure, the flag becomes true only when sendCommand
        // accepted the frame; the delegate path never touches it here.
        CipherModeBytes.command44Flag = true;
    }

    private CipherModeBytes controller;
}
