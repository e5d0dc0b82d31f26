/*
 * Holds two static helpers for request data: a hex-digit check, and a conversion of a Capk into a
 * tag-keyed table for the delegate path of UpdateCapkRequest.
 */
package com.bbpos.crypto2;

import java.util.Hashtable;

/**
 * Checks and conversions of the core's request data.
 */
final class DataUtil {
    private DataUtil() {
    }

    static boolean isHex(String value) {
        // Null fails; any mix of upper- and lower-case digits passes, and the parity of the length
        // is not checked.
        return value != null && value.matches("[0-9A-Fa-f]*");
    }

    /** The CAPK's fields by their tags. */
    static Hashtable<String, String> capkToTable(Capk capk) {
        // Hashtable refuses null values, so a Capk field set to null makes put throw
        // NullPointerException.
        Hashtable<String, String> table = new Hashtable<String, String>();
        table.put("DF824A", capk.location);
        table.put("DF824B", capk.rid);
        table.put("9F22", capk.index);
        table.put("DF824D", capk.exponent);
        table.put("DF8250", capk.size);
        table.put("DF824E", capk.modulus);
        table.put("DF824F", capk.checksum);
        return table;
    }
}
