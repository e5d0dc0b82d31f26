/*
 * Sends the current firmware chunk: the audio device writes DeviceConnection.pendingValue, while
 * the serial path converts fwChunks at fwChunkIndex from hex and sends it in command 118 behind a
 * fixed header. The index is left unchanged here, so the caller moves fwChunkIndex between sends.
 */
package com.bbpos.emvswipe;

import java.io.ByteArrayOutputStream;

final class FirmwareDataTask implements Runnable {
	private DeviceConnection connection;
	FirmwareDataTask(DeviceConnection connection) { this.connection = connection; }
	public final void run() {
		if (!connection.isReady()) return;
		if (DeviceConnection.useAudioDevice) {
			DeviceConnection.audioDevice.writeFirmwareData(DeviceConnection.pendingValue);
		} else {
			DeviceConnection.sessionTimer.restart();
            ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
            byte[] chunkBytes = HexCodec.hexToBytes(DeviceConnection.fwChunks[DeviceConnection.fwChunkIndex]);
            outputStream.write(Config.payloadPrefix);
            outputStream.write(0x21);
            outputStream.write(255);
            outputStream.write(0);
            outputStream.write(0);
            // Chunk length goes out as two big-endian bytes, e.g. 300 bytes gives 0x01 then 0x2C;
            // lengths above 65535 lose their high bits.
            outputStream.write(chunkBytes.length >> 8 & 0xff);
            outputStream.write(chunkBytes.length & 0xff);
            outputStream.write(chunkBytes, 0, chunkBytes.length);
            if (!DeviceConnection.sendCommand(new DeviceCommand((byte) 118, outputStream.toByteArray()))) {
            	connection.notifyError(EmvSwipeController.Error.DEVICE_BUSY, "");
            }
		}
	}
}
