/*
 * Sends command 18 when the controller is ready, with the converted bytes of the hex string as
 * payload, or a null payload when the string is null. The delegate path passes the string to
 * sendCommand18. Unlike most requests here, no headerByte is prepended and the command timer is
 * not restarted, and a failed send is reported as DEVICE_BUSY.
 */
package com.bbpos.crypto2;

final class SetAmountRequest implements Runnable {
    SetAmountRequest(CipherModeBytes controller, String hex) {
        this.controller = controller;
        this.hex = hex;
    }

    @Override
    public final void run() {
        if (this.controller.isReady()) {
            if (CipherModeBytes.delegateEnabled) {
                CipherModeBytes.delegate.sendCommand18(this.hex);
            } else {
                boolean sent = this.hex != null ? CipherModeBytes.sendCommand(new Command((byte)18, Hex.toBytes(this.hex))) : CipherModeBytes.sendCommand(new Command((byte)18, null));
                if(!sent) {
                    this.controller.onError(DeviceController.ErrorCode.DEVICE_BUSY, "");
                }
            }
        }
    }

    private CipherModeBytes controller;
    private final String hex;
}
