/*
 * Sends a CAPK on the worker thread. With the delegate enabled, the fields go out as a tag table.
 * Otherwise seven BER-TLV entries are built in fixed order, stored as CipherModeBytes.pendingData
 * from offset 0, and sent in blocks by sendPendingData. Nothing is sent while the link is down.
 */
package com.bbpos.crypto2;

final class UpdateCapkRequest implements Runnable {
    UpdateCapkRequest(CipherModeBytes controller, Capk capk) {
        this.controller = controller;
        this.capk = capk;
    }

    @Override
    public final void run() {
        if (!this.controller.isReady()) {
            return;
        }
        if (CipherModeBytes.delegateEnabled) {
            CipherModeBytes.delegate.updateCapk(DataUtil.capkToTable(this.capk));
            return;
        }
        // Each value is padded to whole bytes before being encoded as a TLV entry
        String location = this.capk.location;
        // An odd-length value gains a leading 0; for example, exponent 3 becomes 03 with length
        // 01, giving DF824D0103.
        if (location.length() % 2 != 0) {
            location = "0" + location;
        }
        String tlv = "DF824A" + Capk.encodeLength(location.length() / 2) + location;
        String rid = this.capk.rid;
        if (rid.length() % 2 != 0) {
            rid = "0" + rid;
        }
        tlv += "DF824B" + Capk.encodeLength(rid.length() / 2) + rid;
        String index = this.capk.index;
        if (index.length() % 2 != 0) {
            index = "0" + index;
        }
        tlv += "9F22" + Capk.encodeLength(index.length() / 2) + index;
        String exponent = this.capk.exponent;
        if (exponent.length() % 2 != 0) {
            exponent = "0" + exponent;
        }
        tlv += "DF824D" + Capk.encodeLength(exponent.length() / 2) + exponent;
        String size = this.capk.size;
        if (size.length() % 2 != 0) {
            size = "0" + size;
        }
        tlv += "DF8250" + Capk.encodeLength(size.length() / 2) + size;
        String modulus = this.capk.modulus;
        if (modulus.length() % 2 != 0) {
            modulus = "0" + modulus;
        }
        // A 248-byte modulus gets the two-byte length form 81F8 from Capk.encodeLength.
        tlv += "DF824E" + Capk.encodeLength(modulus.length() / 2) + modulus;
        String checksum = this.capk.checksum;
        if (checksum.length() % 2 != 0) {
            checksum = "0" + checksum;
        }
        tlv += "DF824F" + Capk.encodeLength(checksum.length() / 2) + checksum;

        // The shared pending fields are set just before sendPendingData reads them, on the same
        // worker thread.
        CipherModeBytes.pendingData = Hex.toBytes(tlv);
        CipherModeBytes.pendingOffset = 0;
        this.controller.sendPendingData();
    }

    private CipherModeBytes controller;
    private final Capk capk;
}
