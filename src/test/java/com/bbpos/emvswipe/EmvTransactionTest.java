/*
 * Drives EmvSwipeController through full chip transactions against an audio-jack reader object
 * that the test plugs in, loads with a card and inspects afterwards. Each test first has the
 * reader report a config version through device info and then inserts the card. It then answers
 * the controller's callbacks in the order they arrive, awaiting each one through EmvEvents. The
 * assertions pin down which requests the controller skips when time or amount are given up front,
 * and what it puts in the online request. They also cover how the config version changes the start
 * command, and which answers end in approval, decline or cancel.
 */
package com.bbpos.emvswipe;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Hashtable;

import standin.AudioJackEmvReader;
import standin.AudioLine;

@RunWith(RobolectricTestRunner.class)
public class EmvTransactionTest {
    private final Application context = RuntimeEnvironment.getApplication();
    private AudioJackEmvReader reader;
    private EmvEvents events;
    private EmvSwipeController controller;
    private AudioJackEmvReader.EmvCard card;

    @Before
    public void setUp() throws Exception {
        reader = new AudioJackEmvReader(context, AudioLine.hex("00112233445566778899aabbccddeeff"));
        events = new EmvEvents();
        controller = EmvSwipeController.getInstance(context, events.listener);
        reader.plugIn();
        controller.startAudio();
        // The card object is shared by the whole test. Edits a test makes to its PIN, ID number or
        // applications stay in place for later insertions within that test.
        card = new AudioJackEmvReader.EmvCard("4761739001010119", "2712", AudioLine.hex("0f0e0d0c0b0a09080706050403020100"));
        // Two applications make the controller ask which to select, and the tests pick one by its
        // index.
        card.applications.put("A0000000031010", "VISA CREDIT");
        card.applications.put("A0000000032010", "VISA ELECTRON");
    }

    @After
    public void tearDown() {
        controller.deleteEmvSwipeController();
    }

    /**
     * Sets the config version the reader will report and has the controller read it through
     * getDeviceInfo. It then runs card detection up to an ICC result. Device info comes first so
     * the later startEmv uses the layout for that version, as startLayoutFollowsTheConfigVersion
     * shows.
     */
    private void insertAndLearnConfig(String configVersion) throws Exception {
        reader.configVersion = configVersion;
        controller.getDeviceInfo();
        events.await("onReturnDeviceInfo");
        controller.checkCard();
        events.await("onWaitingForCard");
        reader.insert(card);
        assertEquals(EmvSwipeController.CheckCardResult.ICC, events.await("onReturnCheckCardResult")[0]);
    }

    /**
     * Plays the online leg: it confirms connectivity, captures the TLV hex request the controller
     * builds and replies with the given answer. In these tests 8A023030 leads to APPROVED,
     * 8A023035 to DECLINED and 8A023031 to a referral request.
     */
    private String online(String answer) throws Exception {
        events.await("onRequestCheckServerConnectivity");
        controller.sendServerConnectivity(true);
        String tlv = (String) events.await("onRequestOnlineProcess")[0];
        controller.sendOnlineProcessResult(answer);
        return tlv;
    }

