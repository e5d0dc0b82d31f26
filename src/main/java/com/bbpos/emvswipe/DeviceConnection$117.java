package com.bbpos.emvswipe;

import java.io.ByteArrayOutputStream;
import java.util.Hashtable;

/**
 * Encrypts a PIN with its PAN, using the same frame as command 64.
 */
final class DeviceConnection$117 implements Runnable {
	private DeviceConnection connection;
	private final String pin;
	private final String pan;
	private final int pinLengthPrefix;
	private final int panLengthPrefix;
	DeviceConnection$117(DeviceConnection d, String p, String q, int iP, int iPP) {
		connection = d; pin = p; pan = q; pinLengthPrefix = iP; panLengthPrefix = iPP;
	}
	public final void run() {
		if (!connection.isReady()) return;
		if (DeviceConnection.useAudioDevice) {
			Hashtable ht;
			(ht = new Hashtable()).put("pin", pin);
			ht.put("pan", pan);
			DeviceConnection.audioDevice.encryptPin(ht);
		} else {
			// PAN and PIN are zero-padded to 20 and 12 digits before they are encoded
			String v = pan;
			String w = pin;
			while (v.length() < 20) v = v+"0";
			while (w.length() < 12) w = w+"0";
			byte[] panBytes = HexCodec.hexToBytes(v);
			byte[] pinBytes = HexCodec.hexToBytes(w);
			DeviceConnection.sessionTimer.restart();
			ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
			outputStream.write(Config.payloadPrefix);
			// The frame is the prefix, pinLengthPrefix, PAN bytes, panLengthPrefix, then PIN
			// bytes; each prefix comes before the other field.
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
