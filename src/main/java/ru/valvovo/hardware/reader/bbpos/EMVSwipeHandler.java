/*
 * Adapts the BBPOS EmvSwipeController to the app's IReaderHandler contract. The app drives it
 * through start, stop, pause, resume, startEMVTransaction and requestInsertCard, and the
 * controller reports back through the listener callbacks below, which turn its results into
 * ReaderListener calls. Nearly every callback returns at once while isStopped or isPaused is set,
 * and helper threads check those flags again after sleeping. A connection runs from startAudio and
 * isDeviceHere through onDeviceHere to a delayed getDeviceInfo, whose reply ends initialisation
 * with onStopInit. A card runs from checkCard through onReturnCheckCardResult and startEmv to
 * amount, time, online and confirm requests, and ends in onReturnTransactionResult or onError; the
 * shared flags shouldStartTransaction and transactionStarted decide whether a new card check may
 * begin.
 */
package ru.valvovo.hardware.reader.bbpos;

import android.content.Context;
import android.util.Log;

import com.bbpos.emvswipe.CAPK;
import com.bbpos.emvswipe.EmvSwipeController;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Hashtable;
import java.util.List;
import java.util.Locale;

import ru.valvovo.hardware.reader.IReaderHandler;
import ru.valvovo.hardware.reader.ReaderListener;

/**
 * Uses the one controller instance fetched in the constructor for its whole life. stop resets that
 * controller instead of dropping it, so a later start reuses the same object.
 */
public class EMVSwipeHandler implements IReaderHandler, EmvSwipeController.EmvSwipeControllerListener {

    private final static String LOGTAG = "BBPOS";

    /**
     * Gate flags read at the top of nearly every callback and again inside helper threads after
     * their sleeps, so work queued before a stop or pause is dropped instead of reaching the
     * controller or listener.
     */
    private boolean isStopped = false;
    private boolean isPaused = false;
    /**
     * Last known device presence. onDeviceHere sets it, and so does onDevicePlugged in simple
     * mode; unplug and power-down clear it. isConnected returns it, and it also gates the end of
     * initialisation and the DEVICE_BUSY retry.
     */
    private boolean mIsDeviceHere = false;

    private EmvSwipeController mSwipeController;

    private Context mContext = null;
    private ReaderListener mReaderListener;

    /**
     * When false, a chip result (ICC, or NOT_ICC while armed) is not processed; the handler waits
     * 500 ms and issues a new card check instead.
     */
    private boolean acceptEMV = true;
    /**
     * start and stop reset it to false. While it is true, requestInsertCard skips checkCard,
     * amount and time requests do not mark the transaction as started, and an unplug clears
     * transactionStarted.
     */
    private boolean NFConly = false;
    /**
     * Taken from the isSupportedNfc entry of the device info reply and reset to false by start and
     * stop.
     */
    private boolean NFCSupported;

    /**
     * Arms the handler for a card flow. start, startEMVTransaction and requestInsertCard set it; a
     * final transaction result or the first onError while it is set clears it. Chip insertion
     * starts EMV only while it is true, and NOT_ICC and NONE get their own handling only while it
     * is true.
     */
    private boolean shouldStartTransaction = false;
    /**
     * Marks that the controller is inside a card flow (swipe read, start-EMV reply, amount, time,
     * online or confirm request). Only finalizeTransaction, stop, or an unplug in NFC-only mode
     * clear it. While it is set, requestInsertCard does nothing, and pause and resume leave the
     * controller running.
     */
    private boolean transactionStarted = false;
    /**
     * Replaced with the current time on each startEMVTransaction.
     */
    private Date transactionStartDate = new Date();

    /**
     * Amount sent when the controller asks for it in onRequestSetAmount. Zero, which is also its
     * value after stop, makes that request cancel amount entry.
     */
    private double mAmount = 0;
    /**
     * Number of digits after the decimal point when formatting the amount. 0 switches to
     * whole-number formatting; stop restores 2.
     */
    private int decimalsCount = 2;
    private String mCurrency = null;
    /**
     * Batch TLV from onReturnBatchData, sent with the final EMV result and with error reports.
     * startEMVTransaction and stop clear it, so a new transaction does not carry the previous
     * card's data.
     */
    private String mBatchData = null;

    /**
     * Counts accepted card-check requests, capped at 5. It lengthens the DEVICE_BUSY retry delay,
     * and once it is above zero that retry calls requestInsertCard instead of asking for device
     * info again. start and stop reset it to 0.
     */
    private int waitingForCheckCard = 0;
    /**
     * Pending DEVICE_BUSY retry thread. It is volatile because the retry thread reads and clears
     * it while callbacks and stop replace or interrupt it.
     */
    private volatile Thread checkCardRetryThread = null;
    /**
     * Each display text request is appended here with a leading space, even while stopped or
     * paused.
     */
    private String mDisplayTextString = "";

    /**
     * Auto-config string from the constructor. It is applied to the controller on every start and
     * on every reconnect attempt in requestInsertCard; null skips that step.
     */
    private String config;
    /**
     * When true, onDevicePlugged treats the plug event as a confirmed connection and asks for
     * device info at once. When false, it waits 500 ms and checks presence again. start resets it
     * to false, so setSimpleOnConnected only takes effect if called after start.
     */
    private boolean simpleOnConnected;

    /**
     * Registers this object as the listener of the controller instance used by every later call.
     * startAudio is first called by start, not here.
     */
    public EMVSwipeHandler(Context context, ReaderListener listener, String config) {
        this.setListener(listener);
        this.mContext = context;
        this.mSwipeController = EmvSwipeController.getInstance(mContext, this);

        this.config = config;
    }

