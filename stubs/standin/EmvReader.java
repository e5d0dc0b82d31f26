package standin;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.crypto.Cipher;

/**
 * Stand-in for an EMV and swipe reader (a device: not rebuilt), whatever its link. It takes the
 * host's command frames (command, sub-command, 2-byte length, data, checksum) and answers with
 * status frames (F1 code value checksum) and command frames, as the SDKs document them: the card
 * checks, device info, PIN entry on its pad, and an EMV kernel that asks the host for what it
 * lacks. Its answers come from the card a test presents, its own data key, a KSN that counts up
 * per card and its battery setting.
 */
public abstract class EmvReader {
    public static final int ACCEPTED = 0;
    public static final int BUSY = 1;
    public static final int NOT_AVAILABLE = 2;
    public static final int WAITING_FOR_CARD = 5;
    public static final int CANCELLED = 6;
    private static final int SWIPE_OR_INSERT = 3;
    private static final int RESULT_NONE = 0;
    private static final int RESULT_ICC = 1;
    private static final int RESULT_BAD_SWIPE = 3;
    private static final int RESULT_MCR = 4;

    private final byte[] dataKey;
    private final byte[] iksn = AudioLine.hex("ffff0102030405");
    private int counter;
    private boolean waitingForCard;
    /** battery level in percent */
    public volatile int batteryPercent = 80;
    public volatile boolean nfcSupported = true;
    public volatile String firmwareVersion = "1.2.3";
    /** while set the reader answers every command busy */
    public volatile boolean busy;
    /** while set the reader's handshake reply carries a wrong inner checksum */
    public volatile boolean corruptHandshake;
    /** the reader's config version, sent in its device info */
    public volatile String configVersion = "070963";
    /** what the last start of EMV carried, as the reader parsed it */
    public final Map<String, String> started = new LinkedHashMap<String, String>();
    /** the last online request, batch and reversal data it sent */
    public volatile String onlineRequest;
    public volatile String batchData;
    public volatile String reversalData;
    /** the host's last answer to the amount request */
    public volatile String amountAnswer;

    /** A chip card: its PAN, expiry (YYMM), applications (AID to label) and its own key. */
    public static final class EmvCard extends ChipCard {
        public final String pan;
        public final String expiry;
        public final byte[] key;
        /** the answer to reset of its chip */
        public String atr = "3B6800000073C84013009000";
        /** its purse balance, and the loads it took */
        public String balance = "0.00";
        public final List<String> loads = new ArrayList<String>();
        /** when set, the card asks for the cardholder's ID to be checked */
        public String idNumber;
        /** when set, the card asks for this PIN */
        public String pin;

        public EmvCard(String pan, String expiry, byte[] key) {
            this.pan = pan;
            this.expiry = expiry;
            this.key = key;
        }
    }

    private EmvCard chip;
    private int atc;
    private boolean nfcOn;
    /** CAPKs by location, as TLV; terminal settings by tag */
    public final Map<String, String> capks = new LinkedHashMap<String, String>();
    public final Map<String, String> terminalSettings = new LinkedHashMap<String, String>();
    /** approved transactions: application and amount */
    public final List<String[]> history = new ArrayList<String[]>();
    /** the commands heard, in order */
    public final List<Integer> commands = new java.util.concurrent.CopyOnWriteArrayList<Integer>();
    /** raw bytes the host sent with command 128 */
    public final List<String> rawReceived = new java.util.concurrent.CopyOnWriteArrayList<String>();
    private final BlockingQueue<byte[]> answers = new LinkedBlockingQueue<byte[]>();
    private volatile Thread kernel;
    private static final int[] ANSWERS = { 70, 54, 18, 56, 6, 68, 12, 28, 10, 118, 72 };

    protected EmvReader(byte[] dataKey) {
        this.dataKey = dataKey;
    }

    /** Sends a frame to the host, its checksum appended. */
    protected abstract void send(byte[] frameWithoutChecksum);

