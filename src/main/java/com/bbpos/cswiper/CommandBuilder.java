/*
 * Turns requests for a card-reader operation into encoded byte sequences for sending over an audio
 * link. There are two entry points. buildCommand produces tone-only commands.
 * buildCommandWithParams reads its arguments from a HashMap keyed by strings, in which
 * "audioLinkLayerSettings" must hold a DeviceSettings. Most packet builders write a four-byte
 * header (code, length, power-mode ordinal, zero) and a payload, then pass the array through
 * finishCommand to ToneEncoder.buildPacket; toAudioFrame then usually prepends a leading tone.
 * KEY_BYTES is filled once when the class loads, and PIN_LOCATION_MAP is built lazily and cached.
 * Any invalid input yields the shared EMPTY_BYTES rather than an exception, except where an
 * unboxing cast meets a missing map entry.
 */
package com.bbpos.cswiper;

import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.HashMap;
import java.util.Locale;

final class CommandBuilder 
{
	/**
	 * Sixteen-byte key used only to encrypt EXCHANGE_DATA payloads for command set 2; filled by
	 * the static initializer below.
	 */
	private static final byte[] KEY_BYTES = new byte[16];
	private static final String[] ENCODED_KEYS = 
		{
			"2f4375344436316d6864673d0a",
			"645872474c4145655976733d0a",
			"4f43527631714c395378673d0a",
			"67346e6e437638586d49773d0a",
			"446250757768485974614d3d0a",
			"346d784c4c4472366d64593d0a",
			"735a6b352b6142575670343d0a",
			"4c644c44594a6355356b6f3d0a",
			"63563138597453555956493d0a",
			"4e515952452b52453542633d0a",
			"435a704c63556e6c4d43413d0a",
			"4366785868524b506b47513d0a",
		};
	
	/**
	 * Builds KEY_BYTES in four 4-byte slices from entries 6, 10, 4 and 9 of ENCODED_KEYS (12/2,
	 * 12-2, 12/3, 12-3). Each entry is converted from hex, then Base64-decoded, and its first four
	 * bytes are copied. Each decoded entry must be at least four bytes long or arraycopy throws.
	 */
	static 
	{
		System.arraycopy(Base64.decode(DeviceSettings.hexStringToBytes(ENCODED_KEYS[ENCODED_KEYS.length/2]), Base64.DEFAULT), 0, KEY_BYTES, 0, 4);
		System.arraycopy(Base64.decode(DeviceSettings.hexStringToBytes(ENCODED_KEYS[ENCODED_KEYS.length-2]), Base64.DEFAULT), 0, KEY_BYTES, 4, 4);
		System.arraycopy(Base64.decode(DeviceSettings.hexStringToBytes(ENCODED_KEYS[ENCODED_KEYS.length/3]), Base64.DEFAULT), 0, KEY_BYTES, 8, 4);
		System.arraycopy(Base64.decode(DeviceSettings.hexStringToBytes(ENCODED_KEYS[ENCODED_KEYS.length-3]), Base64.DEFAULT), 0, KEY_BYTES, 12, 4);
	}
	/**
	 * Single zero-length result returned for every failure, so callers must test the length rather
	 * than compare against null.
	 */
	private static final byte[] EMPTY_BYTES = new byte[0];

	/**
	 * Each getCode value becomes the first byte of a packet. Codes are not unique (7, 29 and 144
	 * are each shared), so the builder that handles a constant, not its code, decides the layout.
	 */
	static enum CommandType 
	{
		GET_DEVICE_INFO (0),
		GET_MCU_ID (1),
		GET_KSN_BY_COMMAND (2),
		ENABLE_SWIPE_WITH_WK (7),
		GET_BATTERY_VOLTAGE (9),
		ENABLE_SWIPE_BY_COMMAND (7),
		ENCRYPT_EXTERNAL_DATA (26),
		EXCHANGE_APDU (27),
		BATCH_EXCHANGE_APDU (33),
		ENABLE_SWIPE_WITH_RANDOM_NUMBER (28),
		ENABLE_SWIPE_WITH_PIN_BY_COMMAND (29),
		ENABLE_SWIPE_FOR_CPIN (29),
		ENABLE_SWIPE_WITH_WK_AND_AMOUNT (30),
		PIN_ENTRY_BY_COMMAND (16),
		SET_MASTER_KEY (31),
		SEND_PIN_KEY_LOCATION (32),
		EXCHANGE_DATA (34),
		SET_KEY (35),
		GET_KSN (144),
		ENABLE_SWIPE (144),
		PIN_ENTRY (144),
		ENABLE_SWIPE_WITH_PIN (128);
		
