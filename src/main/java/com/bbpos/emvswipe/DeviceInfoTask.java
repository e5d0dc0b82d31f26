package com.bbpos.emvswipe;

/**
 * Asks the reader for its device info with command 48; the reply comes back as command 48 with
 * sub-command 1.
 */
final class DeviceInfoTask implements Runnable {
	private DeviceConnection connection;

	DeviceInfoTask(DeviceConnection connection){
		this.connection = connection;
	}

	@Override
	public final void run() {
		// When not connected, returns without sending and without reporting an error.
		if(!connection.isConnected()){ return; }

		// Touched before the send, even if the send then fails.
		DeviceConnection.keepAlive.touch();
		if(!DeviceConnection.send(new DeviceCommand((byte)48, new byte[]{ Config.commandPrefix }))){
			connection.reportError(EmvSwipeController.Error.DEVICE_BUSY, "");
		}
	}
}
