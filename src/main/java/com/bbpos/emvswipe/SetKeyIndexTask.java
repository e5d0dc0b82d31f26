/*
 * Selects a key index while connected, via the device object or as command 6 with a one-byte body;
 * a failed send reports DEVICE_BUSY.
 */
package com.bbpos.emvswipe;

import com.bbpos.emvswipe.EmvSwipeController.Error;

final class SetKeyIndexTask implements Runnable {
	private DeviceConnection connection;

	private final int keyIndex;
	
	public void run() {
		if (!connection.isConnected()) {
			return;
		}
		if (DeviceConnection.useHashtableProtocol) {
			DeviceConnection.device.setKeyIndex(this.keyIndex);
			return;
		}
		byte[] dataBody = new byte[1];
		// The index is shifted by one, so index 0 is sent as 1. The byte cast keeps the low 8
		// bits, so index 255 wraps to 0.
		dataBody[0] = (byte)(this.keyIndex + 1);
		boolean isCommandSent = connection.sendCommand(new DeviceCommand((byte) 6, dataBody));
		if (!isCommandSent) {
			connection.notifyError(Error.DEVICE_BUSY, "");
		}
		return;
	}
	
	SetKeyIndexTask(DeviceConnection connection, int keyIndex) {
		this.connection = connection;
		this.keyIndex = keyIndex;
	}
	
}
