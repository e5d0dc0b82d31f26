/*
 * Plays a byte buffer as an audio tone. Each sendData call starts its own thread, which encodes
 * the buffer with ToneEncoder into 8-bit stereo PCM. Then, holding a lock shared by all instances,
 * the thread sets the music stream volume, swaps in a fresh static-mode AudioTrack and sleeps for
 * the clip's length. stopPlayback can cut playback short from another thread through the shared
 * audioTrack field, and volumeBoost raises the volume on later sends.
 */
package com.bbpos.audio;

import android.content.Context;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;

import com.bbpos.cswiper.ToneEncoder;

public class AudioSender extends BaseSender {
	private static final Object playbackLock = new Object();
	private Device device;
	private SenderSettings settings;
	private boolean volumeBoost;
	/**
	 * Volatile because stopPlayback reads and clears it from a thread other than the playback
	 * worker.
	 */
	private volatile AudioTrack audioTrack;

	public AudioSender(Device device, SenderSettings settings) {
		this.device = device;
		this.settings = settings;
	}

	@Override
	public final void sendData(final byte[] buffer) {
		new Thread(new Runnable() {
			@Override
			public final void run() {

				// Either long-preamble flag doubles the base preamble; the postamble is not
				// doubled.
				int preambleLength = (DeviceFlags.longPreamble || SenderSettings.longPreamble ? 2 : 1) * AudioConfig.preambleLength;
				int postambleLength = AudioConfig.postambleLength;
				double outputFrequency = settings.useCustomFrequency ? AudioConfig.outputFrequency : 3000.0;

				if (outputFrequency == 11025.0) {
					// Only at 11025 Hz are both lengths scaled by 3.675 and rounded up, e.g. 100
					// becomes 368.
					preambleLength = (int) Math.ceil(preambleLength * 3.675);
					postambleLength = (int) Math.ceil(postambleLength * 3.675);
				}
				log("[sendData] [run] preambleLength : " + preambleLength + ", postambleLength : " + postambleLength + ", outputFrequency : " + outputFrequency);
				
				byte[] rawAudioData;
				// A narrow range instead of == picks the default encoder parameter for 3000 Hz.
				if (outputFrequency > 2999.0 && outputFrequency < 3001.0) {
					rawAudioData = ToneEncoder.encode(buffer, outputFrequency, false, preambleLength, postambleLength, AudioConfig.encoderParamDefaultFrequency);
				} else {
					rawAudioData = ToneEncoder.encode(buffer, outputFrequency, false, preambleLength, postambleLength, AudioConfig.encoderParamCustomFrequency);
				}

				// Playback at 44100 Hz in stereo with 8-bit samples uses 88200 bytes per second,
				// so 44100 bytes give 500 ms and a delay of 530 ms.
				int useTime = (int) Math.ceil(1000.0 * rawAudioData.length / 88200.0);
				int delay = useTime + 30;
				settings.setPlaybackDuration(delay);

				// The lock is static, so sends from every instance play one at a time; the sleep
				// below keeps it held until the clip should be done.
				synchronized (playbackLock) {
					AudioManager audioManager = (AudioManager) device.getContext().getSystemService(Context.AUDIO_SERVICE);
					int originalVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC) - AudioConfig.volumeOffset;
					// Boost adds 4 steps, capped at the maximum: with maximum 15 and offset 3, 12
					// becomes 15.
					int volume = volumeBoost ? Math.min(audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC), originalVolume + 4) : originalVolume;

					audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, volume, 0);
					// If the system did not apply the volume, it warns and retries showing the
					// system volume UI.
					if (audioManager.getStreamVolume(AudioManager.STREAM_MUSIC) != volume) {
						device.reportWarning(Device.Warning.VOLUME_WARNING_NOT_ACCEPTED, "");
						audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, volume, AudioManager.FLAG_SHOW_UI);
					}


					// Releases the previous track before creating a new one; a stop that fails on a
					// track in a bad state is ignored, and the track is released all the same.
					AudioTrack previous = audioTrack;
					if (previous != null) {
						try {
							previous.stop();
						} catch (Exception e) {}
						previous.release();
						audioTrack = null;
					}
					
					// Static mode needs the whole clip in the buffer, so the size is at least the
					// data length.
					// The local reference stays valid when stopPlayback clears the field meanwhile.
					AudioTrack track = audioTrack = new AudioTrack(AudioManager.STREAM_MUSIC, 44100, AudioFormat.CHANNEL_OUT_STEREO, AudioFormat.ENCODING_PCM_8BIT, Math.max(AudioTrack.getMinBufferSize(44100, AudioFormat.CHANNEL_OUT_STEREO, AudioFormat.ENCODING_PCM_8BIT), rawAudioData.length), AudioTrack.MODE_STATIC);
					track.setStereoVolume(AudioTrack.getMaxVolume(), AudioTrack.getMaxVolume());
					track.write(rawAudioData, 0, rawAudioData.length);
					
					try {
						track.play();
					} catch (Exception e) {
						
					}
					
					try {
						Thread.sleep(delay);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}

				}
			}
		}).start();
	}

	@Override
	public final void stopPlayback() {
		// Reads the field once so the null check and the release act on the same track even if
		// sendData replaces it meanwhile.
		AudioTrack track = audioTrack;
		if (track != null) {
			try {
				track.stop();
			} catch (Exception e) {}
			track.release();
			audioTrack = null;
		}
		
	}

	protected final void toggleVolumeBoost() {
		volumeBoost = !volumeBoost;
	}

	protected final void disableVolumeBoost() {
		volumeBoost = false;
	}

	private void log(String message) {
	}
}
