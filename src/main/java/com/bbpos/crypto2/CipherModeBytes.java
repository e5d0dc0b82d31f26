/*
 * Runs the Bluetooth EMV reader's command core. Each public request method wraps its work in a
 * runnable and queues it on one worker thread, so requests go out strictly in call order. The
 * runnables share the class's static request fields and reach the link through the static
 * instance, which sendCommand uses to write a DeviceProtocol frame. connect opens the socket on
 * the worker and starts a reader thread that routes status frames to onStatus and all other frames
 * to onReply. A daemon watchdog polls commandTimer to enforce the reply limit. Until connect
 * succeeds, the shown runnables send nothing, and release ends the watchdog and the executor for
 * good.
 */
package com.bbpos.crypto2;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Hashtable;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The command core of the Bluetooth EMV reader: each request runs as its runnable on one worker
 * thread and goes out in a DeviceProtocol frame over an RFCOMM socket (serial-port profile); a
 * reader thread hands the reader's frames to the DeviceController. A command that gets no answer
 * within REPLY_TIMEOUT_MS is a TIMEOUT, and the link is closed.
 */
public final class CipherModeBytes {
    /** The delegate form of the requests; no class in this library provides one. */
    interface Delegate {
        void requestCapk(Hashtable tags);
        void sendApdu(Hashtable apdu);
        void sendBlock27(String hex);
        void sendBlock33(String hex);
        void sendCommand08();
        void sendCommand106();
        void sendCommand18(String hex);
        void sendCommand38();
        void sendCommand40();
        void sendCommand44Clear();
        void sendCommand44Set();
        void sendCommand70(String hex);
        void sendCommand72(String hex);
        void sendCommand96();
        void sendData(String text);
        void sendDf24(String hex);
        void sendDf824a(String hex);
        void sendDigits(String digits);
        void sendKeyFe();
        void sendKeyFf();
        void setOption36(boolean enable);
        void setOption68(boolean enable);
        /**
         * UpdateCapkRequest passes the CAPK's fields keyed by tag, in the table that
         * DataUtil.capkToTable builds.
         */
        void updateCapk(Hashtable capk);
    }

    /** Time of the last command that still waits for the reader's first answer. */
    static final class CommandTimer {
        /**
         * Zero means no command is waiting; restart stores the send time, and an incoming frame,
         * resume or disconnect clears it.
         */
        private volatile long sentAt;

        void restart() {
            sentAt = System.currentTimeMillis();
        }

        void clear() {
            sentAt = 0;
        }

        /**
         * Reads sentAt once, so a concurrent clear cannot change it between the zero check and the
         * subtraction; for example, sent at 1000, checked at 6001 with limit 5000 gives 5001 >
         * 5000, which counts as expired.
         */
        boolean expired(long limit) {
            long t = sentAt;
            return t != 0 && System.currentTimeMillis() - t > limit;
        }
    }

    /**
     * The well-known Serial Port Profile UUID, so the socket opens an RFCOMM channel to the
     * reader's serial-port service.
     */
    static final UUID SERIAL_PORT = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");
    static final long REPLY_TIMEOUT_MS = 5000;
    /**
     * Bytes per block in sendPendingData; 450 bytes become blocks of 200, 200 and 50.
     */
    private static final int CHUNK = 200;

    /**
     * When set, the runnables hand their request to delegate instead of writing a frame;
     * CommandRequest reports CMD_NOT_AVAILABLE instead.
     */
    static boolean delegateEnabled;
    static Delegate delegate;
    /** the cipher mode's name as bytes, for TripleDesCipher; not set in this library */
    static final byte[] mode = new byte[0];
    /**
     * The most recently constructed core; sendCommand and the static helpers write through it, so
     * frames always go to the core built last.
     */
    static volatile CipherModeBytes instance;
    static final CommandTimer commandTimer = new CommandTimer();

    // request state of the runnables
    static String primaryValue = "0";
    /**
     * These fields belong to the class, not to an instance, so every request runnable, and any
     * second core, reads and overwrites the same values.
     */
    static String secondaryValue = "0";
    static String extraText = "";
    static Object currentRequest;
    static boolean awaitingResponse;
    static byte[] pendingData;
    static int pendingOffset;
    /**
     * Filled by sendPendingData; hexBlockIndex is set to each block's position before a
     * PendingBlockRequest runs for it.
     */
    static String[] hexBlocks = new String[0];
    static int hexBlockIndex;
    static String blockRequest;
    static byte[] cachedResponse;
    static boolean apduComplete;
    static boolean command44Flag;

