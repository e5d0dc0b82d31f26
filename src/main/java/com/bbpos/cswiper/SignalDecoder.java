/*
 * Assembles demodulated bits into bytes, most significant bit first, and frames them into messages
 * using a three-state machine and two 2048-byte buffers. The caller feeds bits through processBit
 * and moves between IDLE, PREAMBLE and DATA with setState. In SILENCE mode a frame ends on the
 * change from DATA to IDLE; in LENGTH mode it ends after a byte count checked in processBit. A
 * finished frame is handed over by swapping buffers and raising isPendingReady, and
 * takeDecodedBytes collects it and lowers the flag so the next frame can be swapped out.
 */
package com.bbpos.cswiper;

final class SignalDecoder {
    enum State {
        IDLE,
        PREAMBLE,
        DATA
    }

    private State state;
    private DecoderConfig.SignalMode mode;
    private double samplesPerBit;
    private int baudRate;
    private int sampleRate;
    private Placeholder[] filters;
    /**
     * True while completedBuffer holds a frame not yet taken. While it is set no further swap
     * happens, so new bytes stay in activeBuffer.
     */
    private boolean isPendingReady;
    private byte[] bufferA;
    private byte[] bufferB;
    /**
     * Receives incoming bits. After a swap, completedBuffer points at the other buffer; it stays
     * null until the first frame completes.
     */
    private byte[] activeBuffer;
    private byte[] completedBuffer;
    /**
     * The byte being filled, capped at 2047 so writes stay inside the 2048-byte buffers.
     */
    private int byteIndex;
    private int completedLength;
    private int extraBytes;
    private int lengthBytes;
    /**
     * Single-bit mask for the next bit. It starts at -128 (0x80) and moves right through 0x40 down
     * to 0x01; 0 then marks a full byte.
     */
    private byte bitMask;
    private double quarterBit;
    private double twoFifthsBit;
    private double threeFifthsBit;
    private double threeQuartersBit;
    private double oneAndQuarterBit;
    private double oneAndThreeQuartersBit;
    private double twoAndQuarterBit;
    private double sixBit;
    /**
     * Copy of byte 0, valid only while byte 1 is being filled, so a caller can inspect the first
     * byte before the frame ends.
     */
    private byte lastByte;
    private boolean lastByteValid;

    public SignalDecoder(DecoderConfig.SignalMode mode, int baudRate, int sampleRate, Placeholder[] filters) {
        this.state = State.IDLE;
        this.isPendingReady = false;
        this.bufferA = new byte[2048];
        this.bufferB = new byte[2048];
        this.activeBuffer = this.bufferA;
        this.completedBuffer = null;
        this.byteIndex = 0;
        this.completedLength = 0;
        this.extraBytes = 0;
        this.lengthBytes = 0;
        this.bitMask = -128;
        this.filters = filters;
        this.mode = mode;
        this.baudRate = baudRate;
        // Timings are first computed for 44100 Hz whatever rate is passed. Only a requested 16000
        // replaces it below, and any other value is ignored.
        this.sampleRate = 44100;
        // At 44100 Hz and 1000 baud this gives 44.1 samples per bit.
        this.samplesPerBit = (double)this.sampleRate / (double)this.baudRate;
        this.computeTimings();
        if (sampleRate == 16000) {
            this.sampleRate = sampleRate;
            this.samplesPerBit = (double)this.sampleRate / (double)this.baudRate;
            this.computeTimings();
        }

        this.reset();
    }

    final State getState() {
        return this.state;
    }

    final DecoderConfig.SignalMode getMode() {
        return this.mode;
    }

    final double getSamplesPerBit() {
        return this.samplesPerBit;
    }

    final boolean isPendingReady() {
        return this.isPendingReady;
    }

    final int getBaudRate() {
        return this.baudRate;
    }

    final byte getLastByte() {
        return this.lastByte;
    }

    final boolean isLastByteValid() {
        return this.lastByteValid;
    }

    final double getQuarterBit() {
        return this.quarterBit;
    }

    final double getTwoFifthsBit() {
        return this.twoFifthsBit;
    }

