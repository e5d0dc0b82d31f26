/*
 * Drives the audio-jack swiper. Each request either blocks the caller through blocking (firmware
 * version, battery voltage, and KSN when asked) or starts an Operation on the single worker thread
 * through begin. Every operation carries a session number: begin, blocking and stop increment
 * session, and once an operation's number is stale, await returns null and enter refuses, so the
 * operation ends without moving the state. request plays a command from CommandBuilder, and await
 * polls the queue that the recording thread fills, decoding frames through ResponseDecoder.
 * Headset-plug broadcasts keep devicePresent current, and an unplug stops the running operation.
 */
package com.bbpos.cswiper;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.media.AudioTrack;
import android.media.MediaRecorder;

import java.util.HashMap;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * The engine behind CSwiperController. It plays what CommandBuilder builds (44100 Hz, 8-bit
 * stereo), records 16-bit mono at 44100 Hz into a SignalSession on its own thread, and turns the
 * frames into listener callbacks on a worker thread. Blocking calls wait on the calling thread.
 *
 * Besides the replies in ResponseDecoder's layouts, the reader sends:
 * - ACK: f1 02 command status checksum; status 0 accepted, 1 refused, 2 PIN entry timed out;
 * - PIN key: 98 02 key digits checksum; key is the PINKey ordinal, digits the count so far.
 * Request data that CommandBuilder carries as given:
 * - SET_MASTER_KEY: 01 n keyLength, then n times the key encrypted under the current master key
 *   and the first 3 bytes of its check value; or 00 01 keyLength and a clear key;
 * - SET_KEY: the key slot;
 * - ENCRYPT_EXTERNAL_DATA: 00 data; 01 and the random number's length, the random number and the
 *   data; or 02 and the settings as tag, length, value
 *   (ENCRYPT_TAGS gives the tags), answered in the layouts parseExternalData reads;
 * - EXCHANGE_DATA: set 1 is answered with data, set 2 with the tags parseTlvResponse reads.
 */
final class CSwiperDriver {
    /**
     * Set from the first byte of firmwareSettings by getFirmwareVersion; it stays 0 until then,
     * and is set to 0 when the reader sends no settings.
     */
    static int featureFlags;

    /**
     * Bits count from the low end: with featureFlags 0x05, hasFeature(0) and hasFeature(2) are
     * true and hasFeature(1) is false.
     */
    static boolean hasFeature(int bit) {
        return (featureFlags & (1 << bit)) != 0;
    }

    /**
     * Type byte of the reader's acknowledgement frame; it is also passed to request as the awaited
     * type.
     */
    private static final int ACK = 0xf1;
    /**
     * ACK status for a PIN entry that timed out.
     */
    private static final int STATUS_TIMEOUT = 2;
    private static final long REPLY_TIMEOUT_MS = 3000;
    /**
     * Shorter than REPLY_TIMEOUT_MS because auto config waits once for every power-mode and volume
     * pair in turn.
     */
    private static final long AUTO_CONFIG_TIMEOUT_MS = 1000;
    /**
     * The index is the tag number that encryptWithSettings sends; entry 0 is never used, so tags
     * run from 1 to 10.
     */
    static final String[] ENCRYPT_TAGS = { "", "encryptionMethod", "encryptionKeySource",
            "encryptionPaddingMethod", "macLength", "initialVector", "randomNumber", "encWorkingKey",
            "kcvOfWorkingKey", "encryptionKeyUsage", "data" };

    /**
     * Body of an asynchronous request; it receives its session number and passes it to request,
     * await and enter.
     */
    interface Operation {
        void run(int session);
    }

    private final Context context;
    private final CSwiperController.CSwiperStateChangedListener listener;
    /**
     * Raw frames from the recording thread; request clears the queue before playing, so a leftover
     * frame cannot answer a new command.
     */
    private final BlockingQueue<byte[]> frames = new LinkedBlockingQueue<byte[]>();
    private final ExecutorService worker = Executors.newSingleThreadExecutor();
    /**
     * Written under the driver's lock by begin, blocking, enter and stop; getState reads it
     * without locking.
     */
    private volatile CSwiperController.CSwiperControllerState state = CSwiperController.CSwiperControllerState.STATE_IDLE;
    private volatile DeviceSettings settings = new DeviceSettings();
    /**
     * Incremented for each new request and by stop; an operation is current only while its
     * captured value equals this field.
     */
    private volatile int session;
    /**
     * True only for a plug with a microphone, so plain headphones count as no device.
     */
    private volatile boolean devicePresent;
    private volatile boolean detectDeviceChange;
    private volatile boolean recording;
    /**
     * Created on the first play and kept open across commands; release frees it.
     */
    private AudioTrack track;
    private Thread recordThread;

