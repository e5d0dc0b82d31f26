/*
 * Sends a hex-encoded APDU with the encryption flag set. It is only available off the hashtable
 * protocol, where it reports CMD_NOT_AVAILABLE. It clears the command queue and uses the same
 * command 120 as SendApduTask, reporting DEVICE_BUSY if the send fails.
 */
package com.bbpos.emvswipe;

import java.io.ByteArrayOutputStream;

import com.bbpos.emvswipe.EmvSwipeController.Error;

final class SendEncryptedApduTask implements Runnable {
	private DeviceConnection connection;

	private final String apdu;
	
	public void run() {
		if (!connection.isConnected()) {
			return;
		}
		if (DeviceConnection.useHashtableProtocol) {
			connection.notifyError(Error.CMD_NOT_AVAILABLE, "");
			return;
		}
		DeviceConnection.encryptedApdu = true;
		DeviceConnection.commandQueue.reset();
		ByteArrayOutputStream dataStream = new ByteArrayOutputStream();
		// These two zero bytes sit where SendApduTask writes the caller's two-byte length, so the
		// declared length here is always zero.
		dataStream.write((byte)0);
		dataStream.write((byte)0);
		byte[] apduBytes = HexCodec.fromHex(apdu);
		dataStream.write(apduBytes, 0, apduBytes.length);
		boolean isCommandSent = connection.sendCommand(new DeviceCommand((byte) 120, dataStream.toByteArray()));
		if (!isCommandSent) {
			connection.notifyError(Error.DEVICE_BUSY, "");
		}
		return;
	}
	
	SendEncryptedApduTask(DeviceConnection connection, String apdu) {
		this.connection = connection;
		this.apdu = apdu;
	}
}