    @Override
    public void stop() {
        // The gate is set first, so callbacks that arrive during the teardown below are ignored.
        this.isStopped = true;

        // Clearing the listener means a plain stop silences the app completely. pause saves the
        // listener and restores it after calling stop.
        this.mReaderListener = null;

        // The interrupt makes the retry thread's sleep throw, so that thread returns without
        // touching the controller.
        if(this.checkCardRetryThread != null) {
            this.checkCardRetryThread.interrupt();
            this.checkCardRetryThread = null;
        }
        this.NFCSupported = false;

        this.shouldStartTransaction = false;
        this.transactionStarted = false;

        this.mAmount = 0;
        this.decimalsCount = 2;
        this.mCurrency = null;
        this.mBatchData = null;
        this.waitingForCheckCard = 0;

        this.NFConly = false;

        // The controller object is kept; stopping audio and resetting it leaves it ready for the
        // sequence in start.
        mSwipeController.stopAudio();
        mSwipeController.resetEmvSwipeController();

        Log.i(LOGTAG, "Stopped BBPOS SwipeController!");

        System.gc();
    }

    @Override
    public void start() {
        // Both gates are cleared before the controller is touched, so its first callbacks are not
        // dropped.
        this.isStopped = false;
        this.isPaused = false;

        Log.i(LOGTAG, "Started BBPOS SwipeController!");

        this.NFCSupported = false;
        this.simpleOnConnected = false;
        this.waitingForCheckCard = 0;

        // Arms the handler, so the first card result after connecting can start EMV or trigger a
        // new card check.
        this.shouldStartTransaction = true;

        this.NFConly = false;

        // requestInsertCard repeats this same order (reset, device-change detection, optional
        // auto-config, audio start, presence check) when the reader has gone. The onDeviceHere
        // callback records the presence answer.
        mSwipeController.resetEmvSwipeController();
        mSwipeController.setDetectDeviceChange(true);

        if(this.config != null) {
            mSwipeController.setAutoConfig(this.config);
            Log.i(LOGTAG, "autoconfig: " + this.config);
        }

        mSwipeController.startAudio();
        mSwipeController.isDeviceHere();
    }

    @Override
    public void pause() {
        this.isPaused = true;

        // A running transaction keeps the controller alive through a pause. Otherwise pausing
        // fully stops it, and resume restarts it for the same listener.
        if (!transactionStarted) {
            ReaderListener listener = this.mReaderListener;
            this.stop();
            this.mReaderListener = listener;
        }
    }

    @Override
    public void resume() {
        // Restarts only when no transaction is marked running, using the same test as pause.
        this.isPaused = false;

        if (!transactionStarted) {
            this.start();
        }
    }

    @Override
    public boolean isConnected() {
        return this.mIsDeviceHere;
    }

    @Override
    public void setAcceptEMV(boolean doEMV) {
        this.acceptEMV = doEMV;
    }

    /**
     * No-op; the currency that reaches the controller is the one passed to startEMVTransaction.
     */
    @Override
    public void setCurrencyName(String currencyName) {

    }

    @Override
    public void setListener(ReaderListener listener) {
        this.mReaderListener = listener;
    }

    @Override
    public void startEMVTransaction(double amount, String currencyName, int decimalsCount) {
        // Only stores the amount details and arms the handler. The amount goes to the controller
        // later, when it asks for it through onRequestSetAmount.
        this.mAmount = amount;
        this.mCurrency = currencyName;
        this.mBatchData = null;
        this.decimalsCount = decimalsCount;
        this.transactionStartDate = new Date();

        shouldStartTransaction = true;
    }

    @Override
    public boolean isEMVSupported() {
        // Fixed capability answers for this reader: chip supported and detectable, signature
        // requested for chip and swipe, no PIN input, not wireless.
        return true;
    }

    @Override
    public boolean requestSignForEMV() {
        return true;
    }

    @Override
    public boolean requestSignForSwipe() {
        return true;
    }

    @Override
    public boolean isWireless() {
        return false;
    }

    @Override
    public boolean canDetectChip() {
        return true;
    }

    @Override
    public boolean isPinInputSupported() {
        return false;
    }

    /**
     * PIN input is reported as unsupported, so requestPin and cancelRequestPin do nothing.
     */
    @Override
    public void requestPin() {

    }

    @Override
    public void cancelRequestPin() {

    }

    @Override
    public void finalizeTransaction() {
        // The app calls this after handling a result. Clearing the flag lets requestInsertCard
        // start the next card check and lets pause and resume stop and restart the controller
        // again.
        transactionStarted = false;
    }

    @Override
    public void startAutoConfig() {

        // Auto-config runs only when a reader is already recorded as present; otherwise the call
        // is silently ignored.
        if(this.isStopped || this.isPaused) {
            return;
        }

        if(this.isConnected()) {
            Log.i(LOGTAG, "startAutoConfig");
            mSwipeController.startAutoConfig();
        }
    }

    public void setSimpleOnConnected(boolean state) {
        this.simpleOnConnected = state;
    }

    @Override
    public void onAutoConfigProgressUpdate(double percentage) {

        if(this.isStopped || this.isPaused) {
            return;
        }

        Log.i(LOGTAG, "onAutoConfigProgressUpdate " + percentage);

        if (this.mReaderListener != null) {
            // The controller's percentage is passed on unchanged.
            this.mReaderListener.onAutoConfigProgress(percentage);
        }
    }

