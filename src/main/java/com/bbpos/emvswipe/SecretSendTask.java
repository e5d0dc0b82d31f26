/*
 * Sends command 18 with the HexCodec.fromHex bytes of the secret. While commands are unavailable
 * it passes the secret to listener.onSecret instead.
 */
package com.bbpos.emvswipe;

final class SecretSendTask implements Runnable {
	private DeviceConnection connection;
	private final String secret;

	SecretSendTask(DeviceConnection connection, String secret){
		this.connection = connection;
		this.secret = secret;
	}

	@Override
	public final void run() {
		if(!connection.isConnected()){ return; }

		if(DeviceConnection.commandUnavailable){
			DeviceConnection.listener.onSecret(secret);
			return;
		}

		if(secret != null){
			if(!DeviceConnection.send(new DeviceCommand((byte)18, HexCodec.fromHex(secret)))){
				connection.reportError(EmvSwipeController.Error.DEVICE_BUSY, "");
			}
		} else{
			// A null secret still sends command 18, with null data.
			if(!DeviceConnection.send(new DeviceCommand((byte)18, null))){
				connection.reportError(EmvSwipeController.Error.DEVICE_BUSY, "");
			}
		}
	}
}
