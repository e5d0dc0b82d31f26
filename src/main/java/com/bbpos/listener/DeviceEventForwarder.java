/*
 * Adapts the Device SDK's listener callbacks into calls on one DeviceController. Each SDK enum is
 * translated to the matching DeviceController enum through an if-chain, and tables and strings are
 * passed on mostly unchanged. CapkInfo and terminal-setting results are converted through
 * ValueConverter first. A value that a chain does not list ends the callback with no call, so
 * unmapped SDK values are dropped without notice. Close and the USB failures also clear
 * DeviceController's static connection fields and notify state listeners before the instance is
 * told. Many callbacks are empty and discard their event.
 */
package com.bbpos.listener;

import com.bbpos.audio.CapkInfo;
import com.bbpos.audio.Device;
import com.bbpos.audio.Device.BatteryLevelType;
import com.bbpos.audio.Device.CardErrorType;
import com.bbpos.audio.Device.CardModeType;
import com.bbpos.audio.Device.CommandErrorType;
import com.bbpos.audio.Device.DisplayMessageType;
import com.bbpos.audio.Device.EntryModeType;
import com.bbpos.audio.Device.PinResultType;
import com.bbpos.audio.Device.PinStatusType;
import com.bbpos.audio.Device.PrinterStatusType;
import com.bbpos.audio.Device.TransactionOutcome;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

/**
 * Package-private, so the SDK only receives it from code in this package that builds it with a
 * DeviceController.
 */
final class DeviceEventForwarder implements Device.DeviceListener {

    /**
     * Every forwarding callback calls this controller. It is set once by the constructor and never
     * null-checked, so it must be non-null before the SDK delivers any event.
     */
    private DeviceController device;

    protected DeviceEventForwarder(DeviceController controller) {
        device = controller;
    }

    /**
     * Abort and cancel reach different controller methods: closeSession here and cancelSession in
     * onCancel.
     */
    public final void onAbort() {
        device.closeSession();
    }

    /**
     * Alerts are accepted and discarded, and no controller state changes.
     */
    public final void onAlert(Device.AlertType type) {
    }

    /**
     * A null table is reported as a failed-or-passed empty APDU of length 0, and a missing "apdu"
     * key becomes "". The length comes from "apduLength" when it parses. Otherwise the string
     * length is used, so {"apdu":"9000"} with no length gives a count of 4 characters, not 2
     * bytes.
     */
    public final void onApduResponse(boolean isSuccess, Hashtable<String, String> data) {
        if (data == null) {
            device.handleApdu(isSuccess, "", 0);
            return;
        }
        String apdu = data.get("apdu");
        if (apdu == null) {
            apdu = "";
        }
        int count;
        // Use the string length when no valid length is supplied
        try {
            count = Integer.parseInt(data.get("apduLength"));
        } catch (Exception ex) {
            count = apdu.length();
        }
        device.handleApdu(isSuccess, apdu, count);
    }

    /**
     * Unlike onApduResponse, this has no fallbacks. A null table throws NullPointerException, and
     * a missing or non-numeric "atrLength" makes Integer.parseInt throw NumberFormatException to
     * the SDK caller. A missing "ksn" or "atr" is forwarded as null.
     */
    public final void onAtrData(boolean activate, Hashtable<String, String> data) {
        String atr = data.get("atr");
        int atrLength = Integer.parseInt(data.get("atrLength"));
        String ksn = data.get("ksn");
        device.handleAtr(activate, ksn, atr, atrLength);
    }

    public final void onAuxFlag(boolean autoSleep) {
        device.setAutoSleep(autoSleep);
    }

    /**
     * Only CRITICALLY_LOW and LOW are forwarded. Any other battery level produces no report.
     */
    public final void onBatteryLevel(Device.BatteryLevelType type) {
        if (type == BatteryLevelType.CRITICALLY_LOW) {
            device.reportBatteryLevel(DeviceController.BatteryLevel.CRITICALLY_LOW);
            return;
        }
        if (type == BatteryLevelType.LOW) {
            device.reportBatteryLevel(DeviceController.BatteryLevel.LOW);
            return;
        }
    }

    public final void onBeep(boolean enabled) {
        device.setBeep(enabled);
    }

    public final void onBusy(boolean busy) {
        device.setBusy(busy);
    }