    @Test
    public void chipTransactionAsksForEachStepAndIsApproved() throws Exception {
        // START with no time or amount given, so the controller asks for terminal time and then
        // for the amount before application selection.
        insertAndLearnConfig("070963");
        controller.startEmv(EmvSwipeController.EmvOption.START);
        assertEquals(EmvSwipeController.StartEmvResult.SUCCESS, events.await("onReturnStartEmvResult")[0]);
        events.await("onRequestTerminalTime");
        controller.sendTerminalTime("261212103000");
        events.await("onRequestSetAmount");
        assertTrue(controller.setAmount("12.50", "0.00", "643", EmvSwipeController.TransactionType.GOODS));
        @SuppressWarnings("unchecked")
        ArrayList<String> apps = (ArrayList<String>) events.await("onRequestSelectApplication")[0];
        assertEquals("[VISA CREDIT, VISA ELECTRON]", apps.toString());
        // Index 1 chooses the second listed application, whose AID A0000000032010 then appears in
        // tag 4F.
        controller.selectApplication(1);
        Hashtable<String, String> request = EmvSwipeController.decodeTlv(online("8A023030"));
        // 12.50 is sent as twelve digits with no decimal point, 000000001250. Currency 643 is
        // left-padded to 0643, and 9A holds the first six digits of the time string sent above.
        assertEquals("000000001250", request.get("9F02"));
        assertEquals("0643", request.get("5F2A"));
        assertEquals("261212", request.get("9A"));
        assertEquals("A0000000032010", request.get("4F"));
        events.await("onRequestFinalConfirm");
        controller.sendFinalConfirmResult(true);
        // Batch data arrives before the result and equals the reader's batch data in upper case.
        Object batch = events.await("onReturnBatchData")[0];
        assertEquals(reader.batchData.toUpperCase(), batch);
        assertEquals(EmvSwipeController.TransactionResult.APPROVED, events.await("onReturnTransactionResult")[0]);
    }

    @Test
    public void startWithTimeAndAmountSendsThemInlineAndADeclineEndsIt() throws Exception {
        insertAndLearnConfig("070963");
        // The amount is set before startEmv and the time is passed to it, so neither a time nor an
        // amount request is awaited and the first request is application selection.
        controller.setAmount("5", "0", "978", EmvSwipeController.TransactionType.SERVICES);
        controller.startEmv(EmvSwipeController.EmvOption.START_WITH_FORCE_ONLINE, "261212103000");
        events.await("onRequestSelectApplication");
        controller.selectApplication(0);
        online("8A023035");
        assertEquals(EmvSwipeController.TransactionResult.DECLINED, events.await("onReturnTransactionResult")[0]);
        // Under config 070963 the reader receives command 87, the force-online flag as 1 and the
        // time inline. Its terminal info starts with tag 9F02 holding amount 5 as 000000000005.
        assertEquals("87", reader.started.get("command"));
        assertEquals("1", reader.started.get("forceOnline"));
        assertEquals("261212103000", reader.started.get("terminalTime"));
        assertTrue(reader.started.get("terminalInfo").startsWith("9f0206000000000005"));
    }

    @Test
    public void startLayoutFollowsTheConfigVersion() throws Exception {
        // One option table is reused for both config versions, so only the reported version
        // differs between the two runs.
        Hashtable<String, Object> table = new Hashtable<String, Object>();
        table.put("emvOption", EmvSwipeController.EmvOption.START);
        table.put("checkCardMode", EmvSwipeController.CheckCardMode.INSERT);
        table.put("terminalTime", "261212103000");
        table.put("checkCardTimeout", "30");
        table.put("orderID", "0a0b");
        table.put("randomNumber", "01020304");

        // Under config 060000 command 86 is used, and the controller still asks for time and
        // amount even though the table carries a time. Cancelling the amount ends this run so the
        // card can be inserted again.
        insertAndLearnConfig("060000");
        controller.startEmv(table);
        events.await("onReturnStartEmvResult");
        assertEquals("86", reader.started.get("command"));
        events.await("onRequestTerminalTime");
        controller.sendTerminalTime("261212103000");
        events.await("onRequestSetAmount");
        controller.cancelSetAmount();
        events.await("onReturnTransactionResult");

        // Under 070B63 command 87 carries the order ID (table key orderID arrives as orderId) and
        // the random number. It also carries a values field made of the 30 timeout followed by
        // four zeros.
        insertAndLearnConfig("070B63");
        controller.startEmv(table);
        events.await("onReturnStartEmvResult");
        assertEquals("87", reader.started.get("command"));
        assertEquals("0a0b", reader.started.get("orderId"));
        assertEquals("01020304", reader.started.get("randomNumber"));
        assertEquals("30,0,0,0,0", reader.started.get("values"));
    }

