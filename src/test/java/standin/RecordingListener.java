/*
 * Records every reader callback as a "name:value" string in a blocking queue, so a test thread can
 * wait for events that the handler fires on other threads. The two callbacks that must return
 * something give back the test-set applicationChoice and onlineAnswer. These fields are volatile,
 * so the callback threads see the values the test wrote.
 */
package standin;

import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import ru.valvovo.hardware.reader.ReaderListener;

/**
 * Test helper: a ReaderListener that records each event as "name:value".
 */
public class RecordingListener implements ReaderListener {
    /**
     * Unbounded and public, so tests can check what is left. await removes every event it reads,
     * including the ones it skips.
     */
    public final BlockingQueue<String> events = new LinkedBlockingQueue<String>();
    public volatile int applicationChoice;
    /**
     * The empty default means no online response is given unless a test sets one.
     */
    public volatile String onlineAnswer = "";

    /** Waits for the next event that starts with the prefix, skipping others; fails after 10 s. */
    public String await(String prefix) throws InterruptedException {
        // The deadline is fixed once, so skipped events do not extend the wait. For example, if an
        // unrelated event arrives at 9.5 s, the next poll waits only the remaining 0.5 s.
        long deadline = System.currentTimeMillis() + 10000;
        String event;
        while ((event = events.poll(deadline - System.currentTimeMillis(), TimeUnit.MILLISECONDS)) != null) {
            // Returns what follows the prefix: "battery:6" gives "6", and a bare event such as
            // "inserted:" gives "".
            if (event.startsWith(prefix))
                return event.substring(prefix.length());
        }
        // An AssertionError makes JUnit report a timed-out wait as a test failure.
        throw new AssertionError("no event " + prefix);
    }

    protected void add(String event) {
        events.add(event);
    }

    public void onConnectionChanged(boolean isConnected) { add("connected:" + isConnected); }
    public void onCardSwiped(String data) { add("swiped:" + data); }
    public void onEMVInserted() { add("inserted:"); }
    public int onSelectApplication(List<String> applicationNames) { add("select:" + applicationNames); return applicationChoice; }
    public String onProcessOnline(String tlv) { add("online:" + tlv); return onlineAnswer; }
    public void onEMVFinished(TransactionResult transactionResult, String tlv) { add("finished:" + transactionResult + ":" + tlv); }
    public void onBatteryStatus(int batteryLevel) { add("battery:" + batteryLevel); }
    public void onEvent(ReaderEvent readerEvent) { add("event:" + readerEvent); }
    public void onError() { add("error:"); }
    public void onPinRequest() { add("pinRequest:"); }
    public void onPinTimeout() { add("pinTimeout:"); }
    public void onPinEntered(String pin) { add("pin:" + pin); }
    public void onPinPadPressed(PinPadKeyCode keyCode) { add("key:" + keyCode); }
    public void onWaitingForCard() { add("waiting:"); }
    public void onWaitingForCardCanceled() { add("waitingCanceled:"); }
    public void onAutoConfigProgress(double progress) { add("progress:" + progress); }
    public void onAutoConfigError() { add("autoConfigError:"); }
    public void onAutoConfigFinished(String data, boolean success) { add("autoConfig:" + success); }
    public void onStartInit() { add("startInit:"); }
    public void onStopInit(boolean successful) { add("stopInit:" + successful); }
}
