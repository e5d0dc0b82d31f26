package com.bbpos.emvswipe;

/**
 * Requests the selected language, as command 106 carrying only the payload prefix on the serial
 * path.
 */
final class SelectedLanguageTask implements Runnable {
	private DeviceConnection connection;
	SelectedLanguageTask(DeviceConnection connection) { this.connection = connection; }
	public final void run() {
		if (!connection.isReady()) return;
		if (DeviceConnection.useAudioDevice) {
			DeviceConnection.audioDevice.getSelectedLanguage();
		} else {
			DeviceConnection.sessionTimer.restart();
			if (!DeviceConnection.sendCommand(new DeviceCommand((byte) 106, new byte[]{Config.payloadPrefix}))) {
				connection.notifyError(EmvSwipeController.Error.DEVICE_BUSY, "");
			}
		}
	}
}
