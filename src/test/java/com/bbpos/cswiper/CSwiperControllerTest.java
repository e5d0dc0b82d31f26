/*
 * Drives CSwiperController against an AudioJackSwipeReader plugged in with a fixed master key, and
 * waits on SwiperEvents for each result. The tests cover swipes with working keys or a random
 * number, key check values, amounts under another locale, KSN, firmware and battery reads,
 * stopping and deleting the instance, PIN key location and PIN entry keys. events.await takes an
 * event prefix such as "decoded:" and returns the text after it.
 */
package com.bbpos.cswiper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.app.Application;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.nio.charset.StandardCharsets;
import java.util.Locale;

import javax.crypto.Cipher;

import standin.AudioJackSwipeReader;
import standin.AudioLine;

@RunWith(RobolectricTestRunner.class)
public class CSwiperControllerTest {
    /**
     * The reader is built with this key, so tracks the controller reports can be decrypted with it
     * or with working keys encrypted under it.
     */
    static final byte[] MASTER_KEY = AudioLine.hex("0123456789abcdeffedcba9876543210");
    static final AudioJackSwipeReader.Card CARD = new AudioJackSwipeReader.Card("5500000000000004", "2905", "101");

    private final Application context = RuntimeEnvironment.getApplication();
    private AudioJackSwipeReader reader;
    private SwiperEvents events;
    private CSwiperController controller;

    @Before
    public void setUp() {
        reader = new AudioJackSwipeReader(context, MASTER_KEY);
        events = new SwiperEvents();
        controller = CSwiperController.createInstance(context, events);
        reader.plugIn();
    }

    /**
     * Deleting the instance after each test lets the next createInstance start fresh. After a
     * delete, getInstance throws IllegalStateException.
     */
    @After
    public void tearDown() {
        controller.deleteCSwiper();
    }

    private String clearTracks(String encTracks, byte[] key, byte[] iv) {
        // Decrypts only the first 80 hex characters (40 bytes) with triple DES under the given key
        // and IV, then strips NUL padding.
        byte[] enc = AudioLine.hex(encTracks.substring(0, 80));
        return new String(AudioLine.tdes(Cipher.DECRYPT_MODE, key, iv, enc), StandardCharsets.US_ASCII).replace("\0", "");
    }

    @Test
    public void swipeWithWorkingKeysEncryptsTracksWithTheKeySent() throws Exception {
        byte[] workingKey = AudioLine.hex("1111111111111111222222222222222" + "2");
        String enc = AudioLine.hex(AudioLine.tdes(Cipher.ENCRYPT_MODE, MASTER_KEY, null, workingKey));
        // The check value is the working key's encryption of eight zero bytes. The working key
        // travels encrypted under the master key.
        String kcv = AudioLine.hex(AudioLine.tdes(Cipher.ENCRYPT_MODE, workingKey, null, new byte[8]));
        controller.startCSwiper(1, new String[] { enc }, new String[] { kcv });
        events.await("waitingForSwipe:");
        assertEquals(CSwiperController.CSwiperControllerState.STATE_RECORDING, controller.getCSwiperState());
        reader.swipe(CARD);
        // Format 34 keeps the first six and last four PAN digits and masks the rest with X.
        assertEquals("34", events.await("decoded:"));
        assertEquals("550000XXXXXX0004", events.decoded.get("maskedPAN"));
        assertEquals("2905", events.decoded.get("expiryDate"));
        // With a working key the tracks use a zero IV and decrypt to the card's track 2.
        assertEquals(CARD.track2(), clearTracks(events.decoded.get("encTracks"), workingKey, new byte[8]));
    }

    @Test
    public void workingKeyWithAWrongCheckValueIsRefused() throws Exception {
        String enc = AudioLine.hex(AudioLine.tdes(Cipher.ENCRYPT_MODE, MASTER_KEY, null, new byte[16]));
        // A check value that does not match the sent key makes start fail with
        // ERROR_FAIL_TO_START_CARD_SWIPE and leaves the state IDLE.
        controller.startCSwiper(1, new String[] { enc }, new String[] { "0000000000000000" });
        assertEquals(Integer.toString(CSwiperController.ERROR_FAIL_TO_START_CARD_SWIPE), events.await("error:"));
        assertEquals(CSwiperController.CSwiperControllerState.STATE_IDLE, controller.getCSwiperState());
    }

