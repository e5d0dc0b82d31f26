/*
 * Turns raw response frames from a card reader into checked byte arrays and then into string maps
 * of card and device fields. decodeFrame comes first: it matches the leading type byte against
 * FrameType, checks the frame's length and its trailing checksum, and decrypts the bodies of
 * formats 0x60 and 0x65 with the static key. When a check fails it instead returns a one-byte
 * error frame, which toDecodeResult maps to a DecodeResult. Swipe frames are then read by
 * parseFields into a caller's HashMap. hasRequiredFields checks that map and removeInvalidFields
 * drops its null and "-1" entries, while command replies go through parseEpbFields,
 * parseDeviceInfo, parseCmdSetData, parseExternalData and the small getters. The only state is
 * static: the FrameType table and the key, both fixed once the class has loaded.
 */
package com.bbpos.cswiper;

import android.util.Base64;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

/**
 * Every method takes the frame as an argument and keeps nothing between calls. Many of them read
 * frame[0] without a length check, so callers must pass a non-empty array.
 */
final class ResponseDecoder {
    /**
     * decodeFrame returns this for a null frame. A zero-length array cannot be altered, so sharing
     * one instance is harmless, and toDecodeResult maps it to DECODE_UNKNOWN_ERROR.
     */
    private static final byte[] EMPTY_BYTES = new byte[0];

    /**
     * Each constant pairs a type code, which is the first byte of a frame, with a total length in
     * bytes that includes the checksum byte. For command replies and for 0x60/0x65, expectedLength
     * reads the real length from the frame, so the table value there only feeds delayFor. Codes
     * are unique, so each lookup below stops at a single match. None of them equals the error
     * bytes 0xf0, 0xfd, 0xfe or 0xff.
     */
    enum FrameType {
        COMMAND_GET_DEVICE_INFO(0x00, 8),
        COMMAND_GET_BATTERY_VOLTAGE(0x09, 5),
        COMMAND_GET_KSN(0x02, 13),
        COMMAND_GET_PIN(0x98, 4),
        COMMAND_GET_EPB(0x99, 21),
        COMMAND_ENCRYPT_EXTERNAL_DATA(0x1a, 99),
        COMMAND_EXCHANGE_APDU(0x1b, 259),
        COMMAND_BATCH_EXCHANGE_APDU(0x21, 259),
        COMMAND_EXCHANGE_DATA(0x22, 263),
        COMMAND_ACK(0xf1, 5),
        FORMAT_ID_34(0x34, 174),
        FORMAT_ID_36(0x36, 168),
        FORMAT_ID_38(0x38, 168),
        FORMAT_ID_39(0x39, 188),
        FORMAT_ID_40(0x40, 179),
        FORMAT_ID_41(0x41, 193),
        FORMAT_ID_42(0x42, 173),
        FORMAT_ID_43(0x43, 109),
        FORMAT_ID_44(0x44, 99),
        FORMAT_ID_46(0x46, 183),
        FORMAT_ID_47(0x47, 169),
        FORMAT_ID_48(0x48, 174),
        FORMAT_ID_50(0x50, 201),
        FORMAT_ID_51(0x51, 112),
        FORMAT_ID_52(0x52, 170),
        FORMAT_ID_53(0x53, 75),
        FORMAT_ID_55(0x55, 193),
        FORMAT_ID_56(0x56, 176),
        FORMAT_ID_57(0x57, 170),
        FORMAT_ID_58(0x58, 176),
        FORMAT_ID_59(0x59, 184),
        FORMAT_ID_60(0x60, 310),
        FORMAT_ID_61(0x61, 146),
        FORMAT_ID_64(0x64, 116),
        FORMAT_ID_65(0x65, 310);

        private final int code;
        private final int length;

        private FrameType(int code, int length) {
            this.code = code;
            this.length = length;
        }

        int getCode() {
            return code;
        }

        /**
         * Converts the table length into a wait value: 17 + length + 1 bytes, times 8 bits,
         * divided by 2000. For COMMAND_GET_DEVICE_INFO that is (17 + 8 + 1) << 3 = 208 bits,
         * giving 0.104. For FORMAT_ID_60 it is (17 + 310 + 1) * 8 = 2624 bits, giving 1.312. A
         * code missing from the table gives 0.0.
         */
        static double delayFor(int commandCode) {
            for (FrameType type : values()) {
                if (type.code == commandCode) {
                    int bits = (17 + type.length + 1) << 3;
                    return bits / 2_000.0;
                }
            }
            return 0.0;
        }

        /**
         * Returns the fixed table length for a code, or 0 when no constant has that code.
         * decodeFrame accepts a frame only when its expected length is positive, so a 0 here makes
         * it reject the frame.
         */
        static int lengthOf(int commandCode) {
            for (FrameType type : values()) {
                if (type.code == commandCode) {
                    return type.length;
                }
            }
            return 0;
        }

        /**
         * Returns true for every code other than the ten COMMAND_ codes. That includes all
         * FORMAT_ID_ codes as well as codes absent from the table. expectedLength uses it to
         * separate swipe-format frames from command replies.
         */
        static boolean isUnknown(int commandCode) {
            return commandCode != COMMAND_GET_DEVICE_INFO.code
                    && commandCode != COMMAND_GET_BATTERY_VOLTAGE.code
                    && commandCode != COMMAND_GET_KSN.code
                    && commandCode != COMMAND_GET_PIN.code
                    && commandCode != COMMAND_GET_EPB.code
                    && commandCode != COMMAND_ENCRYPT_EXTERNAL_DATA.code
                    && commandCode != COMMAND_EXCHANGE_APDU.code
                    && commandCode != COMMAND_BATCH_EXCHANGE_APDU.code
                    && commandCode != COMMAND_EXCHANGE_DATA.code
                    && commandCode != COMMAND_ACK.code;
        }
    }

    /**
     * Each entry is a hex string whose bytes are Base64 text. The static block below decodes four
     * of the entries and keeps the first four bytes of each.
     */
    private static final String[] encodedKeyParts = new String[] {
            "645872474c4145655976733d0a",
            "4f43527631714c395378673d0a",
            "67346e6e437638586d49773d0a",
            "346d784c4c4472366d64593d0a",
            "4e515952452b52453542633d0a",
            "63563138597453555956493d0a",
            "446250757768485974614d3d0a",
            "4c644c44594a6355356b6f3d0a",
            "435a4a69714641737855383d0a",
            "435a704c63556e6c4d43413d0a",
            "735a6b352b6142575670343d0a",
            "2f4375344436316d6864673d0a"
    };
    /**
     * Sixteen-byte key that decodeFrame passes to DeviceSettings.desDecrypt for the bodies of
     * formats 0x60 and 0x65. It is filled once by the static initializer and never written
     * afterwards.
     */
    private static final byte[] key = new byte[16];

    // the 16-byte key is assembled from four 4-byte parts
    static {
        // part is never filled; it only supplies the length 4, used both as the byte count copied
        // and as the stride in key. With twelve entries the chosen indices are 10, 9, 6 and 4,
        // which fill key bytes 0-3, 4-7, 8-11 and 12-15 in that order. Adding or removing entries
        // therefore changes which strings are used. Each decoded entry must yield at least four
        // bytes, or arraycopy throws and class initialization fails.
        byte[] part = new byte[4];
        System.arraycopy(Base64.decode(DeviceSettings.hexStringToBytes(encodedKeyParts[encodedKeyParts.length - 2]), 0), 0, key, 0, part.length);
        System.arraycopy(Base64.decode(DeviceSettings.hexStringToBytes(encodedKeyParts[encodedKeyParts.length - 3]), 0), 0, key, part.length, part.length);
        System.arraycopy(Base64.decode(DeviceSettings.hexStringToBytes(encodedKeyParts[encodedKeyParts.length / 2]), 0), 0, key, part.length << 1, part.length);
        System.arraycopy(Base64.decode(DeviceSettings.hexStringToBytes(encodedKeyParts[encodedKeyParts.length / 3]), 0), 0, key, part.length * 3, part.length);
    }

    /**
     * Builds a single-byte frame that carries a status code instead of data. decodeFrame uses
     * 0xf0, 0xfd, 0xfe and 0xff, and toDecodeResult and isFrameFailed recognize these by that
     * first byte.
     */
    private static byte[] errorFrame(int errorCode) {
        byte[] frame = new byte[1];
        frame[0] = (byte) errorCode;
        return frame;
    }

    /**
     * Returns the full frame length including the checksum byte, as implied by the frame's first
     * bytes. It returns -1 for a command frame of two bytes or fewer, and 0 for a code missing
     * from the table. Formats 0x60 and 0x65 carry a big-endian body length plus 8 bytes; other
     * swipe formats use the FrameType table. Command replies take their length from the frame
     * itself.
     */
    private static int expectedLength(byte[] frame) {
        int type = frame[0] & 0xff;
        if (FrameType.isUnknown(type)) {
            if (type == FrameType.FORMAT_ID_60.getCode()) {
                // Reads frame[3] and frame[4] with no length check, so a 0x60 frame must already
                // hold at least five bytes. Bytes 01 00 here mean a 256-byte body and a 264-byte
                // frame.
                int bodyLength = ((frame[3] & 0xff) << 8) | (frame[4] & 0xff);
                return bodyLength + 8;
            }
            if (type == FrameType.FORMAT_ID_65.getCode()) {
                // For 0x65 the length sits two bytes later than for 0x60, so at least seven bytes
                // must be present.
                int bodyLength = ((frame[5] & 0xff) << 8) | (frame[6] & 0xff);
                return bodyLength + 8;
            }
            return FrameType.lengthOf(type);
        }
        if (type != FrameType.COMMAND_EXCHANGE_DATA.code) {
            // Replies 0x1a and 0x99 put 0xff in byte 1 to mark a variable form whose length is in
            // byte 2. For example, 99 ff 10 gives 16 + 4 = 20 bytes.
            if ((type == FrameType.COMMAND_ENCRYPT_EXTERNAL_DATA.code || type == FrameType.COMMAND_GET_EPB.code)
                    && frame.length > 2 && (frame[1] & 0xff) == 0xff) {
                return (frame[2] & 0xff) + 4;
            }
        } else if (frame.length > 4) {
            int bodyLength = ((frame[2] & 0xff) << 8) | (frame[3] & 0xff);
            return bodyLength + 5;
        }
        // Default command form: byte 1 counts the data bytes, and 3 more cover the type byte, that
        // count byte and the trailing checksum. An ACK starting f1 02 therefore needs 5 bytes.
        if (frame.length > 2) {
            return (frame[1] & 0xff) + 3;
        }
        return -1;
    }

