/*
 * Once connected, sends command 58 whose data is the index as two big-endian bytes followed by the
 * HexCodec.fromHex bytes of the payload, with no Config.commandPrefix. It reports
 * CMD_NOT_AVAILABLE or DEVICE_BUSY on failure.
 */
package com.bbpos.emvswipe;

import java.io.ByteArrayOutputStream;

final class IndexedPayloadSendTask implements Runnable {
	private DeviceConnection connection;
	private final int index;
	private final String payload;

	IndexedPayloadSendTask(DeviceConnection connection, int index, String payload){
		this.connection = connection;
		this.index = index;
		this.payload = payload;
	}

	@Override
	public final void run() {
		if(!connection.isConnected()){ return; }

		if(DeviceConnection.commandUnavailable){
			connection.reportError(EmvSwipeController.Error.CMD_NOT_AVAILABLE, "");
			return;
		}

		DeviceConnection.keepAlive.touch();
		ByteArrayOutputStream dataStream = new ByteArrayOutputStream();
		// ByteArrayOutputStream.write keeps only the low 8 bits, so index 300 gives 0x01 then
		// 0x2C, and bits above 16 are lost.
		dataStream.write(index >> 8);
		dataStream.write(index);
		byte[] payloadBytes = HexCodec.fromHex(payload);
		dataStream.write(payloadBytes, 0, payloadBytes.length);
		byte[] data = dataStream.toByteArray();
		if(!DeviceConnection.send(new DeviceCommand((byte)58, data))){
			connection.reportError(EmvSwipeController.Error.DEVICE_BUSY, "");
		}
	}
}