		private final int code;
	    private CommandType(int code) 
	    {
	    	this.code = code;
	    }
	    final int getCode() 
	    {
	    	return code;
	     }
	}
	
	/**
	 * Lazily built cache that maps PINKeyLocation ordinals to the case numbers used in the
	 * SEND_PIN_KEY_LOCATION switch.
	 */
	private static int[] PIN_LOCATION_MAP;
	
	/**
	 * Handles only GET_KSN, ENABLE_SWIPE and PIN_ENTRY, which are pure tone sequences with no
	 * packet. The third toneBytes argument depends on the power mode: for GET_KSN it is 3 in
	 * REDUCED mode and 2 otherwise. Any other type, or a missing settings entry, returns
	 * EMPTY_BYTES.
	 */
	static byte[] buildCommand(CommandType commandType, HashMap<String,Object> commandHashmap) 
	{
		DeviceSettings deviceSettings = (DeviceSettings) commandHashmap.get("audioLinkLayerSettings");
		if (deviceSettings == null) 
		{
			return EMPTY_BYTES;
		}

		DeviceSettings.PowerMode powerMode = deviceSettings.getPowerMode();
		byte[] commandBytes = EMPTY_BYTES;

		if (commandType == CommandType.GET_KSN) 
		{
			commandBytes = ToneEncoder.toneBytes(0.2d, ToneEncoder.Phase.IN_PHASE, powerMode == DeviceSettings.PowerMode.REDUCED ? 3 : 2);
		} 
		else if (commandType == CommandType.ENABLE_SWIPE) 
		{
			commandBytes = ToneEncoder.toneBytes(0.2d, ToneEncoder.Phase.IN_PHASE, powerMode == DeviceSettings.PowerMode.REDUCED ? 9 : 5);
		} 
		else if (commandType == CommandType.PIN_ENTRY) 
		{
			commandBytes = ToneEncoder.toneBytes(0.2d, ToneEncoder.Phase.IN_PHASE, powerMode == DeviceSettings.PowerMode.REDUCED ? 8 : 7);
		} 
		else 
		{
			return EMPTY_BYTES;
		}
		
		return toAudioFrame(commandType, commandHashmap, commandBytes);
	}
	
