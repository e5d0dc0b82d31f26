package com.bbpos.emvswipe;

import android.content.Context;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

public class EmvSwipeController {
	/**
	 * Every public call below forwards to this connection, built once in the constructor and
	 * released by deleteEmvSwipeController.
	 */
	private DeviceConnection core;
	/**
	 * The single shared controller; it stays null until the first getInstance and is cleared again
	 * by deleteEmvSwipeController.
	 */
	private static EmvSwipeController instance;
	
	public static enum CheckCardMode {
		SWIPE,
		INSERT,
		TAP,
		SWIPE_OR_INSERT,
	}
	
	public static enum CheckCardResult {
		NONE,
		ICC,
		NOT_ICC,
		BAD_SWIPE,
		MCR,
		MAG_HEAD_FAIL,
		NO_RESPONSE,
		TRACK2_ONLY,
		NFC_TRACK2,
		USE_ICC_CARD,
		TAP_CARD_DETECTED,
	}
	
	public static enum EncryptionKeySource {
		BY_DEVICE_16_BYTES_RANDOM_NUMBER,
		BY_DEVICE_8_BYTES_RANDOM_NUMBER,
		BOTH,
		
		BY_SERVER_16_BYTES_WORKING_KEY,
		BY_SERVER_8_BYTES_WORKING_KEY,
		
		STORED_IN_DEVICE_16_BYTES_KEY,
	}
	
	public static enum EncryptionKeyUsage {
		TEK,
		TAK,
		TPK,
	}
	
	public static enum EncryptionMethod {
		TDES_ECB,
		TDES_CBC,
		
		AES_ECB,
		AES_CBC,

		MAC_ANSI_X9_9,
		MAC_ANSI_X9_19,
		MAC_METHOD_1,
		MAC_METHOD_2,
	}
	
	public static enum EncryptionPaddingMethod {
		ZERO_PADDING,
		PKCS7,
	}
	
	public static enum EmvOption {
		START,
		START_WITH_FORCE_ONLINE,
	}
	
	public static enum ReferralResult {
		APPROVED,
		DECLINED,
	}
	
	public static enum StartEmvResult {
		SUCCESS,
		FAIL,
	}
	
	public static enum ConnectionMode {
		NONE,
		AUDIO,
		USB,
	}
	
	public static enum DisplayText {
		AMOUNT,
		AMOUNT_OK_OR_NOT,
		APPROVED,
		CALL_YOUR_BANK,
		CANCEL_OR_ENTER,
		CARD_ERROR,
			
		DECLINED,
		ENTER_AMOUNT,
		ENTER_PIN,
		INCORRECT_PIN,
		INSERT_CARD,
		NOT_ACCEPTED,
			
		PIN_OK,
		PLEASE_WAIT,
		PROCESSING_ERROR,
		REMOVE_CARD,
		USE_CHIP_READER,
		USE_MAG_STRIPE,
		
		TRY_AGAIN,
		REFER_TO_YOUR_PAYMENT_DEVICE,
		TRANSACTION_TERMINATED,
		TRY_ANOTHER_INTERFACE,
		ONLINE_REQUIRED,
		PROCESSING,
		WELCOME,
		PRESENT_ONLY_ONE_CARD,
		
		CAPK_LOADING_FAILED,
		LAST_PIN_TRY,
		INSERT_OR_TAP_CARD,
		SELECT_ACCOUNT,
		APPROVED_PLEASE_SIGN,
		TAP_CARD_AGAIN,
		AUTHORISING,
		
		INSERT_OR_SWIPE_CARD_OR_TAP_ANOTHER_CARD,
		INSERT_OR_SWIPE_CARD,
		
		MULTIPLE_CARDS_DETECTED,
	}
	
	public static enum TransactionType {
		GOODS,
		SERVICES,
		CASHBACK,
		INQUIRY,
		TRANSFER,
		PAYMENT,
		REFUND,
	}
	
	public static enum TerminalSettingStatus {
		SUCCESS,
		TAG_NOT_FOUND,
		LENGTH_INCORRECT,
		TLV_INCORRECT,
		
		TAG_INCORRECT,
		BOOTLOADER_NOT_SUPPORT,
		TAG_NOT_ALLOWED_TO_CHANGE,
		USER_DEFINED_DATA_NOT_ENALBLED,
		
		TAG_NOT_WRITTEN_CORRECTLY,
	}
	
	public static enum TransactionResult {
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
	}
	
	public static enum AutoConfigError {
		PHONE_NOT_SUPPORTED,
		INTERRUPTED,
	}
	
	public static enum BatteryStatus {
		LOW,
		CRITICALLY_LOW,
	}
	
	public static enum NfcDataExchangeStatus {
		SUCCESS,
		NOT_YET_POWER_ON,
		NO_RESPONSE,
	}
	
	public static enum Error {
		UNKNOWN,
		CMD_NOT_AVAILABLE,
		TIMEOUT,
		DEVICE_RESET,
		DEVICE_BUSY,
		INPUT_OUT_OF_RANGE,
		INPUT_INVALID_FORMAT,
		INPUT_ZERO_VALUES,
		INPUT_INVALID,
		CASHBACK_NOT_SUPPORTED,
		CRC_ERROR,
		COMM_ERROR,
		VOLUME_WARNING_NOT_ACCEPTED,
		FAIL_TO_START_AUDIO,
		COMM_LINK_UNINITIALIZED,
		INVALID_FUNCTION_IN_CURRENT_MODE,
		USB_DEVICE_NOT_FOUND,
		USB_DEVICE_PERMISSION_DENIED,
		USB_NOT_SUPPORTED,
	}
	

