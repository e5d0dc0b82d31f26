/*
 * Holds a set of tuning values: gain, volume multiplier, sensitivity, base level, power mode,
 * repeat count, input source and two frequency choices. It converts them to and from an encrypted
 * text form. The no-argument constructor takes defaults from DeviceAdjustments. The string
 * constructor reverses encodeSettings: Base64-decode, verify the trailing checksum byte,
 * triple-DES decrypt with the key from deriveKey, then split 20 comma fields and read the last
 * nine. Both directions depend on deriveKey and on enum ordinals, so reordering any enum's
 * constants changes what stored strings mean.
 */
package com.bbpos.cswiper;

import android.os.Build;
import android.util.Base64;

import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.Random;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

class DeviceSettings {
	/**
	 * Only the ordinal is encoded and parsed; the int given to the constructor is discarded, so
	 * FREQ_4K is written as 0 because it is the first constant.
	 */
	enum SampleFrequency {
		FREQ_4K(0);

		SampleFrequency(int value) {}
	}
	/**
	 * Stored by ordinal, 0 to 2; getVolumeScale turns these into factors of 1, 1.5 and 2.5.
	 */
	enum VolumeMultiplier {
		MULTIPLIER_1X,
		MULTIPLIER_2X,
		MULTIPLIER_3X
	}
	enum CarrierFrequency {
		FREQ_2K(0);

		CarrierFrequency(int value) {}
	}
	enum PowerMode {
		NORMAL,
		REDUCED
	}
	
	/**
	 * Kept with its own sign here; encodeSettings writes it negated and the parser negates it
	 * again, so a gain of 3 is stored as "-3" and read back as 3.
	 */
	private int gain;
	private SampleFrequency sampleFrequency;
	private VolumeMultiplier volumeMultiplier;
	private int sensitivity;
	private int baseLevel;
	private PowerMode powerMode;
	private CarrierFrequency carrierFrequency;
	private int repeat;
	private SignalSession.ReaderType inputSource;

	// set settings to default
	public DeviceSettings() {
		this.gain = DeviceAdjustments.getGainAdjustment();
		this.sampleFrequency = SampleFrequency.FREQ_4K;
		// The multi-touch flag wins: if both flags are set the multiplier is 3X, not 2X.
		this.volumeMultiplier = DeviceAdjustments.isMultiTouchModel ? VolumeMultiplier.MULTIPLIER_3X :
			DeviceAdjustments.isHtcOrSt25i ? VolumeMultiplier.MULTIPLIER_2X : VolumeMultiplier.MULTIPLIER_1X;
		this.sensitivity = DeviceAdjustments.getDefaultValue();
		this.baseLevel = DeviceAdjustments.getModelClass();
		this.powerMode = DeviceAdjustments.isKnownModel() ? PowerMode.REDUCED : PowerMode.NORMAL;
		this.carrierFrequency = CarrierFrequency.FREQ_2K;
		this.repeat = DeviceAdjustments.getRepeatDefault();
		this.inputSource = DeviceAdjustments.getInputSourceDefault();
	}

	// init settings and parse from encrypted string
	public DeviceSettings(String encryptedSettings) {
		// Null is rejected here; other malformed input is caught by the checksum and field-count
		// checks below, or surfaces as an unchecked exception from decoding, indexing or parsing.
		if (encryptedSettings == null)
			throw new IllegalArgumentException("Failed to parse settings: " + encryptedSettings);
		
		byte[] base64Data = Base64.decode(encryptedSettings, Base64.DEFAULT);
		// The last decoded byte is the checksum that encodeSettings appended; everything before it
		// is ciphertext.
		byte[] encryptedData = new byte[base64Data.length - 1];
		System.arraycopy(base64Data, 0, encryptedData, 0, encryptedData.length);
		
		if (base64Data[base64Data.length - 1] != Checksum.calculate(encryptedData, 0, encryptedData.length))
			throw new IllegalArgumentException("Failed to parse settings: " + encryptedSettings);
		
		byte[] decryptedData = desDecrypt(deriveKey(), encryptedData);
		String decryptedString = new String(decryptedData);

		// desEncrypt pads the plaintext with zero bytes to a multiple of 8, and String.trim
		// removes every char up to U+0020, including those zeros; without it the last field would
		// end in NULs and fail Integer.parseInt.
		String[] fields = decryptedString.trim().split(",");
		// encodeSettings writes 8 random values plus manufacturer, model and OS release (11
		// fields), then 9 settings, 20 in all.
		if (fields.length != 20)
			throw new IllegalArgumentException("Failed to parse settings: " + encryptedSettings);

		String field;
		
		// Starts past the 11 leading fields and reads indexes 11 to 19 in exactly the order
		// encodeSettings writes them.
		int index = 11;
		if ((field = fields[index++]) != null)
			this.gain = -1 * Integer.parseInt(field);
		
		// An ordinal outside an enum's range throws ArrayIndexOutOfBoundsException; for
		// SampleFrequency and CarrierFrequency only 0 is valid.
		if ((field = fields[index++]) != null)
			this.sampleFrequency = DeviceSettings.SampleFrequency.values()[Integer.parseInt(field)];
		
		if ((field = fields[index++]) != null)
			this.volumeMultiplier = DeviceSettings.VolumeMultiplier.values()[Integer.parseInt(field)];
		
		if ((field = fields[index++]) != null)
			this.sensitivity = Integer.parseInt(field);
		
		if ((field = fields[index++]) != null)
			this.baseLevel = Integer.parseInt(field);
		
		if ((field = fields[index++]) != null)
			this.powerMode = DeviceSettings.PowerMode.values()[Integer.parseInt(field)];
		
		if ((field = fields[index++]) != null)
			this.carrierFrequency = DeviceSettings.CarrierFrequency.values()[Integer.parseInt(field)];

		if ((field = fields[index++]) != null)
			this.repeat = Integer.parseInt(field);

		if ((field = fields[index++]) != null)
			this.inputSource = SignalSession.ReaderType.values()[Integer.parseInt(field)];
	}