    /** Reads one command frame of the host: command, sub-command, 2-byte length, data, checksum. */
    protected static byte[] readFrame(java.io.InputStream in) throws java.io.IOException {
        byte[] header = new byte[4];
        for (int i = 0; i < 4; i++)
            header[i] = (byte) next(in);
        byte[] frame = new byte[5 + (((header[2] & 0xff) << 8) | (header[3] & 0xff))];
        System.arraycopy(header, 0, frame, 0, 4);
        for (int i = 4; i < frame.length; i++)
            frame[i] = (byte) next(in);
        return frame;
    }

    private static int next(java.io.InputStream in) throws java.io.IOException {
        int b = in.read();
        if (b < 0)
            throw new java.io.IOException("closed");
        return b;
    }

    private void status(int code, int value) {
        send(new byte[] { (byte) 0xF1, (byte) code, (byte) value });
    }

    private void reply(int command, byte[] data) {
        ByteArrayOutputStream frame = new ByteArrayOutputStream();
        frame.write(command);
        frame.write(1);
        frame.write(data.length >> 8);
        frame.write(data.length);
        frame.writeBytes(data);
        send(frame.toByteArray());
    }

    private static String tlv(String tag, byte[] value) {
        return ChipCard.tlv(tag, AudioLine.hex(value));
    }

    /** A frame from the host, checked by its checksum. */
    protected synchronized void onFrame(byte[] packet) {
        if (packet == null || packet.length < 5)
            return;
        int length = ((packet[2] & 0xff) << 8) | (packet[3] & 0xff);
        if (packet.length < 5 + length || AudioLine.xor(packet, 0, 4 + length) != packet[4 + length])
            return;
        int command = packet[0] & 0xff;
        byte[] data = Arrays.copyOfRange(packet, 4, 4 + length);
        commands.add(command);
        if (kernel != null) {
            for (int answer : ANSWERS) {
                if (answer == command) {
                    answers.add(packet);
                    return;
                }
            }
        }
        if (busy) {
            status(BUSY, command);
            return;
        }
        switch (command) {
            case 80:
                handshake();
                break;
            case 48:
                reply(48, AudioLine.hex(tlv("D7", firmwareVersion.getBytes(StandardCharsets.US_ASCII))
                        + tlv("D3", new byte[] { 0x21 }) + tlv("C0", new byte[] { (byte) batteryPercent })
                        + tlv("C1", new byte[] { (byte) (nfcSupported ? 1 : 0) }) + tlv("DF01", AudioLine.hex(configVersion))));
                break;
            case 122:
                waitingForCard = true;
                swipeOnly = data.length == 2;
                status(WAITING_FOR_CARD, swipeOnly ? 0 : SWIPE_OR_INSERT);
                break;
            case 14:
                pinRandom = Arrays.copyOfRange(data, 3, 3 + (data[2] & 0xff));
                pinEntry = true;
                status(ACCEPTED, command);
                break;
            case 16:
                if (pinEntry)
                    pinResult(PIN_CANCEL, "");
                else
                    status(ACCEPTED, command);
                break;
            case 4:
            case 42:
                status(waitingForCard ? CANCELLED : ACCEPTED, command);
                waitingForCard = false;
                break;
            case 8:
                waitingForCard = false;
                status(ACCEPTED, command);
                break;
            case 0x86:
            case 0x87:
                startEmv(command, data);
                break;
            default:
                if (!serve(command, data))
                    status(NOT_AVAILABLE, command);
        }
    }

    private void handshake() {
        byte[] info = AudioLine.hex(tlv("D7", firmwareVersion.getBytes(StandardCharsets.US_ASCII))
                + tlv("D3", new byte[] { 0x21 }) + tlv("D4", new byte[] { 0x02 }) + tlv("DF3A", new byte[] { 0x01, 0x00 }));
        ByteArrayOutputStream data = new ByteArrayOutputStream();
        data.write(0);
        data.write(info.length >> 8);
        data.write(info.length);
        data.writeBytes(info);
        byte[] inner = data.toByteArray();
        byte[] covered = new byte[2 + inner.length];
        covered[0] = 80;
        covered[1] = 1;
        System.arraycopy(inner, 0, covered, 2, inner.length);
        data.write(AudioLine.xor(covered, 0, covered.length) ^ (corruptHandshake ? 1 : 0));
        reply(80, data.toByteArray());
    }

