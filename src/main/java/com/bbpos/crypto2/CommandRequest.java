package com.bbpos.crypto2;

/**
 * Runnable that sends one command with fixed data and restarts the command timer; the requests
 * that have no runnable of their own go through it. It has no delegate form.
 */
final class CommandRequest implements Runnable {
    CommandRequest(CipherModeBytes controller, int command, byte[] data) {
        this.controller = controller;
        // The int is narrowed to a byte, so only its low 8 bits are sent: 0x180 goes out as 0x80.
        this.command = (byte) command;
        this.data = data;
    }

    @Override
    public final void run() {
        if (!this.controller.isReady()) {
            return;
        }
        if (CipherModeBytes.delegateEnabled) {
            // With the delegate enabled this request cannot go through, so CMD_NOT_AVAILABLE is
            // reported.
            this.controller.onError(DeviceController.ErrorCode.CMD_NOT_AVAILABLE, "");
            return;
        }
        CipherModeBytes.commandTimer.restart();
        if (!CipherModeBytes.sendCommand(new Command(this.command, this.data))) {
            this.controller.onError(DeviceController.ErrorCode.DEVICE_BUSY, "");
        }
    }

    private CipherModeBytes controller;
    private final byte command;
    private final byte[] data;
}
