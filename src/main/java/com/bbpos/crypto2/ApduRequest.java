/*
 * Sends an APDU to the reader once the controller is ready. When delegateEnabled is set, the
 * delegate receives a table with the keys "apdu" and "apduLength". Otherwise the APDU goes out as
 * command 120, with the length prefix in front of the APDU bytes. A false return from sendCommand
 * is reported as DEVICE_BUSY.
 */
package com.bbpos.crypto2;

import java.io.ByteArrayOutputStream;
import java.util.Hashtable;

final class ApduRequest implements Runnable {
    ApduRequest(CipherModeBytes controller, String apdu, int apduLength) {
        this.controller = controller;
        this.apdu = apdu;
        this.apduLength = apduLength;
    }

    @Override
    public final void run() {
        if (!this.controller.isReady()) {
            return;
        }
        if (CipherModeBytes.delegateEnabled) {
            Hashtable<String, Object> hashtable = new Hashtable<String, Object>();
            hashtable.put("apdu", this.apdu);
            hashtable.put("apduLength", this.apduLength);
            CipherModeBytes.delegate.sendApdu(hashtable);
            return;
        }
        // apduComplete is cleared and the command timer restarted before the frame is built, so
        // both are reset even when sendCommand then fails.
        CipherModeBytes.apduComplete = false;
        CipherModeBytes.commandTimer.restart();
        // Two-byte big-endian length followed by the APDU bytes
        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
        // write(int) keeps only the low eight bits, so an apduLength of 300 gives 0x01 then 0x2C.
        // The value is written as given and is not taken from the byte count of apdu.
        byteArrayOutputStream.write(this.apduLength >> 8);
        byteArrayOutputStream.write(this.apduLength & 0xFF);
        byte[] bytes = Hex.toBytes(this.apdu);
        byteArrayOutputStream.write(bytes, 0, bytes.length);
        if (!CipherModeBytes.sendCommand(new Command((byte)120, byteArrayOutputStream.toByteArray()))) {
            this.controller.onError(DeviceController.ErrorCode.DEVICE_BUSY, "");
        }
    }

    private CipherModeBytes controller;
    private final String apdu;
    private final int apduLength;
}
