/*
 * Sends command 44 with headerByte when the controller is ready and then clears the shared
 * command44Flag. The delegate path calls sendCommand44Clear instead and leaves the flag alone
 * here.
 */
package com.bbpos.crypto2;

final class Command44ClearRequest implements Runnable {
    Command44ClearRequest(CipherModeBytes controller) {
        this.controller = controller;
    }

    @Override
    public final void run() {
        if (!this.controller.isReady()) {
            return;
        }
        if (CipherModeBytes.delegateEnabled) {
            CipherModeBytes.delegate.sendCommand44Clear();
            return;
        }
        CipherModeBytes.commandTimer.restart();
        if (!CipherModeBytes.sendCommand(new Command((byte)44, new byte[]{DeviceProtocol.headerByte}))) {
            this.controller.onError(DeviceController.ErrorCode.DEVICE_BUSY, "");
            return;
        }
        // The flag is cleared only after sendCommand succeeds, so a busy device leaves it
        // unchanged.
        CipherModeBytes.command44Flag = false;
    }

    private CipherModeBytes controller;
}
