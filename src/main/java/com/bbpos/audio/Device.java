/*
 * Declares the abstract reader type of the audio link, which holds the Android Context it was
 * built with and leaves reportWarning to subclasses. It also declares the enums and the
 * DeviceListener callback set that callers of the hashtable protocol work with. Every request
 * method of that protocol is concrete but throws an UnsupportedOperationException from
 * hashtableProtocol, so a subclass inherits a loud failure for any request it does not override.
 * The context is the only state kept, and nothing here calls the listener.
 */
package com.bbpos.audio;

import android.content.Context;

import java.util.Hashtable;
import java.util.List;

/**
 * A reader on the audio link, as the senders and the hashtable protocol see it. getContext and
 * reportWarning serve the audio-jack path. The hashtable protocol's requests are declared here
 * for its callers, but no class of this library speaks that protocol, so each refuses.
 */
public abstract class Device {
	/**
	 * Input modes as a listener receives them through onInputMode.
	 */
	public enum CardModeType {
		SWIPE,
		INSERT,
		TAP,
		SWIPE_OR_INSERT
	}

	public enum StartMode {
		START,
		START_WITH_FORCE_ONLINE
	}

	public enum TransactionType {
		GOODS,
		SERVICES,
		CASHBACK,
		INQUIRY,
		TRANSFER,
		PAYMENT,
		REFUND
	}

	/**
	 * Delivered to listeners through both onSettingResult, with a message, and onSettingTerminal,
	 * without one.
	 */
	public enum TerminalSettingResult {
		SUCCESS,
		TAG_NOT_FOUND,
		LENGTH_INCORRECT,
		TLV_INCORRECT,
		TAG_INCORRECT
	}

	/**
	 * The outcome that onTransactionResult hands to a listener.
	 */
	public enum TransactionOutcome {
		APPROVED,
		TERMINATED,
		DECLINED,
		CANCEL,
		CAPK_FAIL,
		NOT_ICC,
		CARD_BLOCKED,
		DEVICE_ERROR,
		CARD_NOT_SUPPORTED,
		MISSING_MANDATORY_DATA,
		NO_EMV_APPS,
		INVALID_ICC_DATA,
		CONDITION_NOT_SATISFIED,
		APPLICATION_BLOCKED,
		ICC_CARD_REMOVED,
		NOT_ACCEPTED
	}

	/**
	 * The kind of warning passed to reportWarning; it has a single constant.
	 */
	public enum Warning {
		VOLUME_WARNING_NOT_ACCEPTED
	}

