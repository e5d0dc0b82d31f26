package standin;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Stand-in chip card (not the SDK's code): answers APDUs as a card does. SELECT by name of an
 * application it holds gives that application's FCI and 9000; an unknown one gives 6A82; an
 * instruction it does not know gives 6D00.
 */
public class ChipCard {
    /** application identifier (hex) to its label */
    public final Map<String, String> applications = new LinkedHashMap<String, String>();

    public byte[] exchange(byte[] apdu) {
        if (apdu.length >= 5 && apdu[1] == (byte) 0xA4 && apdu[2] == 0x04) {
            int lc = apdu[4] & 0xff;
            String aid = AudioLine.hex(java.util.Arrays.copyOfRange(apdu, 5, 5 + lc)).toUpperCase();
            String label = applications.get(aid);
            if (label == null)
                return AudioLine.hex("6a82");
            return AudioLine.hex(fci(aid, label) + "9000");
        }
        return AudioLine.hex("6d00");
    }

    /** FCI template: 6F { 84 AID, A5 { 50 label } } */
    public static String fci(String aid, String label) {
        String labelHex = AudioLine.hex(label.getBytes(java.nio.charset.StandardCharsets.US_ASCII));
        String a5 = tlv("50", labelHex);
        return tlv("6f", tlv("84", aid) + tlv("a5", a5));
    }

    public static String tlv(String tag, String valueHex) {
        return tag + String.format("%02x", valueHex.length() / 2) + valueHex;
    }
}