	// derive the 16-byte settings key from scrambled key material
	private byte[] deriveKey() {
		// Builds an 18-byte buffer in three stages. Each stage assigns six more bytes, then
		// combines every byte of the filled prefix with its mirror (multiply, then add, then
		// subtract), updating in place so later steps see earlier results. All arithmetic wraps as
		// bytes.
		byte[] key = new byte[18];
		
		key[0] = 0;
		key[1] = 0;
		key[2] = 0;
		key[3] = 0;
		key[4] = 0;
		key[5] = 0;
		for (int i = 0; i < 6; i++)
			key[i] = (byte) (key[i] * key[5 - i]);
		
		key[6] = 0;
		key[7] = 0;
		key[8] = 0;
		key[9] = 0;
		key[10] = 0;
		key[11] = 0;
		for (int i = 0; i < 12; i++)
			key[i] = (byte) (key[i] + key[11 - i]);
		
		key[12] = 0;
		key[13] = 0;
		key[14] = 0;
		key[15] = 0;
		key[16] = 0;
		key[17] = 0;
		for (int i = 0; i < 18; i++)
			key[i] = (byte) (key[i] - key[17 - i]);
		
		byte[] result = new byte[16];
		// Drops the first and last of the 18 bytes, giving the 16 bytes that desEncrypt and
		// desDecrypt expand into their 24-byte key.
		System.arraycopy(key, 1, result, 0, result.length);
		return result;
	}
	
	// encode settings to encrypted string
	final String encodeSettings() {
		StringBuilder builder = new StringBuilder();
		
		// Eight single-digit values from 0 to 5 lead the plaintext, which the parser skips. With
		// CBC chaining, a change in them can alter every following ciphertext block for the same
		// settings.
		for (int i = 0; i < 8; i++) {
			Random rand = new Random();
			builder.append(rand.nextInt(6));
			builder.append(",");
		}
		
		// Manufacturer, model and release fill fields 8 to 10; like the random prefix, the parser
		// does not read them.
		builder.append(Build.MANUFACTURER + ",");
		builder.append(Build.MODEL + ",");
		builder.append(Build.VERSION.RELEASE + ",");
		builder.append(-1 * gain + ",");
		builder.append(sampleFrequency.ordinal() + ",");
		builder.append(volumeMultiplier.ordinal() + ",");
		builder.append(sensitivity + ",");
		builder.append(baseLevel + ",");
		builder.append(powerMode.ordinal() + ",");
		builder.append(carrierFrequency.ordinal() + ",");
		builder.append(repeat + ",");
		// The last field has no trailing comma, so split yields exactly the 20 fields the parser
		// requires.
		builder.append(inputSource.ordinal());

		byte[] encrypted = desEncrypt(deriveKey(), builder.toString().getBytes());
		
		// The ciphertext's checksum goes in one extra final byte, which the string constructor
		// checks before it decrypts.
		byte[] result = new byte[encrypted.length + 1];
		System.arraycopy(encrypted, 0, result, 0, encrypted.length);
		result[result.length - 1] = Checksum.calculate(encrypted, 0, encrypted.length);
		
		String base64Result = new String(Base64.encode(result, Base64.DEFAULT));
		return base64Result;
	}
	
	final int getGain() {
		return this.gain;
	}
	
	final VolumeMultiplier getVolumeMultiplier() {
		return this.volumeMultiplier;
	}
	
