/*
 * Sends command 68 with one flag byte once the controller is ready: 0 when enable is true and 1
 * when it is false. The delegate path passes the boolean to setOption68, and a failed send is
 * reported as DEVICE_BUSY.
 */
package com.bbpos.crypto2;

final class ServerConnectivityRequest implements Runnable {
    ServerConnectivityRequest(CipherModeBytes controller, boolean enable) {
        this.controller = controller;
        this.enable = enable;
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
        int flag = this.enable ? 0 : 1;
        if (!CipherModeBytes.sendCommand(new Command((byte)68, new byte[]{(byte)flag}))) {
            this.controller.onError(DeviceController.ErrorCode.DEVICE_BUSY, "");
        }
    }

    private CipherModeBytes controller;
    private final boolean enable;
}
