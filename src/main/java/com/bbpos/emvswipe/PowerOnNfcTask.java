package com.bbpos.emvswipe;

/**
 * Powers NFC on, as command 96 carrying only the payload prefix on the serial path; the audio
 * device's form of it is getEncryptedDataHex.
 */
final class PowerOnNfcTask implements Runnable {
	private DeviceConnection connection;
	PowerOnNfcTask(DeviceConnection connection) { this.connection = connection; }
	public final void run() {
		// When not ready there is no send and no error.
		if (!connection.isReady()) return;
		if (DeviceConnection.useAudioDevice) {
			DeviceConnection.audioDevice.getEncryptedDataHex();
		} else {
			// Only the serial path restarts the session timer; the payload is the prefix byte
			// alone.
			DeviceConnection.sessionTimer.restart();
			if (!DeviceConnection.sendCommand(new DeviceCommand(
					(byte) 96, new byte[]{Config.payloadPrefix}))) {
				connection.notifyError(EmvSwipeController.Error.DEVICE_BUSY, "");
			}
		}
	}
}
