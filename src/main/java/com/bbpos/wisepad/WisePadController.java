/*
 * Connects an app to a Bluetooth EMV reader. Each public request method forwards to a
 * CipherModeBytes core, and the core reports the reader's status codes and reply frames to the
 * inner Events class, which decodes them into enums and string tables. Every listener call passes
 * through callback, which queues it on one single-thread executor, so the listener hears events
 * one at a time, in decoding order, and never on the thread that decoded them. One shared instance
 * lives in a static field; getInstance replaces its listener, and each event is bound to the
 * listener that was current when it was decoded.
 */
package com.bbpos.wisepad;

import android.bluetooth.BluetoothDevice;
import android.content.Context;

import com.bbpos.crypto2.CipherModeBytes;
import com.bbpos.crypto2.Command;
import com.bbpos.crypto2.DeviceController;
import com.bbpos.crypto2.Hex;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The Bluetooth EMV reader's controller. Requests go out through the crypto2 core; the reader's
 * frames come back as listener callbacks on a callback thread. The reader speaks the frames of
 * crypto2.DeviceProtocol; its replies are:
 * - status frames: 01 busy, 02 command not available, 03 input invalid, 04 timeout, 05 waiting for
 *   a card (the CheckCardMode ordinal), 06 card check cancelled;
 * - 30 01 device info: TLV with D7 firmware version (ASCII), D3 product id, C0 battery percentage;
 * - 7A 01 check card: the CheckCardResult ordinal, then TLV with C2 KSN, C3 and C4 encrypted
 *   tracks 1 and 2, and 5A, 5F24, 5F20 masked PAN, expiry and name (ASCII);
 * - A0 a request of the EMV kernel, A1 an outcome, with the sub-commands of the audio EMV reader;
 * - 0E 01 PIN entry: the PinEntryResult ordinal, then TLV with C2 KSN and C6 PIN block.
 * The host answers with: setAmount 18 (TLV of amount 9F02, cashback 9F03, currency 5F2A, type 9C
 * and currency letters DF02), cancelSetAmount 10 (FE), selectApplication 06 (index + 1),
 * cancelSelectApplication 10 (FF), sendTerminalTime 70, sendServerConnectivity 68 (00 yes),
 * sendOnlineProcessResult 118, sendFinalConfirmResult 72 (01 yes).
 */
public class WisePadController {
    public enum CheckCardMode { SWIPE, INSERT, TAP, SWIPE_OR_INSERT }

    /**
     * The first byte of a check-card reply picks a constant by ordinal modulo 11, so this order is
     * the reader's numbering and must not change.
     */
    public enum CheckCardResult { NONE, ICC, NOT_ICC, BAD_SWIPE, MCR, MAG_HEAD_FAIL, NO_RESPONSE, TRACK2_ONLY, NFC_TRACK2, USE_ICC_CARD, TAP_CARD_DETECTED }

    public enum EmvOption { START, START_WITH_FORCE_ONLINE }

    public enum StartEmvResult { SUCCESS, FAIL }

    /**
     * setAmount maps these by ordinal onto its table of type codes, so that table must change
     * whenever constants are added or reordered.
     */
    public enum TransactionType { GOODS, SERVICES, CASHBACK, INQUIRY, TRANSFER, PAYMENT, REFUND }

    /** The kernel's outcomes, in the order the reader numbers them. */
    public enum TransactionResult {
        APPROVED, TERMINATED, DECLINED, CANCEL, CAPK_FAIL, NOT_ICC, CARD_BLOCKED, DEVICE_ERROR,
        CARD_NOT_SUPPORTED, MISSING_MANDATORY_DATA, NO_EMV_APPS, INVALID_ICC_DATA, CONDITION_NOT_SATISFIED,
        APPLICATION_BLOCKED, ICC_CARD_REMOVED, SELECT_APP_FAIL, CARD_SCHEME_NOT_MATCHED
    }

