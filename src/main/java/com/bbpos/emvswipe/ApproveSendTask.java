/*
 * Sends command 28 with a single data byte once connected, and reports DEVICE_BUSY if the send is
 * refused. It reports CMD_NOT_AVAILABLE while commands are unavailable.
 */
package com.bbpos.emvswipe;

final class ApproveSendTask implements Runnable {
	private DeviceConnection connection;

	ApproveSendTask(DeviceConnection connection){
		this.connection = connection;
	}

	@Override
	public final void run() {
		if(!connection.isConnected()){ return; }

		if(DeviceConnection.commandUnavailable){
			connection.reportError(EmvSwipeController.Error.CMD_NOT_AVAILABLE, "");
			return;
		}

		// ReferralSendTask sends the same command 28, but with the byte 0 or 1.
		int data = 2;
		if(!DeviceConnection.send(new DeviceCommand((byte)28, new byte[]{ (byte)data }))){
			connection.reportError(EmvSwipeController.Error.DEVICE_BUSY, "");
		}
	}
}
