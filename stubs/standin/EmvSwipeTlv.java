package standin;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Stand-in helper (not the SDK's code): BER-TLV on hex text, as the readers read the host's data.
 */
final class EmvSwipeTlv {
    private EmvSwipeTlv() {
    }

    /** Tag (upper case) to value; null when the text is not TLV. */
    static Map<String, String> parse(String hex) {
        Map<String, String> items = new LinkedHashMap<String, String>();
        byte[] b = AudioLine.hex(hex);
        int i = 0;
        while (i < b.length) {
            int start = i;
            if ((b[i++] & 0x1f) == 0x1f)
                while (i < b.length && (b[i++] & 0x80) != 0)
                    ;
            String tag = hex.substring(2 * start, 2 * i).toUpperCase();
            if (i >= b.length)
                return null;
            int length = b[i++] & 0xff;
            // Of BER-TLV's long-form lengths only 0x81 is read here; 0x82 counts as a length of
            // 130 bytes.
            if (length == 0x81 && i < b.length)
                length = b[i++] & 0xff;
            if (i + length > b.length)
                return null;
            items.put(tag, hex.substring(2 * i, 2 * (i + length)).toUpperCase());
            i += length;
        }
        return items;
    }

    /** The value of a tag, "" when absent. */
    static String value(String hex, String tag) {
        Map<String, String> items = parse(hex);
        String value = items == null ? null : items.get(tag.toUpperCase());
        return value == null ? "" : value;
    }
}