	/**
	 * Builds packet-based commands by dispatching on the type to the layout helpers. The map keys
	 * each branch reads must be present, because casting a missing entry to Integer or Boolean and
	 * unboxing it throws NullPointerException.
	 */
	static byte[] buildCommandWithParams(CommandType commandType, HashMap<String,Object> commandHashmap) 
	{
		DeviceSettings deviceSettings = (DeviceSettings) commandHashmap.get("audioLinkLayerSettings");
		if (deviceSettings == null) 
		{
			return EMPTY_BYTES;
		}
		
		byte[] commandBytes = EMPTY_BYTES;

		if (commandType == CommandType.GET_DEVICE_INFO ||
				commandType == CommandType.GET_BATTERY_VOLTAGE ||
				commandType == CommandType.GET_KSN_BY_COMMAND) 
		{			
			DeviceSettings.PowerMode powerMode = deviceSettings.getPowerMode();
			// The ordinal depends on the declaration order of DeviceSettings.PowerMode, so
			// reordering that enum changes the byte sent.
			int powerModeValue = powerMode.ordinal();
			
			byte[] command = new byte[4];
			int index = 0;

			command[index++] = (byte) commandType.getCode();
			// The length byte counts everything after the first two bytes: 4 - 2 = 2.
			command[index++] = (byte) 2;
			command[index++] = (byte) powerModeValue;
			command[index++] = (byte) 0;
			
			commandBytes = finishCommand(command, deviceSettings);
		} 
		else if (commandType == CommandType.ENABLE_SWIPE_BY_COMMAND) 
		{
			// Zero keys with null arrays pass buildWorkingKeysCommand's check, giving a 5-byte
			// packet that contains only a key count of zero.
			String[] encWorkingKeys = null;
			String[] kcvOfWorkingKeys = null;
			commandBytes = buildWorkingKeysCommand(0, encWorkingKeys, kcvOfWorkingKeys, deviceSettings);
		} 
		else if (commandType == CommandType.ENABLE_SWIPE_WITH_WK) 
		{
			int numOfKeys = (Integer) commandHashmap.get("numOfKeys");
			String[] encWorkingKeys = (String[]) commandHashmap.get("encWorkingKeys");
			String[] kcvOfWorkingKeys = (String[]) commandHashmap.get("kcvOfWorkingKeys");
			commandBytes = buildWorkingKeysCommand(numOfKeys, encWorkingKeys, kcvOfWorkingKeys, deviceSettings);
		} 
		else if (commandType == CommandType.ENABLE_SWIPE_FOR_CPIN ||
				commandType == CommandType.ENABLE_SWIPE_WITH_PIN_BY_COMMAND ||
				commandType == CommandType.ENABLE_SWIPE_WITH_WK_AND_AMOUNT) 
		{
			String amount = (String) commandHashmap.get("amount");
			int numOfKeys = (Integer) commandHashmap.get("numOfKeys");
			int keyLength = (Integer) commandHashmap.get("keyLength");
			String[] encWorkingKeys = (String[]) commandHashmap.get("encWorkingKeys");
			String[] kcvOfWorkingKeys = (String[]) commandHashmap.get("kcvOfWorkingKeys");
			commandBytes = buildAmountWorkingKeysCommand(commandType, amount, numOfKeys, keyLength, encWorkingKeys, kcvOfWorkingKeys, deviceSettings);
		} 
		else if (commandType == CommandType.EXCHANGE_APDU ||
				commandType == CommandType.SET_KEY ||
				commandType == CommandType.SET_MASTER_KEY ||
				commandType == CommandType.ENABLE_SWIPE_WITH_RANDOM_NUMBER ||
				commandType == CommandType.ENCRYPT_EXTERNAL_DATA) 
		{
			String data = (String) commandHashmap.get("data");
			commandBytes = buildApduCommand(commandType, data, "", "", deviceSettings);
		} 
		else if (commandType == CommandType.BATCH_EXCHANGE_APDU) 
		{
			// With needStopTone false, the packet is returned without the leading tone added by
			// toAudioFrame.
			boolean needStopTone = (Boolean) commandHashmap.get("needStopTone");
			String keyIndex = (String) commandHashmap.get("keyIndex");
			String time = (String) commandHashmap.get("time");
			String data = (String) commandHashmap.get("data");
			commandBytes = buildApduCommand(commandType, data, keyIndex, time, deviceSettings);
			if (needStopTone) 
			{
				return toAudioFrame(commandType, commandHashmap, commandBytes);
			} 
			else 
			{
				return commandBytes;
			}
		} 
		else if (commandType == CommandType.EXCHANGE_DATA) 
		{
			// Checked before unboxing so that a missing set ID returns EMPTY_BYTES instead of
			// throwing.
			if (commandHashmap.get("commandSetID") == null) 
			{
				return EMPTY_BYTES;
			}
			
			int commandSetID = (Integer) commandHashmap.get("commandSetID");
			// Set 2 takes raw bytes and DES-encrypts them with KEY_BYTES; every other set takes an
			// even-length hex string and sends it unencrypted.
			if (commandSetID == 2) 
			{
				byte[] data = (byte[]) commandHashmap.get("data");
				byte[] encData = DeviceSettings.desEncrypt(KEY_BYTES, data);
				commandBytes = buildDataCommand(commandType, commandSetID, encData, deviceSettings);
			} 
			else 
			{
				String data = (String) commandHashmap.get("data");
				if (data == null || data.length() == 0 || data.length() % 2 != 0) 
				{
					return EMPTY_BYTES;
				}
				commandBytes = buildDataCommand(commandType, commandSetID, DeviceSettings.hexStringToBytes(data), deviceSettings);
			}
		} 
		else if (commandType == CommandType.SEND_PIN_KEY_LOCATION) 
		{
			CSwiperController.PINKeyLocation pinKeyLocation = (CSwiperController.PINKeyLocation) commandHashmap.get("pinKeyLocation");	
			
			//Get the command
			byte[] command = null;
			int powerModeValue = deviceSettings.getPowerMode().ordinal();
			
				command = new byte[5];
				command[0] = (byte) commandType.getCode();
				command[1] = (byte) 3;
				command[2] = (byte) powerModeValue;
				command[3] = (byte) 0;
				
				// For example, LOCATION_2 maps to case 2 and sends 0x04. A location missing from
				// the map maps to 0, matches no case and leaves command[4] at zero.
				switch(pinLocationOrdinals()[pinKeyLocation.ordinal()]) {
					case 1:		//LOCATION_1:
								command[4] = 0x01;
								break;
					case 2:		//LOCATION_2:	
								command[4] = 0x04;
								break;
					case 3:		//LOCATION_3:	
								command[4] = 0x08;
								break;
					case 4:		//LOCATION_4:	
								command[4] = 0x02;
								break;
					case 5:		//LOCATION_5:	
								command[4] = 0x05;
								break;
					case 6:		//LOCATION_6:	
								command[4] = 0x09;
								break;
					case 7:		//LOCATION_7:	
								command[4] = 0x03;
								break;
					case 8:		//LOCATION_8:	
								command[4] = 0x06;
								break;
					case 9:		//LOCATION_9:	
								command[4] = 0x0A;
								break;
					case 10:		//LOCATION_C:
								command[4] = 0x0B;
								break;
					case 11:		//LOCATION_0:
								command[4] = 0x07;
								break;
					case 12:		//LOCATION_E:
								command[4] = 0x0C;
								break;
				}
			// Sent without the leading tone
			return finishCommand(command, deviceSettings);
		}
		else if (commandType == CommandType.PIN_ENTRY_BY_COMMAND) 
		{
			CSwiperController.PINMode pinMode = null;
			pinMode = (CSwiperController.PINMode) commandHashmap.get("pinMode");
			
			//Get the command
			byte[] command = null;
				int powerModeValue = deviceSettings.getPowerMode().ordinal();
				
				// Without a PIN mode, the packet is four bytes with length 2; with one, the mode
				// ordinal is appended and the length becomes 3.
				if(pinMode == null) {
					command = new byte[4];
					command[0] = (byte) commandType.getCode();
					command[1] = (byte) 2;
					command[2] = (byte) powerModeValue;
					command[3] = (byte) 0;
				}
				else {
					command = new byte[5];
					command[0] = (byte) commandType.getCode();
					command[1] = (byte) 3;
					command[2] = (byte) powerModeValue;
					command[3] = (byte) 0;
					command[4] = (byte) pinMode.ordinal();
				}

			commandBytes = finishCommand(command, deviceSettings);
		} 
		else 
		{
			return EMPTY_BYTES;
		}
		
		return toAudioFrame(commandType, commandHashmap, commandBytes);
	}
	
