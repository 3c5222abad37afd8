package com.obrozo.thinkgear;

// fixed-size circular buffer of int values
public class CircularBuffer {
	public int buffer_length;
	public int[] buffer;

	/**
	 * Next slot to write. Once the buffer has wrapped, it also holds the oldest value; before
	 * that, unwritten zeros count as the oldest data.
	 */
	private int writePos;

	// constructor
	public CircularBuffer(int param_buffer_length) {
		buffer_length = param_buffer_length;
		buffer = new int[buffer_length];
		writePos = 0;
	}

	public void addvalue(int param_value) {
		// add the value one-by-one
		buffer[writePos] = param_value;
		writePos++;

		if (writePos == buffer_length) {
			writePos = 0;
		}
	}

	// index from 0 (oldest) to max size

	public int getindexdata(int para_index) {
		// para_index must be 0 to buffer_length - 1. Example: with length 4 and writePos 3, index
		// 2 maps to slot 1.
		int real_index = (writePos + para_index < buffer_length) ? (writePos + para_index)
				: (para_index - buffer_length + writePos);
		return buffer[real_index];
	}

	// from old data to new data
	public double[] getunfold() {
		// Slots writePos to the end are copied first, then 0 to writePos - 1, so the result runs
		// from oldest to newest.
		double[] unfold_buffer = new double[buffer_length];
		// firstorder the buffer
		for (int i = writePos; i < buffer_length; i++) {
			unfold_buffer[i - writePos] = buffer[i];
		}
		for (int i = 0; i < writePos; i++) {
			unfold_buffer[buffer_length + i - writePos] = buffer[i];
		}
		return unfold_buffer;
	}

	// get the index data
	public double[] getunfold(int start_index, int end_index) {
		// firstorder the buffer
		double[] unfold_buffer = new double[end_index - start_index + 1];
		// Both start_index and end_index are included.
		for (int i = start_index; i <= end_index; i++) {
			unfold_buffer[i - start_index] = getindexdata(i);
		}
		return unfold_buffer;
	}

	// overwrite the value at the given index, counted from the oldest data
	public void setindexdata(int param_value, int para_index) {
		int real_index = (writePos + para_index < buffer_length) ? (writePos + para_index)
				: (para_index - buffer_length + writePos);
		buffer[real_index] = param_value;
	}
}
