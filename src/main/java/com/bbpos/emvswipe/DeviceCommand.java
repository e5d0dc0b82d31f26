package com.bbpos.emvswipe;

/**
 * A command or reply of the EMV reader's link. On the line it is the frame: command, sub-command,
 * a 2-byte length, the data and Checksum over everything before it.
 */
final class DeviceCommand {
	final byte command;
	final byte subCommand;
	final byte[] data;

	DeviceCommand(byte command, byte subCommand, byte[] data) {
		this.command = command;
		this.subCommand = subCommand;
		// A null data becomes an empty array, so toFrame and the length bytes never see null.
		this.data = data == null ? new byte[0] : data;
	}

	DeviceCommand(byte command, byte[] data) {
		this(command, (byte) 0, data);
	}

	byte[] toFrame() {
		// Four header bytes plus the checksum: 3 data bytes give an 8-byte frame.
		byte[] frame = new byte[5 + data.length];
		frame[0] = command;
		frame[1] = subCommand;
		// Big-endian, so only lengths up to 65535 fit; 260 is 0x01 then 0x04.
		frame[2] = (byte) (data.length >> 8);
		frame[3] = (byte) data.length;
		System.arraycopy(data, 0, frame, 4, data.length);
		byte[] covered = new byte[4 + data.length];
		System.arraycopy(frame, 0, covered, 0, covered.length);
		frame[frame.length - 1] = Checksum.compute(covered);
		return frame;
	}
}