    public synchronized byte[] ksn() {
        byte[] ksn = new byte[10];
        System.arraycopy(iksn, 0, ksn, 0, 7);
        ksn[8] = (byte) (counter >> 8);
        ksn[9] = (byte) counter;
        return ksn;
    }

    public synchronized boolean isPinEntry() {
        return pinEntry;
    }

    public synchronized boolean isWaitingForCard() {
        return waitingForCard;
    }

    private boolean swipeOnly;
    private boolean pinEntry;
    private byte[] pinRandom;
    private String lastPan = "0000000000000000";
    private static final int PIN_ENTERED = 0, PIN_CANCEL = 2, PIN_TIMEOUT = 3;

    private void pinResult(int result, String tlv) {
        pinEntry = false;
        reply(14, AudioLine.hex(String.format("%02x", result) + tlv));
    }

    /** The cardholder keys a PIN on the pad and presses enter. */
    public synchronized boolean enterPin(String pin) {
        if (!pinEntry)
            return false;
        counter++;
        // ISO format 0, bound to the host's random number when it sent one, else to the last PAN
        boolean random = pinRandom.length == 8;
        byte[] field = AudioJackSwipeReader.pinBlock(pin, random ? "0000000000000" : lastPan);
        for (int i = 0; random && i < 8; i++)
            field[i] ^= pinRandom[i];
        pinResult(PIN_ENTERED, tlv("C2", ksn()) + tlv("C6", AudioLine.tdes(Cipher.ENCRYPT_MODE, dataKey, null, field)));
        return true;
    }

    /** The cardholder presses cancel on the pad. */
    public synchronized boolean cancelPinOnPad() {
        if (!pinEntry)
            return false;
        pinResult(PIN_CANCEL, "");
        return true;
    }

    /** The pad gives up waiting for the PIN. */
    public synchronized boolean timeOutPin() {
        if (!pinEntry)
            return false;
        pinResult(PIN_TIMEOUT, "");
        return true;
    }

    private boolean takeCard() {
        if (!waitingForCard)
            return false;
        waitingForCard = false;
        return true;
    }

    /** Swipes a card; read only while the reader waits for one. */
    public synchronized boolean swipe(AudioJackSwipeReader.Card card, String name) {
        if (!takeCard())
            return false;
        counter++;
        lastPan = card.pan;
        byte[] track1 = ("B" + card.pan + "^" + name + "^" + card.expiry + card.serviceCode).getBytes(StandardCharsets.US_ASCII);
        byte[] track2 = card.track2().getBytes(StandardCharsets.US_ASCII);
        String masked = card.pan.substring(0, 6) + card.pan.substring(6, card.pan.length() - 4).replaceAll(".", "X")
                + card.pan.substring(card.pan.length() - 4);
        String data = tlv("C2", ksn())
                + tlv("C3", AudioLine.tdes(Cipher.ENCRYPT_MODE, dataKey, new byte[8], AudioLine.pad(track1)))
                + tlv("C4", AudioLine.tdes(Cipher.ENCRYPT_MODE, dataKey, new byte[8], AudioLine.pad(track2)))
                + tlv("5A", masked.getBytes(StandardCharsets.US_ASCII))
                + tlv("5F24", card.expiry.getBytes(StandardCharsets.US_ASCII))
                + tlv("5F20", name.getBytes(StandardCharsets.US_ASCII));
        reply(122, AudioLine.hex(String.format("%02x", RESULT_MCR) + data));
        return true;
    }

    /** Inserts a chip card. */
    public synchronized boolean insert(EmvCard card) {
        if (swipeOnly || !takeCard())
            return false;
        chip = card;
        reply(122, new byte[] { RESULT_ICC });
        return true;
    }

    /** A swipe the reader could not read. */
    public synchronized boolean badSwipe() {
        if (!takeCard())
            return false;
        reply(122, new byte[] { RESULT_BAD_SWIPE });
        return true;
    }

    /** The reader stops waiting with no card. */
    public synchronized boolean noCard() {
        if (!takeCard())
            return false;
        reply(122, new byte[] { RESULT_NONE });
        return true;
    }


    // ---- the EMV kernel ----

