/*
 * Sends command 12 with one flag byte when the controller is ready: 0 when enable is true and 1
 * when it is false. With delegateEnabled nothing is sent and CMD_NOT_AVAILABLE is reported. A
 * failed direct send is reported as DEVICE_BUSY.
 */
package com.bbpos.crypto2;

final class Command12Request implements Runnable {
    Command12Request(CipherModeBytes controller, boolean enable) {
        this.controller = controller;
        this.enable = enable;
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
        int flag = this.enable ? 0 : 1;
        if (!CipherModeBytes.sendCommand(new Command((byte)12, new byte[]{(byte)flag}))) {
            this.controller.onError(DeviceController.ErrorCode.DEVICE_BUSY, "");
        }
    }

    private CipherModeBytes controller;
    private final boolean enable;
}
