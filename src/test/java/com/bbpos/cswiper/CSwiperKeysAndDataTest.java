/*
 * Drives CSwiperController against an AudioJackSwipeReader that holds MASTER_KEY and is plugged in
 * on a Robolectric application context. Results arrive asynchronously through one SwiperEvents
 * object. That object is registered at createInstance and passed again to each call that takes a
 * callback, and each test blocks on SwiperEvents.await for the prefix it expects. Encrypted output
 * is checked by decrypting it here with AudioLine.tdes under the key the reader should have used,
 * so a test passes only if the controller picked that key, IV and padding. Bad arguments are
 * expected to throw IllegalArgumentException synchronously rather than come back as callbacks.
 */
package com.bbpos.cswiper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.app.Application;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.HashMap;

import javax.crypto.Cipher;

import standin.AudioJackSwipeReader;
import standin.AudioLine;
import standin.ChipCard;
import standin.EncryptionSettings;

@RunWith(RobolectricTestRunner.class)
public class CSwiperKeysAndDataTest {
    /**
     * 16-byte key handed to the reader at construction; tests use it to unwrap keys and data the
     * reader encrypts.
     */
    static final byte[] MASTER_KEY = AudioLine.hex("0123456789abcdeffedcba9876543210");
    /**
     * Key loaded as a new master key, either encrypted under MASTER_KEY or sent in clear.
     */
    static final byte[] NEW_KEY = AudioLine.hex("00112233445566778899aabbccddeeff");

    private final Application context = RuntimeEnvironment.getApplication();
    private AudioJackSwipeReader reader;
    private SwiperEvents events;
    private CSwiperController controller;

    /**
     * A fresh reader, recorder and controller for each test keep queued events and key changes
     * from carrying over between tests.
     */
    @Before
    public void setUp() {
        reader = new AudioJackSwipeReader(context, MASTER_KEY);
        events = new SwiperEvents();
        controller = CSwiperController.createInstance(context, events);
        reader.plugIn();
    }

    /**
     * Ends this test's controller before the next setUp creates another through createInstance.
     */
    @After
    public void tearDown() {
        controller.deleteCSwiper();
    }

    /**
     * Hex of TDES encryption under key with a null IV; with an 8-byte zero block as clear text it
     * gives the check value used below.
     */
    private static String enc(byte[] key, byte[] clear) {
        return AudioLine.hex(AudioLine.tdes(Cipher.ENCRYPT_MODE, key, null, clear));
    }

    /**
     * Inverse of enc, taking hex cipher text and an IV that may be null.
     */
    private static byte[] dec(byte[] key, byte[] iv, String hex) {
        return AudioLine.tdes(Cipher.DECRYPT_MODE, key, iv, AudioLine.hex(hex));
    }

    @Test
    public void autoConfigFindsTheSettingsTheReaderAnswersTo() throws Exception {
        // With wakeMillisNeeded at 250, the config that auto configuration finds must decode
        // through DeviceSettings to MULTIPLIER_2X.
        reader.wakeMillisNeeded = 250;
        controller.startAutoConfig(events);
        String config = events.await("autoConfig:");
        assertEquals(DeviceSettings.VolumeMultiplier.MULTIPLIER_2X, new DeviceSettings(config).getVolumeMultiplier());
        // The found config is accepted back, and after a reset the same config minus its first
        // four characters must be refused.
        controller.setCSwiperConfig(config);
        controller.resetCSwiperConfigToDefault();
        try {
            controller.setCSwiperConfig(config.substring(4));
            fail("broken config taken");
        } catch (IllegalArgumentException expected) {
        }
    }

    @Test
    public void autoConfigReportsAnErrorWhenNoSettingWakesTheReader() throws Exception {
        // No setting meets 10000 ms, so the run ends in onAutoConfigError; SwiperEvents stores the
        // code as text, hence Integer.toString.
        reader.wakeMillisNeeded = 10000;
        controller.startAutoConfig(events);
        assertEquals(Integer.toString(CSwiperController.ERROR), events.await("autoConfigError:"));
    }

    @Test
    public void masterKeysAreTakenOnlyWithTheirCheckValue() throws Exception {
        // kcv is the full 16-hex-digit encryption of a zero block under NEW_KEY; the first call
        // passes the wrong check value "000000" and must report false.
        String kcv = enc(NEW_KEY, new byte[8]);
        controller.setMasterKey(1, 16, new String[] { enc(MASTER_KEY, NEW_KEY) }, new String[] { "000000" }, events);
        assertEquals("false", events.await("masterKey:"));
        controller.setMasterKey(1, 16, new String[] { enc(MASTER_KEY, NEW_KEY) }, new String[] { kcv }, events);
        assertEquals("true", events.await("masterKey:"));
        // Once NEW_KEY is in place, encryptData wraps a session key under it; unwrapping
        // encWorkingKey and then encData gives the 4 data bytes plus 4 zero bytes.
        controller.encryptData("31323334", events);
        events.await("encrypted:");
        byte[] sessionKey = dec(NEW_KEY, null, events.decoded.get("encWorkingKey"));
        assertEquals("3132333400000000", AudioLine.hex(dec(sessionKey, null, events.decoded.get("encData"))));
    }

