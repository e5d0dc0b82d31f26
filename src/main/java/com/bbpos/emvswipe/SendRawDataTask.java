/*
 * Sends caller-supplied raw bytes as command 74, preceded by the command prefix byte, after
 * clearing the command queue. In session mode it sends nothing: it stops the card reader and ends
 * the session if one is active. A failed send reports DEVICE_BUSY.
 */
package com.bbpos.emvswipe;

import java.io.ByteArrayOutputStream;

import com.bbpos.emvswipe.EmvSwipeController.Error;

final class SendRawDataTask implements Runnable {
	private DeviceConnection connection;
	
	private final byte[] rawData;

	public void run() {
		if (!connection.isConnected()) {
			return;
		}
		if (DeviceConnection.sessionMode) {
			if (Config.sessionActive) {
				DeviceConnection.cardReader.stop();
				Config.endSession();
			}
			return;
		}
		DeviceConnection.commandQueue.reset();
		ByteArrayOutputStream dataStream = new ByteArrayOutputStream();
		dataStream.write(Config.commandPrefix);
		// The bytes are written as given; a null rawData throws NullPointerException here.
		dataStream.write(rawData, 0, rawData.length);
		boolean isCommandSent = connection.sendCommand(new DeviceCommand((byte) 74, dataStream.toByteArray()));
		if (!isCommandSent) {
			connection.notifyError(Error.DEVICE_BUSY, "");
		}
	}

	SendRawDataTask(DeviceConnection connection, byte[] rawData) {
		this.connection = connection;
		this.rawData = rawData;
	}

}