	/**
	 * Use getInstance to get an instance of this class
	 * @param context : context
	 * @param listener : a listener to accept callbacks from this class
	 */
	private EmvSwipeController(Context context,EmvSwipeControllerListener listener) {
		// The connection receives the context and listener only here; later getInstance calls swap
		// the listener but never the context.
		core=new DeviceConnection(context,listener);
	}
	
	/**
	 * Get an instance of this class
	 * @param context : context
	 * @param listener : a listener to accept callbacks from this class
	 */
	public static EmvSwipeController getInstance(Context context,EmvSwipeControllerListener listener) {
		// Entry is logged before argument checks, so a rejected call still leaves a trace in the
		// debug log.
		DebugLog.log("[EmvSwipeController] [getInstance]");
		// A null listener is rejected on every call, even when an instance already exists, so
		// callbacks always have a target.
		if (listener==null)
			throw new IllegalArgumentException("EmvSwipeControllerListener cannot be null");
		
		// Only the first call, or the first after deleteEmvSwipeController, creates the controller
		// and needs a context.
		if (instance==null) {
			// Context is checked only on creation; on later calls a null context is accepted and
			// ignored.
			if (context==null) 
				throw new IllegalArgumentException("Context cannot be null");
			instance=new EmvSwipeController(context,listener);
		} else {
			// Replacing the static listener redirects all later callbacks from the existing
			// connection to the new listener; the old one gets nothing further.
			DeviceConnection.listener=listener;
		}
		// The same object is returned to every caller until deleteEmvSwipeController clears it.
		return instance;
	}
	
	/**
	 * Get device information.
	 */
	public void getDeviceInfo() {
		DebugLog.log("[EmvSwipeController] [getDeviceInfo]");
		// Result arrives asynchronously through onReturnDeviceInfo, not as a return value.
		core.getDeviceInfo();
	}
	
	/** 
	 * Get list of CAPKs.
	 * 
	 * The callback will return a list of CAPKs
	 */
	public void getCAPKList() {
		DebugLog.log("[EmvSwipeController] [getCAPKList]");
		// The list arrives through onReturnCAPKList.
		core.getCAPKList();
	}
	
	/** 
	 * Get CAPK details.
	 * 
	 * The callback will return details of CAPK
	 * @param location: capk location (found in CAPK)
	 */
	public void getCAPKDetail(String location) {
		DebugLog.log("[EmvSwipeController] [getCAPKDetail] location : "+location);
		// Location is passed through as given; the detail arrives through onReturnCAPKDetail.
		core.getCAPKDetail(location);
	}
	
	/** 
	 * Find the corresponding CAPK location
	 * 
	 * The callback will return the CAPK location found.
	 * @param data: A Hashtable that describes the CAPK to look for
	 */
	public void findCAPKLocation(Hashtable<String, String> data) {
		DebugLog.log("[EmvSwipeController] [findCAPKLocation] data : "+data);
		// The Hashtable is passed as is; the found location arrives through onReturnCAPKLocation.
		core.findCAPKLocation(data);
	}
	
	/**
	 * Update CAPK in the current terminal
	 * 
	 * The CAPK in the current terminal will be updated with the CAPK uploaded.
	 * 
	 * The callback will return the result of the update
	 * 
	 * @param capk a CAPK object that includes all information of the CAPK
	 */
	public void updateCAPK(CAPK capk) {
		DebugLog.log("[EmvSwipeController] [updateCAPK] capk : "+capk);
		// Outcome arrives through onReturnUpdateCAPKResult.
		core.updateCAPK(capk);
	}

	/**
	 * Get a list of EMV application names and AIDs loaded into the device
	 * 
	 * The callback will return a list of EMV application names and AIDs
	 */
	public void getEmvReportList() {
		DebugLog.log("[EmvSwipeController] [getEmvReportList]");
		// The list arrives through onReturnEmvReportList.
		core.getEmvReportList();
	}
	
	/**
	 * Get available EMV application reports.
	 * 
	 * Returns a set of EMV application data and settings.
	 * 
	 * @param applicationIndex : the index of the application of which you want the EMV report
	 */
	public void getEmvReport(String applicationIndex) {
		DebugLog.log("[EmvSwipeController] [getEmvReport] applicationIndex : "+applicationIndex);
		// The report arrives through onReturnEmvReport.
		core.getEmvReport(applicationIndex);
	}
	
	/**
	 * Set transaction amount.
	 * 
	 * @param amount : the transaction amount
	 * @param cashbackAmount : the cashback amount
	 * @param currencyCode : the currency code
	 * @param transactionType : transaction type
	 * @return the result of setting the amount
	 */
	public boolean setAmount(String amount, String cashbackAmount, String currencyCode, TransactionType transactionType) {
		// Amount, cashback and currency strings are logged and forwarded unchanged; no formatting
		// or range check is done in this class.
		DebugLog.log("[EmvSwipeController] [setAmount] amount : "+amount+", cashbackAmount : "+cashbackAmount
				+", currencyCode : "+currencyCode+", transactionType : "+transactionType);
		// Unlike most calls here this returns its result directly instead of through a callback.
		return core.setAmount(amount,cashbackAmount,currencyCode,transactionType);
	}

	/**
	 * Cancel set amount at the amount entry screen of the device
	 */
	public void cancelSetAmount() {
		DebugLog.log("[EmvSwipeController] [cancelSetAmount]");
		core.cancelSetAmount();
	}

