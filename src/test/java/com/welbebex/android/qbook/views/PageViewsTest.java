/*
 * Drives the real reader activity under Robolectric and checks the page views its PageFragment
 * builds from the sample book. Each test starts BookMainActivity and waits in page() until the
 * wanted page has built and laid out its views. It then feeds touches, clicks or pager moves, and
 * advances the main looper clock with idle() to watch word colours, media players, image frames
 * and visibility change over time. Every MediaPlayer is recorded as it is created, so a test reads
 * the newest one to see what its tap started.
 */
package com.welbebex.android.qbook.views;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.media.MediaPlayer;
import android.os.Looper;
import android.os.SystemClock;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;

import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.welbebex.android.qbook.KPMG0001.R;
import com.welbebex.android.qbook.activities.BookMainActivity;
import com.welbebex.android.qbook.storage.Element;
import com.welbebex.android.qbook.storage.Word;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

/** The page views as the reader builds them from the sample book (PageFragment's loader). */
@RunWith(RobolectricTestRunner.class)
public class PageViewsTest {
    /**
     * These are the colours TextBlockView uses for a selected range and for the word being read.
     * They are parsed once, so span colours can be compared as ints.
     */
    private static final int HIGHLIGHT = Color.parseColor(TextBlockView.HIGHLIGHT_COLOR);
    private static final int READING = Color.parseColor(TextBlockView.READING_COLOR);
    private final List<MediaPlayer> players = new ArrayList<>();
    private ActivityController<BookMainActivity> controller;
    private BookMainActivity activity;

