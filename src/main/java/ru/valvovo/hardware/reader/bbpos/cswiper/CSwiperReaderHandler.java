/*
 * Adapts a CSwiperController to the IReaderHandler contract for magnetic-swipe reading with PIN
 * entry; the EMV and currency methods do nothing. start() creates the controller and a background
 * thread that polls every 500 ms, reports battery once, and restarts swipe detection whenever a
 * read was requested and the controller is idle. Controller callbacks turn decoded swipes,
 * encrypted PIN blocks, key presses and plug events into ReaderListener calls. Volatile flags are
 * shared between the poll thread, callbacks and callers, and stop() and the poll body lock the
 * handler so the controller is not torn down during a poll. start() or resume() must run before
 * startAutoConfig() or requestPin() reach the controller; stop() drops the listener while pause()
 * keeps it.
 */
package ru.valvovo.hardware.reader.bbpos.cswiper;

import android.content.Context;
import android.util.Log;

import com.bbpos.cswiper.CSwiperController;

import java.util.HashMap;

import ru.valvovo.hardware.reader.IReaderHandler;
import ru.valvovo.hardware.reader.ReaderListener;

public class CSwiperReaderHandler implements IReaderHandler, CSwiperController.CSwiperStateChangedListener, CSwiperController.CSwiperAutoConfigCallback {

    private final static String logTag = "CSWIPER";
    /**
     * Battery percent is voltage / 3.0 * 100, so a reading of "2.7" gives 90.
     */
    private static final double MAX_VOLTAGE = 3.0;

    private Context mContext;
    private CSwiperController mController;
    private ReaderListener readerListener = null;
    private Thread swiperThread;
    /**
     * True from construction until start(); every controller callback returns early while it is
     * set.
     */
    private volatile boolean isStopped;
    /**
     * While true, the poll thread will not restart swipe detection, and decode errors retry PIN
     * entry instead of the swipe.
     */
    private volatile boolean isWaitingForPin;
    private volatile boolean hasBatteryInfo;
    /**
     * A pending swipe request; the poll thread clears it when it restarts the reader.
     */
    private volatile boolean requestInsertCard;
    /**
     * Set once a swipe decodes; requestInsertCard() is ignored until finalizeTransaction() or
     * stop() clears it.
     */
    private volatile boolean transactionStarted;
    /**
     * Set only by onWaitingForPinEntry; until then PIN key callbacks are dropped.
     */
    private volatile boolean readyForPinEntry;

    public CSwiperReaderHandler(Context context, ReaderListener readerListener) {
        mContext = context;
        this.setListener(readerListener);
        // Starts stopped so that the first start() passes its guard.
        isStopped = true;
    }

    @Override
    public synchronized void stop() {
        // A second stop() is a no-op, which lets pause() call it safely on an already stopped
        // handler.
        if (isStopped)
            return;
        isStopped = true;
        transactionStarted = false;
        isWaitingForPin = false;
        readyForPinEntry = false;
        // Interrupting makes the poll thread's sleep throw InterruptedException, which ends its
        // loop.
        if (swiperThread != null)
            swiperThread.interrupt();
        swiperThread = null;

        // The listener is removed; pause() puts it back for resume().
        setListener(null);
        if (mController != null) {
            // The controller is reset, stopped and deleted, then nulled, so the next start()
            // builds a new instance.
            mController.resetCSwiperConfigToDefault();
            mController.stopCSwiper();
            mController.deleteCSwiper();
        }
        mController = null;
        Log.i(logTag, "Stopped CSWIPER Controller!");
        System.gc();
    }

    @Override
    public void start() {
        // Calling start() while running does nothing, so only one poll thread exists per start.
        if (!isStopped)
            return;
        isStopped = false;
        hasBatteryInfo = false;
        readyForPinEntry = false;
        // Queues a swipe request so the first idle poll starts the reader.
        requestInsertCard = true;
        if (mController == null) {
            mController = CSwiperController.createInstance(mContext, this);
            mController.setDetectDeviceChange(true);
        }
        mController.resetCSwiperConfigToDefault();

        // polls the reader every 500 ms until interrupted
        swiperThread = new Thread(new Runnable() {
            public void run() {
                try {
                    while (true) {
                        // stop() takes the same lock, so it cannot clear or delete the controller
                        // between a check and a call here.
                        synchronized (CSwiperReaderHandler.this) {
                            if (!isStopped && mController != null && mController.isDevicePresent()) {
                                if (mController.getCSwiperState() == CSwiperController.CSwiperControllerState.STATE_IDLE) {
                                    // The flag is set before reading, so the battery is read once
                                    // per start or reconnection even if the value fails to parse.
                                    if (!hasBatteryInfo) {
                                        hasBatteryInfo = true;
                                        String voltage = mController.getBatteryVoltage();
                                        // An empty voltage string is skipped, and parse or
                                        // listener exceptions are ignored.
                                        if (voltage.length() > 0) {
                                            try {
                                                if (readerListener != null)
                                                    readerListener.onBatteryStatus((int) Math.round(Double.parseDouble(voltage) / MAX_VOLTAGE * 100));
                                            }
                                            catch(Exception ex) {
                                            }
                                        }
                                    }

                                    if (requestInsertCard && !isStopped && mController != null && mController.isDevicePresent()) {
                                        // Swipe detection is restarted only when idle and not
                                        // waiting for a PIN, so a pending PIN entry is not
                                        // overridden.
                                        if (mController.getCSwiperState() == CSwiperController.CSwiperControllerState.STATE_IDLE && !isWaitingForPin) {
                                            mController.stopCSwiper();
                                            // The request is consumed here, so each
                                            // requestInsertCard() restarts the reader at most
                                            // once.
                                            requestInsertCard = false;
                                            mController.startCSwiper();
                                        }
                                    }
                                }
                            }
                        }
                        // Sleeping outside the lock lets stop() acquire it between polls.
                        Thread.sleep(500);
                    }
                }
                catch(InterruptedException e) {
                }
            }
        });

        swiperThread.start();

        Log.i(logTag, "Started CSWIPER Controller!");
    }

