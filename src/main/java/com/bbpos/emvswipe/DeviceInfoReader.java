package com.bbpos.emvswipe;

import java.util.Hashtable;

/**
 * Reads the handshake reply: the parse task checks it and hands its values to the listener; the
 * timeout task tells the listener that none came.
 */
final class DeviceInfoReader {
	interface Listener {
		void onDeviceInfo(Hashtable<String, String> values);

		void onDeviceInfoTimeout(Hashtable<String, String> values);

		void onError(EmvSwipeController.Error error, String message);
	}

	final Listener listener;

	DeviceInfoReader(Listener listener) {
		this.listener = listener;
	}

	/** The reply as the parse task reads it: command, sub-command and the reply's data. */
	void parse(DeviceCommand reply) {
		// Puts the command and sub-command in front of the data, so a 5-byte reply becomes a
		// 7-byte packet.
		byte[] packet = new byte[2 + reply.data.length];
		packet[0] = reply.command;
		packet[1] = reply.subCommand;
		System.arraycopy(reply.data, 0, packet, 2, reply.data.length);
		// Runs the parse on the caller's thread, while timeout() runs its task on a new thread.
		new DeviceInfoParseTask(this, packet).run();
	}

	void timeout() {
		new Thread(new DeviceInfoTimeoutTask(this)).start();
	}
}