    /**
     * Events.onError converts the core's ErrorCode by name, so every name the core can send needs
     * a constant here.
     */
    public enum Error { UNKNOWN, CMD_NOT_AVAILABLE, TIMEOUT, DEVICE_BUSY, INPUT_INVALID, CRC_ERROR, FAIL_TO_START_BTV2 }

    /** The letters of a currency's code, as the reader's display shows them. */
    public enum CurrencyCharacter { A, B, C, D, E, F, G, H, I, J, K, L, M, N, O, P, Q, R, S, T, U, V, W, X, Y, Z }

    /**
     * A PIN reply's first byte picks a constant by ordinal modulo 4.
     */
    public enum PinEntryResult { ENTERED, BYPASS, CANCEL, TIMEOUT }

    public enum PinEntrySource { KEYPAD }

    public enum BatteryStatus { LOW, CRITICALLY_LOW }

    public enum DisplayText { }

    public enum SessionError { }

    public enum TerminalSettingStatus { }

    public enum PhoneEntryResult { }

    public enum PrintResult { }

    public interface WisePadControllerListener {
        void onAudioDeviceNotFound();
        void onBatteryLow(BatteryStatus batteryStatus);
        void onConnected(BluetoothDevice bluetoothDevice);
        void onDevicePlugged();
        void onDeviceUnplugged();
        void onDisconnected();
        void onError(Error errorState, String message);
        void onPrintDataCancelled();
        void onPrintDataEnd();
        void onRequestAdviceProcess(String adviceData);
        void onRequestCheckServerConnectivity();
        void onRequestClearDisplay();
        void onRequestDisplayText(DisplayText displayText);
        void onRequestFinalConfirm();
        void onRequestInsertCard();
        void onRequestOnlineProcess(String onlineData);
        void onRequestPanConfirm();
        void onRequestPinEntry(PinEntrySource pinEntrySource);
        void onRequestPrintData(int i, boolean b);
        void onRequestReferProcess(String last4DigitOfPAN);
        void onRequestSelectApplication(ArrayList<String> applications);
        void onRequestSetAmount();
        void onRequestTerminalTime();
        void onRequestVerifyID(String verifyId);
        void onReturnAmount(Hashtable<String, String> data);
        void onReturnAmountConfirmResult(boolean isConfirmed);
        void onReturnApduResult(boolean isSuccess, String apduResponse, int apduResponseLength);
        void onReturnApduResultWithPkcs7Padding(boolean isSuccess, String apduResponse);
        void onReturnBatchData(String tlv);
        void onReturnCAPKDetail(CAPK capk);
        void onReturnCAPKList(List<CAPK> capkList);
        void onReturnCAPKLocation(String locationResult);
        void onReturnCancelCheckCardResult(boolean isSuccess);
        void onReturnCheckCardResult(CheckCardResult result, Hashtable<String, String> decodeData);
        void onReturnDeviceInfo(Hashtable<String, String> deviceInfoData);
        void onReturnDisableInputAmountResult(boolean isSuccess);
        void onReturnEmvCardBalance(boolean isSuccess, String balance);
        void onReturnEmvCardDataResult(boolean isSuccess, String cardData);
        void onReturnEmvCardNumber(String cardNumber);
        void onReturnEmvLoadLog(String[] result);
        void onReturnEmvReport(String emvReport);
        void onReturnEmvReportList(Hashtable<String, String> emvReportList);
        void onReturnEmvTransactionLog(String[] result);
        void onReturnEnableInputAmountResult(boolean isSuccess);
        void onReturnEncryptDataResult(boolean isSuccess, Hashtable<String, String> decodeData);
        void onReturnEncryptPinResult(Hashtable<String, String> result);
        void onReturnInjectSessionKeyResult(boolean isSuccess, Hashtable<String, String> decodeData);
        void onReturnMagStripeCardNumber(CheckCardResult result, String cardNumber);
        void onReturnPanConfirmResult(boolean isConfirmed);
        void onReturnPhoneNumber(PhoneEntryResult phoneEntryResult, String phoneNumber);
        void onReturnPinEntryResult(PinEntryResult result, Hashtable<String, String> decodeData);
        void onReturnPowerOffIccResult(boolean isSuccess);
        void onReturnPowerOnIccResult(boolean isSuccess, String ksn, String atr, int atrLength);
        void onReturnPrintResult(PrintResult result);
        void onReturnReadTerminalSettingResult(TerminalSettingStatus status, String data);
        void onReturnReversalData(String tlv);
        void onReturnScanResults(List<BluetoothDevice> foundDevices);
        void onReturnStartEmvResult(StartEmvResult result, String failReason);
        void onReturnTransactionLog(String tlv);
        void onReturnTransactionResult(TransactionResult result);
        void onReturnTransactionResult(TransactionResult result, Hashtable<String, String> decodeData);
        void onReturnUpdateCAPKResult(boolean isSuccess);
        void onReturnUpdateTerminalSettingResult(TerminalSettingStatus status);
        void onReturnViposBatchExchangeApduResult(Hashtable<Integer, String> tlvList);
        void onReturnViposExchangeApduResult(String tlv);
        void onScanStopped();
        void onScanTimeout();
        void onSessionError(SessionError sessionError, String message);
        void onSessionInitialized();
        void onWaitingForCard(CheckCardMode checkCardMode);
        void onWaitingReprintOrPrintNext();
    }

