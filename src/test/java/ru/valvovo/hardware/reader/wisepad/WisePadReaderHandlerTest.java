/*
 * Robolectric tests that run WisePadReaderHandler against a BluetoothEmvReader object at a fixed
 * address, with a RecordingListener catching its callbacks. setUp powers the reader on and builds
 * a fresh handler for each test, and tearDown stops the handler before powering the reader off.
 * Each test plays the cardholder or the device through the reader's methods and fields, then
 * checks the listener's event strings in the order they must arrive, because await throws away
 * every event before the one it waits for.
 */
package ru.valvovo.hardware.reader.wisepad;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Locale;

import javax.crypto.Cipher;

import standin.AudioJackSwipeReader;
import standin.AudioLine;
import standin.BluetoothEmvReader;
import standin.EmvReader;
import standin.RecordingListener;

@RunWith(RobolectricTestRunner.class)
public class WisePadReaderHandlerTest {
    static final String ADDRESS = "00:11:22:33:44:55";
    /**
     * The reader gets this key, and the PIN test decrypts the PIN block with it, so both uses
     * depend on the same value.
     */
    static final byte[] DATA_KEY = AudioLine.hex("00112233445566778899aabbccddeeff");

    private final Application context = RuntimeEnvironment.getApplication();
    private BluetoothEmvReader reader;
    private RecordingListener listener;
    private WisePadReaderHandler handler;

    @Before
    public void setUp() throws Exception {
        reader = new BluetoothEmvReader(context, ADDRESS, DATA_KEY);
        reader.powerOn();
        listener = new RecordingListener();
        handler = new WisePadReaderHandler(context, ADDRESS, listener);
    }

    @After
    public void tearDown() {
        handler.stop();
        reader.powerOff();
    }

    /**
     * Waiting for stopInit after connected:true drains every event up to the end of
     * initialisation, such as the first battery report, so the caller's later awaits only see
     * events it triggers itself.
     */
    private void connect() throws Exception {
        handler.start();
        assertEquals("true", listener.await("connected:"));
        listener.await("stopInit:");
    }

    @Test
    public void startConnectsAndReportsTheBattery() throws Exception {
        // A level of 6 is expected to be reported as it is and then to raise LOW_BATTERY.
        reader.batteryPercent = 6;
        handler.start();
        assertEquals("true", listener.await("connected:"));
        assertEquals("6", listener.await("battery:"));
        assertEquals("LOW_BATTERY", listener.await("event:"));
        assertTrue(handler.isConnected());
    }

    @Test
    public void swipedCardReachesTheListener() throws Exception {
        connect();
        handler.setAcceptEMV(false);
        handler.requestInsertCard();
        listener.await("waiting:");
        // With EMV turned off, the reader is expected to refuse the chip card (insert gives
        // false), so only the swipe that follows reaches onCardSwiped.
        assertFalse(reader.insert(new EmvReader.EmvCard("4761739001010119", "2712", DATA_KEY)));
        reader.swipe(new AudioJackSwipeReader.Card("5500000000000004", "2905", "101"), "DOE/JANE");
        String data = listener.await("swiped:");
        // The swiped data must begin with the reader's KSN in upper-case hex; the data is the
        // failure message, so a mismatch shows it.
        assertTrue(data, data.startsWith(AudioLine.hex(reader.ksn()).toUpperCase()));
    }

    @Test
    public void chipCardRunsTheEmvFlowWithTheTransactionAmount() throws Exception {
        Locale saved = Locale.getDefault();
        // The Russian locale writes decimals with a comma, so the assertions below only pass if
        // the amount encoding does not depend on the default locale; the finally block restores
        // the default for the other tests.
        Locale.setDefault(new Locale("ru", "RU"));
        try {
            connect();
            EmvReader.EmvCard card = new EmvReader.EmvCard("4761739001010119", "2712", AudioLine.hex("0f0e0d0c0b0a09080706050403020100"));
            card.applications.put("A0000000031010", "VISA CREDIT");
            card.applications.put("A0000000032010", "VISA ELECTRON");
            // Choice 0 picks the first name offered, which is why the online TLV must carry tag 4F
            // with the 7-byte AID A0000000031010.
            listener.applicationChoice = 0;
            // Handed back from onProcessOnline as the online response, a TLV with tag 8A and two
            // bytes of value.
            listener.onlineAnswer = "8A023030";
            // Sent upper-cased under tag DF02, so "rub" is expected to end the amount answer as
            // DF0203 followed by the hex of "RUB".
            handler.setCurrencyName("rub");
            // With 2 decimals, 99.99 becomes 9999 minor units, carried in tag 9F02 as six BCD
            // bytes: 9F0206000000009999.
            handler.startEMVTransaction(99.99, "643", 2);
            handler.requestInsertCard();
            listener.await("waiting:");
            reader.insert(card);
            listener.await("inserted:");
            assertEquals("[VISA CREDIT, VISA ELECTRON]", listener.await("select:"));
            String tlv = listener.await("online:");
            assertTrue(tlv, tlv.contains("9F0206000000009999"));
            assertTrue(tlv, tlv.contains("4F07A0000000031010"));
            assertTrue(reader.amountAnswer, reader.amountAnswer.toUpperCase().endsWith("DF0203" + AudioLine.hex("RUB".getBytes()).toUpperCase()));
            String finished = listener.await("finished:");
            // The TLV handed to onEMVFinished must be the reader's batch data.
            assertEquals("APPROVED:" + reader.batchData.toUpperCase(), finished);
        } finally {
            Locale.setDefault(saved);
        }
    }

