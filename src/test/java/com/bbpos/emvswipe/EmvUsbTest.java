/*
 * Checks the USB connection life cycle of EmvSwipeController against a USB reader object that can
 * be attached with or without permission. The Robolectric config installs UsbEmvReader.Opened as a
 * shadow for these tests. Connection mode goes from NONE to USB on connect and back to NONE after
 * stopUsb, and device info such as battery level is read over that link.
 */
package com.bbpos.emvswipe;

import static org.junit.Assert.assertEquals;

import android.app.Application;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.Hashtable;

import standin.AudioLine;
import standin.UsbEmvReader;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = UsbEmvReader.Opened.class)
public class EmvUsbTest {
    private final Application context = RuntimeEnvironment.getApplication();
    private UsbEmvReader reader;
    private EmvEvents events;
    private EmvSwipeController controller;

    @Before
    public void setUp() {
        reader = new UsbEmvReader(context, AudioLine.hex("00112233445566778899aabbccddeeff"));
        events = new EmvEvents();
        controller = EmvSwipeController.getInstance(context, events.listener);
    }

    @After
    public void tearDown() {
        controller.deleteEmvSwipeController();
    }

    @Test
    public void framesGoOverTheBulkEndpoints() throws Exception {
        assertEquals(EmvSwipeController.ConnectionMode.NONE, controller.getConnectionMode());
        // With no reader attached, startUsb reports USB_DEVICE_NOT_FOUND through onError instead
        // of connecting.
        controller.startUsb();
        assertEquals(EmvSwipeController.Error.USB_DEVICE_NOT_FOUND, events.await("onError")[0]);
        reader.attach(true);
        controller.startUsb();
        events.await("onUsbConnected");
        assertEquals(EmvSwipeController.ConnectionMode.USB, controller.getConnectionMode());
        reader.batteryPercent = 33;
        controller.getDeviceInfo();
        @SuppressWarnings("unchecked")
        Hashtable<String, String> info = (Hashtable<String, String>) events.await("onReturnDeviceInfo")[0];
        // A battery level of 33 comes back as the string 33%.
        assertEquals("33%", info.get("batteryPercentage"));
        controller.stopUsb();
        events.await("onUsbDisconnected");
        assertEquals(EmvSwipeController.ConnectionMode.NONE, controller.getConnectionMode());
    }

    @Test
    public void aReaderWithoutPermissionIsRefused() throws Exception {
        // An attached reader whose permission is not granted gives USB_DEVICE_PERMISSION_DENIED.
        reader.attach(false);
        controller.startUsb();
        assertEquals(EmvSwipeController.Error.USB_DEVICE_PERMISSION_DENIED, events.await("onError")[0]);
    }
}
