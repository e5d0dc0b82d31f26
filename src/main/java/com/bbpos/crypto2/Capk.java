package com.bbpos.crypto2;

/**
 * A certification authority public key as the core sends it: location (DF824A), RID, index,
 * exponent (DF824D), size (DF8250), modulus (DF824E) and checksum (DF824F).
 */
public final class Capk {
    public String location = "";
    public String rid = "";
    public String index = "";
    public String exponent = "";
    public String size = "";
    public String modulus = "";
    public String checksum = "";

    /** BER-TLV length, in hex. */
    public static String encodeLength(int length) {
        // Below 128 the short form is used, so 5 gives "05". 200 gives "81C8", and 300 gives
        // "82012C".
        if (length < 0x80)
            return String.format("%02X", length);
        if (length < 0x100)
            return String.format("81%02X", length);
        return String.format("82%04X", length);
    }
}