	/**
	 * Prompt user to present the card.
	 * 
	 * The callback onWaitingForCard(CheckCardMode) will be called indicating that
	 * the operation has started
	 * 
	 * The callback onReturnCheckCardResult(CheckCardResult, Hashtable) will be called when
	 * the check card result is available
	 */
	public void checkCard() {
		DebugLog.log("[EmvSwipeController] [checkCard]");
		// Progress is reported through onWaitingForCard and then onReturnCheckCardResult.
		core.checkCard();
	}
	
	/**
	 * Prompt user to present the card with the given settings
	 * 
	 * The callback onWaitingForCard(CheckCardMode) will be called indicating that
	 * the operation has started
	 * 
	 * The callback onReturnCheckCardResult(CheckCardResult, Hashtable) will be called when
	 * the check card result is available
	 * @param data a Hashtable that contains the check card settings
	 */
	public void checkCard(Hashtable<String, Object> data) {
		DebugLog.log("[EmvSwipeController] [checkCard] data : "+data);
		// Same flow as checkCard(), with the settings table passed through untouched.
		core.checkCard(data);
	}

	/**
	 * Cancel the check card process
	 * 
	 * The callback onReturnCancelCheckCardResult(boolean) will be called with the result
	 */
	public void cancelCheckCard() {
		DebugLog.log("[EmvSwipeController] [cancelCheckCard]");
		// Outcome arrives through onReturnCancelCheckCardResult.
		core.cancelCheckCard();
	}
	
	/**
	 * Encrypt PIN.
	 * 
	 * The callback onReturnEncryptPinResult(Hashtable) will be called when PIN is encrypted
	 * 
	 * @param pin the PIN
	 * @param pan the card number
	 */
	public void encryptPin(String pin, String pan) {
		// Neither the PIN nor the card number is written to the log, only fixed placeholders; keep
		// it that way when changing this line.
		DebugLog.log("[EmvSwipeController] [encryptPin] pin : ***, pan : ***");
		// Result arrives through onReturnEncryptPinResult.
		core.encryptPin(pin, pan);
	}
	
	/**
	 * Encrypt PIN with the given settings.
	 * 
	 * The callback onReturnEncryptPinResult(Hashtable) will be called when PIN is encrypted
	 * 
	 * @param data a Hashtable that contains the PIN entry settings
	 */
	public void encryptPin(Hashtable<String, Object> data) {
		DebugLog.log("[EmvSwipeController] [encryptPin] data : ***");
		// Same callback as encryptPin(String, String); the settings table is forwarded as given.
		core.encryptPin(data);
	}
	
	/** 
	 * Encrypt data.
	 * 
	 * The callback onReturnEncryptDataResult(boolean, Hashtable) will be called when data is encrypted
	 * 
	 * @param data : the data to be encrypted
	 */
	public void encryptData(String data) {
		DebugLog.log("[EmvSwipeController] [encryptData] data : ***");
		// Result arrives through onReturnEncryptDataResult.
		core.encryptData(data);
	}
	
	/** 
	 * Encrypt data with the given settings.
	 * 
	 * The callback onReturnEncryptDataResult(boolean, Hashtable) will be called when data is encrypted
	 * 
	 * @param data a Hashtable that contains the data to be encrypted and the encryption settings
	 */
	public void encryptDataWithSettings(Hashtable<String, Object> data) {
		DebugLog.log("[EmvSwipeController] [encryptDataWithSettings] data : ***");
		// Same callback as encryptData; settings and data travel together in the table.
		core.encryptDataWithSettings(data);
	}
	
	/** 
	 * Start the EMV process.
	 * 
	 * The callback onReturnStartEmvResult() will be called when the EMV process is started
	 * 
	 * The callback onRequestSelectApplication() will be called when the user needs to select an application
	 * 
	 * The callback onRequestSetAmount() will be called when the user needs to set amount
	 * 
	 * The callback onRequestPinEntry() will be called when the user needs to enter a PIN
	 * 
	 * The callback onRequestOnlineProcess() will be called when the EMV process needs to communicate
	 * with the server
	 * 
	 * The callback onReturnTransactionResult() will be called when the EMV process has been completed
	 */
	public void startEmv(EmvOption emvOption) {
		DebugLog.log("[EmvSwipeController] [startEmv] emvOption : "+emvOption);
		// Starts a chain of request callbacks that ends in onReturnTransactionResult; each request
		// must be answered through the matching send or cancel method.
		core.startEmv(emvOption);
	}
	
	/** 
	 * Start the EMV process.
	 * 
	 * The callback onReturnStartEmvResult() will be called when the EMV process is started
	 * 
	 * The callback onRequestSelectApplication() will be called when the user needs to select an application
	 * 
	 * The callback onRequestSetAmount() will be called when the user needs to set amount
	 * 
	 * The callback onRequestPinEntry() will be called when the user needs to enter a PIN
	 * 
	 * The callback onRequestOnlineProcess() will be called when the EMV process needs to communicate
	 * with the server
	 * 
	 * The callback onReturnTransactionResult() will be called when the EMV process has been completed
	 */
	public void startEmv(EmvOption emvOption, String terminalTime) {
		DebugLog.log("[EmvSwipeController] [startEmv] emvOption : "+emvOption+", terminalTime : "+terminalTime);
		// Same as startEmv(EmvOption), with the terminal time string supplied up front and
		// forwarded unchanged.
		core.startEmv(emvOption,terminalTime);
	}
	
