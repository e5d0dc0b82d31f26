/*
 * Exercises EmvSwipeController's PIN and data encryption, CAPK, report, APDU, terminal-setting,
 * auto-config and raw-command services against an AudioJackEmvReader holding DATA_KEY. Each test
 * issues controller calls, awaits the named callback through EmvEvents, and checks the returned
 * values against how the reader and card were set up. Encrypted output is decrypted here with
 * DATA_KEY or a working key. Debug logging is on during each test, so tests can also assert that
 * PANs and clear data stay out of the "EmvSwipe" log. Calls that need a chip first go through
 * insertChip.
 */
package com.bbpos.emvswipe;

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
import org.robolectric.shadows.ShadowLog;

import java.util.Hashtable;
import java.util.List;

import javax.crypto.Cipher;

import standin.AudioJackEmvReader;
import standin.AudioJackSwipeReader;
import standin.AudioLine;
import standin.ChipCard;
import standin.EmvReader;

@RunWith(RobolectricTestRunner.class)
public class EmvServicesTest {
    /**
     * Key given to the reader; PIN blocks and data it encrypts are decrypted with it here.
     */
    static final byte[] DATA_KEY = AudioLine.hex("00112233445566778899aabbccddeeff");
    /**
     * SELECT by name of the AID registered on the card in setUp: 12 bytes, or 24 hex digits.
     */
    static final String SELECT = "00A4040007A0000000031010";

    private final Application context = RuntimeEnvironment.getApplication();
    private AudioJackEmvReader reader;
    private EmvEvents events;
    private EmvSwipeController controller;
    private EmvReader.EmvCard card;

    @Before
    public void setUp() throws Exception {
        reader = new AudioJackEmvReader(context, DATA_KEY);
        events = new EmvEvents();
        controller = EmvSwipeController.getInstance(context, events.listener);
        reader.plugIn();
        controller.startAudio();
        // The card holds a PAN, an expiry and a 16-byte key; its one application is registered so
        // SELECT finds it.
        card = new EmvReader.EmvCard("4761739001010119", "2712", AudioLine.hex("0f0e0d0c0b0a09080706050403020100"));
        card.applications.put("A0000000031010", "VISA CREDIT");
        // The debug flag is static, so it is turned on here and off in tearDown, keeping it from
        // reaching other test classes.
        EmvSwipeController.setDebugLogEnabled(true);
    }

    @After
    public void tearDown() {
        controller.deleteEmvSwipeController();
        EmvSwipeController.setDebugLogEnabled(false);
    }

