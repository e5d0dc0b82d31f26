/*
 * Asks for encrypted data, through the audio device's getEncryptData or as command 8 carrying only
 * the payload prefix, after restarting the session timer; a refused send is reported as
 * DEVICE_BUSY.
 */
package com.bbpos.emvswipe;

final class EncryptDataTask implements Runnable {
	private DeviceConnection connection;
	EncryptDataTask(DeviceConnection connection) { this.connection = connection; }
	public final void run() {
		if (!connection.isReady()) return;
		if (DeviceConnection.useAudioDevice) {
			DeviceConnection.audioDevice.getEncryptData();
		} else {
			DeviceConnection.sessionTimer.restart();
			if (!DeviceConnection.sendCommand(new DeviceCommand(
					(byte) 8, new byte[]{Config.payloadPrefix}))) {
				connection.notifyError(EmvSwipeController.Error.DEVICE_BUSY, "");
			}
		}
	}
}
