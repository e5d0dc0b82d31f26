package standin;

import android.app.Application;
import android.content.Context;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;

import org.robolectric.Shadows;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowUsbDeviceConnection;
import org.robolectric.shadows.ShadowUsbManager;

import java.io.IOException;
import java.io.InputStream;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * Stand-in for the EMV reader on USB (a device: not rebuilt): the EmvReader behind a bulk
 * interface that Robolectric's ShadowUsbManager lists. It reads what the phone wrote with
 * ShadowUsbDeviceConnection's outgoing stream and answers with writeIncomingData. A test that
 * uses it runs with the Opened shadow, which hands it the connection the phone opened.
 */
public final class UsbEmvReader extends EmvReader {
    /** ShadowUsbManager that keeps the last connection the phone opened. */
    @Implements(UsbManager.class)
    public static class Opened extends ShadowUsbManager {
        static volatile UsbEmvReader attached;

        @Override
        @Implementation
        protected UsbDeviceConnection openDevice(UsbDevice device) {
            UsbDeviceConnection connection = super.openDevice(device);
            UsbEmvReader reader = attached;
            if (reader != null)
                reader.opened.add(connection);
            return connection;
        }
    }

    private final BlockingQueue<UsbDeviceConnection> opened = new LinkedBlockingQueue<UsbDeviceConnection>();

    private final Application application;
    private final UsbDevice device;
    private final BlockingQueue<byte[]> outgoing = new LinkedBlockingQueue<byte[]>();
    private volatile ShadowUsbDeviceConnection link;

    public UsbEmvReader(Application application, byte[] dataKey) {
        super(dataKey);
        this.application = application;
        UsbInterface usbInterface = new UsbInterface(0, 0, "reader", UsbConstants.USB_CLASS_VENDOR_SPEC, 0, 0);
        usbInterface.setEndpoints(new UsbEndpoint[] {
                new UsbEndpoint(0x81, UsbConstants.USB_ENDPOINT_XFER_BULK, 64, 0),
                new UsbEndpoint(0x01, UsbConstants.USB_ENDPOINT_XFER_BULK, 64, 0) });
        UsbConfiguration configuration = new UsbConfiguration(1, "reader", 0, 50);
        configuration.setInterfaces(new UsbInterface[] { usbInterface });
        device = new UsbDevice.Builder("/dev/bus/usb/001/002", 0x1d5f, 0x0102, 0, 0, 0, "stand-in", "EMV reader",
                "1.0", new UsbConfiguration[] { configuration }, "0001", false, false, false, false, false)
                .build(new IUsbSerialReader.Stub() {
                    @Override
                    public String getSerial(String packageName) {
                        // The serial comes back for any package, even without the app's
                        // permission, whereas on Android 10 and later the platform refuses the
                        // serial to an app lacking permission.
                        return "0001";
                    }
                });
    }

    /** Plugs the reader into the phone's USB port, with or without the app's permission. */
    public void attach(boolean permission) {
        Opened.attached = this;
        UsbManager manager = (UsbManager) application.getSystemService(Context.USB_SERVICE);
        Shadows.shadowOf(manager).addOrUpdateUsbDevice(device, permission);
        Thread reader = new Thread(this::serve);
        reader.setDaemon(true);
        reader.start();
        Thread writer = new Thread(this::write);
        writer.setDaemon(true);
        writer.start();
    }

    private void serve() {
        try {
            link = Shadows.shadowOf(opened.take());
            // the connection's streams exist once the phone has claimed the interface
            InputStream in;
            while (true) {
                try {
                    in = link.getOutgoingDataStream();
                    in.available();
                    break;
                } catch (NullPointerException e) {
                    Thread.sleep(10);
                }
            }
            while (true)
                onFrame(readFrame(in));
        } catch (InterruptedException | IOException e) {
            // the phone let go of the reader
        }
    }


    private void write() {
        try {
            while (true) {
                byte[] frame = outgoing.take();
                link.writeIncomingData(frame);
            }
        } catch (InterruptedException | RuntimeException e) {
            // the link is gone
        }
    }

    @Override
    protected void send(byte[] frameWithoutChecksum) {
        outgoing.add(AudioLine.withChecksum(frameWithoutChecksum));
    }
}
