package com.bbpos.cswiper;

/**
 * Receive side of the audio link: turns recorded samples into the bits that the SignalDecoder
 * framer collects, and hands out the frames it completes.
 *
 * Line code from the reader to the phone: F2F at the session's baud rate. Every bit cell starts
 * with a change of level and a 1 has one more change in its middle; the line swings well beyond
 * THRESHOLD either way, and silence stays within it. A frame is at least eight 0 bits of preamble,
 * one 1 bit as start mark, the frame's bytes with the most significant bit first, one closing
 * change of level, and then silence of more than six bit cells. F2F does not depend on the
 * polarity, so every input variant reads the same.
 */
public class SignalSession extends DecoderConfig {
    public static final int THRESHOLD = 1000;
    private static final int MIN_PREAMBLE_ZEROS = 8;

    private final SignalDecoder framer;
    /** +1 or -1 since the last change of level, 0 while the line is silent */
    private int level;
    private int sinceEdge;
    private int quiet;
    private boolean halfBit;
    private int preambleZeros;

    protected SignalSession(SignalMode mode, int baudRate, int sampleRate, ReaderType readerType, Placeholder[] filters, int repeat) {
        framer = new SignalDecoder(mode, baudRate, sampleRate, filters);
    }

    /**
     * Feeds one sample; true when a frame is ready for takeFrame.
     */
    public final boolean feed(short sample) {
        // Only crossing THRESHOLD counts; samples within it are silence, and only changes of level
        // are measured, never the sign.
        int l = sample > THRESHOLD ? 1 : (sample < -THRESHOLD ? -1 : 0);
        sinceEdge++;
        if (l == 0) {
            // Quiet is counted only after a change of level. More than six bit cells of it ends
            // the frame, and the next change starts a new preamble.
            if (level != 0 && ++quiet > framer.getSixBit()) {
                level = 0;
                framer.setState(SignalDecoder.State.IDLE);
            }
            return framer.isPendingReady();
        }
        quiet = 0;
        if (level == 0) {
            // the first change out of silence starts the first bit cell
            level = l;
            sinceEdge = 0;
            restartPreamble();
        } else if (l != level) {
            // Samples since the previous change: about half a cell is one half of a 1, and about a
            // whole cell is a 0.
            double interval = sinceEdge;
            level = l;
            sinceEdge = 0;
            if (interval >= framer.getQuarterBit() && interval < framer.getThreeQuartersBit()) {
                // Two half-cell intervals in a row make one 1 bit. A whole cell while a half is
                // pending, or any other interval, loses sync.
                halfBit = !halfBit;
                if (!halfBit)
                    bit(1);
            } else if (interval >= framer.getThreeQuartersBit() && interval < framer.getOneAndQuarterBit() && !halfBit) {
                bit(0);
            } else {
                restartPreamble();
            }
        }
        return framer.isPendingReady();
    }

    public final byte[] takeFrame() {
        return framer.takeDecodedBytes();
    }

    private void restartPreamble() {
        halfBit = false;
        preambleZeros = 0;
        framer.setState(SignalDecoder.State.PREAMBLE);
    }

    private void bit(int value) {
        // The start mark itself is not passed to the framer. A 1 after fewer than eight zeros is
        // noise and resets the count.
        if (framer.getState() == SignalDecoder.State.DATA) {
            framer.processBit((byte) value);
        } else if (value == 0) {
            preambleZeros++;
        } else if (preambleZeros >= MIN_PREAMBLE_ZEROS) {
            framer.setState(SignalDecoder.State.DATA);
        } else {
            preambleZeros = 0;
        }
    }
}