    @Override
    public void pause() {
        // Pause does a full stop, which keeps the listener for resume.
        ReaderListener listener = readerListener;
        stop();
        setListener(listener);
    }

    @Override
    public void resume() {
        start();
    }

    @Override
    public boolean isConnected() {
        // False before start() and after stop(), since the controller only exists in between.
        return mController != null && mController.isDevicePresent();
    }

    @Override
    public boolean isWireless() {
        return false;
    }

    @Override
    public boolean isPinInputSupported() {
        return true;
    }

    @Override
    public void startAutoConfig() {
        if (readerListener != null)
            readerListener.onStartInit();
        // The controller exists only after start(), so this must be called on a started handler.
        mController.startAutoConfig(this);
    }

    @Override
    public void requestInsertCard() {
        // Ignored while stopped, or while a decoded swipe is still waiting for
        // finalizeTransaction().
        if (isStopped || transactionStarted)
            return;
        requestInsertCard = true;
    }

    @Override
    public void requestPin() {
        // Set before the delay so the poll thread does not restart swipe detection meanwhile;
        // readyForPinEntry is reset so keys are ignored until the controller signals readiness.
        isWaitingForPin = true;
        readyForPinEntry = false;
        try {
            // This blocks the calling thread for 500 ms before PIN entry starts.
            Thread.sleep(500);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        synchronized (this) {
            // stopped before or during the delay: no PIN entry, and swipes may start again
            if (mController == null) {
                isWaitingForPin = false;
                return;
            }
            mController.startPinEntry();
        }
    }

    @Override
    public void cancelRequestPin() {
        // Only clears the flag; the poll thread may then restart swiping on the next request.
        isWaitingForPin = false;
    }

    @Override
    public boolean requestSignForSwipe() {
        // A swipe transaction asks for a signature, and EMV never does here, matching
        // isEMVSupported() returning false.
        return true;
    }

    @Override
    public boolean requestSignForEMV() {
        return false;
    }

    @Override
    public void setAcceptEMV(boolean doEMV) {
    }

    @Override
    public void setCurrencyName(String currencyName) {
    }

    @Override
    public void setListener(ReaderListener readerListener) {
        this.readerListener = readerListener;
    }

    @Override
    public void startEMVTransaction(double amount, String currency, int decimalsCount) {
    }

    @Override
    public boolean isEMVSupported() {
        return false;
    }

    @Override
    public boolean canDetectChip() {
        return false;
    }

    @Override
    public void finalizeTransaction() {
        // Re-enables requestInsertCard() for the next transaction.
        transactionStarted = false;
    }

    /*************************************************************************************************
     *
     *
     *          CSwiper listeners
     *
     *
     *************************************************************************************************/

    @Override
    public void onEPBDetected() {
        if (isStopped) return;
        Log.i(logTag, "onEPBDetected");
    }

    @Override
    public void onPinEntryDetected(CSwiperController.PINKey pinKey) {
        if (isStopped) return;
        // Keys arriving before onWaitingForPinEntry are dropped.
        if (!readyForPinEntry)
            return;
        Log.i(logTag, "onPinEntryDetected [" + pinKey.toString() + "]"  );
        if (readerListener != null) {
            // Entering without a PIN ends the wait and reports an empty PIN string.
            if (pinKey == CSwiperController.PINKey.KEY_ENTER_WITHOUT_PIN) {
                cancelRequestPin();
                readerListener.onPinEntered("");
                return;
            }

            // Enter maps to KEY_OK, clear and cancel both map to KEY_CANCEL, and every other key
            // maps to KEY_NUM.
            ReaderListener.PinPadKeyCode keyCode = ReaderListener.PinPadKeyCode.KEY_NUM;
            switch (pinKey) {
                case KEY_ENTER:
                    keyCode = ReaderListener.PinPadKeyCode.KEY_OK;
                    break;
                case KEY_PIN:
                    keyCode = ReaderListener.PinPadKeyCode.KEY_NUM;
                    break;
                case KEY_CLEAR:
                case KEY_CANCEL:
                    keyCode = ReaderListener.PinPadKeyCode.KEY_CANCEL;
                    break;
                default:
                    keyCode = ReaderListener.PinPadKeyCode.KEY_NUM;
                    break;
            }
            readerListener.onPinPadPressed(keyCode);
        }
    }

    @Override
    public void onWaitingForPinEntry() {
        if (isStopped) return;
        Log.i(logTag, "onWaitingForPinEntry");
        // Both flags are set here, which also covers PIN entry that the controller starts on its
        // own.
        isWaitingForPin = true;
        readyForPinEntry = true;
    }

    @Override
    public void onCardSwipeDetected() {
        if (isStopped) return;
        Log.i(logTag, "onCardSwipeDetected");
    }

    @Override
    public void onDecodeCompleted(HashMap<String, String> decodeData) {
        if (isStopped) return;
        for (String key : decodeData.keySet()) {
            Log.i("iboxPro", key);
        }

        // A result with both ksnForEPB and epb is an encrypted PIN block, reported as their
        // concatenation; any other result is treated as a swipe.
        if (decodeData.containsKey("epb") && decodeData.containsKey("ksnForEPB")) {
            cancelRequestPin();
            if (readerListener != null) {
                readerListener.onPinEntered(decodeData.get("ksnForEPB") + decodeData.get("epb"));
            }
        }
        else {
            // Marks the transaction so further swipe requests are ignored until
            // finalizeTransaction().
            transactionStarted = true;
            String ksn = decodeData.get("ksn");
            String track2 = decodeData.get("encTracks");
            if (readerListener != null) {
                // ksn and encTracks are concatenated; a missing key contributes the text "null"
                // through string concatenation.
                readerListener.onCardSwiped(ksn + track2);
            }
        }
        Log.i(logTag, "onDecodeCompleted");
    }

    @Override
    public void onDecodeError(CSwiperController.DecodeResult decodeResult) {
        if (isStopped) return;
        Log.i(logTag, "onDecodeError " + decodeResult);
        // Retries whichever step was in progress: a swipe request (ignored if a transaction
        // already started) or PIN entry, which sleeps 500 ms on the callback thread.
        if (!isWaitingForPin)
            requestInsertCard();
        else
            requestPin();
    }

    @Override
    public void onWaitingForCardSwipe() {
        if (isStopped) return;
        Log.i(logTag, "onWaitingForCardSwipe");
        if (readerListener != null)
            readerListener.onWaitingForCard();
    }

    @Override
    public void onDevicePlugged() {
        if (isStopped) return;
        Log.i(logTag, "onDevicePlugged");
        if (readerListener != null)
            readerListener.onConnectionChanged(true);
        // A plugged reader triggers a swipe request, so polling starts reading without the caller
        // asking.
        requestInsertCard();
    }

    @Override
    public void onDeviceUnplugged() {
        if (isStopped) return;
        Log.i(logTag, "onDeviceUnplugged");
        // Resetting the battery flag makes the poll thread read the battery again once the reader
        // returns.
        hasBatteryInfo = false;
        isWaitingForPin = false;
        if (readerListener != null)
            readerListener.onConnectionChanged(false);
    }

    @Override
    public void onError(int errorCode, String message) {
        if (isStopped) return;
        Log.i(logTag, "onError error: " + String.valueOf(errorCode) + " | " + message);
        // While waiting for a PIN, error code -8 restarts PIN entry instead of reaching the
        // listener.
        if (isWaitingForPin && errorCode == -8) {
            requestPin();
            return;
        }

        if (readerListener != null)
            readerListener.onError();
    }

    @Override
    public void onInterrupted() {
        if (isStopped) return;
        Log.i(logTag, "onInterrupted");
    }

    @Override
    public void onNoDeviceDetected() {
        if (isStopped) return;
        Log.i(logTag, "onNoDeviceDetected");
    }

    @Override
    public void onTimeout() {
        if (isStopped) return;
        Log.i(logTag, "onTimeout");
        // Any controller timeout is reported as a PIN timeout, whatever step was running.
        if (readerListener != null)
            readerListener.onPinTimeout();
    }

    @Override
    public void onWaitingForDevice() {
        if (isStopped) return;
        Log.i(logTag, "onWaitingForDevice");
    }

    @Override
    public void onGetKsnCompleted(String ksn) {
        if (isStopped) return;
        Log.i(logTag, "onGetKsnCompleted");
    }

    @Override
    public void onAutoConfigCompleted(boolean isKsnValid, String data) {
        if (isStopped) return;
        // Success is reported through onStopInit, pairing with onStartInit from startAutoConfig();
        // isKsnValid and data are not checked.
        if (readerListener != null)
            readerListener.onStopInit(true);

        Log.i(logTag, "onAutoConfigCompleted");
    }

    @Override
    public void onAutoConfigError(int errorCode) {
        if (isStopped) return;
        // Autoconfig failure is reported as onStopInit(false), not through onAutoConfigError.
        if (readerListener != null)
            readerListener.onStopInit(false);
        Log.i(logTag, "onAutoConfigError error: " + String.valueOf(errorCode));
    }
}
