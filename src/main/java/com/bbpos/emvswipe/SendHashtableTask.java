/*
 * Hands a parameter map to the device object when the hashtable protocol is in use. On the other
 * protocol it reports CMD_NOT_AVAILABLE, and while disconnected it does nothing at all.
 */
package com.bbpos.emvswipe;

import java.util.Hashtable;

import com.bbpos.emvswipe.EmvSwipeController.Error;

final class SendHashtableTask implements Runnable {
	private DeviceConnection connection;

	private final Hashtable params;
	
	public void run() {
		if (!connection.isConnected()) {
			return;
		}
		if (DeviceConnection.useHashtableProtocol) {
			DeviceConnection.device.sendHashtable(params);
			return;
		}
		connection.notifyError(Error.CMD_NOT_AVAILABLE, "");
		return;
	}
	
	SendHashtableTask(DeviceConnection connection, Hashtable params) {
		this.connection = connection;
		this.params = params;
	}
}
