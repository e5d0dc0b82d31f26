/*
 * Waits 100 ms, ignoring interruption, then calls listener.onDeviceInfoTimeout with a null table.
 */
package com.bbpos.emvswipe;

import java.util.Hashtable;

final class DeviceInfoTimeoutTask implements Runnable {
	private DeviceInfoReader reader;

	DeviceInfoTimeoutTask(DeviceInfoReader reader){
		this.reader = reader;
	}

	@Override
	public final void run() {
		try{ Thread.sleep(100); }catch(InterruptedException e){}
		reader.listener.onDeviceInfoTimeout((Hashtable<String, String>)null);
	}
}
