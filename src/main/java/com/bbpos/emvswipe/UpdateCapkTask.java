/*
 * Sends one CAPK to the reader once the connection is ready: the audio device receives it through
 * its own update call after conversion, while any other link gets it as hex TLV bytes stored in
 * DeviceConnection's shared capkData buffer, after which capkDataOffset is reset to zero and
 * sendCapkData is called.
 */
package com.bbpos.emvswipe;

final class UpdateCapkTask implements Runnable {
	private DeviceConnection connection;
	private final CAPK capk;
	UpdateCapkTask(DeviceConnection connection, CAPK capk) { this.connection = connection; this.capk = capk; }
	public final void run() {
		if (!connection.isReady()) return;
		if (DeviceConnection.useAudioDevice) {
			DeviceConnection.audioDevice.updateCapk(EmvDataConverter.convertCapk(capk));
		} else {
			// encode the CAPK fields as TLV data, each value padded to whole bytes
			String emvValues = "";
			// Every field must be non-null hex: a null throws NullPointerException here, and a
			// non-hex digit makes hexToBytes throw; a nine-digit RID such as A00000003 becomes
			// 0A00000003, which is five bytes.
			String v = capk.location;
			if (v.length() % 2 != 0) { v = "0" + v; }
			emvValues += "DF824A"+LengthEncoder.encodeLength(v.length()/2)+v;
			v = capk.rid;
			if (v.length() % 2 != 0) { v = "0" + v; }
			emvValues += "DF824B"+LengthEncoder.encodeLength(v.length()/2)+v;
			v = capk.index;
			if (v.length() % 2 != 0) { v = "0" + v; }
			emvValues += "9F22"+LengthEncoder.encodeLength(v.length()/2)+v;
			v = capk.exponent;
			if (v.length() % 2 != 0) { v = "0" + v; }
			emvValues += "DF824D"+LengthEncoder.encodeLength(v.length()/2)+v;
			v = capk.size;
			if (v.length() % 2 != 0) { v = "0" + v; }
			emvValues += "DF8250"+LengthEncoder.encodeLength(v.length()/2)+v;
			v = capk.modulus;
			if (v.length() % 2 != 0) { v = "0" + v; }
			emvValues += "DF824E"+LengthEncoder.encodeLength(v.length()/2)+v;
			v = capk.checksum;
			if (v.length() % 2 != 0) { v = "0" + v; }
			DeviceConnection.capkData = HexCodec.hexToBytes(emvValues+"DF824F"+LengthEncoder.encodeLength(v.length()/2)+v);
			DeviceConnection.capkDataOffset = 0;
			connection.sendCapkData();
		}
	}
}
