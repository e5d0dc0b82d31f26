package com.bbpos.crypto2;

/**
 * Runnable that serializes the Capk fields into TLV entries and stores them as pendingData, which
 * is then sent in pieces by sendPendingData.
 */
final class CipherModeBytes$90 implements Runnable {
    CipherModeBytes$90(CipherModeBytes controller, Capk c2) {
        this.controller = controller;
        this.params = c2;
    }

    @Override
    public final void run() {
        if (!this.controller.isReady()) {
            return;
        }
        if (CipherModeBytes.delegateEnabled) {
            CipherModeBytes.delegate.updateCapk(DataUtil.capkToTable(this.params));
            return;
        }
        // Each value is padded to whole bytes before being encoded as a TLV entry
        String valueA = this.params.tagDf824a;
        if (valueA.length() % 2 != 0) {
            valueA = "0" + valueA;
        }
        // The entries are written in this fixed order: DF824A, DF824B, 9F22, DF824D, DF8250,
        // DF824E, DF824F.
        String string = "" + "DF824A" + Capk.encodeLength(valueA.length() / 2) + valueA;
        String rid = this.params.rid;
        if (rid.length() % 2 != 0) {
            rid = "0" + rid;
        }
        String string2 = string + "DF824B" + Capk.encodeLength(rid.length() / 2) + rid;
        String index = this.params.index;
        if (index.length() % 2 != 0) {
            index = "0" + index;
        }
        String string3 = string2 + "9F22" + Capk.encodeLength(index.length() / 2) + index;
        String valueD = this.params.tagDf824d;
        if (valueD.length() % 2 != 0) {
            valueD = "0" + valueD;
        }
        String string4 = string3 + "DF824D" + Capk.encodeLength(valueD.length() / 2) + valueD;
        String value50 = this.params.tagDf8250;
        if (value50.length() % 2 != 0) {
            value50 = "0" + value50;
        }
        String string5 = string4 + "DF8250" + Capk.encodeLength(value50.length() / 2) + value50;
        String valueE = this.params.tagDf824e;
        if (valueE.length() % 2 != 0) {
            valueE = "0" + valueE;
        }
        String string6 = string5 + "DF824E" + Capk.encodeLength(valueE.length() / 2) + valueE;
        String valueF = this.params.tagDf824f;
        if (valueF.length() % 2 != 0) {
            valueF = "0" + valueF;
        }
        String string7 = string6 + "DF824F" + Capk.encodeLength(valueF.length() / 2) + valueF;

        // The offset is reset before sendPendingData is called, so the transfer always starts from
        // the first byte.
        CipherModeBytes.pendingData = Hex.toBytes(string7);
        CipherModeBytes.pendingOffset = 0;
        this.controller.sendPendingData();
    }

    private CipherModeBytes controller;
    private final Capk params;
}
