package standin;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowAudioTrack;

import java.util.ArrayDeque;

/**
 * Stand-in helper (not the SDK's code): the audio jack of a stand-in reader. Plugging in is the
 * sticky headset-plug broadcast; the reader hears the phone through ShadowAudioTrack's data
 * listener and speaks through ShadowAudioRecord's source, silence when it has nothing to say.
 */
public abstract class AudioJack implements ShadowAudioTrack.OnAudioDataWrittenListener, ShadowAudioRecord.AudioRecordSource {
    protected final Context context;
    private final ArrayDeque<Short> out = new ArrayDeque<Short>();

    protected AudioJack(Context context) {
        this.context = context;
    }

    public void plugIn() {
        ShadowAudioTrack.addAudioDataListener(this);
        ShadowAudioRecord.setSource(this);
        headset(1);
    }

    public void unplug() {
        ShadowAudioTrack.removeAudioDataListener(this);
        headset(0);
    }

    private void headset(int state) {
        Intent intent = new Intent(Intent.ACTION_HEADSET_PLUG);
        intent.putExtra("state", state);
        intent.putExtra("microphone", 1);
        context.sendStickyBroadcast(intent);
        Shadows.shadowOf(Looper.getMainLooper()).idle();
    }

    /** Queues samples for the phone's microphone. */
    public void speak(short[] samples) {
        synchronized (out) {
            for (short s : samples)
                out.add(s);
            out.notifyAll();
        }
    }

    /** Sends a frame in the F2F line code, its checksum appended. */
    public void send(byte[] frameWithoutChecksum) {
        speak(AudioLine.speak(AudioLine.withChecksum(frameWithoutChecksum)));
    }

    @Override
    public int readInShortArray(short[] buffer, int offset, int size, boolean isBlocking) {
        synchronized (out) {
            int i = 0;
            for (; i < size && !out.isEmpty(); i++)
                buffer[offset + i] = out.poll();
            if (i == 0) {
                // silence comes at the pace of the line
                try {
                    out.wait(Math.max(1, size * 1000L / AudioLine.SAMPLE_RATE));
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
            }
            for (; i < size; i++)
                buffer[offset + i] = 0;
            return size;
        }
    }

    @Override
    public int readInByteArray(byte[] buffer, int offset, int size, boolean isBlocking) {
        short[] samples = new short[size / 2];
        readInShortArray(samples, 0, samples.length, isBlocking);
        for (int i = 0; i < samples.length; i++) {
            buffer[offset + 2 * i] = (byte) samples[i];
            buffer[offset + 2 * i + 1] = (byte) (samples[i] >> 8);
        }
        return samples.length * 2;
    }
}
