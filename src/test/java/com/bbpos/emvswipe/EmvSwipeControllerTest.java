/*
 * Tests EmvSwipeController's device handling and card reading against an AudioJackEmvReader
 * holding DATA_KEY. The tests cover handshake and device info, check-card outcomes for swipe,
 * chip, no card and bad swipe, cancel and reset, error reports, unplug and replug, static TLV
 * helpers and the singleton lifecycle. Each test drives the controller and then waits through
 * EmvEvents, whose await drops the callbacks it skips, so awaits must follow the order in which
 * the controller reports. setUp enables device-change detection before plugging the reader in and
 * starting audio. tearDown deletes the controller.
 */
package com.bbpos.emvswipe;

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

import java.nio.charset.StandardCharsets;
import java.util.Hashtable;

import javax.crypto.Cipher;

import standin.AudioJackEmvReader;
import standin.AudioJackSwipeReader;
import standin.AudioLine;

@RunWith(RobolectricTestRunner.class)
public class EmvSwipeControllerTest {
    static final byte[] DATA_KEY = AudioLine.hex("00112233445566778899aabbccddeeff");
    /**
     * Card used in the swipe test; its track2() is compared with the decrypted track.
     */
    static final AudioJackSwipeReader.Card CARD = new AudioJackSwipeReader.Card("4761739001010119", "2712", "201");

    private final Application context = RuntimeEnvironment.getApplication();
    private AudioJackEmvReader reader;
    private EmvEvents events;
    private EmvSwipeController controller;

    @Before
    public void setUp() throws Exception {
        reader = new AudioJackEmvReader(context, DATA_KEY);
        events = new EmvEvents();
        controller = EmvSwipeController.getInstance(context, events.listener);
        // Detection is enabled before plugIn; the unplug test awaits onDeviceUnplugged and
        // onDevicePlugged.
        controller.setDetectDeviceChange(true);
        reader.plugIn();
        controller.startAudio();
    }

    @After
    public void tearDown() {
        controller.deleteEmvSwipeController();
    }

    @Test
    public void handshakeAndDeviceInfoComeFromTheReader() throws Exception {
        assertEquals(EmvSwipeController.ConnectionMode.AUDIO, controller.getConnectionMode());
        assertTrue(controller.isDevicePresent());
        controller.isDeviceHere();
        assertEquals(true, events.await("onDeviceHere")[0]);
        reader.batteryPercent = 42;
        controller.getDeviceInfo();
        @SuppressWarnings("unchecked")
        Hashtable<String, String> info = (Hashtable<String, String>) events.await("onReturnDeviceInfo")[0];
        // The reader's batteryPercent is reported with a percent sign.
        assertEquals("42%", info.get("batteryPercentage"));
        assertEquals("1.2.3", info.get("firmwareVersion"));
        assertEquals("true", info.get("isSupportedNfc"));
    }

    @Test
    public void handshakeWithABadChecksumFails() throws Exception {
        // A corrupted handshake gives CRC_ERROR and then onDeviceHere false; awaiting them in the
        // other order would discard the error.
        reader.corruptHandshake = true;
        controller.isDeviceHere();
        assertEquals(EmvSwipeController.Error.CRC_ERROR, events.await("onError")[0]);
        assertEquals(false, events.await("onDeviceHere")[0]);
    }

    @Test
    public void resetEndsTheReadersWait() throws Exception {
        controller.checkCard();
        events.await("onWaitingForCard");
        controller.resetEmvSwipeController();
        // Reset has no callback, so the loop polls for up to 50 × 100 ms = 5 s for the reader to
        // stop waiting.
        for (int i = 0; i < 50 && reader.isWaitingForCard(); i++)
            Thread.sleep(100);
        assertFalse(reader.isWaitingForCard());
    }

    @Test
    public void swipedCardGivesKsnAndEncryptedTracks() throws Exception {
        controller.checkCard();
        // Plain checkCard waits in SWIPE_OR_INSERT mode.
        assertEquals(EmvSwipeController.CheckCardMode.SWIPE_OR_INSERT, events.await("onWaitingForCard")[0]);
        reader.swipe(CARD, "DOE/JOHN");
        Object[] result = events.await("onReturnCheckCardResult");
        assertEquals(EmvSwipeController.CheckCardResult.MCR, result[0]);
        @SuppressWarnings("unchecked")
        Hashtable<String, String> data = (Hashtable<String, String>) result[1];
        assertEquals(AudioLine.hex(reader.ksn()).toUpperCase(), data.get("ksn"));
        // The masked PAN keeps the first 6 and last 4 digits and puts X over the middle 6.
        assertEquals("476173XXXXXX0119", data.get("maskedPAN"));
        assertEquals("DOE/JOHN", data.get("cardholderName"));
        // encTrack2 decrypts under DATA_KEY with a zero IV; NUL padding is removed before the
        // comparison with the card's track 2.
        byte[] track2 = AudioLine.tdes(Cipher.DECRYPT_MODE, DATA_KEY, new byte[8], AudioLine.hex(data.get("encTrack2")));
        assertEquals(CARD.track2(), new String(track2, StandardCharsets.US_ASCII).replace("\0", ""));
    }

