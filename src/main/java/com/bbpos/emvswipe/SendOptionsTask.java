/*
 * Forwards an options map to the device object under the hashtable protocol. On the other protocol
 * the call is unsupported and reports CMD_NOT_AVAILABLE, and while disconnected it returns without
 * effect.
 */
package com.bbpos.emvswipe;

import java.util.Hashtable;

import com.bbpos.emvswipe.EmvSwipeController.Error;

final class SendOptionsTask implements Runnable {
	private DeviceConnection connection;

	private final Hashtable params;
	
	public void run() {
		if (!connection.isConnected()) {
			return;
		}
		if (DeviceConnection.useHashtableProtocol) {
			DeviceConnection.device.sendOptions(params);
			return;
		}
		connection.notifyError(Error.CMD_NOT_AVAILABLE, "");
		return;
	}
	
	SendOptionsTask(DeviceConnection connection, Hashtable params) {
		this.connection = connection;
		this.params = params;
	}
}
