/*
 * Runs the audio reader's decoding and encoding rules on hand-built byte arrays. ResponseDecoder
 * gets frames whose checks pass, fail, or whose type is unknown, along with field layouts for
 * masked PANs and PIN blocks. ToneEncoder packets are checked for their silent tail and their
 * opposite-phase channels. CommandBuilder's length byte is checked through AudioLine.listen.
 */
package com.bbpos.cswiper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.HashMap;

import standin.AudioLine;

@RunWith(RobolectricTestRunner.class)
public class AudioFrameRulesTest {

    /**
     * Writes Checksum.calculate over every byte except the last into the last byte, and returns
     * the same array so calls can be nested.
     */
    private static byte[] withChecksum(byte[] frame) {
        frame[frame.length - 1] = Checksum.calculate(frame, 0, frame.length - 1);
        return frame;
    }

    @Test
    public void frameChecksDistinguishCrcErrorSwipeFailureAndUnknownFrames() {
        byte[] ksn = withChecksum(new byte[] { 0x02, 2, 0x12, 0x34, 0 });
        assertEquals(5, ResponseDecoder.decodeFrame(ksn).length);
        // Flipping a body bit after the checksum was written makes the frame check fail, and the
        // result is a CRC error rather than a swipe failure.
        ksn[2] ^= 1;
        assertEquals(CSwiperController.DecodeResult.DECODE_CRC_ERROR, ResponseDecoder.toDecodeResult(ResponseDecoder.decodeFrame(ksn)));
        byte[] blank = withChecksum(new byte[174]);
        blank[0] = 0x34;
        // The checksum is written again because the type byte was set after the first pass, and
        // the checksum covers it.
        withChecksum(blank);
        assertEquals(CSwiperController.DecodeResult.DECODE_SWIPE_FAIL, ResponseDecoder.toDecodeResult(ResponseDecoder.decodeFrame(blank)));
        // A three-byte frame of unknown type 77 comes back as a communication error.
        assertEquals(CSwiperController.DecodeResult.DECODE_COMM_ERROR, ResponseDecoder.toDecodeResult(ResponseDecoder.decodeFrame(new byte[] { 0x77, 1, 2 })));
    }

    @Test
    public void maskedPanSkipsUnusedLeadingDigitBytes() {
        byte[] frame = new byte[174];
        frame[0] = 0x34;
        byte[] pan = { 10, 0x12, 0x34, (byte) 0xff, 0x56, 0x78 };
        System.arraycopy(pan, 0, frame, 1, pan.length);
        HashMap<String, String> fields = new HashMap<String, String>();
        ResponseDecoder.parseFields(frame, fields);
        // The expected value holds the digits of 12 34 and 56 78; the FF byte between them adds no
        // digits.
        assertEquals("12345678", fields.get("maskedPAN"));
    }

    @Test
    public void format60ReadsTheSecondMaskedPanFromItsBody() {
        // The first body byte, 24, equals the number of digits expected: twelve bytes give 24 hex
        // digits.
        byte[] body = { 24, 0x41, 0x11, 0x11, 0x11, 0x11, 0x11, 0x11, 0x11, 0x11, 0x11, 0x12, 0x34 };
        byte[] frame = new byte[8 + body.length];
        frame[0] = 0x60;
        frame[4] = (byte) body.length;
        // The body length goes at offset 4, the marker 40 at offset 6, and the body itself from
        // offset 7 on.
        frame[6] = 0x40;
        System.arraycopy(body, 0, frame, 7, body.length);
        HashMap<String, String> fields = new HashMap<String, String>();
        ResponseDecoder.parseFields(frame, fields);
        assertEquals("411111111111111111111234", fields.get("maskedPAN"));
    }

    @Test
    public void aFrameThatFailsToParseLeavesNoFields() {
        byte[] frame = new byte[8];
        frame[0] = 0x60;
        frame[3] = 0x10;
        HashMap<String, String> fields = new HashMap<String, String>();
        ResponseDecoder.parseFields(frame, fields);
        // Parsing is all or nothing: a frame that fails leaves the map empty, with no partial
        // fields.
        assertTrue(fields.isEmpty());
    }

    @Test
    public void pinBlockWithRandomNumberCarriesATenByteKsn() {
        byte[] frame = new byte[30];
        frame[0] = (byte) 0x99;
        frame[1] = 0x1b;
        for (int i = 2; i < 12; i++)
            frame[i] = (byte) i;
        // Bytes 2 to 11 are expected back as ksnForEPB in lower-case hex, and byte 28 as the
        // decimal pinLength.
        frame[28] = 4;
        HashMap<String, String> fields = new HashMap<String, String>();
        ResponseDecoder.parseEpbFields(frame, fields);
        assertEquals("02030405060708090a0b", fields.get("ksnForEPB"));
        assertEquals("4", fields.get("pinLength"));
    }

    @Test
    public void packetTailIsSilence() {
        byte[] samples = ToneEncoder.buildPacket(new byte[] { 1, 2, 3 }, 4000.0, false, 1, 1);
        // 0x80 is the midpoint of unsigned 8-bit PCM, so both the last sample and the sample 40
        // from the end are silence.
        assertEquals((byte) 0x80, samples[samples.length - 1]);
        assertEquals((byte) 0x80, samples[samples.length - 40]);
    }

    @Test
    public void alternatePhasePlaysTheChannelsInOpposition() {
        byte[] samples = ToneEncoder.buildPacket(new byte[] { 1, 2, 3 }, 4000.0, true, 1, 1);
        // With alternate phase on, the second interleaved sample is the negation of the first.
        assertEquals((byte) -samples[0], samples[1]);
    }

    @Test
    public void dataLongerThanALengthByteIsMarkedLong() {
        HashMap<String, Object> params = new HashMap<String, Object>();
        params.put("audioLinkLayerSettings", new DeviceSettings());
        StringBuilder data = new StringBuilder();
        // 254 repeats of "ab" give 508 characters of data; that puts FF in byte 1 after command
        // byte 1A, while "abcd" puts 4 there.
        for (int i = 0; i < 254; i++)
            data.append("ab");
        params.put("data", data.toString());
        byte[] packet = AudioLine.listen(CommandBuilder.buildCommandWithParams(CommandBuilder.CommandType.ENCRYPT_EXTERNAL_DATA, params)).packet;
        assertEquals(0x1a, packet[0]);
        assertEquals((byte) 0xff, packet[1]);
        params.put("data", "abcd");
        packet = AudioLine.listen(CommandBuilder.buildCommandWithParams(CommandBuilder.CommandType.ENCRYPT_EXTERNAL_DATA, params)).packet;
        assertEquals(4, packet[1]);
    }
}