    public final void onCancel() {
        device.cancelSession();
    }

    public final void onCapk(CapkInfo capk) {
        device.loadCapk(ValueConverter.toCapk(capk));
    }

    /**
     * Converts each CapkInfo in list order into a new list, so an empty SDK list forwards an empty
     * list. The raw List type means the controller receives whatever ValueConverter.toCapk
     * returns, without compile-time element checks.
     */
    public final void onCapkList(List<CapkInfo> capks) {
        List result = new ArrayList();
        for (int i = 0; i < capks.size(); i++) {
            result.add(ValueConverter.toCapk(capks.get(i)));
        }
        device.setCapkList(result);
    }

    /**
     * The BAD_SWIPE starting value is overwritten in every branch that reaches the report, and
     * unlisted types return before it. NO_CARD is reported as NONE. The error table goes to the
     * controller as received.
     */
    public final void onCardError(Device.CardErrorType type, Hashtable<String, String> errorData) {
        DeviceController.CardError error = DeviceController.CardError.BAD_SWIPE;
        if (type == CardErrorType.BAD_SWIPE) {
            error = DeviceController.CardError.BAD_SWIPE;
        } else if (type == CardErrorType.ICC) {
            error = DeviceController.CardError.ICC;
        } else if (type == CardErrorType.MAG_HEAD_FAIL) {
            error = DeviceController.CardError.MAG_HEAD_FAIL;
        } else if (type == CardErrorType.MCR) {
            error = DeviceController.CardError.MCR;
        } else if (type == CardErrorType.NOT_ICC) {
            error = DeviceController.CardError.NOT_ICC;
        } else if (type == CardErrorType.NO_CARD) {
            error = DeviceController.CardError.NONE;
        } else if (type == CardErrorType.TAP_CARD_DETECTED) {
            error = DeviceController.CardError.TAP_CARD_DETECTED;
        } else if (type == CardErrorType.USE_ICC_CARD) {
            error = DeviceController.CardError.USE_ICC_CARD;
        } else if (type == CardErrorType.KEY_ERROR) {
            error = DeviceController.CardError.KEY_ERROR;
        } else {
            return;
        }
        device.reportCardError(error, errorData);
    }

    /**
     * Handles a narrower set of six types than onCardError. TAP_CARD_DETECTED, USE_ICC_CARD and
     * KEY_ERROR are dropped here, and NO_CARD again becomes NONE.
     */
    public final void onCardErrorMessage(Device.CardErrorType type, String message) {
        DeviceController.CardError error = DeviceController.CardError.BAD_SWIPE;
        if (type == CardErrorType.BAD_SWIPE) {
            error = DeviceController.CardError.BAD_SWIPE;
        } else if (type == CardErrorType.ICC) {
            error = DeviceController.CardError.ICC;
        } else if (type == CardErrorType.MAG_HEAD_FAIL) {
            error = DeviceController.CardError.MAG_HEAD_FAIL;
        } else if (type == CardErrorType.MCR) {
            error = DeviceController.CardError.MCR;
        } else if (type == CardErrorType.NOT_ICC) {
            error = DeviceController.CardError.NOT_ICC;
        } else if (type == CardErrorType.NO_CARD) {
            error = DeviceController.CardError.NONE;
        } else {
            return;
        }
        device.reportCardErrorMessage(error, message);
    }

    public final void onChoices(String[] choices) {
        device.setChoices(choices);
    }

    public final void onClear() {
        device.clearDisplay();
    }

    /**
     * Order matters. The static active flag, activeDevice and connection state are cleared first,
     * so state listeners notified next see the disconnected state. Only then is this controller
     * instance reset.
     */
    public final void onClose() {
        DeviceController.active = false;
        DeviceController.activeDevice = null;
        DeviceController.setConnectionState(DeviceController.ConnectionState.NONE);
        DeviceController.notifyStateChanged();
        device.resetDevice();
    }