	final int getSensitivity() {
		return this.sensitivity;
	}
	
	final int getBaseLevel() {
		return this.baseLevel;
	}
	
	final double getVolumeScale() {
		double volumeScale = 1;
		if (volumeMultiplier == VolumeMultiplier.MULTIPLIER_2X)
			volumeScale = 1.5;
		else if (volumeMultiplier == VolumeMultiplier.MULTIPLIER_3X)
			volumeScale = 2.5;
		return volumeScale;
	}
	
	final PowerMode getPowerMode() {
		return this.powerMode;
	}
	
	final int getRepeat() {
		return this.repeat;
	}
	
	final SignalSession.ReaderType getInputSource() {
		return this.inputSource;
	}
	
	// create new session based on settings
	final SignalSession createSession(Placeholder[] placeholders) {
		// Mode and sample rate are fixed here; of the stored settings, only inputSource and repeat
		// reach the session.
		SignalSession.SignalMode signalMode = SignalSession.SignalMode.SILENCE;
		int sampleRate = 44100;

		return new SignalSession(signalMode, 2000, sampleRate, inputSource, null, repeat);
	}

	final void setBaseLevel(int baseLevel) {
		this.baseLevel = baseLevel;
	}

	final void setGain(int gain) {
		this.gain = gain;
	}

	final void setVolumeMultiplier(VolumeMultiplier volumeMultiplier) {
		this.volumeMultiplier = volumeMultiplier;
	}

	final void setPowerMode(PowerMode powerMode) {
		this.powerMode = powerMode;
	}

	final void setRepeat(int repeat) {
		this.repeat = repeat;
	}

	final void setInputSource(SignalSession.ReaderType inputSource) {
		this.inputSource = inputSource;
	}

	static byte[] hexStringToBytes(String hexString) {
		// Null or odd-length input, after spaces are removed, gives an empty array, but a non-hex
		// digit gives null, so callers must handle both results.
		if (hexString == null)
			return new byte[0];
		
		hexString = hexString.replaceAll(" ", "");
		if (hexString.length() % 2 != 0)
			return new byte[0];
		
		byte[] raw = new byte[hexString.length() / 2];

		for (int i = 0; i < hexString.length() / 2; i++) {
			char ch0 = hexString.charAt(i * 2);
			char ch1 = hexString.charAt(i * 2 + 1);
			
			byte b0 = hexCharToByte(ch0);
			byte b1 = hexCharToByte(ch1);
			if ((b0 < 0) || (b1 < 0))
				return null;

			// High nibble first: "0A ff" becomes "0Aff", then 0x0A and (byte)(15*16+15) = -1.
			raw[i] = (byte) ((b0 << 4) + b1);
		}

		return raw;
	}

	static String hexToString(String hexString) {
		if (hexString == null)
			return "";
		
		hexString = hexString.replaceAll(" ", "");
		if (hexString.length() % 2 != 0)
			return "";

		StringBuilder builder = new StringBuilder();
		
		// Each two-digit pair becomes one char from 0 to 255, e.g. "4142" gives "AB". A non-hex
		// pair makes Integer.parseInt throw NumberFormatException instead of returning an empty
		// string.
		for (int i = 0; i < hexString.length(); i += 2) {
			String tmp = hexString.substring(i, i + 2);
			int intVal;
			
			intVal = Integer.parseInt(tmp, 16);
			builder.append((char) intVal);
		}

		return builder.toString();
	}

	private static byte hexCharToByte(char ch) {
		byte ret = 0;
		
		// 0x30 to 0x39 are the ASCII digits; any other non-hex char yields -1, which
		// hexStringToBytes treats as failure.
		if ((ch >= 0x30) && (ch <= 0x39))
			ret = (byte) (ch - 0x30);
		else if ((ch >= 'a') && (ch <= 'f'))
			ret = (byte) (ch - 'a' + 10);
		else if ((ch >= 'A') && (ch <= 'F'))
			ret = (byte) (ch - 'A' + 10);
		else
			ret = -1;
		
		return ret;
	}

	static String bytesToHex(byte[] data) {
		if ((data == null) || (data.length == 0))
			return "";
		
		StringBuilder stringBuilder = new StringBuilder(data.length);
		
		// Adding 0x100 to the unsigned byte forces three hex digits and substring(1) drops the
		// leading 1, so 0x0A becomes "10a", then "0a"; output is lowercase, two digits per byte.
		for (byte byteChar : data)
			stringBuilder.append(Integer.toString(0x100 + (byteChar & 0xFF), 16).substring(1));

		return stringBuilder.toString();
	}