    /**
     * These classifiers compare frame[0] as an unsigned value against one FrameType code, so the
     * frame must be non-empty.
     */
    static boolean isKsnCommand(byte[] frame) {
        int type = frame[0] & 0xff;
        return type == FrameType.COMMAND_GET_KSN.getCode();
    }

    static boolean isAckCommand(byte[] frame) {
        int type = frame[0] & 0xff;
        return type == FrameType.COMMAND_ACK.getCode();
    }

    static boolean isExchangeDataCommand(byte[] frame) {
        int type = frame[0] & 0xff;
        return type == FrameType.COMMAND_EXCHANGE_DATA.getCode();
    }

    /**
     * Both the single and the batch APDU exchange codes count here, matching the two codes
     * getApduData accepts.
     */
    static boolean isExchangeApduCommand(byte[] frame) {
        int type = frame[0] & 0xff;
        return type == FrameType.COMMAND_EXCHANGE_APDU.getCode() || type == FrameType.COMMAND_BATCH_EXCHANGE_APDU.getCode();
    }

    static boolean isGetPinCommand(byte[] frame) {
        int type = frame[0] & 0xff;
        return type == FrameType.COMMAND_GET_PIN.getCode();
    }

    static boolean isGetEpbCommand(byte[] frame) {
        int type = frame[0] & 0xff;
        return type == FrameType.COMMAND_GET_EPB.getCode();
    }

    static boolean isFormat51(byte[] frame) {
        int type = frame[0] & 0xff;
        return type == FrameType.FORMAT_ID_51.getCode();
    }

    /**
     * Reads index 110 directly, so the frame needs at least 111 bytes. In the format 0x51 layout
     * that parseFields reads, index 110 is the single byte after the 64-byte encTracks block.
     */
    static boolean hasTrailerFlag(byte[] frame) {
        return frame[110] == 1;
    }

    /**
     * 0xf0 is the code decodeFrame keeps as errorFrame(0xf0) when an unrecognized raw frame starts
     * with it.
     */
    static boolean isFrameFailed(byte[] frame) {
        int type = frame[0] & 0xff;
        return type == 0xf0;
    }

    /**
     * Matches both a raw frame starting with 0xff and decodeFrame's errorFrame(0xff). decodeFrame
     * returns the latter for a checked frame whose inner bytes are all zero.
     */
    private static boolean isSwipeFail(byte[] frame) {
        int type = frame[0] & 0xff;
        return type == 0xff;
    }

    /**
     * Maps decodeFrame's one-byte error frames to results: 0xff is a swipe failure, 0xfe a
     * checksum error and 0xfd a communication error. Null, empty and 0xf0 frames all give
     * DECODE_UNKNOWN_ERROR. So does any decoded data frame, since its first byte is a type code.
     */
    static CSwiperController.DecodeResult toDecodeResult(byte[] frame) {
        if (frame == null || frame.length == 0) {
            return CSwiperController.DecodeResult.DECODE_UNKNOWN_ERROR;
        }
        if (isSwipeFail(frame)) {
            return CSwiperController.DecodeResult.DECODE_SWIPE_FAIL;
        }
        if (((frame[0] & 0xff) == 0xfe)) {
            return CSwiperController.DecodeResult.DECODE_CRC_ERROR;
        }
        if (((frame[0] & 0xff) == 0xfd)) {
            return CSwiperController.DecodeResult.DECODE_COMM_ERROR;
        }
        return CSwiperController.DecodeResult.DECODE_UNKNOWN_ERROR;
    }

    /**
     * Returns either the checked frame cut to its expected length, with 0x60/0x65 bodies
     * decrypted, or a one-byte error frame. Because codes are unique, the type loop matches at
     * most once. A match whose checksum fails sets crcMismatch, which makes the final fallback
     * 0xfe instead of 0xfd. Unknown types, frames shorter than their expected length and empty
     * input end as 0xfd, unless the first byte is 0xf0 or 0xff.
     */
    static byte[] decodeFrame(byte[] frame) {
        if (frame == null) {
            return EMPTY_BYTES;
        }

        boolean crcMismatch = false;
        if (frame.length > 0) {
            FrameType[] types = FrameType.values();
            for (FrameType type : types) {
                // expectedLength depends only on the frame, so each repeated call returns the same
                // value. A frame longer than expected is accepted, and the extra bytes are dropped
                // further down.
                if (((frame[0] & 0xff) == type.getCode() && expectedLength(frame) > 0 && frame.length >= expectedLength(frame))) {
                    // The checksum is computed from index 0 with bound expectedLength - 1 and
                    // compared with the byte at expectedLength - 1, the last byte of the frame
                    // proper.
                    if (expectedLength(frame) > 0 && frame.length >= expectedLength(frame)
                            && Checksum.frameChecksum(frame, 0, expectedLength(frame) - 1) == frame[expectedLength(frame) - 1]) {
                        byte[] decoded;
                        if (((frame[0] & 0xff) == FrameType.FORMAT_ID_60.getCode())
                                || ((frame[0] & 0xff) == FrameType.FORMAT_ID_65.getCode())) {
                            // In an encrypted-format frame a nonzero byte 1 is reported as a
                            // communication error without decrypting.
                            if ((frame[1] & 0xff) != 0) {
                                decoded = errorFrame(0xfd);
                            } else {
                                // Both formats have a seven-byte header; only the position of the
                                // big-endian body length differs, and it matches expectedLength.
                                int headerLength = 0;
                                int bodyLength = 0;
                                if ((frame[0] & 0xff) == FrameType.FORMAT_ID_60.getCode()) {
                                    headerLength = 7;
                                    bodyLength = ((frame[3] & 0xff) << 8) | (frame[4] & 0xff);
                                } else if ((frame[0] & 0xff) == FrameType.FORMAT_ID_65.getCode()) {
                                    headerLength = 7;
                                    bodyLength = ((frame[5] & 0xff) << 8) | (frame[6] & 0xff);
                                }
                                byte[] body = new byte[bodyLength];
                                System.arraycopy(frame, headerLength, body, 0, body.length);
                                // The decrypted payload must end in its own checksum byte, checked
                                // over its leading bytes the same way as the outer frame. A
                                // mismatch becomes 0xfd.
                                byte[] payload = DeviceSettings.desDecrypt(key, body);
                                if (Checksum.frameChecksum(payload, 0, payload.length - 1) != payload[payload.length - 1]) {
                                    decoded = errorFrame(0xfd);
                                } else {
                                    // The result is sized header + bodyLength + 1. The payload is
                                    // copied right after the header, and any byte it does not fill
                                    // stays 0.
                                    decoded = new byte[headerLength + bodyLength + 1];
                                    System.arraycopy(frame, 0, decoded, 0, headerLength);
                                    System.arraycopy(payload, 0, decoded, headerLength, payload.length);
                                }
                            }
                        } else {
                            // Other formats are copied up to and including the checksum byte; any
                            // extra input bytes are dropped.
                            decoded = new byte[expectedLength(frame)];
                            System.arraycopy(frame, 0, decoded, 0, decoded.length);
                        }
                        // Strips the first and last byte, two hex characters each, and treats a
                        // frame whose remaining bytes are all zero as a failed swipe. For example,
                        // 34 00 ... 00 7a becomes errorFrame(0xff). A two-byte frame leaves an
                        // empty string, which the pattern "0{0}" also matches.
                        String normalized = DeviceSettings.bytesToHex(decoded);
                        if (normalized.length() > 2) {
                            normalized = normalized.substring(2, normalized.length() - 2);
                        }
                        if (Pattern.matches("0{" + normalized.length() + "}", normalized)) {
                            return errorFrame(0xff);
                        }
                        return decoded;
                    }
                    // Reached only when the type code and length fit but the checksum did not.
                    crcMismatch = true;
                }
            }
            // An unrecognized frame that starts with 0xf0 or 0xff keeps that code as its one-byte
            // status instead of becoming 0xfd.
            if (isFrameFailed(frame)) {
                return errorFrame(0xf0);
            }
            if (isSwipeFail(frame)) {
                return errorFrame(0xff);
            }
        }
        // 0xfe means a known type failed its checksum; 0xfd covers unknown types, short frames and
        // empty input.
        return crcMismatch ? errorFrame(0xfe) : errorFrame(0xfd);
    }

