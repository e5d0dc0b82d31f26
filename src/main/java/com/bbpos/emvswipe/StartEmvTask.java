/*
 * Starts an EMV transaction for START or START_WITH_FORCE_ONLINE, and any other option reports
 * INPUT_INVALID with nothing sent. The audio path builds a table for startEmv, adding any pending
 * transaction details held in static DeviceConnection fields and then resetting them. The serial
 * path sends command -122 with the prefix and one option byte.
 */
package com.bbpos.emvswipe;

import com.bbpos.audio.Device;
import java.util.Hashtable;

final class StartEmvTask implements Runnable {
	private DeviceConnection connection;
	private final EmvSwipeController.EmvOption option;
	StartEmvTask(DeviceConnection connection, EmvSwipeController.EmvOption option) { this.connection = connection; this.option = option; }
	public final void run() {
		if (!connection.isReady()) return;
		if (DeviceConnection.useAudioDevice) {
			Hashtable ht = new Hashtable();
			switch (option) {
			case START:
				ht.put("emvOption", Device.StartMode.START); break;
			case START_WITH_FORCE_ONLINE:
				ht.put("emvOption", Device.StartMode.START_WITH_FORCE_ONLINE); break;
			default:
				// On the audio path too an invalid option reports an error, and nothing is sent.
				connection.notifyError(EmvSwipeController.Error.INPUT_INVALID, "");
				return;
			}
			// When the code does not convert to a transaction type, the method returns before the
			// reset, so the stored amount, cashback and currency stay as they were.
			if (DeviceConnection.transactionTypeCode != null) {
				Device.TransactionType transactionType;
				if ((transactionType = EmvDataConverter.toTransactionType(DeviceConnection.transactionTypeCode)) == null) {
					connection.notifyError(EmvSwipeController.Error.INPUT_INVALID, "");
					return;
				}
				ht.put("transactionType", transactionType);
				ht.put("currencyCode", DeviceConnection.currencyCode);
				ht.put("amount", DeviceConnection.amount);
				ht.put("cashbackAmount", DeviceConnection.cashbackAmount);
				// Reset after copying into the table: amounts become "0" and currency "", so they
				// stay non-null for Hashtable.put while the table keeps the values just read.
				DeviceConnection.amount = "0";
				DeviceConnection.cashbackAmount = "0";
				DeviceConnection.pendingTransaction = null;
				DeviceConnection.currencyCode = "";
			}
			ht.put("checkCardMode", Device.CardModeType.INSERT); 
		    DeviceConnection.audioDevice.startEmv(ht);
		} else {
			DeviceConnection.sessionTimer.restart();
			boolean sent;
			if (option == EmvSwipeController.EmvOption.START) {
				// The second payload byte selects the option, 0x00 for START and 0x01 for
				// START_WITH_FORCE_ONLINE.
				sent = DeviceConnection.sendCommand(new DeviceCommand((byte) -122, 
						new byte[]{Config.payloadPrefix, 0x00}));
			} else if (option == EmvSwipeController.EmvOption.START_WITH_FORCE_ONLINE) {
				sent = DeviceConnection.sendCommand(new DeviceCommand((byte) -122, 
						new byte[]{Config.payloadPrefix, 0x01}));
			} else {
				connection.notifyError(EmvSwipeController.Error.INPUT_INVALID, "");
				return;
			}
			if (!sent) connection.notifyError(EmvSwipeController.Error.DEVICE_BUSY, "");
		}
	}
}