	static String bytesRangeToHex(byte[] data, int rangeStart, int length) {
		if ((data == null) || (data.length == 0))
			return "";
		if ((rangeStart + length) > data.length)
			return "";

		// Only the upper bound is checked; a range ending exactly at data.length is accepted and
		// copied before hex conversion.
		byte[] rangeByte = new byte[length];
		for (int i = rangeStart; i < (rangeStart + length); i++)
			rangeByte[i - rangeStart] = data[i];

		return bytesToHex(rangeByte);
	}

	static String bytesRangeToString(byte[] data, int rangeStart, int length) {
		if ((data == null) || (data.length == 0))
			return "";
		if ((rangeStart + length) > data.length)
			return "";
		
		String result = new String();
		
		// Only bytes above zero are kept, so zero bytes and bytes from 0x80 up (negative as
		// signed) are dropped: {0x41, 0x00, 0x80} gives "A".
		for (int i = rangeStart; i < (rangeStart + length); i++)
			if (data[i] > 0)
				result = result + (char) data[i];
		return result;
	}

	static byte[] desEncrypt(byte[] key, byte[] data) {
		try {
			if ((key == null) || (key.length == 0))
				return new byte[0];
			if ((data == null) || (data.length == 0))
				return new byte[0];
			
			// NoPadding needs whole 8-byte blocks, so the input is zero-filled up to the next
			// multiple: 13 bytes gets 3 zeros, to 16. The zeros remain after decryption.
			if ((data.length % 8) != 0) {
				int lengthToAdd = (int) (Math.ceil((double) data.length / 8) * 8) - data.length;
				int newDataLength = data.length + lengthToAdd;
				byte[] newData = new byte[newDataLength];
				System.arraycopy(data, 0, newData, 0, data.length);
				data = newData;
			}
			
			// Bytes 0 to 15 of the key, then bytes 0 to 7 again, form a two-key triple-DES key; a
			// key shorter than 16 bytes makes arraycopy throw, which the catches below do not
			// handle.
			byte[] fullKey = new byte[24];
			System.arraycopy(key, 0, fullKey, 0, 16);
			System.arraycopy(key, 0, fullKey, 16, 8);

			// The IV is all zero bytes and is the same for encryption and decryption; with
			// NoPadding the cipher adds and removes nothing.
			IvParameterSpec ivParameter = new IvParameterSpec(new byte[8]);
			SecretKeySpec secretKey = new SecretKeySpec(fullKey, "DESede");

			Cipher cipher = null;

			cipher = Cipher.getInstance("DESede/CBC/NoPadding");
			cipher.init(Cipher.ENCRYPT_MODE, secretKey, ivParameter);
			
			byte[] cipherText = cipher.doFinal(data);

			return cipherText;
		}
		catch (InvalidKeyException ex) {
		}
		catch (NoSuchAlgorithmException ex) {
		}
		catch (NoSuchPaddingException ex) {
		}
		catch (IllegalBlockSizeException ex) {
		}
		catch (BadPaddingException ex) {
		}
		catch (InvalidAlgorithmParameterException ex) {
		}
		// Each listed checked exception is swallowed and turned into an empty array, the same
		// result as for empty key or data.
		return new byte[0];
	}

	static byte[] desDecrypt(byte[] key, byte[] data) {
		try {
			if ((key == null) || (key.length == 0))
				return new byte[0];
			if ((data == null) || (data.length == 0))
				return new byte[0];
			
			// Ciphertext from desEncrypt is already block-aligned; this zero-fills any other
			// length so that NoPadding accepts it.
			if ((data.length % 8) != 0) {
				int lengthToAdd = (int) (Math.ceil((double) data.length / 8) * 8) - data.length;
				int newDataLength = data.length + lengthToAdd;
				byte[] newData = new byte[newDataLength];
				System.arraycopy(data, 0, newData, 0, data.length);
				data = newData;
			}
			
			byte[] fullKey = new byte[24];
			System.arraycopy(key, 0, fullKey, 0, 16);
			System.arraycopy(key, 0, fullKey, 16, 8);

			IvParameterSpec ivParameter = new IvParameterSpec(new byte[8]);
			SecretKeySpec secretKey = new SecretKeySpec(fullKey, "DESede");

			Cipher cipher = null;

			cipher = Cipher.getInstance("DESede/CBC/NoPadding");
			cipher.init(Cipher.DECRYPT_MODE, secretKey, ivParameter);

			byte[] cipherText = cipher.doFinal(data);

			return cipherText;
		}
		catch (InvalidKeyException ex) {
		}
		catch (NoSuchAlgorithmException ex) {
		}
		catch (NoSuchPaddingException ex) {
		}
		catch (IllegalBlockSizeException ex) {
		}
		catch (BadPaddingException ex) {
		}
		catch (InvalidAlgorithmParameterException ex) {
		}
		return new byte[0];
	}
}
