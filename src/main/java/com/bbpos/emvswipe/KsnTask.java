package com.bbpos.emvswipe;

/**
 * Requests the KSN, as command 126 carrying only the payload prefix on the serial path; the audio
 * device's form of it is getTerminalId.
 */
final class KsnTask implements Runnable {
	private DeviceConnection connection;
	KsnTask(DeviceConnection connection) { this.connection = connection; }
	public final void run() {
		if (!connection.isReady()) return;
		if (DeviceConnection.useAudioDevice) {
			DeviceConnection.audioDevice.getTerminalId();
		} else {
			// Restarts the session timer before the send, as the other serial tasks here do.
			DeviceConnection.sessionTimer.restart();
			if (!DeviceConnection.sendCommand(new DeviceCommand((byte) 126, new byte[]{Config.payloadPrefix}))) {
				// A failed send is reported once as DEVICE_BUSY and is not retried.
				connection.notifyError(EmvSwipeController.Error.DEVICE_BUSY, "");
			}
		}
	}
}
