package com.welbebex.android.qbook.storage;

import java.io.Serializable;

/**
 * When a word of a text block sounds: its start and length in the block text, its time and
 * duration in seconds.
 */
public class WordTiming implements Serializable {
	private final int start;
	private final int length;
	private final double time;
	private final double duration;

	public WordTiming(int start, int length, double time, double duration) {
		this.start = start;
		this.length = length;
		this.time = time;
		this.duration = duration;
	}

	public int getStart() {
		return start;
	}

	public int getLength() {
		return length;
	}

	public double getTime() {
		return time;
	}

	public double getDuration() {
		return duration;
	}
}
