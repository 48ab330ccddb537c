/*
 * Holds a two-byte header, a padding count in the low four bits of the first byte followed by a
 * checksum byte, and converts between these fields and their byte form.
 */
package app.device.connection;

import android.annotation.SuppressLint;

import java.nio.ByteBuffer;

@SuppressLint("DefaultLocale")
class MessageHeader {

	private int padding;
	private byte checksum;

	MessageHeader(int padding, byte checksum) {
		if (padding < 0 || padding > 0xf) {
			throw new IllegalArgumentException("invalid value for padding");
		}

		this.padding = padding;
		this.checksum = checksum;
	}

	MessageHeader(byte[] data) {
		if (data.length != 2) {
			throw new IllegalArgumentException(String.format(
					"header must be %d bytes", 2));
		}

		ByteBuffer buffer = ByteBuffer.wrap(data);
		// The upper four bits of the first byte are dropped, so 0x3A reads as padding 10.
		padding = buffer.get() & 0x0f;
		checksum = buffer.get();
	}

	int getChecksum() {
		// Returned sign-extended, so a stored 0xff comes back as -1.
		return checksum;
	}

	int getPadding() {
		return padding;
	}

	byte[] toBytes() {
		ByteBuffer buffer =
				ByteBuffer.allocate(2);
		buffer.put((byte) padding);
		buffer.put(checksum);
		return buffer.array();
	}
}
