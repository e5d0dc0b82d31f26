package com.bbpos.emvswipe;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.hardware.usb.UsbRequest;

import com.bbpos.audio.AudioConfig;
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
 *   CARD_TAGS (ASCII for the PAN, expiry, name and service code, binary otherwise);
 * - A0 (a request of the EMV kernel), its sub-command the request: 01 select application (TLV of
 *   50 labels), 02 set amount, 03 PIN entry, 04 verify ID (ASCII id), 05 check server
 *   connectivity, 06 online process (TLV), 07 terminal time, 08 display text (DisplayText
 *   ordinal), 09 clear display, 0A refer process (ASCII last four PAN digits), 0B advice process
 *   (TLV), 0C final confirm;
 * - A1 (an outcome of the EMV kernel), its sub-command the outcome: 01 start EMV (StartEmvResult
 *   ordinal), 02 batch data (TLV), 03 reversal data (TLV), 04 transaction result (TransactionResult
 *   ordinal, then TLV).
 * - the other requests are answered under their own command with sub-command 01: 40 encrypted PIN
 *   (TLV C2 KSN, C6 PIN block), 12 encrypted data and 3A data encrypted with settings (TLV C2 KSN,
 *   C7 data), 7E KSN (TLV), 28 CAPK list (TLV, each CAPK from its DF824A on), 64 CAPK detail (TLV),
 *   66 CAPK location (TLV DF824A), 76 CAPK upload and NFC exchange (the result, then for NFC the
 *   card's answer), 6A report list (TLV of DF24 index and 50 label), 6C report (TLV), 24 ICC and 60
 *   NFC power (01 and TLV C2 KSN, C8 ATR when on), 78 APDU (the answer), 4A raw APDU (TLV C9 the
 *   card's answer), 14 balance (ASCII), 16 and 18 logs (TLV of C0 entries), 1A card data (TLV),
 *   1E card number (ASCII), 32 and 34 terminal settings (the TerminalSettingStatus ordinal, then
 *   the value read).
 * The device-info reply also carries DF01, the reader's config version, which picks the layout of
 * the start of EMV.
 * The host answers the kernel's requests with: setAmount 54 (TLV of getTerminalInfo),
 * cancelSetAmount 56, selectApplication 06 (index + 1), cancelSelectApplication 06 (00),
 * sendTerminalTime 70 (yyMMddHHmmss as BCD), sendServerConnectivity 68 and sendVerifyIDResult 12
 * (00 yes, 01 no), sendReferProcessResult 28 (00 approved, 01 declined), cancelReferProcess 28
 * (02), sendPinEntryResult 10 (a byte per digit), bypassPinEntry 10 (FE), cancelPinEntry 10 (FF),
 * sendOnlineProcessResult 118 (the TLV), sendFinalConfirmResult 72 (01 yes, 00 no).
 * The other requests: encryptPin 64, encryptData 18, encryptDataWithSettings 58 (index 1 and the
 * settings as tag, length, value: 01 method, 02 key source, 03 padding, 04 MAC length, 05 initial
 * vector, 06 random number, 07 encrypted working key, 08 its check value, 09 key usage, 0A data;
 * method, source and padding as their ordinal + 1), getKsn 126, getCAPKList 40, getCAPKDetail 100,
 * findCAPKLocation 102, updateCAPK 118 (21 chunks), getEmvReportList 106, getEmvReport 108,
 * powerOnIcc and powerOffIcc 36, sendApdu and sendApduWithPkcs7Padding 120, viposExchangeApdu 74,
 * powerOnNfc 96, powerOffNfc 38, nfcDataExchange 118 (1B chunk), getEmvCardBalance 20,
 * getEmvTransactionLog 22, getEmvLoadLog 24, getEmvCardData 26, getEmvCardNumber 30,
 * updateTerminalSetting 50 (the TLV), readTerminalSetting 52 (the tag), processRawBytes and
 * processRawString 128, runInternalCommand 4.
 */
final class DeviceConnection implements DeviceInfoReader.Listener {
	/** a section of a session-mode reader; no class here opens one */
	interface SessionReader {
		void stop();
	}

	/** The task queue of the worker thread. */
	static final class CommandQueue {
		private final LinkedBlockingQueue<Runnable> tasks = new LinkedBlockingQueue<Runnable>();
		/**
		 * Set by the executor's thread factory, so reset can tell whether it runs on the worker.
		 */
		private volatile Thread worker;

		/**
		 * Drops the requests that wait ahead of the caller: all queued ones for a caller outside the
		 * worker, none for a request the worker runs, since those queued before it have run.
		 */
		void reset() {
			if (Thread.currentThread() != worker)
				tasks.clear();
		}
	}

	/** Time of the last command that still waits for the reader's first answer. */
	static final class CommandTimer {
		/**
		 * 0 means nothing is awaited, and expired never fires while it is 0.
		 */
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

		/**
		 * Sent at t with a limit of 5000 ms, this is true from t + 5001 on.
		 */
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
			// Every warning of the sender becomes this one error, whatever its kind.
			connection.reportError(EmvSwipeController.Error.VOLUME_WARNING_NOT_ACCEPTED, message);
		}
	}

	private static final long REPLY_TIMEOUT_MS = 5000;
	private static final long HANDSHAKE_TIMEOUT_MS = 3000;
	/** AudioReceiver drops the first 0.3 s it records; commands wait until it listens */
	private static final long WARMUP_MS = 400;
	/**
	 * Tags starting with C stay hex; cardData decodes the others from hex to text.
	 */
	static final String[][] CARD_TAGS = {
			{ "C2", "ksn" }, { "C3", "encTrack1" }, { "C4", "encTrack2" }, { "C5", "encTrack3" },
			{ "5A", "maskedPAN" }, { "5F24", "expiryDate" }, { "5F20", "cardholderName" }, { "5F30", "serviceCode" } };

	static volatile EmvSwipeController.EmvSwipeControllerListener listener;
	static final Object RESPONSE_LOCK = new Object();
	/**
	 * Cleared before a handshake; its timeout fires only while this is still null.
	 */
	static volatile byte[] response;
	static final StatusMessage statusMessage = new StatusMessage((byte) 0, (byte) 0);
	static final CommandTimer keepAlive = new CommandTimer();
	/**
	 * The same object as keepAlive, so a task that restarts sessionTimer arms the watchdog.
	 */
	static final CommandTimer sessionTimer = keepAlive;
	/** the current connection's queue */
	static volatile CommandQueue commandQueue = new CommandQueue();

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
	/**
	 * Digits only, with any point removed by setAmount; getTerminalInfo parses them as a long.
	 */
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

	/**
	 * The connection built last; the static send goes through it.
	 */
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
	/** the kernel has asked for the amount, so setAmount sends it */
	private volatile boolean amountRequested;
	private volatile int handshakes;
	private volatile boolean iccPowerOn;
	private volatile boolean nfcExchange;
	private Integer[] batch;
	private int batchNext;
	private Hashtable<Integer, String[]> batchApdus;
	private Hashtable<Integer, String> batchResults;

	private final BroadcastReceiver plugReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			updatePresence(intent);
		}
	};

	DeviceConnection(Context context, EmvSwipeController.EmvSwipeControllerListener listener) {
		this.context = context;
		DeviceConnection.listener = listener;
		// The queue's task list is the executor's work queue, so CommandQueue.reset drops the
		// tasks that wait.
		final CommandQueue queue = new CommandQueue();
		commandQueue = queue;
		// One thread at most: requests run one at a time, in the order they were queued.
		worker = new ThreadPoolExecutor(1, 1, 0, TimeUnit.MILLISECONDS, queue.tasks, new java.util.concurrent.ThreadFactory() {
			public Thread newThread(Runnable r) {
				queue.worker = new Thread(r);
				return queue.worker;
			}
		});
		current = this;
		// Polls every 200 ms, so TIMEOUT comes between 5.0 and about 5.2 s after the last send; it
		// ends once released is set or it is interrupted.
		Thread watchdog = new Thread(new Runnable() {
			public void run() {
				while (!released) {
					if (keepAlive.expired(REPLY_TIMEOUT_MS)) {
						// Cleared first, so one expiry reports one TIMEOUT and not one per poll.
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
		// A daemon thread does not keep the process alive.
		watchdog.setDaemon(true);
		watchdog.start();
	}

	// ---- link state ----

	private static boolean isPlugged(Intent intent) {
		// Both the state and the microphone extra must be 1; a plug without a microphone does not
		// count as the reader.
		return intent != null && intent.getIntExtra("state", 0) == 1 && intent.getIntExtra("microphone", 0) == 1;
	}

	private boolean updatePresence(Intent intent) {
		boolean present = isPlugged(intent);
		// Only a change is reported; the return value says whether presence changed.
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
			// Registers once; the sticky broadcast that registerReceiver returns gives the current
			// plug state at once.
			devicePresent = isPlugged(context.registerReceiver(plugReceiver, new IntentFilter(Intent.ACTION_HEADSET_PLUG)));
		}
	}

	boolean isConnected() {
		// USB counts on its own; audio needs both a started link and a plugged device.
		return (audioStarted && devicePresent) || usb != null;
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
		// A null receiver only reads the sticky broadcast, so this polls presence without
		// registering again.
		return updatePresence(context.registerReceiver(null, new IntentFilter(Intent.ACTION_HEADSET_PLUG)));
	}

	synchronized void startAudio() {
		// After release this does nothing, so audio cannot be started again.
		if (audioStarted || released)
			return;
		watchPlug();
		sender = new AudioSender(new JackDevice(this), senderSettings);
		receiver.start();
		readyAt = System.currentTimeMillis() + WARMUP_MS;
		// Set last, so send cannot see audio as started before the sender exists.
		audioStarted = true;
	}

	synchronized void stopAudio() {
		if (!audioStarted)
			return;
		// Cleared before the receiver and sender stop, so a later send returns false.
		audioStarted = false;
		receiver.release();
		sender.stopPlayback();
	}

	EmvSwipeController.ConnectionMode getConnectionMode() {
		// USB takes precedence when both links are up.
		if (usb != null)
			return EmvSwipeController.ConnectionMode.USB;
		return audioStarted ? EmvSwipeController.ConnectionMode.AUDIO : EmvSwipeController.ConnectionMode.NONE;
	}

	// ---- USB: the same frames over the reader's bulk endpoints ----

	private volatile UsbDeviceConnection usb;
	private UsbEndpoint usbOut;
	private UsbRequest usbIn;

	void startUsb() {
		UsbManager manager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
		if (manager == null) {
			reportError(EmvSwipeController.Error.USB_NOT_SUPPORTED, "");
			return;
		}
		UsbDevice device = null;
		// Keeps the last device the iteration yields.
		for (UsbDevice d : manager.getDeviceList().values())
			device = d;
		if (device == null) {
			reportError(EmvSwipeController.Error.USB_DEVICE_NOT_FOUND, "");
			return;
		}
		if (!manager.hasPermission(device)) {
			reportError(EmvSwipeController.Error.USB_DEVICE_PERMISSION_DENIED, "");
			return;
		}
		// Only interface 0 is used, with its last bulk IN and last bulk OUT endpoints.
		UsbInterface usbInterface = device.getInterface(0);
		UsbEndpoint in = null;
		UsbEndpoint out = null;
		for (int i = 0; i < usbInterface.getEndpointCount(); i++) {
			UsbEndpoint endpoint = usbInterface.getEndpoint(i);
			if (endpoint.getType() != UsbConstants.USB_ENDPOINT_XFER_BULK)
				continue;
			if (endpoint.getDirection() == UsbConstants.USB_DIR_IN)
				in = endpoint;
			else
				out = endpoint;
		}
		final UsbDeviceConnection connection = manager.openDevice(device);
		// openDevice may return null; claimInterface with force true detaches a kernel driver from
		// the interface.
		if (in == null || out == null || connection == null || !connection.claimInterface(usbInterface, true)) {
			reportError(EmvSwipeController.Error.USB_DEVICE_NOT_FOUND, "");
			return;
		}
		final UsbRequest request = new UsbRequest();
		request.initialize(connection, in);
		usbIn = request;
		usbOut = out;
		// Set last: isConnected, send and readUsb's loop all test usb, so the endpoints must
		// already be in place.
		usb = connection;
		// Reads block, so they run on their own thread until stopUsb replaces usb or a transfer
		// fails.
		new Thread(new Runnable() {
			public void run() {
				readUsb(connection, request);
			}
		}).start();
		callback(new Runnable() {
			public void run() {
				listener.onUsbConnected();
			}
		});
	}

	private static byte[] take(UsbDeviceConnection connection, UsbRequest request, int length) {
		java.nio.ByteBuffer buffer = java.nio.ByteBuffer.allocate(length);
		// Null when the request cannot be queued or the wait fails; the buffer holds exactly the
		// bytes asked for.
		if (!request.queue(buffer, length) || connection.requestWait() == null)
			return null;
		return buffer.array();
	}

	/** Reads the reader's frames: a status frame is four bytes, a command frame says its length. */
	private void readUsb(UsbDeviceConnection connection, UsbRequest request) {
		while (usb == connection) {
			byte[] header = take(connection, request, 4);
			if (header == null)
				return;
			byte[] frame = header;
			// A status frame starts with F1 and is the four header bytes, its checksum included.
			if (header[0] != (byte) 0xF1) {
				// Length bytes give the data size, plus one byte for the checksum: header 7A 01 00
				// 03 reads 4 more bytes.
				byte[] rest = take(connection, request, (((header[2] & 0xff) << 8) | (header[3] & 0xff)) + 1);
				if (rest == null)
					return;
				frame = new byte[4 + rest.length];
				System.arraycopy(header, 0, frame, 0, 4);
				System.arraycopy(rest, 0, frame, 4, rest.length);
			}
			// Any whole frame, even one with a bad checksum, counts as an answer and stops the
			// reply timeout.
			checkTimeout();
			// The checksum covers every byte but the last.
			byte[] covered = new byte[frame.length - 1];
			System.arraycopy(frame, 0, covered, 0, covered.length);
			if (Checksum.compute(covered) != frame[frame.length - 1]) {
				reportError(EmvSwipeController.Error.CRC_ERROR, "");
			} else if (frame[0] == (byte) 0xF1) {
				// Code in byte 1, value in byte 2.
				handleStatus(new StatusMessage(frame[1], frame[2]));
			} else {
				// The data lies between the 4-byte header and the checksum.
				byte[] data = new byte[frame.length - 5];
				System.arraycopy(frame, 4, data, 0, data.length);
				dispatch(new DeviceCommand(frame[0], frame[1], data));
			}
		}
	}

	void stopUsb() {
		UsbDeviceConnection connection = usb;
		if (connection == null)
			return;
		// Cleared first, so readUsb's loop ends and send stops using this connection.
		usb = null;
		usbIn.close();
		connection.close();
		callback(new Runnable() {
			public void run() {
				listener.onUsbDisconnected();
			}
		});
	}

	void release() {
		// Set first, so execute and callback drop what comes during shutdown and the watchdog
		// ends.
		released = true;
		stopAudio();
		stopUsb();
		// Interrupts the running request and drops the queued ones.
		worker.shutdownNow();
		callbacks.shutdownNow();
		synchronized (this) {
			if (receiverRegistered) {
				receiverRegistered = false;
				context.unregisterReceiver(plugReceiver);
			}
		}
	}

	// ---- sending ----

	private void execute(Runnable task) {
		// After shutdownNow, execute would throw RejectedExecutionException; here the task is
		// dropped.
		if (!released)
			worker.execute(task);
	}

	/** Plays the command's frame; false when the link is not started. */
	static boolean send(DeviceCommand command) {
		DeviceConnection connection = current;
		if (connection == null)
			return false;
		UsbDeviceConnection usb = connection.usb;
		if (usb != null)
			return usb.bulkTransfer(connection.usbOut, command.toFrame(), command.toFrame().length, 1000) >= 0;
		if (!connection.audioStarted)
			return false;
		try {
			// Waits out the warm-up, then up to 100 × 20 ms = 2 s for the receiver to be warm; it
			// sends even if it never is.
			long wait = connection.readyAt - System.currentTimeMillis();
			if (wait > 0)
				Thread.sleep(wait);
			for (int i = 0; i < 100 && !connection.receiver.isWarm(); i++)
				Thread.sleep(20);
		} catch (InterruptedException e) {
			// An interrupt, as from shutdownNow, sends nothing.
			return false;
		}
		// only the header: the data may hold a PIN, a card number or data to be encrypted
		DebugLog.log("out: " + HexCodec.toHex(new byte[] { command.command, command.subCommand }) + ", " + command.data.length + " data bytes");
		connection.sender.sendData(command.toFrame());
		return true;
	}

	static boolean sendCommand(DeviceCommand command) {
		return send(command);
	}

	private void callback(Runnable event) {
		// Every listener call goes through one thread, so events arrive in the order they were
		// raised.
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
		// 80 is 0x50, the handshake reply; 48 is 0x30, device info.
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
			// Always set: false when C1 is missing or not 01.
			info.put("isSupportedNfc", Boolean.toString("01".equals(tlv.get("C1"))));
			java.util.concurrent.CountDownLatch answered = probe;
			// During auto config the reply only proves the preamble works: it wakes the sweep and
			// reaches neither configData nor the listener.
			if (autoConfiguring && answered != null) {
				answered.countDown();
				return;
			}
			if (tlv.containsKey("DF01"))
				configData = HexCodec.fromHex(tlv.get("DF01"));
			callback(new Runnable() {
				public void run() {
					listener.onReturnDeviceInfo(info);
				}
			});
		} else if (reply(command, reply.data)) {
			// reply sent the callback of a single request; frames it does not know fall through to
			// the kernel and card cases.
			return;
		} else if (command == 0xA0) {
			request(reply.subCommand & 0xff, reply.data);
		} else if (command == 0xA1 && reply.data.length > 0) {
			outcome(reply.subCommand & 0xff, reply.data);
		} else if (command == 122 && reply.data.length > 0) {
			EmvSwipeController.CheckCardResult[] results = EmvSwipeController.CheckCardResult.values();
			// The byte is read unsigned and taken modulo the enum's size, so any value picks some
			// result.
			final EmvSwipeController.CheckCardResult result = results[(reply.data[0] & 0xff) % results.length];
			// After the result byte comes the TLV of the card data.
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

	private void request(final int request, byte[] data) {
		final String hex = HexCodec.toHex(data);
		// new String(byte[]) decodes with the platform's default charset.
		final String text = new String(data);
		// Set before the listener runs, so a setAmount made inside onRequestSetAmount already sees
		// it.
		if (request == 2)
			amountRequested = true;
		callback(new Runnable() {
			public void run() {
				switch (request) {
					case 1:
						java.util.ArrayList<String> apps = new java.util.ArrayList<String>();
						for (Tlv item : LengthEncoder.parse(hex))
							apps.add(new String(HexCodec.fromHex(item.value)));
						listener.onRequestSelectApplication(apps);
						break;
					case 2: listener.onRequestSetAmount(); break;
					case 3: listener.onRequestPinEntry(); break;
					case 4: listener.onRequestVerifyID(text); break;
					case 5: listener.onRequestCheckServerConnectivity(); break;
					// Both callbacks run, in this order, for one request.
					case 6: listener.onOnlineProcessDataDetected(); listener.onRequestOnlineProcess(hex); break;
					case 7: listener.onRequestTerminalTime(); break;
					// The whole data is read as one hex number, the DisplayText ordinal.
					case 8: listener.onRequestDisplayText(EmvSwipeController.DisplayText.values()[Integer.parseInt(hex, 16)]); break;
					case 9: listener.onRequestClearDisplay(); break;
					case 10: listener.onRequestReferProcess(text); break;
					case 11: listener.onRequestAdviceProcess(hex); break;
					case 12: listener.onRequestFinalConfirm(); break;
					default: break;
				}
			}
		});
	}

	private void outcome(final int outcome, final byte[] data) {
		final String tlv = HexCodec.toHex(data);
		callback(new Runnable() {
			public void run() {
				if (outcome == 1) {
					// Only the lowest bit is used, so one of the first two StartEmvResult values
					// is picked.
					listener.onReturnStartEmvResult(EmvSwipeController.StartEmvResult.values()[data[0] & 1], "");
				} else if (outcome == 2) {
					listener.onBatchDataDetected();
					listener.onReturnBatchData(tlv);
				} else if (outcome == 3) {
					listener.onReversalDataDetected();
					listener.onReturnReversalData(tlv);
				} else if (outcome == 4) {
					// A transaction result ends the request for the amount, so a later setAmount
					// only stores it.
					amountRequested = false;
					// substring(2) drops the two hex digits of the result byte.
					listener.onReturnTransactionResult(EmvSwipeController.TransactionResult.values()[data[0] & 0xff],
							LengthEncoder.decodeTlv(tlv.substring(2)));
				}
			}
		});
	}

	/**
	 * DF824A starts each CAPK in a list reply.
	 */
	private static final String[] CAPK_TAGS = { "DF824A", "DF824B", "9F22", "DF824D", "DF8250", "DF824E", "DF824F" };

	private static CAPK capk(Hashtable<String, String> t) {
		CAPK capk = new CAPK();
		capk.location = t.get("DF824A");
		capk.rid = t.get("DF824B");
		capk.index = t.get("9F22");
		capk.exponent = t.get("DF824D");
		capk.size = t.get("DF8250");
		capk.modulus = t.get("DF824E");
		capk.checksum = t.get("DF824F");
		return capk;
	}

	/** Values of one tag over a TLV list, in order. */
	private static String[] values(String tlv, String tag) {
		java.util.ArrayList<String> values = new java.util.ArrayList<String>();
		for (Tlv item : LengthEncoder.parse(tlv))
			if (item.tag.equals(tag))
				values.add(item.value);
		return values.toArray(new String[0]);
	}

	/** The replies of the single requests; false for a frame that is none of them. */
	private boolean reply(int command, byte[] data) {
		final String hex = HexCodec.toHex(data);
		final String text = new String(data);
		Event event;
		switch (command) {
			case 64: {
				final Hashtable<String, String> t = LengthEncoder.decodeTlv(hex);
				Hashtable<String, String> pin = new Hashtable<String, String>();
				pin.put("ksn", t.get("C2"));
				pin.put("epb", t.get("C6"));
				event = l -> l.onReturnEncryptPinResult(pin);
				break;
			}
			case 18:
			case 58: {
				Hashtable<String, String> t = LengthEncoder.decodeTlv(hex);
				Hashtable<String, String> result = new Hashtable<String, String>();
				if (t.containsKey("C2"))
					result.put("ksn", t.get("C2"));
				result.put("encData", t.get("C7"));
				event = l -> l.onReturnEncryptDataResult(true, result);
				break;
			}
			case 126:
				event = l -> l.onReturnKsn(LengthEncoder.decodeTlv(hex));
				break;
			case 40: {
				java.util.ArrayList<CAPK> list = new java.util.ArrayList<CAPK>();
				Hashtable<String, String> t = null;
				for (Tlv item : LengthEncoder.parse(hex)) {
					// Each DF824A opens a new entry; the entry's CAPK is rebuilt after every tag,
					// so the list holds its latest fields.
					if (item.tag.equals(CAPK_TAGS[0])) {
						t = new Hashtable<String, String>();
						list.add(null);
					}
					t.put(item.tag, item.value);
					list.set(list.size() - 1, capk(t));
				}
				event = l -> l.onReturnCAPKList(list);
				break;
			}
			case 100: {
				CAPK capk = capk(LengthEncoder.decodeTlv(hex));
				event = l -> l.onReturnCAPKDetail(capk);
				break;
			}
			case 102: {
				String location = LengthEncoder.decodeTlv(hex).get("DF824A");
				event = l -> l.onReturnCAPKLocation(location == null ? "" : location);
				break;
			}
			case 118:
				// 118 answers both an NFC exchange and a CAPK upload; the flag set by
				// nfcDataExchange tells which.
				if (nfcExchange) {
					nfcExchange = false;
					// The lowest bit of the first byte picks one of the first two statuses.
					EmvSwipeController.NfcDataExchangeStatus status = EmvSwipeController.NfcDataExchangeStatus.values()[data[0] & 1];
					String answer = hex.substring(2);
					// Length in bytes, two hex digits each.
					event = l -> l.onReturnNfcDataResult(status, answer, answer.length() / 2);
				} else {
					// A first byte of 0 means the upload succeeded.
					event = l -> l.onReturnUpdateCAPKResult(data[0] == 0);
				}
				break;
			case 106: {
				Hashtable<String, String> reports = new Hashtable<String, String>();
				String[] indexes = values(hex, "DF24");
				String[] labels = values(hex, "50");
				// Indexes and labels pair up by position; extras on the longer list are dropped.
				for (int i = 0; i < indexes.length && i < labels.length; i++)
					reports.put(indexes[i], new String(HexCodec.fromHex(labels[i])));
				event = l -> l.onReturnEmvReportList(reports);
				break;
			}
			case 108:
				event = l -> l.onReturnEmvReport(hex);
				break;
			case 36:
			case 96: {
				// A first byte of 01 means on, and only then is the TLV after it read.
				boolean on = data.length > 0 && data[0] == 1;
				Hashtable<String, String> t = LengthEncoder.decodeTlv(on ? hex.substring(2) : "");
				String atr = t.get("C8") == null ? "" : t.get("C8");
				// 36 answers both ICC power on and off; iccPowerOn, set before the task is queued,
				// picks the callback.
				boolean powerOn = command == 36 ? iccPowerOn : true;
				if (command == 36)
					event = powerOn ? l -> l.onReturnPowerOnIccResult(on, t.get("C2"), atr, atr.length() / 2) : l -> l.onReturnPowerOffIccResult(data.length > 0 && data[0] == 0);
				else
					event = l -> l.onReturnPowerOnNfcResult(on, atr, atr.length() / 2);
				break;
			}
			case 38:
				event = l -> l.onReturnPowerOffNfcResult(true);
				break;
			// Set by the caller's choice of plain or padded APDU, which picks the callback.
			case 120:
				if (encryptedApdu)
					event = l -> l.onReturnApduResultWithPkcs7Padding(true, hex);
				else
					event = l -> l.onReturnApduResult(true, hex, hex.length() / 2);
				break;
			case 74:
				// Each answer is stored under the key just sent, batchNext - 1; only the answer to
				// the last key reports to the listener.
				if (batch != null) {
					batchResults.put(batch[batchNext - 1], hex);
					if (batchNext < batch.length) {
						// No event: the listener hears nothing until the whole batch is done.
						execute(new SendRawDataTask(this, HexCodec.fromHex(batchApdus.get(batch[batchNext++])[0])));
						return true;
					}
					Hashtable<Integer, String> results = batchResults;
					// Cleared so a later 74 reply goes to the single-exchange callback.
					batch = null;
					event = l -> l.onReturnViposBatchExchangeApduResult(results);
				} else {
					event = l -> l.onReturnViposExchangeApduResult(hex);
				}
				break;
			case 20:
				event = l -> l.onReturnEmvCardBalance(true, text);
				break;
			case 22: {
				String[] log = values(hex, "C0");
				event = l -> l.onReturnEmvTransactionLog(log);
				break;
			}
			case 24: {
				String[] log = values(hex, "C0");
				event = l -> l.onReturnEmvLoadLog(log);
				break;
			}
			case 26:
				event = l -> l.onReturnEmvCardDataResult(true, hex);
				break;
			case 30:
				event = l -> l.onReturnEmvCardNumber(text);
				break;
			case 50: {
				EmvSwipeController.TerminalSettingStatus status = EmvSwipeController.TerminalSettingStatus.values()[data[0]];
				event = l -> l.onReturnUpdateTerminalSettingResult(status);
				break;
			}
			case 52: {
				EmvSwipeController.TerminalSettingStatus status = EmvSwipeController.TerminalSettingStatus.values()[data[0]];
				String value = hex.substring(2);
				event = l -> l.onReturnReadTerminalSettingResult(status, value);
				break;
			}
			default:
				return false;
		}
		// event is assigned in the switch, so it is not effectively final; the copy lets the inner
		// class use it.
		final Event e = event;
		callback(new Runnable() {
			public void run() {
				e.to(listener);
			}
		});
		return true;
	}

	/** A callback to the listener. */
	private interface Event {
		void to(EmvSwipeController.EmvSwipeControllerListener listener);
	}

	static Hashtable<String, String> cardData(String tlv) {
		Hashtable<String, String> raw = LengthEncoder.decodeTlv(tlv);
		Hashtable<String, String> data = new Hashtable<String, String>();
		for (String[] tag : CARD_TAGS) {
			String value = raw.get(tag[0]);
			if (value == null)
				continue;
			// A C tag stays hex; 5A, 5F24, 5F20 and 5F30 are decoded from hex to text.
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
		// Cleared and numbered, so the timer of an older handshake does nothing.
		response = null;
		final int attempt = ++handshakes;
		execute(new HandshakeTask(this));
		new Thread(new Runnable() {
			public void run() {
				try {
					// the timeout counts from when the handshake was sent and awaits its reply
					Thread.sleep(WARMUP_MS);
					// Up to 200 × 20 ms = 4 s for the handshake to go out or be answered.
					for (int i = 0; i < 200 && !statusMessage.pending && response == null && !released; i++)
						Thread.sleep(20);
					Thread.sleep(HANDSHAKE_TIMEOUT_MS);
				} catch (InterruptedException e) {
					return;
				}
				// Only the latest attempt times out, and only while unanswered and still pending.
				if (!released && attempt == handshakes && response == null && statusMessage.pending)
					deviceInfoReader.timeout();
			}
		}).start();
	}

	void notifyHandshake(final boolean success) {
		// Cleared before the callback, so a late timer of this handshake does nothing.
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
			// Under RESPONSE_LOCK, so threads waiting on it wake to a cleared state.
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
		execute(new CheckCardTask(this));
	}

	void checkCard(Hashtable<String, Object> data) {
		String orderId = (String) data.get("orderID");
		String randomNumber = (String) data.get("randomNumber");
		// One length byte per field plus its bytes: order ID "A1B2C3" and no random number give 1
		// + 3 + 1 = 5.
		int length = (orderId == null ? 1 : 1 + orderId.length() / 2) + (randomNumber == null ? 1 : 1 + randomNumber.length() / 2);
		execute(new CheckCardOptionsTask(this,
				EmvDataConverter.toCardModeType((EmvSwipeController.CheckCardMode) data.get("checkCardMode")),
				(String) data.get("checkCardTimeout"), orderId, randomNumber, (String) data.get("encPinKey"),
				(String) data.get("encDataKey"), (String) data.get("encMacKey"), (String) data.get("amount"), length));
	}

	void cancelCheckCard() {
		execute(new AbortSendTask(this));
	}

	void reset() {
		// Waiting requests are dropped and the reply timeout cleared before the reset is queued,
		// so the reset goes next.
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
		// When one is a prefix of the other, the longer is greater: 01 02 against 01 gives 1.
		return a.length - b.length;
	}

	static void storeConfig(byte[] config) {
		storedConfig = config;
	}

	/** Amount, cashback, currency and transaction type of the pending transaction, as TLV. */
	byte[] getTerminalInfo() {
		// Amount "1234" becomes "000000001234", six bytes of digits; currency "840" becomes
		// "0840".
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

	/** Sends the CAPK data that updateCAPK encoded, from capkDataOffset on, as one chunk. */
	void sendCapkData() {
		byte[] rest = new byte[capkData.length - capkDataOffset];
		System.arraycopy(capkData, capkDataOffset, rest, 0, rest.length);
		fwChunks = new String[] { HexCodec.toHex(rest) };
		fwChunkIndex = 0;
		capkDataOffset = capkData.length;
		// Runs on the calling thread, not queued on the worker.
		new FirmwareDataTask(this).run();
	}

	static String getApiVersion() {
		return "2.0.0";
	}

	/** The card's answer (tag C9) within a raw APDU reply. */
	static String viposGetIccData(String tlv) {
		String data = LengthEncoder.decodeTlv(tlv).get("C9");
		return data == null ? "" : data;
	}


	void getCAPKList() {
		execute(new CapkListTask(this));
	}
	void getCAPKDetail(String location) {
		execute(new CapkDetailTask(this, location));
	}
	void findCAPKLocation(Hashtable<String, String> data) {
		execute(new FindCapkLocationTask(this, data));
	}
	void updateCAPK(CAPK capk) {
		execute(new UpdateCapkTask(this, capk));
	}
	void getEmvReportList() {
		execute(new EmvReportListTask(this));
	}
	void getEmvReport(String applicationIndex) {
		execute(new EmvReportTask(this, applicationIndex));
	}
	/** Keeps the amount for the start of EMV, and sends it at once when the kernel has asked. */
	boolean setAmount(String amount, String cashbackAmount, String currencyCode, EmvSwipeController.TransactionType transactionType) {
		// Amounts are digits with an optional decimal part; the currency is 1 to 4 digits.
		if (amount == null || !amount.matches("\\d+(\\.\\d+)?") || cashbackAmount == null || !cashbackAmount.matches("\\d+(\\.\\d+)?")
				|| currencyCode == null || !currencyCode.matches("\\d{1,4}") || transactionType == null) {
			reportError(EmvSwipeController.Error.INPUT_INVALID, "");
			return false;
		}
		// Only the point is dropped: "12.50" becomes "1250", so the decimals the caller gave stay
		// in the amount.
		DeviceConnection.amount = amount.replace(".", "");
		DeviceConnection.cashbackAmount = cashbackAmount.replace(".", "");
		DeviceConnection.currencyCode = currencyCode;
		transactionTypeCode = EmvDataConverter.toTransactionTypeCode(transactionType);
		// When the kernel has asked, the TLV goes at once; otherwise it waits for the start of
		// EMV.
		if (amountRequested) {
			amountRequested = false;
			execute(new PayloadSendTask(this, HexCodec.toHex(getTerminalInfo())));
			// getTerminalInfo has already run, so clearing the type does not change what is sent.
			clearTransactionData(null);
		}
		return true;
	}
	void cancelSetAmount() {
		amountRequested = false;
		execute(new CancelSendTask(this));
	}
	void encryptPin(String pin, String pan) {
		if (pinAndPanValid(pin, pan))
			execute(new EncryptPinTask(this, pin, pan, pin.length(), pan.length()));
	}

	private boolean pinAndPanValid(String pin, String pan) {
		// PIN of 4 to 12 digits, PAN of 12 to 19.
		if (pin != null && pin.matches("\\d{4,12}") && pan != null && pan.matches("\\d{12,19}"))
			return true;
		reportError(EmvSwipeController.Error.INPUT_INVALID, "");
		return false;
	}

	private static String padded(String digits, int length) {
		// Pads on the right with '0': "1234" to 12 gives "123400000000"; longer input is not cut.
		StringBuilder padded = new StringBuilder(digits);
		while (padded.length() < length)
			padded.append('0');
		return padded.toString();
	}
	/** The table's pin and pan. */
	void encryptPin(Hashtable<String, Object> data) {
		String pin = (String) data.get("pin");
		String pan = (String) data.get("pan");
		if (pinAndPanValid(pin, pan))
			execute(new EncryptPinTableTask(this, data, padded(pan, 20), padded(pin, 12), pin.length(), pan.length()));
	}
	void encryptData(String data) {
		// Hex with an even number of digits, whole bytes.
		if (data == null || data.length() % 2 != 0 || !EmvDataConverter.isValidHex(data))
			reportError(EmvSwipeController.Error.INPUT_INVALID, "");
		else
			execute(new SecretSendTask(this, data));
	}
	void encryptDataWithSettings(Hashtable<String, Object> data) {
		String[] names = { "", "encryptionMethod", "encryptionKeySource", "encryptionPaddingMethod", "macLength",
				"initialVector", "randomNumber", "encWorkingKey", "kcvOfWorkingKey", "encryptionKeyUsage", "data" };
		StringBuilder tlv = new StringBuilder();
		for (int tag = 1; tag < names.length; tag++) {
			Object value = data.get(names[tag]);
			String hex;
			// Unset settings are skipped. Method, key source and padding go as ordinal + 1, so
			// ordinal 0 is 01; other enums go as the plain ordinal, an Integer as hex, a MAC
			// length of 8 as 08.
			if (value == null)
				continue;
			else if (value instanceof Enum)
				hex = String.format("%02X", ((Enum<?>) value).ordinal() + (tag <= 3 ? 1 : 0));
			else if (value instanceof Integer)
				hex = String.format("%02X", (Integer) value);
			else
				hex = (String) value;
			if (!EmvDataConverter.isValidHex(hex) || hex.length() % 2 != 0) {
				reportError(EmvSwipeController.Error.INPUT_INVALID, "");
				return;
			}
			// Tag and length one byte each: tag 2 with value "01" gives "020101".
			tlv.append(String.format("%02X%02X", tag, hex.length() / 2)).append(hex);
		}
		// Checked after the loop, so a bad value reports before a missing required one; either way
		// nothing is sent.
		if (data.get("encryptionMethod") == null || data.get("encryptionKeySource") == null || data.get("data") == null) {
			reportError(EmvSwipeController.Error.INPUT_INVALID, "");
			return;
		}
		execute(new IndexedPayloadSendTask(this, 1, tlv.toString()));
	}
	void startEmv(EmvSwipeController.EmvOption emvOption) {
		execute(new StartEmvTask(this, emvOption));
	}
	void startEmv(EmvSwipeController.EmvOption emvOption, String terminalTime) {
		execute(new StartEmvTransactionTask(this, emvOption, terminalTime, HexCodec.fromHex(terminalTime)));
	}
	/** The table's entries as the options task takes them; the timeouts go as 16-bit values. */
	void startEmv(Hashtable<String, Object> data) {
		String terminalTime = (String) data.get("terminalTime");
		String[] timeouts = { "checkCardTimeout", "setAmountTimeout", "selectApplicationTimeout", "finalConfirmTimeout", "onlineProcessTimeout" };
		int[] values = new int[timeouts.length];
		for (int i = 0; i < timeouts.length; i++)
			values[i] = data.get(timeouts[i]) == null ? (i == 0 ? -1 : 0) : Integer.parseInt((String) data.get(timeouts[i]));
		Hashtable options = data;
		execute(new StartEmvTransactionOptionsTask(this, (EmvSwipeController.EmvOption) data.get("emvOption"),
				(EmvSwipeController.CheckCardMode) data.get("checkCardMode"), terminalTime, (String) data.get("checkCardTimeout"),
				(String) data.get("setAmountTimeout"), (String) data.get("selectApplicationTimeout"), (String) data.get("finalConfirmTimeout"),
				(String) data.get("onlineProcessTimeout"), (String) data.get("pinEntryTimeout"), (String) data.get("orderID"),
				(String) data.get("randomNumber"), data.get("enableDisplayText"), options,
				terminalTime == null ? null : HexCodec.fromHex(terminalTime), values[0], values[1], values[2], values[3], values[4]));
	}
	void selectApplication(int index) {
		execute(new SetKeyIndexTask(this, index));
	}
	void cancelSelectApplication() {
		execute(new ResetStateTask(this));
	}
	void sendPinEntryResult(String pin) {
		execute(new SendDigitsTask(this, pin));
	}
	void bypassPinEntry() {
		execute(new ResetSendTask(this));
	}
	void cancelPinEntry() {
		execute(new DisableCardTask(this));
	}
	void sendVerifyIDResult(boolean isSuccess) {
		execute(new DisableSendTask(this, isSuccess));
	}
	void sendServerConnectivity(boolean isConnected) {
		execute(new EnableSendTask(this, isConnected));
	}
	/** A missing answer goes as an empty TLV: the host could not be reached. */
	void sendOnlineProcessResult(String tlv) {
		execute(new SendTlvTask(this, tlv == null ? "" : tlv));
	}
	void sendReferProcessResult(EmvSwipeController.ReferralResult referralResult) {
		execute(new ReferralSendTask(this, referralResult));
	}
	void cancelReferProcess() {
		execute(new ApproveSendTask(this));
	}
	void sendTerminalTime(String terminalTime) {
		execute(new DataSendTask(this, terminalTime));
	}
	void sendFinalConfirmResult(boolean isConfirmed) {
		execute(new PromptSendTask(this, isConfirmed ? "01" : "00"));
	}
	void powerOnIcc() {
		// Set before queueing, so the 36 reply is read as power-on.
		iccPowerOn = true;
		execute(new IccPowerTask(this, true));
	}
	void powerOffIcc() {
		iccPowerOn = false;
		execute(new IccPowerTask(this, false));
	}
	void sendApdu(String apdu, int apduLength) {
		if (EmvDataConverter.isValidHex(apdu) && apdu.length() % 2 == 0)
			execute(new SendApduTask(this, apdu, apduLength));
		else
			reportError(EmvSwipeController.Error.INPUT_INVALID, "");
	}
	void sendApduWithPkcs7Padding(String apdu) {
		if (EmvDataConverter.isValidHex(apdu) && apdu.length() % 2 == 0)
			execute(new SendEncryptedApduTask(this, apdu));
		else
			reportError(EmvSwipeController.Error.INPUT_INVALID, "");
	}
	void viposExchangeApdu(String apdu) {
		if (EmvDataConverter.isValidHex(apdu) && apdu.length() % 2 == 0)
			execute(new SendRawDataTask(this, HexCodec.fromHex(apdu)));
		else
			reportError(EmvSwipeController.Error.INPUT_INVALID, "");
	}
	/** Sends the first APDU of each entry, in key order; the answers come back together. */
	void viposBatchExchangeApdu(Hashtable<Integer, String[]> apduCommands) {
		if (apduCommands == null || apduCommands.isEmpty()) {
			reportError(EmvSwipeController.Error.INPUT_INVALID, "");
			return;
		}
		// TreeSet sorts the keys ascending, so APDUs go in key order whatever the table's order.
		batch = new java.util.TreeSet<Integer>(apduCommands.keySet()).toArray(new Integer[0]);
		batchApdus = apduCommands;
		batchResults = new Hashtable<Integer, String>();
		// Index of the next key to send; key 0 goes out below.
		batchNext = 1;
		execute(new SendRawDataTask(this, HexCodec.fromHex(apduCommands.get(batch[0])[0])));
	}
	void getEmvCardBalance(Hashtable<String, Object> data) {
		execute(new QueryTask(this, 20, new byte[0]));
	}
	void getEmvTransactionLog(Hashtable<String, Object> data) {
		execute(new QueryTask(this, 22, new byte[0]));
	}
	void getEmvLoadLog(Hashtable<String, Object> data) {
		execute(new QueryTask(this, 24, new byte[0]));
	}
	void getEmvCardData() {
		execute(new QueryTask(this, 26, new byte[0]));
	}
	void getEmvCardNumber() {
		execute(new QueryTask(this, 30, new byte[0]));
	}
	void powerOnNfc(String data) {
		execute(new PowerOnNfcTask(this));
	}
	void powerOffNfc() {
		execute(new PowerOffNfcTask(this));
	}
	void nfcDataExchange(String data, int dataLength) {
		if (!EmvDataConverter.isValidHex(data) || data.length() % 2 != 0) {
			reportError(EmvSwipeController.Error.INPUT_INVALID, "");
			return;
		}
		// Set before queueing, so the 118 reply is read as the NFC answer.
		nfcExchange = true;
		packetChunks = new String[] { data };
		packetChunkIndex = 0;
		execute(new PacketChunkTask(this));
	}
	void getKsn() {
		execute(new KsnTask(this));
	}
	void updateTerminalSetting(String tlv) {
		if (EmvDataConverter.isValidHex(tlv) && tlv.length() % 2 == 0)
			execute(new QueryTask(this, 50, HexCodec.fromHex(tlv)));
		else
			reportError(EmvSwipeController.Error.INPUT_INVALID, "");
	}
	void readTerminalSetting(String tag) {
		if (EmvDataConverter.isValidHex(tag) && tag.length() % 2 == 0)
			execute(new QueryTask(this, 52, HexCodec.fromHex(tag)));
		else
			reportError(EmvSwipeController.Error.INPUT_INVALID, "");
	}
	// ---- auto config: the preamble the sender plays, swept until the reader answers ----

	private static final int[] PREAMBLES = { 1, 2, 3, 4 };
	private volatile java.util.concurrent.CountDownLatch probe;
	private volatile boolean autoConfiguring;

	void startAutoConfig() {
		autoConfiguring = true;
		Thread sweep = new Thread(new Runnable() {
			public void run() {
				for (int i = 0; i < PREAMBLES.length && autoConfiguring; i++) {
					// Progress before each try: 0, 25, 50 and 75 with four preambles.
					final double progress = 100.0 * i / PREAMBLES.length;
					callback(new Runnable() {
						public void run() {
							listener.onAutoConfigProgressUpdate(progress);
						}
					});
					// Only the preamble is swept; the postamble length is kept.
					setAutoConfig(PREAMBLES[i] + "," + AudioConfig.postambleLength);
					// A new latch per try; the device-info reply counts it down and does not reach
					// the listener.
					probe = new java.util.concurrent.CountDownLatch(1);
					execute(new DeviceInfoTask(DeviceConnection.this));
					boolean answered;
					try {
						// Each try waits the warm-up plus 1.5 s, 1.9 s in all.
						answered = probe.await(WARMUP_MS + 1500, TimeUnit.MILLISECONDS);
					} catch (InterruptedException e) {
						return;
					}
					// Checked again, so a cancel during the wait is not followed by a completion.
					if (answered && autoConfiguring) {
						autoConfiguring = false;
						// Default when the first preamble worked.
						final boolean isDefault = i == 0;
						final String config = PREAMBLES[i] + "," + AudioConfig.postambleLength;
						callback(new Runnable() {
							public void run() {
								listener.onAutoConfigCompleted(isDefault, config);
							}
						});
						return;
					}
				}
				// No preamble worked and no cancel came, so the defaults come back.
				if (autoConfiguring) {
					autoConfiguring = false;
					resetConfig();
					callback(new Runnable() {
						public void run() {
							listener.onAutoConfigError(EmvSwipeController.AutoConfigError.PHONE_NOT_SUPPORTED);
						}
					});
				}
			}
		});
		sweep.start();
	}

	void cancelAutoConfig() {
		// Only a running sweep is cancelled; the sweep sees the flag at its next check and ends
		// without a callback of its own.
		if (!autoConfiguring)
			return;
		autoConfiguring = false;
		resetConfig();
		callback(new Runnable() {
			public void run() {
				listener.onAutoConfigError(EmvSwipeController.AutoConfigError.INTERRUPTED);
			}
		});
	}

	/** Applies a config of startAutoConfig: the preamble and postamble lengths. */
	void setAutoConfig(String settings) {
		try {
			// Given as "preamble,postamble", like "2,1". A missing field or non-number reports
			// INPUT_INVALID, and the preamble may already be set when the postamble fails.
			String[] fields = settings.split(",");
			AudioConfig.preambleLength = Integer.parseInt(fields[0].trim());
			AudioConfig.postambleLength = Integer.parseInt(fields[1].trim());
		} catch (RuntimeException e) {
			reportError(EmvSwipeController.Error.INPUT_INVALID, "");
		}
	}

	void resetConfig() {
		// Defaults of one for both.
		AudioConfig.preambleLength = 1;
		AudioConfig.postambleLength = 1;
	}
	void processRawBytes(byte[] data) {
		execute(new RawSendTask(this, EmvDataConverter.toHexString(data), data));
	}
	void processRawString(String data) {
		if (EmvDataConverter.isValidHex(data) && data.length() % 2 == 0)
			execute(new RawSendTask(this, data, HexCodec.fromHex(data)));
		else
			reportError(EmvSwipeController.Error.INPUT_INVALID, "");
	}
	void runInternalCommand() {
		execute(new SessionResetTask(this));
	}
}
