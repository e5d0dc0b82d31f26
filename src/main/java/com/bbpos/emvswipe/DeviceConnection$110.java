package com.bbpos.emvswipe;

/**
 * Uploads a CAPK. On the serial path it builds one TLV byte string and hands it to sendCapkData in
 * pieces.
 */
final class DeviceConnection$110 implements Runnable {
	private DeviceConnection connection;
	private final CAPK capk;
	DeviceConnection$110(DeviceConnection d, CAPK c) { connection = d; capk = c; }
	public final void run() {
		if (!connection.isReady()) return;
		if (DeviceConnection.useAudioDevice) {
			DeviceConnection.audioDevice.updateCapk(EmvDataConverter.convertCapk(capk));
		} else {
			// encode the CAPK fields as TLV data, each value padded to whole bytes
			StringBuilder builder = new StringBuilder(); 
			builder.append("");
			String emvValues = builder.toString(); 
			builder = new StringBuilder(); 
			// Every CAPK field is read without a null check, so a null field throws here.
			String v = capk.location;
			if (v.length() % 2 != 0) { builder = new StringBuilder(); builder.append("0"); builder.append(v); v = builder.toString(); }
			emvValues += "DF824A"+LengthEncoder.encodeLength(v.length()/2)+v;
			builder = new StringBuilder(); 
			builder.append(emvValues);
			v = capk.rid;
			if (v.length() % 2 != 0) { v = "0" + v; }
			emvValues = builder.append("DF824B"+LengthEncoder.encodeLength(v.length()/2)+v).toString();
			builder = new StringBuilder(); 
			builder.append(emvValues);
			v = capk.index;
			if (v.length() % 2 != 0) { v = "0" + v; }
			emvValues = builder.append("9F22"+LengthEncoder.encodeLength(v.length()/2)+v).toString();
			builder = new StringBuilder(); 
			builder.append(emvValues);
			v = capk.exponent;
			if (v.length() % 2 != 0) { v = "0" + v; }
			emvValues = builder.append("DF824D"+LengthEncoder.encodeLength(v.length()/2)+v).toString();
			builder = new StringBuilder(); 
			builder.append(emvValues);
			v = capk.size;
			if (v.length() % 2 != 0) { v = "0" + v; }
			emvValues = builder.append("DF8250"+LengthEncoder.encodeLength(v.length()/2)+v).toString();
			builder = new StringBuilder(); 
			builder.append(emvValues);
			v = capk.modulus;
			if (v.length() % 2 != 0) { v = "0" + v; }
			emvValues = builder.append("DF824E"+LengthEncoder.encodeLength(v.length()/2)+v).toString();
			builder = new StringBuilder(); 
			builder.append(emvValues);
			v = capk.checksum;
			if (v.length() % 2 != 0) { v = "0" + v; }
			// The checksum field is the last item; the full string is decoded to bytes only once,
			// here.
			DeviceConnection.capkData = HexCodec.hexToBytes(builder.append("DF824F"+LengthEncoder.encodeLength(v.length()/2)+v).toString());
			// Resets the offset so the upload starts from the first byte of the new data.
			DeviceConnection.capkDataOffset = 0;
			connection.sendCapkData();
		}
	}
}
