/*
 * Holds the value sets that a hashtable-protocol reader's events are reported in, a process-wide
 * connection state with one optional listener, and the abstract handlers a subclass supplies. The
 * statics are written and read directly. setConnectionState records a state without telling
 * anyone, so a caller that wants stateListener to run must call notifyStateChanged after it. Every
 * handler below is abstract, so a concrete subclass must implement each one.
 */
package com.bbpos.listener;

import android.bluetooth.BluetoothDevice;

import com.bbpos.wisepad.CAPK;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

/**
 * The controller that a reader on the hashtable protocol reports to, through DeviceEventForwarder.
 * No class of this library speaks that protocol, so its events are declared here and left to a
 * subclass; the connection state is shared by all.
 */
abstract class DeviceController {
    /**
     * connectionState starts at NONE, and these two values are the only states setConnectionState
     * can record.
     */
    enum ConnectionState { NONE, CONNECTED }

    /**
     * Received by reportCardError and reportCardErrorMessage.
     */
    enum CardError { NONE, ICC, NOT_ICC, BAD_SWIPE, MCR, MAG_HEAD_FAIL, TAP_CARD_DETECTED, USE_ICC_CARD, KEY_ERROR }

    /**
     * Received by reportTransaction. NOT_ICC and CANCEL also appear in CardError and PinStatus,
     * but as separate enum types they never compare equal, so a value moves between them only by
     * name, and valueOf fails for a name the target type lacks.
     */
    enum TransactionResult {
        APPROVED, TERMINATED, DECLINED, CANCEL, CAPK_FAIL, NOT_ICC, CARD_BLOCKED, DEVICE_ERROR, CARD_NOT_SUPPORTED,
        MISSING_MANDATORY_DATA, NO_EMV_APPS, INVALID_ICC_DATA, CONDITION_NOT_SATISFIED, APPLICATION_BLOCKED, ICC_CARD_REMOVED
    }

    enum EntryMode { KEYPAD, PHONE }

    enum CommandError {
        UNKNOWN, CMD_NOT_AVAILABLE, COMM_ERROR, COMM_LINK_UNINITIALIZED, CRC_ERROR, DEVICE_BUSY, FAIL_TO_START_BTV2,
        FAIL_TO_START_SERIAL, INPUT_INVALID, INVALID_FUNCTION_IN_CURRENT_MODE, TIMEOUT, USB_DEVICE_NOT_FOUND,
        USB_DEVICE_PERMISSION_DENIED, USB_NOT_SUPPORTED, CHANNEL_BUFFER_FULL, BLUETOOTH_PERMISSION_DENIED
    }

    enum PrinterStatus { SUCCESS, NO_PAPER, OVERHEAT, WRONG_CMD, PRINTER_ERROR }

    /**
     * PinStatus (reportPinStatus) and PinResult (reportPinResult) share ENTERED, BYPASS, CANCEL
     * and TIMEOUT. WRONG_LENGTH has no PinResult member of that name, so
     * PinResult.valueOf(status.name()) throws IllegalArgumentException for it.
     */
    enum PinStatus { ENTERED, BYPASS, CANCEL, TIMEOUT, WRONG_LENGTH }

    enum PinResult { ENTERED, BYPASS, CANCEL, TIMEOUT, KEY_ERROR, INCORRECT_PIN, WRONG_PIN_LENGTH }

    enum InputMode { SWIPE, INSERT, TAP, SWIPE_OR_INSERT }

    enum DisplayMessage {
        AMOUNT_OK_OR_NOT, APPROVED, APPROVED_PLEASE_SIGN, AUTHORISING, CALL_YOUR_BANK, CANCEL_OR_ENTER,
        CAPK_LOADING_FAILED, CARD_ERROR, DECLINED, INCORRECT_PIN, INSERT_CARD, INSERT_OR_SWIPE_CARD,
        INSERT_OR_SWIPE_CARD_OR_TAP_ANOTHER_CARD, INSERT_OR_TAP_CARD, LAST_PIN_TRY, MULTIPLE_CARDS_DETECTED,
        NOT_ACCEPTED, ONLINE_REQUIRED, PIN_OK, PLEASE_WAIT, PRESENT_ONLY_ONE_CARD, PROCESSING, PROCESSING_ERROR,
        REFER_TO_YOUR_PAYMENT_DEVICE, REMOVE_CARD, SELECT_ACCOUNT, TAP_CARD_AGAIN, TRANSACTION_TERMINATED,
        TRY_AGAIN, TRY_ANOTHER_INTERFACE, USE_CHIP_READER, USE_MAG_STRIPE, WELCOME
    }

    /**
     * Received by reportBatteryLevel; only the two low states exist, so there is no value for a
     * normal charge.
     */
    enum BatteryLevel { LOW, CRITICALLY_LOW }

