/*
 * Once connected, sends command 54 whose data is Config.commandPrefix followed by the
 * HexCodec.fromHex bytes of the payload. It reports CMD_NOT_AVAILABLE while commands are
 * unavailable and DEVICE_BUSY when the send is refused.
 */
package com.bbpos.emvswipe;

import java.io.ByteArrayOutputStream;

final class PayloadSendTask implements Runnable {
	private DeviceConnection connection;
	private final String payload;

	PayloadSendTask(DeviceConnection connection, String payload){
		this.connection = connection;
		this.payload = payload;
	}

	@Override
	public final void run() {
		if(!connection.isConnected()){ return; }
		
		if(DeviceConnection.commandUnavailable){
			connection.reportError(EmvSwipeController.Error.CMD_NOT_AVAILABLE, "");
			return;
		}

		// keepAlive is touched before the data is built, unlike in PromptSendTask.
		DeviceConnection.keepAlive.touch();
		ByteArrayOutputStream dataStream = new ByteArrayOutputStream();
		dataStream.write(Config.commandPrefix);
		byte[] payloadBytes = HexCodec.fromHex(payload);
		dataStream.write(payloadBytes, 0, payloadBytes.length);
		byte[] data = dataStream.toByteArray();
		if(!DeviceConnection.send(new DeviceCommand((byte)54, data))){
			connection.reportError(EmvSwipeController.Error.DEVICE_BUSY, "");
		}
	}
}
