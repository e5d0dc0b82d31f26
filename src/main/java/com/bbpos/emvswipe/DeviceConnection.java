package com.bbpos.emvswipe;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.bbpos.audio.AudioSender;
import com.bbpos.audio.Device;
import com.bbpos.audio.SenderSettings;

import java.util.Hashtable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * The engine behind EmvSwipeController. Each request runs as its runnable on one worker thread;
 * commands go out as DeviceCommand frames through audio.AudioSender, replies come in through
 * AudioReceiver and reach the listener on a callback thread.
 *
 * Replies of the reader, besides the status frames of StatusMessage:
 * - 50 01 (handshake): 00, a 2-byte length, TLV with D7 firmware version, D3 product id, D4 packet
 *   format id and DF3A largest packet, then the checksum over 50 01 and all that;
 * - 30 01 (device info): TLV with D7 firmware version (ASCII), D3 product id, C0 battery
 *   percentage (1 byte) and C1 NFC support (1 byte, 01 when supported);
 * - 7A 01 (check card): the CheckCardResult ordinal, then TLV with the card data under the tags of
 *   CARD_TAGS (ASCII for the PAN, expiry, name and service code, binary otherwise).
 */
final class DeviceConnection implements DeviceInfoReader.Listener {
	/** a section of a session-mode reader; no class here opens one */
	interface SessionReader {
		void stop();
	}

	/** The task queue of the worker thread. */
	static final class CommandQueue {
		private final LinkedBlockingQueue<Runnable> tasks = new LinkedBlockingQueue<Runnable>();

		/** Drops the requests that wait behind the running one. */
		void reset() {
			tasks.clear();
		}
	}

	/** Time of the last command that still waits for the reader's first answer. */
	static final class CommandTimer {
		private volatile long sentAt;

		void touch() {
			sentAt = System.currentTimeMillis();
		}

		void restart() {
			touch();
		}

		void clear() {
			sentAt = 0;
		}

		boolean expired(long limit) {
			long t = sentAt;
			return t != 0 && System.currentTimeMillis() - t > limit;
		}
	}

	/** The sender's view of the reader: volume warnings become errors. */
	static final class JackDevice extends Device {
		private final DeviceConnection connection;

		JackDevice(DeviceConnection connection) {
			super(connection.context);
			this.connection = connection;
		}

		@Override
		public void reportWarning(Warning warning, String message) {
			connection.reportError(EmvSwipeController.Error.VOLUME_WARNING_NOT_ACCEPTED, message);
		}
	}

	private static final long REPLY_TIMEOUT_MS = 5000;
	private static final long HANDSHAKE_TIMEOUT_MS = 3000;
	/** AudioReceiver drops the first 0.3 s it records; commands wait until it listens */
	private static final long WARMUP_MS = 400;
	static final String[][] CARD_TAGS = {
			{ "C2", "ksn" }, { "C3", "encTrack1" }, { "C4", "encTrack2" }, { "C5", "encTrack3" },
			{ "5A", "maskedPAN" }, { "5F24", "expiryDate" }, { "5F20", "cardholderName" }, { "5F30", "serviceCode" } };

	static volatile EmvSwipeController.EmvSwipeControllerListener listener;
	static final Object RESPONSE_LOCK = new Object();
	static volatile byte[] response;
	static final StatusMessage statusMessage = new StatusMessage((byte) 0, (byte) 0);
	static final CommandTimer keepAlive = new CommandTimer();
	static final CommandTimer sessionTimer = keepAlive;
	static final CommandQueue commandQueue = new CommandQueue();

	// the hashtable protocol and the session mode, which no class here speaks: always off
	static boolean useAudioDevice;
	static boolean useHashtableProtocol;
	static boolean commandUnavailable;
	static boolean sessionMode;
	static Device device;
	static Device audioDevice;
	static SessionReader cardReader;

	// a transaction's amount, set by setAmount and sent with the start of EMV
	static String transactionTypeCode;
	static String currencyCode = "";
	static String amount = "0";
	static String cashbackAmount = "0";
	static Object pendingTransaction;
	static byte[] configData = new byte[0];
	static byte[] storedConfig;