    @Before
    public void startReader() {
        // Every player reports 3000 ms of media with no preparation delay, so playback can start
        // as soon as the reader asks for it.
        ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(3000, 0));
        ShadowMediaPlayer.setCreateListener((mp, shadow) -> players.add(mp));
        controller = Robolectric.buildActivity(BookMainActivity.class).setup();
        activity = controller.get();
    }

    /** The broadcast manager outlives the test: the pages must let go of it. */
    @After
    public void closeReader() {
        controller.pause().stop().destroy();
    }

    /** The fragment of the page once its loader has built every view and they are laid out. */
    private PageFragment page(int number) throws InterruptedException {
        // Up to 500 rounds of a 10 ms real sleep plus a main-looper idle, about five seconds in
        // all. The sleep gives work off the main thread time to run, and the idle delivers what it
        // posts back. Once the page reports ready, 20 ms more lets layout settle before the
        // fragment is returned.
        for (int i = 0; i < 500; i++) {
            for (Fragment f : activity.getSupportFragmentManager().getFragments()) {
                PageFragment p = f instanceof PageFragment ? (PageFragment) f : null;
                if (p != null && p.getPage().getPageNumber() == number && p.isPageReady()) {
                    idle(20);
                    return p;
                }
            }
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        fail("page " + number + " not built");
        return null;
    }

    private static void idle(long ms) {
        ShadowLooper.idleMainLooper(ms, TimeUnit.MILLISECONDS);
    }

    private static Element element(PageFragment f, String name) {
        for (Element e : f.getPage().getElements()) {
            if (e.getName().equals(name)) return e;
        }
        throw new AssertionError(name);
    }

    private static ViewGroup layer(PageFragment f) {
        // The scroll view's first child is the layer holding the page's views; word and view
        // coordinates are relative to it.
        return (ViewGroup) f.mScrollView.getChildAt(0);
    }

    private static void touch(PageFragment f, int action, double x, double y) {
        long t = SystemClock.uptimeMillis();
        // The event goes straight to the fragment's touch handler in layer coordinates, skipping
        // the window's dispatch and the layer's offset on screen.
        f.onTouch(layer(f), MotionEvent.obtain(t, t, action, (float) x, (float) y, 0));
    }

    private static void touch(PageFragment f, int action, Word w) {
        // Aims at the centre of the word's box.
        touch(f, action, w.getX() + w.getWidth() / 2, w.getY() + w.getHeight() / 2);
    }

    private static void tap(PageFragment f, View v) {
        touch(f, MotionEvent.ACTION_DOWN, v.getX() + v.getWidth() / 2, v.getY() + v.getHeight() / 2);
        touch(f, MotionEvent.ACTION_UP, v.getX() + v.getWidth() / 2, v.getY() + v.getHeight() / 2);
    }

    /** The colour the block's text shows at index, 0 when it has none of its own. */
    private static int colourAt(TextBlockView block, int index) {
        ForegroundColorSpan[] spans = ((Spanned) block.getText()).getSpans(index, index + 1, ForegroundColorSpan.class);
        // getSpans returns every span over that one character; the last is read, so a colour laid
        // over another is the one reported.
        return spans.length == 0 ? 0 : spans[spans.length - 1].getForegroundColor();
    }

    private static Bitmap image(ImageView v) {
        // Assumes the view shows a BitmapDrawable; the tests compare bitmaps by identity to tell
        // which frame is on screen.
        return ((BitmapDrawable) v.getDrawable()).getBitmap();
    }

    @Test
    public void tapOnWordPlaysThatWord() throws Exception {
        PageFragment f = page(1);
        TextBlockView block = (TextBlockView) element(f, "story_en").getView();
        Word cat = block.element.getWords().get(1);
        touch(f, MotionEvent.ACTION_DOWN, cat);
        touch(f, MotionEvent.ACTION_UP, cat);
        idle(10);
        MediaPlayer player = players.get(players.size() - 1);
        assertEquals(ShadowMediaPlayer.State.STARTED, shadowOf(player).getState());
        // Tapping "cat" seeks the clip to that word's start, 0.5 s, so 10 ms later the position
        // lies in [500, 600).
        assertTrue(player.getCurrentPosition() >= 500 && player.getCurrentPosition() < 600);
        assertTrue(block.isBusy());
        // Index 4 is the "c" of "cat" in "The cat sat on the mat."; index 0, the "T", stays
        // uncoloured.
        assertEquals(READING, colourAt(block, 4));
        assertEquals(0, colourAt(block, 0));
        // By 410 ms after the tap the word's 0.4 s span has played, so the colour is gone and the
        // player has reached its END state.
        idle(400);
        assertFalse(block.isBusy());
        assertEquals(0, colourAt(block, 4));
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(player).getState());

        // Left and shown again, the page is built anew; a finger on the word plays it once.
        controller.pause().resume();
        f = page(1);
        // The layer's position in the window turns the word's layer coordinates into window
        // coordinates, so the touch takes the real path through the decor view.
        int[] at = new int[2];
        layer(f).getLocationInWindow(at);
        int played = players.size();
        for (int action : new int[]{MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP}) {
            activity.getWindow().getDecorView().dispatchTouchEvent(MotionEvent.obtain(0, SystemClock.uptimeMillis(), action,
                    at[0] + (float) (cat.getX() + cat.getWidth() / 2), at[1] + (float) (cat.getY() + cat.getHeight() / 2), 0));
        }
        idle(10);
        // Exactly one new player means the word was started once.
        assertEquals(played + 1, players.size());
        assertTrue(((TextBlockView) element(f, "story_en").getView()).isBusy());
    }

    @Test
    public void dragOverWordsColoursTheRangeAndEachColourGoesAfterItsTime() throws Exception {
        PageFragment f = page(1);
        TextBlockView block = (TextBlockView) element(f, "story_en").getView();
        List<Word> words = block.element.getWords();
        // Down on "The" and a move to "sat" select words 0 to 2. Index 0 ("T") and index 8 ("s" of
        // "sat") are highlighted; index 12 ("o" of "on") is not.
        touch(f, MotionEvent.ACTION_DOWN, words.get(0));
        touch(f, MotionEvent.ACTION_MOVE, words.get(2));
        assertEquals(HIGHLIGHT, colourAt(block, 0));
        assertEquals(HIGHLIGHT, colourAt(block, 8));
        assertEquals(0, colourAt(block, 12));
        touch(f, MotionEvent.ACTION_UP, words.get(2));
        idle(10);
        assertEquals(ShadowMediaPlayer.State.STARTED, shadowOf(players.get(players.size() - 1)).getState());
        // "The" sounds 0-0.4 s, "cat" 0.5-0.9 s, "sat" 1.0-1.4 s.
        idle(440);
        // At about 450 ms, "The" (to 0.4 s) has lost its colour, "cat" (0.5-0.9 s) still has one,
        // and "sat" keeps the selection colour.
        assertEquals(0, colourAt(block, 0));
        assertTrue(colourAt(block, 4) != 0);
        assertEquals(HIGHLIGHT, colourAt(block, 8));
        // By about 1450 ms every word's time has passed, so all colours are gone and the block is
        // idle.
        idle(1000);
        assertEquals(0, colourAt(block, 4));
        assertEquals(0, colourAt(block, 8));
        assertFalse(block.isBusy());
    }

    @Test
    public void tapOnButtonPlaysItsSoundAndRunsItsImagesOnce() throws Exception {
        PageFragment f = page(1);
        ButtonView button = (ButtonView) element(f, "button1").getView();
        // The sound starts at once. After one frame the button shows another bitmap; after the
        // next it is back on the first and stays there, so its images run once per tap.
        Bitmap first = image(button);
        tap(f, button);
        assertEquals(ShadowMediaPlayer.State.STARTED, shadowOf(players.get(players.size() - 1)).getState());
        idle(ButtonView.FRAME_MS);
        assertNotSame(first, image(button));
        idle(ButtonView.FRAME_MS);
        assertSame(first, image(button));
        idle(5 * ButtonView.FRAME_MS);
        assertSame(first, image(button));
    }

    @Test
    public void pageAnimatorAnimatesAndStopsWithItsPage() throws Exception {
        PageFragment f = page(1);
        ButtonView animator = (ButtonView) element(f, "page_animator").getView();
        Bitmap first = image(animator);
        // The page animator needs no tap: it alternates frames for as long as its page is shown.
        idle(ButtonView.FRAME_MS);
        assertNotSame(first, image(animator));
        idle(ButtonView.FRAME_MS);
        assertSame(first, image(animator));
        idle(ButtonView.FRAME_MS);
        assertNotSame(first, image(animator));
        // Moving the pager to the second page stops it on its first bitmap, where it stays.
        activity.pager.setCurrentItem(1);
        idle(10);
        assertSame(first, image(animator));
        idle(5 * ButtonView.FRAME_MS);
        assertSame(first, image(animator));
    }

    @Test
    public void animationPlaysOnTap() throws Exception {
        PageFragment f = page(1);
        AnimationView anim = (AnimationView) element(f, "anim1").getView();
        // anim1 is not auto-started, so it sits stopped until tapped. After the tap it shows a new
        // frame, and two frames later it has stopped back on its first image.
        assertFalse(anim.isAutoPlay());
        assertTrue(anim.isStopped());
        Bitmap first = image(anim);
        tap(f, anim);
        assertFalse(anim.isStopped());
        // The tap shows the menu button: its layout pass may hold the first frame to the next vsync.
        idle(ButtonView.FRAME_MS + 20);
        assertNotSame(first, image(anim));
        idle(2 * ButtonView.FRAME_MS);
        assertTrue(anim.isStopped());
        assertSame(first, image(anim));
    }

    @Test
    public void groupToggleShowsAndHidesItsGroup() throws Exception {
        PageFragment f = page(1);
        TapTarget target = (TapTarget) element(f, "group1").getView();
        View child = element(f, "group1_child").getView();
        ImageView look = null;
        // The group's look is the AssetImageView sharing the very same LayoutParams object as the
        // tap target. Toggling swaps its bitmap along with the child's visibility.
        for (int i = 0; i < layer(f).getChildCount(); i++) {
            View v = layer(f).getChildAt(i);
            if (v instanceof AssetImageView && v.getLayoutParams() == target.getLayoutParams()) look = (ImageView) v;
        }
        Bitmap normal = image(look);
        assertEquals(View.INVISIBLE, child.getVisibility());
        target.performClick();
        assertEquals(View.VISIBLE, child.getVisibility());
        assertNotSame(normal, image(look));
        target.performClick();
        assertEquals(View.INVISIBLE, child.getVisibility());
        assertSame(normal, image(look));
        // With its 1.5 s of audio the group closes by itself.
        target.performClick();
        // The child is still shown at 1.4 s and hidden by 1.6 s, bracketing the end of the audio.
        idle(1400);
        assertEquals(View.VISIBLE, child.getVisibility());
        idle(200);
        assertEquals(View.INVISIBLE, child.getVisibility());
    }

    @Test
    public void pageNumberShowsOnlyOnAPageWithoutPageEvent() throws Exception {
        assertEquals("1", pageNumber(page(1)));
        assertEquals(null, pageNumber(page(2)));
    }

    private static String pageNumber(PageFragment f) {
        // Returns the text of the first PageNumberView in the layer, or null when the page built
        // none.
        for (int i = 0; i < layer(f).getChildCount(); i++) {
            if (layer(f).getChildAt(i) instanceof PageNumberView) {
                return ((PageNumberView) layer(f).getChildAt(i)).getText().toString();
            }
        }
        return null;
    }

    @Test
    @Config(qualifiers = "w320dp-h320dp-port")
    public void parallaxImageShiftsAsThePageScrolls() throws Exception {
        PageFragment f = page(1);
        View background = element(f, "background").getView();
        assertTrue(background instanceof ParallaxImageView);
        // A 50 px scroll is expected to move the background down 10 px, a fifth of the scroll.
        f.mScrollView.scrollTo(0, 50);
        // Robolectric runs a frame (and its pre-draw) only for a layout request.
        f.mScrollView.requestLayout();
        idle(20);
        assertEquals(50, f.mScrollView.getScrollY());
        assertEquals(10f, background.getTranslationY(), 0.01f);
    }

    @Test
    public void eventBlockPlaysWholeInAutoplayAndReportsItsEnd() throws Exception {
        activity.pager.setCurrentItem(1);
        PageFragment f = page(2);
        TextBlockView block = (TextBlockView) element(f, "story2").getView();
        List<Integer> finished = new ArrayList<>();
        // Collects the page number carried by each TextBlockFinishedPlaying broadcast, so the test
        // can check that the notice comes once, for page 2, and only at the end.
        LocalBroadcastManager.getInstance(activity).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                finished.add(intent.getIntExtra("QBookNotification.param.PageNumber", 0));
            }
        }, new IntentFilter("QBookNotification.action.TextBlockFinishedPlaying"));
        // Autoplay reads the whole event block. It is busy and coloured as read from index 0 right
        // away, has sent no end notice at 1.91 s, and is done by 2.01 s.
        activity.toggleAutoPlay();
        idle(10);
        assertTrue(block.isBusy());
        assertEquals(READING, colourAt(block, 0));
        idle(1900);
        assertTrue(finished.isEmpty());
        idle(100);
        assertFalse(block.isBusy());
        assertEquals(List.of(2), finished);
    }

    @Test
    public void confirmedDeleteRemovesTheRecordingAndTurnsShareAndDeleteOff() throws Exception {
        // Jumping without smooth scroll puts page 2 in place at once.
        activity.pager.setCurrentItem(1, false);
        PageFragment f = page(2);
        // With a file at this path, the popup's Delete button starts out enabled.
        File recording = new File(activity.getExternalFilesDir(null), "recording/recording_en_capture_212.mp3");
        recording.getParentFile().mkdirs();
        assertTrue(recording.createNewFile());
        // A finger on the Record link: the tap area under its image.
        View link = element(f, "record").getView();
        int[] at = new int[2];
        link.getLocationInWindow(at);
        for (int action : new int[]{MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP}) {
            activity.getWindow().getDecorView().dispatchTouchEvent(MotionEvent.obtain(0, SystemClock.uptimeMillis(), action,
                    at[0] + link.getWidth() / 2f, at[1] + link.getHeight() / 2f, 0));
        }
        idle(10);
        // The touch opens a popup window with Delete and Share. Delete asks for confirmation in an
        // AlertDialog, and its positive button removes the file and disables both buttons.
        View popup = shadowOf(activity.getApplication()).getLatestPopupWindow().getContentView();
        Button delete = popup.findViewById(R.id.btnDelete);
        Button share = popup.findViewById(R.id.btnShare);
        assertTrue(delete.isEnabled());
        delete.performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle(10);
        assertFalse(recording.exists());
        assertFalse(delete.isEnabled());
        assertFalse(share.isEnabled());
    }
}
