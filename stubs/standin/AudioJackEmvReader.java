package standin;

import android.content.Context;
import android.media.AudioFormat;
import android.media.AudioTrack;

/**
 * Stand-in for the audio-jack EMV and swipe reader (a device: not rebuilt): the EmvReader on an
 * AudioJack. It hears the SDK's DeviceCommand frames as Manchester packets at 3000 baud and
 * answers in the F2F line code.
 */
public final class AudioJackEmvReader extends EmvReader {
    private final AudioJack jack;
    /** the reader hears only packets with at least this many preamble bits */
    public volatile int minPreambleBits;

    public AudioJackEmvReader(Context context, byte[] dataKey) {
        super(dataKey);
        jack = new AudioJack(context) {
            @Override
            public void onAudioDataWritten(AudioTrack audioTrack, byte[] audioData, AudioFormat format) {
                AudioLine.Heard heard = AudioLine.listen(audioData, 3000.0);
                if (heard.preambleBits >= minPreambleBits)
                    onFrame(heard.packet);
            }
        };
    }

    public void plugIn() {
        jack.plugIn();
    }

    public void unplug() {
        jack.unplug();
    }

    @Override
    protected void send(byte[] frameWithoutChecksum) {
        jack.send(frameWithoutChecksum);
    }

    /** Frames broken on the line: each checksum is off by one bit. */
    public void garble(int frames) {
        for (int i = 0; i < frames; i++)
            jack.speak(AudioLine.speak(new byte[] { (byte) 0xF1, ACCEPTED, 0, 1 }));
    }
}