    /**
     * Set by the first getInstance call and never cleared afterwards.
     */
    private static WisePadController instance;
    private static volatile boolean debugLogEnabled;

    /**
     * Volatile because getInstance replaces it on the caller's thread while callback reads it on
     * whatever thread decodes the reader's events.
     */
    private volatile WisePadControllerListener listener;
    /**
     * Built with an Events instance, so everything the core reports comes back into this
     * controller.
     */
    private final CipherModeBytes core;
    /**
     * One thread for all listener calls keeps them in the order they were decoded.
     */
    private final ExecutorService callbacks = Executors.newSingleThreadExecutor();
    /**
     * Volatile for the same reason as listener; onConnected reads it to report which reader
     * connected.
     */
    private volatile BluetoothDevice device;

    private WisePadController(WisePadControllerListener listener) {
        this.listener = listener;
        this.core = new CipherModeBytes(new Events());
    }

    /** The one shared controller; each call makes the given listener the one that hears it. */
    public static synchronized WisePadController getInstance(Context context, WisePadControllerListener listener) {
        // A later call keeps the existing instance and only swaps its listener. Events that are
        // already queued still go to the listener they captured.
        if (instance == null)
            instance = new WisePadController(listener);
        instance.listener = listener;
        return instance;
    }

    public static void setDebugLogEnabled(boolean enabled) {
        debugLogEnabled = enabled;
    }

    /**
     * One deferred listener call, so callback can run it on the executor.
     */
    private interface Event {
        void to(WisePadControllerListener listener);
    }

    /** Delivers an event to the listener of the moment it happened. */
    private void callback(final Event event) {
        // Read once, here: an event queued before the listener changes still reaches the old
        // listener, and a null listener makes the event be dropped when it runs.
        final WisePadControllerListener l = listener;
        callbacks.execute(new Runnable() {
            public void run() {
                if (l != null)
                    event.to(l);
            }
        });
    }

    // ---- requests ----

    public void connect(BluetoothDevice device) {
        // Stored before the core connects, so it is already set when the connected event arrives.
        this.device = device;
        core.connect(device);
    }

    public void disconnect() {
        core.disconnect();
    }

    public boolean isDevicePresent() {
        return core.isConnected();
    }

    public void resetWisePadController() {
        core.reset();
    }

    public void getDeviceInfo() {
        core.getDeviceInfo();
    }

    public void checkCard() {
        core.checkCard(false);
    }

    public void startSwipe() {
        core.checkCard(true);
    }

    public void cancelCheckCard() {
        core.cancelCheckCard();
    }

