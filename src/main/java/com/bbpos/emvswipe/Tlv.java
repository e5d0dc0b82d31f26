package com.bbpos.emvswipe;

/**
 * One BER-TLV item, tag and value as hex text.
 */
final class Tlv {
	final String tag;
	/**
	 * The byte count of the value; value holds twice as many hex digits.
	 */
	final int length;
	final String value;

	Tlv(String tag, int length, String value) {
		this.tag = tag;
		this.length = length;
		this.value = value;
	}
}
