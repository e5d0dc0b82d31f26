package com.bbpos.cswiper;

/**
 * The framing mode and the reader's input variant of a receive session. SignalSession extends
 * this class, so SignalSession.SignalMode and SignalSession.ReaderType are these same enums.
 */
public class DecoderConfig {
    /**
     * SILENCE: a frame ends when the line goes quiet; LENGTH: it ends after the byte count in its
     * header.
     */
    public enum SignalMode {
        SILENCE,
        LENGTH
    }

    /**
     * The reader's input variant; its ordinal is stored in the config string.
     */
    public enum ReaderType {
        /**
         * The ordinal is stored, so NORMAL must stay first and new variants must go at the end, or
         * stored configs read as another variant.
         */
        NORMAL,
        DiffNew2K
    }
}
