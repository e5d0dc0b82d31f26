/*
 * Walks one card through whichever reader handler the factory builds for the chosen reader type,
 * reading the card's details from the properties file named by the card system property. It stores
 * the reader type, creates the matching reader object and starts the handler. It then takes the
 * chip path when the handler supports EMV and the file lists applications, or the swipe path
 * otherwise, and asks for a PIN if the handler supports it. Each step waits on the listener for
 * the event the previous action should produce.
 */
package ru.valvovo.hardware.reader;

import android.app.Application;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.FileReader;
import java.io.Reader;
import java.util.Properties;

import standin.AudioJackEmvReader;
import standin.AudioJackSwipeReader;
import standin.AudioLine;
import standin.BluetoothEmvReader;
import standin.EmvReader;
import standin.RecordingListener;

/**
 * The host app's part, run under Robolectric against the stand-in reader of the chosen type:
 * {@code mvn -q test -Dtest=ReaderExample -Dreader=BBPos_CSwiper -Dcard=example/swipe-card.properties}
 * (optionally {@code -Damount=12.50}). It prints every listener callback.
 */
@RunWith(RobolectricTestRunner.class)
public class ReaderExample {
    static final String ADDRESS = "00:11:22:33:44:55";
    static final byte[] READER_KEY = AudioLine.hex("00112233445566778899aabbccddeeff");

    @Test
    public void run() throws Exception {
        Application context = RuntimeEnvironment.getApplication();
        Properties card = new Properties();
        // The file supplies pan, expiry, serviceCode, key, applications, pin, name and
        // onlineAnswer; onlineAnswer falls back to an empty string.
        try (Reader in = new FileReader(System.getProperty("card"))) {
            card.load(in);
        }
        // The type is stored first because getHandler and getReaderType below go by the stored
        // value.
        ReaderHandlerFactory.setReaderType(context, ReaderHandlerFactory.ReaderType.fromType(System.getProperty("reader")));
        RecordingListener listener = new RecordingListener() {
            @Override
            protected void add(String event) {
                System.out.println(event);
                super.add(event);
            }
        };
        listener.onlineAnswer = card.getProperty("onlineAnswer", "");
        IReaderHandler handler = ReaderHandlerFactory.getHandler(context, listener, ADDRESS, null);

        AudioJackSwipeReader swipeReader = null;
        EmvReader emvReader = null;
        // Audio EMV and Bluetooth readers are plugged in or powered on before the handler starts.
        // The swipe reader is plugged in only after start, the same order the CSwiper tests use.
        switch (ReaderHandlerFactory.getReaderType(context)) {
            case BBPOS_CSWIPER:
                swipeReader = new AudioJackSwipeReader(context, READER_KEY);
                break;
            case BBPOS_EMVSWIPE:
                emvReader = new AudioJackEmvReader(context, READER_KEY);
                ((AudioJackEmvReader) emvReader).plugIn();
                break;
            case WisePad_BT_EMVSWIPE:
                emvReader = new BluetoothEmvReader(context, ADDRESS, READER_KEY);
                ((BluetoothEmvReader) emvReader).powerOn();
                break;
        }
        handler.start();
        if (swipeReader != null)
            swipeReader.plugIn();
        listener.await("connected:");

        AudioJackSwipeReader.Card stripe = new AudioJackSwipeReader.Card(card.getProperty("pan"), card.getProperty("expiry"), card.getProperty("serviceCode"));
        if (handler.isEMVSupported() && card.getProperty("applications") != null) {
            EmvReader.EmvCard chip = new EmvReader.EmvCard(stripe.pan, stripe.expiry, AudioLine.hex(card.getProperty("key")));
            // applications is a comma list of AID:label pairs, for example A0000000031010:VISA
            // CREDIT, each split at the colon into key and label.
            for (String application : card.getProperty("applications").split(","))
                chip.applications.put(application.split(":")[0], application.split(":")[1]);
            listener.await("stopInit:");
            // The amount comes from the amount property, default 1.00, and is set with currency
            // 643 and the handler's default decimals before the insert request.
            handler.startEMVTransaction(Double.parseDouble(System.getProperty("amount", "1.00")), "643", IReaderHandler.Consts.DEF_DECIMALS_COUNT);
            handler.requestInsertCard();
            listener.await("waiting:");
            emvReader.insert(chip);
            listener.await("finished:");
        } else {
            handler.requestInsertCard();
            listener.await("waiting:");
            if (swipeReader != null)
                swipeReader.swipe(stripe);
            else
                emvReader.swipe(stripe, card.getProperty("name"));
            listener.await("swiped:");
        }

        if (handler.isPinInputSupported()) {
            handler.requestPin();
            if (swipeReader != null) {
                // The swipe reader gets a short pause before keys are pressed. The EMV reader is
                // polled every 20 ms, up to 100 times (about two seconds), until it is in PIN
                // entry.
                Thread.sleep(300);
                swipeReader.pressDigits(card.getProperty("pin"));
                swipeReader.pressEnter();
            } else {
                for (int i = 0; i < 100 && !emvReader.isPinEntry(); i++)
                    Thread.sleep(20);
                emvReader.enterPin(card.getProperty("pin"));
            }
            listener.await("pin:");
        }
        handler.stop();
        // A Bluetooth reader is powered off after the handler stops.
        if (emvReader instanceof BluetoothEmvReader)
            ((BluetoothEmvReader) emvReader).powerOff();
    }
}
