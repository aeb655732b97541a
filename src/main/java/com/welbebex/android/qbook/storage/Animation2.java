package com.welbebex.android.qbook.storage;

/**
 * An event trigger row: the target identifiers name what it starts, the options give its start
 * time in milliseconds.
 */
public class Animation2 extends Anim {
	public Animation2(Boolean autoStart, Boolean repeat, String targetIdentifiers, String options) {
		this.autoStart = autoStart;
		this.name = targetIdentifiers;
		try {
			this.time = Integer.parseInt(options.trim());
		} catch (NumberFormatException e) {
			this.time = 0;
		}
	}
}