	/**
	 * Start the EMV process.
	 * 
	 * The callback onReturnStartEmvResult() will be called when the EMV process is started
	 * 
	 * The callback onRequestSelectApplication() will be called when the user needs to select an application
	 * 
	 * The callback onRequestSetAmount() will be called when the user needs to set amount
	 * 
	 * The callback onRequestPinEntry() will be called when the user needs to enter a PIN
	 * 
	 * The callback onRequestOnlineProcess() will be called when the EMV process needs to communicate
	 * with the server
	 * 
	 * The callback onReturnTransactionResult() will be called when the EMV process has been completed
	 * 
	 * @param data a Hashtable that contains the EMV start settings
	 */
	public void startEmv(Hashtable<String, Object> data) {
		DebugLog.log("[EmvSwipeController] [startEmv] data : "+data);
		// Table-based variant of startEmv; the settings are forwarded unchanged.
		core.startEmv(data);
	}
	
	/** 
	 * Select the application
	 * 
	 * @param index : application index
	 */
	public void selectApplication(int index) {
		DebugLog.log("[EmvSwipeController] [selectApplication] index : "+index);
		// Answers onRequestSelectApplication; the index is forwarded without a range check against
		// the offered list.
		core.selectApplication(index);
	}

	/**
	 * Cancel selection of application
	 */
	public void cancelSelectApplication() {
		DebugLog.log("[EmvSwipeController] [cancelSelectApplication]");
		// Alternative answer to onRequestSelectApplication.
		core.cancelSelectApplication();
	}
	
	/**
	 * Send the entered PIN to the device
	 * 
	 * @param pin : the entered PIN
	 */
	public void sendPinEntryResult(String pin) {
		// The entered PIN is replaced by a fixed placeholder in the log; do not add the value.
		DebugLog.log("[EmvSwipeController] [sendPinEntryResult] pin : ***");
		// Answers onRequestPinEntry.
		core.sendPinEntryResult(pin);
	}
	
	/**
	 * Bypass PIN entry.
	 */
	public void bypassPinEntry() {
		DebugLog.log("[EmvSwipeController] [bypassPinEntry]");
		// Alternative answer to onRequestPinEntry.
		core.bypassPinEntry();
	}

	/**
	 * Cancel the PIN entry.
	 */
	public void cancelPinEntry() {
		DebugLog.log("[EmvSwipeController] [cancelPinEntry]");
		// Alternative answer to onRequestPinEntry.
		core.cancelPinEntry();
	}
	
	/**
	 * Send the ID verification result.
	 * 
	 * @param isSuccess : true if the ID was verified
	 */
	public void sendVerifyIDResult(boolean isSuccess) {
		DebugLog.log("[EmvSwipeController] [sendVerifyIDResult] isSuccess : "+isSuccess);
		// Answers onRequestVerifyID.
		core.sendVerifyIDResult(isSuccess);
	}
	
	/**
	 * When the device indicates that the host needs to check server connectivity, this method is
	 * called to pass the result to the device.
	 * 
	 * @param isConnected : true or false
	 */
	public void sendServerConnectivity(boolean isConnected) {
		DebugLog.log("[EmvSwipeController] [sendServerConnectivity] isConnected : "+isConnected);
		// Answers onRequestCheckServerConnectivity.
		core.sendServerConnectivity(isConnected);
	}
	
	/**
	 * When the reader indicates that the host needs to send the card data to the server for
	 * processing, it will call this method to pass the TLV result to the reader.
	 * @param tlv : issuer authentication data tag (91) and issuer script template 1 tag (71) and/
	 * or issuer script template 2 tag (72)
	 */
	public void sendOnlineProcessResult(String tlv) {
		DebugLog.log("[EmvSwipeController] [sendOnlineProcessResult] tlv : "+tlv);
		// Answers onRequestOnlineProcess with the server's TLV string, forwarded unchanged.
		core.sendOnlineProcessResult(tlv);
	}
	
	/**
	 * When the reader indicates that the merchant should contact the acquirer by phone for
	 * approval, it will callback the merchant to send the approve/ decline decision through this
	 * method.
	 * @param referralResult : ReferralResult.APPROVED or ReferralResult.DECLINED
	 */
	public void sendReferProcessResult(ReferralResult referralResult) {
		DebugLog.log("[EmvSwipeController] [sendReferProcessResult] referralResult : "+referralResult);
		// Answers onRequestReferProcess.
		core.sendReferProcessResult(referralResult);
	}

	/**
	 * Cancel refer processing (when the reader indicates that the merchant should contact the
	 * acquirer by phone for approval)
	 */
	public void cancelReferProcess() {
		DebugLog.log("[EmvSwipeController] [cancelReferProcess]");
		// Alternative answer to onRequestReferProcess.
		core.cancelReferProcess();
	}
	
	/**
	 * When the device requests terminal time, this method is called to pass the terminal time to
	 * the device
	 * @param terminalTime : terminal time in string
	 */
	public void sendTerminalTime(String terminalTime) {
		DebugLog.log("[EmvSwipeController] [sendTerminalTime] terminalTime : "+terminalTime);
		// Answers onRequestTerminalTime.
		core.sendTerminalTime(terminalTime);
	}

	/**
	 * Send the final confirmation result to the device
	 * @param isConfirmed : true if confirmed
	 */
	public void sendFinalConfirmResult(boolean isConfirmed) {
		DebugLog.log("[EmvSwipeController] [sendFinalConfirmResult] isConfirmed : "+isConfirmed);
		// Answers onRequestFinalConfirm.
		core.sendFinalConfirmResult(isConfirmed);
	}
	
	/**
	 * Power on the ICC card. Use startEmv() instead if using for EMV
	 */
	public void powerOnIcc() {
		DebugLog.log("[EmvSwipeController] [powerOnIcc]");
		// Result arrives through onReturnPowerOnIccResult.
		core.powerOnIcc();
	}
	