    private void request(int request, byte[] data) {
        ByteArrayOutputStream frame = new ByteArrayOutputStream();
        frame.write(0xA0);
        frame.write(request);
        frame.write(data.length >> 8);
        frame.write(data.length);
        frame.writeBytes(data);
        send(frame.toByteArray());
    }

    private void outcome(int outcome, byte[] data) {
        ByteArrayOutputStream frame = new ByteArrayOutputStream();
        frame.write(0xA1);
        frame.write(outcome);
        frame.write(data.length >> 8);
        frame.write(data.length);
        frame.writeBytes(data);
        send(frame.toByteArray());
    }

    /** The next answer of the host; its command and data. */
    private byte[] answer() throws InterruptedException {
        byte[] packet = answers.poll(20, TimeUnit.SECONDS);
        if (packet == null)
            throw new InterruptedException("no answer");
        return packet;
    }

    private static byte[] dataOf(byte[] packet) {
        int length = ((packet[2] & 0xff) << 8) | (packet[3] & 0xff);
        return Arrays.copyOfRange(packet, 4, 4 + length);
    }

    private boolean atLeast(String version) {
        return configVersion.compareToIgnoreCase(version) >= 0;
    }

    /** Reads the start as its config version lays it out, then runs the transaction. */
    private void startEmv(int command, byte[] d) {
        started.clear();
        started.put("command", Integer.toHexString(command));
        started.put("forceOnline", Integer.toString(d[1]));
        int i = 2;
        if (command == 0x87) {
            started.put("terminalTime", AudioLine.hex(Arrays.copyOfRange(d, i, i + 6)));
            i += 6;
            if (d[i++] == 1) {
                started.put("terminalInfo", AudioLine.hex(Arrays.copyOfRange(d, i, i + 26)));
                i += 26;
            }
            if (atLeast("070B63"))
                i++;
        }
        if (command == 0x87 && atLeast("070B61") || command == 0x86 && atLeast("070B63")) {
            int rest = d.length - i;
            if (atLeast("070B63") && rest > 0) {
                // the 16-bit values are there when the fields after them leave room for them
                int o = i;
                int withoutValues = 1 + (d[o] & 0xff);
                withoutValues += o + withoutValues < d.length ? 1 + (d[o + withoutValues] & 0xff) : 99;
                if (withoutValues != rest)
                    i = readValues(d, i);
                int ol = d[i++] & 0xff;
                started.put("orderId", AudioLine.hex(Arrays.copyOfRange(d, i, i + ol)));
                i += ol;
                int rl = d[i++] & 0xff;
                started.put("randomNumber", AudioLine.hex(Arrays.copyOfRange(d, i, i + rl)));
            } else if (rest >= 10) {
                readValues(d, i);
            }
        }
        if (chip == null) {
            outcome(1, new byte[] { 1 });
            return;
        }
        outcome(1, new byte[] { 0 });
        answers.clear();
        kernel = new Thread(this::runKernel);
        kernel.start();
    }

    private int readValues(byte[] d, int i) {
        StringBuilder values = new StringBuilder();
        for (int k = 0; k < 5; k++, i += 2)
            values.append(k == 0 ? "" : ",").append(((d[i] & 0xff) << 8) | (d[i + 1] & 0xff));
        started.put("values", values.toString());
        return i;
    }

    private void finish(int result, String tlv) {
        kernel = null;
        outcome(4, AudioLine.hex(String.format("%02x", result) + tlv));
    }

    private static final int APPROVED = 0, TERMINATED = 1, DECLINED = 2, CANCEL = 3;