    /**
     * Several SDK types share one controller error. CMD_NOT_SUPPORT becomes CMD_NOT_AVAILABLE,
     * ILLEGAL_STATE becomes FAIL_TO_START_BTV2 and WAITING_FOR_DEVICE becomes DEVICE_BUSY.
     * FIRMWARE_NOT_SUPPORTED, VOLUME_WARNING_NOT_ACCEPTED and any unlisted type produce no report.
     */
    public final void onCommandResult(Device.CommandErrorType type, String data) {
        if (type == CommandErrorType.CMD_NOT_AVAILABLE) {
            device.reportCommandError(DeviceController.CommandError.CMD_NOT_AVAILABLE, data);
            return;
        }
        if (type == CommandErrorType.CMD_NOT_SUPPORT) {
            device.reportCommandError(DeviceController.CommandError.CMD_NOT_AVAILABLE, data);
            return;
        }
        if (type == CommandErrorType.COMM_ERROR) {
            device.reportCommandError(DeviceController.CommandError.COMM_ERROR, data);
            return;
        }
        if (type == CommandErrorType.COMM_LINK_UNINITIALIZED) {
            device.reportCommandError(DeviceController.CommandError.COMM_LINK_UNINITIALIZED, data);
            return;
        }
        if (type == CommandErrorType.CRC_ERROR) {
            device.reportCommandError(DeviceController.CommandError.CRC_ERROR, data);
            return;
        }
        if (type == CommandErrorType.DEVICE_BUSY) {
            device.reportCommandError(DeviceController.CommandError.DEVICE_BUSY, data);
            return;
        }
        if (type == CommandErrorType.FAIL_TO_START_BTV2) {
            device.reportCommandError(DeviceController.CommandError.FAIL_TO_START_BTV2, data);
            return;
        }
        if (type == CommandErrorType.FIRMWARE_NOT_SUPPORTED) {
            return;
        }
        if (type == CommandErrorType.ILLEGAL_STATE) {
            device.reportCommandError(DeviceController.CommandError.FAIL_TO_START_BTV2, data);
            return;
        }
        if (type == CommandErrorType.INPUT_INVALID) {
            device.reportCommandError(DeviceController.CommandError.INPUT_INVALID, data);
            return;
        }
        if (type == CommandErrorType.INVALID_FUNCTION_IN_CURRENT_MODE) {
            device.reportCommandError(DeviceController.CommandError.INVALID_FUNCTION_IN_CURRENT_MODE, data);
            return;
        }
        if (type == CommandErrorType.TIMEOUT) {
            device.reportCommandError(DeviceController.CommandError.TIMEOUT, data);
            return;
        }
        if (type == CommandErrorType.UNKNOWN) {
            device.reportCommandError(DeviceController.CommandError.UNKNOWN, data);
            return;
        }
        if (type == CommandErrorType.VOLUME_WARNING_NOT_ACCEPTED) {
            return;
        }
        if (type == CommandErrorType.WAITING_FOR_DEVICE) {
            device.reportCommandError(DeviceController.CommandError.DEVICE_BUSY, data);
            return;
        }
        if (type == CommandErrorType.FAIL_TO_START_SERIAL) {
            device.reportCommandError(DeviceController.CommandError.FAIL_TO_START_SERIAL, data);
            return;
        }
        if (type == CommandErrorType.USB_DEVICE_NOT_FOUND) {
            // The three USB failures tear down the shared connection state in the same order as
            // onClose before reporting the error. Code reacting to the error therefore already
            // sees state NONE and no active device.
            DeviceController.active = false;
            DeviceController.activeDevice = null;
            DeviceController.setConnectionState(DeviceController.ConnectionState.NONE);
            DeviceController.notifyStateChanged();
            device.reportCommandError(DeviceController.CommandError.USB_DEVICE_NOT_FOUND, data);
            return;
        }
        if (type == CommandErrorType.USB_DEVICE_PERMISSION_DENIED) {
            DeviceController.active = false;
            DeviceController.activeDevice = null;
            DeviceController.setConnectionState(DeviceController.ConnectionState.NONE);
            DeviceController.notifyStateChanged();
            device.reportCommandError(DeviceController.CommandError.USB_DEVICE_PERMISSION_DENIED, data);
            return;
        }
        if (type == CommandErrorType.USB_NOT_SUPPORTED) {
            DeviceController.active = false;
            DeviceController.activeDevice = null;
            DeviceController.setConnectionState(DeviceController.ConnectionState.NONE);
            DeviceController.notifyStateChanged();
            device.reportCommandError(DeviceController.CommandError.USB_NOT_SUPPORTED, data);
            return;
        }

        if (type == CommandErrorType.CHANNEL_BUFFER_FULL) {
            device.reportCommandError(DeviceController.CommandError.CHANNEL_BUFFER_FULL, data);
            return;
        }
        if (type == CommandErrorType.BLUETOOTH_PERMISSION_DENIED) {
            device.reportCommandError(DeviceController.CommandError.BLUETOOTH_PERMISSION_DENIED, data);
            return;
        }
    }

