/*
 * Holds up to 128 byte arrays in fixed slots and hands them out round-robin. add puts data in the
 * lowest free slot. take moves a shared cursor to the next occupied slot, wrapping once, and
 * returns that buffer, or null when the pool is empty. A caller drains a taken buffer with hasMore
 * and readChunk and then calls release to free its slot. Slots and the cursor are guarded by the
 * pool's monitor, and each buffer's read position by its own monitor.
 */
package app.device.connection;

public class BufferPool {

	/**
	 * Thrown by add when none of the 128 slots is null.
	 */
	static class PoolFullException  extends Exception {}

	public class PooledBuffer {

		private int slotIndex;
		private byte[] data;
		private int offset;

		private PooledBuffer(int slotIndex, byte[] data) {
			this.slotIndex = slotIndex;
			this.data = data;
		}

		/**
		 * The slot check runs under the pool's lock, which is taken only after this buffer's lock
		 * is dropped. Nulling data first makes hasMore return false for any reader still holding
		 * this buffer.
		 */
		void release() {
			synchronized (this) {
				data = null;
			}

			// make sure we are still in the correct pool slot
			// (someone might have replaced the object in the slot
			//  after calling release)
			synchronized (BufferPool.this) {
				if (slots[slotIndex] == this) {
					slots[slotIndex] = null;
				}
			}
		}

		public int getSlotIndex() {
			return slotIndex;
		}

		/**
		 * Only call this while hasMore is true, because data is null after release. For example,
		 * 1200 bytes come out as chunks of 500, 500 and 200.
		 */
		synchronized byte[] readChunk() {
			int chunkSize = Math.min(data.length - offset, BufferPool.this.chunkSize);
			byte[] chunk = new byte[chunkSize];
			System.arraycopy(data, offset, chunk, 0, chunkSize);
			offset += chunkSize;
			return chunk;
		}

		synchronized boolean hasMore() {
			return data != null && offset < data.length;
		}
	}

	/**
	 * Index of the slot that take returned last, or -1 when there is none.
	 */
	private int current = -1;
	private PooledBuffer[] slots = new PooledBuffer[128];
	private int chunkSize = 500;

	/**
	 * Scans forward from the slot after current. If nothing is found, it resets to -1 and, when
	 * allowed, rescans once from 0. For example, with slots 3 and 7 occupied and current at 7, the
	 * first pass finds nothing and the rescan lands on 3. Passing false on the rescan stops the
	 * recursion.
	 */
	private synchronized void advance(boolean allowWrap) {
		for (int i = current + 1; i < slots.length; i++) {
			if (slots[i] != null) {
				current = i;
				return;
			}
		}

		current = -1;
		if (allowWrap) {
			advance(false);
		}
	}

	private synchronized int findFreeSlot() throws PoolFullException {
		for (int i = 0; i < slots.length; i++) {
			if (slots[i] == null) {
				return i;
			}
		}

		throw new PoolFullException();
	}

	private synchronized PooledBuffer currentSlot() {
		return current == -1 ? null : slots[current];
	}

	public synchronized void add(byte[] data) throws PoolFullException {
		int freeIdx = findFreeSlot();
		PooledBuffer pb = new PooledBuffer(freeIdx, data);
		slots[freeIdx] = pb;
	}

	/**
	 * release re-enters this object's monitor, which Java allows because the lock is already held.
	 */
	synchronized void clear() {
		for (PooledBuffer s : slots) {
			if (s != null) {
				s.release();
			}
		}


		current = -1;
	}

	/**
	 * An unreleased buffer keeps coming back: with only slot 0 occupied, every call wraps around
	 * and returns it again.
	 */
	public synchronized PooledBuffer take() {
		advance(true);
		return currentSlot();
	}
}
