package com.bbpos.crypto2;

/**
 * What the core reports to the controller that owns it.
 */
public interface DeviceController {
    /**
     * The request runnables report DEVICE_BUSY for a refused send, CMD_NOT_AVAILABLE in delegate
     * mode and INPUT_INVALID for input that is not hex.
     */
    enum ErrorCode {
        DEVICE_BUSY,
        CMD_NOT_AVAILABLE,
        INPUT_INVALID,
        TIMEOUT,
        CRC_ERROR,
        FAIL_TO_START_BTV2
    }

    /** The host's answer to a referral, as command 28 carries it. */
    enum TransactionResult {
        APPROVED,
        DECLINED
    }

    void onConnected();

    void onDisconnected();

    void onError(ErrorCode error, String message);

    /** A status frame: its code and value. */
    void onStatus(int code, int value);

    /** A reply or request frame of the reader. */
    void onReply(Command reply);
}
