/*
 * Sends command 12 with one byte, 0 when the flag is true and 1 when it is false, and reports
 * DEVICE_BUSY if the send is refused. It reports CMD_NOT_AVAILABLE while commands are unavailable.
 */
package com.bbpos.emvswipe;

final class DisableSendTask implements Runnable {
	private DeviceConnection connection;
	private final boolean enabled;

	DisableSendTask(DeviceConnection connection, boolean enabled){
		this.connection = connection;
		this.enabled = enabled;
	}

	@Override
	public final void run() {
		if(!connection.isConnected()){ return; }
		
		if(DeviceConnection.commandUnavailable){
			connection.reportError(EmvSwipeController.Error.CMD_NOT_AVAILABLE, "");
			return;
		}

		int value = enabled ? 0 : 1;
		if(!DeviceConnection.send(new DeviceCommand((byte)12, new byte[]{ (byte)value }))){
			connection.reportError(EmvSwipeController.Error.DEVICE_BUSY, "");
		}
	}
}
