package ibox.pro.sdk.external;

import ibox.pro.sdk.external.entities.ScheduleItem;
import ibox.pro.sdk.external.entities.TransactionItem;

import java.io.Serializable;
import java.util.HashMap;

/**
 * PaymentResultContext represents information about device's status and transaction data,
 * if current operation was a payment operation.
 */
public final class PaymentResultContext implements Serializable {
	/**
	 * Serial version
	 */
	private static final long serialVersionUID = 8582789729600709116L;

	/**
	 * Current transaction status
	 */
	private TransactionItem transactionItem;

	/**
	 * Current schedule status for regular payment operations
	 */
	private ScheduleItem scheduleItem;

	/**
	 * Flag that requires signature
	 */
	private boolean requiresSignature;

	/**
	 * Name of the device
	 */
	private String terminalName;

	/**
	 * Current emv data
	 */
	private HashMap<String, String> emvData;

	/**
	 * Returns current transaction status
	 * @return current transaction status
	 */
	public TransactionItem getTransactionItem() {
		return transactionItem;
	}

	void setTransactionItem(TransactionItem transactionItem) {
		this.transactionItem = transactionItem;
	}

	/**
	 * Returns current schedule status
	 * @return current schedule status
	 */
	public ScheduleItem getScheduleItem() {
		return scheduleItem;
	}

	void setScheduleItem(ScheduleItem scheduleItem) {
		this.scheduleItem = scheduleItem;
	}

	/**
	 * Returns whether current operation requires signature or not
	 * @return whether current operation requires signature
	 */
	public boolean isRequiresSignature() {
		return requiresSignature;
	}

	void setRequiresSignature(boolean requiresSignature) {
		this.requiresSignature = requiresSignature;
	}

	/**
	 * Returns name of the device
	 * @return name of the device
	 */
	public String getTerminalName() {
		return terminalName;
	}

	void setTerminalName(String terminalName) {
		this.terminalName = terminalName;
	}

	/**
	 * Returns current emv data
	 * @return current emv data
	 */
	public HashMap<String, String> getEmvData() {
		return emvData;
	}

	void setEmvData(HashMap<String, String> emvData) {
		this.emvData = emvData;
	}
}
