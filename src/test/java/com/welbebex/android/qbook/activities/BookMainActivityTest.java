/*
 * Drives the book reader under Robolectric on a 320x360 dp screen, shorter than a page so pages
 * scroll. Each test starts BookMainActivity, waits for a page's loader and its posted views, then
 * taps, swipes and drags by sending MotionEvents to a window's decor view, so whatever lies on top
 * at a point receives it. Local broadcasts for page changes and autoplay are collected from before
 * the start and read back newest first. Before each test, the static audio player, FileProvider's
 * root cache and the media player's reported media info are reset, since these outlive a single
 * test. The tests cover paging, autoplay, links, contents, language, photos, saved input, groups,
 * players, capture, recording and full-screen video.
 */
package com.welbebex.android.qbook.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.VideoView;

import androidx.core.content.FileProvider;
import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.github.barteksc.pdfviewer.PDFView;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.ui.PlayerView;
import com.welbebex.android.qbook.KPMG0001.R;
import com.welbebex.android.qbook.storage.Element;
import com.welbebex.android.qbook.storage.FontFile;
import com.welbebex.android.qbook.views.AssetImageView;
import com.welbebex.android.qbook.views.ElementView;
import com.welbebex.android.qbook.views.PageFragment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaRecorder;
import org.robolectric.shadows.ShadowVideoView;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