    @Test
    public void currencyNameTheReaderCannotShowGoesWithoutSymbol() throws Exception {
        connect();
        EmvReader.EmvCard card = new EmvReader.EmvCard("4761739001010119", "2712", AudioLine.hex("0f0e0d0c0b0a09080706050403020100"));
        card.applications.put("A0000000031010", "VISA CREDIT");
        // A name in non-Latin letters is expected to be dropped, so tag DF02 goes with length 00
        // and no value.
        handler.setCurrencyName("\u0440\u0443\u0431.");
        handler.startEMVTransaction(5, "643", 2);
        handler.requestInsertCard();
        listener.await("waiting:");
        reader.insert(card);
        listener.await("online:");
        assertTrue(reader.amountAnswer, reader.amountAnswer.toUpperCase().endsWith("DF0200"));
    }

    @Test
    public void pinEnteredOnThePadComesBackAsKsnAndPinBlock() throws Exception {
        connect();
        handler.requestPin();
        // Polls for up to 100 × 20 ms = 2 s until the reader enters PIN mode, because requestPin
        // reaches the reader on another thread.
        for (int i = 0; i < 100 && !reader.isPinEntry(); i++)
            Thread.sleep(20);
        reader.enterPin("4321");
        String pin = listener.await("pin:");
        // The first 20 hex characters are the 10-byte KSN; the rest is the encrypted PIN block.
        assertEquals(AudioLine.hex(reader.ksn()).toUpperCase(), pin.substring(0, 20));
        byte[] clear = AudioLine.tdes(Cipher.DECRYPT_MODE, DATA_KEY, null, AudioLine.hex(pin.substring(20)));
        // The PAN of 13 zeros leaves a PAN field of all zeros, and the reader is expected to XOR
        // in this fixed 8-byte value.
        byte[] expected = AudioJackSwipeReader.pinBlock("4321", "0000000000000");
        byte[] random = AudioLine.hex("464702FD881AEB0A");
        for (int i = 0; i < 8; i++)
            expected[i] ^= random[i];
        assertArrayEquals(expected, clear);

        handler.requestPin();
        for (int i = 0; i < 100 && !reader.isPinEntry(); i++)
            Thread.sleep(20);
        reader.cancelPinOnPad();
        assertEquals("KEY_CANCEL", listener.await("key:"));

        handler.requestPin();
        for (int i = 0; i < 100 && !reader.isPinEntry(); i++)
            Thread.sleep(20);
        // A cancel from the phone must end PIN entry on the reader without being reported as a pad
        // key. The key:KEY_CANCEL from the pad cancel above was already removed by await, so
        // events.contains only sees later events.
        handler.cancelRequestPin();
        for (int i = 0; i < 100 && reader.isPinEntry(); i++)
            Thread.sleep(20);
        assertFalse(reader.isPinEntry());
        Thread.sleep(200);
        assertFalse(listener.events.contains("key:KEY_CANCEL"));
    }

    @Test
    public void busyReaderIsAskedAgain() throws Exception {
        connect();
        // The reader stays busy for 300 ms; the handler must ask again until the card request gets
        // through, within await's 10 s.
        reader.busy = true;
        handler.requestInsertCard();
        Thread.sleep(300);
        reader.busy = false;
        listener.await("waiting:");
    }

    @Test
    public void silentReaderTimesOutAndIsReconnected() throws Exception {
        connect();
        // A silent reader should make the handler time out and report a disconnect, then reconnect
        // once the reader answers again.
        reader.silent = true;
        handler.requestInsertCard();
        assertEquals("false", listener.await("connected:"));
        reader.silent = false;
        assertEquals("true", listener.await("connected:"));
    }

    @Test
    public void pauseCancelsTheCardCheckAndResumeAsksForDeviceInfo() throws Exception {
        connect();
        handler.requestInsertCard();
        listener.await("waiting:");
        handler.pause();
        for (int i = 0; i < 100 && reader.isWaitingForCard(); i++)
            Thread.sleep(20);
        assertFalse(reader.isWaitingForCard());
        // Set between pause and resume, so the 55 can only come from a fresh device-info query
        // made by resume.
        reader.batteryPercent = 55;
        handler.resume();
        assertEquals("55", listener.await("battery:"));
    }
}