	/**
	 * Power off the ICC card. Use startEmv() instead if using for EMV
	 */
	public void powerOffIcc() {
		DebugLog.log("[EmvSwipeController] [powerOffIcc]");
		// Result arrives through onReturnPowerOffIccResult.
		core.powerOffIcc();
	}
	
	/**
	 * Exchange the APDU command with the ICC card.
	 * 
	 * @param apdu : a string representing the APDU to be sent
	 * @param apduLength : the length of the APDU
	 */
	public void sendApdu(String apdu, int apduLength) {
		DebugLog.log("[EmvSwipeController] [sendApdu] apdu : "+apdu+", apduLength "+apduLength);
		// The length is passed separately and not checked against the string here.
		core.sendApdu(apdu, apduLength);
	}
	
	/**
	 * Exchange the APDU command with the ICC card using PKCS7 padding.
	 * 
	 * @param apdu : a string representing the APDU to be sent
	 */
	public void sendApduWithPkcs7Padding(String apdu) {
		DebugLog.log("[EmvSwipeController] [sendApduWithPkcs7Padding] apdu : "+apdu);
		// Result arrives through onReturnApduResultWithPkcs7Padding.
		core.sendApduWithPkcs7Padding(apdu);
	}
	
	/**
	 * Send APDU exchange with Vipos terminal
	 * @param apdu the APDU command in hex
	 */
	public void viposExchangeApdu(String apdu) {
		DebugLog.log("[EmvSwipeController] [viposExchangeApdu] apdu : "+apdu);
		// Result arrives through onReturnViposExchangeApduResult.
		core.viposExchangeApdu(apdu);
	}
	
	/**
	 * Batch APDU exchange for Vipos terminal usage
	 * @param apduCommands a key value pair, the key is the operation, the value is the array of commands.
	 */
	public void viposBatchExchangeApdu(Hashtable<Integer, String[]> apduCommands) {
		DebugLog.log("[EmvSwipeController] [viposBatchExchangeApdu] apduCommands : "+apduCommands);
		// Results arrive together through onReturnViposBatchExchangeApduResult, keyed by the same
		// Integer keys.
		core.viposBatchExchangeApdu(apduCommands);
	}

	/**
	 * Get the EMV card balance
	 * 
	 * The callback onReturnEmvCardBalance() will be called when the card balance is ready
	 * 
	 * @param data : the request settings
	 */
	public void getEmvCardBalance(Hashtable<String, Object> data) {
		DebugLog.log("[EmvSwipeController] [getEmvCardBalance] data : "+data);
		// Result arrives through onReturnEmvCardBalance.
		core.getEmvCardBalance(data);
	}
	
	/**
	 * Get the EMV card transaction log
	 * 
	 * The callback onReturnEmvTransactionLog() will be called when the transaction log is ready
	 * 
	 * @param data : the request settings
	 */
	public void getEmvTransactionLog(Hashtable<String, Object> data) {
		DebugLog.log("[EmvSwipeController] [getEmvTransactionLog] data : "+data);
		// Result arrives through onReturnEmvTransactionLog.
		core.getEmvTransactionLog(data);
	}
	
	/**
	 * Get the EMV load log
	 * 
	 * The callback onReturnEmvLoadLog() will be called when the load log is ready
	 * 
	 * @param data : the request settings
	 */
	public void getEmvLoadLog(Hashtable<String, Object> data) {
		DebugLog.log("[EmvSwipeController] [getEmvLoadLog] data : "+data);
		// Result arrives through onReturnEmvLoadLog.
		core.getEmvLoadLog(data);
	}
	
	/**
	 * Get EMV card data
	 * 
	 * The callback onReturnEmvCardDataResult() will be called when the EMV card data is ready
	 * 
	 */
	public void getEmvCardData() {
		DebugLog.log("[EmvSwipeController] [getEmvCardData]");
		// Result arrives through onReturnEmvCardDataResult.
		core.getEmvCardData();
	}

	/**
	 * Get EMV card number
	 * 
	 * The callback onReturnEmvCardNumber() will be called when the EMV card number is ready
	 * 
	 */
	public void getEmvCardNumber() {
		DebugLog.log("[EmvSwipeController] [getEmvCardNumber]");
		// Result arrives through onReturnEmvCardNumber.
		core.getEmvCardNumber();
	}

	/**
	 * Power on the NFC module.
	 * 
	 * @param data : the power on settings
	 */
	public void powerOnNfc(String data) {
		DebugLog.log("[EmvSwipeController] [powerOnNfc] data : "+data);
		// Result arrives through onReturnPowerOnNfcResult.
		core.powerOnNfc(data);
	}
	
	/**
	 * Power off the NFC module.
	 */
	public void powerOffNfc() {
		DebugLog.log("[EmvSwipeController] [powerOffNfc]");
		// Result arrives through onReturnPowerOffNfcResult.
		core.powerOffNfc();
	}
	
	/**
	 * Exchange data with NFC module
	 * @param data : the data to be sent
	 * @param dataLength : the length of the data
	 */
	public void nfcDataExchange(String data, int dataLength) {
		DebugLog.log("[EmvSwipeController] [nfcDataExchange] data : "+data+", dataLength : "+dataLength);
		// Result arrives through onReturnNfcDataResult; the length is not checked against the data
		// here.
		core.nfcDataExchange(data, dataLength);
	}
	
	/**
	 * Get KSN from device
	 * 
	 */
	public void getKsn() {
		DebugLog.log("[EmvSwipeController] [getKsn]");
		// Result arrives through onReturnKsn.
		core.getKsn();
	}
	
