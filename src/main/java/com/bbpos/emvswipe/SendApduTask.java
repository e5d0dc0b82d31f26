/*
 * Sends an APDU, given as a hex string, together with a caller-declared length. Under the
 * hashtable protocol both go to the device in a map keyed "apdu" and "apduLength". Otherwise it
 * clears the encryption flag and the command queue, then sends command 120 with a two-byte length
 * followed by the decoded bytes.
 */
package com.bbpos.emvswipe;

import java.io.ByteArrayOutputStream;
import java.util.Hashtable;

import com.bbpos.emvswipe.EmvSwipeController.Error;

final class SendApduTask implements Runnable {
	private DeviceConnection connection;

	private final String apdu;
	private final int apduLength;
	
	public void run() {
		if (!connection.isConnected()) {
			return;
		}
		if (DeviceConnection.useHashtableProtocol) {
			Hashtable<String, Object> hashtable = new Hashtable<String, Object>();
			hashtable.put("apdu", apdu);
			hashtable.put("apduLength", apduLength);
			DeviceConnection.device.sendApdu(hashtable);
			return;
		}
		// This flag is cleared here and set by SendEncryptedApduTask, which uses the same command
		// 120.
		DeviceConnection.encryptedApdu = false;
		DeviceConnection.commandQueue.reset();
		ByteArrayOutputStream stream = new ByteArrayOutputStream();
		// write(int) keeps only the low 8 bits, so these two writes give the length high byte
		// first; for example, 300 becomes 0x01, 0x2C. The length is the caller's value, not
		// apduBytes.length.
		stream.write(apduLength >> 8);
		stream.write(apduLength);
		byte[] apduBytes = HexCodec.fromHex(apdu);
		stream.write(apduBytes, 0, apduBytes.length);
		boolean isCommandSent = connection.sendCommand(new DeviceCommand((byte) 120, stream.toByteArray()));
		if (!isCommandSent) {
			connection.notifyError(Error.DEVICE_BUSY, "");
		}
		return;
	}
	
	SendApduTask(DeviceConnection connection, String apdu, int apduLength) {
		this.connection = connection;
		this.apdu = apdu;
		this.apduLength = apduLength;
	}
}
