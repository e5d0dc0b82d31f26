/*
 * Checks that DeviceProtocol.frame output reads back as the same command, sub-command and data;
 * that a one-bit change makes read return null; and that a stream ending mid-frame throws
 * IOException.
 */
package com.bbpos.crypto2;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.IOException;

import org.junit.Test;

public class DeviceProtocolTest {

    @Test
    public void framesAreReadBackAndBadChecksumsRejected() throws IOException {
        byte[] frame = DeviceProtocol.frame(new Command((byte) 0x7A, (byte) 1, new byte[] { 4, 5, 6 }));
        Command read = DeviceProtocol.read(new ByteArrayInputStream(frame));
        assertEquals(0x7A, read.command);
        assertEquals(1, read.subCommand);
        assertArrayEquals(new byte[] { 4, 5, 6 }, read.data);

        // An F1 status frame carries its two bytes and their XOR, and read returns just those two
        // bytes as data.
        Command status = DeviceProtocol.read(new ByteArrayInputStream(new byte[] { (byte) 0xF1, 5, 3, (byte) (0xF1 ^ 5 ^ 3) }));
        assertArrayEquals(new byte[] { 5, 3 }, status.data);

        // Flips a single bit inside the framed bytes, so the check fails and read yields null
        // rather than an exception.
        frame[5] ^= 1;
        assertNull(DeviceProtocol.read(new ByteArrayInputStream(frame)));
        try {
            DeviceProtocol.read(new ByteArrayInputStream(new byte[] { 0x7A, 1, 0 }));
            fail("cut frame read");
        } catch (IOException expected) {
        }
    }
}
