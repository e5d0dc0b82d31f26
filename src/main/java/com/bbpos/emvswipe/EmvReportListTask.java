package com.bbpos.emvswipe;

/**
 * Requests the EMV report list, as command 106 carrying only the payload prefix on the serial
 * path; the audio device's form of it is getSelectedLanguage.
 */
final class EmvReportListTask implements Runnable {
	private DeviceConnection connection;
	EmvReportListTask(DeviceConnection connection) { this.connection = connection; }
	public final void run() {
		// When not ready, nothing is sent and no error is reported.
		if (!connection.isReady()) return;
		if (DeviceConnection.useAudioDevice) {
			DeviceConnection.audioDevice.getSelectedLanguage();
		} else {
			// Restarted before the send, even when the send fails and DEVICE_BUSY is reported.
			DeviceConnection.sessionTimer.restart();
			if (!DeviceConnection.sendCommand(new DeviceCommand((byte) 106, new byte[]{Config.payloadPrefix}))) {
				connection.notifyError(EmvSwipeController.Error.DEVICE_BUSY, "");
			}
		}
	}
}
