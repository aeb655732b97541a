/*
 * Describes one page element in two stages: the constructor keeps its geometry and row attributes,
 * and loadAssets(db) reads what other tables hold for the element's id into its fields and lists.
 * The lists start empty, are only appended to by loadAssets and are handed out live by the
 * getters, so a second loadAssets call adds all its rows again after the first ones. The view
 * attached to the element is kept alongside it but is not serialized.
 */
package com.welbebex.android.qbook.storage;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

/**
 * An element of a page. Its name is its identifier; the command is the row's extra attribute and
 * the accessibility label its additional info. loadAssets fills in what other tables hold for it.
 */
public class Element extends Marker {
	private final int type;
	private final Page page;
	private final boolean visible;
	private final String accessibilityLabel;
	private final boolean parallax;
	private final int parallaxIntensity;
	private final int groupOrder;
	private final int parentId;
	private final String command;
	/**
	 * Stays -1 when the elements row is missing or its hidden_index is NULL.
	 */
	private int hiddenIndex = -1;
	private boolean animated;
	private boolean looping;
	/**
	 * Empty until a text_attributes row is found; fontName and textColor stay null and fontSize 0
	 * without one.
	 */
	private String text = "";
	private String fontName;
	private double fontSize;
	private String textColor;
	private final List<Asset> assets = new ArrayList<>();
	private final List<Property> properties = new ArrayList<>();
	private final List<Word> words = new ArrayList<>();
	private final List<WordTiming> timings = new ArrayList<>();
	private final List<Anim> animations = new ArrayList<>();
	/**
	 * Transient because Marker is Serializable and a View cannot be; after deserialization this is
	 * null until setView.
	 */
	private transient View view;

	public Element(int id, String identifier, int type, Page page, int zOrder, String pageName,
			double x, double y, double width, double height, double rotation, int loadingPriority,
			double opacity, boolean visible, String additionalInfo, boolean parallax,
			int parallaxIntensity, int groupOrder, int parentId, String command) {
		super(id, identifier, x, y, width, height, rotation);
		this.type = type;
		this.page = page;
		this.visible = visible;
		this.accessibilityLabel = additionalInfo;
		this.parallax = parallax;
		this.parallaxIntensity = parallaxIntensity;
		this.groupOrder = groupOrder;
		this.parentId = parentId;
		this.command = command;
	}

	/**
	 * Loads the element's flags, assets, properties, text with its words and timings, and its
	 * event triggers.
	 */
	public void loadAssets(SQLiteDatabase db) {
		// The id as a bind parameter, shared by every query below.
		String[] args = {id + ""};
		Cursor c = db.rawQuery("SELECT hidden_index, animated, looping FROM elements WHERE id = ?", args);
		// Only the first matching row is read; animated and looping are true only for a stored 1,
		// so 2 or NULL counts as false.
		if (c.moveToNext()) {
			hiddenIndex = c.isNull(0) ? -1 : c.getInt(0);
			animated = c.getInt(1) == 1;
			looping = c.getInt(2) == 1;
		}
		c.close();
		// Ordered by asset id, so this is the order in which ButtonView.loadFrames builds frames
		// and openAudio finds the first audio.
		c = db.rawQuery("SELECT id, type, add_info, filename, duration FROM assets WHERE element_id = ? ORDER BY id", args);
		while (c.moveToNext()) {
			assets.add(new Asset(c.getInt(0), c.getString(1), c.getString(2), c.getString(3), c.getDouble(4)));
		}
		c.close();
		// Ordering by rowid keeps the order in which the rows were inserted.
		c = db.rawQuery("SELECT value FROM element_properties WHERE element_id = ? ORDER BY rowid", args);
		while (c.moveToNext()) {
			properties.add(new Property(c.getString(0)));
		}
		c.close();
		c = db.rawQuery("SELECT text, font_name, font_size, color FROM text_attributes WHERE element_id = ?", args);
		if (c.moveToNext()) {
			text = c.getString(0);
			fontName = c.getString(1);
			fontSize = c.getDouble(2);
			textColor = c.getString(3);
		}
		c.close();
		// Ordered by text_start so the words follow the block text; each Word keeps this element
		// as its text block.
		c = db.rawQuery("SELECT id, type, text, x, y, width, height, text_start, text_length FROM words WHERE element_id = ? ORDER BY text_start", args);
		while (c.moveToNext()) {
			words.add(new Word(c.getInt(0), c.getInt(1), c.getString(2), c.getDouble(3), c.getDouble(4),
					c.getDouble(5), c.getDouble(6), c.getInt(7), c.getInt(8), this));
		}
		c.close();
		// Ordered by time, the order TextBlockView walks when it highlights and schedules words.
		c = db.rawQuery("SELECT text_start, text_length, time, duration FROM word_timings WHERE element_id = ? ORDER BY time", args);
		while (c.moveToNext()) {
			timings.add(new WordTiming(c.getInt(0), c.getInt(1), c.getDouble(2), c.getDouble(3)));
		}
		c.close();
		// Rows with NULL options are skipped; a non-numeric options value gives Animation2 a start
		// time of 0.
		c = db.rawQuery("SELECT autostart, repeat, target_identifiers, options FROM event_trigger_options WHERE element_id = ? AND options IS NOT NULL", args);
		while (c.moveToNext()) {
			animations.add(new Animation2(c.getInt(0) == 1, c.getInt(1) == 1, c.getString(2), c.getString(3)));
		}
		c.close();
	}

	public int getType() {
		return type;
	}

	public Page getPage() {
		return page;
	}

	/**
	 * Renderable means the row's visible flag; nothing else is checked.
	 */
	public boolean isRenderable() {
		return visible;
	}

	public String getAccessibilityLabel() {
		return accessibilityLabel;
	}

	public boolean isParallax() {
		return parallax;
	}

	public int getParallaxIntensity() {
		return parallaxIntensity;
	}

	public int getGroupOrder() {
		return groupOrder;
	}

	public int getParentId() {
		return parentId;
	}

	public String getCommand() {
		return command;
	}

	public int getHiddenIndex() {
		return hiddenIndex;
	}

	public boolean isAnimated() {
		return animated;
	}

	public boolean isLooping() {
		return looping;
	}

	public String getText() {
		return text;
	}

	public String getFontName() {
		return fontName;
	}

	public double getFontSize() {
		return fontSize;
	}

	public String getTextColor() {
		return textColor;
	}

	/**
	 * The live list, not a copy: changes made by a caller are seen by every other user.
	 */
	public List<Asset> getAssets() {
		return assets;
	}

	public List<Property> getProperties() {
		return properties;
	}

	public List<Word> getWords() {
		return words;
	}

	public List<WordTiming> getTimings() {
		return timings;
	}

	public List<Anim> getAnimations() {
		return animations;
	}

	public View getView() {
		return view;
	}

	public void setView(View view) {
		this.view = view;
	}
}
