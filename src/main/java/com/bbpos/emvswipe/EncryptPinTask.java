/*
 * Encrypts a PIN for a card number: the audio device gets a table holding the pin and pan, while
 * the serial path pads both, converts them from hex and sends command 64 in the same byte layout
 * as EncryptPinTableTask.
 */
package com.bbpos.emvswipe;

import java.io.ByteArrayOutputStream;
import java.util.Hashtable;

final class EncryptPinTask implements Runnable {
	private DeviceConnection connection;
	private final String pin;
	private final String pan;
	private final int pinLengthPrefix;
	private final int panLengthPrefix;
	EncryptPinTask(DeviceConnection connection, String pin, String pan, int pinLengthPrefix, int panLengthPrefix) {
		this.connection = connection; this.pin = pin; this.pan = pan; this.pinLengthPrefix = pinLengthPrefix; this.panLengthPrefix = panLengthPrefix;
	}
	public final void run() {
		if (!connection.isReady()) return;
		if (DeviceConnection.useAudioDevice) {
			Hashtable ht = new Hashtable();
			// Hashtable rejects null values, so pin and pan must both be non-null on the audio
			// path.
			ht.put("pin", pin);
			ht.put("pan", pan);
			DeviceConnection.audioDevice.encryptPin(ht);
		} else {
			// PAN and PIN are zero-padded to 20 and 12 digits before they are encoded
			String paddedPan = pan;
			String paddedPin = pin;
			while (paddedPan.length() < 20) paddedPan = paddedPan+"0";
			while (paddedPin.length() < 12) paddedPin = paddedPin+"0";
			byte[] panBytes = HexCodec.hexToBytes(paddedPan);
			byte[] pinBytes = HexCodec.hexToBytes(paddedPin);
			DeviceConnection.sessionTimer.restart();
			ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
			outputStream.write(Config.payloadPrefix);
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
