/*
 * Passes the message to listener.onMessage only while commands are unavailable, and otherwise
 * reports CMD_NOT_AVAILABLE. Nothing is sent to the device.
 */
package com.bbpos.emvswipe;

final class MessageSendTask implements Runnable {
	private DeviceConnection connection;
	private final String message;

	MessageSendTask(DeviceConnection connection, String message){
		this.connection = connection;
		this.message = message;
	}

	@Override
	public final void run() {
		if(!connection.isConnected()){ return; }

		if(DeviceConnection.commandUnavailable){
			DeviceConnection.listener.onMessage(message);
			return;
		}

		connection.reportError(EmvSwipeController.Error.CMD_NOT_AVAILABLE, "");
	}
}