    public void startEmv(EmvOption option) {
        // START_WITH_FORCE_ONLINE is the only value that sets the core's flag; START and null
        // clear it.
        core.startEmv(option == EmvOption.START_WITH_FORCE_ONLINE);
    }

    /** The table's emvOption, an EmvOption or its name; the reader takes no other entry. */
    public void startEmv(Hashtable<String, Object> data) {
        Object option = data.get("emvOption");
        // Comparing toString accepts either the enum constant or its name as a String. A missing
        // key or any other value counts as START.
        core.startEmv(option != null && EmvOption.START_WITH_FORCE_ONLINE.name().equals(option.toString()));
    }

    /** Amounts are decimal text, the currency code up to four digits. */
    public boolean setAmount(String amount, String cashbackAmount, String currencyCode, TransactionType type, CurrencyCharacter[] currencyCharacters) {
        // Both amounts must be digits with an optional fractional part, so a cashback of "0" is
        // required even when none applies. The currency code must be one to four digits.
        if (amount == null || !amount.matches("\\d+(\\.\\d+)?") || cashbackAmount == null || !cashbackAmount.matches("\\d+(\\.\\d+)?")
                || currencyCode == null || !currencyCode.matches("\\d{1,4}") || type == null) {
            // The error goes through the executor like any event from the reader, so the listener
            // hears it after this method has already returned false.
            callback(l -> l.onError(Error.INPUT_INVALID, ""));
            return false;
        }
        // When currencyCharacters is null the DF02 entry goes out with length 00 and no value.
        StringBuilder letters = new StringBuilder();
        if (currencyCharacters != null)
            for (CurrencyCharacter c : currencyCharacters)
                letters.append(c.name());
        // Indexed by TransactionType ordinal: GOODS and SERVICES both give 00, and REFUND (ordinal
        // 6) gives 20.
        String[] typeCodes = { "00", "00", "09", "31", "40", "50", "20" };
        // The point is simply dropped, so the caller's digits after it become the minor units:
        // "12.34" becomes 1234, then "000000001234", which gives 9F0206000000001234. Currency "12"
        // is padded to "  12", then "0012". Letters R, U, B give DF0203 followed by the hex of
        // their three bytes. A digit string beyond the long range makes Long.parseLong throw
        // NumberFormatException.
        String tlv = "9F0206" + String.format("%012d", Long.parseLong(amount.replace(".", "")))
                + "9F0306" + String.format("%012d", Long.parseLong(cashbackAmount.replace(".", "")))
                + "5F2A02" + String.format("%4s", currencyCode).replace(' ', '0')
                + "9C01" + typeCodes[type.ordinal()]
                + "DF02" + String.format("%02X", letters.length()) + Hex.toHex(letters.toString().getBytes());
        core.setAmount(tlv);
        return true;
    }

    public void cancelSetAmount() {
        core.cancelSetAmount();
    }

    public void selectApplication(int index) {
        core.selectApplication(index);
    }

    public void cancelSelectApplication() {
        core.cancelSelectApplication();
    }

    public void sendTerminalTime(String terminalTime) {
        core.sendTerminalTime(terminalTime);
    }

    public void sendServerConnectivity(boolean connected) {
        core.sendServerConnectivity(connected);
    }

    public void sendFinalConfirmResult(boolean confirmed) {
        core.sendFinalConfirmResult(confirmed);
    }

    /** A missing answer goes as an empty TLV: the host could not be reached. */
    public void sendOnlineProcessResult(String tlv) {
        core.sendOnlineProcessResult(tlv == null ? "" : tlv);
    }

    /** PIN entry on the pad: pinEntryTimeout (seconds, an Integer) and randomNumber (hex). */
    public void startPinEntry(Hashtable<String, Object> data) {
        // A missing timeout goes as 0 and a missing random number as an empty array. A timeout
        // whose text is not an integer makes Integer.parseInt throw NumberFormatException.
        Object timeout = data.get("pinEntryTimeout");
        Object random = data.get("randomNumber");
        core.startPinEntry(timeout == null ? 0 : Integer.parseInt(timeout.toString()), random == null ? new byte[0] : Hex.toBytes(random.toString()));
    }

