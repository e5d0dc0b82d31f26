/*
 * Mimics the reader by reacting to what the phone writes to the audio track. Input with too little
 * wake-up tone is dropped unless something got through in the last five seconds. Packets whose
 * length or XOR checksum fails are dropped silently. Tones of about 2 or 3 kHz answer with the
 * KSN, and 5 or 9 kHz arm a swipe. Commands are dispatched by their first byte, and unknown codes
 * get status 1. Cardholder methods act only in the matching mode. The KSN ends in a three-byte
 * counter that swipes, PIN entries and session keys raise.
 */
package standin;

import android.content.Context;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.AudioTrack;


import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import javax.crypto.Cipher;

/**
 * Stand-in for the audio-jack swipe reader with a PIN pad (a device: not rebuilt). On its
 * AudioJack it takes the plain tones and Manchester packets, and answers in the F2F line code, in the frame
 * layouts the SDK parses. Its answers are computed from the card and PIN a test gives it, its own
 * keys, a KSN that counts up per transaction and a battery voltage setting.
 */
public final class AudioJackSwipeReader extends AudioJack {

    /** A magnetic stripe card. */
    public static final class Card {
        public final String pan;
        /** YYMM */
        public final String expiry;
        public final String serviceCode;

        public Card(String pan, String expiry, String serviceCode) {
            this.pan = pan;
            this.expiry = expiry;
            this.serviceCode = serviceCode;
        }

        public String track2() {
            return pan + "=" + expiry + serviceCode + "0000000000";
        }
    }

    private enum Mode { IDLE, SWIPE, PIN }

    private static final int ACK = 0xf1;
    private static final int KEY_PIN = 0;
    private static final int KEY_CANCEL = 2;
    private static final int KEY_ENTER = 4;
    private static final int KEY_ENTER_WITHOUT_PIN = 5;

    private final byte[] iksn = AudioLine.hex("ffff9876543210");
    private final byte[][] masterKeys = new byte[2][];
    private int activeKey;
    private int counter;
    private Mode mode = Mode.IDLE;
    private byte[] swipeKey;
    private byte[] random;
    private int swipeFormat;
    private StringBuilder pin = new StringBuilder();
    private String lastPan = "0000000000000000";
    /** wake-up tone the reader needs before it listens, in milliseconds */
    public double wakeMillisNeeded = 40;
    /** after a command the reader stays awake this long and listens without a wake-up tone */
    private static final long AWAKE_MILLIS = 5000;
    private volatile long awakeUntil;
    /** battery voltage in millivolts */
    public int batteryMillivolts = 2700;
    /** the amount shown by the last swipe start, as the reader displays it */
    public volatile String shownAmount;
    /** the PIN key location code last sent */
    public volatile int pinKeyLocation = -1;
    /** the chip the reader's APDU commands go to */
    public final ChipCard card = new ChipCard();
    /** commands heard, by their code */
    public final Map<Integer, Integer> heard = new HashMap<Integer, Integer>();

    public AudioJackSwipeReader(Context context, byte[] masterKey) {
        super(context);
        masterKeys[0] = masterKey;
        masterKeys[1] = masterKey;
    }

    private void ack(int command, int status) {
        send(new byte[] { (byte) ACK, 2, (byte) command, (byte) status });
    }

    // ---- what the phone says ----

    @Override
    public void onAudioDataWritten(AudioTrack audioTrack, byte[] audioData, AudioFormat format) {
        AudioLine.Heard h = AudioLine.listen(audioData);
        if (h.wakeMillis < wakeMillisNeeded && System.currentTimeMillis() > awakeUntil)
            return;
        awakeUntil = System.currentTimeMillis() + AWAKE_MILLIS;
        if (h.packet != null) {
            byte[] command = command(h.packet);
            if (command != null)
                onCommand(command);
        } else if (h.toneHz > 0) {
            onTone(h.toneHz);
        }
    }

    /** The command within a packet, checked by its checksum; null if it does not check. */
    private static byte[] command(byte[] packet) {
        if (packet.length < 3)
            return null;
        int length = (packet[1] & 0xff) + 2;
        if ((packet[1] & 0xff) == 0xff && packet.length > 6)
            length = (((packet[4] & 0xff) << 8) | (packet[5] & 0xff)) + 6;
        if (packet.length <= length || AudioLine.xor(packet, 0, length) != packet[length])
            return null;
        byte[] command = new byte[length];
        System.arraycopy(packet, 0, command, 0, length);
        return command;
    }

