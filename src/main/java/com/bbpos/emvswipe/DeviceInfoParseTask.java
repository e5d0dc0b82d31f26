/*
 * Checks a reply whose first two bytes are 80 and 0x01, passes its device info to reader.listener,
 * then wakes the thread waiting on DeviceConnection.RESPONSE_LOCK. Two checksums are tested: the
 * last byte against the rest of the packet, then the byte after the declared data. Tags D7, D3, D4
 * and DF3A reach onDeviceInfo only when both match. Any exception, including an index error on a
 * short packet, reports COMM_ERROR and skips the wake-up.
 */
package com.bbpos.emvswipe;

import java.util.Hashtable;
import java.util.List;

final class DeviceInfoParseTask implements Runnable {
	private DeviceInfoReader reader;
	private final byte[] packet;

	DeviceInfoParseTask(DeviceInfoReader reader, byte[] packet){
		this.reader = reader;
		this.packet = packet;
	}

	@Override
	public final void run() {
		byte[] data;
		int crc;

		try{
			// Packets of any other kind return silently and leave the response unset.
			if(packet[0] != 80 || packet[1] != 0x01){
				return;
			}

			// header crc
			data = new byte[packet.length - 1];
			System.arraycopy(packet, 0, data, 0, data.length);
			// The checksum covers every byte but the last; for a 12-byte packet, bytes 0 to 10 are
			// compared with byte 11.
			crc = Checksum.compute(data);
			if(crc != packet[data.length]){
				// No response is set, so the handshake fails when it times out.
				reader.listener.onError(EmvSwipeController.Error.CRC_ERROR, "");
				return;
			} else{
				if(packet.length > 2 && packet[0] == 80 && packet[1] == 0x01 && packet.length >= 5){
					// Bytes 3 and 4 hold the data length, big-endian; the length >= 5 test ensures
					// both exist.
					int dataLength = ((packet[3] & 0xff) << 8) | (packet[4] & 0xff);
					// For example, length 6 needs at least 12 bytes: the checksum of bytes 0 to 10
					// must equal byte 11, and bytes 5 to 10 are parsed. A packet that is shorter,
					// or whose checksum fails, skips onDeviceInfo but still sets the response
					// below.
					if(packet.length >= 5 + dataLength + 1){
						// full crc
						data = new byte[5 + dataLength];
						System.arraycopy(packet, 0, data, 0, data.length);
						crc = Checksum.compute(data);
						if(crc == packet[data.length]){
							data = new byte[dataLength];
							System.arraycopy(packet, 5, data, 0, data.length);
							String dataString = HexCodec.toHex(data);
							List<Tlv> decodedTLVs = LengthEncoder.parse(dataString);
							// A missing tag throws; the catch below reports it, and the handshake
							// fails when it times out.
							String firmwareVersion = LengthEncoder.find(decodedTLVs, "D7").value;
							String productId = LengthEncoder.find(decodedTLVs, "D3").value;
							String packetFormatId = LengthEncoder.find(decodedTLVs, "D4").value;
							String maxSendPacketSize = LengthEncoder.find(decodedTLVs, "DF3A").value;

							Hashtable<String, String> values = new Hashtable<String, String>();
							values.put("firmwareVersion", firmwareVersion);
							values.put("productId", productId);
							values.put("packetFormatId", packetFormatId);
							values.put("maxSendPacketSize", maxSendPacketSize);
							reader.listener.onDeviceInfo(values);
						}
					}
				}
			}

			// The empty, non-null array tells HandshakeTask the handshake succeeded.
			DeviceConnection.response = new byte[0];
			// notify wakes a single waiter and must be called while holding the lock.
			synchronized(DeviceConnection.RESPONSE_LOCK){
				DeviceConnection.RESPONSE_LOCK.notify();
			}
		} catch(Exception e){
			// The response is left unset here, so the waiting handshake ends only by its timeout.
			reader.listener.onError(EmvSwipeController.Error.COMM_ERROR, "");
		}
	}
}