	// uploads in chunks, and other request state of the runnables
	static String[] packetChunks = new String[0];
	static int packetChunkIndex;
	static String[] fwChunks = new String[0];
	static int fwChunkIndex;
	static String pendingValue;
	static byte[] pendingCommandBytes;
	static byte[] capkData;
	static int capkDataOffset;
	static boolean lcdEnabled;
	static boolean encryptedApdu;
	static String lastValue = "0";
	static String lastStatus = "0";
	static String lastErrorMessage;
	static String lastText = "";

	private static volatile DeviceConnection current;

	private final Context context;
	private final ThreadPoolExecutor worker;
	private final ExecutorService callbacks = Executors.newSingleThreadExecutor();
	private final DeviceInfoReader deviceInfoReader = new DeviceInfoReader(this);
	private final AudioReceiver receiver = new AudioReceiver(this);
	private final SenderSettings senderSettings = new SenderSettings();
	private AudioSender sender;
	private volatile boolean audioStarted;
	private volatile long readyAt;
	private volatile boolean devicePresent;
	private volatile boolean detectDeviceChange;
	private boolean receiverRegistered;
	private volatile boolean released;

	private final BroadcastReceiver plugReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			updatePresence(intent);
		}
	};

	DeviceConnection(Context context, EmvSwipeController.EmvSwipeControllerListener listener) {
		this.context = context;
		DeviceConnection.listener = listener;
		worker = new ThreadPoolExecutor(1, 1, 0, TimeUnit.MILLISECONDS, commandQueue.tasks);
		current = this;
		Thread watchdog = new Thread(new Runnable() {
			public void run() {
				while (!released) {
					if (keepAlive.expired(REPLY_TIMEOUT_MS)) {
						keepAlive.clear();
						reportError(EmvSwipeController.Error.TIMEOUT, "");
					}
					try {
						Thread.sleep(200);
					} catch (InterruptedException e) {
						return;
					}
				}
			}
		});
		watchdog.setDaemon(true);
		watchdog.start();
	}

	// ---- link state ----

	private static boolean isPlugged(Intent intent) {
		return intent != null && intent.getIntExtra("state", 0) == 1 && intent.getIntExtra("microphone", 0) == 1;
	}

	private boolean updatePresence(Intent intent) {
		boolean present = isPlugged(intent);
		if (present == devicePresent)
			return false;
		devicePresent = present;
		if (detectDeviceChange) {
			callback(new Runnable() {
				public void run() {
					if (devicePresent)
						listener.onDevicePlugged();
					else
						listener.onDeviceUnplugged();
				}
			});
		}
		return true;
	}

	private synchronized void watchPlug() {
		if (!receiverRegistered) {
			receiverRegistered = true;
			devicePresent = isPlugged(context.registerReceiver(plugReceiver, new IntentFilter(Intent.ACTION_HEADSET_PLUG)));
		}
	}

	boolean isConnected() {
		return audioStarted && devicePresent;
	}

	boolean isReady() {
		return isConnected();
	}

	boolean isDevicePresent() {
		watchPlug();
		return devicePresent;
	}

	void setDetectDeviceChange(boolean detect) {
		watchPlug();
		detectDeviceChange = detect;
	}

	boolean detectDeviceChange() {
		watchPlug();
		return updatePresence(context.registerReceiver(null, new IntentFilter(Intent.ACTION_HEADSET_PLUG)));
	}

	synchronized void startAudio() {
		watchPlug();
		if (audioStarted)
			return;
		sender = new AudioSender(new JackDevice(this), senderSettings);
		receiver.start();
		readyAt = System.currentTimeMillis() + WARMUP_MS;
		audioStarted = true;
	}

	synchronized void stopAudio() {
		if (!audioStarted)
			return;
		audioStarted = false;
		receiver.release();
		sender.stopPlayback();
	}

	EmvSwipeController.ConnectionMode getConnectionMode() {
		return audioStarted ? EmvSwipeController.ConnectionMode.AUDIO : EmvSwipeController.ConnectionMode.NONE;
	}

	void release() {
		released = true;
		stopAudio();
		worker.shutdownNow();
		callbacks.shutdown();
		synchronized (this) {
			if (receiverRegistered) {
				receiverRegistered = false;
				context.unregisterReceiver(plugReceiver);
			}
		}
	}

	// ---- sending ----

	private void execute(Runnable task) {
		if (!released)
			worker.execute(task);
	}

	/** Plays the command's frame; false when the link is not started. */
	static boolean send(DeviceCommand command) {
		DeviceConnection connection = current;
		if (connection == null || !connection.audioStarted)
			return false;
		long wait = connection.readyAt - System.currentTimeMillis();
		if (wait > 0) {
			try {
				Thread.sleep(wait);
			} catch (InterruptedException e) {
				return false;
			}
		}
		DebugLog.log("out: " + HexCodec.toHex(command.toFrame()));
		connection.sender.sendData(command.toFrame());
		return true;
	}

	static boolean sendCommand(DeviceCommand command) {
		return send(command);
	}

	private void callback(Runnable event) {
		if (!released)
			callbacks.execute(event);
	}

	void reportError(final EmvSwipeController.Error error, final String message) {
		callback(new Runnable() {
			public void run() {
				listener.onError(error, message);
			}
		});
	}

	void notifyError(EmvSwipeController.Error error, String message) {
		reportError(error, message);
	}

	// ---- receiving ----

	/** A frame came in: the reader has answered the last command. */
	void checkTimeout() {
		keepAlive.clear();
	}

	void handleStatus(final StatusMessage status) {
		switch (status.code) {
			case StatusMessage.BUSY:
				reportError(EmvSwipeController.Error.DEVICE_BUSY, "");
				break;
			case StatusMessage.NOT_AVAILABLE:
				reportError(EmvSwipeController.Error.CMD_NOT_AVAILABLE, "");
				break;
			case StatusMessage.INPUT_INVALID:
				reportError(EmvSwipeController.Error.INPUT_INVALID, "");
				break;
			case StatusMessage.TIMEOUT:
				reportError(EmvSwipeController.Error.TIMEOUT, "");
				break;
			case StatusMessage.WAITING_FOR_CARD:
				callback(new Runnable() {
					public void run() {
						listener.onWaitingForCard(EmvSwipeController.CheckCardMode.values()[status.value % 4]);
					}
				});
				break;
			case StatusMessage.CANCELLED:
				callback(new Runnable() {
					public void run() {
						listener.onReturnCancelCheckCardResult(true);
					}
				});
				break;
			default:
				break;
		}
	}

	void dispatch(DeviceCommand reply) {
		int command = reply.command & 0xff;
		if (command == 80) {
			deviceInfoReader.parse(reply);
		} else if (command == 48) {
			final Hashtable<String, String> info = new Hashtable<String, String>();
			Hashtable<String, String> tlv = LengthEncoder.decodeTlv(HexCodec.toHex(reply.data));
			if (tlv.containsKey("D7"))
				info.put("firmwareVersion", new String(HexCodec.fromHex(tlv.get("D7"))));
			if (tlv.containsKey("D3"))
				info.put("productId", tlv.get("D3"));
			if (tlv.containsKey("C0"))
				info.put("batteryPercentage", Integer.parseInt(tlv.get("C0"), 16) + "%");
			info.put("isSupportedNfc", Boolean.toString("01".equals(tlv.get("C1"))));
			callback(new Runnable() {
				public void run() {
					listener.onReturnDeviceInfo(info);
				}
			});
		} else if (command == 122 && reply.data.length > 0) {
			EmvSwipeController.CheckCardResult[] results = EmvSwipeController.CheckCardResult.values();
			final EmvSwipeController.CheckCardResult result = results[(reply.data[0] & 0xff) % results.length];
			byte[] tlvBytes = new byte[reply.data.length - 1];
			System.arraycopy(reply.data, 1, tlvBytes, 0, tlvBytes.length);
			final Hashtable<String, String> decodeData = cardData(HexCodec.toHex(tlvBytes));
			callback(new Runnable() {
				public void run() {
					listener.onReturnCheckCardResult(result, decodeData);
				}
			});
		}
	}

	static Hashtable<String, String> cardData(String tlv) {
		Hashtable<String, String> raw = LengthEncoder.decodeTlv(tlv);
		Hashtable<String, String> data = new Hashtable<String, String>();
		for (String[] tag : CARD_TAGS) {
			String value = raw.get(tag[0]);
			if (value == null)
				continue;
			data.put(tag[1], tag[0].startsWith("C") ? value : new String(HexCodec.fromHex(value)));
		}
		return data;
	}

	// ---- handshake and device info ----

	void isDeviceHere() {
		if (!isConnected()) {
			notifyHandshake(false);
			return;
		}
		response = null;
		execute(new HandshakeTask(this));
		new Thread(new Runnable() {
			public void run() {
				try {
					Thread.sleep(WARMUP_MS + HANDSHAKE_TIMEOUT_MS);
				} catch (InterruptedException e) {
					return;
				}
				if (response == null && statusMessage.pending)
					deviceInfoReader.timeout();
			}
		}).start();
	}

	void notifyHandshake(final boolean success) {
		statusMessage.pending = false;
		callback(new Runnable() {
			public void run() {
				listener.onDeviceHere(success);
			}
		});
	}

	@Override
	public void onDeviceInfo(Hashtable<String, String> values) {
		DebugLog.log("handshake: " + values);
	}

	@Override
	public void onDeviceInfoTimeout(Hashtable<String, String> values) {
		synchronized (RESPONSE_LOCK) {
			response = null;
			statusMessage.pending = false;
			RESPONSE_LOCK.notifyAll();
		}
	}

	@Override
	public void onError(EmvSwipeController.Error error, String message) {
		reportError(error, message);
	}

	void getDeviceInfo() {
		execute(new DeviceInfoTask(this));
	}

	// ---- card ----

	void checkCard() {
		execute(new DeviceConnection$113(this));
	}

	void checkCard(Hashtable<String, Object> data) {
		String orderId = (String) data.get("orderID");
		String randomNumber = (String) data.get("randomNumber");
		int length = (orderId == null ? 1 : 1 + orderId.length() / 2) + (randomNumber == null ? 1 : 1 + randomNumber.length() / 2);
		execute(new DeviceConnection$114(this,
				EmvDataConverter.toCardModeType((EmvSwipeController.CheckCardMode) data.get("checkCardMode")),
				(String) data.get("checkCardTimeout"), orderId, randomNumber, (String) data.get("encPinKey"),
				(String) data.get("encDataKey"), (String) data.get("encMacKey"), (String) data.get("amount"), length));
	}

	void cancelCheckCard() {
		execute(new AbortSendTask(this));
	}

	void reset() {
		commandQueue.reset();
		keepAlive.clear();
		clearTransactionData(null);
		execute(new ResetDeviceTask(this));
	}

	// ---- transaction data ----

	static void clearTransactionData(Object transaction) {
		pendingTransaction = transaction;
		transactionTypeCode = null;
	}

	static void setTransactionActive(boolean active) {
		if (!active)
			clearTransactionData(null);
	}

	/** Compares two config versions byte by byte, as unsigned numbers. */
	static int compareConfig(byte[] a, byte[] b) {
		for (int i = 0; i < Math.min(a.length, b.length); i++) {
			int d = (a[i] & 0xff) - (b[i] & 0xff);
			if (d != 0)
				return d;
		}
		return a.length - b.length;
	}

	static void storeConfig(byte[] config) {
		storedConfig = config;
	}

	/** Amount, cashback, currency and transaction type of the pending transaction, as TLV. */
	byte[] getTerminalInfo() {
		String tlv = "9F02" + LengthEncoder.encodeLength(6) + String.format("%012d", Long.parseLong(amount))
				+ "9F03" + LengthEncoder.encodeLength(6) + String.format("%012d", Long.parseLong(cashbackAmount))
				+ "5F2A" + LengthEncoder.encodeLength(2) + String.format("%4s", currencyCode).replace(' ', '0')
				+ "9C" + LengthEncoder.encodeLength(1) + transactionTypeCode;
		return HexCodec.fromHex(tlv);
	}

	static byte[] getSessionBytes() {
		return new byte[] { Config.commandPrefix };
	}

	void onSessionReset(boolean success) {
		DebugLog.log("session reset: " + success);
	}

	/** Sends the CAPK data that updateCAPK encoded, from capkDataOffset on. */
	void sendCapkData() {
		notAvailable();
	}

	static String getApiVersion() {
		return "2.0.0";
	}

	/** Not joined to the reader's data yet. */
	static String viposGetIccData(String tlv) {
		throw new UnsupportedOperationException("viposGetIccData");
	}

	// ---- requests that are not joined to the reader yet ----

	private void notAvailable() {
		reportError(EmvSwipeController.Error.CMD_NOT_AVAILABLE, "");
	}

	void getCAPKList() { notAvailable(); }
	void getCAPKDetail(String location) { notAvailable(); }
	void findCAPKLocation(Hashtable<String, String> data) { notAvailable(); }
	void updateCAPK(CAPK capk) { notAvailable(); }
	void getEmvReportList() { notAvailable(); }
	void getEmvReport(String applicationIndex) { notAvailable(); }
	boolean setAmount(String amount, String cashbackAmount, String currencyCode, EmvSwipeController.TransactionType transactionType) { notAvailable(); return false; }
	void cancelSetAmount() { notAvailable(); }
	void encryptPin(String pin, String pan) { notAvailable(); }
	void encryptPin(Hashtable<String, Object> data) { notAvailable(); }
	void encryptData(String data) { notAvailable(); }
	void encryptDataWithSettings(Hashtable<String, Object> data) { notAvailable(); }
	void startEmv(EmvSwipeController.EmvOption emvOption) { notAvailable(); }
	void startEmv(EmvSwipeController.EmvOption emvOption, String terminalTime) { notAvailable(); }
	void startEmv(Hashtable<String, Object> data) { notAvailable(); }
	void selectApplication(int index) { notAvailable(); }
	void cancelSelectApplication() { notAvailable(); }
	void sendPinEntryResult(String pin) { notAvailable(); }
	void bypassPinEntry() { notAvailable(); }
	void cancelPinEntry() { notAvailable(); }
	void sendVerifyIDResult(boolean isSuccess) { notAvailable(); }
	void sendServerConnectivity(boolean isConnected) { notAvailable(); }
	void sendOnlineProcessResult(String tlv) { notAvailable(); }
	void sendReferProcessResult(EmvSwipeController.ReferralResult referralResult) { notAvailable(); }
	void cancelReferProcess() { notAvailable(); }
	void sendTerminalTime(String terminalTime) { notAvailable(); }
	void sendFinalConfirmResult(boolean isConfirmed) { notAvailable(); }
	void powerOnIcc() { notAvailable(); }
	void powerOffIcc() { notAvailable(); }
	void sendApdu(String apdu, int apduLength) { notAvailable(); }
	void sendApduWithPkcs7Padding(String apdu) { notAvailable(); }
	void viposExchangeApdu(String apdu) { notAvailable(); }
	void viposBatchExchangeApdu(Hashtable<Integer, String[]> apduCommands) { notAvailable(); }
	void getEmvCardBalance(Hashtable<String, Object> data) { notAvailable(); }
	void getEmvTransactionLog(Hashtable<String, Object> data) { notAvailable(); }
	void getEmvLoadLog(Hashtable<String, Object> data) { notAvailable(); }
	void getEmvCardData() { notAvailable(); }
	void getEmvCardNumber() { notAvailable(); }
	void powerOnNfc(String data) { notAvailable(); }
	void powerOffNfc() { notAvailable(); }
	void nfcDataExchange(String data, int dataLength) { notAvailable(); }
	void getKsn() { notAvailable(); }
	void updateTerminalSetting(String tlv) { notAvailable(); }
	void readTerminalSetting(String tag) { notAvailable(); }
	void startAutoConfig() { notAvailable(); }
	void cancelAutoConfig() { notAvailable(); }
	// the audio settings of the EMV reader are not swept or applied yet: the defaults stay
	void setAutoConfig(String settings) { }
	void resetConfig() { }
	void startUsb() { notAvailable(); }
	void stopUsb() { }
	void processRawBytes(byte[] data) { notAvailable(); }
	void processRawString(String data) { notAvailable(); }
	void runInternalCommand() { notAvailable(); }
}
