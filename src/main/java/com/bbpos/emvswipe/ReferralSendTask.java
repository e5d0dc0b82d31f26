/*
 * Sends command 28 with one byte chosen from the referral result, and reports DEVICE_BUSY if the
 * send is refused. It reports CMD_NOT_AVAILABLE while commands are unavailable.
 */
package com.bbpos.emvswipe;

final class ReferralSendTask implements Runnable {
	private DeviceConnection connection;
	private final EmvSwipeController.ReferralResult result;

	ReferralSendTask(DeviceConnection connection, EmvSwipeController.ReferralResult result){
		this.connection = connection;
		this.result = result;
	}

	@Override
	public final void run() {
		if(!connection.isConnected()){ return; }
		
		if(DeviceConnection.commandUnavailable){
			connection.reportError(EmvSwipeController.Error.CMD_NOT_AVAILABLE, "");
			return;
		}

		// APPROVED gives 0 and DECLINED gives 1; any other result, including null, keeps the
		// default 0.
		int value = 0;
		if(result == EmvSwipeController.ReferralResult.APPROVED){
			value = 0;
		} else if(result == EmvSwipeController.ReferralResult.DECLINED){
			value = 1;
		}
		if(!DeviceConnection.send(new DeviceCommand((byte)28, new byte[]{ (byte)value }))){
			connection.reportError(EmvSwipeController.Error.DEVICE_BUSY, "");
		}
	}
}
