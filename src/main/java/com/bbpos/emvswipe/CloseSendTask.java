/*
 * Calls listener.onClose only while commands are unavailable, and otherwise reports
 * CMD_NOT_AVAILABLE. Nothing is sent to the device, and nothing happens when disconnected.
 */
package com.bbpos.emvswipe;

final class CloseSendTask implements Runnable {
	private DeviceConnection connection;

	CloseSendTask(DeviceConnection connection){
		this.connection = connection;
	}

	@Override
	public final void run() {
		if(!connection.isConnected()){ return; }

		if(DeviceConnection.commandUnavailable){
			DeviceConnection.listener.onClose();
			return;
		}

		connection.reportError(EmvSwipeController.Error.CMD_NOT_AVAILABLE, "");
	}
}