    /**
     * Substring search over only those entries, captured by Robolectric's ShadowLog, that carry
     * the EmvSwipe tag.
     */
    private static boolean logged(String text) {
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("EmvSwipe"))
            if (item.msg.contains(text))
                return true;
        return false;
    }

    /**
     * The card goes in only after onWaitingForCard, and the check-card result is awaited so later
     * calls find the chip inserted.
     */
    private void insertChip() throws Exception {
        controller.checkCard();
        events.await("onWaitingForCard");
        reader.insert(card);
        events.await("onReturnCheckCardResult");
    }

    /**
     * Callbacks deliver their maps as Object; the cast is unchecked.
     */
    @SuppressWarnings("unchecked")
    private static Hashtable<String, String> table(Object o) {
        return (Hashtable<String, String>) o;
    }

    private static byte[] dec(byte[] key, byte[] iv, String hex) {
        return AudioLine.tdes(Cipher.DECRYPT_MODE, key, iv, AudioLine.hex(hex));
    }

    @Test
    public void pinBlocksAreEncryptedWithTheReadersKey() throws Exception {
        controller.encryptPin("1234", "4761739001010119");
        Hashtable<String, String> result = table(events.await("onReturnEncryptPinResult")[0]);
        // The EPB decrypts under DATA_KEY with a null IV to the reader's pin block for the same
        // PIN and PAN, and the KSN is the reader's in upper-case hex.
        assertArrayEquals(AudioJackSwipeReader.pinBlock("1234", "4761739001010119"), dec(DATA_KEY, null, result.get("epb")));
        assertEquals(AudioLine.hex(reader.ksn()).toUpperCase(), result.get("ksn"));
        // The Hashtable overload takes the PIN and PAN under the keys "pin" and "pan".
        Hashtable<String, Object> data = new Hashtable<String, Object>();
        data.put("pin", "98765");
        data.put("pan", "5500000000000004");
        controller.encryptPin(data);
        result = table(events.await("onReturnEncryptPinResult")[0]);
        assertArrayEquals(AudioJackSwipeReader.pinBlock("98765", "5500000000000004"), dec(DATA_KEY, null, result.get("epb")));
        // With debug logging on, neither PAN may show up in the log.
        assertFalse(logged("4761739001010119"));
        assertFalse(logged("5500000000000004"));
        // A two-digit PIN ends in onError with INPUT_INVALID instead of a result.
        controller.encryptPin("12", "4761739001010119");
        assertEquals(EmvSwipeController.Error.INPUT_INVALID, events.await("onError")[0]);
    }

    @Test
    public void dataAndKsnComeFromTheReader() throws Exception {
        controller.encryptData("31323334");
        // The result map is the second callback argument; encData decrypts under DATA_KEY with a
        // zero IV to the 4 bytes plus 4 zero bytes.
        Hashtable<String, String> result = table(events.await("onReturnEncryptDataResult")[1]);
        assertEquals("3132333400000000", AudioLine.hex(dec(DATA_KEY, new byte[8], result.get("encData"))));

        byte[] workingKey = AudioLine.hex("0f0e0d0c0b0a09080706050403020100");
        Hashtable<String, Object> settings = new Hashtable<String, Object>();
        settings.put("encryptionMethod", EmvSwipeController.EncryptionMethod.TDES_ECB);
        settings.put("encryptionKeySource", EmvSwipeController.EncryptionKeySource.BY_SERVER_16_BYTES_WORKING_KEY);
        settings.put("encryptionPaddingMethod", EmvSwipeController.EncryptionPaddingMethod.ZERO_PADDING);
        // The working key is sent encrypted under DATA_KEY, together with the first 6 hex digits
        // of its check value, which is the encryption of a zero block.
        settings.put("encWorkingKey", AudioLine.hex(AudioLine.tdes(Cipher.ENCRYPT_MODE, DATA_KEY, null, workingKey)));
        settings.put("kcvOfWorkingKey", AudioLine.hex(AudioLine.tdes(Cipher.ENCRYPT_MODE, workingKey, null, new byte[8])).substring(0, 6));
        settings.put("data", "41424344");
        controller.encryptDataWithSettings(settings);
        result = table(events.await("onReturnEncryptDataResult")[1]);
        // TDES_ECB with zero padding: 4 data bytes fill half a block, so 4 zero bytes follow,
        // decrypted here with a null IV.
        assertEquals("4142434400000000", AudioLine.hex(dec(workingKey, null, result.get("encData"))));
        assertFalse(logged("31323334"));
        assertFalse(logged("41424344"));

        controller.getKsn();
        // The KSN comes back in a table under C2.
        assertEquals(AudioLine.hex(reader.ksn()).toUpperCase(), table(events.await("onReturnKsn")[0]).get("C2"));
        // Non-hex data is refused with INPUT_INVALID.
        controller.encryptData("xyz");
        assertEquals(EmvSwipeController.Error.INPUT_INVALID, events.await("onError")[0]);
    }

    @Test
    public void capksAreKeptByTheReader() throws Exception {
        // The CAPK stored at location 01 must then be found by listing, by location, and by rid
        // plus index.
        CAPK capk = new CAPK();
        capk.location = "01";
        capk.rid = "A000000003";
        capk.index = "92";
        capk.exponent = "03";
        capk.size = "B0";
        capk.modulus = "ABCDEF0123456789";
        capk.checksum = "0102";
        controller.updateCAPK(capk);
        assertEquals(true, events.await("onReturnUpdateCAPKResult")[0]);
        controller.getCAPKList();
        List<?> list = (List<?>) events.await("onReturnCAPKList")[0];
        assertEquals(1, list.size());
        assertEquals("A000000003", ((CAPK) list.get(0)).rid);
        controller.getCAPKDetail("01");
        assertEquals("ABCDEF0123456789", ((CAPK) events.await("onReturnCAPKDetail")[0]).modulus);
        Hashtable<String, String> find = new Hashtable<String, String>();
        find.put("rid", "A000000003");
        find.put("index", "92");
        controller.findCAPKLocation(find);
        assertEquals("01", events.await("onReturnCAPKLocation")[0]);
        // An empty modulus makes the update report false, and the non-hex location "0G" gives
        // INPUT_INVALID.
        capk.modulus = "";
        controller.updateCAPK(capk);
        assertEquals(false, events.await("onReturnUpdateCAPKResult")[0]);
        controller.getCAPKDetail("0G");
        assertEquals(EmvSwipeController.Error.INPUT_INVALID, events.await("onError")[0]);
    }

    @Test
    public void reportsAndCardDataComeFromTheCard() throws Exception {
        // Balance and load values are set on the card, but asking for the balance before
        // insertChip gives CMD_NOT_AVAILABLE.
        card.balance = "12.34";
        card.loads.add("20.00");
        controller.getEmvCardBalance(new Hashtable<String, Object>());
        assertEquals(EmvSwipeController.Error.CMD_NOT_AVAILABLE, events.await("onError")[0]);
        insertChip();
        // A history entry holds an AID and a second field; the report list labels entry 01 with
        // the application's label.
        reader.history.add(new String[] { "A0000000031010", "000000001250" });
        controller.getEmvReportList();
        assertEquals("VISA CREDIT", table(events.await("onReturnEmvReportList")[0]).get("01"));
        controller.getEmvReport("01");
        // The report is TLV: DF25 holds the entry index and DF26 the second field.
        Hashtable<String, String> report = EmvSwipeController.decodeTlv((String) events.await("onReturnEmvReport")[0]);
        assertEquals("01", report.get("DF25"));
        assertEquals("000000001250", report.get("DF26"));
        controller.getEmvCardBalance(new Hashtable<String, Object>());
        assertEquals("12.34", events.await("onReturnEmvCardBalance")[1]);
        controller.getEmvTransactionLog(new Hashtable<String, Object>());
        // A transaction-log entry is the AID joined to the second field: 7 + 6 = 13 bytes, so 26
        // hex digits.
        assertEquals(AudioLine.hex("A0000000031010000000001250").length, ((String[]) events.await("onReturnEmvTransactionLog")[0])[0].length() / 2);
        controller.getEmvLoadLog(new Hashtable<String, Object>());
        // Load-log entries are the upper-case hex of the load text's bytes.
        assertEquals(AudioLine.hex("20.00".getBytes()).toUpperCase(), ((String[]) events.await("onReturnEmvLoadLog")[0])[0]);
        controller.getEmvCardData();
        // Card data is TLV, with the PAN under tag 5A.
        assertEquals("4761739001010119", EmvSwipeController.decodeTlv((String) events.await("onReturnEmvCardDataResult")[1]).get("5A"));
        controller.getEmvCardNumber();
        assertEquals("4761739001010119", events.await("onReturnEmvCardNumber")[0]);
    }

    @Test
    public void chipAndContactlessAnswerApdusAsTheCardDoes() throws Exception {
        // Expected answer to SELECT: the card's FCI in upper case, followed by 9000.
        String fci = ChipCard.fci("a0000000031010", "VISA CREDIT").toUpperCase() + "9000";
        // With NFC powered off, an exchange reports NOT_YET_POWER_ON.
        controller.powerOffNfc();
        events.await("onReturnPowerOffNfcResult");
        controller.nfcDataExchange(SELECT, 12);
        assertEquals(EmvSwipeController.NfcDataExchangeStatus.NOT_YET_POWER_ON, events.await("onReturnNfcDataResult")[0]);
        insertChip();
        controller.powerOnIcc();
        // The first argument is success and the third the card's ATR.
        Object[] on = events.await("onReturnPowerOnIccResult");
        assertEquals(true, on[0]);
        assertEquals(card.atr, on[2]);
        controller.sendApdu(SELECT, 12);
        assertEquals(fci, events.await("onReturnApduResult")[1]);
        // PKCS7 padding: SELECT's 12 bytes plus 4 bytes of 04 make 16 bytes, two 8-byte blocks;
        // only the reply's prefix is compared.
        controller.sendApduWithPkcs7Padding(SELECT + "0404040404");
        assertTrue(((String) events.await("onReturnApduResultWithPkcs7Padding")[1]).startsWith(fci));
        // viposGetIccData takes the ICC reply out of the returned TLV; an unregistered AID gives
        // 6A82.
        controller.viposExchangeApdu("00A4040007A0000000049999");
        String tlv = (String) events.await("onReturnViposExchangeApduResult")[0];
        assertEquals("6A82", EmvSwipeController.viposGetIccData(tlv));
        // Batch replies are keyed like the request and each is TLV-wrapped.
        Hashtable<Integer, String[]> batch = new Hashtable<Integer, String[]>();
        batch.put(1, new String[] { SELECT });
        batch.put(2, new String[] { "00B2010C00" });
        controller.viposBatchExchangeApdu(batch);
        @SuppressWarnings("unchecked")
        Hashtable<Integer, String> results = (Hashtable<Integer, String>) events.await("onReturnViposBatchExchangeApduResult")[0];
        assertEquals(fci, EmvSwipeController.viposGetIccData(results.get(1)));
        assertEquals("6D00", EmvSwipeController.viposGetIccData(results.get(2)));
        // After the chip is powered off, NFC powers on with an empty argument, reports the same
        // ATR as its second argument and answers SELECT the same way.
        controller.powerOffIcc();
        assertEquals(true, events.await("onReturnPowerOffIccResult")[0]);
        controller.powerOnNfc("");
        assertEquals(card.atr, events.await("onReturnPowerOnNfcResult")[1]);
        controller.nfcDataExchange(SELECT, 12);
        Object[] nfc = events.await("onReturnNfcDataResult");
        assertEquals(EmvSwipeController.NfcDataExchangeStatus.SUCCESS, nfc[0]);
        assertEquals(fci, nfc[1]);
    }

    @Test
    public void terminalSettingsAreKept() throws Exception {
        // 9F1A020643 is one TLV: tag 9F1A, length 02, value 0643, and reading 9F1A returns 0643.
        controller.updateTerminalSetting("9F1A020643");
        assertEquals(EmvSwipeController.TerminalSettingStatus.SUCCESS, events.await("onReturnUpdateTerminalSettingResult")[0]);
        controller.readTerminalSetting("9F1A");
        Object[] read = events.await("onReturnReadTerminalSettingResult");
        assertEquals(EmvSwipeController.TerminalSettingStatus.SUCCESS, read[0]);
        assertEquals("0643", read[1]);
        // 9F35 was never written, so TAG_NOT_FOUND.
        controller.readTerminalSetting("9F35");
        assertEquals(EmvSwipeController.TerminalSettingStatus.TAG_NOT_FOUND, events.await("onReturnReadTerminalSettingResult")[0]);
        // 9F1A05 declares 5 value bytes but carries none, so TLV_INCORRECT.
        controller.updateTerminalSetting("9F1A05");
        assertEquals(EmvSwipeController.TerminalSettingStatus.TLV_INCORRECT, events.await("onReturnUpdateTerminalSettingResult")[0]);
    }

    @Test
    public void autoConfigFindsThePreambleTheReaderNeeds() throws Exception {
        // With minPreambleBits at 200, progress starts at 0.0 and completion reports false and the
        // setting "2,1".
        reader.minPreambleBits = 200;
        controller.startAutoConfig();
        assertEquals(0.0, events.await("onAutoConfigProgressUpdate")[0]);
        Object[] done = events.await("onAutoConfigCompleted");
        assertEquals(false, done[0]);
        assertEquals("2,1", done[1]);
        // A device-info round trip shows the reader still answers after auto configuration.
        controller.getDeviceInfo();
        events.await("onReturnDeviceInfo");
        controller.resetConfig();
        // With 10000 bits, auto configuration is cancelled straight away and must report
        // INTERRUPTED.
        reader.minPreambleBits = 10000;
        controller.startAutoConfig();
        controller.cancelAutoConfig();
        assertEquals(EmvSwipeController.AutoConfigError.INTERRUPTED, events.await("onAutoConfigError")[0]);
        // The found setting can also be set directly and then reset.
        controller.setAutoConfig("2,1");
        controller.resetConfig();
    }

    @Test
    public void internalFunctionsReachTheReader() throws Exception {
        // These calls have no callback, so the loop polls for up to 100 × 50 ms = 5 s until the
        // reader has seen command 4 and two raw payloads.
        controller.internalFunction1(new byte[] { 1, 2, 3 });
        controller.internalFunction2("0a0b");
        controller.internalFunction3();
        for (int i = 0; i < 100 && !(reader.commands.contains(4) && reader.rawReceived.size() == 2); i++)
            Thread.sleep(50);
        // Payloads arrive as upper-case hex: bytes 1, 2, 3 as 010203, and "0a0b" as 0A0B.
        assertTrue(reader.rawReceived.toString(), reader.rawReceived.contains("010203") && reader.rawReceived.contains("0A0B"));
        assertTrue(reader.commands.contains(4));
    }
}