	/**
	 * Lays out header, an optional four-byte packed amount (only for
	 * ENABLE_SWIPE_WITH_WK_AND_AMOUNT), key length, key count, then per key an index byte,
	 * keyLength key bytes and 8 KCV bytes.
	 */
	private static byte[] buildAmountWorkingKeysCommand(CommandType commandType, String amount, int numOfKeys, int keyLength, String[] encWorkingKeys, String[] kcvOfWorkingKeys, DeviceSettings deviceSettings) {
		
	    // With one or more keys, both arrays must be present and exactly numOfKeys long; with zero
	    // keys, the arrays are never read.
	    if (numOfKeys > 0 && (encWorkingKeys == null || kcvOfWorkingKeys == null || encWorkingKeys.length != numOfKeys || kcvOfWorkingKeys.length != numOfKeys || encWorkingKeys.length != kcvOfWorkingKeys.length)) {
	    	return EMPTY_BYTES;
	    }
	    
		// Six fixed bytes are four header bytes plus key length and key count. For 2 keys of 16
		// bytes: 6 + 2*25 = 56, plus 4 for the amount gives 60, so the length byte is 58.
		int length = 6 + numOfKeys * (1 + keyLength + 8);
		if (commandType == CommandType.ENABLE_SWIPE_WITH_WK_AND_AMOUNT) 
		{
			length += 4;
		}
		
		int powerModeValue = deviceSettings.getPowerMode().ordinal();
		
		byte[] command = new byte[length];
		int index = 0;
		
		command[index++] = (byte) commandType.getCode();
		command[index++] = (byte) (length - 2);
		command[index++] = (byte) powerModeValue;
		command[index++] = (byte) 0;
		
		if (commandType == CommandType.ENABLE_SWIPE_WITH_WK_AND_AMOUNT) 
		{
			try 
			{
				double amountValue = Double.parseDouble(amount);
				// Locale.US keeps '.' as the separator whatever the device locale is, so the
				// replace below removes it reliably.
				DecimalFormat decimalFormat = new DecimalFormat("000000.00", DecimalFormatSymbols.getInstance(Locale.US));
				String formattedDouble = decimalFormat.format(amountValue);
				formattedDouble = formattedDouble.replace(".", "");
				boolean removeLeadingZeros = true;
				
				// Packs the first eight digits two per byte. For "12.5": "000012.50" becomes
				// "00001250". Each leading zero digit becomes nibble F until the first non-zero
				// digit, giving FF FF 12 50. Later zeros stay as 0.
				for (int i = 0; i < 8; i+=2) 
				{
					int n1 = Integer.parseInt(formattedDouble.substring(i, i+1));
					int n2 = Integer.parseInt(formattedDouble.substring(i+1, i+2));
					
					if (removeLeadingZeros) 
					{
						removeLeadingZeros = n1 == 0;
						n1 = n1 == 0 ? 0xFF : n1;
					}
					if (removeLeadingZeros) 
					{
						removeLeadingZeros = n2 == 0;
						n2 = n2 == 0 ? 0xFF : n2;
					}

					n1 = ((n1 << 4) & 0xF0) | (n2 & 0x0F);
					command[index++] = (byte) n1;
				}
			}
			catch(NumberFormatException e) 
			{
				// A non-numeric amount, or a digit substring that cannot be parsed, aborts the
				// whole command.
				return EMPTY_BYTES;
			}
		}
		
		// Key Length
		command[index++] = (byte) keyLength;
	
		// Num of Key
		command[index++] = (byte) numOfKeys;
	
		// Keys
		for (int i = 0; i < numOfKeys; i++) 
		{
			command[index++] = (byte) i;
			if (encWorkingKeys[i] != null && encWorkingKeys[i].length() > 0) 
			{
				byte[] key = DeviceSettings.hexStringToBytes(encWorkingKeys[i]);
				System.arraycopy(key, 0, command, index, key.length);
				// The slot advances by keyLength, and the KCV slot by 8, only when the matching
				// string is non-empty.
				index += keyLength;
			}
			if (kcvOfWorkingKeys[i] != null && kcvOfWorkingKeys[i].length() > 0) 
			{
				byte[] kcv = DeviceSettings.hexStringToBytes(kcvOfWorkingKeys[i]);
				System.arraycopy(kcv, 0, command, index, kcv.length);
				index += 8;
			}
		}
		
		return finishCommand(command, deviceSettings);
	}
	
