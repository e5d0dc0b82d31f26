package com.bbpos.crypto2;

/**
 * Runnable that sends command 12 with one flag byte; this command has no delegate form, so it
 * reports CMD_NOT_AVAILABLE in that mode.
 */
final class CipherModeBytes$4 implements Runnable {
    CipherModeBytes$4(CipherModeBytes controller, boolean bl) {
        this.controller = controller;
        this.enable = bl;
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
        boolean bl = this.enable;
        // The encoding is inverted: true is sent as 0 and false as 1.
        int n = !bl ? 1 : 0;
        if (!CipherModeBytes.sendCommand(new Command((byte)12, new byte[]{(byte)n}))) {
            this.controller.onError(DeviceController.ErrorCode.DEVICE_BUSY, "");
        }
    }

    private CipherModeBytes controller;
    private final boolean enable;
}
