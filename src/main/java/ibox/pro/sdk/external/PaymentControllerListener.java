package ibox.pro.sdk.external;

import java.util.Date;
import java.util.List;
import java.util.Map;

/**
 * Listener for PaymentController class's events.
 */
public interface PaymentControllerListener
{
	/**
	 * Called when transaction has been started.
	 * @param transactionId Transaction Id
	 */
	void onTransactionStarted(String transactionId);

	/**
	 * Called when one of payment processes was finished.
	 * @param paymentResultContext PaymentResultContext class instance that holds information about operation result
	 */
	void onFinished(PaymentResultContext paymentResultContext);
	
	/**
	 * Called when error was happened during some operation.
	 * @param paymentError Error code
	 * @param message Error message
	 */
	void onError(PaymentController.PaymentError paymentError, String message);
	
	/**
	 * Called when device is changing it's state.
	 */
	void onReaderEvent(PaymentController.ReaderEvent status);

	/**
	 * Must return index of AID from array, that is user chose.
	 * @param list - List of application AID-s
	 */
	int onSelectApplication(List<String> list);

	/**
	 * Called when reading schedule. Used for regular payment.
	 * @param scheduleEntries List of regular payment schedule entries
	 * @param linkedAmount Linked amount
	 * @return User need to return true if List of entries is confirmed
	 * and false if it not.
	 */
	boolean onConfirmSchedule(List<Map.Entry<Date, Double>> scheduleEntries, double linkedAmount);

	/**
	 * Called when creating schedule was failed. Used for regular payment.
	 * @param paymentError Error code.
	 * @param message Full error message.
	 */
	boolean onScheduleCreationFailed(PaymentController.PaymentError paymentError, String message);

	/**
	 * Called when cancellation timeout expires.
	 * @return return true to finish process, and false if not
	 */
	boolean onCancellationTimeout();

	/**
	 * Signal when PIN entry is requested and when it is done; they carry no data.
	 */
	void onPinRequest();
	void onPinEntered();

	/**
	 * Called on updating consumer configuration - updates progress
	 * @param progress update progress
	 */
	void onAutoConfigUpdate(double progress);

	/**
	 * Called on updating consumer configuration complete
	 */
	void onAutoConfigFinished(boolean success, String errorMessage, boolean configurationWasChanged);

	/**
	 * Called on battery state changing
	 */
	void onBatteryState(double progress);

}
