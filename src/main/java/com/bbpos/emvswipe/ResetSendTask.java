/*
 * Sends command 10 with the single byte 0xfe once connected. While commands are unavailable it
 * calls listener.onReset instead.
 */
package com.bbpos.emvswipe;

final class ResetSendTask implements Runnable {
	private DeviceConnection connection;

	ResetSendTask(DeviceConnection connection){
		this.connection = connection;
	}

	@Override
	public final void run() {
		if(!connection.isConnected()){ return; }

		if(DeviceConnection.commandUnavailable){
			DeviceConnection.listener.onReset();
			return;
		}

		if(!DeviceConnection.send(new DeviceCommand((byte)10, new byte[]{ (byte)0xfe }))){
			connection.reportError(EmvSwipeController.Error.DEVICE_BUSY, "");
		}
	}
}