    /**
     * Config, data, table, event, extra and notify callbacks hand their tables to separate
     * controller handlers unchanged, so key parsing happens in the controller.
     */
    public final void onConfig(boolean success, Hashtable<String, String> table) {
        device.handleUpdate(success, table);
    }

    public final void onDataEvent(boolean success, Hashtable<String, String> table) {
        device.handleData(success, table);
    }

    public final void onDataTable(Hashtable<String, String> table) {
        device.handleResponse(table);
    }

    public final void onDebug(String debug) {
        device.logDebug(debug);
    }

    public final void onDebugInfo(String info) {
        device.showInfo(info);
    }

    public final void onDisconnected() {
        device.disconnect();
    }

    /**
     * AMOUNT and ENTER_AMOUNT show nothing. ENTER_PIN does not show a message but switches the
     * entry mode to KEYPAD. AMOUNT_OK_OR_NOT only assigns the message and falls through to the
     * shared call at the end. Every other listed type shows its same-named message and returns at
     * once, and unlisted types are ignored.
     */
    public final void onDisplayMessage(Device.DisplayMessageType type) {
        if (type == DisplayMessageType.AMOUNT) {
            return;
        }
        DeviceController.DisplayMessage displayMessage;

        if (type == DisplayMessageType.AMOUNT_OK_OR_NOT) {
            displayMessage = DeviceController.DisplayMessage.AMOUNT_OK_OR_NOT;
        } else {
            if (type == DisplayMessageType.APPROVED) {
                device.showDisplayMessage(DeviceController.DisplayMessage.APPROVED);
                return ;
            }
            if (type == DisplayMessageType.CALL_YOUR_BANK) {
                device.showDisplayMessage(DeviceController.DisplayMessage.CALL_YOUR_BANK);
                return ;
            }
            if (type == DisplayMessageType.CANCEL_OR_ENTER) {
                device.showDisplayMessage(DeviceController.DisplayMessage.CANCEL_OR_ENTER);
                return ;
            }
            if (type == DisplayMessageType.CAPK_LOADING_FAILED) {
                device.showDisplayMessage(DeviceController.DisplayMessage.CAPK_LOADING_FAILED);
                return ;
            }
            if (type == DisplayMessageType.CARD_ERROR) {
                device.showDisplayMessage(DeviceController.DisplayMessage.CARD_ERROR);
                return ;
            }
            if (type == DisplayMessageType.DECLINED) {
                device.showDisplayMessage(DeviceController.DisplayMessage.DECLINED);
                return ;
            }
            if (type == DisplayMessageType.ENTER_AMOUNT) {
                return ;
            }
            if (type == DisplayMessageType.ENTER_PIN) {
                device.setEntryMode(DeviceController.EntryMode.KEYPAD);
                return ;
            }
            if (type == DisplayMessageType.INCORRECT_PIN) {
                device.showDisplayMessage(DeviceController.DisplayMessage.INCORRECT_PIN);
                return ;
            }
            if (type == DisplayMessageType.INSERT_CARD) {
                device.showDisplayMessage(DeviceController.DisplayMessage.INSERT_CARD);
                return ;
            }
            if (type == DisplayMessageType.LAST_PIN_TRY) {
                device.showDisplayMessage(DeviceController.DisplayMessage.LAST_PIN_TRY);
                return ;
            }
            if (type == DisplayMessageType.NOT_ACCEPTED) {
                device.showDisplayMessage(DeviceController.DisplayMessage.NOT_ACCEPTED);
                return ;
            }
            if (type == DisplayMessageType.ONLINE_REQUIRED) {
                device.showDisplayMessage(DeviceController.DisplayMessage.ONLINE_REQUIRED);
                return ;
            }
            if (type == DisplayMessageType.PIN_OK) {
                device.showDisplayMessage(DeviceController.DisplayMessage.PIN_OK);
                return ;
            }
            if (type == DisplayMessageType.PLEASE_WAIT) {
                device.showDisplayMessage(DeviceController.DisplayMessage.PLEASE_WAIT);
                return ;
            }
            if (type == DisplayMessageType.PRESENT_ONLY_ONE_CARD) {
                device.showDisplayMessage(DeviceController.DisplayMessage.PRESENT_ONLY_ONE_CARD);
                return ;
            }
            if (type == DisplayMessageType.PROCESSING) {
                device.showDisplayMessage(DeviceController.DisplayMessage.PROCESSING);
                return ;
            }
            if (type == DisplayMessageType.PROCESSING_ERROR) {
                device.showDisplayMessage(DeviceController.DisplayMessage.PROCESSING_ERROR);
                return ;
            }
            if (type == DisplayMessageType.REFER_TO_YOUR_PAYMENT_DEVICE) {
                device.showDisplayMessage(DeviceController.DisplayMessage.REFER_TO_YOUR_PAYMENT_DEVICE);
                return ;
            }
            if (type == DisplayMessageType.REMOVE_CARD) {
                device.showDisplayMessage(DeviceController.DisplayMessage.REMOVE_CARD);
                return ;
            }
            if (type == DisplayMessageType.TRANSACTION_TERMINATED) {
                device.showDisplayMessage(DeviceController.DisplayMessage.TRANSACTION_TERMINATED);
                return ;
            }
            if (type == DisplayMessageType.TRY_AGAIN) {
                device.showDisplayMessage(DeviceController.DisplayMessage.TRY_AGAIN);
                return ;
            }
            if (type == DisplayMessageType.TRY_ANOTHER_INTERFACE) {
                device.showDisplayMessage(DeviceController.DisplayMessage.TRY_ANOTHER_INTERFACE);
                return ;
            }
            if (type == DisplayMessageType.USE_CHIP_READER) {
                device.showDisplayMessage(DeviceController.DisplayMessage.USE_CHIP_READER);
                return ;
            }
            if (type == DisplayMessageType.USE_MAG_STRIPE) {
                device.showDisplayMessage(DeviceController.DisplayMessage.USE_MAG_STRIPE);
                return ;
            }
            if (type == DisplayMessageType.WELCOME) {
                device.showDisplayMessage(DeviceController.DisplayMessage.WELCOME);
                return ;
            }
            if (type == DisplayMessageType.INSERT_OR_TAP_CARD) {
                device.showDisplayMessage(DeviceController.DisplayMessage.INSERT_OR_TAP_CARD);
                return ;
            }
            if (type == DisplayMessageType.SELECT_ACCOUNT) {
                device.showDisplayMessage(DeviceController.DisplayMessage.SELECT_ACCOUNT);
                return ;
            }
            if (type == DisplayMessageType.APPROVED_PLEASE_SIGN) {
                device.showDisplayMessage(DeviceController.DisplayMessage.APPROVED_PLEASE_SIGN);
                return ;
            }
            if (type == DisplayMessageType.TAP_CARD_AGAIN) {
                device.showDisplayMessage(DeviceController.DisplayMessage.TAP_CARD_AGAIN);
                return ;
            }
            if (type == DisplayMessageType.AUTHORISING) {
                device.showDisplayMessage(DeviceController.DisplayMessage.AUTHORISING);
                return ;
            }
            if (type == DisplayMessageType.INSERT_OR_SWIPE_CARD_OR_TAP_ANOTHER_CARD) {
                device.showDisplayMessage(DeviceController.DisplayMessage.INSERT_OR_SWIPE_CARD_OR_TAP_ANOTHER_CARD);
                return;
            }
            if (type == DisplayMessageType.INSERT_OR_SWIPE_CARD) {
                device.showDisplayMessage(DeviceController.DisplayMessage.INSERT_OR_SWIPE_CARD);
                return;
            }
            if (type == DisplayMessageType.MULTIPLE_CARDS_DETECTED) {
                device.showDisplayMessage(DeviceController.DisplayMessage.MULTIPLE_CARDS_DETECTED);
                return;
            }
            else {
                return ;
            }
        }
        // Reached only by AMOUNT_OK_OR_NOT, because every other path returns inside the else
        // block.
        device.showDisplayMessage(displayMessage);
    }