    public void cancelPinEntry() {
        core.cancelPinEntry();
    }

    // ---- what the reader says ----

    private static Hashtable<String, String> tlv(byte[] data, int from) {
        // Reads tag-length-value entries from data, starting at from, into a table of hex strings
        // keyed by the tag's hex.
        Hashtable<String, String> table = new Hashtable<String, String>();
        int i = from;
        // The loop stops when fewer than two bytes remain, so one stray trailing byte is ignored.
        while (i + 1 < data.length) {
            int start = i;
            // When the first tag byte has all five low bits set, the tag takes two bytes: 5F then
            // 24 gives 5F24, and 9F then 02 gives 9F02. Any other first byte, such as C2, is a tag
            // on its own.
            if ((data[i++] & 0x1f) == 0x1f)
                i++;
            String tag = Hex.toHex(java.util.Arrays.copyOfRange(data, start, i));
            // The length is a single byte, 0 to 255. A value that runs past the end of data is cut
            // off at the end. A repeated tag overwrites the earlier entry.
            int length = data[i++] & 0xff;
            table.put(tag, Hex.toHex(java.util.Arrays.copyOfRange(data, i, Math.min(data.length, i + length))));
            i += length;
        }
        return table;
    }

    private static String ascii(String hex) {
        // Null passes through, so an absent tag stays absent. The bytes are decoded with the
        // platform's default charset.
        return hex == null ? null : new String(Hex.toBytes(hex));
    }

    private final class Events implements DeviceController {
        public void onConnected() {
            // The device is read when the event arrives, not when the listener runs.
            final BluetoothDevice d = device;
            callback(l -> l.onConnected(d));
        }

        public void onDisconnected() {
            callback(l -> l.onDisconnected());
        }

        public void onError(final ErrorCode error, final String message) {
            // valueOf throws IllegalArgumentException if the ErrorCode name has no matching Error
            // constant.
            callback(l -> l.onError(Error.valueOf(error.name()), message));
        }

        public void onStatus(int code, final int value) {
            switch (code) {
                case 1: callback(l -> l.onError(Error.DEVICE_BUSY, "")); break;
                case 2: callback(l -> l.onError(Error.CMD_NOT_AVAILABLE, "")); break;
                case 3: callback(l -> l.onError(Error.INPUT_INVALID, "")); break;
                case 4: callback(l -> l.onError(Error.TIMEOUT, "")); break;
                // The modulo keeps any byte in range: 5 gives index 1, which is INSERT.
                case 5: callback(l -> l.onWaitingForCard(CheckCardMode.values()[value % 4])); break;
                case 6: callback(l -> l.onReturnCancelCheckCardResult(true)); break;
                default: break;
            }
        }

