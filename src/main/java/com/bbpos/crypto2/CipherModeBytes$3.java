package com.bbpos.crypto2;

/**
 * Runnable that sends command 68 with one flag byte, or forwards the boolean to the delegate.
 */
final class CipherModeBytes$3 implements Runnable {
    CipherModeBytes$3(CipherModeBytes controller, boolean bl) {
        this.controller = controller;
        this.enable = bl;
    }

    @Override
    public final void run() {
        if (!this.controller.isReady()) {
            return;
        }
        if (CipherModeBytes.delegateEnabled) {
            CipherModeBytes.delegate.setOption68(this.enable);
            return;
        }
        // The encoding is inverted: true is sent as 0 and false as 1.
        int i = this.enable ? 0 : 1;
        if (!CipherModeBytes.sendCommand(new Command((byte)68, new byte[]{(byte)i}))) {
            this.controller.onError(DeviceController.ErrorCode.DEVICE_BUSY, "");
        }
    }

    private CipherModeBytes controller;
    private final boolean enable;
}
