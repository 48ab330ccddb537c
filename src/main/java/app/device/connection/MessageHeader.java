package app.device.connection;

import android.annotation.SuppressLint;

import java.nio.ByteBuffer;

@SuppressLint("DefaultLocale")
class MessageHeader {

	private int padding;
	private byte value;

	MessageHeader(int padding, byte value) {
		if (padding < 0 || padding > 0xf) {
			throw new IllegalArgumentException("invalid value for padding");
		}

		this.padding = padding;
		this.value = value;
	}

	MessageHeader(byte[] data) {
		if (data.length != 2) {
			throw new IllegalArgumentException(String.format(
					"header must be %d bytes", 2));
		}

		ByteBuffer buffer = ByteBuffer.wrap(data);
		padding = buffer.get() & 0x0f;
		value = buffer.get();
	}

	int getValue() {
		return value;
	}

	int getPadding() {
		return padding;
	}

	byte[] toBytes() {
		ByteBuffer buffer =
				ByteBuffer.allocate(2);
		buffer.put((byte) padding);
		buffer.put(value);
		return buffer.array();
	}
}
