/*
 * Resets the device state while connected. It calls the device object under the hashtable
 * protocol, or sends command 6 with a one-byte body, and reports DEVICE_BUSY when the send fails.
 */
package com.bbpos.emvswipe;

import com.bbpos.emvswipe.EmvSwipeController.Error;

final class ResetStateTask implements Runnable {
	private DeviceConnection connection;

	final public void run() {
		if (!connection.isConnected()) {
			return;
		}
		if (DeviceConnection.useHashtableProtocol) {
			DeviceConnection.device.resetState();
			return;
		}
		// A new byte array is zero-filled, so the body is the single value 0. SetKeyIndexTask
		// sends the same command 6, but with the key index plus one.
		byte[] commandBytes = new byte[1];
		boolean isCommandSent = connection.sendCommand(new DeviceCommand((byte) 6, commandBytes));
		if (!isCommandSent) {
			connection.notifyError(Error.DEVICE_BUSY, "");
		}
		return;
	}
	
	ResetStateTask(DeviceConnection connection) {
		this.connection = connection;
	}
}