    /**
     * Fills decoded with the text fields of one swipe-format frame, chosen by its first byte; a
     * type with no branch leaves the map untouched. Fixed formats walk an array of field widths
     * and add each width to offset after reading that field. When a field runs past the frame end,
     * the helpers return null, or -1 for single length bytes. Any exception clears the whole map,
     * so a partly parsed frame leaves no fields behind.
     */
    static void parseFields(byte[] frame, HashMap<String, String> decoded) {
        try {
            int type = frame[0] & 0xff;
            if (type == FrameType.FORMAT_ID_34.getCode()) {
                // Widths in order: type 1, masked PAN 6, expiry 2, KSN 10, track 2 length 1, track
                // 3 length 1, encrypted tracks 152. They add to 173, one short of FrameType's 174
                // because the last byte is the checksum decodeFrame checked, so the two must
                // change together. With these widths the KSN sits at bytes 9-18 and encTracks
                // starts at byte 21.
                int[] lengthList = new int[] { 1, 6, 2, 10, 1, 1, 152 };
                decoded.put("formatID", getFormatId(frame));
                int offset = lengthList[0];
                decoded.put("maskedPAN", decodeMaskedPan(frame, offset, lengthList[1]));
                offset += lengthList[1];
                decoded.put("expiryDate", decodeExpiry(frame, offset, lengthList[2]));
                offset += lengthList[2];
                decoded.put("ksn", safeHex(frame, offset, lengthList[3]));
                offset += lengthList[3];
                decoded.put("track2Length", Integer.toString(readUnsignedByte(frame, offset)));
                offset += lengthList[4];
                decoded.put("track3Length", Integer.toString(readUnsignedByte(frame, offset)));
                offset += lengthList[5];
                decoded.put("encTracks", decodeEncTracks(frame, offset, lengthList[6]));
            } else if (type == FrameType.FORMAT_ID_36.getCode()) {
                // Swaps the track 3 length for a track 1 length and adds a 26-byte cardholder
                // name. The widths 1+6+2+26+10+1+1+120 sum to 167, one below the 168 table length.
                int[] lengthList = new int[] { 1, 6, 2, 26, 10, 1, 1, 120 };
                decoded.put("formatID", getFormatId(frame));
                int offset = lengthList[0];
                decoded.put("maskedPAN", decodeMaskedPan(frame, offset, lengthList[1]));
                offset += lengthList[1];
                decoded.put("expiryDate", decodeExpiry(frame, offset, lengthList[2]));
                offset += lengthList[2];
                decoded.put("cardholderName", decodeCardholderName(frame, offset, lengthList[3]));
                offset += lengthList[3];
                decoded.put("ksn", safeHex(frame, offset, lengthList[4]));
                offset += lengthList[4];
                decoded.put("track1Length", Integer.toString(readUnsignedByte(frame, offset)));
                offset += lengthList[5];
                decoded.put("track2Length", Integer.toString(readUnsignedByte(frame, offset)));
                offset += lengthList[6];
                decoded.put("encTracks", decodeEncTracks(frame, offset, lengthList[7]));
            } else if (type == FrameType.FORMAT_ID_38.getCode()) {
                // Same layout and totals as format 0x36.
                int[] lengthList = new int[] { 1, 6, 2, 26, 10, 1, 1, 120 };
                decoded.put("formatID", getFormatId(frame));
                int offset = lengthList[0];
                decoded.put("maskedPAN", decodeMaskedPan(frame, offset, lengthList[1]));
                offset += lengthList[1];
                decoded.put("expiryDate", decodeExpiry(frame, offset, lengthList[2]));
                offset += lengthList[2];
                decoded.put("cardholderName", decodeCardholderName(frame, offset, lengthList[3]));
                offset += lengthList[3];
                decoded.put("ksn", safeHex(frame, offset, lengthList[4]));
                offset += lengthList[4];
                decoded.put("track1Length", Integer.toString(readUnsignedByte(frame, offset)));
                offset += lengthList[5];
                decoded.put("track2Length", Integer.toString(readUnsignedByte(frame, offset)));
                offset += lengthList[6];
                decoded.put("encTracks", decodeEncTracks(frame, offset, lengthList[7]));
            } else if (type == FrameType.FORMAT_ID_39.getCode()) {
                // The KSN width depends on CSwiperDriver.hasFeature(featureFlags): 8 bytes when it
                // holds and 16 otherwise. Every later field shifts by that difference.
                int ksnLength = CSwiperDriver.hasFeature(CSwiperDriver.featureFlags) ? 8 : 16;
                int[] lengthList = new int[] { 1, 6, 2, 8, ksnLength, 1, 1, 80 };
                decoded.put("formatID", getFormatId(frame));
                int offset = lengthList[0];
                decoded.put("maskedPAN", decodeMaskedPan(frame, offset, lengthList[1]));
                offset += lengthList[1];
                decoded.put("expiryDate", decodeExpiry(frame, offset, lengthList[2]));
                offset += lengthList[2];
                decoded.put("randomNumber", safeHex(frame, offset, lengthList[3]));
                offset += lengthList[3];
                decoded.put("ksn", safeHex(frame, offset, lengthList[4]));
                offset += lengthList[4];
                decoded.put("track2Length", Integer.toString(readUnsignedByte(frame, offset)));
                offset += lengthList[5];
                decoded.put("track3Length", Integer.toString(readUnsignedByte(frame, offset)));
                offset += lengthList[6];
                int encLength = lengthList[7];
                // Under the same feature, the encrypted block size is recomputed from the two
                // length bytes just read at offset - 2 and offset - 1. A 0xff length counts as 0,
                // each length is halved rounding up, 4 is added, and the sum is rounded up to a
                // multiple of 8. Lengths 37 and 0xff give 19 + 0 + 4 = 23, rounded to 24 bytes. If
                // both bytes are 0xff, the fixed 80 is kept.
                if (CSwiperDriver.hasFeature(CSwiperDriver.featureFlags)) {
                    int track2 = frame[offset - 2] & 0xff;
                    int track3 = frame[offset - 1] & 0xff;
                    if (track2 != 0xff || track3 != 0xff) {
                        int t2 = track2 == 0xff ? 0 : track2;
                        int t3 = track3 == 0xff ? 0 : track3;
                        encLength = (((t2 + 1) / 2 + ((t3 + 1) / 2) + 4 + 7) >> 3) << 3;
                    }
                }
                decoded.put("encTracks", decodeEncTracks(frame, offset, encLength));
            } else if (type == FrameType.FORMAT_ID_40.getCode()) {
                // Here the PAN is 11 bytes of count-prefixed BCD, decoded in full by bcdToDigits
                // rather than masked. The widths add to 178 against the 179 table length.
                int[] lengthList = new int[] { 1, 11, 2, 10, 1, 1, 152 };
                decoded.put("formatID", getFormatId(frame));
                int offset = lengthList[0];
                decoded.put("maskedPAN", bcdToDigits(frame, offset, lengthList[1]));
                offset += lengthList[1];
                decoded.put("expiryDate", decodeExpiry(frame, offset, lengthList[2]));
                offset += lengthList[2];
                decoded.put("ksn", safeHex(frame, offset, lengthList[3]));
                offset += lengthList[3];
                decoded.put("track2Length", Integer.toString(readUnsignedByte(frame, offset)));
                offset += lengthList[4];
                decoded.put("track3Length", Integer.toString(readUnsignedByte(frame, offset)));
                offset += lengthList[5];
                decoded.put("encTracks", decodeEncTracks(frame, offset, lengthList[6]));
            } else if (type == FrameType.FORMAT_ID_41.getCode()) {
                int[] lengthList = new int[] { 1, 11, 2, 8, 16, 1, 1, 152 };
                decoded.put("formatID", getFormatId(frame));
                int offset = lengthList[0];
                decoded.put("maskedPAN", bcdToDigits(frame, offset, lengthList[1]));
                offset += lengthList[1];
                decoded.put("expiryDate", decodeExpiry(frame, offset, lengthList[2]));
                offset += lengthList[2];
                decoded.put("randomNumber", safeHex(frame, offset, lengthList[3]));
                offset += lengthList[3];
                // The KSN region is 16 bytes wide, but only its first 8 bytes are read
                // (lengthList[4] / 2), while offset still moves past all 16.
                decoded.put("ksn", safeHex(frame, offset, lengthList[4] / 2));
                offset += lengthList[4];
                decoded.put("track2Length", Integer.toString(readUnsignedByte(frame, offset)));
                offset += lengthList[5];
                decoded.put("track3Length", Integer.toString(readUnsignedByte(frame, offset)));
                offset += lengthList[6];
                // For this format decodeEncTracks ignores the 152 and recomputes the length from
                // the two track-length bytes just before offset.
                decoded.put("encTracks", decodeEncTracks(frame, offset, lengthList[7]));
            } else if (type == FrameType.FORMAT_ID_42.getCode()) {
                // BCD PAN of 11 bytes together with the name and track-1 fields of format 0x36;
                // the widths add to 172 against 173.
                int[] lengthList = new int[] { 1, 11, 2, 26, 10, 1, 1, 120 };
                decoded.put("formatID", getFormatId(frame));
                int offset = lengthList[0];
                decoded.put("maskedPAN", bcdToDigits(frame, offset, lengthList[1]));
                offset += lengthList[1];
                decoded.put("expiryDate", decodeExpiry(frame, offset, lengthList[2]));
                offset += lengthList[2];
                decoded.put("cardholderName", decodeCardholderName(frame, offset, lengthList[3]));
                offset += lengthList[3];
                decoded.put("ksn", safeHex(frame, offset, lengthList[4]));
                offset += lengthList[4];
                decoded.put("track1Length", Integer.toString(readUnsignedByte(frame, offset)));
                offset += lengthList[5];
                decoded.put("track2Length", Integer.toString(readUnsignedByte(frame, offset)));
                offset += lengthList[6];
                decoded.put("encTracks", decodeEncTracks(frame, offset, lengthList[7]));
            } else if (type == FrameType.FORMAT_ID_43.getCode()) {
                // The eight bytes after the 72-byte encrypted block are the MAC. decodeEncTracks
                // may return fewer bytes for this format, but the MAC position stays fixed at
                // offset + 72.
                int[] lengthList = new int[] { 1, 11, 2, 12, 1, 1, 72, 8 };
                decoded.put("formatID", getFormatId(frame));
                int offset = lengthList[0];
                decoded.put("maskedPAN", bcdToDigits(frame, offset, lengthList[1]));
                offset += lengthList[1];
                decoded.put("expiryDate", decodeExpiry(frame, offset, lengthList[2]));
                offset += lengthList[2];
                decoded.put("ksn", safeHex(frame, offset, lengthList[3]));
                offset += lengthList[3];
                decoded.put("track2Length", Integer.toString(readUnsignedByte(frame, offset)));
                offset += lengthList[4];
                decoded.put("track3Length", Integer.toString(readUnsignedByte(frame, offset)));
                offset += lengthList[5];
                decoded.put("encTracks", decodeEncTracks(frame, offset, lengthList[6]));
                decoded.put("mac", safeHex(frame, offset + lengthList[6], lengthList[7]));
            } else if (type == FrameType.FORMAT_ID_44.getCode()) {
                // Same leading fields as format 0x40 with a 72-byte encrypted block.
                // hasRequiredFields accepts this format without checking any field.
                int[] lengthList = new int[] { 1, 11, 2, 10, 1, 1, 72 };
                decoded.put("formatID", getFormatId(frame));
                int offset = lengthList[0];
                decoded.put("maskedPAN", bcdToDigits(frame, offset, lengthList[1]));
                offset += lengthList[1];
                decoded.put("expiryDate", decodeExpiry(frame, offset, lengthList[2]));
                offset += lengthList[2];
                decoded.put("ksn", safeHex(frame, offset, lengthList[3]));
                offset += lengthList[3];
                int track2Length = readUnsignedByte(frame, offset);
                offset += lengthList[4];
                int track3Length = readUnsignedByte(frame, offset);
                offset += lengthList[5];
                decoded.put("track2Length", Integer.toString(track2Length));
                decoded.put("track3Length", Integer.toString(track3Length));
                decoded.put("encTracks", decodeEncTracks(frame, offset, lengthList[6]));
            } else if (type == FrameType.FORMAT_ID_46.getCode()) {
                // Track 2 and track 3 ciphertexts have fixed regions of 40 and 108 bytes. Only the
                // track length plus 2 (track 2) or plus 4 (track 3) bytes are read from each
                // region. A length of 0 or 0xff skips the field, but offset still advances past
                // its region, so track 2 length 37 reads 39 of the 40 bytes. The 8-byte random
                // number follows both regions.
                int[] lengthList = new int[] { 1, 11, 2, 10, 1, 1, 40, 108, 8 };
                decoded.put("formatID", getFormatId(frame));
                int offset = lengthList[0];
                decoded.put("maskedPAN", bcdToDigits(frame, offset, lengthList[1]));
                offset += lengthList[1];
                decoded.put("expiryDate", decodeExpiry(frame, offset, lengthList[2]));
                offset += lengthList[2];
                decoded.put("ksn", safeHex(frame, offset, lengthList[3]));
                offset += lengthList[3];
                int track2Length = readUnsignedByte(frame, offset);
                offset += lengthList[4];
                int track3Length = readUnsignedByte(frame, offset);
                offset += lengthList[5];
                decoded.put("track2Length", Integer.toString(track2Length));
                decoded.put("track3Length", Integer.toString(track3Length));
                if (track2Length != 0xff && track2Length > 0) {
                    // For this format decodeEncTrack2 returns the bytes as characters through
                    // hexToString rather than as hex.
                    decoded.put("encTrack2", decodeEncTrack2(frame, offset, track2Length + 2));
                }
                offset += lengthList[6];
                if (track3Length != 0xff && track3Length > 0) {
                    decoded.put("encTrack3", decodeEncTrack3(frame, offset, track3Length + 4));
                }
                offset += lengthList[7];
                decoded.put("randomNumber", safeHex(frame, offset, lengthList[8]));
            } else if (type == FrameType.FORMAT_ID_47.getCode()) {
                // There is no KSN field here. Each ciphertext length is its track length rounded
                // up to a multiple of 8, so 37 becomes 40 and exactly fills the 40-byte track 2
                // region. The widths add to 168 against 169.
                int[] lengthList = new int[] { 1, 11, 2, 1, 1, 40, 112 };
                decoded.put("formatID", getFormatId(frame));
                int offset = lengthList[0];
                decoded.put("maskedPAN", bcdToDigits(frame, offset, lengthList[1]));
                offset += lengthList[1];
                decoded.put("expiryDate", decodeExpiry(frame, offset, lengthList[2]));
                offset += lengthList[2];
                int track2Length = readUnsignedByte(frame, offset);
                offset += lengthList[3];
                int track3Length = readUnsignedByte(frame, offset);
                offset += lengthList[4];
                decoded.put("track2Length", Integer.toString(track2Length));
                decoded.put("track3Length", Integer.toString(track3Length));
                if (track2Length != 0xff && track2Length > 0) {
                    int t2EncLen = ((track2Length + 7) / 8) << 3;
                    decoded.put("encTrack2", decodeEncTrack2(frame, offset, t2EncLen));
                }
                offset += lengthList[5];
                if (track3Length != 0xff && track3Length > 0) {
                    int t3EncLen = ((track3Length + 7) / 8) << 3;
                    decoded.put("encTrack3", decodeEncTrack3(frame, offset, t3EncLen));
                }
            } else if (type == FrameType.FORMAT_ID_48.getCode()) {
                // Same layout as format 0x34.
                int[] lengthList = new int[] { 1, 6, 2, 10, 1, 1, 152 };
                decoded.put("formatID", getFormatId(frame));
                int offset = lengthList[0];
                decoded.put("maskedPAN", decodeMaskedPan(frame, offset, lengthList[1]));
                offset += lengthList[1];
                decoded.put("expiryDate", decodeExpiry(frame, offset, lengthList[2]));
                offset += lengthList[2];
                decoded.put("ksn", safeHex(frame, offset, lengthList[3]));
                offset += lengthList[3];
                decoded.put("track2Length", Integer.toString(readUnsignedByte(frame, offset)));
                offset += lengthList[4];
                decoded.put("track3Length", Integer.toString(readUnsignedByte(frame, offset)));
                offset += lengthList[5];
                decoded.put("encTracks", decodeEncTracks(frame, offset, lengthList[6]));
            } else if (type == FrameType.FORMAT_ID_50.getCode()) {
                // BCD PAN, a 16-byte random number and a 16-byte KSN; the widths add to 200
                // against 201.
                int[] lengthList = new int[] { 1, 11, 2, 16, 16, 1, 1, 152 };
                decoded.put("formatID", getFormatId(frame));
                int offset = lengthList[0];
                decoded.put("maskedPAN", bcdToDigits(frame, offset, lengthList[1]));
                offset += lengthList[1];
                decoded.put("expiryDate", decodeExpiry(frame, offset, lengthList[2]));
                offset += lengthList[2];
                decoded.put("randomNumber", safeHex(frame, offset, lengthList[3]));
                offset += lengthList[3];
                decoded.put("ksn", safeHex(frame, offset, lengthList[4]));
                offset += lengthList[4];
                decoded.put("track2Length", Integer.toString(readUnsignedByte(frame, offset)));
                offset += lengthList[5];
                decoded.put("track3Length", Integer.toString(readUnsignedByte(frame, offset)));
                offset += lengthList[6];
                decoded.put("encTracks", decodeEncTracks(frame, offset, lengthList[7]));
            } else if (type == FrameType.FORMAT_ID_51.getCode()) {
                // A 5-byte masked PAN field makes decodeMaskedPan use two leading bytes instead of
                // three. The final width-1 entry is not read here; it is the byte hasTrailerFlag
                // reads at index 110.
                int[] lengthList = new int[] { 1, 5, 2, 26, 10, 1, 1, 64, 1 };
                decoded.put("formatID", getFormatId(frame));
                int offset = lengthList[0];
                decoded.put("maskedPAN", decodeMaskedPan(frame, offset, lengthList[1]));
                offset += lengthList[1];
                decoded.put("expiryDate", decodeExpiry(frame, offset, lengthList[2]));
                offset += lengthList[2];
                // The same 26 bytes are stored twice: raw as partialTrack, and cut at the first
                // '^' as cardholderName.
                decoded.put("partialTrack", decodeText(frame, offset, lengthList[3]));
                decoded.put("cardholderName", decodeCardholderName(frame, offset, lengthList[3]));
                offset += lengthList[3];
                decoded.put("ksn", safeHex(frame, offset, lengthList[4]));
                offset += lengthList[4];
                decoded.put("track1Length", Integer.toString(readUnsignedByte(frame, offset)));
                offset += lengthList[5];
                decoded.put("track2Length", Integer.toString(readUnsignedByte(frame, offset)));
                offset += lengthList[6];
                decoded.put("encTracks", decodeEncTracks(frame, offset, lengthList[7]));
            } else if (type == FrameType.FORMAT_ID_52.getCode()) {
                // Same as format 0x36, plus 2 service-code bytes read directly after the 120-byte
                // encrypted block.
                int[] lengthList = new int[] { 1, 6, 2, 26, 10, 1, 1, 120, 2 };
                decoded.put("formatID", getFormatId(frame));
                int offset = lengthList[0];
                decoded.put("maskedPAN", decodeMaskedPan(frame, offset, lengthList[1]));
                offset += lengthList[1];
                decoded.put("expiryDate", decodeExpiry(frame, offset, lengthList[2]));
                offset += lengthList[2];
                decoded.put("cardholderName", decodeCardholderName(frame, offset, lengthList[3]));
                offset += lengthList[3];
                decoded.put("ksn", safeHex(frame, offset, lengthList[4]));
                offset += lengthList[4];
                decoded.put("track1Length", Integer.toString(readUnsignedByte(frame, offset)));
                offset += lengthList[5];
                decoded.put("track2Length", Integer.toString(readUnsignedByte(frame, offset)));
                offset += lengthList[6];
                decoded.put("encTracks", decodeEncTracks(frame, offset, lengthList[7]));
                decoded.put("serviceCode", decodeServiceCode(frame, offset + lengthList[7], lengthList[8]));
            } else if (type == FrameType.FORMAT_ID_53.getCode()) {
                // The byte at index 1 is skipped, so encTracks runs 72 bytes from index 2; 1 + 1 +
                // 72 = 74 against the table's 75.
                int[] lengthList = new int[] { 1, 1, 72 };
                decoded.put("formatID", getFormatId(frame));
                int offset = lengthList[0];
                decoded.put("encTracks", decodeEncTracks(frame, offset + lengthList[1], lengthList[2]));
            } else if (type == FrameType.FORMAT_ID_55.getCode()) {
                // The first 16-byte field after the expiry is stored as encWorkingKey. Ciphertext
                // lengths round up to a multiple of 8 as in format 0x47, and no encTracks entry is
                // produced.
                int[] lengthList = new int[] { 1, 11, 2, 16, 16, 1, 1, 40, 104 };
                decoded.put("formatID", getFormatId(frame));
                int offset = lengthList[0];
                decoded.put("maskedPAN", bcdToDigits(frame, offset, lengthList[1]));
                offset += lengthList[1];
                decoded.put("expiryDate", decodeExpiry(frame, offset, lengthList[2]));
                offset += lengthList[2];
                decoded.put("encWorkingKey", safeHex(frame, offset, lengthList[3]));
                offset += lengthList[3];
                decoded.put("ksn", safeHex(frame, offset, lengthList[4]));
                offset += lengthList[4];
                int track2Length = readUnsignedByte(frame, offset);
                offset += lengthList[5];
                int track3Length = readUnsignedByte(frame, offset);
                offset += lengthList[6];
                decoded.put("track2Length", Integer.toString(track2Length));
                decoded.put("track3Length", Integer.toString(track3Length));
                if (track2Length != 0xff && track2Length > 0) {
                    int t2EncLen = ((track2Length + 7) / 8) << 3;
                    decoded.put("encTrack2", decodeEncTrack2(frame, offset, t2EncLen));
                }
                offset += lengthList[7];
                if (track3Length != 0xff && track3Length > 0) {
                    int t3EncLen = ((track3Length + 7) / 8) << 3;
                    decoded.put("encTrack3", decodeEncTrack3(frame, offset, t3EncLen));
                }
            } else if (type == FrameType.FORMAT_ID_56.getCode()) {
                // Same layout as format 0x34, with a 2-byte service code after the encrypted
                // tracks.
                int[] lengthList = new int[] { 1, 6, 2, 10, 1, 1, 152, 2 };
                decoded.put("formatID", getFormatId(frame));
                int offset = lengthList[0];
                decoded.put("maskedPAN", decodeMaskedPan(frame, offset, lengthList[1]));
                offset += lengthList[1];
                decoded.put("expiryDate", decodeExpiry(frame, offset, lengthList[2]));
                offset += lengthList[2];
                decoded.put("ksn", safeHex(frame, offset, lengthList[3]));
                offset += lengthList[3];
                decoded.put("track2Length", Integer.toString(readUnsignedByte(frame, offset)));
                offset += lengthList[4];
                decoded.put("track3Length", Integer.toString(readUnsignedByte(frame, offset)));
                offset += lengthList[5];
                decoded.put("encTracks", decodeEncTracks(frame, offset, lengthList[6]));
                decoded.put("serviceCode", decodeServiceCode(frame, offset + lengthList[6], lengthList[7]));
            } else if (type == FrameType.FORMAT_ID_57.getCode()) {
                // Same layout as format 0x52.
                int[] lengthList = new int[] { 1, 6, 2, 26, 10, 1, 1, 120, 2 };
                decoded.put("formatID", getFormatId(frame));
                int offset = lengthList[0];
                decoded.put("maskedPAN", decodeMaskedPan(frame, offset, lengthList[1]));
                offset += lengthList[1];
                decoded.put("expiryDate", decodeExpiry(frame, offset, lengthList[2]));
                offset += lengthList[2];
                decoded.put("cardholderName", decodeCardholderName(frame, offset, lengthList[3]));
                offset += lengthList[3];
                decoded.put("ksn", safeHex(frame, offset, lengthList[4]));
                offset += lengthList[4];
                decoded.put("track1Length", Integer.toString(readUnsignedByte(frame, offset)));
                offset += lengthList[5];
                decoded.put("track2Length", Integer.toString(readUnsignedByte(frame, offset)));
                offset += lengthList[6];
                decoded.put("encTracks", decodeEncTracks(frame, offset, lengthList[7]));
                decoded.put("serviceCode", decodeServiceCode(frame, offset + lengthList[7], lengthList[8]));
            } else if (type == FrameType.FORMAT_ID_58.getCode()) {
                // Same layout as format 0x56.
                int[] lengthList = new int[] { 1, 6, 2, 10, 1, 1, 152, 2 };
                decoded.put("formatID", getFormatId(frame));
                int offset = lengthList[0];
                decoded.put("maskedPAN", decodeMaskedPan(frame, offset, lengthList[1]));
                offset += lengthList[1];
                decoded.put("expiryDate", decodeExpiry(frame, offset, lengthList[2]));
                offset += lengthList[2];
                decoded.put("ksn", safeHex(frame, offset, lengthList[3]));
                offset += lengthList[3];
                decoded.put("track2Length", Integer.toString(readUnsignedByte(frame, offset)));
                offset += lengthList[4];
                decoded.put("track3Length", Integer.toString(readUnsignedByte(frame, offset)));
                offset += lengthList[5];
                decoded.put("encTracks", decodeEncTracks(frame, offset, lengthList[6]));
                decoded.put("serviceCode", decodeServiceCode(frame, offset + lengthList[6], lengthList[7]));
            } else if (type == FrameType.FORMAT_ID_59.getCode()) {
                // Like format 0x56 but with a 160-byte encrypted block; 1+6+2+10+1+1+160+2 = 183
                // against 184.
                int[] lengthList = new int[] { 1, 6, 2, 10, 1, 1, 160, 2 };
                decoded.put("formatID", getFormatId(frame));
                int offset = lengthList[0];
                decoded.put("maskedPAN", decodeMaskedPan(frame, offset, lengthList[1]));
                offset += lengthList[1];
                decoded.put("expiryDate", decodeExpiry(frame, offset, lengthList[2]));
                offset += lengthList[2];
                decoded.put("ksn", safeHex(frame, offset, lengthList[3]));
                offset += lengthList[3];
                decoded.put("track2Length", Integer.toString(readUnsignedByte(frame, offset)));
                offset += lengthList[4];
                decoded.put("track3Length", Integer.toString(readUnsignedByte(frame, offset)));
                offset += lengthList[5];
                decoded.put("encTracks", decodeEncTracks(frame, offset, lengthList[6]));
                decoded.put("serviceCode", decodeServiceCode(frame, offset + lengthList[6], lengthList[7]));
            } else if (type == FrameType.FORMAT_ID_60.getCode()) {
                // This format is driven by a bitmap. Bytes 5 and 6 flag which fields are present,
                // and the body starts at byte 7 with its length taken from bytes 3-4. cursor
                // advances only past fields whose bit is set, working from bit 7 of the first byte
                // down to bit 6 of the second. decodeFrame's output for this type keeps the
                // decrypted body at the same offsets.
                decoded.put("formatID", getFormatId(frame));
                int bitmapFirst = frame[5] & 0xff;
                int bitmapSecond = frame[6] & 0xff;
                int bodyLength = ((frame[3] & 0xff) << 8) | (frame[4] & 0xff);
                byte[] body = new byte[bodyLength];
                System.arraycopy(frame, 7, body, 0, body.length);
                int cursor = 0;
                int format = 0;

                // The format byte is read from body[0] and two bytes are skipped; its 0x40 bit
                // later sets the track 2 record size. As the first field, body[0] is the same byte
                // as body[cursor].
                if (isBitSet(bitmapFirst, 7)) {
                    format = body[0] & 0xff;
                    cursor += 2;
                }
                if (isBitSet(bitmapFirst, 6)) {
                    decoded.put("maskedPAN", decodeMaskedPan(body, cursor, 6));
                    cursor += 6;
                }
                if (isBitSet(bitmapFirst, 5)) {
                    // The halves from decodeExpiry are swapped, so bytes 12 25 decode to "2512"
                    // and are stored as "1225".
                    String rawExpiry = decodeExpiry(body, cursor, 2);
                    // all zeros, no expiry, decodes to an empty string
                    if (rawExpiry.length() == 4)
                        rawExpiry = rawExpiry.substring(2) + rawExpiry.substring(0, 2);
                    decoded.put("expiryDate", rawExpiry);
                    cursor += 2;
                }
                if (isBitSet(bitmapFirst, 4)) {
                    decoded.put("cardholderName", decodeCardholderName(body, cursor, 26));
                    cursor += 26;
                }
                if (isBitSet(bitmapFirst, 3)) {
                    decoded.put("serviceCode", decodeServiceCode(body, cursor, 2));
                    cursor += 2;
                }
                if (isBitSet(bitmapFirst, 2)) {
                    // The length byte is halved to get the byte count, so 20 gives 10 KSN bytes.
                    // cursor then skips the length byte plus that count.
                    int len = (body[cursor++] & 0xff) / 2;
                    decoded.put("ksn", safeHex(body, cursor, len));
                    cursor += len;
                }
                if (isBitSet(bitmapFirst, 1)) {
                    // Track 1 is a length byte followed by a fixed 80-byte ciphertext: 81 bytes in
                    // all, whatever the length value says.
                    int t1Len = body[cursor] & 0xff;
                    String enc = safeHex(body, cursor + 1, 80);
                    decoded.put("track1Length", Integer.toString(t1Len));
                    decoded.put("encTrack1", enc);
                    cursor += 81;
                }
                if (isBitSet(bitmapFirst, 0)) {
                    int t2Len = body[cursor] & 0xff;
                    // The track 2 record is 49 bytes when bit 0x40 of the format byte is set and
                    // 41 otherwise, length byte included, so 48 or 40 ciphertext bytes are read.
                    int t2EncLen = ((format & 0x40) == 64) ? 49 : 41;
                    String enc = decodeEncTrack2(body, cursor + 1, t2EncLen - 1);
                    decoded.put("track2Length", Integer.toString(t2Len));
                    decoded.put("encTrack2", enc);
                    cursor += t2EncLen;
                }
                if (isBitSet(bitmapSecond, 7)) {
                    // Track 3 is flagged in the second bitmap byte: a length byte and 112
                    // ciphertext bytes, 113 in all.
                    int t3Len = body[cursor] & 0xff;
                    String enc = decodeEncTrack3(body, cursor + 1, 112);
                    decoded.put("track3Length", Integer.toString(t3Len));
                    decoded.put("encTrack3", enc);
                    cursor += 113;
                }
                if (isBitSet(bitmapSecond, 6)) {
                    // An 11-byte masked PAN here replaces any 6-byte one stored under bit 6 of the
                    // first bitmap byte.
                    decoded.put("maskedPAN", decodeMaskedPan(body, cursor, 11));
                }
            } else if (type == FrameType.FORMAT_ID_61.getCode()) {
                // This format mixes fixed positions with lengths read from the frame. Track
                // lengths sit at bytes 6 and 7 and the PAN length at byte 10, and the encrypted
                // tracks start at byte 11 for their combined length. After them come a 4-byte
                // random number, an 18-byte KSN, the ASCII PAN, 4 ASCII expiry characters and an
                // 8-byte MAC. With lengths 40 and 0, encTracks spans bytes 11-50, the random
                // number 51-54 and the KSN 55-72.
                int track2Length = readUnsignedByte(frame, 6);
                int track3Length = readUnsignedByte(frame, 7);
                // When CSwiperDriver.hasFeature(7) holds, a track 3 length of 0xff adds nothing to
                // the encrypted length; otherwise 0xff adds 255 bytes.
                if (CSwiperDriver.hasFeature(7) && track3Length == 0xff) {
                    track3Length = 0;
                }
                int panLength = readUnsignedByte(frame, 10);
                String encTracks = decodeEncTracks(frame, 11, track2Length + track3Length);
                int cursor = 11 + (track2Length + track3Length);
                String randomNumber = safeHex(frame, cursor, 4);
                cursor += 4;
                String ksn = safeHex(frame, cursor, 18);
                cursor += 18;
                String maskedPan = safeAscii(frame, cursor, panLength);
                cursor += panLength;
                String expiryDate = safeAscii(frame, cursor, 4);
                cursor += 4;
                String mac = safeHex(frame, cursor, 8);
                decoded.put("formatID", getFormatId(frame));
                // finalMessage is the hex of the run that starts at byte 2 and is counted by byte
                // 1. hasRequiredFields requires only this field for the format.
                decoded.put("finalMessage", safeHex(frame, 2, readUnsignedByte(frame, 1)));
                decoded.put("track2Length", Integer.toString(track2Length));
                decoded.put("track3Length", Integer.toString(track3Length));
                decoded.put("encTracks", encTracks);
                decoded.put("randomNumber", randomNumber);
                decoded.put("ksn", ksn);
                decoded.put("maskedPAN", maskedPan);
                decoded.put("expiryDate", expiryDate);
                decoded.put("mac", mac);
            } else if (type == FrameType.FORMAT_ID_64.getCode()) {
                // Widths in order: type, masked PAN 6, expiry 2, random number 8, PSAM number 8,
                // terminal number 4, ICC number 4, two length bytes, then fixed track 2 and track
                // 3 ciphertexts of 24 and 56 bytes. The ciphertexts are read as plain hex whatever
                // the length bytes say, and the total of 115 stands against the 116 table length.
                int[] lengthList = new int[] { 1, 6, 2, 8, 8, 4, 4, 1, 1, 24, 56 };
                decoded.put("formatID", getFormatId(frame));
                int offset = lengthList[0];
                decoded.put("maskedPAN", decodeMaskedPan(frame, offset, lengthList[1]));
                offset += lengthList[1];
                decoded.put("expiryDate", decodeExpiry(frame, offset, lengthList[2]));
                offset += lengthList[2];
                decoded.put("randomNumber", safeHex(frame, offset, lengthList[3]));
                offset += lengthList[3];
                decoded.put("psamNo", safeHex(frame, offset, lengthList[4]));
                offset += lengthList[4];
                decoded.put("terminalNo", safeHex(frame, offset, lengthList[5]));
                offset += lengthList[5];
                decoded.put("iccNo", safeHex(frame, offset, lengthList[6]));
                offset += lengthList[6];
                decoded.put("track2Length", Integer.toString(readUnsignedByte(frame, offset)));
                offset += lengthList[7];
                decoded.put("track3Length", Integer.toString(readUnsignedByte(frame, offset)));
                offset += lengthList[8];
                decoded.put("encTrack2", safeHex(frame, offset, lengthList[9]));
                decoded.put("encTrack3", safeHex(frame, offset + lengthList[9], lengthList[10]));
            } else if (type == FrameType.FORMAT_ID_65.getCode()) {
                // Format 0x65 is tag-length-value. parseFormat65 throws on a truncated body, and
                // that exception lands in the catch below.
                parseFormat65(frame, decoded);
            }
        } catch (Exception ex) {
            // Prints and clears, so a failure anywhere leaves an empty map rather than a partial
            // one. hasRequiredFields then still accepts formats 0x44, 0x60, 0x64 and 0x65, and
            // rejects every other format.
            ex.printStackTrace();
            decoded.clear();
        }
    }