    private final DeviceController controller;
    /**
     * A single thread, so a blocking connect and every request run one at a time in submission
     * order.
     */
    private final ExecutorService worker = Executors.newSingleThreadExecutor();
    private volatile BluetoothSocket socket;
    private volatile OutputStream out;
    /**
     * Once true, the watchdog loop ends and execute drops new requests; nothing resets it.
     */
    private volatile boolean released;

    public CipherModeBytes(DeviceController controller) {
        this.controller = controller;
        instance = this;
        // Polls rather than arming a timer per command, so a timeout is noticed up to 200 ms after
        // REPLY_TIMEOUT_MS has passed.
        Thread watchdog = new Thread(new Runnable() {
            public void run() {
                while (!released) {
                    if (commandTimer.expired(REPLY_TIMEOUT_MS)) {
                        // Clearing first keeps the next poll from reporting the same timeout again
                        // while disconnect runs.
                        commandTimer.clear();
                        onError(DeviceController.ErrorCode.TIMEOUT, "");
                        disconnect();
                    }
                    try {
                        Thread.sleep(200);
                    } catch (InterruptedException e) {
                        return;
                    }
                }
            }
        });
        // As a daemon, the watchdog does not keep the process alive if release is never called.
        watchdog.setDaemon(true);
        watchdog.start();
    }

    static void setCurrentRequest(Object request) {
        currentRequest = request;
    }

    static void setAwaitingResponse(boolean awaiting) {
        awaitingResponse = awaiting;
    }

    /** Data of the session command 4: the header byte. */
    static byte[] buildCommandData() {
        // Serves as the whole data of several requests, for example commands 48, 122 and 16; each
        // call returns a fresh one-byte array.
        return new byte[] { DeviceProtocol.headerByte };
    }

