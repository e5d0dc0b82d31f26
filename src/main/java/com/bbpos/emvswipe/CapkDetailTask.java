/*
 * Runs one queued request on the connection: the audio device gets the raw value as it is, while
 * the serial path first checks that the value is hex, wraps it in a TLV and sends it after
 * restarting the session timer, reporting DEVICE_BUSY if the send is refused.
 */
package com.bbpos.emvswipe;

import java.io.ByteArrayOutputStream;

/**
 * Requests a CAPK's detail by sending its location as one TLV item with tag DF824A in command 100.
 */
final class CapkDetailTask implements Runnable {
	private DeviceConnection connection;
	private final String value;
	CapkDetailTask(DeviceConnection connection, String value) { this.connection = connection; this.value = value; }
	public final void run() {
		if (!connection.isReady()) return;
		if (DeviceConnection.useAudioDevice) {
			DeviceConnection.audioDevice.sendCapkLocation(value);
		} else if (!EmvDataConverter.isValidHex(value)) {
			DeviceConnection.listener.onError(EmvSwipeController.Error.INPUT_INVALID, "");
		} else {
			String v = value;
			// An odd digit count gets a leading zero so it splits into whole bytes, e.g. "ABC"
			// becomes "0ABC", two bytes, giving "DF824A" plus the encoded length 2 plus "0ABC".
			if (v.length() % 2 != 0) { v = "0" + v; }
			String emvValues = "DF824A"+LengthEncoder.encodeLength(v.length()/2)+v;
			ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
			outputStream.write(Config.payloadPrefix);
			byte[] dataBytes = HexCodec.hexToBytes(emvValues);
			// Half the hex string's length is the byte count of the whole TLV, so every converted
			// byte is written after the prefix.
			outputStream.write(dataBytes, 0, emvValues.length()/2);
			DeviceConnection.sessionTimer.restart();
			if (!DeviceConnection.sendCommand(new DeviceCommand((byte) 100, outputStream.toByteArray()))) {
				connection.notifyError(EmvSwipeController.Error.DEVICE_BUSY, "");
			}
		}
	}
}
