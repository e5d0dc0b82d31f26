/*
 * Sends command 42 carrying Config.commandPrefix, touching keepAlive first, and reports
 * DEVICE_BUSY if the send is refused. While commands are unavailable it calls listener.onCancel
 * instead, and it does nothing when disconnected.
 */
package com.bbpos.emvswipe;

final class AbortSendTask implements Runnable {
	private DeviceConnection connection;

	AbortSendTask(DeviceConnection connection){
		this.connection = connection;
	}

	@Override
	public final void run() {
		if(!connection.isConnected()){ return; }

		if(DeviceConnection.commandUnavailable){
			DeviceConnection.listener.onCancel();
			return;
		}

		DeviceConnection.keepAlive.touch();
		if(!DeviceConnection.send(new DeviceCommand((byte)42, new byte[]{ Config.commandPrefix }))){
			connection.reportError(EmvSwipeController.Error.DEVICE_BUSY, "");
		}
	}
}