    private synchronized void onTone(double hz) {
        int khz = (int) Math.round(hz / 1000);
        heard.merge(0x1000 + khz, 1, Integer::sum);
        if (khz == 2 || khz == 3) {
            sendKsn();
        } else if (khz == 5 || khz == 9) {
            startSwipe(0x34, deviceKey());
            ack(0x90, 0);
        }
    }

    private synchronized void onCommand(byte[] c) {
        int code = c[0] & 0xff;
        heard.merge(code, 1, Integer::sum);
        switch (code) {
            case 0x00:
                send(new byte[] { 0x00, 5, 3, 1, 0, 0x34, 1 });
                break;
            case 0x02:
                sendKsn();
                break;
            case 0x09:
                send(new byte[] { 0x09, 2, (byte) (batteryMillivolts >> 8), (byte) batteryMillivolts });
                break;
            case 0x07:
                startWithWorkingKeys(c, 16, c[4] & 0xff, 5);
                break;
            case 0x1c:
                random = new byte[8];
                System.arraycopy(c, 4, random, 0, Math.min(8, c.length - 4));
                startSwipe(0x39, deviceKey());
                ack(code, 0);
                break;
            case 0x1e:
                shownAmount = amount(c, 4);
                startWithWorkingKeys(c, c[8] & 0xff, c[9] & 0xff, 10);
                break;
            case 0x10:
                mode = Mode.PIN;
                pin.setLength(0);
                ack(code, 0);
                break;
            case 0x20:
                pinKeyLocation = c[4];
                ack(code, 0);
                break;
            case 0x1f:
                ack(code, setMasterKeys(c) ? 0 : 1);
                break;
            case 0x23:
                activeKey = c[4] & 1;
                ack(code, 0);
                break;
            case 0x1a:
                encrypt(c);
                break;
            case 0x1b:
            case 0x21:
                int offset = code == 0x1b ? 6 : 14;
                byte[] apdu = new byte[c.length - offset];
                System.arraycopy(c, offset, apdu, 0, apdu.length);
                byte[] response = card.exchange(apdu);
                byte[] frame = new byte[2 + response.length];
                frame[0] = (byte) code;
                frame[1] = (byte) response.length;
                System.arraycopy(response, 0, frame, 2, response.length);
                send(frame);
                break;
            case 0x22:
                exchangeData(c);
                break;
            default:
                ack(code, 1);
        }
    }

    // ---- keys and encryption ----

    private boolean setMasterKeys(byte[] c) {
        int kl = c[6] & 0xff;
        if (c[4] == 0) {
            masterKeys[activeKey] = java.util.Arrays.copyOfRange(c, 7, 7 + kl);
            return true;
        }
        int n = c[5] & 0xff;
        byte[][] keys = new byte[n][];
        for (int i = 0; i < n; i++) {
            int o = 7 + i * (kl + 3);
            keys[i] = AudioLine.tdes(Cipher.DECRYPT_MODE, deviceKey(), null, java.util.Arrays.copyOfRange(c, o, o + kl));
            byte[] kcv = AudioLine.tdes(Cipher.ENCRYPT_MODE, keys[i], null, new byte[8]);
            if (!java.util.Arrays.equals(java.util.Arrays.copyOf(kcv, 3), java.util.Arrays.copyOfRange(c, o + kl, o + kl + 3)))
                return false;
        }
        for (int i = 0; i < n && i < masterKeys.length; i++)
            masterKeys[i] = keys[i];
        return true;
    }

    /** A fresh session key for each request, from the master key and the KSN. */
    private byte[] sessionKey() {
        counter++;
        byte[] ksn16 = new byte[16];
        System.arraycopy(ksn(), 0, ksn16, 0, 10);
        return AudioLine.tdes(Cipher.ENCRYPT_MODE, deviceKey(), null, ksn16);
    }

