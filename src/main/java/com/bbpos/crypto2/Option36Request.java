/*
 * Sends command 36 with one flag byte when the controller is ready. new byte[1] holds 0 and is
 * sent for enable, while {1} is sent for disable. The delegate path passes the boolean to
 * setOption36, and a failed send is reported as DEVICE_BUSY.
 */
package com.bbpos.crypto2;

final class Option36Request implements Runnable {
    Option36Request(CipherModeBytes controller, boolean enable) {
        this.controller = controller;
        this.enable = enable;
    }

    @Override
    public final void run() {
        if (!this.controller.isReady()) {
        } else if (CipherModeBytes.delegateEnabled) {
            CipherModeBytes.delegate.setOption36(this.enable);
        } else {
            boolean sent = this.enable ? CipherModeBytes.sendCommand(new Command((byte)36, new byte[1])) : CipherModeBytes.sendCommand(new Command((byte)36, new byte[]{1}));
            if(!sent) {
                this.controller.onError(DeviceController.ErrorCode.DEVICE_BUSY, "");
            }
        }
    }

    private CipherModeBytes controller;
    private final boolean enable;
}
