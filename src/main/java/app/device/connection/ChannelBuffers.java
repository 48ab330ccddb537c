/*
 * Collects bytes per channel index from 0 to 127 in streams that are created on first append.
 * drain returns a channel's bytes and discards them, and clear discards every channel. Indexes
 * outside that range throw ArrayIndexOutOfBoundsException.
 */
package app.device.connection;

import java.io.ByteArrayOutputStream;

class ChannelBuffers {

	private ByteArrayOutputStream[] buffers =
			new ByteArrayOutputStream[128];

	synchronized void append(int channel, byte[] data) {
		if (buffers[channel] == null) {
			buffers[channel] = new ByteArrayOutputStream();
		}

		buffers[channel].write(data, 0, data.length);
	}

	synchronized void clear() {
		for (int i = 0; i < buffers.length; i++) {
			buffers[i] = null;
		}
	}

	synchronized byte[] drain(int channel) {
		if (buffers[channel] == null) {
			// A channel with nothing appended drains to an empty array, not null.
			return new byte[0];
		}

		byte[] data = buffers[channel].toByteArray();
		buffers[channel] = null;
		return data;
	}
}
