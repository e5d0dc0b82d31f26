package com.bbpos.emvswipe;

/**
 * Requests the kernel configuration, as command 40 carrying only the payload prefix on the serial
 * path.
 */
final class KernelConfigurationTask implements Runnable {
	private DeviceConnection connection;
	KernelConfigurationTask(DeviceConnection connection) { this.connection = connection; }
	public final void run() {
		if (!connection.isReady()) return;
		if (DeviceConnection.useAudioDevice) {
			DeviceConnection.audioDevice.getKernelConfiguration();
		} else {
			DeviceConnection.sessionTimer.restart();
			if (!DeviceConnection.sendCommand(new DeviceCommand((byte) 40, 
					new byte[]{Config.payloadPrefix}))) {
				connection.notifyError(EmvSwipeController.Error.DEVICE_BUSY, "");
			}
		}
	}
}
