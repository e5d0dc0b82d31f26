package com.bbpos.crypto2;

import java.io.IOException;
import java.io.InputStream;

/**
 * The frames of the Bluetooth link, both ways: a command frame is the command, the sub-command, a
 * 2-byte length, the data and the XOR of all bytes before it; a status frame from the reader is F1,
 * a code, a value and the XOR of those three.
 */
public final class DeviceProtocol {
    /** first data byte of most commands */
    static final byte headerByte = 0x00;
    static final int STATUS = 0xF1;

    private DeviceProtocol() {
    }

    /**
     * XOR of the first length bytes. For command 01, sub-command 00, data 05, the bytes 01 00 00
     * 01 05 give check byte 05.
     */
    static byte checksum(byte[] data, int length) {
        byte result = 0;
        for (int i = 0; i < length; i++)
            result ^= data[i];
        return result;
    }

    static byte[] frame(Command command) {
        byte[] frame = new byte[5 + command.data.length];
        frame[0] = command.command;
        frame[1] = command.subCommand;
        // The length is two bytes, big-endian; data longer than 65535 bytes wraps.
        frame[2] = (byte) (command.data.length >> 8);
        frame[3] = (byte) command.data.length;
        System.arraycopy(command.data, 0, frame, 4, command.data.length);
        frame[frame.length - 1] = checksum(frame, frame.length - 1);
        return frame;
    }

    /**
     * Reads the next frame; a status frame comes back as a Command of F1 whose data is the code and
     * the value. Null when its checksum is wrong; IOException when the stream ends.
     */
    static Command read(InputStream in) throws IOException {
        // A first byte of F1 means a status frame of fixed length 4. Any other byte starts a
        // command frame whose size comes from bytes 2 and 3.
        int first = next(in);
        byte[] frame;
        if (first == STATUS) {
            frame = new byte[4];
        } else {
            byte[] header = { (byte) first, (byte) next(in), (byte) next(in), (byte) next(in) };
            // 4 header bytes, the data and 1 check byte: a length of 00 03 gives an 8-byte frame.
            frame = new byte[5 + (((header[2] & 0xff) << 8) | (header[3] & 0xff))];
            System.arraycopy(header, 0, frame, 0, 4);
        }
        frame[0] = (byte) first;
        for (int i = first == STATUS ? 1 : 4; i < frame.length; i++)
            frame[i] = (byte) next(in);
        // A bad checksum drops the frame only after all its declared bytes were consumed, so the
        // next read starts past it.
        if (checksum(frame, frame.length - 1) != frame[frame.length - 1])
            return null;
        // The status code and value become the data, and the sub-command is 0.
        if (first == STATUS)
            return new Command(frame[0], (byte) 0, new byte[] { frame[1], frame[2] });
        byte[] data = new byte[frame.length - 5];
        System.arraycopy(frame, 4, data, 0, data.length);
        return new Command(frame[0], frame[1], data);
    }

    private static int next(InputStream in) throws IOException {
        int b = in.read();
        // InputStream.read returns -1 at the end of the stream. Throwing here keeps a partial
        // frame from being filled with 0xFF bytes.
        if (b < 0)
            throw new IOException("link closed");
        return b;
    }
}
