package com.valtavik.speech;

/**
 * One slot of AudioPlayer's queue: a producer appends PCM bytes, the play thread writes them out
 * and resets the slot. The array holds at least minSize bytes, since the player always writes
 * that many.
 */
public class AudioQueueBuffer {
	private final byte[] data;
	private final int capacity;
	// Written by the producer, read and reset by the play thread.
	private volatile int size;

	public AudioQueueBuffer(int capacity, int minSize) {
		this.capacity = capacity;
		this.data = new byte[Math.max(capacity, minSize)];
	}

	/**
	 * Appends up to the free room of the buffer and returns how many bytes it took.
	 */
	public int write(byte[] buffer, int offset, int length) {
		int count = Math.min(length, capacity - size);
		System.arraycopy(buffer, offset, data, size, count);
		size += count;
		return count;
	}

	public byte[] getData() {
		return data;
	}

	public int getSize() {
		return size;
	}

	public boolean isEmpty() {
		return size == 0;
	}

	public void reset() {
		size = 0;
	}
}
