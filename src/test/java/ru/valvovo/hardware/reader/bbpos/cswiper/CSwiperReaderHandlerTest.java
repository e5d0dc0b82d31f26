/*
 * Runs CSwiperReaderHandler against an audio-jack swipe reader object keyed with MASTER_KEY and
 * checks what reaches the RecordingListener. The handler is started before the reader is plugged
 * in, and once connected it arms swipe mode, which is reported as waiting. Swipe and PIN results
 * are checked by decrypting them with triple DES under the same master key. The decrypted values
 * are compared with the card's track 2 and PIN block.
 */
package ru.valvovo.hardware.reader.bbpos.cswiper;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import android.app.Application;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.nio.charset.StandardCharsets;

import javax.crypto.Cipher;

import standin.AudioJackSwipeReader;
import standin.AudioLine;
import standin.RecordingListener;

@RunWith(RobolectricTestRunner.class)
public class CSwiperReaderHandlerTest {
    static final byte[] MASTER_KEY = AudioLine.hex("0123456789abcdeffedcba9876543210");
    static final AudioJackSwipeReader.Card CARD = new AudioJackSwipeReader.Card("4111111111111111", "2812", "201");

    private final Application context = RuntimeEnvironment.getApplication();
    private AudioJackSwipeReader reader;
    private RecordingListener listener;
    private CSwiperReaderHandler handler;

    @Before
    public void setUp() {
        reader = new AudioJackSwipeReader(context, MASTER_KEY);
        listener = new RecordingListener();
        handler = new CSwiperReaderHandler(context, listener);
    }

    @After
    public void tearDown() {
        handler.stop();
    }

    /**
     * Waits for swipe mode, swipes the shared card and returns the raw swipe string.
     */
    private String swipe() throws InterruptedException {
        listener.await("waiting:");
        reader.swipe(CARD);
        return listener.await("swiped:");
    }

    @Test
    public void plugInReportsConnectionAndBatteryAndSwipeGivesKsnAndEncryptedTracks() throws Exception {
        handler.start();
        reader.plugIn();
        assertEquals("true", listener.await("connected:"));
        assertEquals("90", listener.await("battery:"));
        String data = swipe();
        String ksn = AudioLine.hex(reader.ksn());
        // The swipe string starts with the KSN as 20 hex characters (10 bytes), followed by 80 hex
        // characters (40 bytes) of encrypted track 2. These decrypt under the master key with an
        // 8-byte zero IV to track 2 padded with NUL bytes.
        assertEquals(ksn, data.substring(0, 20));
        byte[] enc = AudioLine.hex(data.substring(20, 20 + 80));
        byte[] clear = AudioLine.tdes(Cipher.DECRYPT_MODE, MASTER_KEY, new byte[8], enc);
        assertEquals(CARD.track2(), new String(clear, StandardCharsets.US_ASCII).replace("\0", ""));

        // Unplugging reports connected:false.
        reader.unplug();
        assertEquals("false", listener.await("connected:"));
    }

    @Test
    public void pinRequestWhileStoppedIsDroppedAndPauseKeepsTheListener() throws Exception {
        // A PIN request made before start is dropped. Pause and resume keep the same listener, so
        // the later swipe still reaches it.
        handler.requestPin();
        handler.start();
        reader.plugIn();
        listener.await("waiting:");
        handler.pause();
        handler.resume();
        swipe();
    }

    @Test
    public void badSwipeRearmsSwipeMode() throws Exception {
        handler.start();
        reader.plugIn();
        listener.await("waiting:");
        // A bad swipe leads back to waiting, and the next swipe then succeeds.
        reader.badSwipe();
        listener.await("waiting:");
        reader.swipe(CARD);
        listener.await("swiped:");
    }

    @Test
    public void pinEntryReportsKeysAndTheEncryptedPinBlock() throws Exception {
        handler.start();
        reader.plugIn();
        swipe();
        handler.requestPin();
        // The pause gives the handler time to enter PIN entry before keys are pressed.
        Thread.sleep(300);
        reader.pressDigits("1234");
        // Each digit is reported as KEY_NUM, and Enter as KEY_OK, before the PIN result.
        for (int i = 0; i < 4; i++)
            assertEquals("KEY_NUM", listener.await("key:"));
        reader.pressEnter();
        assertEquals("KEY_OK", listener.await("key:"));
        String pin = listener.await("pin:");
        // The PIN result is the KSN as 20 hex characters followed by the encrypted PIN block. With
        // no IV given, that block decrypts under the master key to the block built from PIN 1234
        // and the card number.
        assertEquals(AudioLine.hex(reader.ksn()), pin.substring(0, 20));
        byte[] block = AudioLine.tdes(Cipher.DECRYPT_MODE, MASTER_KEY, null, AudioLine.hex(pin.substring(20)));
        assertArrayEquals(AudioJackSwipeReader.pinBlock("1234", CARD.pan), block);
    }

    @Test
    public void pinPadTimeoutIsReported() throws Exception {
        handler.start();
        reader.plugIn();
        swipe();
        handler.requestPin();
        Thread.sleep(300);
        reader.timeOutPin();
        // A PIN pad timeout is reported through pinTimeout.
        listener.await("pinTimeout:");
    }

    @Test
    public void autoConfigIsBracketedByInitEvents() throws Exception {
        handler.start();
        reader.plugIn();
        swipe();
        handler.startAutoConfig();
        // Auto-config is bracketed by startInit and stopInit, the latter carrying true.
        listener.await("startInit:");
        assertEquals("true", listener.await("stopInit:"));
    }
}