    @Test
    public void cancelPathsEndTheTransaction() throws Exception {
        insertAndLearnConfig("070963");
        // Cancelling at either prompt gives CANCEL. The second run sets the amount first, so its
        // first prompt is application selection.
        controller.startEmv(EmvSwipeController.EmvOption.START, "261212103000");
        events.await("onRequestSetAmount");
        controller.cancelSetAmount();
        assertEquals(EmvSwipeController.TransactionResult.CANCEL, events.await("onReturnTransactionResult")[0]);

        insertAndLearnConfig("070963");
        controller.setAmount("1.00", "0.00", "643", EmvSwipeController.TransactionType.GOODS);
        controller.startEmv(EmvSwipeController.EmvOption.START, "261212103000");
        events.await("onRequestSelectApplication");
        controller.cancelSelectApplication();
        assertEquals(EmvSwipeController.TransactionResult.CANCEL, events.await("onReturnTransactionResult")[0]);
    }

    @Test
    public void pinIdReferralAndFinalConfirmAnswersDecideTheResult() throws Exception {
        // With one application left no selection request comes. The ID number and PIN make the
        // controller ask for an ID check and then PIN entry, in that order.
        card.applications.remove("A0000000032010");
        card.pin = "1234";
        card.idNumber = "AB123456";
        insertAndLearnConfig("070963");
        controller.setAmount("1.00", "0.00", "643", EmvSwipeController.TransactionType.GOODS);
        controller.startEmv(EmvSwipeController.EmvOption.START, "261212103000");
        assertEquals("AB123456", events.await("onRequestVerifyID")[0]);
        controller.sendVerifyIDResult(true);
        events.await("onRequestPinEntry");
        controller.sendPinEntryResult("1234");
        online("8A023031");
        // The referral request carries 0119, the last four digits of the card number.
        assertEquals("0119", events.await("onRequestReferProcess")[0]);
        controller.sendReferProcessResult(EmvSwipeController.ReferralResult.APPROVED);
        events.await("onRequestFinalConfirm");
        // Refusing the final confirm yields the reader's reversal data in upper case and then
        // CANCEL, even though the referral was approved.
        controller.sendFinalConfirmResult(false);
        Object reversal = events.await("onReturnReversalData")[0];
        assertEquals(reader.reversalData.toUpperCase(), reversal);
        assertEquals(EmvSwipeController.TransactionResult.CANCEL, events.await("onReturnTransactionResult")[0]);

        // Same ID and PIN as before; here the PIN is bypassed and cancelling the referral gives
        // CANCEL.
        insertAndLearnConfig("070963");
        controller.setAmount("1.00", "0.00", "643", EmvSwipeController.TransactionType.GOODS);
        controller.startEmv(EmvSwipeController.EmvOption.START, "261212103000");
        events.await("onRequestVerifyID");
        controller.sendVerifyIDResult(true);
        events.await("onRequestPinEntry");
        controller.bypassPinEntry();
        online("8A023031");
        events.await("onRequestReferProcess");
        controller.cancelReferProcess();
        assertEquals(EmvSwipeController.TransactionResult.CANCEL, events.await("onReturnTransactionResult")[0]);

        // The amount is given only after startEmv, so onRequestSetAmount comes first. A failed ID
        // check then ends in DECLINED without reaching PIN entry.
        insertAndLearnConfig("070963");
        controller.startEmv(EmvSwipeController.EmvOption.START, "261212103000");
        events.await("onRequestSetAmount");
        controller.setAmount("1.00", "0.00", "643", EmvSwipeController.TransactionType.GOODS);
        events.await("onRequestVerifyID");
        controller.sendVerifyIDResult(false);
        assertEquals(EmvSwipeController.TransactionResult.DECLINED, events.await("onReturnTransactionResult")[0]);

        // With no ID number the ID check is skipped and the first request is PIN entry.
        card.idNumber = null;
        insertAndLearnConfig("070963");
        controller.setAmount("1.00", "0.00", "643", EmvSwipeController.TransactionType.GOODS);
        controller.startEmv(EmvSwipeController.EmvOption.START, "261212103000");
        events.await("onRequestPinEntry");
        controller.cancelPinEntry();
        assertEquals(EmvSwipeController.TransactionResult.CANCEL, events.await("onReturnTransactionResult")[0]);
    }
}
