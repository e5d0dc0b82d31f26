/*
 * Turns each controller callback into a string on one LinkedBlockingQueue, which the test thread
 * reads through await. await takes events in arrival order and drops any that lack the wanted
 * prefix. A test therefore has to await events in the order they arrive, or it loses the earlier
 * ones. The decode and encrypt callbacks also keep their full result map in decoded, for tests to
 * inspect after the matching await returns.
 */
package com.bbpos.cswiper;

import java.util.HashMap;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * Test helper: records every CSwiperController callback as "name:value".
 */
class SwiperEvents implements CSwiperController.CSwiperStateChangedListener, CSwiperController.ExchangeApduCallback,
        CSwiperController.ExchangeDataCallback, CSwiperController.EncryptDataCallback,
        CSwiperController.SetMasterKeyCallback, CSwiperController.CSwiperAutoConfigCallback {
    /**
     * Unbounded; filled from callback threads and drained only by await.
     */
    final BlockingQueue<String> events = new LinkedBlockingQueue<String>();
    /**
     * Volatile because callback threads write it and the test thread reads it.
     */
    volatile HashMap<String, String> decoded;

    /**
     * The 10 s budget covers the whole call, since each poll waits only for the time left; an
     * empty queue past the deadline gives null and an AssertionError. It returns the text after
     * the prefix: "masterKey:true" awaited with "masterKey:" gives "true".
     */
    String await(String prefix) throws InterruptedException {
        long deadline = System.currentTimeMillis() + 10000;
        String event;
        while ((event = events.poll(deadline - System.currentTimeMillis(), TimeUnit.MILLISECONDS)) != null) {
            if (event.startsWith(prefix))
                return event.substring(prefix.length());
        }
        throw new AssertionError("no event " + prefix);
    }

    public void onDevicePlugged() { events.add("plugged:"); }
    public void onDeviceUnplugged() { events.add("unplugged:"); }
    public void onWaitingForDevice() { events.add("waitingForDevice:"); }
    public void onTimeout() { events.add("timeout:"); }
    /**
     * Only the error code is kept; the message is dropped.
     */
    public void onError(int errorState, String errorMessage) { events.add("error:" + errorState); }
    public void onInterrupted() { events.add("interrupted:"); }
    public void onNoDeviceDetected() { events.add("noDevice:"); }
    public void onWaitingForCardSwipe() { events.add("waitingForSwipe:"); }
    public void onCardSwipeDetected() { events.add("swipeDetected:"); }
    public void onDecodeError(CSwiperController.DecodeResult result) { events.add("decodeError:" + result); }
    /**
     * decoded is set before the event is queued, so the map is in place by the time await sees the
     * event.
     */
    public void onDecodeCompleted(HashMap<String, String> decodeData) { decoded = decodeData; events.add("decoded:" + decodeData.get("formatID")); }
    public void onWaitingForPinEntry() { events.add("waitingForPin:"); }
    public void onPinEntryDetected(CSwiperController.PINKey key) { events.add("pinKey:" + key); }
    public void onEPBDetected() { events.add("epb:"); }
    public void onGetKsnCompleted(String ksn) { events.add("ksn:" + ksn); }
    public void onApduResponseReceived(String response) { events.add("apdu:" + response); }
    public void onBatchApduResponseReceived(HashMap<Integer, String> batch) { events.add("batch:" + batch); }
    /**
     * Bytes are queued as hex through DeviceSettings.bytesToHex, so tests compare strings.
     */
    public void onExchangeDataReceived(byte[] data) { events.add("data:" + DeviceSettings.bytesToHex(data)); }
    public void onEncryptDataCompleted(HashMap<String, String> encryptedData) { decoded = encryptedData; events.add("encrypted:" + encryptedData.get("encData")); }
    public void onSetMasterKeyCompleted(boolean success) { events.add("masterKey:" + success); }
    /**
     * isKsnValid is not recorded, only the config data.
     */
    public void onAutoConfigCompleted(boolean isKsnValid, String data) { events.add("autoConfig:" + data); }
    public void onAutoConfigError(int errorState) { events.add("autoConfigError:" + errorState); }
}
