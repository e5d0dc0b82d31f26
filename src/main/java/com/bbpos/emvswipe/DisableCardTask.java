/*
 * Disables the card while the connection is up. With the hashtable protocol it delegates to the
 * device object. Otherwise it sends command 10 carrying the single byte 0xFF, and reports
 * DEVICE_BUSY if the command cannot be sent.
 */
package com.bbpos.emvswipe;

import java.io.ByteArrayOutputStream;

import com.bbpos.emvswipe.EmvSwipeController.Error;

final class DisableCardTask implements Runnable {
	private DeviceConnection connection;
	
	final public void run() {
		if (!connection.isConnected()) {
			return;
		}
		if (DeviceConnection.useHashtableProtocol) {
			DeviceConnection.device.disableCard();
			return;
		}
		ByteArrayOutputStream dataStream = new ByteArrayOutputStream();
		dataStream.write((byte)0xFF);
		boolean isCommandSent = connection.sendCommand(new DeviceCommand((byte) 10, dataStream.toByteArray()));
		if (!isCommandSent) {
			connection.notifyError(Error.DEVICE_BUSY, "");
		}
		return;
	}

	DisableCardTask(DeviceConnection connection) {
		this.connection = connection;
	}

}