    /** Writes the command's frame; false when there is no link. */
    static boolean sendCommand(Command command) {
        // Reads instance and its stream once; a concurrent disconnect then leads to false, either
        // through the null check or through the IOException.
        CipherModeBytes core = instance;
        OutputStream stream = core == null ? null : core.out;
        if (stream == null)
            return false;
        try {
            stream.write(DeviceProtocol.frame(command));
            stream.flush();
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    boolean isReady() {
        return out != null;
    }

    public boolean isConnected() {
        return isReady();
    }

    /**
     * Called from the worker, reader and watchdog threads, so the controller receives errors on
     * any of them.
     */
    void onError(DeviceController.ErrorCode error, String message) {
        controller.onError(error, message);
    }

    /**
     * Stops the watchdog from timing out the command in flight, without closing the link.
     */
    void resume() {
        commandTimer.clear();
    }

    /** Sends pendingData from pendingOffset on, in 118 frames of CHUNK bytes. */
    void sendPendingData() {
        int length = pendingData.length;
        // Ceiling division of the bytes still to send: 450 left gives (450 + 199) / 200 = 3
        // blocks. The loop then advances pendingOffset by CHUNK, capped at length, so the last
        // block holds only the remaining 50 bytes.
        int count = (length - pendingOffset + CHUNK - 1) / CHUNK;
        hexBlocks = new String[count];
        for (int i = 0; i < count; i++, pendingOffset = Math.min(length, pendingOffset + CHUNK)) {
            byte[] block = new byte[Math.min(CHUNK, length - pendingOffset)];
            System.arraycopy(pendingData, pendingOffset, block, 0, block.length);
            hexBlocks[i] = Hex.toHex(block);
        }
        // The blocks go out one after another on the calling thread, which is the worker for
        // UpdateCapkRequest, each through its own PendingBlockRequest.
        for (hexBlockIndex = 0; hexBlockIndex < count; hexBlockIndex++)
            new PendingBlockRequest(this).run();
    }

    // ---- the link ----

    public void connect(final BluetoothDevice device) {
        worker.execute(new Runnable() {
            public void run() {
                try {
                    // The blocking connect runs on the worker, so requests queued after connect
                    // wait until it either succeeds or fails.
                    BluetoothSocket s = device.createRfcommSocketToServiceRecord(SERIAL_PORT);
                    s.connect();
                    final InputStream in = s.getInputStream();
                    // The stream is stored before the reader thread starts and before onConnected,
                    // so every request queued after connect finds isReady true.
                    socket = s;
                    out = s.getOutputStream();
                    Thread reader = new Thread(new Runnable() {
                        public void run() {
                            read(in);
                        }
                    });
                    reader.start();
                    controller.onConnected();
                } catch (IOException | SecurityException e) {
                    onError(DeviceController.ErrorCode.FAIL_TO_START_BTV2, String.valueOf(e.getMessage()));
                }
            }
        });
    }

    private void read(InputStream in) {
        try {
            while (true) {
                // Blocks until a whole frame arrives; any frame, even one with a bad checksum,
                // clears the command timer.
                Command frame = DeviceProtocol.read(in);
                commandTimer.clear();
                if (frame == null)
                    onError(DeviceController.ErrorCode.CRC_ERROR, "");
                else if ((frame.command & 0xff) == DeviceProtocol.STATUS)
                    controller.onStatus(frame.data[0] & 0xff, frame.data[1] & 0xff);
                else
                    controller.onReply(frame);
            }
        } catch (IOException e) {
            // End of stream or a read error closes the link from this thread, which then ends.
            disconnect();
        }
    }

    public void disconnect() {
        BluetoothSocket s;
        // Swapping the fields under the lock lets only one caller take the socket, so
        // onDisconnected is reported at most once per connection.
        synchronized (this) {
            s = socket;
            socket = null;
            out = null;
        }
        if (s == null)
            return;
        commandTimer.clear();
        try {
            s.close();
        } catch (IOException e) {
        }
        controller.onDisconnected();
    }

    public void release() {
        released = true;
        disconnect();
        // Interrupts a request that is running and discards the queued ones.
        worker.shutdownNow();
    }

    // ---- requests ----

    private void execute(Runnable request) {
        // After release, requests are dropped quietly instead of reaching the shut-down executor.
        if (!released)
            worker.execute(request);
    }

    public void reset() {
        execute(new ResetRequest(this));
    }

    public void getDeviceInfo() {
        execute(new CommandRequest(this, 48, buildCommandData()));
    }

    /** Check card: swipe or insert; swipeOnly asks for a swipe alone. */
    public void checkCard(boolean swipeOnly) {
        // With swipeOnly, a zero byte follows the header; otherwise the data is the header alone.
        execute(new CommandRequest(this, 122, swipeOnly ? new byte[] { DeviceProtocol.headerByte, 0 } : buildCommandData()));
    }

    public void cancelCheckCard() {
        execute(new CancelCheckCardRequest(this));
    }

    public void startEmv(boolean forceOnline) {
        // The second byte is 1 to force online processing and 0 otherwise.
        execute(new CommandRequest(this, 0x86, new byte[] { DeviceProtocol.headerByte, (byte) (forceOnline ? 1 : 0) }));
    }

    public void setAmount(String tlvHex) {
        execute(new SetAmountRequest(this, tlvHex));
    }

    public void cancelSetAmount() {
        execute(new CancelSetAmountRequest(this));
    }

    public void selectApplication(int index) {
        // Sends index + 1, so index 0 goes out as byte 1; the byte cast wraps any value above 254.
        execute(new CommandRequest(this, 6, new byte[] { (byte) (index + 1) }));
    }

    public void cancelSelectApplication() {
        execute(new CancelSelectApplicationRequest(this));
    }

    public void sendTerminalTime(String terminalTime) {
        execute(new TerminalTimeRequest(this, terminalTime));
    }

    public void sendServerConnectivity(boolean connected) {
        execute(new ServerConnectivityRequest(this, connected));
    }

    public void sendFinalConfirmResult(boolean confirmed) {
        // The confirmation travels as the hex text 01 or 00.
        execute(new FinalConfirmRequest(this, confirmed ? "01" : "00"));
    }

    public void sendOnlineProcessResult(String tlv) {
        execute(new OnlineProcessResultRequest(this, tlv));
    }

    /** PIN entry on the pad: the timeout in seconds and a random number the PIN block is bound to. */
    public void startPinEntry(int timeoutSeconds, byte[] randomNumber) {
        // Layout is header, timeout, random-number length, then the random number; a 60-second
        // timeout with an 8-byte number gives 11 bytes. The timeout and the length are each cast
        // to one byte, so values above 255 wrap.
        byte[] data = new byte[3 + randomNumber.length];
        data[0] = DeviceProtocol.headerByte;
        data[1] = (byte) timeoutSeconds;
        data[2] = (byte) randomNumber.length;
        System.arraycopy(randomNumber, 0, data, 3, randomNumber.length);
        execute(new CommandRequest(this, 14, data));
    }

    public void cancelPinEntry() {
        execute(new CommandRequest(this, 16, buildCommandData()));
    }
}
