/*
 * Requests PIN encryption from values the caller has already prepared: the audio device receives
 * the values table unchanged, while the serial path ignores that table and builds command 64 from
 * the hex pan and pin strings and the two caller-given prefix bytes.
 */
package com.bbpos.emvswipe;

import java.io.ByteArrayOutputStream;
import java.util.Hashtable;

final class EncryptPinTableTask implements Runnable {
	private DeviceConnection connection;
	private final Hashtable values;
	private final String pan;
	private final String pin;
	private final int pinLengthPrefix;
	private final int panLengthPrefix;

	EncryptPinTableTask(DeviceConnection connection, Hashtable values, String pan, String pin, int pinLengthPrefix, int panLengthPrefix) {
		this.connection = connection; this.values = values; this.pan = pan; this.pin = pin; this.pinLengthPrefix = pinLengthPrefix; this.panLengthPrefix = panLengthPrefix;
	}
	public final void run() {
		if (!connection.isReady()) return;
		if (DeviceConnection.useAudioDevice) {
			DeviceConnection.audioDevice.encryptPin(values);
		} else {
			// Pan and pin are converted without any padding here, unlike EncryptPinTask, so their
			// lengths are whatever the caller passed.
			byte[] panBytes = HexCodec.hexToBytes(pan);
			byte[] pinBytes = HexCodec.hexToBytes(pin);
			DeviceConnection.sessionTimer.restart();
			ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
			outputStream.write(Config.payloadPrefix);
			// Byte order is payload prefix, pinLengthPrefix, pan bytes, panLengthPrefix, pin
			// bytes; each prefix int keeps only its low 8 bits.
			outputStream.write(pinLengthPrefix);
			outputStream.write(panBytes, 0, panBytes.length);
			outputStream.write(panLengthPrefix);
			outputStream.write(pinBytes, 0, pinBytes.length);
			if (!DeviceConnection.sendCommand(new DeviceCommand(
					(byte) 64, 
					outputStream.toByteArray()))) {
				connection.notifyError(EmvSwipeController.Error.DEVICE_BUSY, "");
			}
		}
	}
}