/** The reader as the app starts it; a screen shorter than the page leaves room to scroll. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w320dp-h360dp")
public class BookMainActivityTest {
    /**
     * The application context, used for broadcasts, preferences, files and shadow lookups.
     */
    private final Context app = RuntimeEnvironment.getApplication();
    /**
     * Every broadcast received, in arrival order; lastBroadcast searches it from the end.
     */
    private final List<Intent> broadcasts = new ArrayList<>();
    /**
     * Kept so a test can pause, resume, stop and destroy the reader.
     */
    private ActivityController<BookMainActivity> controller;
    private BookMainActivity activity;

    @Before
    public void listen() throws Exception {
        // FileProvider caches its roots statically; each test has other external folders
        Field roots = FileProvider.class.getDeclaredField("sCache");
        // The cache field is private, so it has to be made accessible before it can be cleared.
        roots.setAccessible(true);
        ((Map<?, ?>) roots.get(null)).clear();
        // Every media source reports a 1000 ms length and no preparation delay, so players can
        // prepare and play in tests.
        ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        // Cleared so that a player left by an earlier test is not seen as playing.
        PageFragment.audioPlayer = null;
        BroadcastReceiver receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent);
            }
        };
        // The receiver is registered for the three actions, each with the
        // "QBookNotification.action." prefix.
        for (String action : new String[]{"PageChanged", "AutoPlayTurnedOn", "AutoPlayTurnedOff"}) {
            LocalBroadcastManager.getInstance(app).registerReceiver(receiver, new IntentFilter("QBookNotification.action." + action));
        }
    }

    private static void idle() {
        // Runs only the tasks due now; delayed tasks need idleMainLooper with a span of time.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private BookMainActivity start() {
        // Each call builds a new activity, so calling it a second time in a test reopens the
        // reader over the saved state.
        controller = Robolectric.buildActivity(BookMainActivity.class).setup();
        activity = controller.get();
        return activity;
    }

    /** Each video player listens for the volume keys until it is released. */
    private int players() {
        // Counts the receivers for the volume intent, which the javadoc ties one to one to live
        // video players.
        return shadowOf((android.app.Application) app).getReceiversForIntent(new Intent("android.media.VOLUME_CHANGED_ACTION")).size();
    }

    /** Waits for the page's loader thread and for the views it posted. */
    private PageFragment page(int number) throws InterruptedException {
        // Each of at most 1000 tries idles the looper, then sleeps 10 ms of real time so the
        // loader thread can run.
        for (int i = 0; i < 1000; i++) {
            idle();
            for (Fragment f : activity.getSupportFragmentManager().getFragments()) {
                PageFragment p = (PageFragment) f;
                // The view must exist as well, since a page whose loader is done may not have
                // created it yet.
                if (p.getPage().getPageNumber() == number && p.isPageReady() && p.getView() != null) {
                    // A further idle, so the views the loader posted are added before the caller
                    // looks for them.
                    idle();
                    return p;
                }
            }
            Thread.sleep(10);
        }
        throw new AssertionError("page " + number + " not built");
    }

    private PageFragment show(int number) throws InterruptedException {
        // The pager is zero-based: page 3 is item 2.
        activity.pager.setCurrentItem(number - 1);
        return settle(number);
    }

    /** The frames of the pager's scroll, then the page once built. */
    private PageFragment settle(int number) throws InterruptedException {
        // 40 frames of 16 ms, 640 ms in all, run the pager's scroll, since no drawn frame calls
        // computeScroll here.
        for (int frame = 0; frame < 40; frame++) {
            activity.pager.computeScroll();
            ShadowLooper.idleMainLooper(16, TimeUnit.MILLISECONDS);
        }
        return page(number);
    }

    private static <T extends View> List<T> views(View root, Class<T> type) {
        List<T> found = new ArrayList<>();
        if (type.isInstance(root)) found.add(type.cast(root));
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                found.addAll(views(((ViewGroup) root).getChildAt(i), type));
            }
        }
        return found;
    }

    /** The type 50001 multi-line box: the EditText that is not a type 600 box. */
    private static EditText notes(PageFragment page) {
        // The first EditText on the page that is not among the page's text boxes.
        for (EditText e : views(page.getView(), EditText.class)) {
            if (!page.getTextBoxes().contains(e)) return e;
        }
        throw new AssertionError("notes");
    }

    /** The type 600 box that the page shows. */
    private static EditText nameBox(PageFragment page) {
        for (EditText e : views(page.getView(), EditText.class)) {
            if (page.getTextBoxes().contains(e)) return e;
        }
        throw new AssertionError("name box");
    }

    private static Element element(PageFragment page, String name) {
        for (Element e : page.getPage().getElements()) {
            if (e.getName().equals(name)) return e;
        }
        throw new AssertionError(name);
    }

    /** A finger's tap at the element's place on screen: what lies on top there gets it. */
    private void tap(PageFragment page, String name) {
        touch(element(page, name).getView());
    }

    /** A finger's tap on the view in its window, the activity's or a popup's. */
    private void touch(View view) {
        int[] at = new int[2];
        // Window coordinates go to the view's own root view, so a popup's views are touched in the
        // popup's window.
        view.getLocationInWindow(at);
        // Each event gets its own down time, and the UP's event time is 50 ms past it, a short
        // tap.
        finger(view.getRootView(), MotionEvent.ACTION_DOWN, 0, at[0] + view.getWidth() / 2f, at[1] + view.getHeight() / 2f);
        finger(view.getRootView(), MotionEvent.ACTION_UP, 50, at[0] + view.getWidth() / 2f, at[1] + view.getHeight() / 2f);
        // The idle runs the click work that the touch posted.
        idle();
    }

    private void finger(int action, long after, float x, float y) {
        finger(activity.getWindow().getDecorView(), action, after, x, y);
    }

    private void finger(View window, int action, long after, float x, float y) {
        long now = SystemClock.uptimeMillis();
        window.dispatchTouchEvent(MotionEvent.obtain(now, now + after, action, x, y, 0));
    }

    /** A finger across the pager, right to left for the next page, then the frames of its scroll. */
    private PageFragment swipe(int number) throws InterruptedException {
        // Forward swipes start at 90% of the width and backward ones at 10%, and each ends at the
        // mirror point: width 320 gives 288 to 32 forward and 32 to 288 back.
        float from = activity.pager.getWidth() * (number > activity.getCurrentPageNumber() ? 0.9f : 0.1f);
        float y = activity.pager.getHeight() / 2f;
        drag(from, y, activity.pager.getWidth() - from, y);
        return settle(number);
    }

    /** A finger's drag in ten moves. */
    private void drag(float fromX, float fromY, float toX, float toY) {
        finger(MotionEvent.ACTION_DOWN, 0, fromX, fromY);
        for (int i = 1; i <= 10; i++) {
            // Ten evenly spaced moves, 10 ms apart; move i lands i tenths of the way, so move 5 is
            // halfway.
            finger(MotionEvent.ACTION_MOVE, i * 10, fromX + (toX - fromX) * i / 10, fromY + (toY - fromY) * i / 10);
        }
        finger(MotionEvent.ACTION_UP, 110, toX, toY);
    }

    private Intent lastBroadcast(String action) {
        // Searches newest first; null if no broadcast with that action arrived.
        for (int i = broadcasts.size() - 1; i >= 0; i--) {
            if (broadcasts.get(i).getAction().equals("QBookNotification.action." + action)) return broadcasts.get(i);
        }
        return null;
    }

    private Intent nextStarted() {
        // Robolectric records started activities instead of launching them; each call takes the
        // next one.
        return shadowOf(activity).getNextStartedActivity();
    }

    @Test
    public void opensTheBookAndBuildsTheFirstPage() throws Exception {
        start();
        PageFragment first = page(1);
        assertEquals(1, activity.getCurrentPageNumber());
        // Font 950 is registered and its file exists once the first page is built.
        assertTrue(FontFile.fontsById.containsKey(950));
        assertTrue(new File(FontFile.fontsById.get(950).getFilePath()).exists());
        assertTrue(element(first, "story_en").getView().isAttachedToWindow());
        assertTrue(element(first, "background").getView().isAttachedToWindow());
        // The loading view is gone once page 1 is shown.
        assertEquals(View.GONE, activity.findViewById(R.id.loading).getVisibility());
    }

    @Test
    public void pagingAnnouncesThePageAndRunsItsPendingActions() throws Exception {
        start();
        PageFragment first = page(1);
        Intent changed = lastBroadcast("PageChanged");
        assertEquals(1, changed.getIntExtra("QBookNotification.param.PageNumber", 0));
        // The default is true, so a missing extra fails the assertion.
        assertFalse(changed.getBooleanExtra("QBookNotification.param.IsAutoPlayOn", true));
        // The first page's pending action: the scroll to its start anchor (y 100 of 1024).
        ShadowLooper.idleMainLooper(600, TimeUnit.MILLISECONDS);
        // The anchor's y of 100 is scaled to screen pixels: a scale of 0.5 gives 50.
        int anchor = (int) (100 * first.getPage().getScale());
        assertEquals(anchor, first.mScrollView.getScrollY());
        // Dragged to its top and shown again, page 1 (built again for its text box) goes back to it.
        drag(activity.pager.getWidth() / 2f, 100, activity.pager.getWidth() / 2f, 300);
        idle();
        assertEquals(0, first.mScrollView.getScrollY());
        swipe(2);
        // Shown again, page 1 runs its pending scroll again within 1500 ms of looper time.
        first = swipe(1);
        ShadowLooper.idleMainLooper(1500, TimeUnit.MILLISECONDS);
        assertEquals(anchor, first.mScrollView.getScrollY());

        // Audio is playing here, so the next step can check that turning the page stops it.
        activity.playAudio("audio/silence.wav");
        PageFragment third = show(3);
        assertEquals(3, lastBroadcast("PageChanged").getIntExtra("QBookNotification.param.PageNumber", 0));
        assertFalse(PageFragment.audioPlayer.isPlaying());
        // Page 3 taps its group when shown: the group's child appears.
        ShadowLooper.idleMainLooper(600, TimeUnit.MILLISECONDS);
        assertEquals(View.VISIBLE, element(third, "group2_child").getView().getVisibility());
    }

    @Test
    public void autoPlayRunsThePageAndTurnsItWhenTheTextEnds() throws Exception {
        start();
        PageFragment first = page(1);
        View anim = element(first, "anim1").getView();
        // Turning autoplay on announces page 1 with the flag on, and locks touch while it runs.
        tap(first, "autoplay");
        Intent on = lastBroadcast("AutoPlayTurnedOn");
        assertEquals(1, on.getIntExtra("QBookNotification.param.PageNumber", 0));
        assertTrue(on.getBooleanExtra("QBookNotification.param.IsAutoPlayOn", false));
        assertTrue(activity.isTouchLocked());
        // anim1 is still stopped at 1400 ms and running by 1600 ms, so its start time falls
        // between the two.
        ShadowLooper.idleMainLooper(1400, TimeUnit.MILLISECONDS);
        assertTrue(((com.welbebex.android.qbook.views.AnimationView) anim).isStopped());
        ShadowLooper.idleMainLooper(200, TimeUnit.MILLISECONDS);
        assertFalse(((com.welbebex.android.qbook.views.AnimationView) anim).isStopped());

        // The text-end event for page 1 makes autoplay turn to page 2.
        LocalBroadcastManager.getInstance(app).sendBroadcast(new Intent("QBookNotification.action.TextBlockFinishedPlaying")
                .putExtra("QBookNotification.param.PageNumber", 1));
        page(2);
        assertEquals(2, activity.getCurrentPageNumber());
        assertTrue(lastBroadcast("PageChanged").getBooleanExtra("QBookNotification.param.IsAutoPlayOn", false));

        // Off before an animation's time: it never starts.
        show(1).mScrollView.scrollTo(0, 0);   // from the start anchor up to the autoplay link
        ((com.welbebex.android.qbook.views.AnimationView) anim).stop();
        // The first tap turns autoplay off; the next two turn it on and off again, well before the
        // animation's start time.
        tap(first, "autoplay");
        assertNotNull(lastBroadcast("AutoPlayTurnedOff"));
        tap(first, "autoplay");
        tap(first, "autoplay");
        ShadowLooper.idleMainLooper(2000, TimeUnit.MILLISECONDS);
        assertTrue(((com.welbebex.android.qbook.views.AnimationView) anim).isStopped());
        // With autoplay off, touch is unlocked again.
        assertFalse(activity.isTouchLocked());
    }

    @Test
    public void linksReachTheirTargets() throws Exception {
        start();
        PageFragment links = show(2);
        tap(links, "url");
        Intent view = nextStarted();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("https://example.com/", view.getDataString());

        // The bookmark link leads to page 1; from a freshly shown page 2, the chapter link leads
        // to page 3.
        tap(links, "bookmark");
        assertEquals(1, activity.getCurrentPageNumber());
        tap(show(2), "chapter");
        assertEquals(3, activity.getCurrentPageNumber());
        show(2);

        tap(links, "quiz");
        assertEquals(QuizActivity.class.getName(), nextStarted().getComponent().getClassName());

        tap(links, "play");
        // The play link starts the static audio player that is shared across pages.
        assertTrue(PageFragment.audioPlayer.isPlaying());

        tap(links, "show_image");
        // The image link opens a dialog while the audio keeps playing; a click on the image closes
        // the dialog and stops the audio.
        Dialog popup = ShadowDialog.getLatestDialog();
        assertTrue(popup.isShowing());
        AssetImageView image = views(popup.getWindow().getDecorView(), AssetImageView.class).get(0);
        assertTrue(PageFragment.audioPlayer.isPlaying());
        image.performClick();
        idle();
        assertFalse(popup.isShowing());
        assertFalse(PageFragment.audioPlayer.isPlaying());

        tap(links, "pdf");
        Dialog pdf = ShadowDialog.getLatestDialog();
        assertTrue(pdf.isShowing());
        assertNotNull(pdf.findViewById(R.id.pdfView));
        // The PDF dialog holds a pdfView, and its close button dismisses it.
        pdf.findViewById(R.id.button_close).performClick();
        assertFalse(pdf.isShowing());
    }

    @Test
    public void languageContentsAndMenuLinks() throws Exception {
        start();
        PageFragment first = page(1);
        ListView toc = activity.findViewById(R.id.tocList);
        tap(first, "toc_button");
        assertEquals(View.VISIBLE, toc.getVisibility());
        // The contents list has 3 entries; clicking item 1 (zero-based) opens page 2 and hides the
        // list.
        assertEquals(3, toc.getAdapter().getCount());
        shadowOf(toc).performItemClick(1);
        idle();
        assertEquals(View.GONE, toc.getVisibility());
        assertEquals(2, activity.getCurrentPageNumber());

        // Back at the top of page 1, where the menu link lies.
        show(1).mScrollView.scrollTo(0, 0);
        tap(first, "menu");
        assertEquals(View.VISIBLE, toc.getVisibility());
        // A tap on the page shows the menu button, which closes the contents.
        assertEquals(View.INVISIBLE, activity.menuButton.getVisibility());
        finger(MotionEvent.ACTION_DOWN, 0, 5, 200);
        finger(MotionEvent.ACTION_UP, 50, 5, 200);
        // touch aims at the button's own window, so this tap only hits once the page tap has shown
        // the button.
        touch(activity.menuButton);
        assertEquals(View.GONE, toc.getVisibility());

        // The 400 link scrolls to its viewport (y 900, as far as the page goes).
        tap(first, "link_section2");
        // Beyond the start anchor means the page scrolled on toward the link's viewport.
        assertTrue(first.mScrollView.getScrollY() > (int) (100 * first.getPage().getScale()));

        first.mScrollView.scrollTo(0, 0);
        tap(first, "toc_language");
        // The language is kept under "Main.CurrentLanguage", and page 1 is rebuilt with its German
        // story element.
        assertEquals("de", PreferenceManager.getDefaultSharedPreferences(app).getString("Main.CurrentLanguage", ""));
        PageFragment rebuilt = page(1);
        assertNotNull(element(rebuilt, "story_de").getView());

        PageFragment links = show(2);
        tap(links, "language");
        assertEquals("de", PreferenceManager.getDefaultSharedPreferences(app).getString("Main.CurrentLanguage", ""));
        // With German set, the same chapter link now leads to page 2, not page 3 as in
        // linksReachTheirTargets.
        tap(show(2), "chapter");
        assertEquals(2, activity.getCurrentPageNumber());
    }

    @Test
    public void pickedPhotoIsShownAndKept() throws Exception {
        start();
        PageFragment first = page(1);
        tap(first, "photo_pick");
        // The photo link asks for image content and waits for the result.
        org.robolectric.shadows.ShadowActivity.IntentForResult picker = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_GET_CONTENT, picker.intent.getAction());
        assertEquals("image/*", picker.intent.getType());

        // A 4x4 PNG written to the cache is returned as the picked image.
        File picked = new File(app.getCacheDir(), "picked.png");
        android.graphics.Bitmap.createBitmap(4, 4, android.graphics.Bitmap.Config.ARGB_8888).compress(
                android.graphics.Bitmap.CompressFormat.PNG, 100, new FileOutputStream(picked));
        shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
        idle();
        assertNotNull(((ImageView) element(first, "photo").getView()).getDrawable());

        // A second start builds a new activity, and the photo still shows there.
        start();
        assertNotNull(((ImageView) element(page(1), "photo").getView()).getDrawable());
    }

    @Test
    public void userInputIsSavedDisabledAndReset() throws Exception {
        start();
        PageFragment first = page(1);
        EditText name = first.getTextBoxes().get(0);
        name.setText("Ada");
        // Done disables the single-line name box.
        name.onEditorAction(EditorInfo.IME_ACTION_DONE);
        assertFalse(name.isEnabled());
        c.e.a.b_2 agree = views(first.getView(), c.e.a.b_2.class).get(0);
        touch(agree);
        assertEquals("ON", agree.getText().toString());
        EditText notes = notes(first);
        notes.setText("line 1\nline 2");
        notes.onEditorAction(EditorInfo.IME_ACTION_DONE);
        // The multi-line notes box stays enabled after Done, unlike the name box.
        assertTrue(notes.isEnabled());

        start();
        first = page(1);
        // The reopened reader restores the name, still disabled, along with the checked state and
        // the notes.
        name = first.getTextBoxes().get(0);
        assertEquals("Ada", name.getText().toString());
        assertFalse(name.isEnabled());
        agree = views(first.getView(), c.e.a.b_2.class).get(0);
        assertTrue(agree.isChecked());
        touch(agree);
        assertEquals("OFF", agree.getText().toString());
        // The unchecked state is saved as "notchecked" under "Textbox-switch_agree" in the default
        // preferences.
        assertEquals("notchecked", PreferenceManager.getDefaultSharedPreferences(app).getString("Textbox-switch_agree", ""));
        assertEquals("line 1\nline 2", notes(first).getText().toString());

        // Page 1, kept while page 2 shows, is built again when it comes back.
        tap(swipe(2), "reset");
        first = swipe(1);
        name = nameBox(first);
        assertEquals("", name.getText().toString());
        assertTrue(name.isEnabled());
    }

    @Test
    public void closedGroupStaysClosedWhenItsAudioEnds() throws Exception {
        start();
        PageFragment first = page(1);
        View child = element(first, "group1_child").getView();
        tap(first, "group1");
        assertEquals(View.VISIBLE, child.getVisibility());
        // Closing the group hides its child, and after 2000 ms of looper time, past the 1000 ms
        // audio length, the child stays hidden.
        tap(first, "group1_close");
        ShadowLooper.idleMainLooper(2000, TimeUnit.MILLISECONDS);
        assertEquals(View.INVISIBLE, child.getVisibility());
    }

    @Test
    public void videosPlayOnlyOnTheCurrentPage() throws Exception {
        start();
        page(1);
        page(2);   // built off screen, it keeps its video to itself
        // Only now, as the current page, does page 2 start its videos.
        PageFragment links = swipe(2);
        ShadowVideoView sign = shadowOf((VideoView) element(links, "sign_video").getView());
        // The sign video plays from a path under the app's files folder.
        assertEquals(new File(app.getFilesDir(), "video/sample.mp4").getPath(), sign.getVideoPath());
        assertEquals(ShadowVideoView.START, sign.getCurrentVideoState());
        // The play button is reached through its own window, as a finger would reach it.
        touch(links.playerView.findViewById(R.id.exo_play));
        Player player = links.playerView.getPlayer();
        assertTrue(player.getPlayWhenReady());
        assertTrue(player.getPlaybackState() != Player.STATE_IDLE);

        // Leaving page 2 stops both players: the ExoPlayer goes idle and the VideoView is stopped.
        swipe(3);
        assertEquals(Player.STATE_IDLE, player.getPlaybackState());
        assertEquals(ShadowVideoView.STOP, sign.getCurrentVideoState());

        // Left and shown again, the pages are built anew with a new player: the old one is
        // released, and so is the new one when the reader closes.
        int players = players();
        // Pause and resume rebuild the pages with new players; an unchanged receiver count shows
        // the old player was released.
        controller.pause().resume();
        page(2);
        assertEquals(players, players());
        // Once the reader is destroyed, no player is left listening.
        controller.pause().stop().destroy();
        assertEquals(0, players());
    }

    /** Capture and record in one test: FileProvider keeps its roots across tests. */
    @Test
    public void captureSharesAPngAndTheRecordPopupFollowsTheRecording() throws Exception {
        // The storage and recording permissions are granted up front, so capture and record run
        // without asking.
        shadowOf((android.app.Application) app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.RECORD_AUDIO);
        // The folder under external files where recordings are looked for.
        File dir = new File(app.getExternalFilesDir(null), "recording");
        start();
        PageFragment links = show(2);
        tap(links, "capture");
        // The started intent carries the share intent in EXTRA_INTENT, as a chooser does.
        Intent share = nextStarted().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("image/png", share.getType());
        Uri uri = share.getParcelableExtra(Intent.EXTRA_STREAM);
        // The shared file is served through the app's FileProvider authority.
        assertEquals("com.welbebex.android.qbook.KPMG0001.provider", uri.getAuthority());
        byte[] head = new byte[4];
        // The file images/page2 begins with the PNG signature, and the capture element is still
        // shown afterwards.
        new FileInputStream(new File(app.getExternalFilesDir(null), "images/page2")).read(head);
        assertEquals("\u0089PNG", new String(head, "ISO-8859-1"));
        assertEquals(View.VISIBLE, element(links, "capture").getView().getVisibility());

        int players = players();
        tap(links, "record");
        View popup = shadowOf((android.app.Application) app).getLatestPopupWindow().getContentView();
        // With no recording yet, share and delete are disabled, and the popup adds one player of
        // its own.
        assertFalse(popup.findViewById(R.id.btnShare).isEnabled());
        assertFalse(popup.findViewById(R.id.btnDelete).isEnabled());
        assertEquals(players + 1, players());
        // Cancel closes the popup and releases its player, so the count drops back.
        touch(popup.findViewById(R.id.btnCancel));   // the popup's player goes with it
        assertFalse(shadowOf((android.app.Application) app).getLatestPopupWindow().isShowing());
        assertEquals(players, players());
        dir.mkdirs();
        // An empty file with this name is taken as an existing recording for element 212, so the
        // reopened popup enables share and delete.
        new FileOutputStream(new File(dir, "recording_en_capture_212.mp3")).close();
        tap(links, "record");
        PopupWindow window = shadowOf((android.app.Application) app).getLatestPopupWindow();
        popup = window.getContentView();
        assertTrue(popup.findViewById(R.id.btnShare).isEnabled());
        assertTrue(popup.findViewById(R.id.btnDelete).isEnabled());

        activity.playAudio("audio/silence.wav");
        // Record stops the playing audio, closes the popup and starts RecordActivity with capture
        // element 212.
        popup.findViewById(R.id.btnRecord).performClick();
        assertFalse(PageFragment.audioPlayer.isPlaying());
        assertFalse(window.isShowing());
        Intent record = nextStarted();
        assertEquals(RecordActivity.class.getName(), record.getComponent().getClassName());
        assertEquals(212, record.getIntExtra("QBookNotification.param.CaptureElement", 0));

        RecordActivity recorder = Robolectric.buildActivity(RecordActivity.class, record).setup().get();
        // RecordActivity's first content child is its button: the first click starts recording to
        // the matching file, and the second stops it, clears the recorder and finishes.
        Button button = (Button) ((ViewGroup) recorder.findViewById(android.R.id.content)).getChildAt(0);
        button.performClick();
        assertEquals(new File(dir, "recording_en_capture_212.mp3").getAbsolutePath(),
                ((ShadowMediaRecorder) shadowOf(recorder.recorder)).getOutputPath());
        button.performClick();
        assertNull(recorder.recorder);
        assertTrue(recorder.isFinishing());
    }

    @Test
    public void fullScreenButtonResumesTheVideoWhereItWas() throws Exception {
        start();
        PageFragment links = show(2);
        Player pagePlayer = links.playerView.getPlayer();
        // Playback at 500 ms of the 1000 ms media, set to play.
        pagePlayer.seekTo(0, 500);
        pagePlayer.setPlayWhenReady(true);
        // The full-screen button passes the file and position; the new player resumes between 500
        // and 1000 ms and plays, while the page's player pauses.
        links.playerView.findViewById(R.id.exo_fullscreen_button).performClick();
        Intent full = nextStarted();
        assertEquals(FullScreenVideoActivity.class.getName(), full.getComponent().getClassName());
        assertEquals("video/sample.mp4", full.getStringExtra("VideoFile"));
        assertEquals(500, full.getLongExtra("mResumePosition", 0));

        FullScreenVideoActivity video = Robolectric.buildActivity(FullScreenVideoActivity.class, full).setup().get();
        assertTrue(video.player.getCurrentPosition() >= 500 && video.player.getCurrentPosition() < 1000);
        assertTrue(video.player.getPlayWhenReady());
        assertFalse(pagePlayer.getPlayWhenReady());
        // The view shown on the full-screen activity uses that activity's own player.
        PlayerView shown = (PlayerView) ((ViewGroup) video.findViewById(android.R.id.content)).getChildAt(0);
        assertEquals(video.player, shown.getPlayer());
    }
}