    private void runKernel() {
        EmvCard card = chip;
        try {
            String terminalTime = started.get("terminalTime");
            if (terminalTime == null) {
                request(7, new byte[0]);
                terminalTime = AudioLine.hex(dataOf(answer())).substring(2);
            }
            String info = started.get("terminalInfo");
            if (info == null) {
                request(2, new byte[0]);
                byte[] a = answer();
                if ((a[0] & 0xff) == 56 || a[0] == 10) {
                    finish(CANCEL, "");
                    return;
                }
                // 54 carries the header byte before the TLV, 18 the TLV alone
                amountAnswer = AudioLine.hex(dataOf(a));
                info = amountAnswer.substring(a[0] == 18 ? 0 : 2);
                if (a[0] == 18)
                    info = info.substring(0, info.toLowerCase().indexOf("9c01") + 6);
            }
            List<String> aids = new ArrayList<String>(card.applications.keySet());
            String aid = aids.get(0);
            if (aids.size() > 1) {
                StringBuilder labels = new StringBuilder();
                for (String label : card.applications.values())
                    labels.append(tlv("50", label.getBytes(StandardCharsets.US_ASCII)));
                request(1, AudioLine.hex(labels.toString()));
                byte[] a = answer();
                int index = a[0] == 10 ? 0 : dataOf(a)[0] & 0xff;
                if (index == 0 || index > aids.size()) {
                    finish(CANCEL, "");
                    return;
                }
                aid = aids.get(index - 1);
            }
            if (card.idNumber != null) {
                request(4, card.idNumber.getBytes(StandardCharsets.US_ASCII));
                if (dataOf(answer())[0] != 0) {
                    finish(DECLINED, "");
                    return;
                }
            }
            if (card.pin != null) {
                request(3, new byte[0]);
                byte[] entry = dataOf(answer());
                if (entry.length == 1 && entry[0] == (byte) 0xFF) {
                    finish(CANCEL, "");
                    return;
                }
                StringBuilder digits = new StringBuilder();
                for (byte b : entry)
                    digits.append(b);
                if (!(entry.length == 1 && entry[0] == (byte) 0xFE) && !digits.toString().equals(card.pin)) {
                    finish(DECLINED, "");
                    return;
                }
            }
            request(5, new byte[0]);
            boolean online = dataOf(answer())[0] == 0;
            atc++;
            String data = tlv("5A", AudioLine.hex(card.pan)) + tlv("5F24", AudioLine.hex(card.expiry + "31")) + info
                    + tlv("9A", AudioLine.hex(terminalTime.substring(0, 6))) + tlv("4F", AudioLine.hex(aid))
                    + tlv("9F36", new byte[] { (byte) (atc >> 8), (byte) atc });
            String arqc = tlv("9F26", cryptogram(card, data, "80")) + tlv("9F27", new byte[] { (byte) 0x80 });
            String responseCode = "";
            if (online) {
                onlineRequest = data + arqc;
                request(6, AudioLine.hex(onlineRequest));
                String answer = AudioLine.hex(dataOf(answer()));
                // SendTlvTask's frame: prefix, 1B FF 00 00, a 2-byte length, the TLV
                String hostTlv = answer.length() >= 14 ? answer.substring(14) : "";
                int at = hostTlv.toUpperCase().indexOf("8A02");
                responseCode = at >= 0 ? hostTlv.substring(at + 4, at + 8) : "";
            }
            if (responseCode.equals("3031")) {
                request(10, card.pan.substring(card.pan.length() - 4).getBytes(StandardCharsets.US_ASCII));
                int referral = dataOf(answer())[0];
                if (referral == 2) {
                    finish(CANCEL, "");
                    return;
                }
                responseCode = referral == 0 ? "3030" : "3035";
            }
            if (!responseCode.equals("3030")) {
                finish(DECLINED, tlv("8A", AudioLine.hex(responseCode.isEmpty() ? "5a33" : responseCode)));
                return;
            }
            request(12, new byte[0]);
            boolean confirmed = dataOf(answer())[1] == 1;
            String done = data + tlv("8A", AudioLine.hex(responseCode));
            if (!confirmed) {
                reversalData = done;
                outcome(3, AudioLine.hex(done));
                finish(CANCEL, "");
                return;
            }
            batchData = done + tlv("9F26", cryptogram(card, done, "40")) + tlv("9F27", new byte[] { 0x40 });
            outcome(2, AudioLine.hex(batchData));
            history.add(new String[] { aid, EmvSwipeTlv.value(info, "9F02") });
            finish(APPROVED, batchData);
        } catch (InterruptedException e) {
            kernel = null;
        }
    }

    /** The card's cryptogram: triple-DES CBC-MAC with its key over the data and the type. */
    private static byte[] cryptogram(EmvCard card, String dataTlv, String type) {
        return EncryptionSettings.cbcMac(card.key, AudioLine.pad(AudioLine.hex(dataTlv + type)));
    }