	/**
	 * Header plus payload for APDU-style and key commands. EXCHANGE_APDU adds a two-byte payload
	 * length. BATCH_EXCHANGE_APDU adds that length plus one packed key-index byte and seven packed
	 * time bytes, 10 in all.
	 */
	private static byte[] buildApduCommand(CommandType commandType, String data, String keyIndex, String time, DeviceSettings deviceSettings) 
	{
		if (data == null || data.length() == 0 || data.length() % 2 != 0) 
		{
			return EMPTY_BYTES;
		}
		
		int length = data.length()/2 + 4;
		if (commandType == CommandType.EXCHANGE_APDU) 
		{
			length += 2;
		} 
		else if (commandType == CommandType.BATCH_EXCHANGE_APDU) 
		{
			length += 10;
		}
		
		int commandLen = 255;
		// The length byte is 255 for both APDU types, or whenever the real value would not fit in
		// a byte. Otherwise it is the true length: SET_KEY with 16 data bytes gives 20 - 2 = 18.
		if (!(length - 2 > 255 || commandType == CommandType.EXCHANGE_APDU || commandType == CommandType.BATCH_EXCHANGE_APDU)) 
		{
			commandLen = length - 2;
		}

		int powerModeValue = deviceSettings.getPowerMode().ordinal();
		
		byte[] command = new byte[length];
		int index = 0;
	
		command[index++] = (byte) commandType.getCode();
		command[index++] = (byte) commandLen;
		command[index++] = (byte) powerModeValue;
		command[index++] = (byte) 0;
	
		if (commandType == CommandType.EXCHANGE_APDU) 
		{
			length = data.length()/2;
			command[index++] = (byte) (length >> 8);
			command[index++] = (byte) length;
		} 
		else if (commandType == CommandType.BATCH_EXCHANGE_APDU) 
		{
			// This length counts the key-index byte and seven time bytes on top of the data.
			length = data.length()/2 + 8;
			command[index++] = (byte) (length >> 8);
			command[index++] = (byte) length;

			// Validation happens after the header is written, but failure still discards
			// everything and returns EMPTY_BYTES.
			if (keyIndex == null || keyIndex.length() != 2 || time == null || time.length() == 0 || time.length() % 2 != 0) 
			{
				return EMPTY_BYTES;
			}
			
			int n1 = Integer.parseInt(keyIndex.substring(0, 1));
			int n2 = Integer.parseInt(keyIndex.substring(1));
			// Two decimal digits are packed into one byte: "12" becomes 0x12. A non-digit
			// character throws NumberFormatException, which is not caught here.
			n1 = ((n1 << 4) & 0xF0) | (n2 & 0x0F);
			command[index++] = (byte) n1;
			
			for (int i = 0; i < time.length(); i+=2) 
			{
				n1 = Integer.parseInt(time.substring(i, i+1));
				n2 = Integer.parseInt(time.substring(i+1, i+2));
				n1 = ((n1 << 4) & 0xF0) | (n2 & 0x0F);
				command[index++] = (byte) n1;
			}
		}

		if (data != null && data.length() > 0) 
		{
			byte[] bytes = DeviceSettings.hexStringToBytes(data);
			System.arraycopy(bytes, 0, command, index, bytes.length);
			index += bytes.length;
		}

		return finishCommand(command, deviceSettings);
	}
	