    final double getThreeFifthsBit() {
        return this.threeFifthsBit;
    }

    final double getThreeQuartersBit() {
        return this.threeQuartersBit;
    }

    final double getOneAndQuarterBit() {
        return this.oneAndQuarterBit;
    }

    final double getOneAndThreeQuartersBit() {
        return this.oneAndThreeQuartersBit;
    }

    final double getTwoAndQuarterBit() {
        return this.twoAndQuarterBit;
    }

    final double getSixBit() {
        return this.sixBit;
    }

    /**
     * Returns to IDLE with fresh buffers and a null completedBuffer, so a finished frame not yet
     * taken is dropped along with its pending flag.
     */
    final void reset() {
        this.state = State.IDLE;
        this.bufferA = new byte[2048];
        this.bufferB = new byte[2048];
        this.activeBuffer = this.bufferA;
        this.completedBuffer = null;
        this.byteIndex = 0;
        this.completedLength = 0;
        this.bitMask = -128;
        this.isPendingReady = false;
        this.extraBytes = 0;
        this.lengthBytes = 0;
        this.lastByte = 0;
        this.lastByteValid = false;
    }

    /**
     * A value of 0 clears the masked bit and 1 sets it. Any other value leaves the old bit, which
     * may be left over from an earlier frame because buffers are not cleared, but it still
     * advances the mask.
     */
    final void processBit(byte value) {
        if (value == 0) {
            this.activeBuffer[this.byteIndex] = (byte)(this.activeBuffer[this.byteIndex] & ~this.bitMask & 255);
        } else if (value == 1) {
            this.activeBuffer[this.byteIndex] = (byte)(this.activeBuffer[this.byteIndex] | this.bitMask & 255);
        }

        // The & 127 drops the sign bit that the arithmetic shift copies in. Without it, -128 would
        // become -64 instead of 0x40 and would never reach 0.
        this.bitMask = (byte)(this.bitMask >> 1 & 127);
        // While byte 0 is filling, lastByte is cleared; once byte 1 has begun, lastByte mirrors
        // the finished byte 0.
        if (this.byteIndex < 2) {
            if (this.byteIndex != 0) {
                if (this.byteIndex == 1) {
                    this.lastByte = this.activeBuffer[0];
                    this.lastByteValid = true;
                }
            } else {
                this.lastByte = 0;
                this.lastByteValid = false;
            }
        }

        if (this.bitMask == 0) {
            this.bitMask = -128;
            // At the cap, later bytes keep overwriting index 2047 instead of running past the
            // buffer.
            if (this.byteIndex < 2047) {
                ++this.byteIndex;
            }

            // SILENCE frames are closed in setState. Only LENGTH mode counts bytes here, and only
            // when a filter array was given.
            if (this.mode != DecoderConfig.SignalMode.SILENCE) {
                if (this.mode == DecoderConfig.SignalMode.LENGTH) {
                    if (this.filters != null) {
                        int firstByte = this.activeBuffer[0] & 255;
                        // After the first byte, the frame continues only if the filter array is
                        // non-empty and byte 0 is 0. Otherwise it drops back to IDLE, which
                        // rewinds byteIndex.
                        if (this.byteIndex == 1) {
                            boolean matched = false;
                            Placeholder[] filterList = this.filters;
                            int filterCount = filterList.length;

                            for(int index = 0; index < filterCount; ++index) {
                                if (firstByte == 0) {
                                    matched = true;
                                    this.lengthBytes = 0;
                                    break;
                                }
                            }

                            if (!matched) {
                                this.setState(State.IDLE);
                            }
                        } else if (this.byteIndex == 4) {
                            Placeholder[] filterList = this.filters;
                            int filterCount = filterList.length;

                            for(int index = 0; index < filterCount; ++index) {
                                if (firstByte == 0) {
                                    this.extraBytes = 0;
                                    break;
                                }
                            }
                        } else if (this.byteIndex > 4 && this.byteIndex >= this.lengthBytes + this.extraBytes) {
                            // setState(IDLE) runs first and zeroes byteIndex and bitMask, then the
                            // swap hands over the filled buffer. If a frame is still pending, this
                            // one is discarded and its buffer is reused.
                            this.setState(State.IDLE);
                            if (!this.isPendingReady) {
                                if (this.activeBuffer == this.bufferA) {
                                    this.activeBuffer = this.bufferB;
                                    this.completedBuffer = this.bufferA;
                                } else {
                                    this.activeBuffer = this.bufferA;
                                    this.completedBuffer = this.bufferB;
                                }

                                this.isPendingReady = true;
                                this.byteIndex = 0;
                                this.bitMask = -128;
                                // The stored length is the length-byte sum, not the count of bytes
                                // received.
                                this.completedLength = this.lengthBytes + this.extraBytes;
                            }
                        }
                    }
                }
            }
        }

    }