    // ---- the reader's other services ----

    private boolean hasChip() {
        return chip != null;
    }

    /** The requests outside the card check and the kernel; false for an unknown command. */
    private boolean serve(int command, byte[] d) {
        switch (command) {
            case 64: {
                int pinLength = d[1] & 0xff;
                String pan = AudioLine.hex(Arrays.copyOfRange(d, 2, 12)).substring(0, d[12] & 0xff);
                String pin = AudioLine.hex(Arrays.copyOfRange(d, 13, 19)).substring(0, pinLength);
                counter++;
                byte[] epb = AudioLine.tdes(Cipher.ENCRYPT_MODE, dataKey, null, AudioJackSwipeReader.pinBlock(pin, pan));
                reply(64, AudioLine.hex(tlv("C2", ksn()) + tlv("C6", epb)));
                return true;
            }
            case 18:
                counter++;
                reply(18, AudioLine.hex(tlv("C2", ksn()) + tlv("C7", AudioLine.tdes(Cipher.ENCRYPT_MODE, dataKey, new byte[8], AudioLine.pad(d)))));
                return true;
            case 58: {
                byte[] enc = EncryptionSettings.apply(d, 2, dataKey, () -> {
                    counter++;
                    return AudioLine.tdes(Cipher.ENCRYPT_MODE, dataKey, null, Arrays.copyOf(ksn(), 16));
                });
                if (enc == null)
                    status(3, command);
                else
                    reply(58, AudioLine.hex(tlv("C7", enc)));
                return true;
            }
            case 126:
                reply(126, AudioLine.hex(tlv("C2", ksn())));
                return true;
            case 40:
                reply(40, AudioLine.hex(String.join("", capks.values())));
                return true;
            case 100: {
                String location = EmvSwipeTlv.value(AudioLine.hex(Arrays.copyOfRange(d, 1, d.length)), "DF824A");
                String capk = capks.get(location);
                reply(100, AudioLine.hex(capk == null ? "" : capk));
                return true;
            }
            case 102: {
                String request = AudioLine.hex(Arrays.copyOfRange(d, 1, d.length));
                String found = "";
                for (Map.Entry<String, String> e : capks.entrySet())
                    if (EmvSwipeTlv.value(e.getValue(), "9F22").equals(EmvSwipeTlv.value(request, "9F22"))
                            && EmvSwipeTlv.value(e.getValue(), "DF824B").equals(EmvSwipeTlv.value(request, "DF824B")))
                        found = tlv("DF824A", AudioLine.hex(e.getKey()));
                reply(102, AudioLine.hex(found));
                return true;
            }
            case 118: {
                // prefix, 21 or 1B, FF 00 00, a 2-byte length, the block
                byte[] block = Arrays.copyOfRange(d, 7, d.length);
                if (d[1] == 0x21) {
                    String capk = AudioLine.hex(block);
                    String location = EmvSwipeTlv.value(capk, "DF824A");
                    boolean valid = !location.isEmpty() && !EmvSwipeTlv.value(capk, "DF824E").isEmpty();
                    if (valid)
                        capks.put(location, capk);
                    reply(118, new byte[] { (byte) (valid ? 0 : 1) });
                } else if (!nfcOn || !hasChip()) {
                    reply(118, new byte[] { 1 });
                } else {
                    byte[] answer = chip.exchange(block);
                    byte[] r = new byte[1 + answer.length];
                    System.arraycopy(answer, 0, r, 1, answer.length);
                    reply(118, r);
                }
                return true;
            }
            case 106: {
                StringBuilder list = new StringBuilder();
                List<String> aids = applicationsUsed();
                for (int i = 0; i < aids.size(); i++)
                    list.append(tlv("DF24", new byte[] { (byte) (i + 1) }))
                            .append(tlv("50", chip.applications.get(aids.get(i)).getBytes(StandardCharsets.US_ASCII)));
                reply(106, AudioLine.hex(list.toString()));
                return true;
            }
            case 108: {
                int index = Integer.parseInt(EmvSwipeTlv.value(AudioLine.hex(Arrays.copyOfRange(d, 1, d.length)), "DF24"), 16);
                List<String> aids = applicationsUsed();
                String report = "";
                if (index >= 1 && index <= aids.size()) {
                    String aid = aids.get(index - 1);
                    int count = 0;
                    long total = 0;
                    for (String[] h : history)
                        if (h[0].equals(aid)) {
                            count++;
                            total += Long.parseLong(h[1]);
                        }
                    report = tlv("9F06", AudioLine.hex(aid)) + tlv("DF25", new byte[] { (byte) count })
                            + tlv("DF26", AudioLine.hex(String.format("%012d", total)));
                }
                reply(108, AudioLine.hex(report));
                return true;
            }
            case 36:
                if (d[0] == 0 && hasChip())
                    reply(36, AudioLine.hex("01" + tlv("C2", ksn()) + tlv("C8", AudioLine.hex(chip.atr))));
                else
                    reply(36, new byte[] { (byte) (d[0] == 1 ? 0 : 1) });
                return true;
            case 120: {
                boolean pkcs7 = d[0] == 0 && d[1] == 0;
                byte[] apdu = Arrays.copyOfRange(d, 2, d.length);
                if (pkcs7)
                    apdu = Arrays.copyOf(apdu, apdu.length - apdu[apdu.length - 1]);
                byte[] answer = hasChip() ? chip.exchange(apdu) : AudioLine.hex("6f00");
                reply(120, pkcs7 ? EncryptionSettings.pkcs7(answer, 8) : answer);
                return true;
            }
            case 74:
                reply(74, AudioLine.hex(tlv("C9", hasChip() ? chip.exchange(Arrays.copyOfRange(d, 1, d.length)) : AudioLine.hex("6f00"))));
                return true;
            case 96:
                nfcOn = hasChip();
                reply(96, nfcOn ? AudioLine.hex("01" + tlv("C8", AudioLine.hex(chip.atr))) : new byte[] { 0 });
                return true;
            case 38:
                nfcOn = false;
                reply(38, new byte[0]);
                return true;
            case 20:
            case 22:
            case 24:
            case 26:
            case 30:
                if (!hasChip()) {
                    status(NOT_AVAILABLE, command);
                    return true;
                }
                String answer;
                if (command == 20) {
                    answer = AudioLine.hex(chip.balance.getBytes(StandardCharsets.US_ASCII));
                } else if (command == 22 || command == 24) {
                    StringBuilder log = new StringBuilder();
                    if (command == 22)
                        for (String[] h : history)
                            log.append(tlv("C0", AudioLine.hex(h[0] + h[1])));
                    else
                        for (String load : chip.loads)
                            log.append(tlv("C0", load.getBytes(StandardCharsets.US_ASCII)));
                    answer = log.toString();
                } else if (command == 26) {
                    answer = tlv("5A", AudioLine.hex(chip.pan)) + tlv("5F24", AudioLine.hex(chip.expiry + "31"))
                            + tlv("9F36", new byte[] { (byte) (atc >> 8), (byte) atc });
                } else {
                    answer = AudioLine.hex(chip.pan.getBytes(StandardCharsets.US_ASCII));
                }
                reply(command, AudioLine.hex(answer));
                return true;
            case 50: {
                String tlvHex = AudioLine.hex(Arrays.copyOfRange(d, 1, d.length));
                Map<String, String> items = EmvSwipeTlv.parse(tlvHex);
                if (items == null) {
                    reply(50, new byte[] { 3 });
                } else {
                    terminalSettings.putAll(items);
                    reply(50, new byte[] { 0 });
                }
                return true;
            }
            case 52: {
                String value = terminalSettings.get(AudioLine.hex(Arrays.copyOfRange(d, 1, d.length)).toUpperCase());
                reply(52, value == null ? new byte[] { 1 } : AudioLine.hex("00" + value));
                return true;
            }
            case 128:
                rawReceived.add(AudioLine.hex(d).toUpperCase());
                status(ACCEPTED, command);
                return true;
            default:
                return false;
        }
    }

    private List<String> applicationsUsed() {
        List<String> aids = new ArrayList<String>();
        for (String[] h : history)
            if (!aids.contains(h[0]))
                aids.add(h[0]);
        return aids;
    }
}
