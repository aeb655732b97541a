package com.welbebex.android.qbook.storage;

import java.io.Serializable;

/**
 * Base of everything placed on a page: id, name, rectangle and rotation in the book's design
 * size. The getters give pixels, the design values times the scale of the opened book.
 */
public class Marker implements Serializable {
	static double scale = 1.0;

	protected int id;
	protected String name;
	protected final double x, y, width, height, rotation;

	public Marker(int id, String name, double x, double y, double width, double height, double rotation) {
		this.id = id;
		this.name = name;
		this.x = x;
		this.y = y;
		this.width = width;
		this.height = height;
		this.rotation = rotation;
	}

	public int getId() {
		return id;
	}

	public String getName() {
		return name;
	}

	public double getScale() {
		return scale;
	}

	public double getX() {
		return x * scale;
	}

	public double getY() {
		return y * scale;
	}

	public double getWidth() {
		return width * scale;
	}

	public double getHeight() {
		return height * scale;
	}
}
