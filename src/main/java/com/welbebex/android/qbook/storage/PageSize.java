package com.welbebex.android.qbook.storage;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;

/**
 * The book: its database, its design size and its pages. On first start the sample book shipped
 * in the assets (book/schema.sql and the rows of book/book.json) becomes that database.
 */
public class PageSize implements Serializable {
	static final String SCHEMA = "book/schema.sql";
	static final String DATA = "book/book.json";

	private final String databasePath;
	private final double width;
	private final double height;
	private final List<Page> pages = new ArrayList<>();
	private final Map<Integer, PageEvent> pageEvents = new HashMap<>();

	/**
	 * Opens the book in the app's files folder, installing the sample book there first when it
	 * is missing. The scale makes the design width fill the screen width.
	 */
	public static PageSize open(Context context) throws IOException {
		File file = new File(context.getFilesDir(), "book/book.sqlite");
		if (!file.exists()) {
			install(context, file);
		}
		return new PageSize(file.getAbsolutePath(), context.getResources().getDisplayMetrics().widthPixels);
	}

	PageSize(String databasePath, int screenWidth) {
		this.databasePath = databasePath;
		SQLiteDatabase db = SQLiteDatabase.openDatabase(databasePath, null, SQLiteDatabase.OPEN_READONLY);
		try {
			Cursor c = db.rawQuery("SELECT width, height FROM book", null);
			c.moveToNext();
			width = c.getDouble(0);
			height = c.getDouble(1);
			c.close();
			Marker.scale = screenWidth / width;
			c = db.rawQuery("SELECT id, name, page_number, x, y, width, height, rotation, page_type FROM pages ORDER BY page_number", null);
			while (c.moveToNext()) {
				pages.add(new Page(c.getInt(0), c.getString(1), this, c.getInt(2), c.getDouble(3), c.getDouble(4),
						c.getDouble(5), c.getDouble(6), c.getDouble(7), c.isNull(8) ? "" : c.getString(8)));
			}
			c.close();
			c = db.rawQuery("SELECT page_number, element_id FROM page_events", null);
			while (c.moveToNext()) {
				pageEvents.put(c.getInt(0), new PageEvent(c.getInt(1)));
			}
			c.close();
		} finally {
			db.close();
		}
	}

	/**
	 * Creates the tables of the schema and inserts the rows of the data file, table by table, as
	 * parameters. A string in the content column of assets names the app asset whose bytes it
	 * holds.
	 */
	static void install(Context context, File file) throws IOException {
		file.getParentFile().mkdirs();
		File temp = new File(file.getPath() + ".tmp");
		temp.delete();
		SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(temp, null);
		try {
			db.beginTransaction();
			for (String statement : new String(readAsset(context, SCHEMA), "UTF-8").split(";")) {
				if (!statement.trim().isEmpty()) {
					db.execSQL(statement);
				}
			}
			JsonObject data = JsonParser.parseReader(new InputStreamReader(context.getAssets().open(DATA), "UTF-8")).getAsJsonObject();
			for (Entry<String, JsonElement> table : data.entrySet()) {
				Cursor columns = db.rawQuery("SELECT * FROM " + table.getKey() + " LIMIT 0", null);
				String[] names = columns.getColumnNames();
				columns.close();
				String marks = "?" + new String(new char[names.length - 1]).replace("\0", ",?");
				for (JsonElement row : table.getValue().getAsJsonArray()) {
					JsonArray values = row.getAsJsonArray();
					Object[] args = new Object[names.length];
					for (int i = 0; i < values.size(); i++) {
						JsonElement v = values.get(i);
						if (v.isJsonNull()) continue;
						args[i] = names[i].equals("content") ? readAsset(context, v.getAsString()) : v.getAsString();
					}
					db.execSQL("INSERT INTO " + table.getKey() + " VALUES (" + marks + ")", args);
				}
			}
			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
			db.close();
		}
		if (!temp.renameTo(file)) {
			throw new IOException("Cannot install the book at " + file);
		}
	}

	static byte[] readAsset(Context context, String name) throws IOException {
		try (InputStream in = context.getAssets().open(name)) {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[8192];
			for (int n; (n = in.read(buffer)) > 0; ) {
				out.write(buffer, 0, n);
			}
			return out.toByteArray();
		}
	}

	public String getDatabasePath() {
		return databasePath;
	}

	public List<Page> getPages() {
		return pages;
	}

	public Map<Integer, PageEvent> getPageEvents() {
		return pageEvents;
	}

	public double getWidth() {
		return width;
	}

	public double getHeight() {
		return height;
	}

	public double getScale() {
		return Marker.scale;
	}
}
