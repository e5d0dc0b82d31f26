package standin;

import android.content.Context;
import android.media.AudioFormat;
import android.media.AudioTrack;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;

import javax.crypto.Cipher;

/**
 * Stand-in for the audio-jack EMV and swipe reader (a device: not rebuilt). On its AudioJack it
 * hears the SDK's DeviceCommand frames (Manchester packets at 3000 baud) and answers with status
 * frames (F1 code value checksum) and command frames (command, sub-command, 2-byte length, data,
 * checksum) in the F2F line code, as DeviceConnection documents them. Its answers come from the
 * card a test presents, its own data key, a KSN that counts up per card and its battery setting.
 */
public final class AudioJackEmvReader extends AudioJack {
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

    public AudioJackEmvReader(Context context, byte[] dataKey) {
        super(context);
        this.dataKey = dataKey;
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

    @Override
    public synchronized void onAudioDataWritten(AudioTrack audioTrack, byte[] audioData, AudioFormat format) {
        byte[] packet = AudioLine.listen(audioData, 3000.0).packet;
        if (packet == null || packet.length < 5)
            return;
        int length = ((packet[2] & 0xff) << 8) | (packet[3] & 0xff);
        if (packet.length < 5 + length || AudioLine.xor(packet, 0, 4 + length) != packet[4 + length])
            return;
        int command = packet[0] & 0xff;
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
                        + tlv("C1", new byte[] { (byte) (nfcSupported ? 1 : 0) })));
                break;
            case 122:
                waitingForCard = true;
                status(WAITING_FOR_CARD, SWIPE_OR_INSERT);
                break;
            case 42:
                status(waitingForCard ? CANCELLED : ACCEPTED, command);
                waitingForCard = false;
                break;
            case 8:
                waitingForCard = false;
                status(ACCEPTED, command);
                break;
            default:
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

    public synchronized boolean isWaitingForCard() {
        return waitingForCard;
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
    public synchronized boolean insert() {
        if (!takeCard())
            return false;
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

    /** Frames broken on the line: each checksum is off by one bit. */
    public synchronized void garble(int frames) {
        for (int i = 0; i < frames; i++)
            speak(AudioLine.speak(new byte[] { (byte) 0xF1, ACCEPTED, 0, 1 }));
    }
}