	/**
	 * Receives the events of a device on the hashtable protocol.
	 */
	public interface DeviceListener {
		void onAbort();
		void onAlert(AlertType type);
		/**
		 * Payload tables on this interface are string-keyed Hashtables; onKeyTableInt is the only
		 * callback whose table has Integer keys.
		 */
		void onApduResponse(boolean isSuccess, Hashtable<String, String> data);
		void onAtrData(boolean activate, Hashtable<String, String> data);
		void onAuxFlag(boolean autoSleep);
		void onBatteryLevel(BatteryLevelType type);
		void onBeep(boolean enabled);
		void onBusy(boolean busy);
		void onCancel();
		/**
		 * CAPK callbacks carry CapkInfo objects, whose string fields start out empty rather than
		 * null.
		 */
		void onCapk(CapkInfo capk);
		void onCapkList(List<CapkInfo> capks);
		void onCardError(CardErrorType type, Hashtable<String, String> errorData);
		void onCardErrorMessage(CardErrorType type, String message);
		void onChoices(String[] choices);
		void onClear();
		void onClose();
		void onCommandResult(CommandErrorType type, String data);
		void onConfig(boolean success, Hashtable<String, String> table);
		void onDataEvent(boolean success, Hashtable<String, String> table);
		void onDataTable(Hashtable<String, String> table);
		void onDebug(String debug);
		void onDebugInfo(String info);
		void onDisconnected();
		void onDisplayMessage(DisplayMessageType type);
		void onIdle();
		void onEnabled(boolean enabled);
		void onEnd();
		void onEntryDevice(EntryModeType type);
		void onEvent(boolean isSuccess, Hashtable<String, String> data);
		void onExtra(Hashtable<String, String> flagSet);
		void onModeFlag(boolean enabled);
		void onFinish();
		void onFinished();
		void onFlagMessage(boolean flag, String message);
		void onFlagOnly(boolean flag, String message);
		void onInfo(String info);
		void onInputMode(CardModeType type);
		void onHold();
		void onKeyTable(Hashtable<String, String> table);
		void onKeyTableInt(Hashtable<Integer, String> table);
		void onRest();
		void onLevel(double level);
		void onListReady(List<String> list);
		void onLog(String message);
		void onSuspend();
		void onMessageFlag(boolean flag, String message);
		void onNotify(boolean success, Hashtable<String, String> table);
		void onOptions(String[] options);
		void onPauseEvent();
		void onPinEntry(PinResultType type, Hashtable<String, String> table);
		void onPinResult(PinStatusType type, String message);
		void onPowerChange(boolean on);
		void onPrinterStatus(PrinterStatusType type);
		void onProgress(int progress);
		void onReady();
		void onReadyState();
		void onReset();
		void onStandby();
		void onSecureData(Hashtable<String, String> table);
		void onSelectionDone();
		void onSettingResult(TerminalSettingResult r, String msg);
		void onSettingTerminal(TerminalSettingResult r);
		void onSettingsTable(Hashtable<String, String> table);
		void onSilent(boolean silent);
		void onSilentEnd();
		void onSkip();
		void onSkipFlag(boolean skip);
		void onStatusFlag(int id, boolean enabled);
		void onStop();
		void onText(String text);
		void onTitle(String title);
		void onToggle(boolean enabled);
		/**
		 * Receives one of the TransactionOutcome constants declared above.
		 */
		void onTransactionResult(TransactionOutcome transactionOutcome);
		void onVersion(String version);
		void onVibrate(boolean vibrate);
		void onWaitForCard();
		void onWake();
		void onWarning(String message);
		void onPrepare();
		void onRelease();
		void onRetry();
		void onRefresh();
		void onResumeEvent();
		void onAcknowledge();
		void onWaiting();
		void onComplete();
	}

	/**
	 * Declares no constants, so the only value onAlert can be handed is null.
	 */
	public enum AlertType { }

	/**
	 * Passed to onBatteryLevel.
	 */
	public enum BatteryLevelType { LOW, CRITICALLY_LOW }

	/**
	 * Shared by onCardError, which carries a data table, and onCardErrorMessage, which carries
	 * text.
	 */
	public enum CardErrorType { NO_CARD, ICC, NOT_ICC, BAD_SWIPE, MCR, MAG_HEAD_FAIL, TAP_CARD_DETECTED, USE_ICC_CARD, KEY_ERROR }

	/**
	 * The error kinds reported through onCommandResult, together with a data string.
	 */
	public enum CommandErrorType {
		UNKNOWN, CMD_NOT_AVAILABLE, CMD_NOT_SUPPORT, COMM_ERROR, COMM_LINK_UNINITIALIZED, CRC_ERROR, DEVICE_BUSY,
		FAIL_TO_START_BTV2, FAIL_TO_START_SERIAL, FIRMWARE_NOT_SUPPORTED, ILLEGAL_STATE, INPUT_INVALID,
		INVALID_FUNCTION_IN_CURRENT_MODE, TIMEOUT, VOLUME_WARNING_NOT_ACCEPTED, WAITING_FOR_DEVICE,
		USB_DEVICE_NOT_FOUND, USB_DEVICE_PERMISSION_DENIED, USB_NOT_SUPPORTED, CHANNEL_BUFFER_FULL, BLUETOOTH_PERMISSION_DENIED
	}

	/**
	 * Prompts a listener receives through onDisplayMessage.
	 */
	public enum DisplayMessageType {
		AMOUNT, AMOUNT_OK_OR_NOT, APPROVED, APPROVED_PLEASE_SIGN, AUTHORISING, CALL_YOUR_BANK, CANCEL_OR_ENTER,
		CAPK_LOADING_FAILED, CARD_ERROR, DECLINED, ENTER_AMOUNT, ENTER_PIN, INCORRECT_PIN, INSERT_CARD,
		INSERT_OR_SWIPE_CARD, INSERT_OR_SWIPE_CARD_OR_TAP_ANOTHER_CARD, INSERT_OR_TAP_CARD, LAST_PIN_TRY,
		MULTIPLE_CARDS_DETECTED, NOT_ACCEPTED, ONLINE_REQUIRED, PIN_OK, PLEASE_WAIT, PRESENT_ONLY_ONE_CARD,
		PROCESSING, PROCESSING_ERROR, REFER_TO_YOUR_PAYMENT_DEVICE, REMOVE_CARD, SELECT_ACCOUNT, TAP_CARD_AGAIN,
		TRANSACTION_TERMINATED, TRY_AGAIN, TRY_ANOTHER_INTERFACE, USE_CHIP_READER, USE_MAG_STRIPE, WELCOME
	}

