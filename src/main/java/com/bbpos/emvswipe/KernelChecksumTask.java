package com.bbpos.emvswipe;

/**
 * Requests the kernel checksum, as command 38 carrying only the payload prefix on the serial path.
 */
final class KernelChecksumTask implements Runnable {
	private DeviceConnection connection;
	KernelChecksumTask(DeviceConnection connection) { this.connection = connection; }
	public final void run() {
		if (!connection.isReady()) return;
		if (DeviceConnection.useAudioDevice) {
			DeviceConnection.audioDevice.getKernelChecksum();
		} else {
			DeviceConnection.sessionTimer.restart();
			if (!DeviceConnection.sendCommand(new DeviceCommand(
					(byte) 38, 
					new byte[]{Config.payloadPrefix}))) {
				connection.notifyError(EmvSwipeController.Error.DEVICE_BUSY, "");
			}
		}
	}
}
