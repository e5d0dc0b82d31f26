/*
 * Starts a card check with default settings: the audio device is asked for SWIPE_OR_INSERT mode,
 * while the serial path sends command 122 with only the payload prefix, without the fields
 * CheckCardOptionsTask adds.
 */
package com.bbpos.emvswipe;

import com.bbpos.audio.Device;
import java.util.Hashtable;

final class CheckCardTask implements Runnable {
	private DeviceConnection connection;
	CheckCardTask(DeviceConnection connection) { this.connection = connection; }
	public final void run() {
		if (!connection.isReady()) return;
		if (DeviceConnection.useAudioDevice) {
			Hashtable ht = new Hashtable();
		    ht.put("checkCardMode", Device.CardModeType.SWIPE_OR_INSERT); 
		    DeviceConnection.audioDevice.checkCard(ht);
		} else {
			DeviceConnection.sessionTimer.restart();
			if (!DeviceConnection.sendCommand(new DeviceCommand(
					(byte) 122, 
					new byte[]{Config.payloadPrefix}))) {
				connection.notifyError(EmvSwipeController.Error.DEVICE_BUSY, "");
			}
		}
	}
}
