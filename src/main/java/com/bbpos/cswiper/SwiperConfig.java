package com.bbpos.cswiper;

/**
 * Audio link options.
 */
final class SwiperConfig {
    /**
     * True when the reader takes commands with no leading wake-up tone.
     */
    static boolean isUsingCommandAudioJack = false;
}