        public void onReply(Command reply) {
            final byte[] data = reply.data;
            final int sub = reply.subCommand & 0xff;
            // The decimal cases are the reply commands: 48 is 30, 122 is 7A and 14 is 0E in hex.
            switch (reply.command & 0xff) {
                case 48: {
                    Hashtable<String, String> t = tlv(data, 0);
                    final Hashtable<String, String> info = new Hashtable<String, String>();
                    // Only tags that are present become keys, so a listener must allow for missing
                    // firmwareVersion or batteryPercentage.
                    if (t.containsKey("D7"))
                        info.put("firmwareVersion", ascii(t.get("D7")));
                    if (t.containsKey("C0"))
                        info.put("batteryPercentage", Integer.toString(Integer.parseInt(t.get("C0"), 16)));
                    callback(l -> l.onReturnDeviceInfo(info));
                    break;
                }
                case 122: {
                    // The ordinal wraps modulo 11, so 12 gives 1, which is ICC. The TLV part
                    // starts after that byte.
                    final CheckCardResult result = CheckCardResult.values()[(data[0] & 0xff) % CheckCardResult.values().length];
                    Hashtable<String, String> t = tlv(data, 1);
                    final Hashtable<String, String> card = new Hashtable<String, String>();
                    String[][] names = { { "C2", "ksn" }, { "C3", "encTrack1" }, { "C4", "encTrack2" },
                            { "5A", "maskedPAN" }, { "5F24", "expiryDate" }, { "5F20", "cardholderName" } };
                    for (String[] n : names)
                        if (t.containsKey(n[0]))
                            card.put(n[1], n[0].startsWith("C") ? t.get(n[0]) : ascii(t.get(n[0])));
                    callback(l -> l.onReturnCheckCardResult(result, card));
                    break;
                }
                case 14: {
                    // Same modulo rule with 4 constants: 5 gives BYPASS. C2 is reported as ksn and
                    // C6 as epb.
                    final PinEntryResult result = PinEntryResult.values()[(data[0] & 0xff) % PinEntryResult.values().length];
                    Hashtable<String, String> t = tlv(data, 1);
                    final Hashtable<String, String> pin = new Hashtable<String, String>();
                    if (t.containsKey("C2"))
                        pin.put("ksn", t.get("C2"));
                    if (t.containsKey("C6"))
                        pin.put("epb", t.get("C6"));
                    callback(l -> l.onReturnPinEntryResult(result, pin));
                    break;
                }
                case 0xA0:
                    request(sub, data);
                    break;
                case 0xA1:
                    outcome(sub, data);
                    break;
                default:
                    break;
            }
        }

        private void request(int request, byte[] data) {
            final String hex = Hex.toHex(data);
            // Verify-ID and refer requests take the whole payload as text; online and advice
            // requests take it as hex.
            final String text = new String(data);
            switch (request) {
                case 1: {
                    final ArrayList<String> apps = new ArrayList<String>();
                    // Each entry is one byte that is skipped, a length byte, and then that many
                    // bytes of name. So {0, 3, A, B, C, 1, 2, X, Y} yields "ABC" and "XY".
                    for (int i = 0; i + 1 < data.length; i += 2 + (data[i + 1] & 0xff))
                        apps.add(new String(data, i + 2, data[i + 1] & 0xff));
                    callback(l -> l.onRequestSelectApplication(apps));
                    break;
                }
                case 2: callback(l -> l.onRequestSetAmount()); break;
                case 3: callback(l -> l.onRequestPinEntry(PinEntrySource.KEYPAD)); break;
                case 4: callback(l -> l.onRequestVerifyID(text)); break;
                case 5: callback(l -> l.onRequestCheckServerConnectivity()); break;
                case 6: callback(l -> l.onRequestOnlineProcess(hex)); break;
                case 7: callback(l -> l.onRequestTerminalTime()); break;
                case 9: callback(l -> l.onRequestClearDisplay()); break;
                case 10: callback(l -> l.onRequestReferProcess(text)); break;
                case 11: callback(l -> l.onRequestAdviceProcess(hex)); break;
                case 12: callback(l -> l.onRequestFinalConfirm()); break;
                default: break;
            }
        }

        private void outcome(int outcome, final byte[] data) {
            final String hex = Hex.toHex(data);
            if (outcome == 1) {
                // Only the low bit of the first byte counts: even gives SUCCESS and odd gives
                // FAIL.
                callback(l -> l.onReturnStartEmvResult(StartEmvResult.values()[data[0] & 1], ""));
            } else if (outcome == 2) {
                callback(l -> l.onReturnBatchData(hex));
            } else if (outcome == 3) {
                callback(l -> l.onReturnReversalData(hex));
            } else if (outcome == 4) {
                // The first byte picks the outcome modulo 17. The remaining bytes are decoded as
                // TLV and passed along with it.
                final WisePadController.TransactionResult result = WisePadController.TransactionResult.values()[(data[0] & 0xff) % WisePadController.TransactionResult.values().length];
                final Hashtable<String, String> t = tlv(data, 1);
                callback(l -> l.onReturnTransactionResult(result, t));
            }
        }
    }
}