	/**
	 * Update terminal setting
	 * @param tlv : the TLV structure of the tag length value
	 */
	public void updateTerminalSetting(String tlv) {
		DebugLog.log("[EmvSwipeController] [updateTerminalSetting] tlv : "+tlv);
		// Result arrives through onReturnUpdateTerminalSettingResult.
		core.updateTerminalSetting(tlv);
	}
	
	/**
	 * Read terminal setting
	 * @param tag : the tag to be read
	 */
	public void readTerminalSetting(String tag) {
		DebugLog.log("[EmvSwipeController] [readTerminalSetting] tag : "+tag);
		// Result arrives through onReturnReadTerminalSettingResult.
		core.readTerminalSetting(tag);
	}
	
	/**
	 * Check if the device is ready in the detected connection mode
	 * @return true if device is ready, otherwise false
	 */
	public boolean isDevicePresent() {
		DebugLog.log("[EmvSwipeController] [isDevicePresent]");
		// Answers synchronously, unlike isDeviceHere which reports through onDeviceHere.
		return core.isDevicePresent();
	}
	
	/**
	 * Check if the device is still connected
	 */
	public void isDeviceHere() {
		DebugLog.log("[EmvSwipeController] [isDeviceHere]");
		// Result arrives through onDeviceHere rather than a return value.
		core.isDeviceHere();
	}
	
	/**
	 * Start auto config
	 * 
	 */
	public void startAutoConfig() {
		DebugLog.log("[EmvSwipeController] [startAutoConfig]");
		// Progress and outcome arrive through the onAutoConfig callbacks.
		core.startAutoConfig();
	}
	
	/**
	 * Cancel auto config 
	 * 
	 */
	public void cancelAutoConfig() {
		DebugLog.log("[EmvSwipeController] [cancelAutoConfig]");
		core.cancelAutoConfig();
	}
	
	/**
	 * Set auto config in Mobile
	 * 
	 */
	public void setAutoConfig(String settings) {
		DebugLog.log("[EmvSwipeController] [setAutoConfig] settings : "+settings);
		core.setAutoConfig(settings);
	}
	
	/**
	 * Reset config in Mobile
	 * 
	 */
	public void resetConfig() {
		DebugLog.log("[EmvSwipeController] [resetConfig]");
		core.resetConfig();
	}
	
	/**
	 * Instruct this class to reset and reinitialize the device
	 */
	public void resetEmvSwipeController() {
		DebugLog.log("[EmvSwipeController] [resetEmvSwipeController]");
		// Resets the connection but keeps this controller and its listener.
		core.reset();
	}
	
	/**
	 * Get version of EmvSwipe library
	 * @return version of the library
	 */
	public static String getApiVersion() {
		DebugLog.log("[EmvSwipeController] [getApiVersion]");
		// Static, so it works before any getInstance call.
		return DeviceConnection.getApiVersion();
	}
	
	/**
	 * Get the connection mode
	 * @return current connection mode
	 */
	public ConnectionMode getConnectionMode() {
		// The only instance getter here that writes nothing to the debug log.
		return core.getConnectionMode();
	}

	/**
	 * Stop using Audio Jack
	 */
	public void stopAudio() {
		DebugLog.log("[EmvSwipeController] [stopAudio]");
		core.stopAudio();
	}
	
	/**
	 * Use Audio Jack
	 */
	public void startAudio() {
		DebugLog.log("[EmvSwipeController] [startAudio]");
		core.startAudio();
	}
	
	/**
	 * Stop USB connection
	 */
	public void stopUsb() {
		DebugLog.log("[EmvSwipeController] [stopUsb]");
		core.stopUsb();
	}
	
	/**
	 * Start USB connection
	 */
	public void startUsb() {
		DebugLog.log("[EmvSwipeController] [startUsb]");
		core.startUsb();
	}
	
	/**
	 * Set detecting of device change
	 */
	public void setDetectDeviceChange(boolean detectDeviceChange) {
		DebugLog.log("[EmvSwipeController] [setDetectDeviceChange]");
		core.setDetectDeviceChange(detectDeviceChange);
	}
	
	/**
	 * Whether device change between USB and Audio is detected
	 */
	public boolean detectDeviceChange() {
		DebugLog.log("[EmvSwipeController] [detectDeviceChange]");
		return core.detectDeviceChange();
	}
	
	/**
	 * Use this method to delete the EmvSwipeController object
	 */
	public void deleteEmvSwipeController() {
		DebugLog.log("[EmvSwipeController] [deleteEmvSwipeController]");
		// Release comes before clearing the reference so the connection is shut down while still
		// reachable; afterwards this object must not be used, and the next getInstance needs a
		// non-null context again.
		core.release();
		instance=null;
	}
	
	/**
	 * Decode the TLV format string to Hashtable
	 * @return the decoded Hashtable
	 */
	public static Hashtable<String,String> decodeTlv(String tlv) {
		DebugLog.log("[EmvSwipeController] [decodeTlv] tlv : "+tlv);
		// Static helper; needs no device or instance.
		return LengthEncoder.decodeTlv(tlv);
	}
	
	/**
	 * Retrieve the ICC data from the given TLV
	 * @param tlv : the TLV string
	 * @return the ICC data TLV string
	 */
	public static String viposGetIccData(String tlv) {
		DebugLog.log("[EmvSwipeController] [viposGetIccData] tlv : "+tlv);
		// Static helper; needs no device or instance.
		return DeviceConnection.viposGetIccData(tlv);
	}
	
	/**
	 * Method that enables/disables debug log
	 * @param isEnabled : true - enable log; false - disable log
	 */
	public static void setDebugLogEnabled(boolean isEnabled) {
		// Not logged itself, so toggling the log leaves no entry.
		DebugLog.setEnabled(isEnabled);
	}
	