    public final void onIdle() {
    }

    public final void onEnabled(boolean enabled) {
        device.setEnabled(enabled);
    }

    public final void onEnd() {
      device.endTransaction();
    }

    /**
     * Only KEYPAD and PHONE map to an entry mode. Other values leave the controller's entry mode
     * unchanged.
     */
    public final void onEntryDevice(Device.EntryModeType type) {
        DeviceController.EntryMode mode;

        if (type == EntryModeType.KEYPAD) {
            mode = DeviceController.EntryMode.KEYPAD;
        } else if (type == EntryModeType.PHONE) {
            mode = DeviceController.EntryMode.PHONE;
        } else {
            return;
        }
        device.setEntryMode(mode);
    }

    public final void onEvent(boolean isSuccess, Hashtable<String, String> data) {
        device.handleEvent(isSuccess, data);
    }

    public final void onExtra(Hashtable<String, String> flagSet) {
        device.handleExtra(flagSet);
    }

    /**
     * Mode-flag changes are discarded, unlike the beep, busy and enabled flags, which are
     * forwarded.
     */
    public final void onModeFlag(boolean enabled) {

    }

    /**
     * onFinish and onFinished reach different controller methods: endSession here and markFinished
     * in onFinished.
     */
    public final void onFinish() {
       device.endSession();
    }