    @Test
    public void swipeWithRandomNumberReturnsItAndChainsTheTracksOnIt() throws Exception {
        controller.startCSwiperWithRandomNumber("0102030405060708");
        events.await("waitingForSwipe:");
        reader.swipe(CARD);
        assertEquals("39", events.await("decoded:"));
        assertEquals("0102030405060708", events.decoded.get("randomNumber"));
        // The random number comes back unchanged and serves as the IV for the tracks under the
        // master key, in format 39.
        assertEquals(CARD.track2(), clearTracks(events.decoded.get("encTracks"), MASTER_KEY, AudioLine.hex("0102030405060708")));
    }

    @Test
    public void swipeWithAmountSendsTheAmountWhateverTheLocale() throws Exception {
        Locale saved = Locale.getDefault();
        // This locale writes a comma as the decimal separator, yet the reader must still be shown
        // a point and two decimals.
        Locale.setDefault(new Locale("ru", "RU"));
        try {
            controller.startCSwiper("1234.5", 0, 16, null, null);
            events.await("waitingForSwipe:");
            assertEquals("1234.50", reader.shownAmount);
        } finally {
            Locale.setDefault(saved);
        }
    }

    @Test
    public void ksnFirmwareBatteryAndPresenceComeFromTheReader() throws Exception {
        String ksn = AudioLine.hex(reader.ksn());
        controller.getCSwiperKsn();
        assertEquals(ksn, events.await("ksn:"));
        assertEquals(ksn, controller.getCSwiperKsnInBlockMode());
        assertEquals("3.1.0", controller.getFirmwareVersion());
        reader.batteryMillivolts = 2450;
        // 2450 millivolts are reported as "2.45" volts. After unplugging, presence is false and
        // the voltage is an empty string.
        assertEquals("2.45", controller.getBatteryVoltage());
        assertTrue(controller.isDeviceHere());
        reader.unplug();
        assertFalse(controller.isDevicePresent());
        assertFalse(controller.isDeviceHere());
        assertEquals("", controller.getBatteryVoltage());
    }

    @Test
    public void stopEndsTheSwipeAndDeleteEndsTheInstance() throws Exception {
        controller.startCSwiper();
        events.await("waitingForSwipe:");
        try {
            // While a swipe is pending, any other request throws IllegalStateException.
            controller.getCSwiperKsn();
            fail("busy controller took a request");
        } catch (IllegalStateException expected) {
        }
        controller.stopCSwiper();
        events.await("interrupted:");
        assertEquals(CSwiperController.CSwiperControllerState.STATE_IDLE, controller.getCSwiperState());
        // After a stop, a swipe must not yield a decoded 34 event.
        assertFalse(reader.swipe(CARD) && events.events.contains("decoded:34"));
        CSwiperController replaced = controller;
        controller = CSwiperController.createInstance(context, events);
        // Deleting an instance that has already been replaced leaves the newer instance in place
        // as the one getInstance returns.
        replaced.deleteCSwiper();
        assertSame(controller, CSwiperController.getInstance());
        controller.deleteCSwiper();
        try {
            CSwiperController.getInstance();
            fail("deleted instance still given out");
        } catch (IllegalStateException expected) {
        }
    }

    @Test
    public void pinKeyLocationReachesTheAwakeReader() throws Exception {
        // The block-mode KSN read runs first, so the location is sent to a reader that is already
        // awake.
        controller.getCSwiperKsnInBlockMode();
        controller.sendPINKeyLocation(CSwiperController.PINKeyLocation.LOCATION_5);
        // Polls for up to 100 times 50 ms, five seconds in all, until the reader records a
        // location; a negative value means none yet.
        for (int i = 0; i < 100 && reader.pinKeyLocation < 0; i++)
            Thread.sleep(50);
        assertEquals(0x05, reader.pinKeyLocation);
    }

    @Test
    public void pinEntryEndsOnCancelOrEnterWithoutPin() throws Exception {
        controller.startPinEntry();
        events.await("waitingForPin:");
        reader.pressCancel();
        assertEquals("KEY_CANCEL", events.await("pinKey:"));
        // Cancel ends PIN entry and returns the state to IDLE, so the second startPinEntry is
        // accepted; Enter without digits reports KEY_ENTER_WITHOUT_PIN.
        assertEquals(CSwiperController.CSwiperControllerState.STATE_IDLE, controller.getCSwiperState());
        controller.startPinEntry(CSwiperController.PINMode.PIN_CODE);
        events.await("waitingForPin:");
        reader.pressEnter();
        assertEquals("KEY_ENTER_WITHOUT_PIN", events.await("pinKey:"));
    }
}
