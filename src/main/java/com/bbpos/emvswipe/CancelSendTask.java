/*
 * Sends command 56 carrying Config.commandPrefix, touching keepAlive first, and reports
 * DEVICE_BUSY if the send is refused. It reports CMD_NOT_AVAILABLE while commands are unavailable.
 */
package com.bbpos.emvswipe;

final class CancelSendTask implements Runnable {
	private DeviceConnection connection;

	CancelSendTask(DeviceConnection connection){
		this.connection = connection;
	}

	@Override
	public final void run() {
		if(!connection.isConnected()){ return; }

		if(DeviceConnection.commandUnavailable){
			connection.reportError(EmvSwipeController.Error.CMD_NOT_AVAILABLE, "");
			return;
		}

		DeviceConnection.keepAlive.touch();
		if(!DeviceConnection.send(new DeviceCommand((byte)56, new byte[]{ Config.commandPrefix }))){
			connection.reportError(EmvSwipeController.Error.DEVICE_BUSY, "");
		}
	}
}
