/*
 * Starts a card check with caller-chosen options. On the audio path each non-null option goes into
 * a table under a fixed key for checkCard. On the serial path only payloadLength, orderId and
 * randomNumber are encoded into command 122, so the mode, timeout, keys and amount fields matter
 * to the audio path alone.
 */
package com.bbpos.emvswipe;

import com.bbpos.audio.Device;
import java.io.ByteArrayOutputStream;
import java.util.Hashtable;

final class CheckCardOptionsTask implements Runnable {
	private DeviceConnection connection;
	private final Device.CardModeType checkCardMode;
	private final String checkCardTimeout;
	private final String orderId;
	private final String randomNumber;
	private final String encPinKey;
	private final String encDataKey;
	private final String encMacKey;
	private final String amount;
	private final int payloadLength;
	CheckCardOptionsTask(DeviceConnection connection, Device.CardModeType checkCardMode, String checkCardTimeout, String orderId, String randomNumber, String encPinKey, String encDataKey, String encMacKey, String amount, int payloadLength) {
		this.connection = connection; this.checkCardMode = checkCardMode; this.checkCardTimeout = checkCardTimeout; this.orderId = orderId; this.randomNumber = randomNumber; this.encPinKey = encPinKey; this.encDataKey = encDataKey; this.encMacKey = encMacKey; this.amount = amount; this.payloadLength = payloadLength;
	}
	public final void run() {
		if (!connection.isReady()) return;
		if (DeviceConnection.useAudioDevice) {
			// Hashtable throws NullPointerException on a null value, so each put is guarded and
			// absent options are simply left out of the table.
			Hashtable ht = new Hashtable();
			if (checkCardMode != null) ht.put("checkCardMode", checkCardMode);
			if (checkCardTimeout != null) ht.put("checkCardTimeout", checkCardTimeout);
			if (orderId != null) ht.put("orderID", orderId);
			if (randomNumber != null) ht.put("randomNumber", randomNumber);
			if (encPinKey != null) ht.put("encPinKey", encPinKey);
			if (encDataKey != null) ht.put("encDataKey", encDataKey);
			if (encMacKey != null) ht.put("encMacKey", encMacKey);
			if (amount != null) ht.put("amount", amount);
		    DeviceConnection.audioDevice.checkCard(ht);
		} else {
			DeviceConnection.sessionTimer.restart();
			ByteArrayOutputStream outputStream = new ByteArrayOutputStream();  
			outputStream.write(Config.payloadPrefix);
			// Payload length goes out as two big-endian bytes, since write keeps only the low 8
			// bits of each int, e.g. 300 gives 0x01 then 0x2C; values above 65535 lose their high
			// bits.
			outputStream.write(payloadLength >> 8);
			outputStream.write(payloadLength);
			// Order id and then random number are each sent as a one-byte length followed by their
			// bytes, and a null field is sent as a lone 0 length; a length over 255 keeps only its
			// low 8 bits.
			if (orderId != null) {
				byte[] dataBytes = HexCodec.hexToBytes(orderId);
				outputStream.write(dataBytes.length);
				outputStream.write(dataBytes, 0, dataBytes.length);
			} else {
				outputStream.write(0);
			}
			if (randomNumber != null) {
				byte[] dataBytes = HexCodec.hexToBytes(randomNumber);
				outputStream.write(dataBytes.length);
				outputStream.write(dataBytes, 0, dataBytes.length);
			} else {
				outputStream.write(0);
			}
			if (!DeviceConnection.sendCommand(new DeviceCommand(
					(byte) 122, 
					outputStream.toByteArray()))) {
				connection.notifyError(EmvSwipeController.Error.DEVICE_BUSY, "");
			}
		}
	}
}