    @Test
    public void clearMasterKeyAndKeySlot() throws Exception {
        // NEW_KEY goes in clear before setKey(1); setKey takes no callback, so the sleep gives it
        // time to reach the reader before encrypting.
        controller.setMasterKey(AudioLine.hex(NEW_KEY), 16, events);
        assertEquals("true", events.await("masterKey:"));
        controller.setKey(1);
        Thread.sleep(500);
        controller.encryptData("0102030405060708", "aabb", events);
        events.await("encrypted:");
        assertEquals("0102030405060708", events.decoded.get("randomNumber"));
        // The random number serves as the IV, and the data is under MASTER_KEY rather than the
        // NEW_KEY just loaded; only the 2 data bytes (4 hex digits) are compared, not what follows
        // them.
        byte[] clear = dec(MASTER_KEY, AudioLine.hex("0102030405060708"), events.decoded.get("encData"));
        assertEquals("aabb", AudioLine.hex(clear).substring(0, 4));
    }

    @Test
    public void encryptWithSettingsUsesTheServerKeyAndMethod() throws Exception {
        // The working key travels encrypted under MASTER_KEY with a 3-byte (6 hex digit) check
        // value.
        byte[] workingKey = AudioLine.hex("0f0e0d0c0b0a09080706050403020100");
        HashMap<String, Object> settings = new HashMap<String, Object>();
        settings.put("encryptionMethod", CSwiperController.EncryptionMethod.TDES_CBC);
        settings.put("encryptionKeySource", CSwiperController.EncryptionKeySource.BY_SERVER_16_BYTES_WORKING_KEY);
        settings.put("encryptionPaddingMethod", CSwiperController.EncryptionPaddingMethod.PKCS7);
        settings.put("encWorkingKey", enc(MASTER_KEY, workingKey));
        settings.put("kcvOfWorkingKey", enc(workingKey, new byte[8]).substring(0, 6));
        settings.put("data", "414243");
        controller.encryptDataWithSettings(settings, events);
        String encData = events.await("encrypted:");
        // TDES_CBC with a zero IV and PKCS7: 3 data bytes get 5 padding bytes of 05, giving
        // 4142430505050505.
        assertEquals("4142430505050505", AudioLine.hex(dec(workingKey, new byte[8], encData)));

        // MAC_ANSI_X9_19 without macLength must throw; with macLength 4 the result is 4 bytes, or
        // 8 hex digits.
        settings.put("encryptionMethod", CSwiperController.EncryptionMethod.MAC_ANSI_X9_19);
        try {
            controller.encryptDataWithSettings(settings, events);
            fail("MAC without length taken");
        } catch (IllegalArgumentException expected) {
        }
        settings.put("macLength", 4);
        controller.encryptDataWithSettings(settings, events);
        assertEquals(8, events.await("encrypted:").length());
    }

    @Test
    public void apduAndBatchAreAnsweredByTheChip() throws Exception {
        // The card answers SELECT of a registered AID with its FCI plus 9000; spaces in the APDU
        // hex are accepted, and an unregistered AID gets 6a82.
        reader.card.applications.put("A0000000031010", "VISA");
        String fci = ChipCard.fci("a0000000031010", "VISA");
        controller.exchangeAPDU("00A4040007A0000000031010");
        assertEquals(fci + "9000", events.await("apdu:"));
        controller.exchangeAPDU("00 A4 04 00 07 A0 00 00 00 04 10 10");
        assertEquals("6a82", events.await("apdu:"));
        HashMap<Integer, String[]> batch = new HashMap<Integer, String[]>();
        // Batch replies arrive as a map printed by HashMap.toString, so each shows as
        // "index=response"; the second command gets 6d00.
        batch.put(1, new String[] { "01", "20261212120000", "00A4040007A0000000031010" });
        batch.put(2, new String[] { "01", "20261212120000", "00B2010C00" });
        controller.batchExchangeAPDU(batch);
        String responses = events.await("batch:");
        assertTrue(responses, responses.contains("1=" + fci + "9000"));
        assertTrue(responses, responses.contains("2=6d00"));
        try {
            // An odd number of hex digits is rejected synchronously.
            controller.exchangeAPDU("00A");
            fail("odd hex taken");
        } catch (IllegalArgumentException expected) {
        }
    }

    @Test
    public void dataExchangeAnswersComputedFromTheData() throws Exception {
        controller.exchangeData("0102030405");
        // The String overload's reply must equal the CBC-MAC under MASTER_KEY of the padded data,
        // computed here with EncryptionSettings.cbcMac.
        String mac = AudioLine.hex(EncryptionSettings.cbcMac(MASTER_KEY, AudioLine.pad(AudioLine.hex("0102030405"))));
        assertEquals(mac, events.await("data:"));
        controller.exchangeData(new byte[] { 9, 8, 7 });
        // For the byte[] overload, only the reply's start, its end and an inner 0708 are checked.
        String tlv = events.await("data:");
        assertTrue(tlv, tlv.startsWith("0608") && tlv.endsWith("ff") && tlv.contains("0708"));
    }

    @Test
    public void wrongKeyCountsAreRefused() {
        try {
            // Declaring 2 keys while passing arrays of one must throw, and four master keys in one
            // call are refused even with matching array sizes.
            controller.startCSwiper(2, new String[] { "00" }, new String[] { "00" });
            fail("key count mismatch taken");
        } catch (IllegalArgumentException expected) {
        }
        try {
            controller.setMasterKey(4, 16, new String[4], new String[4], events);
            fail("four master keys taken");
        } catch (IllegalArgumentException expected) {
        }
    }
}