    private final BroadcastReceiver plugReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            updatePresence(intent);
        }
    };

    CSwiperDriver(Context context, CSwiperController.CSwiperStateChangedListener listener) {
        this.context = context;
        this.listener = listener;
        // registerReceiver returns the last sticky plug broadcast, or null if none was sent, so
        // presence is known at once without waiting for a new event.
        Intent sticky = context.registerReceiver(plugReceiver, new IntentFilter(Intent.ACTION_HEADSET_PLUG));
        devicePresent = isPlugged(sticky);
    }

    private static boolean isPlugged(Intent intent) {
        // Needs both state 1 and microphone 1; a missing extra counts as 0.
        return intent != null && intent.getIntExtra("state", 0) == 1 && intent.getIntExtra("microphone", 0) == 1;
    }

    /**
     * Returns true only when presence changed. An unplug stops the current operation before any
     * listener hears of it, and listeners are told only while detectDeviceChange is set.
     */
    private boolean updatePresence(Intent intent) {
        boolean present = isPlugged(intent);
        if (present == devicePresent)
            return false;
        devicePresent = present;
        if (!present)
            stop();
        if (detectDeviceChange) {
            if (present)
                listener.onDevicePlugged();
            else
                listener.onDeviceUnplugged();
        }
        return true;
    }

    CSwiperController.CSwiperControllerState getState() {
        return state;
    }

    boolean isDevicePresent() {
        return devicePresent;
    }

    boolean detectDeviceChange() {
        // A null receiver only fetches the sticky broadcast, so this rechecks presence on demand
        // and returns whether it changed.
        return updatePresence(context.registerReceiver(null, new IntentFilter(Intent.ACTION_HEADSET_PLUG)));
    }

    void setDetectDeviceChange(boolean detect) {
        detectDeviceChange = detect;
    }

    void setConfig(String configData) {
        // Later commands use the new settings, but a recording that has already started keeps the
        // SignalSession it was built with.
        settings = new DeviceSettings(configData);
    }

    void resetConfigToDefault() {
        settings = new DeviceSettings();
    }

    // ---- audio ----

    private synchronized void play(byte[] samples) {
        if (track == null) {
            // At least 4096 bytes, even when the platform minimum is smaller.
            int size = Math.max(AudioTrack.getMinBufferSize(44100, AudioFormat.CHANNEL_OUT_STEREO, AudioFormat.ENCODING_PCM_8BIT), 4096);
            track = new AudioTrack(AudioManager.STREAM_MUSIC, 44100, AudioFormat.CHANNEL_OUT_STEREO,
                    AudioFormat.ENCODING_PCM_8BIT, size, AudioTrack.MODE_STREAM);
            // Playing starts before the first write, so in stream mode each write feeds the
            // running track.
            track.play();
        }
        track.write(samples, 0, samples.length);
    }

    /**
     * Starts the microphone once; later calls return at once while recording is true, and only
     * release sets it false.
     */
    private synchronized void ensureRecording() {
        if (recording)
            return;
        recording = true;
        // The session is built from the settings in force when recording first starts.
        final SignalSession signal = settings.createSession(null);
        recordThread = new Thread(new Runnable() {
            public void run() {
                int size = Math.max(AudioRecord.getMinBufferSize(44100, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT), 4096);
                AudioRecord recorder = new AudioRecord(MediaRecorder.AudioSource.MIC, 44100,
                        AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, size);
                recorder.startRecording();
                short[] buffer = new short[1024];
                while (recording) {
                    // A negative count from a failed read leaves the inner loop empty.
                    int count = recorder.read(buffer, 0, buffer.length);
                    for (int i = 0; i < count; i++) {
                        // feed returns true once a whole frame is assembled, and that frame is
                        // queued for await.
                        if (signal.feed(buffer[i]))
                            frames.add(signal.takeFrame());
                    }
                }
                recorder.stop();
                recorder.release();
            }
        });
        recordThread.start();
    }

    // ---- requests ----

    private boolean live(int s) {
        return s == session;
    }

    /** Sets the state if the operation is still the current one. */
    private synchronized boolean enter(int s, CSwiperController.CSwiperControllerState newState) {
        // Holding the lock makes the live check and the state write one step, so stop cannot run
        // between them.
        if (!live(s))
            return false;
        state = newState;
        return true;
    }

    private void begin(CSwiperController.CSwiperControllerState busy, final Operation operation) {
        final int s;
        synchronized (this) {
            // Incrementing makes any running operation stale, so its next live check fails.
            s = ++session;
            state = busy;
        }
        // The worker is a single thread, so a new operation waits until the stale one returns;
        // await rechecks live every 50 ms, which keeps that wait short.
        worker.execute(new Runnable() {
            public void run() {
                operation.run(s);
            }
        });
    }

    /**
     * Every command map carries the settings under audioLinkLayerSettings; the String overload
     * adds the request's data on top.
     */
    private HashMap<String, Object> params(DeviceSettings deviceSettings) {
        HashMap<String, Object> map = new HashMap<String, Object>();
        map.put("audioLinkLayerSettings", deviceSettings);
        return map;
    }

    private HashMap<String, Object> params(String data) {
        HashMap<String, Object> map = params(settings);
        map.put("data", data);
        return map;
    }

    /** Plays a command and waits for a checked frame of the given type; null on timeout or stop. */
    private byte[] request(int s, byte[] command, int type, long timeoutMs) {
        // An empty command returns null at once, before any audio starts.
        if (command.length == 0)
            return null;
        ensureRecording();
        frames.clear();
        play(command);
        return await(s, type, timeoutMs);
    }

    /**
     * Waits for a frame of the given type (-1: any); a failed frame is returned as its 1-byte code,
     * and so is a refusal while another type is awaited.
     */
    private byte[] await(int s, int type, long timeoutMs) {
        long deadline = System.currentTimeMillis() + timeoutMs;
        // A timeout of 0 or less means no deadline, and the wait lasts as long as the session
        // stays current.
        while (live(s) && (timeoutMs <= 0 || System.currentTimeMillis() < deadline)) {
            byte[] raw;
            try {
                raw = frames.poll(50, TimeUnit.MILLISECONDS);
            } catch (InterruptedException e) {
                return null;
            }
            if (raw == null)
                continue;
            byte[] frame = ResponseDecoder.decodeFrame(raw);
            // Returned as is: a 1-byte failure code, any frame when type is -1, or a frame of the
            // awaited type.
            if (frame.length == 1 || type < 0 || (frame[0] & 0xff) == type)
                return frame;
            // A non-zero ACK status while another type is awaited is a refusal, returned as the
            // single byte f0 so callers treat it like any failure code.
            if (ResponseDecoder.isAckCommand(frame) && ResponseDecoder.getLowByte(frame) != 0)
                return new byte[] { (byte) 0xf0 };
        }
        return null;
    }

    private boolean accepted(byte[] ack) {
        // For example, f1 02 cmd 00 passes and f1 02 cmd 01 fails; the 1-byte refusal f0 fails on
        // its length.
        return ack != null && ack.length > 3 && (ack[0] & 0xff) == ACK && ack[3] == 0;
    }

    /**
     * Runs on the caller's thread but still takes a session number, so a later request or stop
     * cuts the wait short.
     */
    private byte[] blocking(byte[] command, int type) {
        int s;
        synchronized (this) {
            s = ++session;
            state = CSwiperController.CSwiperControllerState.STATE_WAITING_FOR_DEVICE;
        }
        // Without a device, the command is not played and the result is null.
        byte[] reply = devicePresent ? request(s, command, type, REPLY_TIMEOUT_MS) : null;
        enter(s, CSwiperController.CSwiperControllerState.STATE_IDLE);
        // 1-byte failure codes become null, so callers see either a reply or nothing.
        return reply != null && reply.length > 1 ? reply : null;
    }

    private void fail(int s, int error, String message) {
        if (enter(s, CSwiperController.CSwiperControllerState.STATE_IDLE))
            listener.onError(error, message);
    }

    /**
     * With block true, returns the KSN, or an empty string on failure. With block false, returns
     * null, and the result arrives through onGetKsnCompleted or an ERROR_FAIL_TO_GET_KSN error.
     */
    String getKsn(boolean block) {
        byte[] command = CommandBuilder.buildCommand(CommandBuilder.CommandType.GET_KSN, params(settings));
        if (block) {
            byte[] reply = blocking(command, ResponseDecoder.FrameType.COMMAND_GET_KSN.getCode());
            return reply == null ? "" : ResponseDecoder.getKsnString(reply);
        }
        final byte[] tone = command;
        begin(CSwiperController.CSwiperControllerState.STATE_WAITING_FOR_DEVICE, new Operation() {
            public void run(int s) {
                byte[] reply = request(s, tone, ResponseDecoder.FrameType.COMMAND_GET_KSN.getCode(), REPLY_TIMEOUT_MS);
                if (reply == null || reply.length == 1) {
                    fail(s, CSwiperController.ERROR_FAIL_TO_GET_KSN, "Fail to get KSN");
                } else if (enter(s, CSwiperController.CSwiperControllerState.STATE_IDLE)) {
                    listener.onGetKsnCompleted(ResponseDecoder.getKsnString(reply));
                }
            }
        });
        return null;
    }

    String getFirmwareVersion() {
        byte[] reply = blocking(CommandBuilder.buildCommandWithParams(CommandBuilder.CommandType.GET_DEVICE_INFO, params(settings)),
                ResponseDecoder.FrameType.COMMAND_GET_DEVICE_INFO.getCode());
        HashMap<String, String> info = reply == null ? null : ResponseDecoder.parseDeviceInfo(reply);
        if (info == null)
            return "";
        String firmwareSettings = info.get("firmwareSettings");
        // Reads the first two hex digits of firmwareSettings as the feature byte, so 05 gives 5.
        // When no reply is parsed, the method returns before this line and the flags keep their
        // old value.
        featureFlags = firmwareSettings == null ? 0 : Integer.parseInt(firmwareSettings.substring(0, 2), 16);
        return info.get("firmwareVersion");
    }

    boolean isDeviceHere() {
        // A plug alone is not enough; the reader must also answer the version request, which
        // refreshes featureFlags as a side effect.
        return devicePresent && getFirmwareVersion().length() > 0;
    }

    String getBatteryVoltage() {
        byte[] reply = blocking(CommandBuilder.buildCommandWithParams(CommandBuilder.CommandType.GET_BATTERY_VOLTAGE, params(settings)),
                ResponseDecoder.FrameType.COMMAND_GET_BATTERY_VOLTAGE.getCode());
        // Returns an empty string when the reader gave no usable reply.
        return reply == null ? "" : Double.toString(ResponseDecoder.getBatteryVoltage(reply));
    }

    // ---- swipe ----

    void startSwiper() {
        startSwipe(CommandBuilder.buildCommand(CommandBuilder.CommandType.ENABLE_SWIPE, params(settings)));
    }

    void startWithWorkingKeys(int numOfKeys, String[] encWorkingKeys, String[] kcvOfWorkingKeys) {
        HashMap<String, Object> map = params(settings);
        map.put("numOfKeys", numOfKeys);
        map.put("encWorkingKeys", encWorkingKeys);
        map.put("kcvOfWorkingKeys", kcvOfWorkingKeys);
        startSwipe(CommandBuilder.buildCommandWithParams(CommandBuilder.CommandType.ENABLE_SWIPE_WITH_WK, map));
    }

    void startWithRandomNumber(String randomNumber) {
        startSwipe(CommandBuilder.buildCommandWithParams(CommandBuilder.CommandType.ENABLE_SWIPE_WITH_RANDOM_NUMBER, params(randomNumber)));
    }

    void startWithAmount(String amount, int numOfKeys, int keyLength, String[] encWorkingKeys, String[] kcvOfWorkingKeys) {
        HashMap<String, Object> map = params(settings);
        map.put("amount", amount);
        map.put("numOfKeys", numOfKeys);
        map.put("keyLength", keyLength);
        map.put("encWorkingKeys", encWorkingKeys);
        map.put("kcvOfWorkingKeys", kcvOfWorkingKeys);
        startSwipe(CommandBuilder.buildCommandWithParams(CommandBuilder.CommandType.ENABLE_SWIPE_WITH_WK_AND_AMOUNT, map));
    }

    private void startSwipe(final byte[] command) {
        // Checked before begin, so without a device no session starts and an operation already
        // running keeps going.
        if (!devicePresent) {
            listener.onNoDeviceDetected();
            return;
        }
        listener.onWaitingForDevice();
        begin(CSwiperController.CSwiperControllerState.STATE_WAITING_FOR_DEVICE, new Operation() {
            public void run(int s) {
                // The reader must ACK the swipe command before the driver waits for a card.
                if (!accepted(request(s, command, ACK, REPLY_TIMEOUT_MS))) {
                    fail(s, CSwiperController.ERROR_FAIL_TO_START_CARD_SWIPE, "Fail to start card swipe");
                    return;
                }
                if (!enter(s, CSwiperController.CSwiperControllerState.STATE_RECORDING))
                    return;
                listener.onWaitingForCardSwipe();
                // Waits with no timeout for the first frame of any type; only stop, a new request
                // or an unplug ends the wait early.
                byte[] card = await(s, -1, 0);
                if (card == null || !enter(s, CSwiperController.CSwiperControllerState.STATE_DECODING))
                    return;
                listener.onCardSwipeDetected();
                HashMap<String, String> fields = new HashMap<String, String>();
                // A 1-byte frame is a failure code, so field parsing is skipped and toDecodeResult
                // maps the code to a DecodeResult.
                if (card.length > 1) {
                    ResponseDecoder.parseFields(card, fields);
                    ResponseDecoder.removeInvalidFields(fields);
                }
                // The state returns to idle before the listener is called, so a callback can start
                // the next request.
                if (!enter(s, CSwiperController.CSwiperControllerState.STATE_IDLE))
                    return;
                if (card.length > 1 && ResponseDecoder.hasRequiredFields(card, fields))
                    listener.onDecodeCompleted(fields);
                else
                    listener.onDecodeError(card.length > 1 ? CSwiperController.DecodeResult.DECODE_UNKNOWN_ERROR : ResponseDecoder.toDecodeResult(card));
            }
        });
    }

    // ---- PIN ----

    void startPinEntry(CSwiperController.PINMode pinMode) {
        final HashMap<String, Object> map = params(settings);
        map.put("pinMode", pinMode);
        begin(CSwiperController.CSwiperControllerState.STATE_WAITING_FOR_DEVICE, new Operation() {
            public void run(int s) {
                // Built on the worker from the map prepared on the caller's thread.
                byte[] command = CommandBuilder.buildCommandWithParams(CommandBuilder.CommandType.PIN_ENTRY_BY_COMMAND, map);
                if (!accepted(request(s, command, ACK, REPLY_TIMEOUT_MS))) {
                    fail(s, CSwiperController.ERROR_FAIL_TO_START_PIN_ENTRY, "Fail to start PIN entry");
                    return;
                }
                if (!enter(s, CSwiperController.CSwiperControllerState.STATE_RECORDING))
                    return;
                listener.onWaitingForPinEntry();
                byte[] frame;
                // Loops until a final frame arrives; keys other than cancel and enter-without-PIN
                // are reported and the wait goes on.
                while ((frame = await(s, -1, 0)) != null) {
                    if (ResponseDecoder.isGetPinCommand(frame)) {
                        int k = ResponseDecoder.getHighByte(frame);
                        CSwiperController.PINKey[] keys = CSwiperController.PINKey.values();
                        // The key byte is the PINKey ordinal; a value past the last ordinal maps
                        // to KEY_UNKNOWN.
                        CSwiperController.PINKey key = k < keys.length ? keys[k] : CSwiperController.PINKey.KEY_UNKNOWN;
                        if (key == CSwiperController.PINKey.KEY_CANCEL || key == CSwiperController.PINKey.KEY_ENTER_WITHOUT_PIN) {
                            if (enter(s, CSwiperController.CSwiperControllerState.STATE_IDLE))
                                listener.onPinEntryDetected(key);
                            return;
                        }
                        // Intermediate keys are reported without a state change, so the state
                        // stays RECORDING.
                        listener.onPinEntryDetected(key);
                    } else if (ResponseDecoder.isGetEpbCommand(frame)) {
                        listener.onEPBDetected();
                        HashMap<String, String> fields = new HashMap<String, String>();
                        ResponseDecoder.parseEpbFields(frame, fields);
                        if (!enter(s, CSwiperController.CSwiperControllerState.STATE_IDLE))
                            return;
                        if (ResponseDecoder.hasEpbFields(fields))
                            listener.onDecodeCompleted(fields);
                        else
                            listener.onDecodeError(CSwiperController.DecodeResult.DECODE_UNKNOWN_ERROR);
                        return;
                    } else if (ResponseDecoder.isAckCommand(frame) && ResponseDecoder.getLowByte(frame) == STATUS_TIMEOUT) {
                        if (enter(s, CSwiperController.CSwiperControllerState.STATE_IDLE))
                            listener.onTimeout();
                        return;
                    } else if (frame.length == 1) {
                        if (enter(s, CSwiperController.CSwiperControllerState.STATE_IDLE))
                            listener.onDecodeError(ResponseDecoder.toDecodeResult(frame));
                        return;
                    }
                }
            }
        });
    }

    void sendPinKeyLocation(CSwiperController.PINKeyLocation location) {
        HashMap<String, Object> map = params(settings);
        map.put("pinKeyLocation", location);
        command(CommandBuilder.buildCommandWithParams(CommandBuilder.CommandType.SEND_PIN_KEY_LOCATION, map),
                CSwiperController.ERROR, "Fail to send PIN key location", null);
    }

    // ---- keys and encryption ----

    /** Sends a command that the reader acknowledges; reports the outcome to the callback, or failures to onError. */
    private void command(final byte[] command, final int error, final String message, final CSwiperController.SetMasterKeyCallback callback) {
        begin(CSwiperController.CSwiperControllerState.STATE_WAITING_FOR_DEVICE, new Operation() {
            public void run(int s) {
                // With a callback, the outcome goes only to it, even on failure; without one, only
                // failures are reported, through onError.
                boolean ok = accepted(request(s, command, ACK, REPLY_TIMEOUT_MS));
                if (callback != null) {
                    if (enter(s, CSwiperController.CSwiperControllerState.STATE_IDLE))
                        callback.onSetMasterKeyCompleted(ok);
                } else if (!ok) {
                    fail(s, error, message);
                } else {
                    enter(s, CSwiperController.CSwiperControllerState.STATE_IDLE);
                }
            }
        });
    }

    void setMasterKeys(int numOfKeys, int keyLength, String[] encKeys, String[] kcvOfKeys, CSwiperController.SetMasterKeyCallback callback) {
        // Encrypted layout: 01, the key count, the key length, then each encrypted key followed by
        // the first 6 hex digits of its check value, so two 16-byte keys start with 010210.
        // encKeys and kcvOfKeys must hold at least numOfKeys entries, and each check value needs 6
        // digits, or this throws.
        StringBuilder data = new StringBuilder(String.format("01%02x%02x", numOfKeys, keyLength));
        for (int i = 0; i < numOfKeys; i++)
            data.append(encKeys[i]).append(kcvOfKeys[i].substring(0, 6));
        command(CommandBuilder.buildCommandWithParams(CommandBuilder.CommandType.SET_MASTER_KEY, params(data.toString())),
                CSwiperController.ERROR_FAIL_TO_SET_MASTER_KEY, "Fail to set master key", callback);
    }

    void setMasterKey(String masterKey, CSwiperController.SetMasterKeyCallback callback) {
        // Clear-key layout: 00 01, the key's byte length, then the key; a 32-digit key gives
        // 000110 followed by the key.
        String data = String.format("0001%02x", masterKey.length() / 2) + masterKey;
        command(CommandBuilder.buildCommandWithParams(CommandBuilder.CommandType.SET_MASTER_KEY, params(data)),
                CSwiperController.ERROR_FAIL_TO_SET_MASTER_KEY, "Fail to set master key", callback);
    }

    void setKey(int key) {
        // The slot goes out as two hex digits, so slot 3 becomes 03.
        command(CommandBuilder.buildCommandWithParams(CommandBuilder.CommandType.SET_KEY, params(String.format("%02x", key))),
                CSwiperController.ERROR, "Fail to set key", null);
    }

    void encryptData(String dataInHex, CSwiperController.EncryptDataCallback callback) {
        // The 00 prefix marks plain data.
        encrypt("00" + dataInHex, callback);
    }

    void encryptWithRandomNumber(String randomNumInHex, String dataInHex, CSwiperController.EncryptDataCallback callback) {
        // Prefix 01, the random number's byte length, the random number, then the data; an 8-byte
        // random number gives 0108 in front of it.
        encrypt(String.format("01%02x", randomNumInHex.length() / 2) + randomNumInHex + dataInHex, callback);
    }

    void encryptWithSettings(HashMap<String, Object> encryptionSettings, CSwiperController.EncryptDataCallback callback) {
        StringBuilder data = new StringBuilder("02");
        // Tags follow ENCRYPT_TAGS order, and absent settings are skipped. The three encryption
        // enums use their getId, other enums their ordinal, and integers one byte; any other value
        // must be a hex String, whose whitespace is removed.
        for (int tag = 1; tag < ENCRYPT_TAGS.length; tag++) {
            Object value = encryptionSettings.get(ENCRYPT_TAGS[tag]);
            String hex;
            if (value == null)
                continue;
            else if (value instanceof CSwiperController.EncryptionMethod)
                hex = String.format("%02x", ((CSwiperController.EncryptionMethod) value).getId());
            else if (value instanceof CSwiperController.EncryptionKeySource)
                hex = String.format("%02x", ((CSwiperController.EncryptionKeySource) value).getId());
            else if (value instanceof CSwiperController.EncryptionPaddingMethod)
                hex = String.format("%02x", ((CSwiperController.EncryptionPaddingMethod) value).getId());
            else if (value instanceof Enum)
                hex = String.format("%02x", ((Enum<?>) value).ordinal());
            else if (value instanceof Integer)
                hex = String.format("%02x", (Integer) value);
            else
                hex = ((String) value).replaceAll("\\s", "");
            // Each entry is tag, byte length, value: macLength 4 is tag 4 and gives 040104.
            data.append(String.format("%02x%02x", tag, hex.length() / 2)).append(hex);
        }
        encrypt(data.toString(), callback);
    }

    private void encrypt(String data, final CSwiperController.EncryptDataCallback callback) {
        // Built on the caller's thread from the settings current at the call.
        final byte[] command = CommandBuilder.buildCommandWithParams(CommandBuilder.CommandType.ENCRYPT_EXTERNAL_DATA, params(data));
        begin(CSwiperController.CSwiperControllerState.STATE_WAITING_FOR_DEVICE, new Operation() {
            public void run(int s) {
                byte[] reply = request(s, command, ResponseDecoder.FrameType.COMMAND_ENCRYPT_EXTERNAL_DATA.getCode(), REPLY_TIMEOUT_MS);
                HashMap<String, String> result = reply == null || reply.length == 1 ? null : ResponseDecoder.parseExternalData(reply);
                if (result == null)
                    fail(s, CSwiperController.ERROR_FAIL_TO_ENCRYPT_DATA, "Fail to encrypt data");
                else if (enter(s, CSwiperController.CSwiperControllerState.STATE_IDLE))
                    callback.onEncryptDataCompleted(result);
            }
        });
    }

    // ---- APDU and data exchange ----

    void exchangeApdu(String apdu) {
        final byte[] command = CommandBuilder.buildCommandWithParams(CommandBuilder.CommandType.EXCHANGE_APDU, params(apdu));
        begin(CSwiperController.CSwiperControllerState.STATE_WAITING_FOR_DEVICE, new Operation() {
            public void run(int s) {
                byte[] reply = request(s, command, ResponseDecoder.FrameType.COMMAND_EXCHANGE_APDU.getCode(), REPLY_TIMEOUT_MS);
                if (reply == null || reply.length == 1)
                    fail(s, CSwiperController.ERROR_FAIL_TO_RECEIVE_APDU_RESPONSE, "Fail to receive APDU response");
                else if (enter(s, CSwiperController.CSwiperControllerState.STATE_IDLE) && listener instanceof CSwiperController.ExchangeApduCallback)
                    ((CSwiperController.ExchangeApduCallback) listener).onApduResponseReceived(ResponseDecoder.getApduData(reply));
            }
        });
    }

    void batchExchangeApdu(final HashMap<Integer, String[]> commands) {
        begin(CSwiperController.CSwiperControllerState.STATE_WAITING_FOR_DEVICE, new Operation() {
            public void run(int s) {
                HashMap<Integer, String> responses = new HashMap<Integer, String>();
                // APDUs are sent one at a time in the HashMap's iteration order, which HashMap
                // does not define. The first failure ends the batch, and responses gathered so far
                // are not delivered.
                for (Integer id : commands.keySet()) {
                    String[] command = commands.get(id);
                    // Each entry holds the key index, the time and the APDU data, in that order.
                    HashMap<String, Object> map = params(command[2]);
                    map.put("needStopTone", Boolean.TRUE);
                    map.put("keyIndex", command[0]);
                    map.put("time", command[1]);
                    byte[] reply = request(s, CommandBuilder.buildCommandWithParams(CommandBuilder.CommandType.BATCH_EXCHANGE_APDU, map),
                            ResponseDecoder.FrameType.COMMAND_BATCH_EXCHANGE_APDU.getCode(), REPLY_TIMEOUT_MS);
                    if (reply == null || reply.length == 1) {
                        fail(s, CSwiperController.ERROR_FAIL_TO_RECEIVE_APDU_RESPONSE, "Fail to receive APDU response");
                        return;
                    }
                    responses.put(id, ResponseDecoder.getApduData(reply));
                }
                if (enter(s, CSwiperController.CSwiperControllerState.STATE_IDLE) && listener instanceof CSwiperController.ExchangeApduCallback)
                    ((CSwiperController.ExchangeApduCallback) listener).onBatchApduResponseReceived(responses);
            }
        });
    }

    void exchangeData(byte[] data) {
        HashMap<String, Object> map = params(settings);
        // Set 2 carries raw bytes; exchangeDataHex uses set 1 with hex text.
        map.put("commandSetID", 2);
        map.put("data", data);
        exchange(map);
    }

    void exchangeDataHex(String data) {
        HashMap<String, Object> map = params(data);
        map.put("commandSetID", 1);
        exchange(map);
    }

    private void exchange(HashMap<String, Object> map) {
        final byte[] command = CommandBuilder.buildCommandWithParams(CommandBuilder.CommandType.EXCHANGE_DATA, map);
        begin(CSwiperController.CSwiperControllerState.STATE_WAITING_FOR_DEVICE, new Operation() {
            public void run(int s) {
                byte[] reply = request(s, command, ResponseDecoder.FrameType.COMMAND_EXCHANGE_DATA.getCode(), REPLY_TIMEOUT_MS);
                // Used for both sets; the data field of the parsed reply is converted to bytes for
                // the callback.
                HashMap<String, Object> parsed = reply == null || reply.length == 1 ? null : ResponseDecoder.parseCmdSetData(reply);
                if (parsed == null)
                    fail(s, CSwiperController.ERROR, "Fail to exchange data");
                else if (enter(s, CSwiperController.CSwiperControllerState.STATE_IDLE) && listener instanceof CSwiperController.ExchangeDataCallback)
                    ((CSwiperController.ExchangeDataCallback) listener).onExchangeDataReceived(DeviceSettings.hexStringToBytes((String) parsed.get("data")));
            }
        });
    }

    // ---- auto config ----

    void startAutoConfig(final CSwiperController.CSwiperAutoConfigCallback callback) {
        begin(CSwiperController.CSwiperControllerState.STATE_AUTO_CONFIGURING, new Operation() {
            public void run(int s) {
                // Tries every PowerMode and, within each, every VolumeMultiplier in declaration
                // order. Each candidate gets its own GET_KSN_BY_COMMAND, and the first pair the
                // reader answers becomes the driver's settings.
                for (DeviceSettings.PowerMode powerMode : DeviceSettings.PowerMode.values()) {
                    for (DeviceSettings.VolumeMultiplier volume : DeviceSettings.VolumeMultiplier.values()) {
                        DeviceSettings candidate = new DeviceSettings();
                        candidate.setPowerMode(powerMode);
                        candidate.setVolumeMultiplier(volume);
                        byte[] reply = request(s, CommandBuilder.buildCommandWithParams(CommandBuilder.CommandType.GET_KSN_BY_COMMAND, params(candidate)),
                                ResponseDecoder.FrameType.COMMAND_GET_KSN.getCode(), AUTO_CONFIG_TIMEOUT_MS);
                        // A stop or a new request during a try ends the search without any
                        // callback.
                        if (!live(s))
                            return;
                        if (reply != null && reply.length > 1) {
                            settings = candidate;
                            String ksn = ResponseDecoder.getKsnString(reply);
                            enter(s, CSwiperController.CSwiperControllerState.STATE_IDLE);
                            // Reports false when the KSN is made only of 0 digits or only of
                            // lower-case ff pairs; the encoded settings are passed either way.
                            callback.onAutoConfigCompleted(ksn != null && !ksn.matches("0*|(ff)*"), candidate.encodeSettings());
                            return;
                        }
                    }
                }
                if (enter(s, CSwiperController.CSwiperControllerState.STATE_IDLE))
                    callback.onAutoConfigError(CSwiperController.ERROR);
            }
        });
    }

    // ---- stop and release ----

    synchronized void stop() {
        // Bumping session makes any running operation stale. onInterrupted fires only when a
        // request was in progress, and it runs on the caller's thread while the lock is held.
        session++;
        boolean wasBusy = state != CSwiperController.CSwiperControllerState.STATE_IDLE;
        state = CSwiperController.CSwiperControllerState.STATE_IDLE;
        if (wasBusy)
            listener.onInterrupted();
    }

    /**
     * Clearing recording ends the record loop after its current read, and shutdownNow interrupts
     * the worker's poll in await, which then returns null.
     */
    void release() {
        stop();
        recording = false;
        worker.shutdownNow();
        try {
            // A second release finds the receiver already gone, and the IllegalArgumentException
            // this raises is ignored.
            context.unregisterReceiver(plugReceiver);
        } catch (IllegalArgumentException e) {
        }
        synchronized (this) {
            if (track != null) {
                track.release();
                track = null;
            }
        }
    }
}
