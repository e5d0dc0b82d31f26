package com.bbpos.emvswipe;

/**
 * Sends command 80 and blocks its thread until the response handler or the timeout notifies
 * RESPONSE_LOCK.
 */
final class HandshakeTask implements Runnable {
	private DeviceConnection connection;

	HandshakeTask(DeviceConnection connection){
		this.connection = connection;
	}

	@Override
	public final void run() {
		DeviceConnection.keepAlive.touch();
		if(!DeviceConnection.send(new DeviceCommand((byte)80, new byte[]{ Config.commandPrefix, 0, (byte)0xfa }))){
			connection.reportError(EmvSwipeController.Error.DEVICE_BUSY, "");
			return;
		}

		// Prepared before waiting so the status it tracks is ready when the reply arrives.
		DeviceConnection.statusMessage.prepare();
		// wait until the response handler signals, or the handshake times out
		synchronized(DeviceConnection.RESPONSE_LOCK){
			// A reply that came before this wait has already set the response.
			while(DeviceConnection.response == null && DeviceConnection.statusMessage.pending){
				try{ DeviceConnection.RESPONSE_LOCK.wait(); }catch(InterruptedException e){ break; }
			}
		}
		// A null response counts as a failed handshake.
		if(DeviceConnection.response == null){
			connection.notifyHandshake(false);
		} else{
			connection.notifyHandshake(true);
		}
	}
}
