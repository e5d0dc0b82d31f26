/*
 * Queries the reader with the "rid" and "index" values from the tags table once the controller is
 * ready. With delegateEnabled the whole table goes to requestCapk unchecked. Otherwise both values
 * are wrapped as tags 9F22 and DF824B, prefixed with headerByte and sent as command 102, and a
 * failed send is reported as DEVICE_BUSY.
 */
package com.bbpos.crypto2;

import java.io.ByteArrayOutputStream;
import java.util.Hashtable;

final class CapkQueryRequest implements Runnable {
    CapkQueryRequest(CipherModeBytes controller, Hashtable tags) {
        this.controller = controller;
        this.tags = tags;
    }

    @Override
    public final void run() {
        if (!this.controller.isReady()) {
        }
        else {
            if (CipherModeBytes.delegateEnabled) {
                CipherModeBytes.delegate.requestCapk(this.tags);
            } else {
                String rid = (String)this.tags.get("rid");
                String index = (String)this.tags.get("index");

                // If either key is missing, the request ends with INPUT_INVALID and nothing is
                // sent.
                if(rid == null || index == null) {
                    this.controller.onError(DeviceController.ErrorCode.INPUT_INVALID, "");
                }
                else {
                    // Odd-length hex gets a leading zero so it splits into whole bytes, so an
                    // index of "1" becomes "01" and its length field is built for 1 byte.
                    if (index.length() % 2 != 0) {
                        index = "0" + index;
                    }
                    // The order is index first, then rid, which is the reverse of the order used
                    // by UpdateCapkRequest.
                    String tlv = "9F22" + Capk.encodeLength(index.length() / 2) + index;
                    if (rid.length() % 2 != 0) {
                        rid = "0" + rid;
                    }
                    tlv += "DF824B" + Capk.encodeLength(rid.length() / 2) + rid;

                    ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
                    byteArrayOutputStream.write(DeviceProtocol.headerByte);
                    byteArrayOutputStream.write(Hex.toBytes(tlv), 0, tlv.length() / 2);
                    // The command timer restarts only after both values have passed the null
                    // check.
                    CipherModeBytes.commandTimer.restart();
                    if (!CipherModeBytes.sendCommand(new Command((byte)102, byteArrayOutputStream.toByteArray()))) {
                        this.controller.onError(DeviceController.ErrorCode.DEVICE_BUSY, "");
                    }
                }
            }
        }
    }

    private CipherModeBytes controller;
    private final Hashtable tags;
}
