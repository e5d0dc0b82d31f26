/*
 * Once connected, sends command 70 whose data is Config.commandPrefix followed by the bytes
 * HexCodec.fromHex gives for the string. While commands are unavailable the string goes to
 * listener.onDisplay instead.
 */
package com.bbpos.emvswipe;

import java.io.ByteArrayOutputStream;

final class DataSendTask implements Runnable {
	private DeviceConnection connection;
	private final String data;

	DataSendTask(DeviceConnection connection, String data){
		this.connection = connection;
		this.data = data;
	}

	@Override
	public final void run() {
		if(!connection.isConnected()){ return; }

		if(DeviceConnection.commandUnavailable){
			DeviceConnection.listener.onDisplay(data);
			return;
		}

		byte[] dataBytes = HexCodec.fromHex(data);

		ByteArrayOutputStream dataStream = new ByteArrayOutputStream();
		dataStream.write(Config.commandPrefix);
		dataStream.write(dataBytes, 0, dataBytes.length);
		// keepAlive is touched only after the data has been built, just before the send.
		DeviceConnection.keepAlive.touch();
		if(!DeviceConnection.send(new DeviceCommand((byte)70, dataStream.toByteArray()))){
			connection.reportError(EmvSwipeController.Error.DEVICE_BUSY, "");
		}
	}
}