    private void encrypt(byte[] c) {
        ByteArrayOutputStream f = new ByteArrayOutputStream();
        f.write(0x1a);
        if (c[4] == 0) {
            byte[] data = java.util.Arrays.copyOfRange(c, 5, c.length);
            byte[] key = sessionKey();
            byte[] enc = AudioLine.tdes(Cipher.ENCRYPT_MODE, key, null, AudioLine.pad(data));
            f.write(32 + enc.length);
            f.writeBytes(java.util.Arrays.copyOf(ksn(), 16));
            f.writeBytes(AudioLine.tdes(Cipher.ENCRYPT_MODE, deviceKey(), null, key));
            f.writeBytes(enc);
        } else if (c[4] == 1) {
            int rl = c[5] & 0xff;
            byte[] random = java.util.Arrays.copyOfRange(c, 6, 6 + rl);
            byte[] data = java.util.Arrays.copyOfRange(c, 6 + rl, c.length);
            if (rl != 8 || data.length > 16) {
                ack(0x1a, 1);
                return;
            }
            f.write(0x18);
            f.writeBytes(random);
            f.writeBytes(AudioLine.tdes(Cipher.ENCRYPT_MODE, deviceKey(), random, java.util.Arrays.copyOf(data, 16)));
        } else {
            byte[] enc = EncryptionSettings.apply(c, 5, deviceKey(), this::sessionKey);
            if (enc == null) {
                ack(0x1a, 1);
                return;
            }
            f.write(0xff);
            f.write(2 + enc.length);
            f.write(0x80);
            f.write(enc.length);
            f.writeBytes(enc);
        }
        send(f.toByteArray());
    }

    /** Set 1 is answered with the data's MAC; set 2 with its encryption (tag 6) and MAC (tag 7). */
    private void exchangeData(byte[] c) {
        int set = ((c[6] & 0xff) << 8) | (c[7] & 0xff);
        byte[] data = java.util.Arrays.copyOfRange(c, 8, c.length);
        byte[] mac = EncryptionSettings.cbcMac(deviceKey(), AudioLine.pad(data));
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        if (set == 2) {
            byte[] enc = AudioLine.tdes(Cipher.ENCRYPT_MODE, deviceKey(), new byte[8], AudioLine.pad(data));
            body.write(6);
            body.write(enc.length);
            body.writeBytes(enc);
            body.write(7);
            body.write(8);
            body.writeBytes(mac);
            body.write(0xff);
        } else {
            body.writeBytes(mac);
        }
        byte[] payload = body.toByteArray();
        int frameLength = payload.length + 3;
        ByteArrayOutputStream f = new ByteArrayOutputStream();
        f.write(0x22);
        f.write(0xff);
        f.write(frameLength >> 8);
        f.write(frameLength);
        f.write(set >> 8);
        f.write(set);
        f.writeBytes(payload);
        f.write(AudioLine.xor(payload, 0, payload.length));
        send(f.toByteArray());
    }

    private byte[] deviceKey() {
        return masterKeys[activeKey];
    }

    private void startWithWorkingKeys(byte[] c, int keyLength, int numOfKeys, int offset) {
        byte[] key = deviceKey();
        if (numOfKeys > 0) {
            byte[] enc = new byte[keyLength];
            byte[] kcv = new byte[8];
            System.arraycopy(c, offset + 1, enc, 0, keyLength);
            System.arraycopy(c, offset + 1 + keyLength, kcv, 0, 8);
            key = AudioLine.tdes(Cipher.DECRYPT_MODE, deviceKey(), null, enc);
            byte[] check = AudioLine.tdes(Cipher.ENCRYPT_MODE, key, null, new byte[8]);
            if (!java.util.Arrays.equals(check, kcv)) {
                ack(c[0], 1);
                return;
            }
        }
        startSwipe(0x34, key);
        ack(c[0], 0);
    }

    /** The amount as BCD digits with 0xF for leading zeros, shown with two decimals. */
    private static String amount(byte[] c, int offset) {
        StringBuilder digits = new StringBuilder();
        for (int i = 0; i < 4; i++) {
            int hi = (c[offset + i] >> 4) & 0x0f;
            int lo = c[offset + i] & 0x0f;
            if (hi != 0x0f)
                digits.append(hi);
            if (lo != 0x0f)
                digits.append(lo);
        }
        while (digits.length() < 3)
            digits.insert(0, '0');
        return digits.substring(0, digits.length() - 2) + "." + digits.substring(digits.length() - 2);
    }

    private void startSwipe(int format, byte[] key) {
        mode = Mode.SWIPE;
        swipeFormat = format;
        swipeKey = key;
    }

    // ---- KSN ----

    public synchronized byte[] ksn() {
        byte[] ksn = new byte[10];
        System.arraycopy(iksn, 0, ksn, 0, 7);
        ksn[7] = (byte) (counter >> 16);
        ksn[8] = (byte) (counter >> 8);
        ksn[9] = (byte) counter;
        return ksn;
    }

    private void sendKsn() {
        ByteArrayOutputStream f = new ByteArrayOutputStream();
        f.write(0x02);
        f.write(10);
        f.writeBytes(ksn());
        send(f.toByteArray());
    }

    // ---- the cardholder ----

