package com.bbpos.emvswipe;

import com.bbpos.crypto2.Capk;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

/**
 * BER-TLV as EMV uses it, on hex text: tags of one or more bytes (a first byte with its low five
 * bits set, and each following byte with its top bit set, continue the tag), lengths short (below
 * 0x80) or long (0x81 or 0x82 and one or two length bytes), encoded as crypto2.Capk does it.
 */
final class LengthEncoder {
	private LengthEncoder() {
	}

	/**
	 * Takes the length in bytes, not hex digits; UpdateCapkTask halves the hex length first.
	 */
	static String encodeLength(int length) {
		return Capk.encodeLength(length);
	}

	/** Top-level items of the hex text; throws IllegalArgumentException when it is not TLV. */
	static List<Tlv> parse(String hex) {
		byte[] bytes = HexCodec.fromHex(hex);
		List<Tlv> items = new ArrayList<Tlv>();
		int i = 0;
		while (i < bytes.length) {
			int start = i;
			// A first byte with low bits 0x1F starts a multi-byte tag, so 9F22 and DF824A each end
			// at the first byte whose top bit is clear.
			if ((bytes[i++] & 0x1f) == 0x1f) {
				while (i < bytes.length && (bytes[i] & 0x80) != 0)
					i++;
				i++;
			}
			String tag = hex.substring(2 * start, 2 * i).toUpperCase();
			if (i >= bytes.length)
				throw new IllegalArgumentException("TLV without length: " + tag);
			// In the long form, 0x81 or 0x82 is followed by one or two length bytes, so 82 01 2C
			// means 300.
			int length = bytes[i++] & 0xff;
			if (length > 0x80) {
				int count = length & 0x7f;
				length = 0;
				for (int k = 0; k < count; k++)
					length = (length << 8) | (bytes[i++] & 0xff);
			}
			if (i + length > bytes.length)
				throw new IllegalArgumentException("TLV too short: " + tag);
			items.add(new Tlv(tag, length, hex.substring(2 * i, 2 * (i + length)).toUpperCase()));
			i += length;
		}
		return items;
	}

	/** Throws IllegalArgumentException when the tag is missing. */
	static Tlv find(List<Tlv> items, String tag) {
		for (Tlv item : items)
			if (item.tag.equalsIgnoreCase(tag))
				return item;
		throw new IllegalArgumentException("no tag " + tag);
	}

	/** Tag to value of each top-level item; empty for text that is not TLV. */
	static Hashtable<String, String> decodeTlv(String tlv) {
		Hashtable<String, String> table = new Hashtable<String, String>();
		try {
			for (Tlv item : parse(tlv))
				table.put(item.tag, item.value);
		} catch (RuntimeException e) {
			// Partial results are dropped, so the table is either complete or empty.
			table.clear();
		}
		return table;
	}
}
