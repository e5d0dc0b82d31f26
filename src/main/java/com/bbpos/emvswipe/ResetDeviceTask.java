/*
 * Resets the device while connected. In session mode it does not send a command: it stops the card
 * reader and ends the session if one is active. Otherwise it clears the command queue, sends
 * command 8 carrying the command prefix byte, and reports DEVICE_BUSY if sending fails.
 */
package com.bbpos.emvswipe;

import com.bbpos.emvswipe.EmvSwipeController.Error;

final class ResetDeviceTask implements Runnable {

	private DeviceConnection connection;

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
		boolean isCommandSent = connection.sendCommand(new DeviceCommand((byte) 8, new byte[]{ Config.commandPrefix }));
		if (!isCommandSent) {
			connection.notifyError(Error.DEVICE_BUSY, "");
		}
	}

	ResetDeviceTask(DeviceConnection connection) {
		this.connection = connection;
	}

}
