/*
 * Sends command 68 with one byte, 0 when the flag is true and 1 when false. While commands are
 * unavailable it passes the flag to listener.onEnabled instead.
 */
package com.bbpos.emvswipe;

final class EnableSendTask implements Runnable {
	private DeviceConnection connection;
	private final boolean enabled;

	EnableSendTask(DeviceConnection connection, boolean enabled){
		this.connection = connection;
		this.enabled = enabled;
	}

	@Override
	public final void run() {
		if(!connection.isConnected()){ return; }

		if(DeviceConnection.commandUnavailable){
			DeviceConnection.listener.onEnabled(enabled);
			return;
		}

		int value = enabled ? 0 : 1;
		if(!DeviceConnection.send(new DeviceCommand((byte)68, new byte[]{ (byte)value }))){
			connection.reportError(EmvSwipeController.Error.DEVICE_BUSY, "");
		}
	}
}
