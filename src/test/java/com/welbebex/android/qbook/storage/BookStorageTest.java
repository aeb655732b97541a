/*
 * Opens the sample book the way the reader does, with PageSize.open, and keeps a read-only SQLite
 * handle on its database so Page's loaders and FontFile's loader can be run against it. Each test
 * loads a page or the font registry and checks the elements, words, timings, triggers, viewports
 * and font files built from the stored rows.
 */
package com.welbebex.android.qbook.storage;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/** The sample book as the reader opens it: PageSize.open, then Page's loaders. */
@RunWith(RobolectricTestRunner.class)
public class BookStorageTest {
	private Context context;
	private PageSize book;
	private SQLiteDatabase db;

	@Before
	public void openBook() throws Exception {
		context = RuntimeEnvironment.getApplication();
		book = PageSize.open(context);
		// Opened read-only on the path the book itself reports, so the tests read the same rows
		// the reader does; each test gets a fresh handle, closed again in close().
		db = SQLiteDatabase.openDatabase(book.getDatabasePath(), null, SQLiteDatabase.OPEN_READONLY);
	}

	@After
	public void close() {
		db.close();
	}

	/**
	 * Linear search by name over the page's loaded elements. It returns the first match, or null
	 * when the name is absent, which the language-filter assertions rely on.
	 */
	private static Element find(Page page, String name) {
		for (Element e : page.getElements()) {
			if (e.getName().equals(name)) return e;
		}
		return null;
	}

	@Test
	public void pageElementsComeInPageOrderWithAssetsWordsAndTimings() {
		assertEquals(3, book.getPages().size());
		assertEquals(201, book.getPageEvents().get(2).getElementId());
		Page page = book.getPages().get(0);
		assertEquals(1, page.getPageNumber());
		page.loadElements(db, "en", null);

		List<Element> elements = page.getElements();
		assertEquals("story_en", elements.get(0).getName());
		assertEquals("background", elements.get(elements.size() - 1).getName());
		assertNull("the other language's block is filtered out", find(page, "story_de"));
		Element story = find(page, "story_en");
		assertEquals("The cat sat on the mat.", story.getText());
		assertEquals("audio/silence.wav", story.getAssets().get(0).getFileName());
		assertEquals(6, story.getWords().size());
		Word cat = story.getWords().get(1);
		assertEquals("cat", cat.getText());
		assertEquals(story, cat.getTextBlock());
		// The expected x is 110 multiplied by the page's scale, so the loader hands out word
		// positions already scaled.
		assertEquals(110 * page.getScale(), cat.getX(), 1e-6);
		WordTiming timing = story.getTimings().get(1);
		// Index 4 is the "c" of "cat" in "The cat sat on the mat.", so this second timing starts
		// at the second word.
		assertEquals(4, timing.getStart());
		assertEquals(0.5, timing.getTime(), 1e-9);
		assertEquals("textview_notes", find(page, "notes").getCommand());
		assertEquals("input://textbox/name", find(page, "name_box").getProperties().get(0).getValue());
		Element background = find(page, "background");
		assertTrue(background.isParallax());
		assertEquals(20, background.getParallaxIntensity());
		Element child = find(page, "group1_child");
		assertEquals(106, child.getParentId());
		assertEquals(1, child.getGroupOrder());
		assertTrue(find(page, "page_animator").isAnimated());

		// A second load, even in another language, adds nothing while elements are still loaded;
		// the German block appears only after clearElements.
		page.loadElements(db, "de", null);
		assertNull("loaded elements stay until cleared", find(page, "story_de"));
		page.clearElements();
		page.loadElements(db, "de", null);
		assertEquals("Die Katze sitzt.", find(page, "story_de").getText());
	}

	@Test
	public void triggersWithNullOptionsAreSkippedAndViewportsLoad() {
		Page page = book.getPages().get(0);
		page.loadEventTriggers(db, "en", null);
		List<String> targets = new ArrayList<>();
		// Each animation becomes name@time, with "!" added for auto-start; sorting makes the check
		// independent of the order in which the triggers are loaded.
		for (Anim a : page.getAnimations()) targets.add(a.getName() + "@" + a.getTime() + (a.isAutoStart() ? "!" : ""));
		targets.sort(null);
		assertEquals("[anim1@1500, section2@0, start_after@0!]", targets.toString());

		page.loadViewPorts(db, "en", null);
		assertEquals(2, page.viewPorts.size());
		ViewPort start = page.viewPorts.get(0);
		assertEquals("start", start.getName());
		assertEquals(100 * page.getScale(), start.getY(), 1e-6);
	}

	@Test
	public void fontsAreWrittenOutAndRegisteredButOneWithoutContentIsLeftOut() throws Exception {
		// fontsById is static and outlives a single test, so it is emptied first and the checks
		// see only this load.
		FontFile.fontsById.clear();
		FontFile.loadFontsFromDatabase(book);

		FontFile font = FontFile.fontsById.get(950);
		assertEquals("QBookSans", font.getFontName());
		// The registered font's file, read back from the path the loader wrote, holds exactly the
		// bytes of the bundled font asset.
		assertArrayEquals(PageSize.readAsset(context, "fonts/montserrat_medium.otf"),
				Files.readAllBytes(new File(font.getFilePath()).toPath()));
		// The row for 951 is neither registered nor written out as a file beside the database.
		assertFalse(FontFile.fontsById.containsKey(951));
		assertFalse(new File(new File(book.getDatabasePath()).getParentFile(), "missing.ttf").exists());
	}
}
