package com.bbpos.emvswipe;

import com.bbpos.emvswipe.EmvSwipeController.Error;

/**
 * Turns the LCD off. It sends the same command 44 with the prefix byte as StartLcdTask and differs
 * only in recording lcdEnabled as false after a successful send. A failed send reports
 * DEVICE_BUSY.
 */
final class StopLcdTask implements Runnable {
	private DeviceConnection connection;

	public void run() {
		if (!connection.isConnected()) {
			return;
		}
		if (DeviceConnection.useHashtableProtocol) {
			DeviceConnection.device.stopLcd();
			return;
		}
		DeviceConnection.commandQueue.reset();
		boolean isCommandSent = connection.sendCommand(new DeviceCommand((byte) 44, new byte[]{ Config.commandPrefix }));
		if (!isCommandSent) {
			connection.notifyError(Error.DEVICE_BUSY, "");
			return;
		}
		DeviceConnection.lcdEnabled = false;
		return;
	}
	
	StopLcdTask(DeviceConnection connection) {
		this.connection = connection;
	}

}