	/**Method that returns true if debug log is enabled; 
	 * false otherwise
	 * @return debug log setting
	 */
	public static boolean isDebugLogEnabled() {
		return DebugLog.isEnabled();
	}

	/**
	 * Internal function. Not meant for public use
	 */
	public void internalFunction1(byte[] arg0) {
		// The bytes are logged in hex form before being handed on.
		DebugLog.log("[EmvSwipeController] [internalFunction1] arg0 : "+EmvDataConverter.toHexString(arg0));
		core.processRawBytes(arg0);
	}
	
	/**
	 * Internal function. Not meant for public use
	 */
	public void internalFunction2(String arg0) {
		DebugLog.log("[EmvSwipeController] [internalFunction2] arg0 : "+arg0);
		core.processRawString(arg0);
	}
	
	/**
	 * Internal function. Not meant for public use
	 */
	public void internalFunction3() {
		DebugLog.log("[EmvSwipeController] [internalFunction3]");
		core.runInternalCommand();
	}
	
	
	/**
	 * Listeners of this interface are notified of responses from this class
	 */
	public interface EmvSwipeControllerListener {
		/**
		 * This method is called when this class is waiting for the card; 
		 * User feedback should be given in this callback
		 * @param checkCardMode
		 */
		void onWaitingForCard(CheckCardMode checkCardMode);

		/**
		 * This method is called with the result of the check card process
		 * @param result
		 * @param decodeData
		 */
		void onReturnCheckCardResult(CheckCardResult result, Hashtable<String, String> decodeData);
		
		void onOnlineProcessDataDetected();
		void onBatchDataDetected();
		void onReversalDataDetected();
		
		/**
		 * This method is called with the result of the cancel check card process
		 * @param isSuccess true if the process was cancelled successfully
		 */
		void onReturnCancelCheckCardResult(boolean isSuccess);
		
		/**
		 * This method is called with the result of the PIN encryption process
		 * @param result
		 */
		void onReturnEncryptPinResult(Hashtable<String, String> result);

		/**
		 * This method is called with the result of the data encryption process
		 * @param isSuccess
		 * @param decodeData
		 */
		void onReturnEncryptDataResult (boolean isSuccess, Hashtable<String, String> decodeData);

		/**
		 * This method is called with the result of the EMV start process
		 * @param result
		 * @param failReason
		 */
		void onReturnStartEmvResult(StartEmvResult result, String failReason);
		
		/**
		 * This method is called with the device information
		 * @param deviceInfoData
		 */
		void onReturnDeviceInfo(Hashtable<String, String> deviceInfoData);

		/**
		 * This method is called with the list of CAPKs
		 * @param capkList
		 */
		void onReturnCAPKList(List<CAPK> capkList);
		
		/**
		 * This method is called with the CAPK details
		 * @param capk
		 */
		void onReturnCAPKDetail (CAPK capk);
		
		/**
		 * This method is called with the CAPK location
		 * @param locationResult
		 */
		void onReturnCAPKLocation (String locationResult);
		
		/**
		 * This method is called with the result of the CAPK update
		 * @param isSuccess
		 */
		void onReturnUpdateCAPKResult (boolean isSuccess);
		
		/**
		 * This method is called with the EMV application name and AIDs
		 * @param emvReportList
		 */
		void onReturnEmvReportList (Hashtable<String, String> emvReportList);

		/**
		 * This method is called with the EMV report
		 * @param emvReport
		 */
		void onReturnEmvReport (String emvReport);
		
		/**
		 * This method is called with the result of the transaction
		 * @param result
		 */
		void onReturnTransactionResult(TransactionResult result);
		
		/**
		 * This method is called with the result of the transaction
		 * and the data returned from the device
		 * @param result
		 * @param decodeData
		 */
		void onReturnTransactionResult(TransactionResult result, Hashtable<String, String> decodeData);
		
		void onReturnBatchData(String tlv);
		
		void onReturnTransactionLog(String tlv);
		
		void onReturnReversalData(String tlv);
		
		/**
		 * This method is called with the result of the power on ICC reader 
		 * @param isSuccess
		 * @param ksn
		 * @param atr
		 * @param atrLength
		 */
		void onReturnPowerOnIccResult(boolean isSuccess, String ksn, String atr, int atrLength);

		/**
		 * This method is called with the result of the power off ICC reader
		 * @param isSuccess
		 */
		void onReturnPowerOffIccResult(boolean isSuccess);
		
		/**
		 * This method is called with the result of the ICC reader APDU exchange
		 * @param isSuccess
		 * @param apduResponse
		 * @param apduResponseLength
		 */
		void onReturnApduResult(boolean isSuccess, String apduResponse, int apduResponseLength);
		
		/**
		 * This method is called with the result of the ICC reader APDU exchange
		 * @param isSuccess
		 * @param apduResponse
		 */
		void onReturnApduResultWithPkcs7Padding(boolean isSuccess, String apduResponse);

		/**
		 * This method is called with the result of the Vipos terminal apdu exchange
		 * @param tlv the result tlv structure
		 */
		void onReturnViposExchangeApduResult(String tlv);
		
		/**
		 * This method is called with the result of the Vipos terminal batch apdu exchange
		 * @param tlvList list of result tlv structures
		 */
		void onReturnViposBatchExchangeApduResult(Hashtable<Integer, String> tlvList);
		
		/**
		 * This method is called with the result of the EMV card balance
		 * @param isSuccess
		 * @param balance
		 */
		void onReturnEmvCardBalance(boolean isSuccess, String balance);