	/**
	 * The eight extra bytes are the four-byte header, a two-byte length and a two-byte set ID. For
	 * 10 data bytes the array is 18 long and the inner length is 12 (0x00 0x0C), covering the set
	 * ID and the data.
	 */
	private static byte[] buildDataCommand(CommandType commandType, int commandSetID, byte[] data, DeviceSettings deviceSettings) 
	{
		if (data == null || data.length == 0) 
		{
			return EMPTY_BYTES;
		}
		
		int powerModeValue = deviceSettings.getPowerMode().ordinal();
		
		int length = data.length + 8;
		byte[] command = new byte[length];
		int index = 0;

		command[index++] = (byte) commandType.getCode();
		// The length byte is fixed at 0xFF; the real size is carried in the two bytes that follow.
		command[index++] = (byte) 0xFF;
		command[index++] = (byte) powerModeValue;
		command[index++] = (byte) 0;

		length = data.length + 2;
		command[index++] = (byte) (length >> 8);
		command[index++] = (byte) length;
		command[index++] = (byte) (commandSetID >> 8);
		command[index++] = (byte) commandSetID;
		if (data != null && data.length > 0) 
		{
			System.arraycopy(data, 0, command, index, data.length);
			index += data.length;
		}

		return finishCommand(command, deviceSettings);
	}
	
