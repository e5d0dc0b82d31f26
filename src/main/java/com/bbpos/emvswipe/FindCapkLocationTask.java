/*
 * Builds a two-item TLV from the values table, the index under 9F22 followed by the rid under
 * DF824B, each left-padded to an even digit count and sent after the payload prefix. The audio
 * path passes the table through unchecked, while the serial path reports INPUT_INVALID when either
 * entry is missing.
 */
package com.bbpos.emvswipe;

import java.io.ByteArrayOutputStream;
import java.util.Hashtable;

/**
 * Finds the location of a CAPK identified by its "rid" and "index" entries, sent as command 102;
 * the audio device's form of it is removeCapk.
 */
final class FindCapkLocationTask implements Runnable {
	private DeviceConnection connection;
	private final Hashtable values;
	FindCapkLocationTask(DeviceConnection connection, Hashtable values) { this.connection = connection; this.values = values; }
	public final void run() {
		if (!connection.isReady()) return;
		if (DeviceConnection.useAudioDevice) {
			DeviceConnection.audioDevice.removeCapk(values);
		} else {
			// Entries are cast to String, so a present entry of another type throws
			// ClassCastException instead of reaching the null check.
			String rid = (String)values.get("rid");
			String index = (String)values.get("index");
			if (rid != null && index != null) {
				// An odd-length index gets a leading zero, e.g. "5" becomes "05", one byte, giving
				// "9F22" plus the encoded length 1 plus "05"; the rid is padded the same way.
				String paddedIndex = index.length()%2 != 0 ? ("0"+index) : index;
				String emvValues = "9F22"+LengthEncoder.encodeLength(paddedIndex.length()/2)+paddedIndex;
				String paddedRid = rid.length()%2 != 0 ? ("0"+rid) : rid;
				emvValues += "DF824B"+LengthEncoder.encodeLength(paddedRid.length()/2)+paddedRid;
				ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
				outputStream.write(Config.payloadPrefix);
				byte[] dataBytes = HexCodec.hexToBytes(emvValues);
				outputStream.write(dataBytes, 0, emvValues.length()/2);
				DeviceConnection.sessionTimer.restart();
				if (!DeviceConnection.sendCommand(new DeviceCommand((byte) 102, outputStream.toByteArray()))) {
					connection.notifyError(EmvSwipeController.Error.DEVICE_BUSY, "");
				}
			} else {
				connection.notifyError(EmvSwipeController.Error.INPUT_INVALID, "");
			}
		}
	}
}
