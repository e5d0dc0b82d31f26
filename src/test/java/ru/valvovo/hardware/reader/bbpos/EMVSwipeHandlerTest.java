/*
 * Runs EMVSwipeHandler against an audio-jack EMV reader object and a RecordingListener. The
 * listener records each callback as a prefixed string such as connected:true and answers
 * application choice and online requests with preset values. Tests start the handler and wait for
 * stopInit before issuing commands. They then cover swipe data, chip results for approve, decline
 * and zero amount, audio configuration, retrying a busy reader, and pause, resume and stop.
 */
package ru.valvovo.hardware.reader.bbpos;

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

import com.bbpos.emvswipe.EmvSwipeController;

import java.util.Locale;

import standin.AudioJackEmvReader;
import standin.AudioJackSwipeReader;
import standin.AudioLine;
import standin.RecordingListener;

@RunWith(RobolectricTestRunner.class)
public class EMVSwipeHandlerTest {
    static final AudioJackSwipeReader.Card CARD = new AudioJackSwipeReader.Card("4761739001010119", "2712", "201");

    private final Application context = RuntimeEnvironment.getApplication();
    private AudioJackEmvReader reader;
    private RecordingListener listener;
    private EMVSwipeHandler handler;

    @Before
    public void setUp() {
        reader = new AudioJackEmvReader(context, AudioLine.hex("00112233445566778899aabbccddeeff"));
        reader.plugIn();
        listener = new RecordingListener();
        handler = new EMVSwipeHandler(context, listener, null);
    }

    @After
    public void tearDown() {
        handler.stop();
        EmvSwipeController.getInstance(context, new EMVSwipeHandler(context, null, null)).deleteEmvSwipeController();
    }

    @Test
    public void startConnectsAndReportsTheBattery() throws Exception {
        reader.batteryPercent = 7;
        handler.start();
        // A battery level of 7 is reported as is and also raises a LOW_BATTERY event;
        // stopInit:true closes the start sequence.
        assertEquals("true", listener.await("connected:"));
        assertEquals("7", listener.await("battery:"));
        assertEquals("LOW_BATTERY", listener.await("event:"));
        assertEquals("true", listener.await("stopInit:"));
        assertTrue(handler.isConnected());
    }

    @Test
    public void swipedCardReachesTheListener() throws Exception {
        handler.start();
        listener.await("stopInit:");
        handler.requestInsertCard();
        listener.await("waiting:");
        reader.swipe(CARD, "DOE/JOHN");
        String data = listener.await("swiped:");
        // Swipe data begins with the reader's KSN in upper-case hex and splits into exactly two
        // parts at ';'.
        assertTrue(data, data.startsWith(AudioLine.hex(reader.ksn()).toUpperCase()));
        assertEquals(2, data.split(";").length);
    }

    private AudioJackEmvReader.EmvCard chipCard() {
        AudioJackEmvReader.EmvCard card = new AudioJackEmvReader.EmvCard("4761739001010119", "2712", AudioLine.hex("0f0e0d0c0b0a09080706050403020100"));
        card.applications.put("A0000000031010", "VISA CREDIT");
        card.applications.put("A0000000032010", "VISA ELECTRON");
        return card;
    }

    /**
     * Amount and currency reach the handler before the insert request; the listener's preset
     * choice and online answer drive the rest.
     */
    private void insertChip(double amount) throws Exception {
        handler.start();
        listener.await("stopInit:");
        handler.startEMVTransaction(amount, "643", 2);
        handler.requestInsertCard();
        listener.await("waiting:");
        reader.insert(chipCard());
        listener.await("inserted:");
    }

    @Test
    public void chipTransactionIsApprovedWithTheCallersAnswers() throws Exception {
        Locale saved = Locale.getDefault();
        // A ru-RU default locale, whose decimal separator is a comma, must still give 000000001250
        // in tag 9F02 for 12.5 with two decimals. The old locale is restored in finally.
        Locale.setDefault(new Locale("ru", "RU"));
        try {
            // Choice 1 selects the second application, so its AID appears in tag 4F with length
            // 07.
            listener.applicationChoice = 1;
            listener.onlineAnswer = "8A023030";
            insertChip(12.5);
            assertEquals("[VISA CREDIT, VISA ELECTRON]", listener.await("select:"));
            String tlv = listener.await("online:");
            assertTrue(tlv, tlv.contains("9F0206000000001250"));
            assertTrue(tlv, tlv.contains("4F07A0000000032010"));
            String finished = listener.await("finished:");
            // An approved result carries the batch data after the colon.
            assertEquals("APPROVED:" + reader.batchData.toUpperCase(), finished);
        } finally {
            Locale.setDefault(saved);
        }
    }

    @Test
    public void declinedOnlineAnswerGivesADeclinedResult() throws Exception {
        listener.onlineAnswer = "8A023035";
        insertChip(3);
        listener.await("online:");
        // A decline carries no batch data, so the text after the colon is null.
        assertEquals("DECLINED:null", listener.await("finished:"));
    }

    @Test
    public void zeroAmountEndsWithZeroTransaction() throws Exception {
        insertChip(0);
        // A zero amount ends as ZERO_TRAN_EMV; no online answer is set and none is awaited.
        assertEquals("ZERO_TRAN_EMV:null", listener.await("finished:"));
    }

    @Test
    public void configStringAndAutoConfigSetTheAudioTheReaderNeeds() throws Exception {
        // The reader needs a minimum preamble length and the handler gets the config string 2,1.
        // With these it still connects, and auto-config then reports progress and a false result.
        reader.minPreambleBits = 200;
        handler = new EMVSwipeHandler(context, listener, "2,1");
        handler.start();
        assertEquals("true", listener.await("connected:"));
        listener.await("stopInit:");
        handler.startAutoConfig();
        listener.await("progress:");
        assertEquals("false", listener.await("autoConfig:"));
    }

    @Test
    public void busyReaderIsAskedAgainAfterTwoRefusals() throws Exception {
        handler.start();
        listener.await("stopInit:");
        reader.busy = true;
        handler.requestInsertCard();
        handler.requestInsertCard();
        // Waits up to about two seconds until command 122 has been sent at least twice, meaning
        // the busy reader was asked again. indexOf and lastIndexOf are equal while the command
        // occurs once or not at all.
        for (int i = 0; i < 100 && reader.commands.lastIndexOf(122) == reader.commands.indexOf(122); i++)
            Thread.sleep(20);
        reader.busy = false;
        // Once busy is cleared the pending request gets through and the reader reports waiting.
        listener.await("waiting:");
    }

    @Test
    public void pauseStopsAndResumeStartsAgain() throws Exception {
        handler.start();
        listener.await("stopInit:");
        handler.pause();
        handler.resume();
        assertEquals("true", listener.await("connected:"));
        handler.stop();
        // After stop, unplugging must not produce connected:false, so a stopped handler no longer
        // reports the line.
        reader.unplug();
        Thread.sleep(300);
        assertFalse(listener.events.contains("connected:false"));
    }
}
