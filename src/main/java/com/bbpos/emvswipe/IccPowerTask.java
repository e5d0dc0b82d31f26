package com.bbpos.emvswipe;

/**
 * Runs one queued request to power the ICC on or off as command 36, or through the audio device,
 * whose form of it is setLogEnabled, when that is in use.
 */
final class IccPowerTask implements Runnable {
	private DeviceConnection connection;
	private final boolean enable;
	IccPowerTask(DeviceConnection connection, boolean enable) { this.connection = connection; this.enable = enable; }
	public final void run() {
		// Does nothing when the connection is not ready, so no error is reported for a dropped
		// request.
		if (!connection.isReady()) return;
		// The audio path gets only the flag, so no command 36 is built there and no busy error is
		// reported.
		if (DeviceConnection.useAudioDevice) {
			DeviceConnection.audioDevice.setLogEnabled(enable); 
		} else if (enable) {
			// the payload byte is 0 when enabled and 1 otherwise
			if (!DeviceConnection.sendCommand(new DeviceCommand(
					(byte) 36, new byte[1]))) {
				// Either serial branch reports DEVICE_BUSY with an empty message when the send
				// fails.
				connection.notifyError(EmvSwipeController.Error.DEVICE_BUSY, "");
			}
		} else if (!DeviceConnection.sendCommand(new DeviceCommand(
				(byte) 36, new byte[]{1}))) {
			connection.notifyError(EmvSwipeController.Error.DEVICE_BUSY, "");
		}
	}
}
