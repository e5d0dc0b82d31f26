/*
 * Sends caller data when the controller is ready, and each path uses a different input. The
 * delegate's sendData receives text, while the direct path sends data unchanged as command -128
 * (0x80 as an unsigned byte) with no header byte. A failed send is reported as DEVICE_BUSY.
 */
package com.bbpos.crypto2;

final class DataRequest implements Runnable {
    DataRequest(CipherModeBytes controller, String text, byte[] data) {
        this.controller = controller;
        this.text = text;
        this.data = data;
    }

    @Override
    public final void run() {
        if (!this.controller.isReady()) {
        }
        else if (CipherModeBytes.delegateEnabled) {
            CipherModeBytes.delegate.sendData(this.text);
        }
        else if (!CipherModeBytes.sendCommand(new Command((byte)-128, this.data))) {
            this.controller.onError(DeviceController.ErrorCode.DEVICE_BUSY, "");
        }
    }

    private CipherModeBytes controller;
    private final byte[] data;
    private final String text;
}
