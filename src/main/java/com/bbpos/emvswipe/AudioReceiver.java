/*
 * Records 16-bit mono PCM at 44100 Hz on a background thread and feeds each sample to a
 * SignalDecoder. Each decoded frame has its length and checksum checked before it goes to
 * DeviceConnection. Frames whose first byte is 0xF1 go to handleStatus, and other valid frames
 * become a DeviceCommand for dispatch. start must run before anything is decoded; release ends the
 * loop, joins the thread and frees the recorder, and both methods hold one static lock.
 * startCapture and stopCapture keep a raw copy of the recorded bytes alongside decoding.
 */
package com.bbpos.emvswipe;

import android.media.AudioFormat;
import android.media.AudioRecord;

import java.io.ByteArrayOutputStream;
import java.util.Locale;

final class AudioReceiver {
	/**
	 * Outcome of checking one decoded frame; LENGTH_INCORRECT covers frames too short for their
	 * header and a failed one-byte-shorter fallback.
	 */
	enum DecodeResult {
		SUCCESS,
		CRC_ERROR,
		LENGTH_INCORRECT,
	}

	/**
	 * Static, so every instance shares it, and start and release never overlap.
	 */
	private static final Object LOCK = new Object();
	protected static final byte[] HEADER_BYTES = new byte[]{ 0x56, 0x69, (byte)0xB5, (byte)0x87 };
	private AudioRecord recorder;
	/**
	 * Fifty times the platform minimum for this format, so the recorder can buffer audio while the
	 * loop decodes.
	 */
	private static final int BUFFER_SIZE = AudioRecord.getMinBufferSize(44100,
			AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT) * 50;
	private SignalDecoder decoder;
	/**
	 * Volatile because callers change it from other threads while the record loop polls it on each
	 * pass.
	 */
	private volatile boolean running = false;
	private Thread recordThread;
	/**
	 * Counts bytes, not samples: the loop subtracts each read's byte count and decodes nothing
	 * while the value is above zero.
	 */
	private volatile int warmupSamples;
	private boolean capturing = false;
	private ByteArrayOutputStream sampleBuffer = new ByteArrayOutputStream();
	private DeviceConnection device;
	/**
	 * Set only by frames that fail their check and whose hex starts with one of two fixed
	 * prefixes; nothing here clears it.
	 */
	protected boolean wakeupSeen = false;
	/**
	 * Counts failed frames in a row; any valid frame resets it to 0.
	 */
	protected int errorCount = 0;

	protected AudioReceiver(DeviceConnection device){
		this.device = device;
		initDecoder();
	}

	/**
	 * A fresh decoder drops any partly assembled frame; the constructor calls this before start
	 * can run.
	 */
	protected final void initDecoder(){
		decoder = new SignalDecoder(SignalDecoder.Phase.SILENCE, Config.MARK_FREQUENCY, 44100,
				Config.SPACE_FREQUENCY, null, Config.THRESHOLD);
	}

	protected final boolean isRunning(){
		return running;
	}

	/** True once the samples dropped at the start of recording are behind it. */
	protected final boolean isWarm(){
		return running && warmupSamples <= 0;
	}

