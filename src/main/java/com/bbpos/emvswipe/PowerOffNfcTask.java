package com.bbpos.emvswipe;

/**
 * Powers NFC off, as command 38 carrying only the payload prefix on the serial path; the audio
 * device's form of it is getKernelChecksum.
 */
final class PowerOffNfcTask implements Runnable {
	private DeviceConnection connection;
	PowerOffNfcTask(DeviceConnection connection) { this.connection = connection; }
	public final void run() {
		if (!connection.isReady()) return;
		if (DeviceConnection.useAudioDevice) {
			DeviceConnection.audioDevice.getKernelChecksum();
		} else {
			// Only the serial path restarts the session timer.
			DeviceConnection.sessionTimer.restart();
			if (!DeviceConnection.sendCommand(new DeviceCommand(
					(byte) 38, 
					new byte[]{Config.payloadPrefix}))) {
				// A failed send reports DEVICE_BUSY with an empty message and is not retried.
				connection.notifyError(EmvSwipeController.Error.DEVICE_BUSY, "");
			}
		}
	}
}
