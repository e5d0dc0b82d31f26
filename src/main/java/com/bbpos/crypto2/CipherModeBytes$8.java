package com.bbpos.crypto2;

/**
 * Runnable that sends command 36 with one flag byte, or forwards the boolean to the delegate.
 */
final class CipherModeBytes$8 implements Runnable {
    CipherModeBytes$8(CipherModeBytes controller, boolean bl) {
        this.controller = controller;
        this.enable = bl;
    }

    @Override
    public final void run() {
        if (!this.controller.isReady()) {
        } else if (CipherModeBytes.delegateEnabled) {
            CipherModeBytes.delegate.setOption36(this.enable);
        } else {
            // The encoding is inverted: true is sent as byte 0 (new byte[1] is zero-filled) and
            // false as byte 1.
            boolean bl2 = this.enable ? CipherModeBytes.sendCommand(new Command((byte)36, new byte[1])) : CipherModeBytes.sendCommand(new Command((byte)36, new byte[]{1}));
            if(!bl2) {
                this.controller.onError(DeviceController.ErrorCode.DEVICE_BUSY, "");
            }
        }
    }

    private CipherModeBytes controller;
    private final boolean enable;
}
