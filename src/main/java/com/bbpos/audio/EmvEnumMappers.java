/*
 * Translates values between the EmvSwipeController library's types and this package's own Device
 * and CapkInfo types. Settings status, transaction result and CAPK data pass from the controller's
 * types into package types, while card mode passes the other way, from a package setting to the
 * controller's type. Every method is static and keeps no state, returns null for a null argument,
 * and builds its answer with a switch or field copy that depends only on that argument.
 */
package com.bbpos.audio;

import com.bbpos.emvswipe.CAPK;
import com.bbpos.emvswipe.EmvSwipeController;

public class EmvEnumMappers {
    /**
     * Copies the seven key fields of a CAPK one by one into a new CapkInfo; the CAPK passed in is
     * only read.
     */
    public static CapkInfo convertCapk(CAPK capk) {
        if (capk == null) {
            return null;
        }
        // A fresh CapkInfo is made on every call, so two calls with the same CAPK never return the
        // same instance.
        CapkInfo result = new CapkInfo();
        result.checksum = capk.checksum;
        result.exponent = capk.exponent;
        result.index = capk.index;
        result.location = capk.location;
        result.modulus = capk.modulus;
        result.rid = capk.rid;
        result.size = capk.size;
        return result;
    }

    /**
     * Each of the five listed statuses maps to the Device result of the same name.
     */
    protected static Device.TerminalSettingResult convertSettingStatus(EmvSwipeController.TerminalSettingStatus status) {
        if (status == null) {
            return null;
        }
        // Stays null unless a case below sets it, and the switch has no default, so a status it
        // does not list returns null just as a null argument does.
        Device.TerminalSettingResult result = null;
        switch (status) {
            case SUCCESS:
                result = Device.TerminalSettingResult.SUCCESS;
                break;
            case TAG_NOT_FOUND:
                result = Device.TerminalSettingResult.TAG_NOT_FOUND;
                break;
            case LENGTH_INCORRECT:
                result = Device.TerminalSettingResult.LENGTH_INCORRECT;
                break;
            case TLV_INCORRECT:
                result = Device.TerminalSettingResult.TLV_INCORRECT;
                break;
            case TAG_INCORRECT:
                result = Device.TerminalSettingResult.TAG_INCORRECT;
                break;
        }
        return result;
    }

    /**
     * Mostly a same-name mapping from the controller's result to a Device outcome, except that
     * DEVICE_ERROR becomes DECLINED, so a caller cannot tell the two apart from the returned
     * value.
     */
    protected static Device.TransactionOutcome convertTransactionResult(EmvSwipeController.TransactionResult result) {
        if (result == null) {
            return null;
        }
        // Stays null unless a case sets it: ICC_CARD_REMOVED, for example, gives ICC_CARD_REMOVED,
        // while a constant missing from this switch gives null.
        Device.TransactionOutcome transactionResult = null;
        switch (result) {
            case APPROVED:
                transactionResult = Device.TransactionOutcome.APPROVED;
                break;
            case TERMINATED:
                transactionResult = Device.TransactionOutcome.TERMINATED;
                break;
            case DECLINED:
                transactionResult = Device.TransactionOutcome.DECLINED;
                break;
            case CANCEL:
                transactionResult = Device.TransactionOutcome.CANCEL;
                break;
            case CAPK_FAIL:
                transactionResult = Device.TransactionOutcome.CAPK_FAIL;
                break;
            case NOT_ICC:
                transactionResult = Device.TransactionOutcome.NOT_ICC;
                break;
            case CARD_BLOCKED:
                transactionResult = Device.TransactionOutcome.CARD_BLOCKED;
                break;
            case DEVICE_ERROR:
                // Device errors are reported as a declined transaction
                transactionResult = Device.TransactionOutcome.DECLINED;
                break;
            case CARD_NOT_SUPPORTED:
                transactionResult = Device.TransactionOutcome.CARD_NOT_SUPPORTED;
                break;
            case MISSING_MANDATORY_DATA:
                transactionResult = Device.TransactionOutcome.MISSING_MANDATORY_DATA;
                break;
            case NO_EMV_APPS:
                transactionResult = Device.TransactionOutcome.NO_EMV_APPS;
                break;
            case INVALID_ICC_DATA:
                transactionResult = Device.TransactionOutcome.INVALID_ICC_DATA;
                break;
            case CONDITION_NOT_SATISFIED:
                transactionResult = Device.TransactionOutcome.CONDITION_NOT_SATISFIED;
                break;
            case APPLICATION_BLOCKED:
                transactionResult = Device.TransactionOutcome.APPLICATION_BLOCKED;
                break;
            case ICC_CARD_REMOVED:
                transactionResult = Device.TransactionOutcome.ICC_CARD_REMOVED;
                break;
        }
        return transactionResult;
    }

    /**
     * Converts in the opposite direction to the other methods, from the package's card mode to the
     * controller's CheckCardMode.
     */
    protected static EmvSwipeController.CheckCardMode convertCardMode(Device.CardModeType cardMode) {
        if (cardMode == null) {
            return null;
        }
        // Only SWIPE, INSERT, TAP and SWIPE_OR_INSERT are mapped, so any other CardModeType
        // constant leaves this null and null is returned.
        EmvSwipeController.CheckCardMode mode = null;
        switch (cardMode) {
            case SWIPE:
                mode = EmvSwipeController.CheckCardMode.SWIPE;
                break;
            case INSERT:
                mode = EmvSwipeController.CheckCardMode.INSERT;
                break;
            case TAP:
                mode = EmvSwipeController.CheckCardMode.TAP;
                break;
            case SWIPE_OR_INSERT:
                mode = EmvSwipeController.CheckCardMode.SWIPE_OR_INSERT;
                break;
        }
        return mode;
    }
}