    public final void onFinished() {
       device.markFinished();
    }

    public final void onFlagMessage(boolean flag, String message) {
        device.showFlagMessage(flag, message);
    }

    /**
     * Unlike onFlagMessage, this discards both the flag and the message.
     */
    public final void onFlagOnly(boolean flag, String message) {
    }

    public final void onInfo(String info) {
        device.updateInfo(info);
    }

    /**
     * The four card input modes map one to one. Any other mode leaves the controller's input mode
     * unchanged.
     */
    public final void onInputMode(Device.CardModeType type) {
        if (type == CardModeType.INSERT) {
            device.setInputMode(DeviceController.InputMode.INSERT);
            return;
        }
        if (type == CardModeType.SWIPE) {
            device.setInputMode(DeviceController.InputMode.SWIPE);
            return;
        }
        if (type == CardModeType.SWIPE_OR_INSERT) {
            device.setInputMode(DeviceController.InputMode.SWIPE_OR_INSERT);
            return;
        }
        if (type == CardModeType.TAP) {
            device.setInputMode(DeviceController.InputMode.TAP);
            return;
        }
    }

    public final void onHold() {
    }

    /**
     * String-keyed key tables are discarded, and only the Integer-keyed form in onKeyTableInt
     * reaches the controller.
     */
    public final void onKeyTable(Hashtable<String, String> table) {
    }

    public final void onKeyTableInt(Hashtable<Integer, String> table) {
        device.setKeyTable(table);
    }

    public final void onRest() {
    }

    public final void onLevel(double level) {
    }

    public final void onListReady(List<String> list) {
        // The controller method takes an ArrayList. A list of any other List implementation fails
        // this cast with ClassCastException.
        device.populateList((ArrayList<String>) list);
    }

    public final void onLog(String message) {
        device.logMessage(message);
    }

    public final void onSuspend() {
    }

    public final void onMessageFlag(boolean flag, String message) {
        device.setMessageFlag(flag, message);
    }

    public final void onNotify(boolean success, Hashtable<String, String> table) {
        device.handleNotify(success, table);
    }

    public final void onOptions(String[] options) {
        device.setOptions(options);
    }

    public final void onPauseEvent() {
    }

    /**
     * BYPASS, CANCEL and ENTERED share the final report call. INCORRECT_PIN, KEY_ERROR, TIMEOUT
     * and WRONG_PIN_LENGTH report directly and return. Unlisted results are dropped, and the table
     * is passed on unchanged in every reported case.
     */
    public final void onPinEntry(Device.PinResultType type, Hashtable<String, String> table) {
        DeviceController.PinResult result;

        if (type == PinResultType.BYPASS) {
            result = DeviceController.PinResult.BYPASS;
        } else if (type == PinResultType.CANCEL) {
            result = DeviceController.PinResult.CANCEL;
        } else if (type == PinResultType.ENTERED) {
            result = DeviceController.PinResult.ENTERED;
        } else {
            if (type == PinResultType.INCORRECT_PIN) {
                device.reportPinResult(DeviceController.PinResult.INCORRECT_PIN, table);
                return ;
            }
            if (type == PinResultType.KEY_ERROR) {
                device.reportPinResult(DeviceController.PinResult.KEY_ERROR, table);
                return ;
            }
            if (type == PinResultType.TIMEOUT) {
                device.reportPinResult(DeviceController.PinResult.TIMEOUT, table);
                return ;
            }
            if (type == PinResultType.WRONG_PIN_LENGTH) {
                device.reportPinResult(DeviceController.PinResult.WRONG_PIN_LENGTH, table);
                return ;
            } else {
                return ;
            }
        }
        device.reportPinResult(result, table);
    }

