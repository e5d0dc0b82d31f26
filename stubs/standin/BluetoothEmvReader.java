package standin;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothSocket;

import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowBluetoothSocket;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.UUID;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * Stand-in for the Bluetooth EMV reader with a PIN pad (a device: not rebuilt): the EmvReader on
 * the far end of Robolectric's RFCOMM socket. It reads what the phone wrote from the socket's
 * output sink and writes its frames into the socket's input feeder. When the phone closes the
 * link it waits for the next one.
 */
public final class BluetoothEmvReader extends EmvReader {
    private static final UUID SERIAL_PORT = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");

    private final String address;
    private final BlockingQueue<byte[]> outgoing = new LinkedBlockingQueue<byte[]>();
    private volatile OutputStream feeder;
    /** while set the reader hears the phone but does not answer */
    public volatile boolean silent;
    private volatile boolean on;

    public BluetoothEmvReader(Application application, String address, byte[] dataKey) {
        super(dataKey);
        this.address = address;
        Shadows.shadowOf(application).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT);
    }

    /** Switches the reader on: it serves each link the phone opens to its address. */
    public void powerOn() {
        on = true;
        Thread listener = new Thread(this::serve);
        listener.setDaemon(true);
        listener.start();
        Thread writer = new Thread(this::write);
        writer.setDaemon(true);
        writer.start();
    }

    public void powerOff() {
        synchronized (BluetoothEmvReader.class) {
            on = false;
        }
    }

    private void serve() {
        while (on) {
            try {
                BluetoothSocket socket = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address)
                        .createRfcommSocketToServiceRecord(SERIAL_PORT);
                while (on && !socket.isConnected())
                    Thread.sleep(20);
                ShadowBluetoothSocket shadow = Shadows.shadowOf(socket);
                feeder = shadow.getInputStreamFeeder();
                InputStream sink = shadow.getOutputStreamSink();
                while (on && socket.isConnected()) {
                    if (sink.available() < 4) {
                        Thread.sleep(10);
                        continue;
                    }
                    byte[] frame = readFrame(sink);
                    if (!silent)
                        onFrame(frame);
                }
                // the phone closed the link: the next one comes on a new socket, unless the
                // reader is off and the socket belongs to whatever comes after it
                feeder = null;
                synchronized (BluetoothEmvReader.class) {
                    if (on)
                        ShadowBluetoothDevice.reset();
                }
            } catch (InterruptedException | IOException e) {
                return;
            }
        }
    }



    private void write() {
        try {
            while (true) {
                byte[] frame = outgoing.take();
                OutputStream out = feeder;
                if (out != null) {
                    out.write(frame);
                    out.flush();
                }
            }
        } catch (InterruptedException | IOException e) {
            // the link is gone
        }
    }

    @Override
    protected void send(byte[] frameWithoutChecksum) {
        outgoing.add(AudioLine.withChecksum(frameWithoutChecksum));
    }
}
