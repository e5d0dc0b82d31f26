/*
 * Starts an EMV transaction with optional timeouts, identifiers, key options and a start
 * configuration. On the hashtable path it collects the set arguments and any pending transaction
 * data from DeviceConnection into a map for the device object. On the command path the body layout
 * depends on where DeviceConnection.configData falls against three hex thresholds. It sends
 * command -122 without a config and -121 with one. Pending transaction type, amounts and currency
 * are consumed by the start, and on the command path they are restored if the send fails.
 */
package com.bbpos.emvswipe;

import java.io.ByteArrayOutputStream;
import java.util.Hashtable;

import com.bbpos.audio.Device.CardModeType;
import com.bbpos.audio.Device.StartMode;
import com.bbpos.audio.Device.TransactionType;
import com.bbpos.emvswipe.EmvSwipeController.CheckCardMode;
import com.bbpos.emvswipe.EmvSwipeController.EmvOption;
import com.bbpos.emvswipe.EmvSwipeController.Error;

final class StartEmvTransactionOptionsTask implements Runnable {
	private DeviceConnection connection;

	private final EmvOption emvOption;
	private final CheckCardMode checkCardMode;
	private final String terminalTime;
	private final String checkCardTimeout;
	private final String setAmountTimeout;
	private final String selectApplicationTimeout;
	private final String finalConfirmTimeout;
	private final String onlineProcessTimeout;
	private final String pinEntryTimeout;
	private final String orderId;
	private final String randomNumber;
	private final Object enableDisplayText;
	/**
	 * Only six encryption-related keys are read from this map, and only on the hashtable path,
	 * where it must not be null.
	 */
	private final Hashtable options;
	/**
	 * This is the start configuration. When it is null the command path uses -122 instead of -121,
	 * and in the lowest configuration range -122 is used either way.
	 */
	private final byte[] configBytes;
	/**
	 * Five 16-bit values, written high byte first on the two newest ranges. A negative value1
	 * means none of the five are written.
	 */
	private final int value1;
	private final int value2;
	private final int value3;
	private final int value4;
	private final int value5;
	