    /**
     * Reads PIN-block fields from a 0x99 reply according to the status in byte 1; other types and
     * statuses add nothing. Status 0x12 carries a 10-byte KSN at bytes 2-11 and an 8-byte EPB at
     * bytes 12-19. Status 0x1b adds an 8-byte random number at bytes 20-27 and a PIN length byte
     * at index 28.
     */
    static void parseEpbFields(byte[] frame, HashMap<String, String> decoded) {
        int type = frame[0] & 0xff;
        if (type == FrameType.COMMAND_GET_EPB.getCode()) {
            int statusCode = frame[1] & 0xff;
            if (statusCode == 0x12) {
                decoded.put("ksnForEPB", DeviceSettings.bytesRangeToHex(frame, 2, 10));
                decoded.put("epb", DeviceSettings.bytesRangeToHex(frame, 12, 8));
            } else if (statusCode == 0x1b) {
                decoded.put("ksnForEPB", DeviceSettings.bytesRangeToHex(frame, 2, 10));
                decoded.put("epb", DeviceSettings.bytesRangeToHex(frame, 12, 8));
                decoded.put("randomNumber", DeviceSettings.bytesRangeToHex(frame, 20, 8));
                decoded.put("pinLength", Integer.toString(frame[28] & 0xff));
            } else if (statusCode == 0xff) {
                // In the 0xff form, byte 2 holds the length that expectedLength uses and byte 3 is
                // a bitmap. Its bits from 7 down to 4 add, in that order, a counted KSN, an 8-byte
                // EPB, a tagged and counted value, and a PIN length byte. An exception keeps any
                // fields already stored, unlike parseFields.
                try {
                    int bitmap = frame[3] & 0xff;
                    int cursor = 4;
                    if (isBitSet(bitmap, 7)) {
                        int len = frame[cursor++] & 0xff;
                        decoded.put("ksnForEPB", DeviceSettings.bytesRangeToHex(frame, cursor, len));
                        cursor += len;
                    }
                    if (isBitSet(bitmap, 6)) {
                        decoded.put("epb", DeviceSettings.bytesRangeToHex(frame, cursor, 8));
                        cursor += 8;
                    }
                    if (isBitSet(bitmap, 5)) {
                        int tag = frame[cursor++] & 0xff;
                        int len = frame[cursor++] & 0xff;
                        // Tag 0 marks a random number; any other tag stores the value under
                        // encWorkingKeyForEPB.
                        String key = tag == 0 ? "randomNumber" : "encWorkingKeyForEPB";
                        decoded.put(key, DeviceSettings.bytesRangeToHex(frame, cursor, len));
                        cursor += len;
                    }
                    if (isBitSet(bitmap, 4)) {
                        decoded.put("pinLength", Integer.toString(frame[cursor] & 0xff));
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        }
    }

    /**
     * Reports whether the parsed map holds the fields its format needs, chosen by frame[0]. A "-1"
     * in a length field means readUnsignedByte ran past the frame. Formats 0x44, 0x60, 0x64 and
     * 0x65 always pass and 0x61 needs only finalMessage. Any type not listed fails, including
     * every command reply.
     */
    static boolean hasRequiredFields(byte[] frame, HashMap<String, String> fields) {
        String ksn = fields.get("ksn");
        String encTracks = fields.get("encTracks");
        String track1Length = fields.get("track1Length");
        String track2Length = fields.get("track2Length");
        String track3Length = fields.get("track3Length");
        String randomNumber = fields.get("randomNumber");
        String mac = fields.get("mac");
        String expiryDate = fields.get("expiryDate");
        String cardholderName = fields.get("cardholderName");
        String partialTrack = fields.get("partialTrack");
        String encWorkingKey = fields.get("encWorkingKey");
        String maskedPan = fields.get("maskedPAN");

        int type = frame[0] & 0xff;
        if (type == FrameType.FORMAT_ID_36.getCode()
                || type == FrameType.FORMAT_ID_38.getCode()
                || type == FrameType.FORMAT_ID_42.getCode()
                || type == FrameType.FORMAT_ID_52.getCode()
                || type == FrameType.FORMAT_ID_57.getCode()) {
            // These formats carry a cardholder name with track 1 and track 2 lengths, but no track
            // 3 length.
            return ksn != null && encTracks != null && maskedPan != null
                    && expiryDate != null && cardholderName != null
                    && track1Length != null && !track1Length.equalsIgnoreCase("-1")
                    && track2Length != null && !track2Length.equalsIgnoreCase("-1");
        }
        if (type == FrameType.FORMAT_ID_34.getCode()
                || type == FrameType.FORMAT_ID_40.getCode()
                || type == FrameType.FORMAT_ID_48.getCode()
                || type == FrameType.FORMAT_ID_58.getCode()
                || type == FrameType.FORMAT_ID_59.getCode()) {
            return ksn != null && encTracks != null && maskedPan != null
                    && expiryDate != null && track2Length != null
                    && !track2Length.equalsIgnoreCase("-1")
                    && track3Length != null && !track3Length.equalsIgnoreCase("-1");
        }
        // Format 0x46 stores encTrack2 and encTrack3 instead of encTracks, so only the shared
        // fields and the random number are required.
        if (type == FrameType.FORMAT_ID_46.getCode()) {
            return ksn != null && maskedPan != null && expiryDate != null
                    && randomNumber != null
                    && track2Length != null && !track2Length.equalsIgnoreCase("-1")
                    && track3Length != null && !track3Length.equalsIgnoreCase("-1");
        }
        // Both fields taken from the 26-byte name region must be present; track lengths are not
        // checked for this format.
        if (type == FrameType.FORMAT_ID_51.getCode()) {
            return ksn != null && encTracks != null && maskedPan != null
                    && expiryDate != null && cardholderName != null && partialTrack != null;
        }
        if (type == FrameType.FORMAT_ID_39.getCode()
                || type == FrameType.FORMAT_ID_41.getCode()
                || type == FrameType.FORMAT_ID_50.getCode()) {
            return ksn != null && encTracks != null && maskedPan != null
                    && expiryDate != null && randomNumber != null
                    && track2Length != null && !track2Length.equalsIgnoreCase("-1")
                    && track3Length != null && !track3Length.equalsIgnoreCase("-1");
        }
        if (type == FrameType.FORMAT_ID_43.getCode()) {
            return ksn != null && encTracks != null && maskedPan != null
                    && expiryDate != null && mac != null
                    && track2Length != null && !track2Length.equalsIgnoreCase("-1")
                    && track3Length != null && !track3Length.equalsIgnoreCase("-1");
        }
        // Format 0x47 has neither a KSN nor encTracks, so only the PAN, expiry and track lengths
        // are required.
        if (type == FrameType.FORMAT_ID_47.getCode()) {
            return maskedPan != null && expiryDate != null
                    && track2Length != null && !track2Length.equalsIgnoreCase("-1")
                    && track3Length != null && !track3Length.equalsIgnoreCase("-1");
        }
        if (type == FrameType.FORMAT_ID_53.getCode()) {
            return encTracks != null;
        }
        // Format 0x55 needs encWorkingKey in place of encTracks.
        if (type == FrameType.FORMAT_ID_55.getCode()) {
            return ksn != null && maskedPan != null && expiryDate != null
                    && encWorkingKey != null
                    && track2Length != null && !track2Length.equalsIgnoreCase("-1")
                    && track3Length != null && !track3Length.equalsIgnoreCase("-1");
        }
        if (type == FrameType.FORMAT_ID_56.getCode()) {
            return ksn != null && encTracks != null && maskedPan != null
                    && expiryDate != null && track2Length != null
                    && !track2Length.equalsIgnoreCase("-1")
                    && track3Length != null && !track3Length.equalsIgnoreCase("-1");
        }
        if (type == FrameType.FORMAT_ID_44.getCode()
                || type == FrameType.FORMAT_ID_60.getCode()
                || type == FrameType.FORMAT_ID_65.getCode()) {
            return true;
        }
        if (type == FrameType.FORMAT_ID_61.getCode()) {
            return fields.get("finalMessage") != null;
        }
        if (type == FrameType.FORMAT_ID_64.getCode()) {
            return true;
        }
        return false;
    }

    /**
     * Requires both the KSN and the PIN block from parseEpbFields. Statuses 0x12 and 0x1b store
     * both, but the 0xff form stores them only when bitmap bits 7 and 6 are set.
     */
    static boolean hasEpbFields(HashMap<String, String> fields) {
        String ksnForEpb = fields.get("ksnForEPB");
        String epb = fields.get("epb");
        return ksnForEpb != null && epb != null;
    }

    /**
     * Removes entries whose value is null or "-1", the markers the helpers leave for fields past
     * the frame end. Keys are collected first, because removing from the map while iterating its
     * entry set throws ConcurrentModificationException. Track ciphertexts are then dropped when
     * their length reads 0 or 255, the values the parsers treat as no track.
     */
    static void removeInvalidFields(HashMap<String, String> decoded) {
        Set<String> removalKeys = new HashSet<String>();
        for (Map.Entry<String, String> entry : decoded.entrySet()) {
            if (entry.getValue() == null) {
                removalKeys.add(entry.getKey());
            } else if (entry.getValue().equalsIgnoreCase("-1")) {
                removalKeys.add(entry.getKey());
            }
        }
        for (Object key : removalKeys.toArray()) {
            decoded.remove(key);
        }
        String track2 = decoded.get("track2Length");
        String track3 = decoded.get("track3Length");
        if (track2 != null && (track2.equalsIgnoreCase("0") || track2.equalsIgnoreCase("255"))) {
            decoded.remove("encTrack2");
        }
        if (track3 != null && (track3.equalsIgnoreCase("0") || track3.equalsIgnoreCase("255"))) {
            decoded.remove("encTrack3");
        }
    }

    /**
     * Bytes 2 and 3 as unsigned values; together they form the big-endian number that
     * getBatteryVoltage reads.
     */
    static int getHighByte(byte[] frame) {
        return frame[2] & 0xff;
    }

    static int getLowByte(byte[] frame) {
        return frame[3] & 0xff;
    }

    /**
     * Parses a device-info reply whose byte 1 is a level that decides how many fields follow.
     * Bytes 2-4 form the firmware string and byte 5 the two-digit hex format ID. From level 4 byte
     * 6 is the product ID, and from level 5 bytes 7-11 are the hex settings. For example, 00 05 01
     * 02 03 3a 07 gives "1.2.3", "3a" and "7".
     */
    static HashMap<String, String> parseDeviceInfo(byte[] frame) {
        if (frame.length < 7) {
            return null;
        }
        int cursor = 2;
        // frame[1] is a signed byte, so values from 0x80 up are negative and count as below 4. The
        // firmware bytes are printed signed too, so 0xff appears as -1.
        int firmwareMajor = frame[1];
        String firmware = Integer.toString(frame[cursor++]) + "." + Integer.toString(frame[cursor++]) + "." + Integer.toString(frame[cursor++]);
        // Adding 0x100 forces three hex digits before the first is dropped, which keeps a leading
        // zero: 0x06 gives "106", then "06".
        String formatId = Integer.toString((frame[cursor++] & 0xff) + 0x100, 16).substring(1);
        String productId = "0";
        String firmwareSettings = null;
        if (firmwareMajor >= 4) {
            productId = Integer.toString(frame[cursor++]);
        }
        if (firmwareMajor >= 5) {
            // safeHex gives null when fewer than 12 bytes are present. The map still gets the
            // firmwareSettings key with a null value, as it also does below level 5.
            firmwareSettings = safeHex(frame, cursor, 5);
        }

        HashMap<String, String> info = new HashMap<String, String>();
        info.put("firmwareVersion", firmware);
        info.put("formatID", formatId);
        info.put("productID", productId);
        info.put("firmwareSettings", firmwareSettings);
        return info;
    }

    /**
     * Returns bytes 2-3 as a big-endian integer divided by 1000, so 0f a0 (4000) gives 4.0; with
     * fewer than four bytes it returns -1.
     */
    static double getBatteryVoltage(byte[] cmd) {
        if (4 > cmd.length) {
            return -1;
        }
        int value = ((cmd[2] & 0xff) << 8) | (cmd[3] & 0xff);
        return value / 1_000.0;
    }

    /**
     * Reads the same two bytes as getHighByte and getLowByte.
     */
    static int getParamHigh(byte[] cmd) {
        return cmd[2] & 0xff;
    }

    static int getParamLow(byte[] cmd) {
        return cmd[3] & 0xff;
    }

    /**
     * Parses an exchange-data reply. Bytes 2-3 give frameLen, bytes 4-5 the command-set ID, and
     * the frameLen - 3 bytes from index 6 are the data. The data is followed by its own checksum
     * at index frameLen + 3, just before the outer frame checksum. With frameLen 10, the data is
     * at 6-12, the inner checksum at 13 and the frame checksum at 14: 15 bytes, as expectedLength
     * computes.
     */
    static HashMap<String, Object> parseCmdSetData(byte[] cmd) {
        int type = cmd[0] & 0xff;
        if (type == FrameType.COMMAND_EXCHANGE_DATA.getCode()) {
            int frameLen = ((cmd[2] & 0xff) << 8) | (cmd[3] & 0xff);
            int crcValue = cmd[frameLen + 5 - 2] & 0xff;
            // Uses Checksum.dataChecksum over the data bytes alone, a separate routine from the
            // frameChecksum that decodeFrame applies to the whole frame. A mismatch, like any
            // other type, gives null.
            if (crcValue == Checksum.dataChecksum(cmd, 6, frameLen - 3)) {
                int cmdSetId = ((cmd[4] & 0xff) << 8) | (cmd[5] & 0xff);
                String data = DeviceSettings.bytesRangeToHex(cmd, 6, frameLen - 3);
                HashMap<String, Object> parsed = new HashMap<String, Object>();
                parsed.put("cmdSetID", cmdSetId);
                parsed.put("data", data);
                return parsed;
            }
            return null;
        }
        return null;
    }

    /**
     * Returns the hex of the payload counted by byte 1 and starting at byte 2, for either APDU
     * exchange code; any other type gives null.
     */
    static String getApduData(byte[] cmd) {
        int type = cmd[0] & 0xff;
        if (type == FrameType.COMMAND_EXCHANGE_APDU.getCode() || type == FrameType.COMMAND_BATCH_EXCHANGE_APDU.getCode()) {
            return DeviceSettings.bytesRangeToHex(cmd, 2, cmd[1] & 0xff);
        }
        return null;
    }

    static String getKsnString(byte[] cmd) {
        int type = cmd[0] & 0xff;
        if (type == FrameType.COMMAND_GET_KSN.getCode()) {
            // When CSwiperDriver.hasFeature(featureFlags) holds, the KSN is taken as 8 bytes
            // whatever byte 1 says; otherwise byte 1 gives the count.
            int length = CSwiperDriver.hasFeature(CSwiperDriver.featureFlags) ? 8 : cmd[1] & 0xff;
            return DeviceSettings.bytesRangeToHex(cmd, 2, length);
        }
        return null;
    }

    /**
     * Byte 1 selects one of three reply forms. 0xff selects a bitmap form and 0x18 a random number
     * plus ciphertext, while any other count means KSN, working key and ciphertext. Any other type
     * gives null.
     */
    static HashMap<String, String> parseExternalData(byte[] cmd) {
        int type = cmd[0] & 0xff;
        if (type == FrameType.COMMAND_ENCRYPT_EXTERNAL_DATA.getCode()) {
            int length = cmd[1] & 0xff;
            HashMap<String, String> extracted = new HashMap<String, String>();
            if (length == 0xff) {
                // Byte 2 counts the bitmap byte at index 3 together with the data, hence the minus
                // one.
                int frameLen = (cmd[2] & 0xff) - 1;
                int bitmap = cmd[3] & 0xff;
                byte[] data = new byte[frameLen];
                System.arraycopy(cmd, 4, data, 0, data.length);
                // Only bit 7 yields a result: a ciphertext whose count is at byte 4, with data
                // from byte 5. Without that bit the whole reply gives null.
                if (isBitSet(bitmap, 7)) {
                    extracted.put("encData", DeviceSettings.bytesRangeToHex(cmd, 5, cmd[4] & 0xff));
                    return extracted;
                }
                return null;
            } else if (length == 0x18) {
                // The 0x18 (24) bytes split into an 8-byte random number at bytes 2-9 and 16 bytes
                // of ciphertext at bytes 10-25.
                extracted.put("randomNumber", DeviceSettings.bytesRangeToHex(cmd, 2, 8));
                extracted.put("encData", DeviceSettings.bytesRangeToHex(cmd, 10, 16));
            } else {
                // The count includes the 16-byte KSN and the 16-byte working key, so the
                // ciphertext is length - 32 bytes from byte 34; a count of 48 gives 16 ciphertext
                // bytes.
                extracted.put("ksn", DeviceSettings.bytesRangeToHex(cmd, 2, 16));
                extracted.put("encWorkingKey", DeviceSettings.bytesRangeToHex(cmd, 18, 16));
                extracted.put("encData", DeviceSettings.bytesRangeToHex(cmd, 34, length - 32));
            }
            return extracted;
        }
        return null;
    }

    /**
     * Expects the map that parseCmdSetData returns; the unboxing cast needs a cmdSetID entry. Only
     * command set 2 is read, and any other set gives null. Its data is a run of tag, length and
     * value triples that ends at tag 0xff or at the end of the data. Tags 2, 6 and 7 give
     * randomNumber, encData and mac; other tags are skipped by their length, as in 02 08 plus 8
     * bytes, then 06 10 plus 16 bytes, then ff.
     */
    static HashMap<String, String> parseTlvResponse(HashMap<String, Object> parsed) {
        int cmdSetId = (Integer) parsed.get("cmdSetID");
        String data = (String) parsed.get("data");
        if (cmdSetId == 2) {
            HashMap<String, String> decoded = new HashMap<String, String>();
            byte[] bytes = DeviceSettings.hexStringToBytes(data);
            int cursor = 0;
            while (cursor < bytes.length) {
                int tag = bytes[cursor++] & 0xff;
                if (tag == 0xff) {
                    break;
                }
                int length = bytes[cursor++] & 0xff;
                if (tag == 2) {
                    decoded.put("randomNumber", DeviceSettings.bytesRangeToHex(bytes, cursor, length));
                } else if (tag == 6) {
                    decoded.put("encData", DeviceSettings.bytesRangeToHex(bytes, cursor, length));
                } else if (tag == 7) {
                    decoded.put("mac", DeviceSettings.bytesRangeToHex(bytes, cursor, length));
                }
                cursor += length;
            }
            return decoded;
        }
        return null;
    }

    /**
     * Returns the hex of a byte range, or null when the frame is null, empty or shorter than
     * offset + length. parseFields relies on that null to mark truncated fields.
     */
    private static String safeHex(byte[] frame, int offset, int length) {
        if (frame == null || frame.length == 0) {
            return null;
        }
        if (offset + length > frame.length) {
            return null;
        }
        return DeviceSettings.bytesRangeToHex(frame, offset, length);
    }

    /**
     * Same bounds rules as safeHex, but the bytes become text through bytesRangeToString.
     */
    private static String safeAscii(byte[] frame, int offset, int length) {
        if (frame == null || frame.length == 0) {
            return null;
        }
        if (offset + length > frame.length) {
            return null;
        }
        return DeviceSettings.bytesRangeToString(frame, offset, length);
    }

    /**
     * Returns two lowercase hex digits of the type byte, with "06" and "08" reported as "36" and
     * "38".
     */
    private static String getFormatId(byte[] frame) {
        String formatId = new String(Integer.toString((frame[0] & 0xff) + 0x100, 16).substring(1));
        if (formatId.equalsIgnoreCase("06")) {
            formatId = "36";
        } else if (formatId.equalsIgnoreCase("08")) {
            formatId = "38";
        }
        return formatId;
    }

    /**
     * The first byte counts digits, then the digits are packed two per byte, high nibble first: 05
     * 12 34 5f gives "12345", and the unused low nibble is ignored. Each nibble is added to '0'
     * directly, so a value above 9 yields a character after '9'. Returns null when the field or
     * its digit bytes would run past the frame end.
     */
    private static String bcdToDigits(byte[] frame, int offset, int length) {
        if (frame == null || frame.length == 0) {
            return null;
        }
        if (offset + length > frame.length) {
            return null;
        }
        if (offset + (int) Math.ceil((frame[offset] & 0xff) / 2.0) > frame.length) {
            return null;
        }
        StringBuffer digits = new StringBuffer();
        int count = frame[offset++] & 0xff;
        for (int index = 0; index < count; ++index) {
            if (index % 2 == 0) {
                digits.append((char) ('0' + ((frame[offset + (index / 2)] & 0xf0) >> 4)));
            } else {
                digits.append((char) ('0' + (frame[offset + (index / 2)] & 0x0f)));
            }
        }
        return digits.toString();
    }

    /**
     * Builds a masked PAN from a field whose first byte is the digit count. digitLen leading bytes
     * give two digits each: 3 for a 6-byte field, 2 for a 5-byte field, otherwise length - 1. X's
     * then fill out the count, and the next two bytes give the last four digits. Field 10 41 23 45
     * 67 89 gives "412345XXXXXX6789" for 16 digits. Leading 0xff bytes are skipped, and a count
     * below digitLen + 2 returns an empty string.
     */
    private static String decodeMaskedPan(byte[] frame, int offset, int length) {
        if (frame == null || frame.length == 0) {
            return null;
        }
        if (offset + length > frame.length) {
            return null;
        }
        int count = frame[offset++] & 0xff;
        int digitLen = length == 6 ? 3 : (length == 5 ? 2 : length - 1);
        if (count < digitLen + 2) {
            return new String();
        }

        StringBuffer masked = new StringBuffer();
        for (int index = 0; index < digitLen; ++index) {
            if ((frame[offset + index] & 0xff) == 0xff) {
                continue;
            }
            masked.append((char) ('0' + ((frame[offset + index] & 0xf0) >> 4)));
            masked.append((char) ('0' + (frame[offset + index] & 0x0f)));
        }
        int maskCount = count - (digitLen << 1) - 4;
        for (int index = 0; index < maskCount; ++index) {
            masked.append('X');
        }
        for (int index = 0; index < 2; ++index) {
            masked.append((char) ('0' + ((frame[offset + digitLen + index] & 0xf0) >> 4)));
            masked.append((char) ('0' + (frame[offset + digitLen + index] & 0x0f)));
        }
        return masked.toString();
    }

    /**
     * Reads exactly two bytes; length serves only the bounds check. The second byte prints first,
     * so 12 25 gives "2512", and two zero bytes give "".
     */
    private static String decodeExpiry(byte[] frame, int offset, int length) {
        if (frame == null || frame.length == 0) {
            return null;
        }
        if (offset + length > frame.length) {
            return null;
        }

        StringBuffer expiry = new StringBuffer();
        expiry.append((char) ('0' + ((frame[offset + 1] & 0xf0) >> 4)));
        expiry.append((char) ('0' + (frame[offset + 1] & 0x0f)));
        expiry.append((char) ('0' + ((frame[offset] & 0xf0) >> 4)));
        expiry.append((char) ('0' + (frame[offset] & 0x0f)));
        String decoded = expiry.toString();
        if (decoded.equalsIgnoreCase("0000")) {
            return "";
        }
        return decoded;
    }

    /**
     * -1 marks a byte past the frame end. parseFields stores it as the string "-1", which
     * hasRequiredFields and removeInvalidFields treat as missing.
     */
    private static int readUnsignedByte(byte[] frame, int offset) {
        if (frame == null || frame.length == 0) {
            return -1;
        }
        if (offset + 1 > frame.length) {
            return -1;
        }
        return frame[offset] & 0xff;
    }

    /**
     * For formats other than 0x41 and 0x43, returns the given number of bytes as hex. For those
     * two, the length is recomputed from the two track-length bytes just before offset, after the
     * bounds check on the original length. When both of those bytes are 0xff, the result is null.
     */
    private static String decodeEncTracks(byte[] frame, int offset, int length) {
        if (frame == null || frame.length == 0) {
            return null;
        }
        if (offset + length > frame.length) {
            return null;
        }
        if ((frame[0] & 0xff) == FrameType.FORMAT_ID_41.getCode()) {
            int track1 = frame[offset - 2] & 0xff;
            int track2 = frame[offset - 1] & 0xff;
            if (track1 == 0xff && track2 == 0xff) {
                return null;
            }
            track1 = track1 == 0xff ? 0 : track1;
            track2 = track2 == 0xff ? 0 : track2;
            // Halves each track length rounding up, adds 4, and rounds up to a multiple of 8:
            // lengths 37 and 0xff give 19 + 0 + 4 = 23, so 24 bytes.
            int bytesNeeded = (track1 + 1) / 2 + ((track2 + 1) / 2);
            length = ((((bytesNeeded + 4 + 7) >> 3) << 3));
        } else if ((frame[0] & 0xff) == FrameType.FORMAT_ID_43.getCode()) {
            int track1 = frame[offset - 2] & 0xff;
            int track2 = frame[offset - 1] & 0xff;
            if (track1 == 0xff && track2 == 0xff) {
                return null;
            }
            track1 = track1 == 0xff ? 0 : track1;
            track2 = track2 == 0xff ? 0 : track2;
            // Halves the combined length rounding up, then rounds up to a multiple of 8 without
            // the extra 4: lengths 37 and 40 give 39, so 40 bytes.
            int bytesNeeded = (track1 + track2 + 1) / 2;
            length = (((bytesNeeded + 7) >> 3) << 3);
        }
        return DeviceSettings.bytesRangeToHex(frame, offset, length);
    }

    /**
     * Format 0x46 ciphertext is returned as characters through hexToString; other formats get
     * plain hex.
     */
    private static String decodeEncTrack2(byte[] frame, int offset, int length) {
        if (frame == null || frame.length == 0) {
            return null;
        }
        if (offset + length > frame.length) {
            return null;
        }
        if ((frame[0] & 0xff) == FrameType.FORMAT_ID_46.getCode()) {
            String ascii = DeviceSettings.bytesRangeToHex(frame, offset, length);
            return DeviceSettings.hexToString(ascii);
        }
        return DeviceSettings.bytesRangeToHex(frame, offset, length);
    }

    /**
     * Applies the same rule as decodeEncTrack2 to the track 3 ciphertext.
     */
    private static String decodeEncTrack3(byte[] frame, int offset, int length) {
        if (frame == null || frame.length == 0) {
            return null;
        }
        if (offset + length > frame.length) {
            return null;
        }
        if ((frame[0] & 0xff) == FrameType.FORMAT_ID_46.getCode()) {
            String ascii = DeviceSettings.bytesRangeToHex(frame, offset, length);
            return DeviceSettings.hexToString(ascii);
        }
        return DeviceSettings.bytesRangeToHex(frame, offset, length);
    }

    /**
     * Keeps the first three hex digits of the raw bytes, so 20 10 gives "2010", then "201". Fewer
     * than two bytes give null.
     */
    private static String decodeServiceCode(byte[] frame, int offset, int length) {
        if (frame == null || frame.length == 0) {
            return null;
        }
        if (offset + length > frame.length) {
            return null;
        }

        byte[] raw = new byte[length];
        System.arraycopy(frame, offset, raw, 0, raw.length);
        String serviceCode = DeviceSettings.bytesToHex(raw);
        if (serviceCode != null && serviceCode.length() >= 4) {
            return serviceCode.substring(0, 3);
        }
        return null;
    }

    /**
     * Returns the raw text of a byte range, with the same bounds rules as safeHex.
     */
    private static String decodeText(byte[] frame, int offset, int length) {
        if (frame == null || frame.length == 0) {
            return null;
        }
        if (offset + length > frame.length) {
            return null;
        }
        return DeviceSettings.bytesRangeToString(frame, offset, length);
    }

    /**
     * Keeps only the text before the first '^', so "A^B" gives "A". Without a '^', the whole field
     * is kept, including any padding.
     */
    private static String decodeCardholderName(byte[] frame, int offset, int length) {
        if (frame == null || frame.length == 0) {
            return null;
        }
        if (offset + length > frame.length) {
            return null;
        }

        String name = decodeText(frame, offset, length);
        if (name == null) {
            return null;
        }

        int separator = name.indexOf("^");
        if (separator != -1) {
            name = name.substring(0, separator);
        }
        return name;
    }

    /**
     * Positions count from 0 at the least significant bit, so position 7 tests 0x80.
     */
    private static Boolean isBitSet(int bitmap, int position) {
        if ((bitmap & (1 << position)) != 0) {
            return true;
        }
        return false;
    }

    /**
     * Walks the body from byte 7 as tag, length and value triples until tag 0xff or the end of the
     * body. Each value goes to the helper for its tag, and the cursor then skips length bytes, so
     * tags 0, 3, 4 and any above 11 are passed over. Reading past the body throws; parseFields
     * catches that and clears the map.
     */
    private static void parseFormat65(byte[] frame, HashMap<String, String> decoded) throws Exception {
        int bodyLength = ((frame[5] & 0xff) << 8) | (frame[6] & 0xff);
        byte[] body = new byte[bodyLength];
        System.arraycopy(frame, 7, body, 0, body.length);

        decoded.put("formatID", getFormatId(frame));

        int cursor = 0;
        while (cursor < body.length) {
            int tag = body[cursor++] & 0xff;
            if (tag == 0xff) {
                break;
            }
            int length = body[cursor++] & 0xff;
            if (tag == 0) {
                // not decoded
            } else if (tag == 1) {
                // decodeMaskedPan gets the tag's length, so it reads length - 1 leading bytes
                // unless length is 5 or 6. Tag 2 gives the full digits instead.
                decoded.put("maskedPAN", decodeMaskedPan(body, cursor, length));
            } else if (tag == 2) {
                decoded.put("pan", bcdToDigits(body, cursor, length));
            } else if (tag == 3) {
                // not decoded
            } else if (tag == 4) {
                // not decoded
            } else if (tag == 5) {
                decoded.put("expiryDate", decodeExpiry(body, cursor, length));
            } else if (tag == 6) {
                decoded.put("cardholderName", decodeCardholderName(body, cursor, length));
            } else if (tag == 7) {
                decoded.put("serviceCode", decodeServiceCode(body, cursor, length));
            } else if (tag == 8) {
                decoded.put("ksn", safeHex(body, cursor, length));
            } else if (tag == 9) {
                decoded.put("encTrack1", safeHex(body, cursor, length));
            } else if (tag == 10) {
                decoded.put("encTrack2", safeHex(body, cursor, length));
            } else if (tag == 11) {
                decoded.put("encTrack3", safeHex(body, cursor, length));
            }
            cursor += length;
        }
    }
}
