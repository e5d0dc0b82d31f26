package com.bbpos.emvswipe;

/**
 * Requests encrypted data as hex, as command 96 carrying only the payload prefix on the serial
 * path.
 */
final class EncryptedDataHexTask implements Runnable {
	private DeviceConnection connection;
	EncryptedDataHexTask(DeviceConnection connection) { this.connection = connection; }
	public final void run() {
		if (!connection.isReady()) return;
		if (DeviceConnection.useAudioDevice) {
			DeviceConnection.audioDevice.getEncryptedDataHex();
		} else {
			DeviceConnection.sessionTimer.restart();
			if (!DeviceConnection.sendCommand(new DeviceCommand(
					(byte) 96, new byte[]{Config.payloadPrefix}))) {
				connection.notifyError(EmvSwipeController.Error.DEVICE_BUSY, "");
			}
		}
	}
}