    /**
     * ENTERED, TIMEOUT and CANCEL reach the shared report call. WRONG_LENGTH and BYPASS report
     * directly, and other statuses are dropped.
     */
    public final void onPinResult(Device.PinStatusType type, String message) {
      DeviceController.PinStatus status;

      if (type == PinStatusType.ENTERED) {
            status = DeviceController.PinStatus.ENTERED;
        } else if (type == PinStatusType.TIMEOUT) {
            status = DeviceController.PinStatus.TIMEOUT;
        } else if (type != PinStatusType.CANCEL) {
            if (type == PinStatusType.WRONG_LENGTH) {
                device.reportPinStatus(DeviceController.PinStatus.WRONG_LENGTH, message);
                return ;
            }
            if (type == PinStatusType.BYPASS) {
                device.reportPinStatus(DeviceController.PinStatus.BYPASS, message);
                return ;
            } else {
                return ;
            }
        } else {
            status = DeviceController.PinStatus.CANCEL;
        }
        device.reportPinStatus(status, message);
    }

    public final void onPowerChange(boolean on) {
        device.setPowerSave(on);
    }

    /**
     * Five printer statuses map one to one. Any other status leaves the printer status unchanged.
     */
    public final void onPrinterStatus(Device.PrinterStatusType type) {
        if (type == PrinterStatusType.NO_PAPER) {
            device.setPrinterStatus(DeviceController.PrinterStatus.NO_PAPER);
            return;
        }
        if (type == PrinterStatusType.OVERHEAT) {
            device.setPrinterStatus(DeviceController.PrinterStatus.OVERHEAT);
            return;
        }
        if (type == PrinterStatusType.SUCCESS) {
            device.setPrinterStatus(DeviceController.PrinterStatus.SUCCESS);
            return;
        }
        if (type == PrinterStatusType.WRONG_CMD) {
            device.setPrinterStatus(DeviceController.PrinterStatus.WRONG_CMD);
            return;
        }
        if (type == PrinterStatusType.PRINTER_ERROR) {
            device.setPrinterStatus(DeviceController.PrinterStatus.PRINTER_ERROR);
            return;
        }
    }

    public final void onProgress(int progress) {
        device.reportProgress(progress);
    }

    /**
     * Two separate readiness events: onReady calls setReady, and onReadyState calls startReady.
     */
    public final void onReady() {
        device.setReady();
    }

    public final void onReadyState() {
        device.startReady();
    }

    public final void onReset() {
        device.finishStep();
    }

    public final void onStandby() {
    }

    /**
     * Secure data tables are discarded here and never reach the controller.
     */
    public final void onSecureData(Hashtable<String, String> table) {
    }

    public final void onSelectionDone() {
        device.selectionDone();
    }

    /**
     * Both setting callbacks convert the SDK result through ValueConverter. This one also passes
     * the message to reportSetting, while onSettingTerminal only stores the converted result.
     */
    public final void onSettingResult(Device.TerminalSettingResult r, String msg) {
        device.reportSetting(ValueConverter.toSettingResult(r), msg);
    }

    public final void onSettingTerminal(Device.TerminalSettingResult r) {
        device.setSettingResult(ValueConverter.toSettingResult(r));
    }

    public final void onSettingsTable(Hashtable<String, String> table) {
        device.updateSettings(table);
    }

    public final void onSilent(boolean silent) {
        device.setSilent(silent);
    }

    public final void onSilentEnd() {
        device.endSilent();
    }

    public final void onSkip() {
    }

    public final void onSkipFlag(boolean skip) {
    }

    public final void onStatusFlag(int id, boolean enabled) {
        device.setStatusFlag(id, enabled);
    }

