/*
 * Runs Config.load on whichever thread runs the task; the connection argument is ignored.
 */
package com.bbpos.emvswipe;

final class ConfigInitTask implements Runnable {
	ConfigInitTask(DeviceConnection connection){}

	@Override
	public final void run() {
		Config.load();
	}
}