    /**
     * Acts only on a real change, so asking for the current state does nothing.
     */
    final void setState(State newState) {
        State previousState = this.state;
        if (newState != this.state) {
            this.state = newState;
            // Entering IDLE always rewinds byteIndex and bitMask. In SILENCE mode, leaving DATA
            // with nothing pending first swaps buffers, so the bytes gathered become the frame.
            if (this.state == State.IDLE) {
                if (this.mode == DecoderConfig.SignalMode.SILENCE) {
                    if (previousState == State.DATA && !this.isPendingReady) {
                        if (this.activeBuffer == this.bufferA) {
                            this.activeBuffer = this.bufferB;
                            this.completedBuffer = this.bufferA;
                        } else {
                            this.activeBuffer = this.bufferA;
                            this.completedBuffer = this.bufferB;
                        }

                        this.isPendingReady = true;
                        // Counts only whole bytes; bits of a partly filled final byte are left
                        // out. For example, 43 bits give completedLength 5.
                        this.completedLength = this.byteIndex;
                        this.byteIndex = 0;
                        this.bitMask = -128;
                    }
                } else if (this.mode == DecoderConfig.SignalMode.LENGTH) {
                }

                this.byteIndex = 0;
                this.bitMask = -128;
            } else if (this.state == State.PREAMBLE) {
                // Starting a preamble lowers isPendingReady, so a frame not yet taken can be
                // overwritten by the next swap.
                this.isPendingReady = false;
                this.extraBytes = 0;
                this.lengthBytes = 0;
                this.byteIndex = 0;
                this.bitMask = -128;
            } else if (this.state == State.DATA) {
                this.lastByte = 0;
                this.lastByteValid = false;
            }
        }

        if (previousState != this.state) {
            if ((previousState != State.IDLE || this.state != State.PREAMBLE) && (previousState != State.PREAMBLE || this.state != State.DATA) && (previousState != State.DATA || this.state != State.IDLE) && previousState == State.PREAMBLE) {
            }
        }

    }

    /**
     * Copies exactly completedLength bytes from completedBuffer into a new array and lowers the
     * pending flag. Call it only once isPendingReady is true: before the first frame
     * completedBuffer is null, and System.arraycopy throws NullPointerException.
     */
    final byte[] takeDecodedBytes() {
        byte[] result = new byte[this.completedLength];

        System.arraycopy(this.completedBuffer, 0, result, 0, this.completedLength);
        this.isPendingReady = false;
        this.lastByteValid = false;
        this.lastByte = 0;
        return result;
    }

    /**
     * Each threshold is a fixed multiple of samplesPerBit. At 44.1 samples per bit, quarterBit is
     * 11.025 and sixBit is 264.6. They must be recomputed whenever samplesPerBit changes, as the
     * constructor does.
     */
    private void computeTimings() {
        this.quarterBit = this.samplesPerBit * 0.25D;
        this.twoFifthsBit = this.samplesPerBit * 0.4D;
        this.threeFifthsBit = this.samplesPerBit * 0.6D;
        this.threeQuartersBit = this.samplesPerBit * 0.75D;
        this.oneAndQuarterBit = this.samplesPerBit * 1.25D;
        this.oneAndThreeQuartersBit = this.samplesPerBit * 1.75D;
        this.twoAndQuarterBit = this.samplesPerBit * 2.25D;
        this.sixBit = this.samplesPerBit * 6.0D;
    }
}
