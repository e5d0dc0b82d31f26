package com.bbpos.emvswipe;

import java.io.ByteArrayOutputStream;

/**
 * Sends one command with the command prefix and the given data; the requests that no other
 * runnable carries go through it.
 */
final class QueryTask implements Runnable {
	private DeviceConnection connection;
	private final int command;
	private final byte[] data;

	QueryTask(DeviceConnection connection, int command, byte[] data){
		this.connection = connection;
		this.command = command;
		this.data = data;
	}

	@Override
	public final void run() {
		// Tests isConnected rather than isReady, unlike the other tasks.
		if(!connection.isConnected()){ return; }

		ByteArrayOutputStream dataStream = new ByteArrayOutputStream();
		// Starts with the command prefix, not the payload prefix the other tasks use; a null data
		// throws NullPointerException at data.length.
		dataStream.write(Config.commandPrefix);
		dataStream.write(data, 0, data.length);
		DeviceConnection.keepAlive.touch();
		if(!DeviceConnection.send(new DeviceCommand((byte)command, dataStream.toByteArray()))){
			connection.reportError(EmvSwipeController.Error.DEVICE_BUSY, "");
		}
	}
}
