package com.bbpos.crypto2;

/**
 * Runnable that sends command 18 carrying decoded hex, or with no payload at all when the hex is
 * null.
 */
final class CipherModeBytes$5 implements Runnable {
    CipherModeBytes$5(CipherModeBytes controller, String string) {
        this.controller = controller;
        this.hex = string;
    }

    @Override
    public final void run() {
        if (this.controller.isReady()) {
            if (CipherModeBytes.delegateEnabled) {
                CipherModeBytes.delegate.sendCommand18(this.hex);
            } else {
                boolean bl2 = this.hex != null ? CipherModeBytes.sendCommand(new Command((byte)18, Hex.toBytes(this.hex))) : CipherModeBytes.sendCommand(new Command((byte)18, (byte[])null));
                if(!bl2) {
                    this.controller.onError(DeviceController.ErrorCode.DEVICE_BUSY, "");
                }
            }
        }
    }

    private CipherModeBytes controller;
    private final String hex;
}