	final public void run() {
		if (!connection.isConnected()) {
			return;
		}
		if (DeviceConnection.useHashtableProtocol) {
			// Hashtable rejects null values with NullPointerException, so each optional argument
			// is put only when it is set. Note that the order ID goes under the key "orderID".
			Hashtable<String, Object> hashtable = new Hashtable<String, Object>();
			// The converters may return null for an option they do not map; the key is then left
			// out.
			StartMode mode = EmvDataConverter.toStartMode(emvOption);
			if (mode != null) {
				hashtable.put("emvOption", mode);
			}
			CardModeType cardModeType = EmvDataConverter.toCardModeType(checkCardMode);
			if (cardModeType != null) {
				hashtable.put("checkCardMode", cardModeType);
			}
			if (terminalTime != null) {
				hashtable.put("terminalTime", terminalTime);
			}
			if (checkCardTimeout != null) {
				hashtable.put("checkCardTimeout", checkCardTimeout);
			} 
			if (setAmountTimeout != null) {
				hashtable.put("setAmountTimeout", setAmountTimeout);
			}
			if (selectApplicationTimeout != null) {
				hashtable.put("selectApplicationTimeout", selectApplicationTimeout);
			}
			if (finalConfirmTimeout != null) {
				hashtable.put("finalConfirmTimeout", finalConfirmTimeout);
			}
			if (onlineProcessTimeout != null) {
				hashtable.put("onlineProcessTimeout", onlineProcessTimeout);
			}
			if (pinEntryTimeout != null) {
				hashtable.put("pinEntryTimeout", pinEntryTimeout);
			}
			if (orderId != null) {
				hashtable.put("orderID", orderId);
			}
			if (randomNumber != null) {
				hashtable.put("randomNumber", randomNumber);
			}
			if (enableDisplayText != null) {
				hashtable.put("enableDisplayText", enableDisplayText);
			}
			
			// Pending transaction data is moved into the map and then reset to amounts of "0" and
			// an empty currency, so one start consumes it. An unmapped type code reports
			// INPUT_INVALID and returns before anything is cleared or sent.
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
			
			// Only these keys are copied from options; any other entries are ignored.
			if (options.containsKey("encOnlineMessageTags")) {
				hashtable.put("encOnlineMessageTags", options.get("encOnlineMessageTags"));
			}
			if (options.containsKey("encBatchDataTags")) {
				hashtable.put("encBatchDataTags", options.get("encBatchDataTags"));
			}
			if (options.containsKey("encReversalDataTags")) {
				hashtable.put("encReversalDataTags", options.get("encReversalDataTags"));
			}
			if (options.containsKey("encPinKey")) {
				hashtable.put("encPinKey", options.get("encPinKey"));
			}
			if (options.containsKey("encDataKey")) {
				hashtable.put("encDataKey", options.get("encDataKey"));
			}
			if (options.containsKey("encMacKey")) {
				hashtable.put("encMacKey", options.get("encMacKey"));
			}
			
			
			DeviceConnection.device.startEmvTransaction(hashtable);
			return;
		}
		// On the command path the body starts with the prefix byte and one mode byte: 0x00 for
		// START and 0x01 for every other option.
		DeviceConnection.commandQueue.reset();
		ByteArrayOutputStream dataStream = new ByteArrayOutputStream();
		dataStream.write(Config.commandPrefix);
		if (emvOption == EmvOption.START) {
			dataStream.write(0x00);
		} else {
			if (emvOption == EmvOption.START_WITH_FORCE_ONLINE) {
				dataStream.write(0x01);
			} else {
				dataStream.write(0x01);
			}
		}

		boolean isCommandSent = false;
		// the pending transaction data, which the branches below clear once it is in the command
		String[] pending = { DeviceConnection.transactionTypeCode, DeviceConnection.amount, DeviceConnection.cashbackAmount, DeviceConnection.currencyCode };
		// The branches split on compareConfig results against the thresholds 070963, 070B61 and
		// 070B63. Each later branch covers results at or above the previous threshold.
		if (DeviceConnection.compareConfig(DeviceConnection.configData, HexCodec.fromHex("070963")) < 0) {
			// below 07.09.99
			DeviceConnection.storeConfig(configBytes);
			// In the lowest range the body is only prefix and mode; configBytes goes to
			// storeConfig before the send and is not placed in the command.
			isCommandSent = connection.sendCommand(new DeviceCommand((byte) -122, dataStream.toByteArray()));
		} else if ((DeviceConnection.compareConfig(DeviceConnection.configData, HexCodec.fromHex("070963")) >= 0) && (DeviceConnection.compareConfig(DeviceConnection.configData, HexCodec.fromHex("070B61")) < 0)) {
			// 07.09.99 <= version < 07.11.97
			if (configBytes == null) {
				isCommandSent = connection.sendCommand(new DeviceCommand((byte) -122, dataStream.toByteArray()));
			} else {
				// start EMV with config
				dataStream.write(configBytes, 0, configBytes.length);
				// additional bytes for txType
				if (DeviceConnection.transactionTypeCode != null) {
					// Flag byte 0x01 followed by the terminal info marks that transaction data is
					// included. The pending amounts are reset before the send and restored from
					// pending if it fails.
					dataStream.write(0x01);
					byte[] b = connection.getTerminalInfo();
					dataStream.write(b, 0, b.length);
					DeviceConnection.amount = "0";
					DeviceConnection.cashbackAmount = "0";
					DeviceConnection.clearTransactionData(null);
					DeviceConnection.currencyCode = "";
					DeviceConnection.setTransactionActive(false);
				} else {
					// 0x00 fills the flag position when no transaction type is pending.
					dataStream.write(0x00);
				}
				isCommandSent = connection.sendCommand(new DeviceCommand((byte) -121, dataStream.toByteArray()));
			}
		} else if ((DeviceConnection.compareConfig(DeviceConnection.configData, HexCodec.fromHex("070B61")) >= 0) && (DeviceConnection.compareConfig(DeviceConnection.configData, HexCodec.fromHex("070B63")) < 0)) {
			// 07.11.97 <= version < 07.11.99
			if (configBytes == null) {
				DeviceConnection.storeConfig(configBytes);
				isCommandSent = connection.sendCommand(new DeviceCommand((byte) -122, dataStream.toByteArray()));
			} else {
				// start EMV with config
				dataStream.write(configBytes, 0, configBytes.length);
				// additional bytes for txType
				if (DeviceConnection.transactionTypeCode != null) {
					dataStream.write(0x01);
					byte[] b = connection.getTerminalInfo();
					dataStream.write(b, 0, b.length);
					DeviceConnection.amount = "0";
					DeviceConnection.cashbackAmount = "0";
					DeviceConnection.clearTransactionData(null);
					DeviceConnection.currencyCode = "";
					DeviceConnection.setTransactionActive(false);
				} else {
					dataStream.write(0x00);
				}
				// optional 16-bit values, sent only when the first one is set
				if (value1 >= 0) {
					// Each value goes out high byte first; 1000 becomes 0x03, 0xE8, and bits above
					// 0xFFFF are dropped.
					dataStream.write((value1 >> 8) & 0xFF);
					dataStream.write((value1 >> 0) & 0xFF);
					dataStream.write((value2 >> 8) & 0xFF);
					dataStream.write((value2 >> 0) & 0xFF);
					dataStream.write((value3 >> 8) & 0xFF);
					dataStream.write((value3 >> 0) & 0xFF);
					dataStream.write((value4 >> 8) & 0xFF);
					dataStream.write((value4 >> 0) & 0xFF);
					dataStream.write((value5 >> 8) & 0xFF);
					dataStream.write((value5 >> 0) & 0xFF);
				}
				isCommandSent = connection.sendCommand(new DeviceCommand((byte) -121, dataStream.toByteArray()));
			}
		} else {
			// 07.11.99 and above
			if (DeviceConnection.compareConfig(DeviceConnection.configData, HexCodec.fromHex("070B63")) < 0) {
				connection.notifyError(Error.UNKNOWN, "");
				return;
			}
			if (configBytes == null) {
				// Without a config the body is prefix, mode, the optional values, then the order
				// ID and random number fields.
				DeviceConnection.storeConfig(configBytes);
				// optional 16-bit values, sent only when the first one is set
				if (value1 >= 0) {
					dataStream.write((value1 >> 8) & 0xFF);
					dataStream.write((value1 >> 0) & 0xFF);
					dataStream.write((value2 >> 8) & 0xFF);
					dataStream.write((value2 >> 0) & 0xFF);
					dataStream.write((value3 >> 8) & 0xFF);
					dataStream.write((value3 >> 0) & 0xFF);
					dataStream.write((value4 >> 8) & 0xFF);
					dataStream.write((value4 >> 0) & 0xFF);
					dataStream.write((value5 >> 8) & 0xFF);
					dataStream.write((value5 >> 0) & 0xFF);
				}
				// Each field is hex-decoded and written as a one-byte length followed by its
				// bytes, so orderId "A1B2" gives 0x02, 0xA1, 0xB2. A missing field is a single
				// 0x00 length byte.
				if (orderId != null) {
					byte[] orderIdBytes = HexCodec.fromHex(orderId);
					dataStream.write(orderIdBytes.length);
					dataStream.write(orderIdBytes, 0, orderIdBytes.length);
				} else {
					dataStream.write(0x00);
				}
				if (randomNumber != null) {
					byte[] randomNumberBytes = HexCodec.fromHex(randomNumber);
					dataStream.write(randomNumberBytes.length);
					dataStream.write(randomNumberBytes, 0, randomNumberBytes.length);
				} else {
					dataStream.write(0x00);
				}
				isCommandSent = connection.sendCommand(new DeviceCommand((byte) -122, dataStream.toByteArray()));
			} else {
				// start EMV with config
				dataStream.write(configBytes, 0, configBytes.length);
				// additional bytes for txType
				if (DeviceConnection.transactionTypeCode != null) {
					dataStream.write(0x01);
					byte[] b = connection.getTerminalInfo();
					dataStream.write(b, 0, b.length);
					DeviceConnection.amount = "0";
					DeviceConnection.cashbackAmount = "0";
					DeviceConnection.clearTransactionData(null);
					DeviceConnection.currencyCode = "";
					DeviceConnection.setTransactionActive(false);
				} else {
					dataStream.write(0x00);
				}
				
				// fixed zero byte before the optional values
				dataStream.write(0x00);
				// optional 16-bit values, sent only when the first one is set
				if (value1 >= 0) {
					dataStream.write((value1 >> 8) & 0xFF);
					dataStream.write((value1 >> 0) & 0xFF);
					dataStream.write((value2 >> 8) & 0xFF);
					dataStream.write((value2 >> 0) & 0xFF);
					dataStream.write((value3 >> 8) & 0xFF);
					dataStream.write((value3 >> 0) & 0xFF);
					dataStream.write((value4 >> 8) & 0xFF);
					dataStream.write((value4 >> 0) & 0xFF);
					dataStream.write((value5 >> 8) & 0xFF);
					dataStream.write((value5 >> 0) & 0xFF);
				}
				if (orderId != null) {
					byte[] orderIdBytes = HexCodec.fromHex(orderId);
					dataStream.write(orderIdBytes.length);
					dataStream.write(orderIdBytes, 0, orderIdBytes.length);
				} else {
					dataStream.write(0x00);
				}
				if (randomNumber != null) {
					byte[] randomNumberBytes = HexCodec.fromHex(randomNumber);
					dataStream.write(randomNumberBytes.length);
					dataStream.write(randomNumberBytes, 0, randomNumberBytes.length);
				} else {
					dataStream.write(0x00);
				}
				isCommandSent = connection.sendCommand(new DeviceCommand((byte) -121, dataStream.toByteArray()));
			}
		}

		if (!isCommandSent) {
			// nothing was sent, so the transaction data stays pending for the next start
			DeviceConnection.transactionTypeCode = pending[0];
			DeviceConnection.amount = pending[1];
			DeviceConnection.cashbackAmount = pending[2];
			DeviceConnection.currencyCode = pending[3];
			connection.notifyError(Error.DEVICE_BUSY, "");
		}
		return;
	}
	
