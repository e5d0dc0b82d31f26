/*
 * Passes a configuration map straight to the device object when the hashtable protocol is in use.
 * On the other protocol the command is unsupported and CMD_NOT_AVAILABLE is reported. While
 * disconnected nothing happens at all.
 */
package com.bbpos.emvswipe;

import java.util.Hashtable;

import com.bbpos.emvswipe.EmvSwipeController.Error;

final class SendConfigTask implements Runnable {
	private DeviceConnection connection;

	private final Hashtable params;
	
	public void run() {
		if (!connection.isConnected()) {
			return;
		}

		if (DeviceConnection.useHashtableProtocol) {
			DeviceConnection.device.sendConfig(params);
			return;
		}
		connection.notifyError(Error.CMD_NOT_AVAILABLE, "");
		return;
	}
	
	SendConfigTask(DeviceConnection connection, Hashtable params) {
		this.connection = connection;
		this.params = params;
	}
}