		/**
		 * This method is called with the result of the EMV card data
		 * @param isSuccess
		 * @param cardData
		 */
		void onReturnEmvCardDataResult(boolean isSuccess, String cardData);
		
		/**
		 * This method is called with the EMV card number
		 * @param cardNumber
		 */
		void onReturnEmvCardNumber(String cardNumber);
		
		/**
		 * This method is called with the result of the EMV load log
		 * @param result 
		 */
		void onReturnEmvLoadLog(String[] result);
		
		/**
		 * This method is called with the result of the EMV transaction log
		 * @param result 
		 */
		void onReturnEmvTransactionLog(String[] result);

		/**
		 * This method is called with the result of the power on NFC card reader
		 * @param isSuccess
		 * @param atrData
		 * @param atrDataLength
		 */
		void onReturnPowerOnNfcResult(boolean isSuccess, String atrData, int atrDataLength);
		
		/**
		 * This method is called with the result of the power off NFC card reader
		 * @param isSuccess
		 */
		void onReturnPowerOffNfcResult(boolean isSuccess);
		
		/**
		 * This method is called with the result of the NFC card data exchange
		 * @param status
		 * @param data
		 * @param dataLength
		 */
		void onReturnNfcDataResult(NfcDataExchangeStatus status, String data, int dataLength);
		
		/**
		 * This method is called with the result of the KSN
		 * @param decodeTlv
		 */
		void onReturnKsn(Hashtable<String, String> decodeTlv);
		
		/**
		 * This method is called with the result of updating terminal setting
		 * @param status
		 */
		void onReturnUpdateTerminalSettingResult(TerminalSettingStatus status);  
		
		/**
		 * This method is called with the result of reading terminal setting
		 * @param status
		 * @param data
		 */
		void onReturnReadTerminalSettingResult(TerminalSettingStatus status, String data);

		/**
		 * This method is called when a list of applications has been detected,
		 * and the user needs to select one of them
		 * @param appList
		 */
		void onRequestSelectApplication(ArrayList<String> appList);
		
		/**
		 * This method is called when the device requests the host to set the amount
		 */
		void onRequestSetAmount();
		
		/**
		 * This method is called when the host needs to proceed with the PIN entry
		 */
		void onRequestPinEntry();
		
		/**
		 * This method is called when the device requests the host to verify the ID of the user
		 * @param idNumber
		 */
		void onRequestVerifyID(String idNumber);
		
		/**
		 * This method is called when the device requests the host to check the server connectivity
		 */
		void onRequestCheckServerConnectivity();
		
		/**
		 * This method is called when the device generates a request indicating that the host needs to send the online 
		 * card data to the server to be processed
		 * @param tlv
		 */
		void onRequestOnlineProcess(String tlv);
		
		/**
		 * This method is called when the device requests the terminal time
		 */
		void onRequestTerminalTime();
		
		/**
		 * This method is called when the device requests a text to be displayed
		 * @param displayText the text to display
		 */
		void onRequestDisplayText(DisplayText displayText);
		
		/**
		 * This method is called when the reader indicates that the display needs to be
		 * cleared
		 */
		void onRequestClearDisplay();
		
		/**
		 * This method is called when the EMV kernel requests the referral process
		 * @param last4DigitOfPAN
		 */
		void onRequestReferProcess(String last4DigitOfPAN);
		
		/**
		 * This method is called when the EMV kernel requests the advice process
		 * @param adviceData
		 */
		void onRequestAdviceProcess(String adviceData);
		
		/**
		 * This method is called when the device asks for a final confirmation
		 */
		void onRequestFinalConfirm();
		
		/**
		 * This method is called when the auto-configuration process is in process
		 * @param percentage : current progress
		 */
		void onAutoConfigProgressUpdate(double percentage);
		
		/**
		 * This method is called when the auto-configuration process is completed
		 * @param isDefaultSettings : true - default setting was used; false - auto-configuration is used
		 * @param configurationData : the auto-configuration data
		 */
		void onAutoConfigCompleted(boolean isDefaultSettings, String configurationData);
		
		/**
		 * This method is called when an error has occurred during auto-configuration
		 * @param errAutoConfig : the auto-configuration error
		 */
		void onAutoConfigError(AutoConfigError errAutoConfig);
		
		/**
		 * This method is called when a low battery is detected
		 * @param battery : BatteryStatus.LOW, BatteryStatus.CRITICALLY_LOW
		 */
		void onBatteryLow(BatteryStatus battery);
		
		/**
		 * This method is called when this class cannot find any device
		 */
		void onNoDeviceDetected();
		
		/**
		 * This method is called when Audio Jack Device is connected
		 */
		void onDevicePlugged();
		
		/**
		 * This method is called when USB Device is connected
		 */
		void onUsbConnected();
		
		/**
		 * This method is called when Audio Jack Device is disconnected
		 */
		void onDeviceUnplugged();
		
		/**
		 * This method is called when USB Device is disconnected
		 */
		void onUsbDisconnected();
		
		/**
		 * This method is called when device is powered down by itself
		 */
		void onPowerDown();
		
		void onDeviceHere(boolean isConnected);
		
		/**
		 * This method is called when an error occurs
		 * @param error : the error
		 * @param message : the error message
		 */
		void onError(Error error, String message);

		/**
		 * Events of the hashtable protocol, which no class here speaks, so the audio-jack path
		 * never raises them.
		 */
		default void onCancel() {}
		default void onClose() {}
		default void onDisplay(String data) {}
		default void onPrompt(String data) {}
		default void onMessage(String message) {}
		default void onEnabled(boolean enabled) {}
		default void onReset() {}
		default void onVerify(String text) {}
		default void onSecret(String secret) {}
	}
}
