/*
 * Once connected, sends command 4 with DeviceConnection.getSessionBytes, then clears the shared
 * last-value fields and calls onSessionReset(false). The send's result is not checked, and
 * commandUnavailable is not consulted.
 */
package com.bbpos.emvswipe;

final class SessionResetTask implements Runnable {
	private DeviceConnection connection;

	SessionResetTask(DeviceConnection connection){
		this.connection = connection;
	}

	@Override
	public final void run() {
		if(!connection.isConnected()){ return; }

		connection.send(new DeviceCommand((byte)4, DeviceConnection.getSessionBytes()));
		DeviceConnection.lastValue = "0";
		DeviceConnection.lastStatus = "0";
		DeviceConnection.lastErrorMessage = null;
		DeviceConnection.lastText = "";
		connection.onSessionReset(false);
	}
}
