/*
 * Sends the next packet chunk over the serial link only, with no audio branch, using the same
 * command 118 layout as FirmwareDataTask but with 0x1b as the header's first byte after the
 * prefix.
 */
package com.bbpos.emvswipe;

import java.io.ByteArrayOutputStream;

final class PacketChunkTask implements Runnable {
	private DeviceConnection connection;
	PacketChunkTask(DeviceConnection connection) { this.connection = connection; }
	public final void run() {
		if (!connection.isReady()) return;
		DeviceConnection.sessionTimer.restart();
        ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
        byte[] chunkBytes = HexCodec.hexToBytes(DeviceConnection.packetChunks[DeviceConnection.packetChunkIndex]);
        // The index advances before the send, so each run takes the following chunk even when the
        // send is refused, and running past the last chunk throws ArrayIndexOutOfBoundsException.
        DeviceConnection.packetChunkIndex = DeviceConnection.packetChunkIndex + 1;
        outputStream.write(Config.payloadPrefix);
        outputStream.write(0x1b);
        outputStream.write(0xff);
        outputStream.write(0);
        outputStream.write(0);
        outputStream.write(chunkBytes.length >> 8 & 0xff);
        outputStream.write(chunkBytes.length & 0xff);
        outputStream.write(chunkBytes, 0, chunkBytes.length);
        if (!DeviceConnection.sendCommand(new DeviceCommand((byte) 118, outputStream.toByteArray()))) {
        	connection.notifyError(EmvSwipeController.Error.DEVICE_BUSY, "");
        }
	}
}
