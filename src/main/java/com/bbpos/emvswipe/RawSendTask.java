/*
 * Sends command -128 with the given bytes unchanged, without touching keepAlive. While commands
 * are unavailable, only the text goes to listener.onVerify; the text is never sent.
 */
package com.bbpos.emvswipe;

final class RawSendTask implements Runnable {
	private DeviceConnection connection;
	private final String text;
	private final byte[] bytes;

	RawSendTask(DeviceConnection connection, String text, byte[] bytes){
		this.connection = connection;
		this.text = text;
		this.bytes = bytes;
	}

	@Override
	public final void run() {
		if(!connection.isConnected()){ return; }

		if(DeviceConnection.commandUnavailable){
			DeviceConnection.listener.onVerify(text);
			return;
		}

		if(!DeviceConnection.send(new DeviceCommand((byte)-128, bytes))){
			connection.reportError(EmvSwipeController.Error.DEVICE_BUSY, "");
		}
	}
}