    /** Swipes a card; read only while the reader waits for one. */
    public synchronized boolean swipe(Card card) {
        if (mode != Mode.SWIPE)
            return false;
        mode = Mode.IDLE;
        counter++;
        lastPan = card.pan;
        byte[] tracks = card.track2().getBytes(StandardCharsets.US_ASCII);
        byte[] enc = AudioLine.tdes(Cipher.ENCRYPT_MODE, swipeKey, swipeFormat == 0x39 ? random : new byte[8], AudioLine.pad(tracks));
        byte[] frame;
        int o;
        if (swipeFormat == 0x39) {
            frame = new byte[187];
            o = 1 + maskedPan(frame, 1, card.pan);
            o += expiry(frame, o, card.expiry);
            System.arraycopy(random, 0, frame, o, 8);
            o += 8;
            System.arraycopy(ksn(), 0, frame, o, 10);
            o += 16;
        } else {
            frame = new byte[173];
            o = 1 + maskedPan(frame, 1, card.pan);
            o += expiry(frame, o, card.expiry);
            System.arraycopy(ksn(), 0, frame, o, 10);
            o += 10;
        }
        frame[0] = (byte) swipeFormat;
        frame[o++] = (byte) tracks.length;
        frame[o++] = 0;
        System.arraycopy(enc, 0, frame, o, enc.length);
        send(frame);
        return true;
    }

    /** A swipe the reader could not read. */
    public synchronized boolean badSwipe() {
        if (mode != Mode.SWIPE)
            return false;
        mode = Mode.IDLE;
        byte[] frame = new byte[173];
        frame[0] = 0x34;
        send(frame);
        return true;
    }

    private static int maskedPan(byte[] frame, int o, String pan) {
        frame[o] = (byte) pan.length();
        byte[] first = AudioLine.hex(pan.substring(0, 6));
        byte[] last = AudioLine.hex(pan.substring(pan.length() - 4));
        System.arraycopy(first, 0, frame, o + 1, 3);
        System.arraycopy(last, 0, frame, o + 4, 2);
        return 6;
    }

    private static int expiry(byte[] frame, int o, String yymm) {
        frame[o] = AudioLine.hex(yymm.substring(2))[0];
        frame[o + 1] = AudioLine.hex(yymm.substring(0, 2))[0];
        return 2;
    }

    /** Presses digit keys on the PIN pad. */
    public synchronized void pressDigits(String digits) {
        for (char d : digits.toCharArray()) {
            if (mode != Mode.PIN)
                return;
            pin.append(d);
            send(new byte[] { (byte) 0x98, 2, KEY_PIN, (byte) pin.length() });
        }
    }

    public synchronized void pressCancel() {
        if (mode != Mode.PIN)
            return;
        mode = Mode.IDLE;
        send(new byte[] { (byte) 0x98, 2, KEY_CANCEL, 0 });
    }

    /** Enter: with no digits the cardholder goes on without a PIN, else the PIN block follows. */
    public synchronized void pressEnter() {
        if (mode != Mode.PIN)
            return;
        mode = Mode.IDLE;
        if (pin.length() == 0) {
            send(new byte[] { (byte) 0x98, 2, KEY_ENTER_WITHOUT_PIN, 0 });
            return;
        }
        send(new byte[] { (byte) 0x98, 2, KEY_ENTER, (byte) pin.length() });
        counter++;
        byte[] epb = AudioLine.tdes(Cipher.ENCRYPT_MODE, deviceKey(), null, pinBlock(pin.toString(), lastPan));
        ByteArrayOutputStream f = new ByteArrayOutputStream();
        f.write(0x99);
        f.write(0x12);
        f.writeBytes(ksn());
        f.writeBytes(epb);
        send(f.toByteArray());
    }

    /** The PIN pad gives up waiting. */
    public synchronized void timeOutPin() {
        if (mode != Mode.PIN)
            return;
        mode = Mode.IDLE;
        ack(0x10, 2);
    }

    /** ISO 9564 format 0: the PIN field XOR the 12 rightmost PAN digits before the check digit. */
    public static byte[] pinBlock(String pin, String pan) {
        StringBuilder field = new StringBuilder(String.format("0%X", pin.length())).append(pin);
        while (field.length() < 16)
            field.append('F');
        String digits = pan.substring(pan.length() - 13, pan.length() - 1);
        byte[] a = AudioLine.hex(field.toString());
        byte[] b = AudioLine.hex("0000" + digits);
        for (int i = 0; i < 8; i++)
            a[i] ^= b[i];
        return a;
    }
}