	/**
	 * The arguments are stored as given; nothing is checked until run.
	 */
	StartEmvTransactionOptionsTask(DeviceConnection connection, EmvOption emvOption, CheckCardMode checkCardMode, String terminalTime, String checkCardTimeout, String setAmountTimeout, String selectApplicationTimeout, String finalConfirmTimeout, String onlineProcessTimeout, String pinEntryTimeout, String orderId, String randomNumber, Object enableDisplayText, Hashtable options, byte[] configBytes, int value1, int value2, int value3, int value4, int value5) {
		this.connection = connection;
		this.emvOption = emvOption;
		this.checkCardMode = checkCardMode;
		this.terminalTime = terminalTime;
		this.checkCardTimeout = checkCardTimeout;
		this.setAmountTimeout = setAmountTimeout;
		this.selectApplicationTimeout = selectApplicationTimeout;
		this.finalConfirmTimeout = finalConfirmTimeout;
		this.onlineProcessTimeout = onlineProcessTimeout;
		this.pinEntryTimeout = pinEntryTimeout;
		this.orderId = orderId;
		this.randomNumber = randomNumber;
		this.enableDisplayText = enableDisplayText;
		this.options = options;
		this.configBytes = configBytes;
		this.value1 = value1;
		this.value2 = value2;
		this.value3 = value3;
		this.value4 = value4;
		this.value5 = value5;
	}
}