    /**
     * Stop and wait-for-card both target Step.DEFAULT, but through different controller methods:
     * resetToStep here and goToStep in onWaitForCard.
     */
    public final void onStop() {
        device.resetToStep(Step.DEFAULT);
    }

    public final void onText(String text) {
        device.showText(text);
    }

    public final void onTitle(String title) {
        device.setTitle(title);
    }

    public final void onToggle(boolean enabled) {
        device.setToggle(enabled);
    }

    /**
     * NOT_ACCEPTED is reported as DECLINED.
     * Every report that is sent carries an empty table, not the device's data.
     */
    public final void onTransactionResult(Device.TransactionOutcome transactionOutcome) {
        // The APPROVED starting value is overwritten in every branch that reaches the report. An
        // outcome outside the listed ones returns with no report.
        DeviceController.TransactionResult result = DeviceController.TransactionResult.APPROVED;
        if (transactionOutcome == TransactionOutcome.APPLICATION_BLOCKED) {
            result = DeviceController.TransactionResult.APPLICATION_BLOCKED;
        } else if (transactionOutcome == TransactionOutcome.APPROVED) {
            result = DeviceController.TransactionResult.APPROVED;
        } else if (transactionOutcome == TransactionOutcome.CANCEL) {
            result = DeviceController.TransactionResult.CANCEL;
        } else if (transactionOutcome == TransactionOutcome.CAPK_FAIL) {
            result = DeviceController.TransactionResult.CAPK_FAIL;
        } else if (transactionOutcome == TransactionOutcome.CARD_BLOCKED) {
            result = DeviceController.TransactionResult.CARD_BLOCKED;
        } else if (transactionOutcome == TransactionOutcome.CARD_NOT_SUPPORTED) {
            result = DeviceController.TransactionResult.CARD_NOT_SUPPORTED;
        } else if (transactionOutcome == TransactionOutcome.CONDITION_NOT_SATISFIED) {
            result = DeviceController.TransactionResult.CONDITION_NOT_SATISFIED;
        } else if (transactionOutcome == TransactionOutcome.DECLINED) {
            result = DeviceController.TransactionResult.DECLINED;
        } else if (transactionOutcome == TransactionOutcome.DEVICE_ERROR) {
            result = DeviceController.TransactionResult.DEVICE_ERROR;
        } else if (transactionOutcome == TransactionOutcome.ICC_CARD_REMOVED) {
            result = DeviceController.TransactionResult.ICC_CARD_REMOVED;
        } else if (transactionOutcome == TransactionOutcome.INVALID_ICC_DATA) {
            result = DeviceController.TransactionResult.INVALID_ICC_DATA;
        } else if (transactionOutcome == TransactionOutcome.MISSING_MANDATORY_DATA) {
            result = DeviceController.TransactionResult.MISSING_MANDATORY_DATA;
        } else if (transactionOutcome == TransactionOutcome.NOT_ACCEPTED) {
            result = DeviceController.TransactionResult.DECLINED;
        } else if (transactionOutcome == TransactionOutcome.NOT_ICC) {
            result = DeviceController.TransactionResult.NOT_ICC;
        } else if (transactionOutcome == TransactionOutcome.NO_EMV_APPS) {
            result = DeviceController.TransactionResult.NO_EMV_APPS;
        } else if (transactionOutcome == TransactionOutcome.TERMINATED) {
            result = DeviceController.TransactionResult.TERMINATED;
        } else {
            return;
        }
        device.reportTransaction(result, new Hashtable<String, String>());
    }

    public final void onVersion(String version) {
        device.setVersion(version);
    }

    public final void onVibrate(boolean vibrate) {
        device.setVibrate(vibrate);
    }

    public final void onWaitForCard() {
        device.goToStep(Step.DEFAULT);
    }

    /**
     * The remaining lifecycle callbacks below are accepted and discarded, and none of them touches
     * the controller.
     */
    public final void onWake() {
    }

    public final void onWarning(String message) {
    }

    public final void onPrepare() {
    }

    public final void onRelease() {
    }

    public final void onRetry() {
    }

    public final void onRefresh() {
    }

    public final void onResumeEvent() {
    }

    public final void onAcknowledge() {
    }

    public final void onWaiting() {
    }

    public final void onComplete() {
    }
}