	/**
	 * Always writes code ENABLE_SWIPE_WITH_WK (7), which ENABLE_SWIPE_BY_COMMAND shares.
	 */
	private static byte[] buildWorkingKeysCommand(int numOfKeys, String[] encWorkingKeys, String[] kcvOfWorkingKeys, DeviceSettings deviceSettings) 
	{
		if (numOfKeys > 0 && (encWorkingKeys == null || kcvOfWorkingKeys == null || encWorkingKeys.length != numOfKeys || kcvOfWorkingKeys.length != numOfKeys || encWorkingKeys.length != kcvOfWorkingKeys.length)) 
		{
			return EMPTY_BYTES;
		}
		
		// Five fixed bytes are the header plus the key count. Each key takes 25 bytes: index 1,
		// key 16, KCV 8. One key gives 30 bytes and a length byte of 28.
		int length = 5 + numOfKeys * 25;
		int powerModeValue = deviceSettings.getPowerMode().ordinal();
		
		byte[] command = new byte[length];
		int index = 0;
		
		command[index++] = (byte) CommandType.ENABLE_SWIPE_WITH_WK.getCode();
		command[index++] = (byte) (length - 2);
		command[index++] = (byte) powerModeValue;
		command[index++] = (byte) 0;

		command[index++] = (byte) numOfKeys;
		for (int i = 0; i < numOfKeys; i++) 
		{
			command[index++] = (byte) i;
			if (encWorkingKeys[i] != null && encWorkingKeys[i].length() > 0) 
			{
				byte[] key = DeviceSettings.hexStringToBytes(encWorkingKeys[i]);
				System.arraycopy(key, 0, command, index, key.length);
				index += 16;
			}
			if (kcvOfWorkingKeys[i] != null && kcvOfWorkingKeys[i].length() > 0) 
			{
				byte[] kcv = DeviceSettings.hexStringToBytes(kcvOfWorkingKeys[i]);
				System.arraycopy(kcv, 0, command, index, kcv.length);
				index += 8;
			}
		}
		
		return finishCommand(command, deviceSettings);
	}
	
	/**
	 * Every packet builder ends here, so any change to the packet encoding parameters applies to
	 * all packet commands at once.
	 */
	private static byte[] finishCommand(byte[] command, DeviceSettings deviceSettings) 
	{
		return ToneEncoder.buildPacket(command, 4000.0, false, deviceSettings.getSensitivity(), deviceSettings.getBaseLevel());
	}
	
	/**
	 * When SwiperConfig.isUsingCommandAudioJack is set, the bytes pass through unchanged.
	 * Otherwise a leading tone is written before the command bytes.
	 */
	private static byte[] toAudioFrame(CommandType commandType, HashMap<String,Object> commandHashmap, byte[] commandBytes) 
	{
		if (SwiperConfig.isUsingCommandAudioJack) 
		{
			return commandBytes;
		} 
		else 
		{
			if (commandBytes == null || commandBytes.length == 0) 
			{
				return EMPTY_BYTES;
			}
			
			ByteArrayOutputStream result = new ByteArrayOutputStream();
			try 
			{
				DeviceSettings deviceSettings = (DeviceSettings) commandHashmap.get("audioLinkLayerSettings");

				byte[] leadingTone;
				if (deviceSettings == null) 
				{
					// Without settings, the tone uses a fixed 0.2 scale.
					leadingTone = ToneEncoder.toneBytes(0.2d, ToneEncoder.Phase.IN_PHASE, 1);
				} 
				else 
				{
					double volumeScale = 0.2d;
					
					// APDU exchanges, and data exchanges outside set 2, use a quieter base only
					// when the device volume scale is exactly 1.0. Volume 1.0 gives 0.05, while
					// volume 0.8 keeps 0.2 * 0.8 = 0.16.
					if (commandType == CommandType.EXCHANGE_APDU || commandType == CommandType.BATCH_EXCHANGE_APDU || 
							(commandType == CommandType.EXCHANGE_DATA && (commandHashmap.get("commandSetID") != null && (Integer) commandHashmap.get("commandSetID") != 2))) 
					{
						if (deviceSettings.getVolumeScale() == 1.0) 
						{
							volumeScale = 0.05d;
						}
					}

					leadingTone = ToneEncoder.toneBytes(volumeScale * deviceSettings.getVolumeScale(), ToneEncoder.Phase.IN_PHASE, 1);
				}
				
				// OutputStream.write(byte[]) declares IOException, which explains the catch even
				// though the stream writes to memory.
				result.write(leadingTone);
				result.write(commandBytes);
			} 
			catch (IOException e) 
			{
				return EMPTY_BYTES;
			}
			
			return result.toByteArray();
		}
	}
	
