/*
 * Adapts a Bluetooth card reader controller (WisePadController) to the app's IReaderHandler
 * interface, and registers itself as the controller's listener so that device callbacks come back
 * into this same object. The app drives it through start, pause, resume and stop, then
 * startEMVTransaction, requestInsertCard and requestPin. The controller answers through callbacks,
 * which are turned into ReaderListener calls. The volatile isStopped and isPaused flags gate most
 * callbacks and worker threads. shouldStartTransaction, emvTransactionStarted,
 * waitingForCheckCard, isWaiting4Card and isWaiting4Pin record where the card flow stands. A
 * typical order is start, then onConnected, getDeviceInfo and onReturnDeviceInfo, which ends in
 * onStopInit. Next come requestInsertCard, onWaitingForCard and onReturnCheckCardResult, then the
 * EMV requests for amount, application, confirmation, online processing and time.
 * onReturnTransactionResult reports onEMVFinished, and finalizeTransaction clears the EMV flag.
 */
package ru.valvovo.hardware.reader.wisepad;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.bbpos.wisepad.CAPK;
import com.bbpos.wisepad.WisePadController;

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
 * Each instance obtains the controller singleton in its constructor, passing itself as the
 * listener, so every WisePadControllerListener method below runs for whichever handler registered
 * last.
 */
