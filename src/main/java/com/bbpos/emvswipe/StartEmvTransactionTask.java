/*
 * Starts an EMV transaction from a start option, a terminal time and a start configuration. The
 * hashtable path maps the option to a StartMode, then adds the terminal time, any pending
 * transaction data and a fixed INSERT card mode. The command path sends -121 with the config and
 * optional terminal info on newer configurations. Otherwise it sends -122 with only prefix and
 * mode, and stores the config.
 */
package com.bbpos.emvswipe;

import java.io.ByteArrayOutputStream;
import java.util.Hashtable;

import com.bbpos.audio.Device.CardModeType;
import com.bbpos.audio.Device.StartMode;
import com.bbpos.audio.Device.TransactionType;
import com.bbpos.emvswipe.EmvSwipeController.EmvOption;
import com.bbpos.emvswipe.EmvSwipeController.Error;

final class StartEmvTransactionTask implements Runnable {
	private DeviceConnection connection;

	private final EmvOption emvOption;
	private final String terminalTime;
	private final byte[] configBytes;
	
	final public void run() {
		if (!connection.isConnected()) {
			return;
		}
		if (DeviceConnection.useHashtableProtocol) {
			Hashtable<String, Object> hashtable = new Hashtable<String, Object>();
			StartMode mode = null;
			// Only START and START_WITH_FORCE_ONLINE map to a mode. Any other option reports
			// INPUT_INVALID, and nothing is sent.
			switch (emvOption) {
			case START:
				mode = StartMode.START;
				hashtable.put("emvOption", mode);
				break;
			case START_WITH_FORCE_ONLINE:
				mode = StartMode.START_WITH_FORCE_ONLINE;
				hashtable.put("emvOption", mode);
				break;
			default:
				connection.notifyError(Error.INPUT_INVALID, "");
				return;
			} 
			// A null terminalTime would make Hashtable.put throw NullPointerException, since this
			// key is added unconditionally.
			hashtable.put("terminalTime", terminalTime);
			
			// Pending transaction data is moved into the map and reset before the device call. An
			// unmapped type code reports INPUT_INVALID and sends nothing.
			if (DeviceConnection.transactionTypeCode != null) {
				TransactionType transactionType = EmvDataConverter.toTransactionType(DeviceConnection.transactionTypeCode);
				if (transactionType == null) {
					connection.notifyError(Error.INPUT_INVALID, "");
					return;
				}
				hashtable.put("transactionType", transactionType);
				hashtable.put("currencyCode", DeviceConnection.currencyCode);
				hashtable.put("amount", DeviceConnection.amount);
				hashtable.put("cashbackAmount", DeviceConnection.cashbackAmount);
				DeviceConnection.amount = "0";
				DeviceConnection.cashbackAmount = "0";
				DeviceConnection.clearTransactionData(null);
				DeviceConnection.currencyCode = "";				
			}
			
			hashtable.put("checkCardMode", CardModeType.INSERT);
			DeviceConnection.device.startEmvTransaction(hashtable);
			return;
		}
		DeviceConnection.commandQueue.reset();
		ByteArrayOutputStream dataStream = new ByteArrayOutputStream();
		dataStream.write(Config.commandPrefix);
		// The mode byte is 0x00 for START and 0x01 for every other option.
		if (emvOption == EmvOption.START) {
			dataStream.write(0x00);
		} else {
			dataStream.write(0x01);
		}

		boolean isCommandSent = false;
		if (DeviceConnection.compareConfig(DeviceConnection.configData, HexCodec.fromHex("070963")) >= 0) {
			// start EMV with config
			dataStream.write(configBytes, 0, configBytes.length);
			// additional bytes for txType
			if (DeviceConnection.transactionTypeCode != null) {
				// 0x01 and the terminal info are written when a transaction type is pending; 0x00
				// is written otherwise.
				dataStream.write(0x01);
				byte[] b = connection.getTerminalInfo();
				dataStream.write(b, 0, b.length);
			} else {
				dataStream.write(0x00);
			}
			isCommandSent = connection.sendCommand(new DeviceCommand((byte) -121, dataStream.toByteArray()));
			if (isCommandSent && DeviceConnection.transactionTypeCode != null) {
				DeviceConnection.amount = "0";
				DeviceConnection.cashbackAmount = "0";
				DeviceConnection.clearTransactionData(null);
				DeviceConnection.currencyCode = "";
				// Transaction data has now been sent in the command, so the pending state is
				// cleared; a start that could not be sent keeps it for the next one.
				DeviceConnection.setTransactionActive(false);
			}
		} else {
			// Older configurations carry no config in the command. storeConfig runs after the
			// send, whatever its outcome.
			isCommandSent = connection.sendCommand(new DeviceCommand((byte) -122, dataStream.toByteArray()));
			DeviceConnection.storeConfig(configBytes);
		}

		if (!isCommandSent) {
			connection.notifyError(Error.DEVICE_BUSY, "");
		}
		return;
	}
	
	StartEmvTransactionTask(DeviceConnection connection, EmvOption emvOption, String terminalTime, byte[] configBytes) {
		this.connection = connection;
		this.emvOption = emvOption;
		this.terminalTime = terminalTime;
		this.configBytes = configBytes;
	}
}
