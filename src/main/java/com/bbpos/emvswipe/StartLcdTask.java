/*
 * Turns the LCD on while connected. Under the hashtable protocol it calls the device object.
 * Otherwise it clears the command queue and sends command 44 with the prefix byte, and sets
 * lcdEnabled only after a successful send.
 */
package com.bbpos.emvswipe;

import com.bbpos.emvswipe.EmvSwipeController.Error;

final class StartLcdTask implements Runnable {
	private DeviceConnection connection;

	public void run() {
		if (!connection.isConnected()) {
			return;
		}
		if (DeviceConnection.useHashtableProtocol) {
			DeviceConnection.device.startLcd();
			return;
		}
		DeviceConnection.commandQueue.reset();
		boolean isCommandSent = connection.sendCommand(new DeviceCommand((byte) 44, new byte[]{ Config.commandPrefix }));
		if (!isCommandSent) {
			connection.notifyError(Error.DEVICE_BUSY, "");
			return;
		}
		DeviceConnection.lcdEnabled = true;
		return;
	}
	
	StartLcdTask(DeviceConnection connection) {
		this.connection = connection;
	}
}