    @Override
    public void onAutoConfigCompleted(boolean isDefaultSettings, String configurationData) {

        if(this.isStopped || this.isPaused) {
            return;
        }

        Log.i(LOGTAG, "onAutoConfigCompleted " + isDefaultSettings + ", " + configurationData);

        if (this.mReaderListener != null) {
            // The listener gets the configuration data and the default-settings flag before the
            // follow-up presence check below is scheduled.
            this.mReaderListener.onAutoConfigFinished(configurationData, isDefaultSettings);
        }

        // After a default-settings result, a separate thread waits 500 ms and asks for presence
        // again, so the connection flow continues through onDeviceHere. This thread does not
        // re-check the gates.
        if(isDefaultSettings) {
            Thread t = new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        Thread.sleep(500);
                    } catch (Exception ex) {}

                    mSwipeController.isDeviceHere();
                }
            });
            t.start();
        }
    }

    @Override
    public void onAutoConfigError(EmvSwipeController.AutoConfigError autoConfigError) {

        if(this.isStopped || this.isPaused) {
            return;
        }

        Log.i(LOGTAG, "onAutoConfigError " + autoConfigError);

        if (this.mReaderListener != null) {
            this.mReaderListener.onAutoConfigError();
        }
    }

    @Override
    public void onWaitingForCard(EmvSwipeController.CheckCardMode checkCardMode) {

        if(this.isStopped || this.isPaused) {
            return;
        }

        Log.i(LOGTAG, "onWaitingForCard " + checkCardMode);

        // The reader has accepted a card check, so any pending DEVICE_BUSY retry is no longer
        // needed and is cancelled.
        if(this.checkCardRetryThread != null) {
            this.checkCardRetryThread.interrupt();
            this.checkCardRetryThread = null;
        }

        if(this.mReaderListener != null) {
            this.mReaderListener.onWaitingForCard();
        }
    }

    @Override
    public void onReturnCheckCardResult(EmvSwipeController.CheckCardResult checkCardResult, Hashtable<String, String> decodeData) {

        if(this.isStopped || this.isPaused) {
            return;
        }

        Log.i(LOGTAG, "onReturnCheckCardResult:" + checkCardResult);

        // A magnetic swipe ends the card read without any EMV steps, so the transaction is marked
        // as started here. This blocks new card checks until finalizeTransaction.
        if(checkCardResult == EmvSwipeController.CheckCardResult.MCR) {
            this.transactionStarted = true;

            String ksn = decodeData.get("ksn");
            String track2 = decodeData.get("encTrack2");
            String track1 = decodeData.get("encTrack1");

            // The encrypted data goes out as one string: ksn, then encrypted track 2, a semicolon,
            // then encrypted track 1. For ksn K, track 2 T2 and track 1 T1 the listener gets
            // KT2;T1.
            if(this.mReaderListener != null)
                this.mReaderListener.onCardSwiped(ksn + track2 + ";" + track1);
        }

        // A contactless tap is ignored here
        else if(checkCardResult == EmvSwipeController.CheckCardResult.TAP_CARD_DETECTED) {

        }

        // Is an EMV card
        else if(checkCardResult == EmvSwipeController.CheckCardResult.ICC) {
            // With EMV refused, the chip is not processed. This callback's own thread sleeps 500
            // ms and then issues a new card check.
            if(!this.acceptEMV) {

                try {
                    Thread.sleep(500);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }

                requestInsertCard();
                return;
            }

            // EMV starts only while armed. A chip result after a final result, when
            // shouldStartTransaction is false, is ignored.
            if(this.shouldStartTransaction) {
                Log.i(LOGTAG, "onReturnCheckCardResult : EMV transaction started!");
                Log.i(LOGTAG, "Amount : " + mAmount);
                mSwipeController.startEmv(EmvSwipeController.EmvOption.START);

                if(this.mReaderListener != null)
                    this.mReaderListener.onEMVInserted();
            }
        }

        // Chip card error
        else if(checkCardResult == EmvSwipeController.CheckCardResult.NOT_ICC &&
                this.shouldStartTransaction) {

            if(!this.acceptEMV) {

                try {
                    Thread.sleep(500);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }

                requestInsertCard();
                return;
            }

            // NOT_ICC is reported to the listener as a finished transaction. Marking it started
            // stops requestInsertCard until finalizeTransaction.
            transactionStarted = true;

            if(this.mReaderListener != null) {
                this.mReaderListener.onEMVFinished(ReaderListener.TransactionResult.NOT_ICC, null);
            }
        }

        // Waiting for swipe/chip card
        else if(checkCardResult == EmvSwipeController.CheckCardResult.NONE &&
                this.shouldStartTransaction) {

            // No card yet, so the check is issued again after 500 ms. Each new issue raises
            // waitingForCheckCard by one, up to 5.
            try {
                Thread.sleep(500);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }

            requestInsertCard();
        }

        else {
            // Any other result lands here, including NOT_ICC or NONE while not armed. A new card
            // check is requested if the reader is still connected, and requestInsertCard arms
            // shouldStartTransaction again.
            Log.i(LOGTAG, "onReturnCheckCardResult error: " + checkCardResult);

            if(checkCardResult == EmvSwipeController.CheckCardResult.BAD_SWIPE && this.mReaderListener != null) {
                this.mReaderListener.onEvent(ReaderListener.ReaderEvent.BAD_SWIPE);
            }

            if(mSwipeController != null && this.isConnected()) {
                requestInsertCard();
            }
        }
    }

    @Override
    public void onRequestAdviceProcess(String data) {

        if(this.isStopped || this.isPaused) {
            return;
        }

        Log.i(LOGTAG, "onRequestAdviceProcess");
    }

    @Override
    public void onDevicePlugged() {

        if(this.isStopped || this.isPaused) {
            return;
        }

        Log.i(LOGTAG, "onDevicePlugged");
        // The controller is reset on every plug event, before presence is decided.
        mSwipeController.resetEmvSwipeController();

        // Simple mode trusts the plug event: it records presence, reports the connection and asks
        // for device info at once. Otherwise a helper thread waits 500 ms and asks for presence,
        // leaving the decision to onDeviceHere.
        if(this.simpleOnConnected) {
            this.mIsDeviceHere = true;

            if (this.mReaderListener != null) {
                this.mReaderListener.onConnectionChanged(true);
            }

            // The reply arrives in onReturnDeviceInfo, which ends initialisation with onStopInit.
            mSwipeController.getDeviceInfo();

            if (this.mReaderListener != null) {
                this.mReaderListener.onStartInit();
            }
        }
        else {
            Thread t = new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        Thread.sleep(500);
                    } catch (Exception ex) {}

                    mSwipeController.isDeviceHere();
                }
            });
            t.start();
        }
    }

    @Override
    public void onDeviceUnplugged() {

        // Cleared before the gate check, so isConnected stays correct even while stopped or
        // paused.
        this.mIsDeviceHere = false;

        if(this.isStopped || this.isPaused) {
            return;
        }

        Log.i(LOGTAG, "onDeviceUnplugged");

        if(this.mReaderListener != null) {
            this.mReaderListener.onConnectionChanged(false);

            // Only in NFC-only mode does an unplug clear the transaction flag. Otherwise the flag
            // stays set until finalizeTransaction, and this clearing also needs a listener to be
            // present.
            if(this.NFConly)
                this.transactionStarted = false;
        }
    }

    @Override
    public void onReturnCancelCheckCardResult(boolean isSuccess) {

        if(this.isStopped || this.isPaused) {
            return;
        }

        Log.i(LOGTAG, "onReturnCancelCheckCardResult");
    }

    @Override
    public void onReturnEncryptPinResult(Hashtable<String, String> result) {

        if(this.isStopped || this.isPaused) {
            return;
        }

        Log.i(LOGTAG, "onReturnEncryptPinResult");
    }

    @Override
    public void onReturnEncryptDataResult(boolean isSuccess, Hashtable<String, String> decodeData) {

        if(this.isStopped || this.isPaused) {
            return;
        }

        Log.i(LOGTAG, "onReturnEncryptDataResult");
    }

    @Override
    public void onReturnStartEmvResult(EmvSwipeController.StartEmvResult startEmvResult, String failReason) {

        if(this.isStopped || this.isPaused) {
            return;
        }

        Log.i(LOGTAG, "onReturnStartEmvResult");
        // Any start-EMV reply, whether success or failure, marks the transaction as started; the
        // result value is not examined.
        this.transactionStarted = true;
    }

    @Override
    public void onReturnDeviceInfo(Hashtable<String, String> deviceInfoData) {

        if(this.isStopped || this.isPaused) {
            return;
        }

        Log.i(LOGTAG, "onReturnDeviceInfo");

        try {
            // Boolean.valueOf returns true only for the text true in any letter case, so a missing
            // key or any other text leaves NFC unsupported.
            this.NFCSupported = deviceInfoData.containsKey("isSupportedNfc") && Boolean.valueOf(deviceInfoData.get("isSupportedNfc"));
        }
        catch (Exception e) {
            e.printStackTrace();
            this.NFCSupported = false;
        }

        try {
            // A missing percentage becomes an empty string, which parseInt rejects; the catch
            // skips the battery report, but initialisation still finishes below. Example: 8%
            // becomes 8, which is reported and, being under 10, also raises LOW_BATTERY.
            String batteryPercentage = deviceInfoData.get("batteryPercentage") == null ? "" : deviceInfoData.get("batteryPercentage");
            batteryPercentage = batteryPercentage.replace("%", "");

            int value = Integer.parseInt(batteryPercentage);

            if(this.mReaderListener != null) {
                this.mReaderListener.onBatteryStatus(value);

                if(value < 10) {
                    this.mReaderListener.onEvent(ReaderListener.ReaderEvent.LOW_BATTERY);
                }
            }
        } catch (Exception ex) { ex.printStackTrace(); }

        // Initialisation ends here with onStopInit(true), but only while the device is still
        // recorded as present.
        if(this.mSwipeController != null && this.mIsDeviceHere && this.mReaderListener != null) {
            this.mReaderListener.onStopInit(true);
        }
    }

    @Override
    public void onReturnTransactionResult(EmvSwipeController.TransactionResult transactionResult, Hashtable<String, String> decodeData) {

        if(this.isStopped || this.isPaused) {
            return;
        }

        Log.i(LOGTAG, "onReturnTransactionResult: " + transactionResult + " | " + decodeData);
        // A final result disarms the handler until requestInsertCard, start or startEMVTransaction
        // arms it again.
        this.shouldStartTransaction = false;

        // Each listed controller result maps to the listener result of the same name; any value
        // not listed stays ERROR.
        ReaderListener.TransactionResult res = ReaderListener.TransactionResult.ERROR;

        if(transactionResult == EmvSwipeController.TransactionResult.APPLICATION_BLOCKED) {
            res = ReaderListener.TransactionResult.APPLICATION_BLOCKED;
        }
        else if(transactionResult == EmvSwipeController.TransactionResult.APPROVED) {
            res = ReaderListener.TransactionResult.APPROVED;
        }
        else if(transactionResult == EmvSwipeController.TransactionResult.CANCEL) {
            res = ReaderListener.TransactionResult.CANCEL;
        }
        else if(transactionResult == EmvSwipeController.TransactionResult.CAPK_FAIL) {
            res = ReaderListener.TransactionResult.CAPK_FAIL;
        }
        else if(transactionResult == EmvSwipeController.TransactionResult.CARD_BLOCKED) {
            res = ReaderListener.TransactionResult.CARD_BLOCKED;
        }
        else if(transactionResult == EmvSwipeController.TransactionResult.CARD_NOT_SUPPORTED) {
            res = ReaderListener.TransactionResult.CARD_NOT_SUPPORTED;
        }
        else if(transactionResult == EmvSwipeController.TransactionResult.CONDITION_NOT_SATISFIED) {
            res = ReaderListener.TransactionResult.CONDITION_NOT_SATISFIED;
        }
        else if(transactionResult == EmvSwipeController.TransactionResult.DECLINED) {
            res = ReaderListener.TransactionResult.DECLINED;
        }
        else if(transactionResult == EmvSwipeController.TransactionResult.DEVICE_ERROR) {
            res = ReaderListener.TransactionResult.DEVICE_ERROR;
        }
        else if(transactionResult == EmvSwipeController.TransactionResult.APPROVED) {
            res = ReaderListener.TransactionResult.APPROVED;
        }
        else if(transactionResult == EmvSwipeController.TransactionResult.INVALID_ICC_DATA) {
            res = ReaderListener.TransactionResult.INVALID_ICC_DATA;
        }
        else if(transactionResult == EmvSwipeController.TransactionResult.MISSING_MANDATORY_DATA) {
            res = ReaderListener.TransactionResult.MISSING_MANDATORY_DATA;
        }
        else if(transactionResult == EmvSwipeController.TransactionResult.NO_EMV_APPS) {
            res = ReaderListener.TransactionResult.NO_EMV_APPS;
        }
        else if(transactionResult == EmvSwipeController.TransactionResult.NOT_ICC) {
            res = ReaderListener.TransactionResult.NOT_ICC;
        }
        else if(transactionResult == EmvSwipeController.TransactionResult.TERMINATED) {
            res = ReaderListener.TransactionResult.TERMINATED;
        }
        else if(transactionResult == EmvSwipeController.TransactionResult.ICC_CARD_REMOVED) {
            res = ReaderListener.TransactionResult.ICC_CARD_REMOVED;
        }

        // Batch data stored earlier by onReturnBatchData is sent with the result; it is null if
        // none arrived for this transaction.
        if(this.mReaderListener != null) {
            this.mReaderListener.onEMVFinished(res, this.mBatchData);
        }
    }

    @Override
    public void onReturnTransactionResult(EmvSwipeController.TransactionResult transactionResult) {
        // The variant without data forwards to the main handler with null data, which that handler
        // never reads.
        onReturnTransactionResult(transactionResult, null);
    }

    @Override
    public void onBatchDataDetected() {

        if(this.isStopped || this.isPaused) {
            return;
        }

        Log.i(LOGTAG, "onBatchDataDetected");
    }

    @Override
    public void onReturnBatchData(String tlv) {

        if(this.isStopped || this.isPaused) {
            return;
        }

        Log.i(LOGTAG, "onReturnBatchData: " + tlv);
        // Kept until the next startEMVTransaction or stop, and sent with onEMVFinished from both
        // the result and the error paths.
        this.mBatchData = tlv;
    }

    @Override
    public void onReturnTransactionLog(String tlv) {

        if(this.isStopped || this.isPaused) {
            return;
        }

        Log.i(LOGTAG, "onReturnTransactionLog : " + tlv);
    }

    @Override
    public void onReversalDataDetected() {

        if(this.isStopped || this.isPaused) {
            return;
        }

        Log.i(LOGTAG, "onReversalDataDetected");
    }

    @Override
    public void onReturnReversalData(String tlv) {

        if(this.isStopped || this.isPaused) {
            return;
        }

        Log.i(LOGTAG, "onReturnReversalData");
    }

    @Override
    public void onReturnPowerOnIccResult(boolean isSuccess, String ksn, String atr, int atrLength) {

        if(this.isStopped || this.isPaused) {
            return;
        }

        Log.i(LOGTAG, "onReturnPowerOnIccResult");
    }

    @Override
    public void onReturnPowerOffIccResult(boolean isSuccess) {

        if(this.isStopped || this.isPaused) {
            return;
        }

        Log.i(LOGTAG, "onReturnPowerOffIccResult");
    }

    @Override
    public void onReturnApduResult(boolean isSuccess, String apduResponse, int apduResponseLength) {
        if(this.isStopped || this.isPaused) {
            return;
        }

        Log.i(LOGTAG, "onReturnApduResult");
    }

    @Override
    public void onReturnApduResultWithPkcs7Padding(boolean isSuccess, String apduResponse) {

        if(this.isStopped || this.isPaused) {
            return;
        }

        Log.i(LOGTAG, "onReturnApduResultWithPkcs7Padding");
    }

    @Override
    public void onReturnEmvCardDataResult(boolean isSuccess, String cardData) {

        if(this.isStopped || this.isPaused) {
            return;
        }

        Log.i(LOGTAG, "onReturnEmvCardDataResult");
    }

    @Override
    public void onReturnPowerOnNfcResult(boolean isSuccess, String atrData, int atrDataLength) {

        if(this.isStopped || this.isPaused) {
            return;
        }

        Log.i(LOGTAG, "onReturnPowerOnNfcResult");
    }

    @Override
    public void onReturnPowerOffNfcResult(boolean isSuccess) {

        if(this.isStopped || this.isPaused) {
            return;
        }

        Log.i(LOGTAG, "onReturnPowerOffNfcResult");
    }

    @Override
    public void onReturnNfcDataResult(EmvSwipeController.NfcDataExchangeStatus nfcDataExchangeStatus, String data, int dataLength) {

        if(this.isStopped || this.isPaused) {
            return;
        }

        Log.i(LOGTAG, "onReturnNfcDataResult");
    }

    @Override
    public void onReturnKsn(Hashtable<String, String> decodeTlv) {

        if(this.isStopped || this.isPaused) {
            return;
        }

        Log.i(LOGTAG, "onReturnKsn");
    }

    @Override
    public void onRequestSelectApplication(final ArrayList<String> arrayList) {

        if(this.isStopped || this.isPaused) {
            return;
        }

        Log.i(LOGTAG, "onRequestSelectApplication");
        // The listener is asked for its choice on a new thread, so this callback returns without
        // waiting for it.
        this.transactionStarted = true;

        Thread t = new Thread(new Runnable() {
            @Override
            public void run() {
                // read once, as stop() on another thread may clear the field meanwhile
                ReaderListener listener = mReaderListener;
                if (listener != null) {
                    int result = listener.onSelectApplication(arrayList);
                    Log.i(LOGTAG, "onRequestSelectApplication result = " + result);

                    // A result of 9999 cancels application selection; any other value is passed to
                    // the controller as the chosen position in the list.
                    if(result == 9999) {
                        mSwipeController.cancelSelectApplication();

                        Log.i(LOGTAG, "onRequestSelectApplication canceled!");
                    }
                    else {
                        mSwipeController.selectApplication(result);

                        Log.i(LOGTAG, "onRequestSelectApplication selected!");
                    }
                }
                else {
                    Log.i(LOGTAG, "onRequestSelectApplication mReaderListener = null!");
                }
            }
        });
        t.start();
    }

    @Override
    public void onRequestSetAmount() {

        if(this.isStopped || this.isPaused) {
            return;
        }

        Log.i(LOGTAG, "onRequestSetAmount");

        // A zero amount, including one never set since start or stop, cancels amount entry and
        // reports ZERO_TRAN_EMV.
        if (mAmount != 0) {
            if(!NFConly)
                transactionStarted = true;

            if(this.decimalsCount == 0) {
                // With no decimals the amount is cut to a whole number, so 12.9 goes out as 12
                // with change 0.
                mSwipeController.setAmount(String.format("%d", (long) mAmount), "0", mCurrency, EmvSwipeController.TransactionType.GOODS);
            }
            else {
                // The change string is zero at the same precision: 2 decimals give 0.00, 3 give
                // 0.000.
                StringBuilder changeBuilder = new StringBuilder(2 + decimalsCount);
                changeBuilder.append("0.");

                for (int i = 0; i < decimalsCount; i++) {
                    changeBuilder.append("0");
                }

                // Locale.US forces a dot as the decimal separator whatever the device locale; an
                // amount of 7 with 2 decimals is sent as 7.00.
                mSwipeController.setAmount(String.format(Locale.US, "%." + decimalsCount + "f", mAmount), changeBuilder.toString(), mCurrency, EmvSwipeController.TransactionType.GOODS);
            }
        } else {
            mSwipeController.cancelSetAmount();

            if(this.mReaderListener != null) {
                this.mReaderListener.onEMVFinished(ReaderListener.TransactionResult.ZERO_TRAN_EMV, null);
            }
        }
    }

    @Override
    public void onRequestPinEntry() {

        if(this.isStopped || this.isPaused) {
            return;
        }

        Log.i(LOGTAG, "onRequestPinEntry");
    }

    @Override
    public void onRequestCheckServerConnectivity() {

        if(this.isStopped || this.isPaused) {
            return;
        }

        Log.i(LOGTAG, "onRequestCheckServerConnectivity");
        this.transactionStarted = true;

        // Connectivity is answered as available without any check in this class.
        mSwipeController.sendServerConnectivity(true);
    }

    @Override
    public void onRequestOnlineProcess(final String data) {

        if(this.isStopped || this.isPaused) {
            return;
        }

        // The listener's onProcessOnline runs on a new thread, and its answer is sent back unless
        // the handler was stopped or paused in the meantime. An exception or a missing listener
        // sends null.
        this.transactionStarted = true;
        Log.i(LOGTAG, "onRequestOnlineProcess:" + data);

        Thread t = new Thread(new Runnable() {
            @Override
            public void run() {
                String result = null;

                try {
                    result = (mReaderListener == null) ? null : mReaderListener.onProcessOnline(data);
                }
                catch (Exception ex) {}

                if(isStopped || isPaused) {
                    return;
                }

                if(mSwipeController != null)
                    mSwipeController.sendOnlineProcessResult(result);
            }
        });
        t.start();
    }

    @Override
    public void onRequestTerminalTime() {

        if(this.isStopped || this.isPaused) {
            return;
        }

        Log.i(LOGTAG, "onRequestTerminalTime");

        if(!NFConly)
            transactionStarted = true;

        // Terminal time is sent as twelve digits, two each for year, month, day, hour, minute and
        // second, in the device's default time zone.
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyMMddHHmmss");
        String terminalTime = dateFormat.format(Calendar.getInstance().getTime());

        mSwipeController.sendTerminalTime(terminalTime);
    }

    @Override
    public void onRequestDisplayText(EmvSwipeController.DisplayText displayText) {

        // Appended before the gate check, so texts are collected even while stopped or paused.
        mDisplayTextString += (" " + displayText.toString());

        if(this.isStopped || this.isPaused) {
            return;
        }

        Log.i(LOGTAG, "onRequestDisplayText: " + displayText);
    }

    @Override
    public void onRequestClearDisplay() {

        if(this.isStopped || this.isPaused) {
            return;
        }

        Log.i(LOGTAG, "onRequestClearDisplay");
    }

    @Override
    public void onRequestReferProcess(String data) {

        if(this.isStopped || this.isPaused) {
            return;
        }

        Log.i(LOGTAG, "onRequestReferProcess");
    }

    @Override
    public void onRequestFinalConfirm() {

        if(this.isStopped || this.isPaused) {
            return;
        }

        transactionStarted = true;
        Log.i(LOGTAG, "onRequestFinalConfirm");
        // Final confirmation is always answered yes, without asking the listener.
        mSwipeController.sendFinalConfirmResult(true);
    }

    @Override
    public void onBatteryLow(EmvSwipeController.BatteryStatus batteryStatus) {

        if(this.isStopped || this.isPaused) {
            return;
        }

        Log.i(LOGTAG, "onBatteryLow");

        if(this.mReaderListener != null) {
            // A low-battery callback is passed on as 0 percent plus the LOW_BATTERY event.
            this.mReaderListener.onBatteryStatus(0);
            this.mReaderListener.onEvent(ReaderListener.ReaderEvent.LOW_BATTERY);
        }
    }

    @Override
    public void onNoDeviceDetected() {

        if(this.isStopped || this.isPaused) {
            return;
        }

        Log.i(LOGTAG, "onNoDeviceDetected");

        // Only the listener is told; mIsDeviceHere is left unchanged here.
        if(this.mReaderListener != null) {
            this.mReaderListener.onConnectionChanged(false);
        }
    }

    @Override
    public void onDeviceHere(boolean deviceHere) {

        // Stored before the gate check, so isConnected stays accurate while stopped or paused.
        this.mIsDeviceHere = deviceHere;

        if(this.isStopped || this.isPaused) {
            return;
        }

        Log.i(LOGTAG, "onDeviceHere " + deviceHere);

        if(this.mReaderListener != null) {
            this.mReaderListener.onConnectionChanged(deviceHere);
        }

        // Once the device is present, initialisation starts and device info is requested 500 ms
        // later. The helper checks the gates again after sleeping, so a stop or pause in between
        // cancels the request.
        if(mSwipeController != null && deviceHere) {

            if(this.mReaderListener != null)
                this.mReaderListener.onStartInit();

            Thread t = new Thread(new Runnable() {
                @Override
                public void run() {

                    try {
                        Thread.sleep(500);

                        if(isStopped || isPaused) {
                            return;
                        }

                        mSwipeController.getDeviceInfo();
                    }
                    catch (Exception ex) {
                        Log.e("reader", ex.toString());
                    }
                }
            });
            t.start();
        }
    }

    @Override
    public void onError(final EmvSwipeController.Error error, String msg) {

        if(this.isStopped || this.isPaused) {
            return;
        }

        Log.i(LOGTAG, "onError: " + error.toString() + " | " + msg);

        // Each listed controller error maps to the listener result of the same name; any error not
        // listed stays ERROR.
        ReaderListener.TransactionResult result = ReaderListener.TransactionResult.ERROR;

        if(error == EmvSwipeController.Error.CMD_NOT_AVAILABLE) {
            result = ReaderListener.TransactionResult.CMD_NOT_AVAILABLE;
        }
        else if(error == EmvSwipeController.Error.TIMEOUT) {
            result = ReaderListener.TransactionResult.TIMEOUT;
        }
        else if(error == EmvSwipeController.Error.DEVICE_RESET) {
            result = ReaderListener.TransactionResult.DEVICE_RESET;
        }
        else if(error == EmvSwipeController.Error.DEVICE_BUSY) {
            result = ReaderListener.TransactionResult.DEVICE_BUSY;
        }
        else if(error == EmvSwipeController.Error.INPUT_OUT_OF_RANGE) {
            result = ReaderListener.TransactionResult.INPUT_OUT_OF_RANGE;
        }
        else if(error == EmvSwipeController.Error.INPUT_INVALID_FORMAT) {
            result = ReaderListener.TransactionResult.INPUT_INVALID_FORMAT;
        }
        else if(error == EmvSwipeController.Error.INPUT_ZERO_VALUES) {
            result = ReaderListener.TransactionResult.INPUT_ZERO_VALUES;
        }
        else if(error == EmvSwipeController.Error.INPUT_INVALID) {
            result = ReaderListener.TransactionResult.INPUT_INVALID;
        }
        else if(error == EmvSwipeController.Error.CASHBACK_NOT_SUPPORTED) {
            result = ReaderListener.TransactionResult.CASHBACK_NOT_SUPPORTED;
        }
        else if(error == EmvSwipeController.Error.CRC_ERROR) {
            result = ReaderListener.TransactionResult.CRC_ERROR;
        }
        else if(error == EmvSwipeController.Error.COMM_ERROR) {
            result = ReaderListener.TransactionResult.COMM_ERROR;
        }

        final ReaderListener.TransactionResult res = result;

        // Only the first error while armed is reported: it disarms the handler and calls onError.
        // If a transaction was already running, it also reports the mapped result with any batch
        // data from a separate thread.
        if(this.shouldStartTransaction) {
            this.shouldStartTransaction = false;

            if (this.mReaderListener != null)
                this.mReaderListener.onError();

            if (this.transactionStarted) {
                Thread t = new Thread(new Runnable() {
                    @Override
                    public void run() {

                        if(isStopped || isPaused) {
                            return;
                        }

                        ReaderListener listener = mReaderListener;
                        if (listener != null) {
                            listener.onEMVFinished(res, mBatchData);
                        }
                    }
                });

                t.start();
            }
        }

        // DEVICE_BUSY schedules one retry. A newer busy error interrupts and replaces the old
        // retry, so at most one retry is pending at a time.
        if(error == EmvSwipeController.Error.DEVICE_BUSY) {
            if(this.checkCardRetryThread != null) {
                this.checkCardRetryThread.interrupt();
                this.checkCardRetryThread = null;
            }

            this.checkCardRetryThread = new Thread(new Runnable() {
                @Override
                public void run() {

                    try {
                        if (error == EmvSwipeController.Error.DEVICE_BUSY) {

                            try {
                                // The delay grows with waitingForCheckCard: 300 ms when no card
                                // check has been requested yet, 400 ms after the first request,
                                // and up to 800 ms at the cap of 5.
                                Thread.sleep(300 + (waitingForCheckCard * 100));
                            }
                            catch (InterruptedException e) { return; }

                            // The interrupt flag is checked here because an interrupt that arrives
                            // after the sleep has ended would not throw. The null check covers
                            // stop having cleared the field.
                            if (checkCardRetryThread != null && !checkCardRetryThread.isInterrupted()) {

                                if(mSwipeController != null && mIsDeviceHere && !isStopped) {

                                    // Once a card check has been requested, the retry repeats it.
                                    // Before that, the busy error is treated as happening during
                                    // initialisation, and device info is requested again.
                                    if (waitingForCheckCard > 0)
                                        requestInsertCard();
                                    else {

                                        if(mReaderListener != null)
                                            mReaderListener.onStartInit();

                                        mSwipeController.getDeviceInfo();
                                    }
                                }
                            }
                        }
                    }
                    finally {
                        // Clears the field when this retry finishes, even one cut short by
                        // interruption, unless a newer DEVICE_BUSY error has put its own retry there.
                        if (checkCardRetryThread == Thread.currentThread())
                            checkCardRetryThread = null;
                    }
                }
            });
            this.checkCardRetryThread.start();
        }
    }

    @Override
    public void onPowerDown() {

        // Cleared before the gate check, as in onDeviceUnplugged. No disconnect is reported while
        // a transaction is marked running.
        this.mIsDeviceHere = false;

        if(this.isStopped || this.isPaused) {
            return;
        }

        Log.i(LOGTAG, "onPowerDown");

        if(this.mReaderListener != null && !this.transactionStarted) {
            this.mReaderListener.onConnectionChanged(false);
        }
    }

    @Override
    public void requestInsertCard() {

        // Does nothing while stopped, paused or while a transaction is marked running, so the
        // repeated check calls from the result and retry paths stop once a card flow begins.
        if(this.isStopped || this.isPaused || this.transactionStarted) {
            return;
        }

        this.shouldStartTransaction = true;
        // Each accepted call raises the counter by one, but never past 5: starting from 4, two
        // calls give 5 and then 5 again.
        this.waitingForCheckCard = Math.min(5, this.waitingForCheckCard + 1);

        if(this.mSwipeController != null) {

            // A connected reader gets a new card check unless NFC-only mode is on. A missing
            // reader is restarted with start's sequence, after stopping audio and sleeping 300 ms
            // on the caller's own thread.
            if(isConnected()) {
                if(!this.NFConly) {
                    this.mSwipeController.checkCard();
                }
            }
            else {
                mSwipeController.stopAudio();

                try {
                    Thread.sleep(300);

                    mSwipeController.resetEmvSwipeController();
                    mSwipeController.setDetectDeviceChange(true);

                    if(this.config != null) {
                        mSwipeController.setAutoConfig(this.config);
                    }

                    mSwipeController.startAudio();
                    mSwipeController.isDeviceHere();
                }
                catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * From here to the end, the controller callbacks are accepted and do nothing: no online-data,
     * CAPK, report, balance, log or terminal-setting handling takes place in this handler.
     */
    @Override
    public void onOnlineProcessDataDetected() {

    }

    @Override
    public void onReturnCAPKList(List<CAPK> list) {

    }

    @Override
    public void onReturnCAPKDetail(CAPK capk) {

    }

    @Override
    public void onReturnCAPKLocation(String locationResult) {

    }

    @Override
    public void onReturnUpdateCAPKResult(boolean isSuccess) {

    }

    @Override
    public void onReturnEmvReportList(Hashtable<String, String> emvReportList) {

    }

    @Override
    public void onReturnEmvReport(String emvReport) {

    }

    @Override
    public void onReturnViposExchangeApduResult(String tlv) {

    }

    @Override
    public void onReturnViposBatchExchangeApduResult(Hashtable<Integer, String> tlvList) {

    }

    @Override
    public void onReturnEmvCardBalance(boolean isSuccess, String balance) {

    }

    @Override
    public void onReturnEmvCardNumber(String cardNumber) {

    }

    @Override
    public void onReturnEmvLoadLog(String[] strings) {

    }

    @Override
    public void onReturnEmvTransactionLog(String[] strings) {

    }

    @Override
    public void onReturnUpdateTerminalSettingResult(EmvSwipeController.TerminalSettingStatus terminalSettingStatus) {

    }

    @Override
    public void onReturnReadTerminalSettingResult(EmvSwipeController.TerminalSettingStatus terminalSettingStatus, String data) {

    }

    /**
     * ID verification requests get no answer from this handler.
     */
    @Override
    public void onRequestVerifyID(String idNumber) {

    }

    /**
     * USB connect and disconnect are ignored. Connection state here comes only from the plug,
     * unplug, presence, no-device and power-down callbacks.
     */
    @Override
    public void onUsbConnected() {

    }

    @Override
    public void onUsbDisconnected() {

    }
}
