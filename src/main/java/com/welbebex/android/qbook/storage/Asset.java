package com.welbebex.android.qbook.storage;

import java.io.Serializable;

/**
 * A media file of an element: its type (image/png, audio/mpeg...), its role (addInfo: normal,
 * selected, a play suffix...), the app asset's file name and its duration in seconds.
 */
public class Asset implements Serializable {
	private final int id;
	private final String type;
	private final String addInfo;
	private final String fileName;
	private final double duration;

	public Asset(int id, String type, String addInfo, String fileName, double duration) {
		this.id = id;
		this.type = type == null ? "" : type;
		this.addInfo = addInfo == null ? "" : addInfo;
		this.fileName = fileName;
		this.duration = duration;
	}

	public int getId() {
		return id;
	}

	public String getType() {
		return type;
	}

	public String getAddInfo() {
		return addInfo;
	}

	public String getFileName() {
		return fileName;
	}

	public double getDuration() {
		return duration;
	}
}