public class WisePadReaderHandler implements IReaderHandler,
        WisePadController.WisePadControllerListener {

    /**
     * Put into the PIN request parameters as a boxed Integer under "pinEntryTimeout" in
     * requestPin.
     */
    private static final int PIN_ENTRY_TIMEOUT = 120;
    /**
     * Sent unchanged as the "randomNumber" parameter of every PIN entry request.
     */
    private final static String PIN_ENTRY_FID_46 = "464702FD881AEB0A";

    private final static String logTag = "WISEPAD";

    /**
     * Only sets things up; no Bluetooth connection is made until start() is called. The listener
     * may be null and can be replaced later with setListener.
     */
    public WisePadReaderHandler(Context context, String btAddressConnect, ReaderListener listener){
        mController = WisePadController.getInstance(context, this);
        WisePadController.setDebugLogEnabled(false);
        btAddress = btAddressConnect;
        mContext = context;
        setListener(listener);
    }

    protected Context getContext() {
        return mContext;
    }

    /**
     * All log calls except the one in onReturnEmvReport use this tag, so an override renames the
     * tag for the rest of the class.
     */
    protected String getLogTag() {
        return logTag;
    }

    /**
     * isStopped is set first, so callbacks that arrive during shutdown return early instead of
     * notifying the listener. The retry thread is interrupted so it cannot call requestInsertCard
     * afterwards. Transaction data goes back to its defaults, and the listener is cleared before
     * the controller is reset and disconnected. Calling start (directly or through resume) is the
     * only way back.
     */
    @Override
    public void stop() {
        isStopped = true;
        waitingForCheckCard = 0;
        isWaiting4Card = false;
        acceptNFC = false;
        if (mCheckCardRetryThread != null) {
            mCheckCardRetryThread.interrupt();
            mCheckCardRetryThread = null;
        }
        shouldStartTransaction = false;
        emvTransactionStarted = false;
        isWaiting4Pin = false;
        mAmount = 0;
        decimalsCount = 2;
        mCurrency = null;
        mBatchData = null;
        setListener(null);
        mController.resetWisePadController();
        mController.disconnect();
        Log.i(getLogTag(), "Stopped!");
        System.gc();
    }

    /**
     * If the device is already present, it only re-queries device info, and onReturnDeviceInfo
     * then reports onStopInit. Otherwise it connects to the stored address, and onConnected
     * continues the sequence. With a null or blank address neither branch runs and the stop and
     * pause flags are left as they were.
     */
    @Override
    public void start() {
        waitingForCheckCard = 0;
        isWaiting4Card = false;
        acceptNFC = false;
        if (isConnected()) {
            isStopped = false;
            isPaused = false;
            shouldStartTransaction = true;
            WisePadController.setDebugLogEnabled(true);
            mController.getDeviceInfo();
        } else if (btAddress != null && btAddress.trim().length() > 0) {
            isStopped = false;
            isPaused = false;
            // Resets the controller before connecting, so that no state from an earlier session is
            // carried into the new connection.
            mController.resetWisePadController();
            BluetoothDevice devConnect = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(btAddress);
            mController.connect(devConnect);
            shouldStartTransaction = true;
            Log.i(getLogTag(), "Started!");
        }
    }

    /**
     * isPaused is set before the cancels, so the cancel results and other callbacks are ignored.
     * The check-card cancel is skipped once an EMV transaction is running, which leaves that flow
     * to finish. emvTransactionStarted itself is not touched.
     */
    @Override
    public void pause() {
        isPaused = true;
        if (mCheckCardRetryThread != null) {
            mCheckCardRetryThread.interrupt();
            mCheckCardRetryThread = null;
        }
        acceptNFC = false;
        waitingForCheckCard = 0;
        if (isConnected()) {
            if (isWaiting4Pin) {
                Log.i(getLogTag(), "Cancelling checkpin");
                mController.cancelPinEntry();
                isWaiting4Pin = false;
            }
            if (!emvTransactionStarted) {
                Log.i(getLogTag(), "Cancelling checkcard");
                mController.cancelCheckCard();
            }
        }
    }

    /**
     * Falls back to a full start when the handler was stopped or the device is gone. Otherwise it
     * re-announces the connection state and, unless an EMV transaction is in progress, re-queries
     * device info, which ends in onStopInit again.
     */
    @Override
    public void resume() {
        waitingForCheckCard = 0;
        if (isStopped || mController == null || !isConnected()) {
            start();
        } else {
            isPaused = false;
            if (readerListener != null) {
                readerListener.onConnectionChanged(mController.isDevicePresent());
            }
            if (!emvTransactionStarted) {
                mController.getDeviceInfo();
            }
        }
    }

    @Override
    public boolean isConnected() {
        return mController.isDevicePresent();
    }

    @Override
    public void setAcceptEMV(boolean doEMV) {
        this.acceptEMV = doEMV;
    }

    @Override
    public void setCurrencyName(String currencyName) {
        this.mCurrencyName = currencyName;
    }

    @Override
    public void setListener(ReaderListener listener) {
        readerListener = listener;
    }

    /**
     * Only stores the values that onRequestSetAmount sends to the device later; no device command
     * is issued here. The card flow itself begins with requestInsertCard. Clearing mBatchData
     * keeps the previous transaction's batch TLV out of this transaction's onEMVFinished.
     */
    @Override
    public void startEMVTransaction(double amount, String currency, int decimalsCount) {
        Log.i(getLogTag(), "startEMVTransaction called!");
        mAmount = amount;
        mCurrency = currency;
        this.decimalsCount = decimalsCount;
        mBatchData = null;
        emvTransactionStartDate = new Date();
        shouldStartTransaction = true;
    }

    @Override
    public boolean isEMVSupported() {
        return true;
    }

    @Override
    public boolean isPinInputSupported() {
        return true;
    }

    /**
     * Does nothing while stopped, paused or inside an EMV transaction. Otherwise it counts the
     * request and then issues one of three commands: a tap-mode startEmv when acceptNFC is set,
     * checkCard (chip or swipe) when acceptEMV is set, or swipe only. When the device is absent,
     * only the counter and shouldStartTransaction change.
     */
    @Override
    public void requestInsertCard() {
        if (isStopped || isPaused || emvTransactionStarted) {
            return;
        }
        // Consecutive requests, capped at 5, for onError's retry delay. For example, the fourth
        // request in a row gives min(5, 4) = 4, and a sixth still gives 5. onWaitingForCard, pause
        // and stop reset it to 0.
        waitingForCheckCard = Math.min(5, waitingForCheckCard + 1);
        shouldStartTransaction = true;
        if (mController != null && isConnected()) {
            // A pending PIN entry is cancelled first, so the card command is not issued while the
            // device is still taking a PIN.
            if (isWaiting4Pin) {
                mController.cancelPinEntry();
                isWaiting4Pin = false;
            }
            if (acceptNFC) {
                // Every timeout in the tap request is passed as the string "120" under the
                // controller's parameter names.
                Hashtable<String, Object> reqdata = new Hashtable<String, Object>();
                reqdata.put("checkCardMode", WisePadController.CheckCardMode.TAP);
                reqdata.put("checkCardTimeout", "120");
                reqdata.put("setAmountTimeout", "120");
                reqdata.put("selectApplicationTimeout", "120");
                reqdata.put("finalConfirmTimeout", "120");
                reqdata.put("onlineProcessTimeout", "120");
                reqdata.put("pinEntryTimeout", "120");
                reqdata.put("emvOption", "START");
                mController.startEmv(reqdata);
            } else if(acceptEMV) {
                mController.checkCard();
            } else {
                mController.startSwipe();
            }
        }
    }

    /**
     * Fixed capability answers: swipes ask for a signature, EMV transactions do not, and the
     * reader reports itself as wireless and able to detect a chip.
     */
    @Override
    public boolean requestSignForSwipe() {
        return true;
    }

    @Override
    public boolean requestSignForEMV() {
        return false;
    }

    @Override
    public boolean isWireless() {
        return true;
    }

    @Override
    public boolean canDetectChip() {
        return true;
    }

    /**
     * Clearing emvTransactionStarted lets requestInsertCard, pause and resume treat the reader as
     * idle again. shouldStartTransaction is left as it is.
     */
    @Override
    public void finalizeTransaction() {
        emvTransactionStarted = false;
    }

    /**
     * Volatile because worker threads started in the callbacks read it as well.
     */
    private volatile ReaderListener readerListener = null;
    private String btAddress;
    private WisePadController mController;
    private Context mContext;
    /**
     * Holds the pending reconnect started for a TIMEOUT error, so that the next TIMEOUT can
     * interrupt it.
     */
    private Thread mReconnectThread;
    /**
     * Set when a card read or transaction is wanted. It is cleared by a swipe result, by a
     * transaction result and when onError reports an error, and check-card results other than MCR
     * and BAD_SWIPE only act while it is set.
     */
    private boolean shouldStartTransaction;
    /**
     * Set by any callback that shows the device is inside an EMV flow. Only finalizeTransaction
     * and stop clear it, and while it is set requestInsertCard returns at once.
     */
    private boolean emvTransactionStarted;
    /**
     * Set by requestPin and onRequestPinEntry; onReturnPinEntryResult forwards a result only while
     * it is true.
     */
    private volatile boolean isWaiting4Pin = false;

    /**
     * Read by callbacks and worker threads to drop work after pause or stop; isWaiting4Card
     * records that the device accepted a check-card request.
     */
    private volatile boolean isStopped, isPaused, isWaiting4Card;
    private boolean acceptEMV = true;
    private boolean acceptNFC = false;
    /**
     * Amount, decimal count and currency code from startEMVTransaction, consumed by
     * onRequestSetAmount; stop resets them.
     */
    private double mAmount = 0;
    private int decimalsCount = 2;
    private String mCurrency = null;
    private String mCurrencyName = null;
    /**
     * Batch TLV from onReturnBatchData, attached to onEMVFinished in onReturnTransactionResult.
     */
    private String mBatchData = null;
    /**
     * Each display-text request is appended with a leading space.
     */
    private String mDisplayTextString = "";
    private Date emvTransactionStartDate = new Date();


    //// Overridden methods: ////

    @Override
    public void startAutoConfig() {
        if (readerListener != null) {
            readerListener.onAutoConfigFinished(null, true);
        }
    }

    @Override
    public void onConnected(BluetoothDevice bluetoothDevice) {
        if (isStopped || isPaused) {
            return;
        }
        Log.i(getLogTag(), "onConnected");
        if (readerListener != null) {
            readerListener.onConnectionChanged(true);
        }
        if (mController != null) {
            new Thread(new Runnable() {

                @Override
                public void run() {
                    try {
                        Thread.sleep(500);
                        if (isStopped || isPaused) {
                            return;
                        }
                        mController.getDeviceInfo();
                    } catch (Exception ex) {
                        Log.e(getLogTag(), ex.toString());
                    }
                }

            }).start();
        }
    }

    /**
     * Audio-jack device events have no effect in this handler.
     */
    @Override
    public void onAudioDeviceNotFound() {
    }

    @Override
    public void onDevicePlugged() {
    }

    @Override
    public void onDeviceUnplugged() {
    }

    /**
     * Only the listener is told; reconnection is attempted from onError on a TIMEOUT, not here.
     */
    @Override
    public void onDisconnected() {
        if (isStopped || isPaused) {
            return;
        }
        Log.i(getLogTag(), "onBTv2Disconnected");
        if (readerListener != null) {
            readerListener.onConnectionChanged(false);
        }
    }

    @Override
    public void onBatteryLow(WisePadController.BatteryStatus batteryStatus) {
        if (isStopped || isPaused) {
            return;
        }
        Log.i(getLogTag(), "onBatteryLow");
        if (readerListener != null) {
            readerListener.onBatteryStatus(0);
            readerListener.onEvent(ReaderListener.ReaderEvent.LOW_BATTERY);
        }
    }

    /**
     * Four outcomes follow. Busy or unavailable commands schedule a delayed card request. TIMEOUT
     * schedules a reconnect and then continues into the general handling. FAIL_TO_START_BTV2
     * restarts the connection and returns. Any other error is reported once if a card read was
     * wanted, followed by a new card request unless the input was invalid or EMV had started.
     */
    @Override
    public void onError(WisePadController.Error errorState, String message) {
        if (isStopped || isPaused) {
            return;
        }
        Log.i(getLogTag(), "onError: " + errorState.toString() + " | " + message);
        // Any error ends the card wait, so a later cancel result will not report
        // onWaitingForCardCanceled.
        isWaiting4Card = false;
        if (errorState == WisePadController.Error.DEVICE_BUSY || errorState == WisePadController.Error.CMD_NOT_AVAILABLE) {
            // A retry happens only while a requestInsertCard call is pending. With
            // waitingForCheckCard at 2 the thread sleeps 300 + 2 * 100 = 500 ms, and at the cap of
            // 5 it sleeps 800 ms.
            if (waitingForCheckCard > 0) {
                mCheckCardRetryThread = new Thread(new Runnable() {

                    @Override
                    public void run() {
                        try {
                            try {
                                // waits longer with each retry
                                Thread.sleep(300 + waitingForCheckCard * 100);
                            } catch (InterruptedException e) {
                                return;
                            }
                            // Checked again because onWaitingForCard, pause or stop may have
                            // zeroed the counter during the sleep.
                            if (waitingForCheckCard > 0) {
                                requestInsertCard();
                            }
                        } finally {
                            // Cleared even when the sleep was interrupted, so the field never
                            // points at a finished thread.
                            mCheckCardRetryThread = null;
                        }
                    }

                });
                mCheckCardRetryThread.start();
            }
            return;
        }
        if (errorState == WisePadController.Error.TIMEOUT) {
            if (mReconnectThread != null) {
                mReconnectThread.interrupt();
            }
            // A TIMEOUT error replaces and interrupts the previous reconnect thread.
            mReconnectThread = new Thread(new Runnable() {

                @Override
                public void run() {
                    try {
                        Thread.sleep(3000);
                        // Reconnects only if, after 3 s, the handler is still running and the
                        // device is still absent; an interrupt ends the thread without
                        // reconnecting.
                        if (!isStopped && !isPaused && !isConnected()) {
                            BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
                            BluetoothDevice devWisePad;
                            devWisePad = adapter.getRemoteDevice(btAddress);
                            if (!isStopped) {
                                mController.connect(devWisePad);
                            }
                        }
                    } catch (InterruptedException e) {
                    }
                }

            });
            mReconnectThread.start();
        }
        if (errorState == WisePadController.Error.FAIL_TO_START_BTV2) {
            // Runs on its own thread: reset, disconnect if the device is still present, wait 500
            // ms, then start() again unless paused or stopped by then.
            Thread connectThread = new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        mController.resetWisePadController();
                        if (!isStopped && isConnected()) {
                            mController.disconnect();
                        }
                        Thread.sleep(500);
                        if (isStopped || isPaused) {
                            return;
                        }
                        start();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
            connectThread.start();
            return;
        }
        if (shouldStartTransaction) {
            // Cleared first so that the same failed attempt reports onError only once.
            shouldStartTransaction = false;
            if (readerListener != null) {
                readerListener.onError();
            }
            if (emvTransactionStarted) {
                // ERROR is delivered on a separate thread, which checks pause and stop again
                // before calling the listener.
                Thread errorThread = new Thread(new Runnable() {
                    @Override
                    public void run() {
                        if (isStopped || isPaused) {
                            return;
                        }
                        if (readerListener != null) {
                            readerListener.onEMVFinished(ReaderListener.TransactionResult.ERROR, null);
                        }
                    }
                });
                errorThread.start();
            }
        }
        // Taken before the sleep, so the retry decision below uses the EMV state at the time of
        // the error.
        boolean wasEmvStarted = emvTransactionStarted;
        try {
            // Blocks the callback thread for 500 ms before any new card request.
            Thread.sleep(500);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }

        // For example, a TIMEOUT outside EMV ends here too. If the device is already gone,
        // requestInsertCard only raises the counter and sets shouldStartTransaction.
        if (errorState != WisePadController.Error.INPUT_INVALID && !wasEmvStarted) {
            requestInsertCard();
        }
    }

    /**
     * Advice data is logged and otherwise dropped; nothing is sent back to the device.
     */
    @Override
    public void onRequestAdviceProcess(String adviceData) {
        if (isStopped || isPaused) {
            return;
        }
        Log.i(getLogTag(), "onRequestAdviceProcess");
    }

    /**
     * Always tells the device the server can be reached, and marks the EMV flow as started.
     */
    @Override
    public void onRequestCheckServerConnectivity() {
        if (isStopped || isPaused) {
            return;
        }
        emvTransactionStarted = true;
        mController.sendServerConnectivity(true);
        Log.i(getLogTag(), "onRequestCheckServerConnectivity");
    }

    @Override
    public void onRequestClearDisplay() {
        if (isStopped || isPaused) {
            return;
        }
        Log.i(getLogTag(), "onRequestClearDisplay");
    }

    /**
     * The text is appended and logged before the pause or stop check, so this happens even while
     * paused.
     */
    @Override
    public void onRequestDisplayText(WisePadController.DisplayText displayText) {
        mDisplayTextString += " " + displayText.toString();
        Log.i(getLogTag(), "onRequestDisplayText:" + displayText);
        if (isStopped || isPaused) {
            return;
        }
    }

    /**
     * Session events have no effect in this handler.
     */
    @Override
    public void onSessionInitialized() {
    }

    @Override
    public void onSessionError(WisePadController.SessionError sessionError, String message) {
    }

    /**
     * Confirms automatically, without asking the listener.
     */
    @Override
    public void onRequestFinalConfirm() {
        if (isStopped || isPaused) {
            return;
        }
        emvTransactionStarted = true;
        Log.i(getLogTag(), "onRequestFinalConfirm");
        mController.sendFinalConfirmResult(true);
    }

    @Override
    public void onRequestVerifyID(String verifyId) {
    }

    /**
     * Only logged; the listener is prompted from onWaitingForCard instead.
     */
    @Override
    public void onRequestInsertCard() {
        if (isStopped || isPaused) {
            return;
        }
        Log.i(getLogTag(), "onRequestInsertCard");
    }

    /**
     * PAN confirmation and printing callbacks have no effect in this handler.
     */
    @Override
    public void onRequestPanConfirm() {
    }

    @Override
    public void onRequestPrintData(int i, boolean b) {
    }

    @Override
    public void onPrintDataCancelled() {
    }

    @Override
    public void onPrintDataEnd() {
    }

    /**
     * The listener's online call may block, so it runs on a worker thread. A null listener or an
     * exception leaves the response null, and that null is still sent to the device unless the
     * handler was paused or stopped meanwhile.
     */
    @Override
    public void onRequestOnlineProcess(final String onlineData) {
        if (isStopped || isPaused) {
            return;
        }
        emvTransactionStarted = true;
        Thread rpThread = new Thread(new Runnable() {

            @Override
            public void run() {
                String response = null;
                try {
                    response = readerListener == null ? null : readerListener.onProcessOnline(onlineData);
                } catch (Exception ex) {
                }
                if (isStopped || isPaused) {
                    return;
                }
                if (mController != null) {
                    mController.sendOnlineProcessResult(response);
                }
            }

        });
        Log.i(getLogTag(), "onRequestOnlineProcess");
        rpThread.start();
    }

    /**
     * The device asked for a PIN; setting the flag lets onReturnPinEntryResult forward the
     * outcome.
     */
    @Override
    public void onRequestPinEntry(WisePadController.PinEntrySource pinEntrySource) {
        if (isStopped || isPaused) {
            return;
        }
        Log.i(getLogTag(), "onRequestPinEntry");
        isWaiting4Pin = true;
    }

    @Override
    public void onRequestReferProcess(String last4DigitOfPAN) {
        if (isStopped || isPaused) {
            return;
        }
        Log.i(getLogTag(), "onRequestReferProcess");
    }

    /**
     * The listener's choice is made on a worker thread and its return value is sent as the
     * application index. With no listener, neither a selection nor a cancel reaches the device.
     */
    @Override
    public void onRequestSelectApplication(final ArrayList<String> applications) {
        if (isStopped || isPaused) {
            return;
        }
        Log.i(getLogTag(), "onRequestSelectApplication");
        emvTransactionStarted = true;
        Thread selectThread = new Thread(new Runnable() {
            @Override
            public void run() {
                if (readerListener != null) {
                    int result = readerListener.onSelectApplication(applications);
                    Log.i(getLogTag(), "onRequestSelectApplication result = " + result);
                    // 9999 means the selection was cancelled
                    if (result == 9999) {
                        mController.cancelSelectApplication();
                        Log.i(getLogTag(), "onRequestSelectApplication canceled!");
                    } else {
                        mController.selectApplication(result);
                        Log.i(getLogTag(), "onRequestSelectApplication selected!");
                    }
                } else {
                    Log.i(getLogTag(), "onRequestSelectApplication readerListener = null!");
                }
            }
        });
        selectThread.start();
    }

    /**
     * A zero amount cancels the amount step and ends the transaction as ZERO_TRAN_EMV. Otherwise
     * the device gets the amount text, a zero template with the same number of decimals, the
     * currency code and a currency symbol.
     */
    @Override
    public void onRequestSetAmount() {
        if (isStopped || isPaused) {
            return;
        }
        Log.i(getLogTag(), "onRequestSetAmount");
        if (mAmount != 0) {
            emvTransactionStarted = true;
            WisePadController.CurrencyCharacter[] currcode = null;
            String currency = "";
            // The symbol shown on the device is at most the first three characters of the trimmed
            // currency name, or the stored currencyId preference when no name is set. Each
            // character is upper-cased and looked up by name in CurrencyCharacter; a name with
            // another character goes without a symbol.
            if(mCurrencyName != null) {
                String trimmedName = mCurrencyName.trim();
                currency = trimmedName.substring(0, Math.min(trimmedName.length(),3));
            } else {
                // Preferences file named after the app package, opened with mode 0; a missing key
                // gives "", which leaves the symbol null.
                SharedPreferences cfgData = getContext().getSharedPreferences(getContext().getPackageName(), 0);
                currency = cfgData.getString("currencyId","");
            }
            if(!currency.equals("")) {
                // Length equals the currency text: at most 3 from the name, while a preference
                // value is not shortened.
                currcode = new WisePadController.CurrencyCharacter[currency.length()];
                try {
                    for(int i=0; i<currency.length(); i++) {
                        // Enum valueOf throws IllegalArgumentException when no constant has that
                        // name. The catch below then drops the whole symbol rather than part of
                        // it.
                        WisePadController.CurrencyCharacter currChar = WisePadController.CurrencyCharacter.valueOf(String.valueOf(currency.charAt(i)).toUpperCase());
                        currcode[i] = currChar;
                    }
                } catch (IllegalArgumentException e) {
                    currcode = null;
                }
            }
            // Used only when decimalsCount is 0 or negative. The cast truncates, so 12.9 becomes
            // "12", and the decimal part stays "0".
            String amount = String.format("%d", (long) mAmount);
            String amountDecimalPart = "0";
            if(decimalsCount > 0) {
                StringBuilder changeBuilder = new StringBuilder(2+decimalsCount);  // 0.NNNNNNNNNN
                changeBuilder.append("0.");
                for(int i=0; i<decimalsCount; i++) {
                    changeBuilder.append("0");
                }
                // Formatted with a dot, as the decimal part is.
                amount = String.format(Locale.US, "%." + decimalsCount + "f", mAmount);
                // For example, mAmount 12.5 with decimalsCount 2 gives amount "12.50" and decimal
                // part "0.00".
                amountDecimalPart = changeBuilder.toString();
            }
            mController.setAmount(
                    amount,
                    amountDecimalPart,
                    mCurrency,
                    WisePadController.TransactionType.GOODS, currcode);
        } else {
            mController.cancelSetAmount();
            if (readerListener != null) {
                readerListener.onEMVFinished(ReaderListener.TransactionResult.ZERO_TRAN_EMV, null);
            }
        }
    }

    @Override
    public void onRequestTerminalTime() {
        if (isStopped || isPaused) {
            return;
        }
        emvTransactionStarted = true;
        // Twelve digits, two each for year, month, day, hour, minute and second, in the default
        // time zone.
        String terminalTime = new SimpleDateFormat("yyMMddHHmmss").format(Calendar.getInstance().getTime());
        mController.sendTerminalTime(terminalTime);
        Log.i(getLogTag(), "onRequestTerminalTime");
    }

    @Override
    public void onReturnAmountConfirmResult(boolean isConfirmed) {
        if (isStopped || isPaused) {
            return;
        }
        Log.i(getLogTag(), "onReturnAmountConfirmResult : " + isConfirmed);
        // A refused amount confirmation is reported to the listener as a cancelled card wait.
        if(!isConfirmed && readerListener != null) {
            readerListener.onWaitingForCardCanceled();
        }
    }

    @Override
    public void onReturnBatchData(String tlv) {
        if (isStopped || isPaused) {
            return;
        }
        Log.i(getLogTag(), "onReturnBatchData");
        // Kept until onReturnTransactionResult passes it on; startEMVTransaction and stop clear
        // it.
        mBatchData = tlv;
    }

    @Override
    public void onReturnCancelCheckCardResult(boolean isSuccess) {
        // Note: when cancel call resets isWaiting4Card flag, then notify about isWaiting4Card=0.
        // Note: when cancel does not reset isWaiting4Card flag, then do nothing.
        boolean wasWaiting = isWaiting4Card;
        // The flag is updated before the pause and stop check, so the state stays right even when
        // the notification is suppressed.
        if(isSuccess && wasWaiting) {
            isWaiting4Card = false;
        }
        if (isStopped || isPaused) {
            return;
        }
        // Note: false means that there was no waiting to cancel, so this must not be treated as a swipe cancel
        Log.i(getLogTag(), "onReturnCancelCheckCardResult (" + String.valueOf(isSuccess) + ")");
        if(readerListener != null && isSuccess && wasWaiting) {
            readerListener.onWaitingForCardCanceled();
        }
    }

    /**
     * MCR delivers the swipe, and ICC starts EMV when acceptEMV is set and a transaction is
     * wanted. NOT_ICC ends EMV, while NONE and BAD_SWIPE ask for the card again after 500 ms. The
     * waits block the callback thread.
     */
    @Override
    public void onReturnCheckCardResult(WisePadController.CheckCardResult result,
                                        Hashtable<String, String> decodeData) {
        if (isStopped || isPaused) {
            return;
        }
        isWaiting4Card = false;
        Log.i(getLogTag(), "onReturnCheckCardResult:" + result);
        if (result == WisePadController.CheckCardResult.MCR) {
            shouldStartTransaction = false;
            String ksn = decodeData.get("ksn");
            String track2 = decodeData.get("encTrack2");
            String track1 = decodeData.get("encTrack1");
            if(readerListener != null) {
                // Null values show up as the text "null" through concatenation. For example, ksn
                // "K", encTrack2 "T2" and encTrack1 "T1" give "KT2;T1".
                readerListener.onCardSwiped(ksn + track2 + ";" + track1);
            }
        } else if (result == WisePadController.CheckCardResult.TAP_CARD_DETECTED) {
            // nothing to do for a tapped card here
        } else if (result == WisePadController.CheckCardResult.ICC) {
            // With EMV refused, the chip is ignored and requestInsertCard issues startSwipe (or
            // tap mode if acceptNFC is set).
            if(!acceptEMV) {
                try {
                    Thread.sleep(500);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                requestInsertCard();
            } else {
                // An inserted chip is ignored when no transaction is wanted, for example after
                // onError has cleared shouldStartTransaction.
                if (shouldStartTransaction) {
                    Log.i(getLogTag(), "onReturnCheckCardResult : EMV transaction started!");
                    emvTransactionStarted = true;
                    mController.startEmv(WisePadController.EmvOption.START);
                    if (readerListener != null) {
                        readerListener.onEMVInserted();
                    }
                }
            }
        } else if (result == WisePadController.CheckCardResult.NOT_ICC && shouldStartTransaction) {
            if(!acceptEMV) {
                try {
                    Thread.sleep(500);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                requestInsertCard();
            } else {
                // Marking EMV as started makes requestInsertCard ignore requests until
                // finalizeTransaction, after NOT_ICC is reported.
                emvTransactionStarted = true;
                if (readerListener != null) {
                    readerListener.onEMVFinished(ReaderListener.TransactionResult.NOT_ICC, null);
                }
            }
        } else if (result == WisePadController.CheckCardResult.NONE && shouldStartTransaction) {
            try {
                Thread.sleep(500);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            requestInsertCard();
        } else if (result == WisePadController.CheckCardResult.BAD_SWIPE) {
            if (readerListener != null) {
                readerListener.onEvent(ReaderListener.ReaderEvent.BAD_SWIPE);
            }
            try {
                Thread.sleep(500);
            } catch (InterruptedException ex) {
            }
            requestInsertCard();
        } else {
            Log.i(getLogTag(), "onReturnCheckCardResult error: " + result);
        }
    }

    /**
     * The battery text is parsed as an int; a missing or non-numeric value is skipped without a
     * battery report. Below 10 also raises LOW_BATTERY, so "9" does and "10" does not.
     * onStopInit(true) closes the start and resume sequence while the device is present.
     */
    @Override
    public void onReturnDeviceInfo(Hashtable<String, String> deviceInfoData) {
        if (isStopped || isPaused) {
            return;
        }
        Log.i(getLogTag(), "onReturnDeviceInfo");
        try {
            String batteryPrc = deviceInfoData.get("batteryPercentage") == null ? "" : deviceInfoData.get("batteryPercentage");
            int p = Integer.parseInt(batteryPrc);
            if(readerListener != null) {
                readerListener.onBatteryStatus(p);
                if(p < 10) {
                    readerListener.onEvent(ReaderListener.ReaderEvent.LOW_BATTERY);
                }
            }
        } catch(NumberFormatException ex) {
        }
        if(isConnected() && readerListener != null) {
            readerListener.onStopInit(true);
        }
    }

    @Override
    public void onReturnEnableInputAmountResult(boolean isSuccess) {
    }

    @Override
    public void onReturnDisableInputAmountResult(boolean isSuccess) {
    }

    @Override
    public void onReturnEmvCardDataResult(boolean isSuccess, String cardData) {
        if (isStopped || isPaused) {
            return;
        }
        Log.i(getLogTag(), "onReturnEmvCardDataResult()");
    }

    /**
     * Logged under its own tag instead of getLogTag, and even while paused or stopped.
     */
    @Override
    public void onReturnEmvReport(String emvReport) {
        Log.i("onReturnEmvReport", "EMV Report" + emvReport);
    }

    /**
     * Encryption and session-key results have no effect in this handler.
     */
    @Override
    public void onReturnEncryptDataResult(boolean isSuccess, Hashtable<String, String> decodeData) {
    }

    @Override
    public void onReturnInjectSessionKeyResult(boolean isSuccess,
                                               Hashtable<String, String> decodeData) {
    }

    @Override
    public void onReturnReversalData(String tlv) {
        // Logged before the pause and stop check, which has nothing left to skip.
        Log.i(getLogTag(), "onReturnReversalData");
        if (isStopped || isPaused) {
            return;
        }
    }

    @Override
    @Deprecated
    public void onReturnStartEmvResult(WisePadController.StartEmvResult result, String failReason) {
        // failReason is appended directly after the text, with no separator.
        Log.i(getLogTag(), "onReturnStartEmvResult"+failReason);
        if (isStopped || isPaused) {
            return;
        }
        emvTransactionStarted = true;
    }

    @Override
    public void onReturnTransactionLog(String tlv) {
        Log.i(getLogTag(), "onReturnTransactionLog : " + tlv);
        if (isStopped || isPaused) {
            return;
        }
    }

    /**
     * Delegates with null decode data; the shared overload does not read decodeData beyond logging
     * it.
     */
    @Override
    public void onReturnTransactionResult(WisePadController.TransactionResult result) {
        onReturnTransactionResult(result, null);
    }

    /**
     * Each controller result maps to the listener result of the same name, and anything else
     * becomes ERROR. The stored batch TLV, possibly null, goes along. emvTransactionStarted stays
     * set until finalizeTransaction.
     */
    @Override
    public void onReturnTransactionResult(WisePadController.TransactionResult result,
                                          Hashtable<String, String> decodeData) {
        if (isStopped || isPaused) {
            return;
        }
        Log.i(getLogTag(), "onReturnTransactionResult: " + result + ", " + decodeData);
        shouldStartTransaction = false;
        ReaderListener.TransactionResult realTransactionResult = ReaderListener.TransactionResult.ERROR;
        switch (result) {
            case APPROVED:
                realTransactionResult = ReaderListener.TransactionResult.APPROVED;
                break;
            case NOT_ICC:
                realTransactionResult = ReaderListener.TransactionResult.NOT_ICC;
                break;
            case DECLINED:
                realTransactionResult = ReaderListener.TransactionResult.DECLINED;
                break;
            case CANCEL:
                realTransactionResult = ReaderListener.TransactionResult.CANCEL;
                break;
            case TERMINATED:
                realTransactionResult = ReaderListener.TransactionResult.TERMINATED;
                break;
            case DEVICE_ERROR:
                realTransactionResult = ReaderListener.TransactionResult.DEVICE_ERROR;
                break;
            case CAPK_FAIL:
                realTransactionResult = ReaderListener.TransactionResult.CAPK_FAIL;
                break;
            case SELECT_APP_FAIL:
                realTransactionResult = ReaderListener.TransactionResult.SELECT_APP_FAIL;
                break;
            case APPLICATION_BLOCKED:
                realTransactionResult = ReaderListener.TransactionResult.APPLICATION_BLOCKED;
                break;
            case CARD_BLOCKED:
                realTransactionResult = ReaderListener.TransactionResult.CARD_BLOCKED;
                break;
            case CARD_NOT_SUPPORTED:
                realTransactionResult = ReaderListener.TransactionResult.CARD_NOT_SUPPORTED;
                break;
            case CONDITION_NOT_SATISFIED:
                realTransactionResult = ReaderListener.TransactionResult.CONDITION_NOT_SATISFIED;
                break;
            case INVALID_ICC_DATA:
                realTransactionResult = ReaderListener.TransactionResult.INVALID_ICC_DATA;
                break;
            case MISSING_MANDATORY_DATA:
                realTransactionResult = ReaderListener.TransactionResult.MISSING_MANDATORY_DATA;
                break;
            case NO_EMV_APPS:
                realTransactionResult = ReaderListener.TransactionResult.NO_EMV_APPS;
                break;
            case ICC_CARD_REMOVED:
                realTransactionResult = ReaderListener.TransactionResult.ICC_CARD_REMOVED;
                break;
            case CARD_SCHEME_NOT_MATCHED:
                realTransactionResult = ReaderListener.TransactionResult.CARD_SCHEME_NOT_MATCHED;
                break;
            default:
                break;
        }
        if (readerListener != null) {
            readerListener.onEMVFinished(realTransactionResult, mBatchData);
        }
    }

    /**
     * 0 means no requestInsertCard is pending. 1 to 5 count consecutive requests and lengthen
     * onError's retry delay.
     */
    private int waitingForCheckCard = 0;
    /**
     * The delayed retry from onError; stop, pause and onWaitingForCard interrupt it.
     */
    private Thread mCheckCardRetryThread = null;
    @Override
    public void onWaitingForCard(WisePadController.CheckCardMode checkCardMode) {
        if (isStopped || isPaused) {
            if(mController != null) {
                mController.cancelCheckCard();
            }
            return;
        }
        isWaiting4Card = true;
        if (mCheckCardRetryThread != null) {
            mCheckCardRetryThread.interrupt();
            mCheckCardRetryThread = null;
        }
        waitingForCheckCard = 0;
        if (readerListener != null) {
            readerListener.onWaitingForCard();
        }
        Log.i(getLogTag(), "onWaitingForCard(" + String.valueOf(checkCardMode) + ")");
    }

    /**
     * Not gated by pause or stop; the outcome arrives in onReturnPinEntryResult, which forwards it
     * because isWaiting4Pin is set here.
     */
    @Override
    public void requestPin() {
        Log.i(getLogTag(), "requestPin");
        isWaiting4Pin = true;
        Hashtable<String, Object> params = new Hashtable<String, Object>(2);
        params.put("pinEntryTimeout", PIN_ENTRY_TIMEOUT);
        params.put("randomNumber", PIN_ENTRY_FID_46);
        mController.startPinEntry(params);
    }

    /**
     * The flag is cleared after the cancel call, so a late result is not forwarded.
     */
    @Override
    public void cancelRequestPin() {
        Log.i(getLogTag(), "cancelRequestPin");
        mController.cancelPinEntry();
        isWaiting4Pin = false;
    }

    /**
     * Terminal setting, phone, amount-entry, scan and card-log callbacks have no effect in this
     * handler.
     */
    @Override
    public void onReturnUpdateTerminalSettingResult(WisePadController.TerminalSettingStatus status) {
    }

    @Override
    public void onReturnReadTerminalSettingResult(
            WisePadController.TerminalSettingStatus status, String data) {
    }

    @Override
    public void onReturnPhoneNumber(WisePadController.PhoneEntryResult phoneEntryResult, String phoneNumber) {
    }

    @Override
    public void onReturnAmount(Hashtable<String, String> data) {
    }


    @Override
    public void onScanStopped() {
    }

    @Override
    public void onScanTimeout() {
    }

    @Override
    public void onReturnEmvCardBalance(boolean isSuccess, String balance) {
    }

    @Override
    public void onReturnEmvCardNumber(String cardNumber) {
    }

    @Override
    public void onReturnEmvLoadLog(String[] result) {
    }

    @Override
    public void onReturnEmvTransactionLog(String[] result) {
    }

    @Override
    public void onReturnMagStripeCardNumber(WisePadController.CheckCardResult result,
                                            String cardNumber) {
    }

    /**
     * Forwards only while a PIN is awaited. ENTERED sends ksn followed directly by epb, and any
     * other result is reported as a cancel key press. isWaiting4Pin is not cleared here.
     */
    @Override
    public void onReturnPinEntryResult(WisePadController.PinEntryResult result,
                                       Hashtable<String, String> decodeData) {
        if (isStopped || isPaused) {
            return;
        }
        Log.i(getLogTag(), "onReturnPinEntryResult(" + result + ")");
        if(readerListener != null && isWaiting4Pin) {
            if(result == WisePadController.PinEntryResult.ENTERED) {
                readerListener.onPinEntered(decodeData.get("ksn") + decodeData.get("epb"));
            } else {
                readerListener.onPinPadPressed(ReaderListener.PinPadKeyCode.KEY_CANCEL);
            }
        }
    }

    /**
     * APDU, printing, CAPK and ICC power callbacks below have no effect in this handler.
     */
    @Override
    public void onReturnViposBatchExchangeApduResult(
            Hashtable<Integer, String> tlvList) {
    }

    @Override
    public void onReturnViposExchangeApduResult(String tlv) {
    }

    @Override
    public void onWaitingReprintOrPrintNext() {
    }

    @Override
    public void onReturnScanResults(List<BluetoothDevice> foundDevices) {
    }

    @Override
    public void onReturnPrintResult(WisePadController.PrintResult result) {
    }

    @Override
    public void onReturnCAPKList(List<CAPK> capkList) {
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
    public void onReturnEncryptPinResult(Hashtable<String, String> result) {
    }

    @Override
    public void onReturnPowerOnIccResult(boolean isSuccess, String ksn, String atr, int atrLength) {
    }

    @Override
    public void onReturnPowerOffIccResult(boolean isSuccess) {
    }

    @Override
    public void onReturnApduResult(boolean isSuccess, String apduResponse, int apduResponseLength) {
    }

    @Override
    public void onReturnApduResultWithPkcs7Padding(boolean isSuccess, String apduResponse) {
    }

    @Override
    public void onReturnPanConfirmResult(boolean isConfirmed) {
    }
}
