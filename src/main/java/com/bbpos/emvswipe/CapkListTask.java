package com.bbpos.emvswipe;

/**
 * Requests the CAPK list, as command 40 carrying only the payload prefix on the serial path; the
 * audio device's form of it is getKernelConfiguration.
 */
final class CapkListTask implements Runnable {
	private DeviceConnection connection;
	CapkListTask(DeviceConnection connection) { this.connection = connection; }
	public final void run() {
		// Nothing is sent and no error is reported while neither the audio link nor USB is up.
		if (!connection.isReady()) return;
		if (DeviceConnection.useAudioDevice) {
			DeviceConnection.audioDevice.getKernelConfiguration();
		} else {
			// Arms the reply watchdog, which reports TIMEOUT if no frame comes back within its
			// limit.
			DeviceConnection.sessionTimer.restart();
			if (!DeviceConnection.sendCommand(new DeviceCommand((byte) 40, 
					new byte[]{Config.payloadPrefix}))) {
				connection.notifyError(EmvSwipeController.Error.DEVICE_BUSY, "");
			}
		}
	}
}