	/**
	 * Passed to onEntryDevice.
	 */
	public enum EntryModeType { KEYPAD, PHONE }

	/**
	 * Passed to onPinEntry together with a result table; it has more cases than PinStatusType.
	 */
	public enum PinResultType { ENTERED, BYPASS, CANCEL, TIMEOUT, KEY_ERROR, INCORRECT_PIN, WRONG_PIN_LENGTH }

	/**
	 * Passed to onPinResult together with a message.
	 */
	public enum PinStatusType { ENTERED, BYPASS, CANCEL, TIMEOUT, WRONG_LENGTH }

	/**
	 * Passed to onPrinterStatus.
	 */
	public enum PrinterStatusType { SUCCESS, NO_PAPER, OVERHEAT, WRONG_CMD, PRINTER_ERROR }

	/**
	 * Set once by the constructor and never replaced, so getContext always returns the reference a
	 * subclass passed in.
	 */
	private final Context context;

	protected Device(Context context) {
		this.context = context;
	}

	/**
	 * Used by the audio-jack path; it returns exactly what the constructor received, which may be
	 * null if a subclass passed null.
	 */
	public Context getContext() {
		return context;
	}

	/**
	 * Subclasses decide how a Warning and its message reach the user; nothing in Device itself
	 * calls this.
	 */
	public abstract void reportWarning(Warning warning, String message);

	/**
	 * Builds a new exception for each refusal, so each one has the stack trace of its own call,
	 * while the message is the same for every request.
	 */
	private static UnsupportedOperationException hashtableProtocol() {
		return new UnsupportedOperationException("hashtable protocol");
	}

	/**
	 * Each request below throws at once, before touching any argument or state; only an override
	 * in a subclass can make one of them do anything.
	 */
	public void startEmvTransaction(Hashtable<String, Object> data) { throw hashtableProtocol(); }
	public void startEmv(Hashtable data) { throw hashtableProtocol(); }
	public void checkCard(Hashtable data) { throw hashtableProtocol(); }
	public void encryptPin(Hashtable data) { throw hashtableProtocol(); }
	public void sendApdu(Hashtable<String, Object> data) { throw hashtableProtocol(); }
	public void sendConfig(Hashtable data) { throw hashtableProtocol(); }
	public void sendOptions(Hashtable data) { throw hashtableProtocol(); }
	public void sendHashtable(Hashtable data) { throw hashtableProtocol(); }
	public void sendTlv(String tlv) { throw hashtableProtocol(); }
	public void sendDigits(String digits) { throw hashtableProtocol(); }
	public void setKeyIndex(int keyIndex) { throw hashtableProtocol(); }
	public void startLcd() { throw hashtableProtocol(); }
	public void stopLcd() { throw hashtableProtocol(); }
	public void resetState() { throw hashtableProtocol(); }
	public void disableCard() { throw hashtableProtocol(); }
	public void writeFirmwareData(String data) { throw hashtableProtocol(); }
	public void updateCapk(CapkInfo capk) { throw hashtableProtocol(); }
	public void setLogEnabled(boolean enabled) { throw hashtableProtocol(); }
	public void sendCapkLocation(String location) { throw hashtableProtocol(); }
	public void removeCapk(Hashtable data) { throw hashtableProtocol(); }
	public void lockApp(String value) { throw hashtableProtocol(); }
	public void getTerminalId() { throw hashtableProtocol(); }
	public void getSelectedLanguage() { throw hashtableProtocol(); }
	public void getKernelConfiguration() { throw hashtableProtocol(); }
	public void getKernelChecksum() { throw hashtableProtocol(); }
	public void getEncryptedDataHex() { throw hashtableProtocol(); }
	public void getEncryptData() { throw hashtableProtocol(); }
}