    @Test
    public void chipNoCardAndBadSwipeAreReported() throws Exception {
        // The options form takes the mode and a random number.
        Hashtable<String, Object> options = new Hashtable<String, Object>();
        options.put("checkCardMode", EmvSwipeController.CheckCardMode.SWIPE_OR_INSERT);
        options.put("randomNumber", "0102030405060708");
        controller.checkCard(options);
        events.await("onWaitingForCard");
        reader.insert(new AudioJackEmvReader.EmvCard("4761739001010119", "2712", DATA_KEY));
        assertEquals(EmvSwipeController.CheckCardResult.ICC, events.await("onReturnCheckCardResult")[0]);
        // Each outcome needs a new checkCard and onWaitingForCard before the reader acts.
        controller.checkCard();
        events.await("onWaitingForCard");
        reader.noCard();
        assertEquals(EmvSwipeController.CheckCardResult.NONE, events.await("onReturnCheckCardResult")[0]);
        controller.checkCard();
        events.await("onWaitingForCard");
        reader.badSwipe();
        assertEquals(EmvSwipeController.CheckCardResult.BAD_SWIPE, events.await("onReturnCheckCardResult")[0]);
    }

    @Test
    public void cancelCheckCardEndsTheWait() throws Exception {
        controller.checkCard();
        events.await("onWaitingForCard");
        controller.cancelCheckCard();
        assertEquals(true, events.await("onReturnCancelCheckCardResult")[0]);
        // The reader must already have stopped waiting when the cancel result is seen, with no
        // polling.
        assertFalse(reader.isWaitingForCard());
    }

    @Test
    public void busyReaderAndBrokenFramesAreErrors() throws Exception {
        // A busy reader makes checkCard fail with DEVICE_BUSY; after that, garble(3) alone leads
        // to COMM_ERROR.
        reader.busy = true;
        controller.checkCard();
        assertEquals(EmvSwipeController.Error.DEVICE_BUSY, events.await("onError")[0]);
        reader.busy = false;
        reader.garble(3);
        assertEquals(EmvSwipeController.Error.COMM_ERROR, events.await("onError")[0]);
    }

    @Test
    public void unplugIsReportedAndLeavesNoDevice() throws Exception {
        reader.unplug();
        events.await("onDeviceUnplugged");
        // After unplug the controller reports no device, and isDeviceHere answers false.
        assertFalse(controller.isDevicePresent());
        controller.isDeviceHere();
        assertEquals(false, events.await("onDeviceHere")[0]);
        reader.plugIn();
        events.await("onDevicePlugged");
    }

    @Test
    public void staticHelpers() {
        // 5A08 holds 8 bytes (16 hex digits) of PAN, and 5711 holds 17 bytes (34 hex digits) of
        // track 2 equivalent data.
        Hashtable<String, String> tlv = EmvSwipeController.decodeTlv("5A08476173900101011957114761739001010119D27122011234567890");
        assertEquals("4761739001010119", tlv.get("5A"));
        assertEquals("4761739001010119D27122011234567890", tlv.get("57"));
        // 5A0847 declares 8 bytes but carries one, and yields an empty table rather than a partial
        // entry.
        assertTrue(EmvSwipeController.decodeTlv("5A0847").isEmpty());
        assertEquals("2.0.0", EmvSwipeController.getApiVersion());
        // The flag is static, so it is set back to off.
        EmvSwipeController.setDebugLogEnabled(true);
        assertTrue(EmvSwipeController.isDebugLogEnabled());
        EmvSwipeController.setDebugLogEnabled(false);
        assertFalse(EmvSwipeController.isDebugLogEnabled());
    }

    @Test
    public void deletedControllerNeedsAContextAgain() {
        // While a controller exists, getInstance returns it despite the null context. Once it is
        // deleted, a null context is refused, and a new controller is made so tearDown has one to
        // delete.
        assertEquals(controller, EmvSwipeController.getInstance(null, events.listener));
        controller.deleteEmvSwipeController();
        try {
            EmvSwipeController.getInstance(null, events.listener);
            org.junit.Assert.fail("deleted controller handed out");
        } catch (IllegalArgumentException expected) {
        }
        controller = EmvSwipeController.getInstance(context, events.listener);
    }
}
