package com.welbebex.android.qbook.storage;

import java.io.Serializable;

/**
 * A trigger of a page: its target's name, its start time in milliseconds and whether it starts
 * by itself.
 */
public class Anim implements Serializable {
	public boolean enabled = true;
	protected String name;
	protected int time;
	protected boolean autoStart;

	public String getName() {
		return name;
	}

	public int getTime() {
		return time;
	}

	public boolean isAutoStart() {
		return autoStart;
	}
}
