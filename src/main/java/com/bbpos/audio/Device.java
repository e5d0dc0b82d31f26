package com.bbpos.audio;

import android.content.Context;

import java.util.Hashtable;

/**
 * A reader on the audio link, as the senders and the hashtable protocol see it. getContext and
 * reportWarning serve the audio-jack path. The hashtable protocol's requests are declared here
 * for its callers, but no class of this library speaks that protocol, so each refuses.
 */
public abstract class Device {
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

	public enum TerminalSettingResult {
		SUCCESS,
		TAG_NOT_FOUND,
		LENGTH_INCORRECT,
		TLV_INCORRECT,
		TAG_INCORRECT
	}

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

	public enum Warning {
		VOLUME_WARNING_NOT_ACCEPTED
	}

	/**
	 * Receives the events of a device on the hashtable protocol.
	 */
	public interface DeviceListener {
	}

	private final Context context;

	protected Device(Context context) {
		this.context = context;
	}

	public Context getContext() {
		return context;
	}

	public abstract void reportWarning(Warning warning, String message);

	private static UnsupportedOperationException hashtableProtocol() {
		return new UnsupportedOperationException("hashtable protocol");
	}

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
