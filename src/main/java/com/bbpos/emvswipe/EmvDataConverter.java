package com.bbpos.emvswipe;

import com.bbpos.audio.CapkInfo;
import com.bbpos.audio.Device;
import com.bbpos.audio.EmvEnumMappers;

/**
 * Conversions between the controller's types and the audio device's, and hex checks.
 */
final class EmvDataConverter {
	/** EMV transaction type codes (tag 9C) in the order of TransactionType */
	static final String[] TRANSACTION_TYPE_CODES = { "00", "00", "09", "31", "40", "50", "20" };

	private EmvDataConverter() {
	}

	static String toTransactionTypeCode(EmvSwipeController.TransactionType type) {
		// Indexes by ordinal, so the array must follow TransactionType's order and length.
		return TRANSACTION_TYPE_CODES[type.ordinal()];
	}

	/** The first type with the code; null for an unknown code. */
	static Device.TransactionType toTransactionType(String code) {
		// Two entries share "00", so that code always maps to the first of them; the index assumes
		// Device.TransactionType has the same order.
		for (int i = 0; i < TRANSACTION_TYPE_CODES.length; i++)
			if (TRANSACTION_TYPE_CODES[i].equals(code))
				return Device.TransactionType.values()[i];
		return null;
	}

	static Device.StartMode toStartMode(EmvSwipeController.EmvOption option) {
		// valueOf throws if Device.StartMode lacks a constant of the same name.
		return option == null ? null : Device.StartMode.valueOf(option.name());
	}

	static Device.CardModeType toCardModeType(EmvSwipeController.CheckCardMode mode) {
		return mode == null ? null : Device.CardModeType.valueOf(mode.name());
	}

	static boolean isValidHex(String value) {
		// The empty string also passes.
		return value != null && value.matches("[0-9A-Fa-f]*");
	}

	static String toHexString(byte[] bytes) {
		return bytes == null ? "" : HexCodec.toHex(bytes);
	}

	static CapkInfo convertCapk(CAPK capk) {
		return EmvEnumMappers.convertCapk(capk);
	}
}
