/*
 * Sends a hex TLV string while connected, either to the device object or as command 118. The
 * command body is the prefix byte, four fixed header bytes, a two-byte length and the decoded TLV.
 * pendingCommandBytes is cleared only after the command goes out.
 */
package com.bbpos.emvswipe;

import java.io.ByteArrayOutputStream;

import com.bbpos.emvswipe.EmvSwipeController.Error;

final class SendTlvTask implements Runnable {
	private DeviceConnection connection;

	private final String tlv;
	
	public void run() {
		if (!connection.isConnected()) {
			return;
		}
		if (DeviceConnection.useHashtableProtocol) {
			DeviceConnection.device.sendTlv(tlv);
			return;
		}
		DeviceConnection.commandQueue.reset();
		ByteArrayOutputStream stream = new ByteArrayOutputStream();
		byte[] tlvBytes = HexCodec.fromHex(tlv);
		stream.write(Config.commandPrefix);
		stream.write(0x1B);
		stream.write(0xFF);
		stream.write(0x0);
		stream.write(0x0);
		// The length is written high byte first; 260 TLV bytes give 0x01, 0x04. A TLV longer than
		// 0xFFFF bytes keeps only the low 16 bits of its length.
		stream.write((tlvBytes.length >> 8) & 0xFF);// Size High
		stream.write(tlvBytes.length & 0xFF);		// Size Low
		stream.write(tlvBytes, 0, tlvBytes.length);	// TLV
		boolean isCommandSent = connection.sendCommand(new DeviceCommand((byte) 118, stream.toByteArray()));
		if (!isCommandSent) {
			connection.notifyError(Error.DEVICE_BUSY, "");
			return;
		}
		// A failed send has already returned above, so pendingCommandBytes is left as it was.
		DeviceConnection.pendingCommandBytes = null;
		return;
	}
	
	SendTlvTask(DeviceConnection connection, String tlv) {
		this.connection = connection;
		this.tlv = tlv;
	}
}
