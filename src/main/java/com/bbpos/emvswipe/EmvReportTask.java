package com.bbpos.emvswipe;

import java.io.ByteArrayOutputStream;

/**
 * Requests the EMV report of an application by sending its hex index under tag DF24 in command
 * 108, once the value passes the hex check; the audio device's form of it is lockApp.
 */
final class EmvReportTask implements Runnable {
	private DeviceConnection connection;
	private final String value;
	EmvReportTask(DeviceConnection connection, String value) { this.connection = connection; this.value = value; }
	public final void run() {
		if (!connection.isReady()) return;
		if (DeviceConnection.useAudioDevice) {
			DeviceConnection.audioDevice.lockApp(value);
		} else if (!EmvDataConverter.isValidHex(value)) {
			DeviceConnection.listener.onError(EmvSwipeController.Error.INPUT_INVALID, "");
		} else {
			String v = value;
			// Pads odd-length hex with a leading zero so the length byte counts whole bytes.
			if (v.length() % 2 != 0) { v = "0" + v; }
			// For value "5": padded to "05", one byte, so DF24, then the encoded length of 1, then
			// 05.
			String emvValues = "DF24"+LengthEncoder.encodeLength(v.length()/2)+v;
			ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
			outputStream.write(Config.payloadPrefix);
			byte[] dataBytes = HexCodec.hexToBytes(emvValues);
			// Half the hex length is all of dataBytes, since the string always has even length
			// here.
			outputStream.write(dataBytes, 0, emvValues.length()/2);
			DeviceConnection.sessionTimer.restart();
			if (!DeviceConnection.sendCommand(new DeviceCommand((byte) 108, outputStream.toByteArray()))) {
				connection.notifyError(EmvSwipeController.Error.DEVICE_BUSY, "");
			}
		}
	}
}