	protected final void start(){
		synchronized(LOCK){
			// A second start while running returns at once, so only one record thread exists.
			if(running){ return; }
			running = true;

			// Exceptions are ignored here because a recorder left over from an earlier start may
			// already be stopped.
			try{
				if(recorder != null){
					recorder.stop();
				}
			} catch(Exception e){}
			recorder = new AudioRecord(Config.AUDIO_SOURCE, 44100, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, BUFFER_SIZE);
			// give the microphone time to become available
			if(recorder.getState() == AudioRecord.STATE_UNINITIALIZED){
				try{
					Thread.sleep(200);
				} catch(InterruptedException e){
					e.printStackTrace();
				}
				// The second check waits longer, so startRecording is tried after at most 1.2 s of
				// waiting.
				if(recorder.getState() == AudioRecord.STATE_UNINITIALIZED){
					try{
						Thread.sleep(1000);
					} catch(InterruptedException e){
						e.printStackTrace();
					}
				}
			}
			try{
				recorder.startRecording();
			} catch(IllegalStateException e){
				// the microphone never came: released, so that a later start tries again
				recorder.release();
				recorder = null;
				running = false;
				throw e;
			}
		}

		// set here too, so that isWarm is false until the record loop has dropped the warmup
		warmupSamples = 26460;
		// The loop reads up to 4096 bytes per pass, and after release clears running it ends once
		// the read in progress returns.
		recordThread = new Thread(new Runnable(){
			@Override
			public final void run(){
				byte[] buffer = new byte[4096];

				// bytes discarded at the start of recording
				warmupSamples = 26460;

				while(running){
					int length = recorder.read(buffer, 0, buffer.length);
					if(warmupSamples > 0){
						warmupSamples -= length;
						continue;
					}

					if(length > 0){
						if(capturing){
							sampleBuffer.write(buffer, 0, length);
						}
						// Samples are little-endian byte pairs; for example 0x34 then 0x12 gives
						// 0x1234, and an odd trailing byte is dropped.
						for(int i = 0; i < length - 1; i += 2){
							short currentSample = (short)(((buffer[i] & 0xFF) | (buffer[i + 1] & 0xFF) << 8));
							byte[] packet = null;
							// feed returns true only when a whole frame has been assembled, and
							// takeFrame then hands it over.
							if(decoder.feed(currentSample)){
								packet = decoder.takeFrame();
							}
							if(packet != null){
								byte[] data = packet;
								DecodeResult result;
								// A status frame is three bytes and a checksum; longer packets are
								// cut to those four bytes once the checksum matches.
								if(data.length >= 4){
									if(data[0] == (byte)0xF1){
										byte[] input;
										input = new byte[3];
										System.arraycopy(data, 0, input, 0, input.length);
										if(Checksum.compute(input) != data[input.length]){
											result = DecodeResult.CRC_ERROR;
										} else{
											data = new byte[4];
											System.arraycopy(packet, 0, data, 0, data.length);
											result = DecodeResult.SUCCESS;
										}
									} else{
										if(data.length < 5){
											result = DecodeResult.LENGTH_INCORRECT;
										} else{
											// Bytes 2 and 3 give the data length, big-endian. For
											// example 0x00, 0x03 means 3, so the packet needs at
											// least 8 bytes; the checksum of bytes 0 to 6 is
											// compared with byte 7, and any later bytes are
											// dropped.
											int dataLength = ((data[2] & 0xff) << 8) | (data[3] & 0xff);
											if(data.length >= 5 + dataLength){
												byte[] input;
												input = new byte[4 + dataLength];
												System.arraycopy(packet, 0, input, 0, input.length);
												if(Checksum.compute(input) != data[input.length]){
													result = DecodeResult.CRC_ERROR;
												} else{
													data = new byte[5 + dataLength];
													System.arraycopy(packet, 0, data, 0, data.length);
													result = DecodeResult.SUCCESS;
												}
											} else if(data[0] == 0x51 && (data[1] & 0x80) != 0){
												// retry with the length one byte shorter
												if(data.length < 5 + dataLength - 1){
													result = DecodeResult.LENGTH_INCORRECT;
												} else{
													byte[] input;
													input = new byte[4 + dataLength - 1];
													System.arraycopy(packet, 0, input, 0, input.length);
													if(Checksum.compute(input) != data[input.length]){
														result = DecodeResult.LENGTH_INCORRECT;
													} else{
														data = new byte[5 + dataLength - 1];
														System.arraycopy(packet, 0, data, 0, data.length);
														result = DecodeResult.SUCCESS;
													}
												}
											} else{
												result = DecodeResult.LENGTH_INCORRECT;
											}
										}
									}
								} else{
									result = DecodeResult.LENGTH_INCORRECT;
								}

								String msg = "in: " + HexCodec.toHex(data);
								if(result == DecodeResult.SUCCESS){
									msg += " (CRC Success)";
								} else{
									String frameHex = HexCodec.toHex(data).toLowerCase(Locale.ENGLISH);
									// Only frames that failed their check can set wakeupSeen.
									if(frameHex.startsWith("4b0000fe") || frameHex.startsWith("0212")){
										wakeupSeen = true;
									}

									if(result == DecodeResult.CRC_ERROR){
										msg += " (CRC Error)";
									} else if(result == DecodeResult.LENGTH_INCORRECT){
										msg += " (Length Incorrect)";
									}
								}
								DebugLog.flush();
								// checkTimeout runs for every decoded frame, whatever its result.
								device.checkTimeout();
								if(result == DecodeResult.SUCCESS){
									errorCount = 0;
									if(data[0] == (byte)0xF1){
										device.handleStatus(new StatusMessage(data[1], data[2]));
									} else{
										try{
											// data holds the header, the data and the CRC; the short 0x51
											// frame's header gives one byte more than it holds.
											int dataLength = data.length - 5;
											byte[] commandData = new byte[dataLength];
											System.arraycopy(data, 4, commandData, 0, commandData.length);
											device.dispatch(new DeviceCommand(data[0], data[1], commandData));
										} catch(Exception e){
											device.reportError(EmvSwipeController.Error.COMM_ERROR, "");
										}
									}
								} else if(!Config.ignoreErrors){
									++errorCount;
									// Equality, not >=, so a run of failures reports only once
									// until a valid frame resets the count.
									if(errorCount == 3){
										device.reportError(EmvSwipeController.Error.COMM_ERROR, "");
									}
								}
							}
						}
					}
				}
			}
		});
		recordThread.start();
	}

	protected final void startCapture(){
		// The buffer is emptied first, so stopCapture returns only bytes recorded after this call.
		sampleBuffer.reset();
		capturing = true;
	}

	protected final short[] stopCapture(){
		capturing = false;
		byte[] rawData = sampleBuffer.toByteArray();
		sampleBuffer.reset();
		// Uses the same little-endian pairing as the record loop.
		short[] shortData = new short[rawData.length / 2];
		for(int i = 0; i < rawData.length; i += 2){
			shortData[i/2] = (short)(((rawData[i] & 0xFF) | (rawData[i + 1] & 0xFF) << 8));
		}
		return shortData;
	}

	protected final void release(){
		synchronized(LOCK){
			// running is cleared before the join so that the loop can end. The recorder is stopped
			// only after the thread has finished, and setting it to null lets start run again.
			running = false;
			if(recordThread != null){
				try{ recordThread.join(); }catch(InterruptedException e){}
			}

			if(recorder != null){
				try{
					recorder.stop();
				} catch(Exception e){}
				recorder.release();
				recorder = null;
			}
		}
	}
}
