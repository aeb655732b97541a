/*
 * Keeps loaded fonts in static Hashtables and fills them from a book's SQLite database.
 * loadFontsFromDatabase opens the database read-only and finds every asset whose identifier is
 * used as a font name in text_attributes. It writes the asset's blob next to the database file
 * when that file is missing, then registers the font in fontsById by asset id. A font whose
 * content cannot be found or written is logged and left out of the map, and the next rows are
 * still processed.
 */
package com.welbebex.android.qbook.storage;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Hashtable;

public class FontFile extends SoundCue {

	public static final Hashtable<String, FontFile> fontsByName = new Hashtable<String, FontFile>();

	/**
	 * Keyed by asset id; a repeated id replaces the earlier entry.
	 */
	public static final Hashtable<Integer, FontFile> fontsById = new Hashtable<Integer, FontFile>();

	private final String fontName;
	private final String filePath;

	public FontFile(int id, String fontName, String filePath) {
		super(id);
		this.fontName = fontName;
		this.filePath = filePath;
	}

	public String getFilePath() {
		return filePath;
	}

	public String getFontName() {
		return fontName;
	}

	/**
	 * Writes all bytes in one call and closes the file, also when writing fails. A failure is
	 * logged and returns false.
	 */
	private static boolean saveToFile(String fileName, byte[] data) {
		Log.i("qbook.Font", "Save font to " + fileName);
		try (FileOutputStream fos = new FileOutputStream(fileName)) {
			fos.write(data);
			return true;
		} catch (Exception e) {
			Log.e("qbook.Font", "dumpFontToFile: " + e.getMessage());
			return false;
		}
	}

	public static void loadFontsFromDatabase(PageSize book) {
		SQLiteDatabase db = null;
        Cursor cursor = null;
		try {
			// The book's path comes from the PageSize argument. NO_LOCALIZED_COLLATORS skips
			// setting up the locale collator, which a read-only query does not need.
			db = SQLiteDatabase.openDatabase(book.getDatabasePath(), null, SQLiteDatabase.OPEN_READONLY|SQLiteDatabase.NO_LOCALIZED_COLLATORS);

			// Font files are resolved relative to the folder containing the database file.
			File bookFolder = new File(book.getDatabasePath()).getParentFile();

            cursor = db
                    .rawQuery(
                            "SELECT DISTINCT a.id, ta.font_name, a.filename from text_attributes ta, assets a where a.identifier = ta.font_name",
                            new String[]{});
            // Columns are read by position, in the order of the SELECT list: id, font_name,
            // filename.
            while (cursor.moveToNext()) {
                int index = 0;
                int id = cursor.getInt(index++);
                String name = cursor.getString(index++);
                String fileName = cursor.getString(index++);
                File f = new File(bookFolder, fileName);
                FontFile ff = new FontFile(id, name, f.getAbsolutePath());
                // write the font file from the database if it is not on disk yet
                if (!f.exists()) {
                    // The blob is fetched in a second query only when the file is absent, so fonts
                    // already on disk never load their content.
                    Cursor c1 = db.rawQuery("SELECT content from  assets where id=?", new String[]{id + ""});
                    try {
                        if (c1.moveToNext() && !c1.isNull(0)) {
                            byte[] data = c1.getBlob(c1
                                    .getColumnIndex("content"));
                            // Registration happens only after a successful write. A failed write
                            // leaves the font out, and the next load tries again because the file
                            // still does not exist.
                            if (saveToFile(ff.filePath, data)) {
                                fontsById.put(ff.id, ff);
                            }
                        } else {
                            Log.w("qbook.Font",
                                    "Load font " + ff.fontName
                                            + " not possible - no content found");
                        }
                    } catch (Exception e) {
                        Log.e("qbook.Font", "Error: " + e.getMessage());
                    } finally {
                        // Closes the inner cursor even when reading the blob throws.
                        c1.close();
                    }
                } else {
                    fontsById.put(id, ff);
                }
                // Logged for every row, including fonts that were skipped.
                Log.i("qbook.Font", "Load font " + name + " done");
            }
			cursor.close();
			db.close();
		} catch (Exception e) {
			// Any failure here stops the remaining rows, but fonts registered before it stay in
			// the map.
			Log.e("qbook.Font", "Error: " + e.getMessage());
		} finally {
            // Runs on both the normal and the failing path, so cursor and database are released
            // even when the loop throws.
            if (cursor != null) {
                try {
                    cursor.close();
                } catch (Exception e) {
                    // ignore
                }
            }
			if (db != null) {
				try {
					db.close();
				} catch (Exception e) {
					// ignore
				}
			}
		}
	}

}
