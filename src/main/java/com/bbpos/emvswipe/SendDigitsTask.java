/*
 * Sends a string of digits while connected, either through the device object or, on the other
 * protocol, as command 10 with one byte per digit. A failed send is reported as DEVICE_BUSY.
 */
package com.bbpos.emvswipe;

import java.io.ByteArrayOutputStream;

import com.bbpos.emvswipe.EmvSwipeController.Error;

final class SendDigitsTask implements Runnable {
	private DeviceConnection connection;

	private final String digits;
	
	public void run() {
		if (!connection.isConnected()) {
			return;
		}
		if (DeviceConnection.useHashtableProtocol) {
			DeviceConnection.device.sendDigits(digits);
			return;
		}
		ByteArrayOutputStream dataStream = new ByteArrayOutputStream();
		for (int i = 0; i < digits.length(); i++) {
			// Each character is parsed as one decimal digit, so "129" gives the bytes 1, 2, 9. A
			// non-digit character makes Integer.parseInt throw NumberFormatException before
			// anything is sent.
			dataStream.write(Integer.parseInt(digits.substring(i, i+1)));
		}
		boolean isCommandSent = connection.sendCommand(new DeviceCommand((byte) 10, dataStream.toByteArray()));
		if (!isCommandSent) {
			connection.notifyError(Error.DEVICE_BUSY, "");
		}
		return;
	}
	
	SendDigitsTask(DeviceConnection connection, String digits) {
		this.connection = connection;
		this.digits = digits;
	}
}
