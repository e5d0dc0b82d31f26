/*
 * Once connected, sends command 72 whose data is Config.commandPrefix followed by the
 * HexCodec.fromHex bytes of the string. While commands are unavailable the string goes to
 * listener.onPrompt instead.
 */
package com.bbpos.emvswipe;

import java.io.ByteArrayOutputStream;

final class PromptSendTask implements Runnable {
	private DeviceConnection connection;
	private final String data;

	PromptSendTask(DeviceConnection connection, String data){
		this.connection = connection;
		this.data = data;
	}

	@Override
	public final void run() {
		if(!connection.isConnected()){ return; }

		if(DeviceConnection.commandUnavailable){
			DeviceConnection.listener.onPrompt(data);
			return;
		}

		byte[] dataBytes = HexCodec.fromHex(data);

		ByteArrayOutputStream dataStream = new ByteArrayOutputStream();
		dataStream.write(Config.commandPrefix);
		dataStream.write(dataBytes, 0, dataBytes.length);
		DeviceConnection.keepAlive.touch();
		if(!DeviceConnection.send(new DeviceCommand((byte)72, dataStream.toByteArray()))){
			connection.reportError(EmvSwipeController.Error.DEVICE_BUSY, "");
		}
	}
}