    /**
     * Received both by reportSetting, with a message, and by setSettingResult.
     */
    enum SettingResult { SUCCESS, TAG_NOT_FOUND, LENGTH_INCORRECT, TLV_INCORRECT, TAG_INCORRECT }

    /** The characters the reader's display shows for amounts and currencies. */
    enum DisplaySymbol {
        /**
         * Each letter is an upper-case constant except n, so DisplaySymbol.valueOf("N") throws
         * IllegalArgumentException while valueOf("n") succeeds; mapping characters by upper-casing
         * them misses that one.
         */
        A, B, C, D, E, F, G, H, I, J, K, L, M, n, O, P, Q, R, S, T, U, V, W, X, Y, Z,
        RUPEE, YEN, POUND, EURO, WON, DIRHAM, RIYAL, RIYAL_2, DOLLAR, SPACE, SLASH_AND_DOT, DOT, YUAN
    }

    /** whether a device is in use, and which */
    static boolean active;
    /**
     * Set alongside active. Nothing in this class clears either field when connectionState returns
     * to NONE, so callers keep the three consistent.
     */
    static BluetoothDevice activeDevice;
    static ConnectionState connectionState = ConnectionState.NONE;
    /** runs after each change of the connection state */
    static Runnable stateListener;

    static void setConnectionState(ConnectionState state) {
        connectionState = state;
    }

    /**
     * The listener is copied into a local first, so the null check and the run act on the same
     * Runnable even if stateListener is reassigned in between.
     */
    static void notifyStateChanged() {
        Runnable listener = stateListener;
        if (listener != null)
            listener.run();
    }

    abstract void cancelSession();
    abstract void clearDisplay();
    abstract void closeSession();
    abstract void disconnect();
    abstract void endSession();
    abstract void endSilent();
    abstract void endTransaction();
    abstract void finishStep();
    abstract void goToStep(Step step);
    abstract void handleApdu(boolean success, String apdu, int length);
    abstract void handleAtr(boolean activated, String ksn, String atr, int atrLength);
    /**
     * The tables are java.util.Hashtable, which rejects null keys and values, so a caller must
     * leave an absent field out rather than put null.
     */
    abstract void handleData(boolean success, Hashtable<String, String> table);
    abstract void handleEvent(boolean success, Hashtable<String, String> table);
    abstract void handleExtra(Hashtable<String, String> table);
    abstract void handleNotify(boolean success, Hashtable<String, String> table);
    abstract void handleResponse(Hashtable<String, String> table);
    abstract void handleUpdate(boolean success, Hashtable<String, String> table);
    /**
     * Takes com.bbpos.wisepad.CAPK, as imported above, not the emvswipe package's CAPK that
     * UpdateCapkTask encodes; setCapkList takes a list of the same wisepad type.
     */
    abstract void loadCapk(CAPK capk);
    abstract void logDebug(String message);
    abstract void logMessage(String message);
    abstract void markFinished();
    abstract void populateList(ArrayList<String> list);
    abstract void reportBatteryLevel(BatteryLevel level);
    abstract void reportCardError(CardError error, Hashtable<String, String> data);
    abstract void reportCardErrorMessage(CardError error, String message);
    abstract void reportCommandError(CommandError error, String data);
    abstract void reportPinResult(PinResult result, Hashtable<String, String> data);
    abstract void reportPinStatus(PinStatus status, String message);
    abstract void reportProgress(int progress);
    abstract void reportSetting(SettingResult result, String message);
    abstract void reportTransaction(TransactionResult result, Hashtable<String, String> data);
    abstract void resetDevice();
    abstract void resetToStep(Step step);
    abstract void selectionDone();
    abstract void setAutoSleep(boolean on);
    abstract void setBeep(boolean on);
    abstract void setBusy(boolean busy);
    abstract void setCapkList(List<CAPK> capks);
    abstract void setChoices(String[] choices);
    abstract void setEnabled(boolean enabled);
    abstract void setEntryMode(EntryMode mode);
    abstract void setInputMode(InputMode mode);
    abstract void setKeyTable(Hashtable<Integer, String> table);
    abstract void setMessageFlag(boolean flag, String message);
    abstract void setOptions(String[] options);
    abstract void setPowerSave(boolean on);
    abstract void setPrinterStatus(PrinterStatus status);
    abstract void setReady();
    abstract void setSettingResult(SettingResult result);
    abstract void setSilent(boolean silent);
    abstract void setStatusFlag(int id, boolean on);
    abstract void setTitle(String title);
    abstract void setToggle(boolean on);
    abstract void setVersion(String version);
    abstract void setVibrate(boolean on);
    abstract void showDisplayMessage(DisplayMessage message);
    abstract void showFlagMessage(boolean flag, String message);
    abstract void showInfo(String info);
    abstract void showText(String text);
    abstract void startReady();
    abstract void updateInfo(String info);
    abstract void updateSettings(Hashtable<String, String> table);
}