	/**
	 * Builds the cache once and returns the same array afterwards. Each constant is wrapped in its
	 * own try, so a missing one throws NoSuchFieldError, is skipped and leaves its slot at 0,
	 * while the others are still filled.
	 */
	private static int[] pinLocationOrdinals()
	{
		if (PIN_LOCATION_MAP != null){
			return PIN_LOCATION_MAP;
		}
		int[] pinlocMap = new int[CSwiperController.PINKeyLocation.values().length];
		try
		{
			pinlocMap[CSwiperController.PINKeyLocation.LOCATION_0.ordinal()] = 11;
		}
		catch (NoSuchFieldError e)
		{
		}
		try
		{
			pinlocMap[CSwiperController.PINKeyLocation.LOCATION_1.ordinal()] = 1;
		}
		catch (NoSuchFieldError e)
		{
		}
		try
		{
			pinlocMap[CSwiperController.PINKeyLocation.LOCATION_2.ordinal()] = 2;
		}
		catch (NoSuchFieldError e)
		{
		}
		try
		{
			pinlocMap[CSwiperController.PINKeyLocation.LOCATION_3.ordinal()] = 3;
		}
		catch (NoSuchFieldError e)
		{
		}
		try
		{
			pinlocMap[CSwiperController.PINKeyLocation.LOCATION_4.ordinal()] = 4;
		}
		catch (NoSuchFieldError e)
		{
		}
		try
		{
			pinlocMap[CSwiperController.PINKeyLocation.LOCATION_5.ordinal()] = 5;
		}
		catch (NoSuchFieldError e)
		{
		}
		try
		{
			pinlocMap[CSwiperController.PINKeyLocation.LOCATION_6.ordinal()] = 6;
		}
		catch (NoSuchFieldError e)
		{
		}
		try
		{
			pinlocMap[CSwiperController.PINKeyLocation.LOCATION_7.ordinal()] = 7;
		}
		catch (NoSuchFieldError e)
		{
		}
		try
		{
			pinlocMap[CSwiperController.PINKeyLocation.LOCATION_8.ordinal()] = 8;
		}
		catch (NoSuchFieldError e)
		{
		}
		try
		{
			pinlocMap[CSwiperController.PINKeyLocation.LOCATION_9.ordinal()] = 9;
		}
		catch (NoSuchFieldError e)
		{
		}
		try
		{
			pinlocMap[CSwiperController.PINKeyLocation.LOCATION_C.ordinal()] = 10;
		}
		catch (NoSuchFieldError e)
		{
		}
		try
		{
			pinlocMap[CSwiperController.PINKeyLocation.LOCATION_E.ordinal()] = 12;
		}
		catch (NoSuchFieldError e)
		{
		}
		// Assigned only after the array is complete, so a concurrent caller sees either null or a
		// full map. Two callers may each build one, but the contents are identical.
		PIN_LOCATION_MAP = pinlocMap;
		return pinlocMap;
	}
	

}
