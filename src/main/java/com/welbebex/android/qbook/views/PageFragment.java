/*
 * Shows one page of a book made of typed elements and reacts to taps and word drags on it.
 * onCreate restores the Page from the arguments and makes the main-thread handler. onCreateView
 * then nests a frame, an optional horizontal scroller, a PageScrollView and contentLayer, sized to
 * the page. loadPage starts a loader thread that reads the page's elements, event triggers and
 * viewports from a read-only SQLite database. loadElements then builds one view per element type
 * and posts every addView to the UI thread, so views appear in list order. Touches on contentLayer
 * go through onTouch, which hit-tests registered click listeners before the word handlers select,
 * play or click timed words. Synchronized loading flags, loaderThread and scrollPending order a
 * reload, a cancellation and the deferred start actions.
 */
package com.welbebex.android.qbook.views;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.text.InputType;
import android.text.Spannable;
import android.text.style.ForegroundColorSpan;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.MediaController;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.VideoView;

import androidx.core.content.FileProvider;
import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import c.f.b_2;

import com.github.barteksc.pdfviewer.PDFView;
import com.github.barteksc.pdfviewer.util.FitPolicy;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.extractor.DefaultExtractorsFactory;
import com.google.android.exoplayer2.source.ProgressiveMediaSource;
import com.google.android.exoplayer2.ui.PlayerView;
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory;
import com.google.android.exoplayer2.util.Util;
import com.welbebex.android.qbook.KPMG0001.R;
import com.welbebex.android.qbook.QBookApplication;
import com.welbebex.android.qbook.activities.BookMainActivity;
import com.welbebex.android.qbook.activities.FullScreenVideoActivity;
import com.welbebex.android.qbook.activities.QBookActivityInterface;
import com.welbebex.android.qbook.activities.RecordActivity;
import com.welbebex.android.qbook.activities.toc.ToC;
import com.welbebex.android.qbook.storage.Anim;
import com.welbebex.android.qbook.storage.Asset;
import com.welbebex.android.qbook.storage.Element;
import com.welbebex.android.qbook.storage.Page;
import com.welbebex.android.qbook.storage.PageEvent;
import com.welbebex.android.qbook.storage.PageSize;
import com.welbebex.android.qbook.storage.Property;
import com.welbebex.android.qbook.storage.ViewPort;
import com.welbebex.android.qbook.storage.Word;
import com.welbebex.android.qbook.storage.WordTiming;

import java.io.File;
import java.io.FileOutputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class PageFragment extends Fragment implements View.OnTouchListener {
    /**
     * Static, so one value is shared by every PageFragment; each fragment's PageChanged receiver
     * calls c() on it whenever it is set.
     */
    public static b_2 audioPlayer;
    /**
     * Set directly by newInstance and read back from the "Page" argument in onCreate, so a
     * fragment recreated by the framework still gets its page.
     */
    private Page mPage = null;
    /**
     * The last type 502 button with audio that a tap started animating; toggleElementGroup stops
     * it when any group closes.
     */
    private ButtonView currentAnimator;
    /**
     * The type 100 button of an animated or looping element; only the last one built is kept. It
     * runs while the page is the visible menu page and stops in onPause or when the page is
     * hidden.
     */
    private ButtonView pageAnimator = null;
    /**
     * Mirrors setMenuVisibility. loadElements reads it to start pageAnimator at once and to hand a
     * type 33/34 video view to the activity only while this page is shown.
     */
    private boolean menuVisible = false;

    private BroadcastReceiver pageReceiver = null;
    /**
     * Updated from autoplay broadcasts and passed to each TextBlockView when it is built, so
     * blocks built later pick up the current mode.
     */
    private boolean mAutoPlayOn = false;
    /**
     * Filled on the UI thread as each text block is added to the layer. Word hit tests, range
     * playback and playback stops walk only these blocks.
     */
    private final ArrayList<TextBlockView> mTextBlocks = new ArrayList<>();
    private final ArrayList<AnimationView> mAnimationViews = new ArrayList<>();
    /**
     * Views hit-tested by onTouch on finger lift: type 100 buttons that do not animate and
     * animation views that are not autoplay. Each entry is cast to View there.
     */
    private final ArrayList<View.OnClickListener> mClickListeners = new ArrayList<>();
    /**
     * Filled on the loader thread as soon as a text block is built, so getAllTextBlocks can return
     * blocks whose views are not yet in the layer.
     */
    private final ArrayList<TextBlockView> allBlocks = new ArrayList<>();
    private final ArrayList<EditText> textBoxes = new ArrayList<>();
    /**
     * Tap targets of type 502 elements; runPendingActions clicks the one named by startAfterName.
     * A new list is made on each build.
     */
    private List<TapTarget> clickableBlocks;
    /**
     * Element views of generic type 500 elements, added on the UI thread; runPendingActions clicks
     * the one whose element name matches startAfterName.
     */
    private List<ElementView> extraViews;
    /**
     * Parent of every element view, sized to the page's own width and height; its touch listener
     * is this fragment.
     */
    private FrameLayout contentLayer = null;
    public PageScrollView mScrollView = null;
    private Context mContext = null;
    /**
     * The type 502 target tapped last; toggleElementGroup deselects it and cancels its queued
     * second tap.
     */
    private TapTarget mLastClickedTarget = null;
    /**
     * Visible page size derived from scale and orientation in onCreateView; isPageOversized
     * compares the page size against it.
     */
    int mWidth = 0;
    int mHeight = 0;
    /**
     * Made in onCreate on the main thread, so runnables posted from the loader thread run on the
     * UI thread in the order they were posted.
     */
    private Handler mHandler = null;
    /**
     * Size of the small corner button in pixels, set by newInstance: scale times 60 and 62,
     * rounded. For example, scale 1.5 gives 90 by 93.
     */
    private int minButtonWidth;
    private int minButtonHeight;
    /**
     * restoreScreenshot shows this bitmap in mScreenshotHolder only when it is non-null. A
     * complete load removes the holder and drops both references.
     */
    private Bitmap mScreenshot = null;
    private ImageView mScreenshotHolder = null;
    /**
     * Player of the type 200 video, assigned on the UI thread. It is stopped when the pager moves
     * to another page and released by releasePlayer.
     */
    private SimpleExoPlayer mediaPlayer;
    public PlayerView playerView = null;
    private Element videoElement;
    private VideoView videoView;
    private VideoOverlay videoOverlay;
    /**
     * Pixels added on every side of a word's box for hit tests and word holder views. For example,
     * a 40 by 20 word at (100, 200) is hit for x in (95, 145] and y in (195, 225].
     */
    private int touchPadding = 5;
    /**
     * Words under the current gesture. Like startWord and endWord, they are reset to null at the
     * end of every finger lift.
     */
    private Word startTouched = null;
    private Word endTouched = null;
    private HorizontalScrollView scrollViewH = null;
    /**
     * Created with the fragment, so its tasks run on the thread that built it. It holds the second
     * taps of type 502 targets, scheduled animations and deferred pending actions;
     * AutoPlayTurnedOff removes them all.
     */
    final Handler _autoPlayHandler = new Handler();
    /**
     * Type 600 text boxes by stored name, so resetTextBox can clear the box on screen as well as
     * the saved value.
     */
    Map<String, EditText> textBoxesByName = new HashMap<>();
    WordTiming startWord = null;
    WordTiming endWord = null;
    public Element recordElement;
    public ElementView recordView;
    /**
     * Scroll target taken from the viewport named "start" when a type 400 element auto-starts
     * "start_after"; runPendingActions scrolls to it.
     */
    private boolean hasStartAnchor = false;
    private double startAnchorX = 0;
    private double startAnchorY = 0;
    private int resumeWindow;
    private long resumePosition;
    /**
     * Set from the command of the last capture element built: first part of the command, and
     * whether a "hide_self" part follows. shareTitle is set from the second part of a record_audio
     * command.
     */
    public String captureName = "";
    public String shareTitle = "";
    public Boolean hideSelfOnCapture = false;

    /**
     * viewCreated becomes true at the end of each loadElements pass. Until then runPendingActions
     * only sets scrollPending, which makes the loader retry the actions 500 ms after the build.
     */
    private boolean viewCreated = false;
    /**
     * loadingDone true means no load should go on: onStop and onDestroyView set it, and the loader
     * checks it before every element. The loader thread sets it false when it starts.
     */
    private boolean loadingDone = false;
    private boolean elementsLoaded = false;
    /**
     * True unless setNeedsReload changes it, so by default each onResume wipes the layer and
     * builds the page again.
     */
    private boolean needsReload = true;
    private boolean scrollPending = false;
    private String startAfterName = "";
    /**
     * Non-null while a loader thread is building the page; loadPage ignores calls until it is
     * cleared.
     */
    private Thread loaderThread = null;

    /**
     * Reads the value saved under "Textbox-" plus the name in the default shared preferences, or
     * "" when nothing was saved. The same key is written by saveTextBox and removed by
     * removeTextBox.
     */
    private String loadTextBox(String textBoxName) {
        return PreferenceManager.getDefaultSharedPreferences(getContext()).getString("Textbox-" + textBoxName, "");
    }

    /**
     * Writes the bitmap as a PNG file named fileName under the app's external files directory in
     * images/, then returns a content URI for it from FileProvider. Any failure shows the
     * exception message in a toast and returns null. PNG is lossless, so the quality argument of
     * 90 is ignored.
     */
    private Uri saveImageForShare(Bitmap bm, String fileName) {

        Uri bmpUri = null;

        String file_path = getContext().getExternalFilesDir(null).getAbsolutePath() + "/images/";
        File dir = new File(file_path);
        if (!dir.exists())
            dir.mkdirs();

        try {
            File file = new File(dir, fileName);
            FileOutputStream fOut = new FileOutputStream(file);

            bm.compress(Bitmap.CompressFormat.PNG, 90, fOut);
            fOut.flush();
            fOut.close();

            bmpUri = FileProvider.getUriForFile(getActivity(), "com.welbebex.android.qbook.KPMG0001.provider", file);

        } catch (Exception e) {
            Toast.makeText(getActivity(), "" + e.getMessage(), Toast.LENGTH_LONG).show();
        }
        return bmpUri;
    }

    /**
     * Builds the recording file name from the current language, or the app default when none is
     * stored. For example, language "en" and element 42 give "recording_en_capture_42.mp3".
     */
    private String recordingFileName(int elementID) {
        String extension = ".mp3";
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(getContext().getApplicationContext());
        String language = settings.getString("Main.CurrentLanguage", QBookApplication.getInstance().getDefaultLanguage());
        return "recording_" + language + "_capture_" + elementID + extension;
    }

    /**
     * Returns the first word of any non-busy text block whose padded box holds the point, scanning
     * blocks and words in list order. The left and top edges are excluded and the right and bottom
     * edges included. Returns null when no word is hit.
     */
    private Word findWordAt(int x, int y) {
        for (TextBlockView tbv : mTextBlocks) {
            if (tbv.isBusy()) continue;
            for (Word w : tbv.element.getWords()) {
                int left = (int) w.getX() - touchPadding;
                int top = (int) w.getY() - touchPadding;
                int right = left + (int) (w.getWidth() + touchPadding * 2);
                int bottom = top + (int) (w.getHeight() + touchPadding * 2);
                if (x > left && x <= right && y > top && y <= bottom) {
                    return w;
                }
            }
        }
        return null;
    }

    /**
     * Matches a word to its timing by the same text start and length within its own text block;
     * returns null when no timing covers exactly that span.
     */
    private WordTiming findTimingForWord(Word w) {
        for (WordTiming wt : w.getTextBlock().getTimings()) {
            if (wt.getStart() == w.getTextStart() && wt.getLength() == w.getTextLength()) return wt;
        }
        return null;
    }

    /**
     * Fires every click handler, in every text block, whose target has the word's id, passing the
     * owning block as the view. Several handlers can fire for one word.
     */
    private void dispatchWordClick(Word w) {
        for (TextBlockView tbv : mTextBlocks) {
            for (ClickHandler click : tbv.clickHandlers) {
                if (click.target != null && click.target.getId() == w.getId()) {
                    click.onClick(tbv);
                }
            }
        }
    }

    /**
     * Drops the event while the activity has touch locked. Only down, move and up reach the word
     * handlers; cancel and other actions are ignored. The host activity must be a
     * QBookActivityInterface.
     */
    private void handleTouchEvent(View v, MotionEvent event, boolean clicked) {
        QBookActivityInterface activity = (QBookActivityInterface) getActivity();
        if (activity.isTouchLocked()) return;

        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                onWordTouchDown((int) event.getX(), (int) event.getY());
                break;
            case MotionEvent.ACTION_MOVE:
                onWordTouchMove((int) event.getX(), (int) event.getY());
                break;
            case MotionEvent.ACTION_UP:
                onWordTouchUp((int) event.getX(), (int) event.getY(), clicked);
                break;
        }
    }

    /**
     * Any new touch first clears highlights on idle blocks, stops all block playback and
     * broadcasts TextBlockFinishedPlaying with this page number. Only then does it look for a word
     * under the finger.
     */
    private void onWordTouchDown(int x, int y) {
        for (TextBlockView tbv : mTextBlocks) {
            if (!tbv.isBusy()) {
                tbv.resetHighlight();
            }
        }
        stopAudioPlayback();
        Intent intent = new Intent("QBookNotification.action.TextBlockFinishedPlaying");
        intent.putExtra("QBookNotification.param.PageNumber", mPage.getPageNumber());
        LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(intent);

        Word w = findWordAt(x, y);
        startTouched = w;
        // A touch off any word leaves the earlier end values in place and returns; the up handler
        // clears them at the end of the gesture.
        if (startTouched == null) return;
        endTouched = null;
        if (startTouched != null) {
            startWord = findTimingForWord(startTouched);
            // When the start word has a timing and any block allows selection, pager swiping and
            // vertical scrolling are turned off, so the drag selects words instead of moving the
            // page. onWordTouchUp turns them back on.
            if (startWord != null) {
                for (TextBlockView tbv : mTextBlocks) {
                    if (startWord != null && tbv.isSelectionEnabled()) {
                        ((QBookActivityInterface) getActivity()).pager.setIsScrollEnabled(false);
                        mScrollView.setScrollingEnabled(false);
                    }
                }
            }
        } else if (startTouched != null) {
            Log.i("PageFragment", "StartTouched word: " + startTouched.getText());
        } else {
            Log.i("PageFragment", "StartTouched word: null");
        }
    }

    /**
     * Grows a selection while the finger moves. Points off any word, or on words without a timing,
     * are ignored.
     */
    private void onWordTouchMove(int x, int y) {
        Word w = findWordAt(x, y);
        if (w == null) return;
        WordTiming wt = findTimingForWord(w);
        if (wt == null) return;
        // The range only grows forward in time. For example, with the end at 2.4 s, moving over a
        // word timed at 1.8 s changes nothing.
        if (endWord != null && wt.getTime() < endWord.getTime()) return;
        if (startTouched == null) {
            startTouched = w;
            startWord = wt;
        } else if (startTouched != w) {
            endTouched = w;
            endWord = wt;
        }
        // Highlighting starts only once the range covers two different words; each block
        // highlights the same start and end timings.
        if (startTouched != null && endTouched != null && startTouched != endTouched) {
            for (TextBlockView tbv : mTextBlocks) {
                tbv.highlightRange(startWord, endWord);
            }
        }
    }

    /**
     * Ends a gesture: turns pager swiping back on and vertical scrolling on only for an oversized
     * page. A tap that started off any word and hit no click listener is broadcast as
     * UserTappedOnScreen.
     */
    private void onWordTouchUp(int x, int y, boolean clicked) {
        ((QBookActivityInterface) getActivity()).pager.setIsScrollEnabled(true);
        mScrollView.setScrollingEnabled(isPageOversized());
        if (startTouched == null && !clicked) {
            Intent notificationIntent = new Intent("QBookNotification.action.UserTappedOnScreen");
            LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(notificationIntent);
        }
        Word w = findWordAt(x, y);
        // The timing of the word under the finger; startTouched is still the Word from touch down.
        WordTiming liftedTiming = null;
        if (w != null) {
            liftedTiming = findTimingForWord(w);
        }
        if (liftedTiming != null && w != null) {
            if (endWord == null || liftedTiming.getTime() > endWord.getTime()) {
                endTouched = w;
                endWord = liftedTiming;
            }
        }
        // A range of two or more words plays in every block, and each word in it is colored until
        // that word has finished. A single word is instead passed to dispatchWordClick.
        if (startTouched != null && startTouched != endTouched && endTouched != null) {
            for (TextBlockView tbv : mTextBlocks) {
                List<WordTiming> words = tbv.getTimings();
                tbv.playRange(startWord, endWord);
                Spannable spannable = tbv.getSpannableText();
                for (WordTiming wt : words) {
                    if (wt.getTime() >= startWord.getTime() && wt.getTime() <= endWord.getTime()) {
                        ForegroundColorSpan color = new ForegroundColorSpan(Color.parseColor(tbv.getWordColor(wt, tbv.colorMode)));
                        tbv.addSpan(color);
                        spannable.setSpan(color, wt.getStart(), wt.getStart() + wt.getLength(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                        Runnable turnBlack = tbv.createRemoveSpanTask(color);
                        // Delay is measured from the start word. For example, start at 1.0 s and a
                        // word at 1.5 s lasting 0.4 s gives round(0.9 * 1000) = 900 ms before its
                        // color span is removed.
                        int delay = (int) Math.round((wt.getTime() - startWord.getTime() + wt.getDuration()) * 1000.0);
                        mHandler.postDelayed(turnBlack, delay);
                    }
                }
                // Redraws the block after all spans are set; each span is also recorded with
                // addSpan so its removal task can find it.
                tbv.refreshText();
            }
            Log.d("PageFragment", "First word: " + startTouched.getText() + ", last: " + endTouched.getText());
        } else if (startTouched != null) {
            Log.i("PageFragment", "Clicked: " + startTouched.getText());
            dispatchWordClick(startTouched);
        }
        // Clears the gesture state, so the next touch begins a fresh selection even when this one
        // was a plain tap.
        startWord = null;
        startTouched = null;
        endWord = null;
        endTouched = null;
    }

    /**
     * True when the page's truncated size differs from the visible size in either direction. For
     * example, at scale 1 in portrait the visible size is 768 by 1024, so a page 768 by 1400
     * counts as oversized.
     */
    private boolean isPageOversized() {
        return (int) mPage.getWidth() != mWidth || (int) mPage.getHeight() != mHeight;
    }

    /**
     * Sets mPage on the new object and also stores it in the arguments, so onCreate can restore it
     * after recreation. The second parameter is not read.
     */
    public static PageFragment newInstance(Page page, QBookActivityInterface a) {
        PageFragment fragment = new PageFragment();
        fragment.mPage = page;
        Bundle bundle = new Bundle();
        bundle.putSerializable("Page", page);
        fragment.setArguments(bundle);

        // Page scale sets the small corner button size, rounded. For example, scale 2.0 gives 120
        // by 124 pixels.
        fragment.minButtonWidth = (int) Math.round(page.getScale() * 60.0);
        fragment.minButtonHeight = (int) Math.round(page.getScale() * 62.0);

        return fragment;
    }

    /**
     * Reads the current window index and position, clamped at 0, from the player the fullscreen
     * button stored in the application just before this call. It then passes them with the file
     * name to FullScreenVideoActivity.
     */
    private void openFullScreenVideo(String videoFile) {
        Intent intent = new Intent(getActivity(), FullScreenVideoActivity.class);
        intent.putExtra("VideoFile", videoFile);
        resumeWindow = ((QBookApplication) getActivity().getApplication()).fullScreenPlayerView.getPlayer().getCurrentWindowIndex();
        resumePosition = Math.max(0L, ((QBookApplication) getActivity().getApplication()).fullScreenPlayerView.getPlayer().getCurrentPosition());
        intent.putExtra("VideoFile", videoFile);
        intent.putExtra("mResumeWindow", resumeWindow);
        intent.putExtra("mResumePosition", resumePosition);
        startActivity(intent);
    }

    /**
     * Stops every animation view of the page that is not already stopped.
     */
    private void stopAnimations() {
        for (AnimationView av : mAnimationViews) {
            if (!av.isStopped()) {
                av.stop();
            }
        }
    }

    /**
     * Writes with commit, so the value is on disk before the method returns.
     */
    private void saveTextBox(String textBoxName, String textBoxValue) {
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(getContext());
        SharedPreferences.Editor editor = settings.edit();
        editor.putString("Textbox-" + textBoxName, textBoxValue);
        editor.commit();
    }

    /**
     * Saves the text when focus leaves or Done is pressed, but only when both the text and the
     * name are non-empty. The flag goes to setEnabled as given: true keeps the box editable after
     * saving, false locks it. Returns the stored value, which is also shown in the box.
     */
    private String bindTextBox(final EditText edtText, final String textBoxName, final Boolean disableOnSave) {
        edtText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (!hasFocus) {
                    if (!(edtText.getText().toString().equals("") || textBoxName.equals(""))) {
                        saveTextBox(textBoxName, edtText.getText().toString());
                        edtText.setEnabled(disableOnSave);
                    }
                }
            }
        });
        edtText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    if (!(edtText.getText().toString().equals("") || textBoxName.equals(""))) {
                        saveTextBox(textBoxName, edtText.getText().toString());
                        edtText.setEnabled(disableOnSave);
                    }
                }
                // Returning false lets the keyboard's default Done handling, such as closing it,
                // still run.
                return false;
            }
        });

        String value = loadTextBox(textBoxName);
        edtText.setText(value);

        return value;
    }

    /**
     * Plays only the first animation view whose identifier equals the name; a name that matches
     * none does nothing.
     */
    private void playAnimation(String animationName) {
        for (AnimationView av : mAnimationViews) {
            if (av.getIdentifier().equals(animationName)) {
                Log.d("Anim", "Animation: " + animationName + "started");
                av.play();
                break;
            }
        }
    }

    private void stopAudioPlayback() {
        Log.i("PageFragment", "stopAudioTextViewsPlayback()");
        for (TextBlockView tv : mTextBlocks) {
            tv.stopPlayback();
        }
    }

    /**
     * Opens a group: each element whose parent id equals the given element's id is placed at its
     * own offset plus the parent's position, shown or hidden, and raised to the top. For example,
     * a parent at (100, 50) and a child at (10, 20) give margins left 110 and top 70.
     */
    private void showElement(Element element, boolean visible) {
        for (Element e : mPage.getElements()) {

            Log.i("KIWA_I", e.getParentId() + "-" + element.getId());

            if (e.getParentId() == element.getId()) {
                // The child's view must already exist and sit in contentLayer, since its layout
                // params are cast to the FrameLayout kind.
                FrameLayout.LayoutParams paramsNew = (FrameLayout.LayoutParams) e.getView().getLayoutParams();
                paramsNew.topMargin = (int) (e.getY() + element.getY());
                paramsNew.leftMargin = (int) (e.getX() + element.getX());

                e.getView().setLayoutParams(paramsNew);
                e.getView().setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
                e.getView().bringToFront();
            }
        }
    }

    /**
     * Besides moving and showing or hiding the children, this stops the last started button
     * animation and deselects the last tapped target, so its next tap selects it again, and
     * cancels the second tap that its audio queued.
     */
    private void toggleElementGroup(Element element, boolean visible) {
        for (Element e : mPage.getElements()) {

            Log.i("KIWA_I", e.getParentId() + "-" + element.getId());

            // Same placement as showElement, but the children are not raised, so they keep their
            // place in the drawing order.
            if (e.getParentId() == element.getId()) {
                FrameLayout.LayoutParams paramsNew = (FrameLayout.LayoutParams) e.getView().getLayoutParams();
                paramsNew.topMargin = (int) (e.getY() + element.getY());
                paramsNew.leftMargin = (int) (e.getX() + element.getX());

                e.getView().setLayoutParams(paramsNew);
                e.getView().setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
            }
        }

        if (currentAnimator != null) {
            currentAnimator.stopAnimating();
        }

        if (mLastClickedTarget != null) {
            mLastClickedTarget.selected = false;
            _autoPlayHandler.removeCallbacks(mLastClickedTarget.autoPlayTask);
        }

    }

    /**
     * Removes the saved "Textbox-" value and commits at once; resetTextBox also clears the box on
     * screen.
     */
    private void removeTextBox(String textBoxName) {
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(getContext());
        SharedPreferences.Editor editor = settings.edit();
        editor.remove("Textbox-" + textBoxName);
        editor.commit();
    }

    /**
     * Linear search over the page's elements; returns null when no element has the id.
     */
    private Element findElementById(int elementID) {
        for (Element element : mPage.getElements()) {
            if (element.getId() == elementID) return element;
        }
        return null;
    }

    public Element getVideoElement() {
        return videoElement;
    }

    public VideoView getVideoView() {
        return videoView;
    }

    /**
     * The pager marks the shown page through this call. The page's animated button starts or stops
     * with it, and on show stopped autoplay animation views start while the others only redraw.
     * Hiding stops only pageAnimator; animation views keep their state.
     */
    @Override
    public void setMenuVisibility(boolean menuVisible) {
        super.setMenuVisibility(menuVisible);
        this.menuVisible = menuVisible;

        Log.w("PageFragment", "Page: " + mPage.getPageNumber() + " setMenuVisibility " + menuVisible);
        if (pageAnimator != null) {
            if (menuVisible) {
                pageAnimator.startAnimating();
            } else {
                pageAnimator.stopAnimating();
            }
        }

        if (mAnimationViews != null) {
            for (AnimationView view : mAnimationViews) {
                if (menuVisible) {
                    if (view.isAutoPlay() && view.isStopped()) {
                        view.play();
                    } else
                        view.invalidate();
                }
            }
        }

    }

    public VideoOverlay getVideoOverlay() {
        return videoOverlay;
    }

    /**
     * Synchronized with the loader thread's setElementsLoaded, so the UI thread sees the value it
     * last wrote; isPageReady reads the same flag.
     */
    public synchronized boolean isElementsLoaded() {
        return elementsLoaded;
    }

    public Page getPage() {
        return mPage;
    }

    /**
     * Stops the page animator, any ButtonView among the tap listeners and all text block playback
     * before the fragment pauses.
     */
    @Override
    public void onPause() {
        if (pageAnimator != null) {
            pageAnimator.stopAnimating();
        }
        for (View.OnClickListener l : mClickListeners) {
            Log.d("QBLP", "Class=" + l.getClass());
            if (l instanceof ButtonView) {
                ((ButtonView) l).stopAnimating();
            }
        }

        for (TextBlockView tv : mTextBlocks) {
            tv.stopPlayback();
        }
        Log.d("QBLP", "onPausePage...");

        super.onPause();
    }

    public ArrayList<TextBlockView> getAllTextBlocks() {
        return allBlocks;
    }

    /**
     * With a reload needed, the layer is wiped and the screenshot, if any, shown. Both load flags
     * are then reset, so loadPage does not skip a page it thinks is ready. Otherwise only the page
     * animator restarts.
     */
    @Override
    public void onResume() {
        super.onResume();
        if (isReloadRequired()) {
            contentLayer.removeAllViews();
            restoreScreenshot();
            elementsLoaded = false;
            loadingDone = false;
            loadPage();
            Log.i("KIWA_I_F", "onResume reload");
        } else {
            if (pageAnimator != null) {
                pageAnimator.startAnimating();
            }
            Log.i("KIWA_I_F", "onResume no reload " + isPageReady() + ", " + isLoadingDone());
        }


    }

    @Override
    public void onStart() {
        super.onStart();
        Log.i("KIWA_I_F", "onStart");
    }

    /**
     * Marks loading done so a running loader stops at its next element check and leaves
     * elementsLoaded false.
     */
    @Override
    public void onStop() {
        super.onStop();
        setLoadingDone(true);
    }

    public synchronized boolean isLoadingDone() {
        return loadingDone;
    }

    public boolean isReloadRequired() {
        return needsReload;
    }

    public synchronized boolean isPageReady() {
        return elementsLoaded;
    }

    /**
     * Runs on the loader thread: builds a view for each element by type code and posts each
     * addView to the UI thread, so views reach the layer in element order. Before every element it
     * checks loadingDone and stops early on cancel. Touch lists, text blocks and the player are
     * set up again for the new build.
     */
    protected void loadElements() {
        clickableBlocks = new ArrayList<>();
        extraViews = new ArrayList<>();
        // A build starts from empty lists and releases the last build's video player, whose views
        // are gone from the layer. allBlocks is filled here on the loader thread; the other lists
        // and the player belong to the UI thread, so they are cleared there, ahead of the views.
        allBlocks.clear();
        mHandler.post(() -> {
            mTextBlocks.clear();
            mAnimationViews.clear();
            mClickListeners.clear();
            textBoxes.clear();
            releasePlayer();
        });
        // Cleared for each build; a type 400 element that auto-starts may set it again below.
        startAfterName = "";
        // The event for this page number, or null. A text block whose id matches it is built as
        // the event block, and its presence stops the page number view from being added.
        PageEvent pageEvent = mPage.getPageSize().getPageEvents().get(mPage.getPageNumber());
        Log.d("PageFragment", "Loading elements for page: " + getPage().getPageNumber());

        if (mPage.getElements().size() > 0) {
            // Debug mode adds a label with the screen size and density bucket at the top of the
            // layer.
            if (QBookApplication.getInstance().isDebugMode()) {
                final Context c = contentLayer.getContext();
                final TextView txtResolution = new TextView(c);
                DisplayMetrics metrics = new DisplayMetrics();
                WindowManager wm = (WindowManager) mContext.getSystemService(Context.WINDOW_SERVICE);
                wm.getDefaultDisplay().getMetrics(metrics);

                int density = metrics.densityDpi;
                String dpiFolder = "";

                switch (density) {
                    case DisplayMetrics.DENSITY_LOW:
                        dpiFolder = "ldpi";
                        break;
                    case DisplayMetrics.DENSITY_MEDIUM:
                        dpiFolder = "mdpi";
                        break;
                    case DisplayMetrics.DENSITY_HIGH:
                        dpiFolder = "hdpi";
                        break;
                    case DisplayMetrics.DENSITY_XHIGH:
                        dpiFolder = "xhdpi";
                        break;
                    case DisplayMetrics.DENSITY_XXHIGH:
                        dpiFolder = "xxhdpi";
                        break;
                    // Densities between the named buckets, such as 420 dpi, fall to "default".
                    default:
                        dpiFolder = "default";
                }

                txtResolution.setText("Screen Resolution: " + metrics.widthPixels + "x" + metrics.heightPixels + "\nDpi folder:" + dpiFolder);
                txtResolution.setGravity(Gravity.RIGHT);
                txtResolution.setTextColor(Color.BLACK);

                final FrameLayout.LayoutParams paramsTop = new FrameLayout.LayoutParams(metrics.widthPixels, 150);

                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        contentLayer.addView(txtResolution, 0, paramsTop);
                    }
                });
            }

            // isComplete turns false only on cancellation; an element that throws is logged and
            // skipped, and the page still counts as complete.
            boolean isComplete = true;
            boolean hasEvent = false;
            for (final Element element : mPage.getElements()) {
                final FrameLayout.LayoutParams paramsNew;
                try {
                    Log.i("KIWA_I", "Loading " + element.getName() + " ...");
                    // onStop and onDestroyView set loadingDone, which ends the build here with the
                    // page marked not loaded.
                    if (isLoadingDone()) {
                        Log.i("KIWA_I", "Cancelled.");
                        isComplete = false;
                        break;
                    }
                    int width = (int) element.getWidth();
                    int height;

                    //get screen resolution
                    DisplayMetrics metrics = new DisplayMetrics();
                    android.view.Display display = getActivity().getWindowManager().getDefaultDisplay();
                    display.getMetrics(metrics);

                    int resolutionHeight = metrics.heightPixels;

                    // An element reaching past the page bottom is stretched to the screen bottom
                    // when the screen is taller than the page, else cut at the page bottom. For
                    // example, page 1024, element y 900, height 300 and screen 1280 give 380; a
                    // screen of 900 gives 124.
                    if ((element.getHeight() + element.getY()) > mPage.getHeight() && resolutionHeight > mPage.getHeight()) {
                        height = (int) mPage.getHeight() + (resolutionHeight - (int) mPage.getHeight()) - (int) element.getY();
                    } else {
                        if ((element.getHeight() + element.getY()) > mPage.getHeight()) {
                            height = (int) mPage.getHeight() - (int) element.getY();
                        } else {
                            height = (int) element.getHeight();
                        }
                    }

                    paramsNew = new FrameLayout.LayoutParams(width, height);
                    paramsNew.leftMargin = (int) element.getX();
                    paramsNew.topMargin = (int) element.getY();
                    paramsNew.rightMargin = (int) (element.getX() + paramsNew.width);

                    Log.i("PageFragment", "View " + element.getName() + " created: (" + paramsNew.leftMargin + ", " + paramsNew.topMargin + ")");

                    // Type 1: a still image, or a parallax image with the element's intensity.
                    if (element.getType() == 1) {
                        final Asset mainImage = element.getAssets().get(0);
                        final AssetImageView imageHolder;

                        if (element.isParallax()) {
                            final Context c = contentLayer.getContext();
                            final ParallaxImageView pImageHolder = new ParallaxImageView(c, mainImage);
                            pImageHolder.setParallaxIntensity(element.getParallaxIntensity());
                            imageHolder = pImageHolder;
                        } else {
                            final Context c = contentLayer.getContext();
                            imageHolder = new AssetImageView(c, mainImage);
                        }

                        element.setView(imageHolder);

                        if (element.getAccessibilityLabel() == null) {
                            imageHolder.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
                        } else {
                            imageHolder.setContentDescription(element.getAccessibilityLabel());
                        }
                        // A child image of a group starts with a left margin of scale times 1024,
                        // for example 1024 at scale 1. It is also hidden after the switch;
                        // showElement and toggleElementGroup set its real position when the group
                        // opens.
                        if (element.getParentId() > 0) {
                            paramsNew.leftMargin = (int) (element.getScale() * 1024.0);
                        }
                        mHandler.post(new Runnable() {
                            public void run() {
                                // Inserting at index 0 puts each new view under those added before
                                // it, so elements earlier in the list are drawn on top.
                                contentLayer.addView(imageHolder, 0, paramsNew);
                            }
                        });
                    }

                    // Type 502: a toggle button that opens and closes a group of child elements,
                    // with an optional two-state image and audio. The last audio asset found wins,
                    // and the two-state image is made only when both "normal" and "selected"
                    // images exist.
                    if (element.getType() == 502) {
                        Boolean hasImage = false;
                        Boolean hasAudio = false;
                        AssetImageView imageHolder = null;
                        int delay = 0;

                        Asset normalAsset = null;
                        Asset selectedAsset = null;
                        Asset audioAsset = null;

                        Iterator<Asset> iterator = element.getAssets().iterator();

                        while (iterator.hasNext()) {
                            Asset asset = iterator.next();
                            if (asset.getType().contains("audio")) {
                                hasAudio = true;
                                audioAsset = asset;
                            }

                            if (asset.getType().contains("image")) {
                                if (asset.getAddInfo().equals("normal")) {
                                    normalAsset = asset;
                                }
                                if (asset.getAddInfo().equals("selected")) {
                                    selectedAsset = asset;
                                }
                            }
                        }

                        if (normalAsset != null && selectedAsset != null) {
                            hasImage = true;
                            imageHolder = new AssetImageView(contentLayer.getContext(), normalAsset, selectedAsset);
                        }

                        final ButtonView btn = new ButtonView(contentLayer.getContext(), element);

                        if (hasAudio && audioAsset != null) {
                            // Audio length sets the delay of the automatic second tap. For
                            // example, 2.35 s gives 2350 ms, since the cast truncates.
                            delay = (int) (audioAsset.getDuration() * 1000.0);
                        }

                        final boolean hasAudioFinal = hasAudio;
                        final Boolean hasImageFinal = hasImage;
                        final AssetImageView imageHolderFinal = imageHolder;
                        final int autoPlayDelay = delay;

                        Log.d("Happy", "Element Type : " + element.getType() + "  " + element.getId());

                        final TapTarget target = new TapTarget(contentLayer.getContext());
                        clickableBlocks.add(target);
                        target.setBackgroundColor(Color.TRANSPARENT);
                        target.name = element.getName();

                        target.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                mLastClickedTarget = target;
                                // Each tap flips the target's state; the two-state image, if any,
                                // flips with it.
                                target.selected = !target.selected;

                                if (hasImageFinal && imageHolderFinal != null) {
                                    imageHolderFinal.toggle();
                                }

                                if (target.selected) {

                                    if (autoPlayDelay > 0) {
                                        // simulate a second tap once the audio has finished
                                        target.autoPlayTask = new Runnable() {
                                            @Override
                                            public void run() {
                                                view.callOnClick();
                                            }
                                        };

                                        _autoPlayHandler.postDelayed(target.autoPlayTask, autoPlayDelay);
                                    }

                                    showElement(element, true);
                                    if (hasAudioFinal) {
                                        btn.startAnimating();
                                        currentAnimator = btn;
                                    }

                                } else {
                                    // A manual second tap cancels the pending automatic one, so
                                    // the group is not toggled twice.
                                    _autoPlayHandler.removeCallbacks(target.autoPlayTask);

                                    if (hasAudioFinal) {
                                        btn.stopAnimating();
                                    }
                                    Log.d("Happy", "********************** coming in click  for false...2nd time");

                                    toggleElementGroup(element, false);
                                }
                            }
                        });

                        element.setView(target);
                        target.setContentDescription(element.getAccessibilityLabel());

                        target.setLayoutParams(paramsNew);
                        mHandler.post(new Runnable() {
                            public void run() {
                                if (hasImageFinal) {
                                    contentLayer.addView(imageHolderFinal, 0, paramsNew);
                                }
                                // Both views go to index 0, the target last, so it ends up under
                                // the image in drawing order.
                                contentLayer.addView(target, 0, paramsNew);
                            }
                        });
                    }

                    // Type 200: an ExoPlayer video in a RelativeLayout. Its fullscreen button
                    // stores the player view and the player in the application before it opens the
                    // fullscreen activity.
                    if (element.getType() == 200) {
                        final PlayerView playerView = new PlayerView(contentLayer.getContext());

                        final RelativeLayout controls = new RelativeLayout(contentLayer.getContext());
                        final RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
                        layoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);

                        try {
                            Asset videoAsset = element.getAssets().get(0);
                            String videoFile = videoAsset.getFileName();

                            FrameLayout fullScreenButton = playerView.findViewById(R.id.exo_controller)
                                    .findViewById(R.id.exo_fullscreen_button);

                            SimpleExoPlayer player = new SimpleExoPlayer.Builder(getActivity()).setLooper(Looper.getMainLooper()).build();

                            fullScreenButton.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    ((QBookApplication) getActivity().getApplication()).fullScreenPlayerView = playerView;
                                    ((QBookApplication) getActivity().getApplication()).fullScreenPlayer = player;
                                    openFullScreenVideo(videoFile);
                                }
                            });

                            // Every call on the player runs on the UI thread, whose looper it
                            // uses. The field playerView is set there as well, from the local of
                            // the same name.
                            getActivity().runOnUiThread(() -> {
                                playerView.setPlayer(player);
                                this.playerView = playerView;
                                mediaPlayer = player;
                            });

                            // Gives the loader thread a Looper when it has none; Looper.prepare
                            // throws if the thread already has one, hence the check.
                            if (Looper.myLooper() == null) Looper.prepare();

                            String userAgent = Util.getUserAgent(contentLayer.getContext(), "BOOK0001");
                            DefaultDataSourceFactory dataSourceFactory = new DefaultDataSourceFactory(contentLayer.getContext(), userAgent);

                            String videoPath = "asset:///" + videoAsset.getFileName().toLowerCase();

                            getActivity().runOnUiThread(() -> player.prepare(new ProgressiveMediaSource.Factory(dataSourceFactory).createMediaSource(Uri.parse(videoPath))));

                            controls.setLayoutParams(layoutParams);
                            controls.addView(playerView);
                        }
                        catch( Exception e)
                        {
                            // Any failure while the player is set up is logged, and the empty
                            // controls container is still added below.
                            Log.d("Here:", e.getMessage());
                            e.printStackTrace();
                        }

                        mHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                contentLayer.addView(controls, 0, paramsNew);
                            }
                        });
                    }

                    // Type 5001: a transparent button. The first property whose value parses as an
                    // integer no larger than the last table of contents index switches to that
                    // entry's language. For example, "2" with three entries uses entry 2. With no
                    // such property it toggles the table of contents on phones and shows it on
                    // larger screens.
                    if (element.getType() == 5001) {
                        Log.i("KIWA_I", "Button " + (int) element.getWidth() + ", " + (int) element.getHeight());
                        final Button b = new Button(contentLayer.getContext());
                        b.setBackgroundColor(Color.TRANSPARENT);

                        b.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                boolean openedLink = false;
                                for (Property p : element.getProperties()) {
                                    String link = p.getValue();
                                    ArrayList<ToC> tocList = ((QBookActivityInterface) getActivity()).getTocEntries();
                                    int tocIndex = -1;
                                    boolean isNumber = true;
                                    try {
                                        tocIndex = Integer.parseInt(link);
                                    } catch (NumberFormatException e) {
                                        isNumber = false;
                                    }
                                    if (isNumber && tocIndex <= tocList.size() - 1) {
                                        ToC toc = tocList.get(tocIndex);
                                        ((QBookActivityInterface) getActivity()).switchLanguage(toc.getLanguageCode());
                                        openedLink = true;
                                        break;
                                    }
                                }
                                if (!openedLink) {
                                    if (QBookApplication.getInstance().isPhoneLayout()) {
                                        ((QBookActivityInterface) getActivity()).toggleTableOfContents();
                                    } else {
                                        ((QBookActivityInterface) getActivity()).showTableOfContents();
                                    }
                                }
                            }
                        });

                        element.setView(b);
                        b.setContentDescription(element.getAccessibilityLabel());
                        mHandler.post(new Runnable() {
                            public void run() {
                                contentLayer.addView(b, 0, paramsNew);
                            }
                        });

                    }

                    // Types 33 and 34: a plain VideoView. Media controls are attached only in sign
                    // language mode, and the controller is also handed to the activity.
                    if (element.getType() == 33 || element.getType() == 34) {

                        Log.d("Here:", "Element Type *************************************:");
                        final FrameLayout.LayoutParams paramsNewSmall = new FrameLayout.LayoutParams(minButtonWidth, minButtonHeight);
                        if (element.getType() == 201) {
                            if (element.getCommand().equals("min_button;top;right")) {
                                paramsNewSmall.leftMargin = (int) element.getX() + paramsNew.width - paramsNewSmall.width - 1;
                                paramsNewSmall.topMargin = (int) element.getY() + 1;
                            } else if (element.getCommand().equals("min_button;top;left")) {
                                paramsNewSmall.leftMargin = (int) element.getX() + 1;
                                paramsNewSmall.topMargin = (int) element.getY() + 1;
                            } else if (element.getCommand().equals("min_button;bottom;left")) {
                                paramsNewSmall.leftMargin = (int) element.getX() + 1;
                                paramsNewSmall.topMargin = (int) element.getY() + paramsNew.height - paramsNewSmall.height - 1;
                            } else if (element.getCommand().equals("min_button;bottom;right")) {
                                paramsNewSmall.leftMargin = (int) element.getX() + paramsNew.width - paramsNewSmall.width - 1;
                                paramsNewSmall.topMargin = (int) element.getY() + paramsNew.height - paramsNewSmall.height - 1;
                            }
                        }

                        Context c1 = contentLayer.getContext();
                        final VideoView vv = new VideoView(c1);

                        boolean showControls = QBookApplication.getInstance().isSignLanguageMode();

                        if (showControls) {

                            final MediaController mediaController = new MediaController(getActivity());
                            mediaController.setAnchorView(vv);
                            mediaController.requestFocus();

                            vv.setMediaController(mediaController);

                            ((QBookActivityInterface) getActivity()).mediaController = mediaController;

                        }

                        element.setView(vv);
                        vv.setContentDescription(element.getAccessibilityLabel());
                        // Each video element built replaces these fields, so with several only the
                        // last one is kept for the page.
                        videoElement = element;
                        videoView = vv;

                        // When the page is already shown, the activity gets the video at once.
                        if (menuVisible) {
                            ((QBookActivityInterface) getActivity()).setVideoView(videoView);
                            ((QBookActivityInterface) getActivity()).setVideoElement(videoElement);
                            ((QBookActivityInterface) getActivity()).setVideoOverlay(videoOverlay);
                        }

                        final Button bSmall = new Button(contentLayer.getContext());
                        if (element.getType() == 201) {
                            bSmall.setBackgroundColor(Color.TRANSPARENT);
                            bSmall.setBackgroundResource(R.drawable.sign_language_minimise_button);

                            bSmall.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    ((QBookActivityInterface) getActivity()).onMinimiseClicked(bSmall);
                                }
                            });
                        }

                        mHandler.post(new Runnable() {
                            public void run() {
                                // Added without an index, so the video is drawn above views added
                                // earlier.
                                contentLayer.addView(vv, paramsNew);
                                if (element.getType() == 201) {
                                    contentLayer.addView(bSmall, paramsNewSmall);

                                    videoOverlay = new VideoOverlay();
                                    videoOverlay.attach(videoView, videoElement.getCommand());
                                }
                            }
                        });


                    }
                    // Type 100: a button view, outlined in debug mode. Once in the layer, an
                    // animated or looping one becomes the page animator and starts if the page is
                    // shown. Any other joins the listeners that onTouch hit-tests.
                    if (element.getType() == 100) {
                        final Context c = contentLayer.getContext();
                        final ButtonView btnHolderView = new ButtonView(c, element);
                        element.setView(btnHolderView);

                        if (element.getAccessibilityLabel() == null) {
                            btnHolderView.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
                        } else {
                            btnHolderView.setContentDescription(element.getAccessibilityLabel());
                        }

                        if (QBookApplication.getInstance().isDebugMode()) {
                            GradientDrawable shape = new GradientDrawable();
                            shape.setStroke(1, Color.WHITE);
                            // Below API 16 only the older setBackgroundDrawable exists.
                            if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.JELLY_BEAN) {
                                btnHolderView.setBackgroundDrawable(shape);
                            } else {
                                btnHolderView.setBackground(shape);
                            }
                        }


                        mHandler.post(new Runnable() {
                            public void run() {
                                contentLayer.addView(btnHolderView, 0, paramsNew);
                                if (element.isAnimated() || element.isLooping()) {
                                    pageAnimator = btnHolderView;
                                    if (menuVisible) {
                                        pageAnimator.startAnimating();
                                    }

                                } else {
                                    mClickListeners.add(btnHolderView);
                                }


                            }
                        });

                    }
                    if (element.getType() == 2) {
                        if (element.getId() == 752 && mPage.getId() == 744) {
                            Log.i("KIWA_I", "stop here");
                        }

                        final Context c = contentLayer.getContext();
                        // Type 2: an animation view. It joins mAnimationViews on the UI thread;
                        // one that does not autoplay is also hit-tested by onTouch.
                        final AnimationView animView = new AnimationView(c, element, 0.0);
                        element.setView(animView);

                        animView.setContentDescription(element.getAccessibilityLabel());
                        mHandler.post(new Runnable() {
                            public void run() {

                                contentLayer.addView(animView, 0, paramsNew);
                                mAnimationViews.add(animView);
                                if (!animView.isAutoPlay()) mClickListeners.add(animView);


                            }
                        });

                    }
                    // Type 300: a text block. Each word of type 0 also gets an empty view over its
                    // padded box, outlined only in debug mode, so the debug outline shows the area
                    // that findWordAt hits.
                    if (element.getType() == 300) {
                        for (final Word w : element.getWords()) {
                            if (w.type == 0) {
                                final Context c = contentLayer.getContext();
                                try {
                                    final ImageView wordHolderView = new ImageView(c);
                                    int wordWidth = (int) (w.getWidth() + touchPadding * 2);
                                    int wordHeight = (int) (w.getHeight() + touchPadding * 2);
                                    FrameLayout.LayoutParams paramsWord = new FrameLayout.LayoutParams(new ViewGroup.MarginLayoutParams(wordWidth, wordHeight));
                                    paramsWord.leftMargin = (int) w.getX() - touchPadding;
                                    paramsWord.topMargin = (int) w.getY() - touchPadding;

                                    if (QBookApplication.getInstance().isDebugMode()) {
                                        GradientDrawable shape = new GradientDrawable();
                                        shape.setStroke(1, Color.WHITE);
                                        if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.JELLY_BEAN) {
                                            wordHolderView.setBackgroundDrawable(shape);
                                        } else {
                                            wordHolderView.setBackground(shape);
                                        }
                                    }

                                    mHandler.post(new Runnable() {
                                        public void run() {
                                            contentLayer.addView(wordHolderView, 0, paramsWord);

                                        }
                                    });
                                } catch (Exception e) {
                                    Log.d("PageFragment", "Error loading subtexts: " + e.getMessage());
                                }
                            }
                        }


                        final TextBlockView textBlockHolder;
                        // The block matching the page event is built with the event flag, and
                        // hasEvent keeps the page number view off the page.
                        if (pageEvent != null && pageEvent.getElementId() == element.getId()) {
                            textBlockHolder = new TextBlockView(contentLayer.getContext(), element, true, mAutoPlayOn);
                            hasEvent = true;
                        } else {
                            textBlockHolder = new TextBlockView(contentLayer.getContext(), element, false, mAutoPlayOn);
                        }

                        allBlocks.add(textBlockHolder);
                        element.setView(textBlockHolder);

                        textBlockHolder.setPadding(0, 0, 0, 0);
                        textBlockHolder.setIncludeFontPadding(false);

                        // Text blocks alone are scaled by the app's factors; for example, width
                        // 400 with a width scale of 1.1 becomes 440. The right margin uses the
                        // left scale.
                        paramsNew.width = (int) (paramsNew.width * QBookApplication.getInstance().getWidthScale());
                        paramsNew.height = (int) (paramsNew.height * QBookApplication.getInstance().getHeightScale());
                        paramsNew.topMargin = (int) (paramsNew.topMargin * QBookApplication.getInstance().getTopScale());
                        paramsNew.leftMargin = (int) (paramsNew.leftMargin * QBookApplication.getInstance().getLeftScale());
                        paramsNew.rightMargin = (int) (paramsNew.rightMargin * QBookApplication.getInstance().getLeftScale());

                        mHandler.post(new Runnable() {
                            public void run() {
                                contentLayer.addView(textBlockHolder, 0, paramsNew);
                                mTextBlocks.add(textBlockHolder);
                            }
                        });
                    }

                    // Type 400: a link that scrolls the page to a named viewport. A "start_after"
                    // trigger is never shown. Another auto-start trigger is recorded for
                    // runPendingActions and not shown. An auto-start "start_after" takes its
                    // scroll anchor from the viewport named "start", and the last such viewport
                    // wins.
                    if (element.getType() == 400) {
                        boolean showLink = false;
                        String viewPortName = "";
                        Iterator<Anim> anims;
                        // only the first trigger of the element is taken into account
                        if (element.getAnimations() != null && (anims = element.getAnimations().iterator()).hasNext()) {
                            Anim anim = anims.next();
                            showLink = anim.enabled;
                            viewPortName = anim.getName();
                            if (anim.getName().equals("start_after")) {
                                showLink = false;
                            }
                            if (anim.isAutoStart() && !anim.getName().equals("start_after")) {
                                startAfterName = anim.getName();
                                showLink = false;
                            }
                            if (anim.isAutoStart() && anim.getName().equals("start_after")) {
                                for (ViewPort viewPort : mPage.viewPorts) {
                                    if (viewPort.getName().equals("start")) {
                                        hasStartAnchor = true;
                                        startAnchorX = viewPort.getX();
                                        startAnchorY = viewPort.getY();
                                    }
                                }
                            }
                        }
                        if (!showLink) {
                            // Skips the rest of this element, including the hidden-index step, but
                            // not the parent check after the try.
                            continue;
                        }

                        final ElementView linkView = new ElementView(contentLayer.getContext(), element);
                        element.setView(linkView);
                        linkView.setContentDescription(element.getAccessibilityLabel());
                        boolean hasViewPort = false;
                        if (mPage.viewPorts != null) {
                            // The first viewport with the trigger's name sets the scroll target;
                            // without one the link is never added.
                            for (ViewPort viewPort : mPage.viewPorts) {
                                if (viewPort.getName().equals(viewPortName)) {
                                    final double scrollY = viewPort.getY();
                                    linkView.setOnClickListener(new View.OnClickListener() {
                                        @Override
                                        public void onClick(View v) {
                                            mScrollView.scrollTo(0, (int) scrollY);
                                        }
                                    });
                                    hasViewPort = true;
                                    break;
                                }
                            }
                        }
                        if (hasViewPort) {
                            mHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    if (linkView != null) {
                                        contentLayer.addView(linkView, 0, paramsNew);
                                    }
                                }
                            });
                        }
                    }

                    // Type 50001 with a "textview" command: a multi-line box made and added
                    // straight on the UI thread and saved under the command. true keeps it
                    // editable after each save. It is not added to textBoxes.
                    if (element.getType() == 50001) {
                        if (element.getCommand() != null) {
                            if (element.getCommand().startsWith("textview")) {
                                getActivity().runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        final EditText inputText = new EditText(getActivity());
                                        inputText.setLayoutParams(paramsNew);
                                        inputText.setSingleLine(false);
                                        inputText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE);
                                        inputText.setSingleLine(false);
                                        inputText.setImeOptions(EditorInfo.IME_FLAG_NO_ENTER_ACTION);
                                        inputText.setGravity(Gravity.TOP | Gravity.LEFT);

                                        bindTextBox(inputText, element.getCommand(), true);
                                        contentLayer.addView(inputText, 0, paramsNew);

                                    }
                                });
                            }
                        }
                    }

                    if (element.getType() == 50001) {
                        if (element.getCommand() != null) {
                            if (element.getCommand().startsWith("switch")) {
                                // The checked state comes from the value saved under the command.
                                // The listener is set after setChecked, so restoring the state
                                // does not write it back.
                                final c.e.a.b_2 switchTrigger = new c.e.a.b_2(getActivity());
                                switchTrigger.setChecked("checked".equals(loadTextBox(element.getCommand())));

                                switchTrigger.setOnCheckedChangeListener(new c.e.a.b_2.d_2() {
                                    @Override
                                    public void a(c.e.a.b_2 view, boolean isChecked) {
                                        // Stored as the strings "checked" and "notchecked" in the
                                        // same preference keys the text boxes use.
                                        saveTextBox(element.getCommand(), isChecked ? "checked" : "notchecked");
                                    }
                                });

                                mHandler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        contentLayer.addView(switchTrigger, 0, paramsNew);
                                    }
                                });
                            }
                        }
                    }
                    // Type 10: a user photo. Its key joins the page id and the command; for
                    // example, page 12 with command "photo1" gives "12=photo1". The view is
                    // registered under the key before the photo is loaded into it.
                    if (element.getType() == 10) {
                        Activity a = getActivity();
                        ImageView imageView = new ImageView(a);
                        imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
                        element.setView(imageView);
                        Log.i("PageFragment", "Element Type: " + element.getType());
                        QBookActivityInterface qba = (QBookActivityInterface) getActivity();
                        String photoKey = mPage.getId() + "=" + element.getCommand();
                        qba.registerPhotoView(photoKey, imageView);
                        qba.loadPhoto(photoKey);

                        mHandler.post(new Runnable() {
                            public void run() {
                                contentLayer.addView(imageView, 0, paramsNew);
                                // The label or accessibility flag here is applied to the whole
                                // contentLayer, not to the image view.
                                if (element.getAccessibilityLabel() == null) {
                                    contentLayer.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
                                } else {
                                    contentLayer.setContentDescription(element.getAccessibilityLabel());
                                }
                            }
                        });
                    }

                    // Type 500 "access_photo": a tap stores the element id and the photo key from
                    // the first property in static fields, then opens the photo picker. An element
                    // without properties throws here and is skipped by the outer catch.
                    if (element.getType() == 500 && element.getCommand() != null
                            && element.getCommand().equals("access_photo")) {

                        Activity a = getActivity();
                        final ElementView elementView = new ElementView(a, element);
                        element.setView(elementView);
                        if (element.getAccessibilityLabel() == null) {
                            elementView.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
                        } else {
                            elementView.setContentDescription(element.getAccessibilityLabel());
                        }
                        Log.i("PageFragment", "Element Type: " + element.getType());
                        final QBookActivityInterface qba = (QBookActivityInterface) getActivity();
                        final Property pr = element.getProperties().get(0);
                        elementView.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                QBookActivityInterface.selectedElementId = element.getId();
                                QBookActivityInterface.selectedPhotoKey = mPage.getId() + "=" + pr.getValue();
                                qba.selectPhotoElement(element.getId());
                                qba.openPhotoPicker();
                            }
                        });

                        mHandler.post(new Runnable() {
                            public void run() {
                                contentLayer.addView(elementView, 0, paramsNew);
                            }
                        });
                    } else if (element.getType() == 500 && element.getCommand() != null
                            && element.getCommand().contains("quiz")) {
                        String quizId = "0";
                        String[] parts = element.getCommand().split(";");
                        if (parts.length > 1) quizId = parts[1];

                        Activity a = getActivity();
                        final ElementView elementView = new ElementView(a, element);
                        element.setView(elementView);
                        if (element.getAccessibilityLabel() == null) {
                            elementView.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
                        } else {
                            elementView.setContentDescription(element.getAccessibilityLabel());
                        }
                        Log.i("PageFragment", "Element Type: " + element.getType());
                        final QBookActivityInterface qba = (QBookActivityInterface) getActivity();
                        final Property pr = element.getProperties().get(0);
                        final int quizNumber = Integer.parseInt(quizId);
                        elementView.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                qba.openQuiz(quizNumber);
                            }
                        });

                        mHandler.post(new Runnable() {
                            public void run() {
                                contentLayer.addView(elementView, 0, paramsNew);
                            }
                        });
                    } else if (element.getType() == 500) {

                        ImageView imageView = null;
                        Boolean hasURL = false;
                        Boolean hasPDF = false;
                        Boolean hasChapterLink = false;
                        Boolean hasAnimation = false;
                        Boolean hideViewOnTap = false;
                        Boolean hasCapture = false;
                        Boolean hasAudio = false;
                        String url = "";
                        String audioFile = "";
                        String pdfFile = "";
                        String pdfPageNumberStr = "1";
                        int chapterLinkId = 0;

                        if (element.getId() == 10044) {
                            Log.i("KIWA_D", "Debug.");
                        }

                        if (element.getAssets() != null && element.getAssets().size() > 0 && element.getCommand() != null && !element.getCommand().equals("show_image")) {

                            for (int theCount = 0; theCount < element.getAssets().size(); theCount++) {
                                Log.d("Cheez:", "At : " + theCount + "is " + element.getAssets().get(theCount).getId());
                            }

                            Asset asset = element.getAssets().get(0);

                            imageView = new AssetImageView(contentLayer.getContext(), asset);

                            element.setView(imageView);
                            if (element.getAccessibilityLabel() == null) {
                                imageView.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
                            } else {
                                imageView.setContentDescription(element.getAccessibilityLabel());
                            }
                        }
                        Log.i("PageFragment", "Element Type: " + element.getType());

                        final ElementView elementView = new ElementView(contentLayer.getContext(), element);

                        if (imageView == null) {
                            element.setView(elementView);
                            if (element.getAccessibilityLabel() == null) {
                                elementView.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
                            } else {
                                elementView.setContentDescription(element.getAccessibilityLabel());
                            }
                        }

                        // A "bookmark" command links to chapter 1 unless a numeric property
                        // changes the chapter below.
                        if (element.getCommand() != null) {
                            if (element.getCommand().equals("bookmark")) {
                                chapterLinkId = 1;
                                hasChapterLink = true;
                            }
                        }

                        try {
                            for (Property p : element.getProperties()) {

                                String link = p.getValue();

                                if (link != null && link.equals("capture")) {
                                    hasCapture = true;
                                }
                                if (link != null && link.equals("record_audio")) {
                                    hasAudio = true;
                                }

                                if (link != null) {
                                    // A property such as "play;anim;bell" takes the suffix "bell"
                                    // and picks the sound of the activity's sounds element whose
                                    // add-info matches, the last match winning. "play" alone is
                                    // not an animation link.
                                    if (link.toLowerCase().startsWith("play") && !link.equals("play")) {
                                        hasAnimation = true;

                                        String[] parts2 = link.split(";");
                                        if (parts2.length > 2) {
                                            String suffix = parts2[2];

                                            for (Asset asset : ((QBookActivityInterface) getActivity()).getSoundsElement().getAssets()) {
                                                Log.i("PageFragment", "AssetAddInfo: " + asset.getAddInfo() + " / " + suffix);
                                                if (asset.getAddInfo().equals(suffix)) {
                                                    audioFile = asset.getFileName();
                                                }
                                            }
                                        }
                                    }
                                }

                                if (link != null && link.toLowerCase().equals("hide sibling")) {
                                    hideViewOnTap = true;
                                }

                                // Every property is also tried as a number; a positive value turns
                                // on the chapter link, and the last numeric property sets the id.
                                try {
                                    chapterLinkId = Integer.parseInt(link);
                                    if (chapterLinkId > 0) {
                                        hasChapterLink = true;
                                    }
                                } catch (NumberFormatException e) {
                                }

                                try {
                                    // Any string with a protocol the platform knows, such as http
                                    // or https, counts as a link; values that do not parse only
                                    // throw and are ignored.
                                    URL hrefURL = new URL(link);
                                    hasURL = true;
                                    url = link;
                                } catch (Exception e) {
                                }

                                if (!hasURL && link != null) {
                                    // A PDF needs a ".pdf" property and a command with ";". For
                                    // example, property "guide.pdf" with command "pdf;3" opens
                                    // guide.pdf at its third page.
                                    if (element.getCommand() != null && link.toLowerCase().contains(".pdf") && element.getCommand().contains(";")) {
                                        hasPDF = true;
                                        pdfFile = link;

                                        String[] parts2 = element.getCommand().split(";");
                                        if (parts2.length > 1) {
                                            pdfPageNumberStr = parts2[1];
                                        }
                                    }
                                }
                            }
                        } catch (Exception e) {
                            Log.i("KIWA_I", "load command failed: " + e.getMessage());
                        }


                        final String finalAudio = audioFile;
                        final String finalUrl = url;
                        final String finalPdfFile = pdfFile;
                        final String finalPdfPageNumberStr = pdfPageNumberStr;

                        if (hasCapture) {
                            if (element.getCommand() != null) {
                                // For example, "Poster;hide_self" names the shared file "Poster"
                                // and hides this element while the page is captured.
                                String[] parts = element.getCommand().split(";");
                                captureName = parts[0];
                                if (parts.length > 1) {
                                    if (parts[1].equals("hide_self")) {
                                        hideSelfOnCapture = true;
                                    }
                                }

                            }
                        }
                        if (hasAudio) {
                            if (element.getCommand() != null) {
                                String[] res = element.getCommand().split(";");
                                String whatWeRecord = res[0];
                                if (res.length > 1) {
                                    shareTitle = res[1];
                                }
                            }
                        }

                        // setOnClickListener replaces the previous listener, so the last matching
                        // action below wins, in this order: link or PDF, chapter, hide sibling,
                        // sound, autoplay, language, reset, image popup, capture, recording.
                        if (hasURL && !hasChapterLink) {
                            elementView.setOnClickListener(view1 -> {
                                try {
                                    Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(finalUrl));
                                    getActivity().startActivity(i);
                                } catch (Exception e) {
                                    // no application can open the link
                                }
                            });
                        } else if (hasPDF) {
                            // The PDF page in the command is 1-based: "doc;3" opens the third
                            // page, index 2, and "doc;" the first.
                            int pageNumberPDF = Integer.parseInt(finalPdfPageNumberStr);
                            pageNumberPDF -= 1;

                            final int pdfPageIndex = pageNumberPDF;

                            elementView.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    // Opens the PDF from the app assets in a title-less dialog
                                    // with a close button; the window is set to fill the screen
                                    // after the dialog is shown.
                                    final Dialog dialog = new Dialog(getContext());
                                    dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                                    dialog.setContentView(R.layout.pdf_dialog);

                                    ImageView close = dialog.findViewById(R.id.button_close);
                                    close.setContentDescription("Close");

                                    close.setOnClickListener(new View.OnClickListener() {
                                        @Override
                                        public void onClick(View v) {
                                            dialog.dismiss();
                                        }
                                    });

                                    PDFView pdfView = dialog.findViewById(R.id.pdfView);
                                    PDFView.Configurator configurator = pdfView.fromAsset(finalPdfFile);
                                    configurator.defaultPage(pdfPageIndex);
                                    configurator.pageFitPolicy(FitPolicy.WIDTH);
                                    configurator.a(true);
                                    configurator.c(true);
                                    configurator.f(true);
                                    configurator.load();
                                    dialog.show();
                                    dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
                                }
                            });
                        }

                        if (hasChapterLink) {
                            final int chapterId = chapterLinkId;
                            elementView.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    ((QBookActivityInterface) getActivity()).openChapter(chapterId);
                                }
                            });
                        }

                        // A "hide sibling" tap closes the group this element belongs to, found
                        // through its parent id; without a parent element no listener is set.
                        if (hideViewOnTap) {
                            final Element groupElement = findElementById(element.getParentId());
                            if (groupElement != null) {
                                elementView.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        toggleElementGroup(groupElement, false);
                                    }
                                });
                            }
                        }

                        if (hasAnimation && finalAudio.length() > 0) {
                            elementView.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    ((QBookActivityInterface) getActivity()).playAudio(finalAudio);
                                }
                            });
                        }

                        if (element.getCommand() != null) {
                            if (element.getCommand().equals("autoplay")) {
                                elementView.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        ((QBookActivityInterface) getActivity()).toggleAutoPlay();
                                    }

                                });
                            }
                        }
                        if (element.getCommand() != null) {
                            if (element.getCommand().startsWith("switch_language:")) {
                                elementView.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        // For example, "switch_language:fr" switches to "fr".
                                        String lang = element.getCommand().replace("switch_language:", "");
                                        ((QBookActivityInterface) getActivity()).switchLanguage(lang);
                                    }
                                });
                            }
                        }

                        if (element.getCommand() != null) {
                            if (element.getCommand().equals("reset_user_data")) {
                                elementView.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        // Clears the text box named by the first property, both
                                        // its saved value and the box on screen.
                                        List<Property> properties = element.getProperties();
                                        if (properties != null) {
                                            if (properties.size() > 0) {
                                                Property p = properties.get(0);
                                                String key = p.getValue();
                                                resetTextBox(key);

                                                if (element.getAccessibilityLabel() == null) {
                                                    elementView.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
                                                } else {
                                                    elementView.setContentDescription(element.getAccessibilityLabel());
                                                }
                                            }
                                        }
                                    }
                                });
                            }
                        }

                        if (element.getCommand() != null) {
                            if (element.getCommand().equals("show_image")) {
                                if (element.getAssets() != null) {
                                    if (element.getAssets().size() > 0) {
                                        // The last audio and the last image asset are passed to
                                        // the popup; either may be null when the element has none
                                        // of that kind.
                                        Iterator<Asset> iterator = element.getAssets().iterator();
                                        Asset sA = null;
                                        Asset iA = null;
                                        while (iterator.hasNext()) {
                                            Asset asset = iterator.next();
                                            if (asset.getType().toLowerCase().contains("audio")) {
                                                sA = asset;
                                            }
                                            if (asset.getType().toLowerCase().contains("image")) {
                                                iA = asset;
                                            }
                                        }

                                        final Asset soundAsset = sA;
                                        final Asset imageAsset = iA;
                                        elementView.setOnClickListener(new View.OnClickListener() {
                                            @Override
                                            public void onClick(View v) {
                                                QBookActivityInterface qba = (QBookActivityInterface) getActivity();
                                                qba.showImagePopup(imageAsset, soundAsset);
                                            }
                                        });
                                    }
                                }
                            }
                        }

                        // On API 23 and up, with both storage permissions granted, a tap shares a
                        // capture of the page. Without them it asks for both with request code
                        // 202, and below API 23 a tap does nothing.
                        if (hasCapture) {
                            recordElement = element;
                            elementView.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {

                                    if ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
                                            && (getActivity().checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)
                                            == PackageManager.PERMISSION_GRANTED)
                                            && (getActivity().checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE)
                                            == PackageManager.PERMISSION_GRANTED)) {
                                        shareImage(captureName, hideSelfOnCapture, element);
                                    } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                                        getActivity().requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE}, 202);
                                    }
                                }
                            });
                        }

                        // A record_audio tap opens a bottom popup to play, share, delete or record
                        // the element's recording. The player is prepared only when the file
                        // exists and is released when the popup closes.
                        if (hasAudio) {
                            recordView = elementView;

                            elementView.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    String file_path = getContext().getExternalFilesDir(null).getAbsolutePath() + "/recording/";
                                    File dir = new File(file_path);

                                    File file = new File(dir, recordingFileName(element.getId()));

                                    DefaultDataSourceFactory dataSourceFactory = new DefaultDataSourceFactory(getContext(), Util.getUserAgent(getContext(), "QbookApp"), null);
                                    DefaultExtractorsFactory extractorsFactory = new DefaultExtractorsFactory();
                                    ProgressiveMediaSource audioSource = new ProgressiveMediaSource.Factory(dataSourceFactory, extractorsFactory).createMediaSource(Uri.parse(file_path + recordingFileName(element.getId())));
                                    LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                                    final View layout = inflater.inflate(R.layout.popup_record_share, null);

                                    final PlayerView simpleExoPlayerView = layout.findViewById(R.id.mediaPlayer);
                                    simpleExoPlayerView.setControllerShowTimeoutMs(0);
                                    simpleExoPlayerView.setControllerHideOnTouch(false);

                                    SimpleExoPlayer player;
                                    player = new SimpleExoPlayer.Builder(getActivity()).build();
                                    simpleExoPlayerView.setPlayer(player);

                                    if (file.exists()) {
                                        player.prepare(audioSource);
                                    }

                                    final PopupWindow popup = new PopupWindow(layout, WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT, true);
                                    popup.setOnDismissListener(player::release);

                                    popup.setAnimationStyle(R.style.popup_window_animation);
                                    popup.showAtLocation(contentLayer, Gravity.BOTTOM, 0, 0);

                                    layout.setOnTouchListener(new View.OnTouchListener() {
                                        @Override
                                        public boolean onTouch(View v, MotionEvent event) {
                                            // Consuming every touch keeps taps inside the popup
                                            // from reaching the page.
                                            return true;//This handles touch intercept
                                        }
                                    });

                                    TextView txtTitle = layout.findViewById(R.id.txtTitle);
                                    txtTitle.setText(shareTitle);

                                    Uri image = FileProvider.getUriForFile(mContext, "com.welbebex.android.qbook.KPMG0001.provider", file);

                                    Button sharePopupButton = layout.findViewById(R.id.btnShare);
                                    sharePopupButton.setOnClickListener(new View.OnClickListener() {
                                        public void onClick(View v) {
                                            Intent sendIntent = new Intent(android.content.Intent.ACTION_SEND);
                                            sendIntent.putExtra(android.content.Intent.EXTRA_STREAM, image);
                                            sendIntent.putExtra(android.content.Intent.EXTRA_TEXT, "");
                                            sendIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, file.getName());
                                            sendIntent.setType("audio/*");
                                            // The recording is shared as audio through the same
                                            // FileProvider authority used for images.
                                            startActivity(Intent.createChooser(sendIntent, "Share Via"));
                                        }
                                    });

                                    Button deletePopupButton = layout.findViewById(R.id.btnDelete);
                                    deletePopupButton.setOnClickListener(new View.OnClickListener() {
                                        public void onClick(View v) {
                                            AlertDialog.Builder alert = new AlertDialog.Builder(getActivity());
                                            alert.setTitle("Delete");
                                            alert.setMessage("Do you really want to delete the previous recording '" + file.getName() + "'?");

                                            alert.setPositiveButton(android.R.string.yes, new DeleteConfirmListener(PageFragment.this, file, element, deletePopupButton, sharePopupButton));
                                            alert.setNegativeButton(android.R.string.no, new CancelConfirmListener(PageFragment.this));
                                            alert.show();
                                        }
                                    });

                                    Button cancelPopupButton = layout.findViewById(R.id.btnCancel);
                                    cancelPopupButton.setOnClickListener(new View.OnClickListener() {
                                        public void onClick(View v) {
                                            popup.dismiss();
                                        }
                                    });

                                    Button recordPopupButton = layout.findViewById(R.id.btnRecord);
                                    recordPopupButton.setOnClickListener(new View.OnClickListener() {
                                        public void onClick(View v) {
                                            // Playback pauses and the popup closes before
                                            // RecordActivity opens with the capture flag and the
                                            // element id.
                                            QBookApplication.pausePlayback((QBookActivityInterface) getActivity());
                                            popup.dismiss();
                                            Intent recordIntent = new Intent(getActivity(), RecordActivity.class);
                                            recordIntent.putExtra("QBookNotification.param.IsCaptureRecord", true);
                                            recordIntent.putExtra("QBookNotification.param.CaptureElement", element.getId());
                                            getActivity().startActivity(recordIntent);
                                        }
                                    });

                                    // Share and delete are enabled only when the recording file
                                    // already exists.
                                    updateRecordButtons(element.getId(), deletePopupButton, sharePopupButton);
                                }
                            });
                        }

                        final ImageView imageViewFinal = imageView;

                        mHandler.post(new Runnable() {
                            public void run() {

                                // The optional image and then the tap area are both inserted at
                                // index 0, and the tap area is registered for runPendingActions on
                                // the UI thread.
                                if (imageViewFinal != null) contentLayer.addView(imageViewFinal, 0, paramsNew);
                                if (elementView != null) {
                                    extraViews.add(elementView);
                                    contentLayer.addView(elementView, 0, paramsNew);
                                }

                            }
                        });
                    } else if (element.getType() == 600) {
                        Log.i("KIWA_I", "Debug" + (int) element.getWidth() + ", " + (int) element.getHeight());
                        Handler handler = new Handler(Looper.getMainLooper());
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                EditText inputText = new EditText(mContext);
                                inputText.setInputType(InputType.TYPE_CLASS_TEXT);
                                inputText.setGravity(Gravity.CENTER);
                                inputText.setTypeface(null, Typeface.BOLD);
                                inputText.setTextSize(12.0f);
                                inputText.setImeOptions(EditorInfo.IME_ACTION_DONE);
                                inputText.setTextColor(Color.BLACK);
                                inputText.setPadding(0, 0, 0, 0);
                                inputText.setIncludeFontPadding(false);
                                inputText.setHint(element.getAccessibilityLabel());
                                inputText.setHintTextColor(Color.TRANSPARENT);
                                textBoxes.add(inputText);
                                String textBoxName = (element.getProperties().size() > 0
                                        ? element.getProperties().get(0).getValue() : "")
                                        .replace("input://textbox/", "");
                                textBoxesByName.put(textBoxName, inputText);
                                // A box that already holds a saved value is locked; resetTextBox
                                // unlocks it again.
                                if (!bindTextBox(inputText, textBoxName, false).equals("")) {
                                    inputText.setEnabled(false);
                                } else {
                                    inputText.setEnabled(true);
                                }
                                contentLayer.addView(inputText, 0, paramsNew);
                                if (element.getAccessibilityLabel() == null) {
                                    contentLayer.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
                                } else {
                                    contentLayer.setContentDescription(element.getAccessibilityLabel());
                                }
                                Log.d("Test", "");
                            }
                        });
                    } else if (element.getType() == 505) {
                        // Type 505: a tap on an element whose first property is "open menu" clicks
                        // the activity's menu button.
                        final ElementView menuView = new ElementView(contentLayer.getContext(), element);
                        final QBookActivityInterface qba = (QBookActivityInterface) getActivity();
                        final Property pr = element.getProperties().get(0);
                        element.setView(menuView);
                        menuView.setContentDescription(element.getAccessibilityLabel());
                        menuView.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                if ("open menu".equals(pr.getValue())) {
                                    qba.menuButton.callOnClick();
                                }
                            }
                        });
                        mHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                if (menuView != null) {
                                    contentLayer.addView(menuView, 0, paramsNew);
                                }
                            }
                        });
                    } else {
                        // This else belongs only to the chain of type 500, 600 and 505 tests, so
                        // every other type, including those built above, also logs this warning.
                        Log.w("PageFragment", "Unkown Element Type: " + element.getType());
                    }

                    // Elements with a hidden index are hidden only in sign language mode.
                    if (element.getHiddenIndex() > -1) {
                        View vToHide = element.getView();
                        Boolean hideEnabled = QBookApplication.getInstance().isSignLanguageMode();
                        if (vToHide != null && hideEnabled) {
                            vToHide.setVisibility(View.INVISIBLE);
                        }
                    }
                } catch (Exception e) {
                    Log.i("KIWA_I", "Error load content loop. ElementID:  " + element.getId() + "-" + element.getName() + " ...");
                }

                // Views of group children start hidden, even after a failure, until their group is
                // opened.
                if (element.getView() != null) {
                    if (element.getParentId() > 0) {
                        View vToHide = element.getView();
                        vToHide.setVisibility(View.INVISIBLE);
                    }
                }


            }

            // Pages whose event is not on a text block show a page number view on top of the other
            // views.
            if (!hasEvent) {
                final Context c = mContext;
                final PageNumberView pageNumberHolder = new PageNumberView(c, mPage.getPageNumber(), true);

                mHandler.post(new Runnable() {
                    public void run() {
                        contentLayer.addView(pageNumberHolder);
                    }
                });
            }

            setElementsLoaded(isComplete);
            // Posted after every addView above, so the screenshot cover is taken away only once
            // all element views have been added.
            if (isComplete && mScreenshotHolder != null) {
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        contentLayer.removeView(mScreenshotHolder);
                        mScreenshotHolder = null;
                        mScreenshot = null;
                    }
                });
            }
            // Hands the page's video overlay to the activity; only page 1 or the activity's
            // current page reports that it has loaded.
            if (isComplete) {
                QBookActivityInterface activity = (QBookActivityInterface) getActivity();
                activity.setVideoOverlay(videoOverlay);

                if (getPage().getPageNumber() == 1 || getPage().getPageNumber() == activity.getCurrentPageNumber()) {
                    activity.onPageLoaded();
                }
            }


            loaderThread = null;
        } else if (getPage().getId() == -1) {
            layoutPageBackground();
            Log.d("Debug", "OMG OMG WE FOUND THE PLACE");
        }

        // Set even when the page has no elements, so later pending actions run at once.
        viewCreated = true;

        // Actions asked for before the views existed run 500 ms after the build, through the
        // autoplay handler, so AutoPlayTurnedOff also cancels them.
        if (scrollPending) {
            scrollPending = false;
            _autoPlayHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    runPendingActions();
                }
            }, 500);
        }
    }

    protected void layoutPageBackground() {
        if (getPage().getId() == -1) {
            Page p = getPage();
            PageSize s = p.getPageSize();
            int width = (int) Math.round(s.getWidth() * s.getScale());
            int height = (int) Math.round(s.getHeight() * s.getScale());

            FrameLayout.LayoutParams paramsNew = new FrameLayout.LayoutParams(width, height);
            paramsNew.leftMargin = 0;
            paramsNew.topMargin = 0;
        }
    }

    /**
     * Removes the saved value, then empties and unlocks the box on screen if one with that name
     * was built.
     */
    public void resetTextBox(String textBoxName) {
        removeTextBox(textBoxName);
        EditText edtText = textBoxesByName.get(textBoxName);
        if (edtText != null) {
            edtText.setText("");
            edtText.setEnabled(true);
        }
    }

    /**
     * Schedules each page animation whose time lies strictly between the two positions, delayed by
     * its time minus the buffer position. For example, buffer 1000, audio 4000 and an animation at
     * 2500 give a 1500 ms delay; one at exactly 1000 is skipped.
     */
    public void scheduleAnimations(int posBuffer, int posAudio) {

        if (mPage.getAnimations() != null) {

            for (final Anim anim : mPage.getAnimations()) {
                if (anim.getTime() > posBuffer && anim.getTime() < posAudio) {
                    _autoPlayHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            playAnimation(anim.getName());
                        }

                    }, anim.getTime() - posBuffer);
                }
            }

        }

    }

    public synchronized void setLoadingDone(boolean done) {
        loadingDone = done;
    }

    public void setNeedsReload(boolean done) {
        needsReload = done;
    }

    public synchronized void setElementsLoaded(boolean done) {
        elementsLoaded = done;
    }

    /**
     * Covers the page at its scaled size with the saved bitmap, replacing any earlier cover. It is
     * added without an index, so it lies above all views added so far.
     */
    protected void restoreScreenshot() {
        if (mScreenshot != null) {
            PageSize s = mPage.getPageSize();
            int width = (int) Math.round(s.getWidth() * s.getScale());
            int height = (int) Math.round(s.getHeight() * s.getScale());

            FrameLayout.LayoutParams paramsNew = new FrameLayout.LayoutParams(width, height);
            paramsNew.leftMargin = 0;
            paramsNew.topMargin = 0;

            if (mScreenshotHolder != null) {
                contentLayer.removeView(mScreenshotHolder);
                mScreenshotHolder = null;
            }

            mScreenshotHolder = new ImageView(mContext);
            mScreenshotHolder.setImageBitmap(mScreenshot);
            contentLayer.addView(mScreenshotHolder, paramsNew);
        }
    }

    /**
     * Hides the element only while the layer is captured, saves the image under the given name and
     * opens a share chooser. The view is then always made visible again, whatever its state
     * before.
     */
    public void shareImage(String textMessage, Boolean hideSelf, Element element) {
        if (hideSelf) {
            element.getView().setVisibility(View.INVISIBLE);
        }

        Bitmap image = captureView(contentLayer);

        Uri imageUri;
        imageUri = saveImageForShare(image, textMessage);

        Intent sendIntent = new Intent(android.content.Intent.ACTION_SEND);
        sendIntent.putExtra(android.content.Intent.EXTRA_STREAM, imageUri);
        sendIntent.putExtra(android.content.Intent.EXTRA_TEXT, "");
        sendIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, mPage.getName());
        sendIntent.setType("image/png");
        startActivity(Intent.createChooser(sendIntent, "Share Via"));

        element.getView().setVisibility(View.VISIBLE);
    }

    public void loadPage() {
        // While a loader is running, later calls do nothing until it clears loaderThread.
        if (loaderThread != null) {
            Log.i("KIWA_I", "Still Loading...Ignore loading signal.");
            return;
        }

        if (isPageReady()) {
            Log.i("KIWA_I", "Set Can Stop True 1");
            Boolean reload = false;
            ((QBookActivityInterface) getActivity()).setCanStop(true);
            Log.i("KIWA_I", "Already loaded...Ignore loading signal.");

            // A page that is already ready is built again only when it holds a type 600 text box.
            // The layer is then wiped, the screenshot shown and the flags reset, so pending
            // actions wait for the new build. Other ready pages return below.
            for (Element element : mPage.getElements()) {
                if (element.getType() == 600) {
                    contentLayer.removeAllViews();
                    restoreScreenshot();
                    elementsLoaded = false;
                    loadingDone = false;
                    viewCreated = false;
                    reload = true;
                }
            }

            if (!reload) {
                return;
            }
        }
        Runnable runnable = new Runnable() {
            @Override
            public void run() {

                // The fragment must be hosted by BookMainActivity, since the cast is needed to
                // load the page data.
                BookMainActivity activity = (BookMainActivity) getActivity();

                try {
                    SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity.getApplicationContext());
                    String language = prefs.getString("Main.CurrentLanguage", QBookApplication.getInstance().getDefaultLanguage());

                    // Set before any work, so a cancel from an earlier onStop does not stop this
                    // new build at once.
                    setLoadingDone(false);
                    Log.i("KIWA_I", "openDatabase started: page number:" + mPage.getPageNumber());
                    // Opened read-only. The page's elements, event triggers and viewports are read
                    // in that order before any view is built from them.
                    SQLiteDatabase db = SQLiteDatabase.openDatabase(mPage.getPageSize().getDatabasePath(), null, SQLiteDatabase.OPEN_READONLY | SQLiteDatabase.NO_LOCALIZED_COLLATORS);
                    Log.i("KIWA_I", "openDatabase finished: page number:" + mPage.getPageNumber());

                    Log.i("KIWA_I", "loadElements started: page number:" + mPage.getPageNumber());
                    if (mPage.getPageNumber() == 6) Log.i("KIWA_I", "here");
                    mPage.loadElements(db, language, activity);
                    Log.i("KIWA_I", "loadElements finished: page number:" + mPage.getPageNumber());

                    Log.i("KIWA_I", "loadEventTriggers started: page number:" + mPage.getPageNumber());
                    mPage.loadEventTriggers(db, language, activity);
                    Log.i("KIWA_I", "loadEventTriggers finished: page number:" + mPage.getPageNumber());

                    Log.i("KIWA_I", "loadViewPorts started: page number:" + mPage.getPageNumber());
                    mPage.loadViewPorts(db, language, activity);
                    Log.i("KIWA_I", "loadViewPorts finished: page number:" + mPage.getPageNumber());

                    try {
                        loadElements();
                    } catch (Exception e) {
                        Log.i("KIWA_I", "loadElementContents failed: pageid:" + mPage.getId() + " - " + e.getMessage());
                    }
                    db.close();
                    if (activity != null) activity.setCanStop(true);

                    // While the page holds a type 200 video, the activity is told it cannot stop.
                    if (videoElement != null && videoElement.getType() == 200) {
                        activity.setCanStop(false);
                    }

                } catch (Exception e) {
                    Log.i("KIWA_I", "Load crashed re-lloading app: " + "pageid: " + mPage.getId() + " - " + e.getMessage());
                }
                // Cleared however the load ended, so a later loadPage can build the page, unless
                // a newer loader already took its place.
                if (loaderThread == Thread.currentThread()) loaderThread = null;
            }
        };
        loaderThread = new Thread(runnable);
        loaderThread.start();
    }

    /**
     * Runs the page's start actions once views exist. It clicks the tap targets and element views
     * named by the auto-start trigger, then scrolls both scroll views to the start anchor. Called
     * too early, it leaves scrollPending for the loader to retry.
     */
    public void runPendingActions() {
        if (viewCreated) {
            if (startAfterName != "") {
                for (TapTarget tt : clickableBlocks) {
                    if (startAfterName.equals(tt.name)) {
                        tt.callOnClick();
                    }
                }
                for (ElementView ev : extraViews) {
                    if (startAfterName.equals(ev.element.getName())) {
                        ev.callOnClick();
                    }
                }
            }

            if (hasStartAnchor && scrollViewH != null) {
                Log.d("PageFragment", "Scroll:" + mScrollView.getHeight() + " - " + scrollViewH.getHeight() + " - " + (int) startAnchorY);
                scrollViewH.scrollTo((int) startAnchorX, (int) startAnchorY);
                mScrollView.scrollTo((int) startAnchorX, (int) startAnchorY);
            }
        } else {
            scrollPending = true;
        }
    }

    /**
     * On finger lift, tablets outside sign language mode show the toolbar. Every registered
     * listener whose view bounds hold the point is clicked, and the soft keyboard is hidden.
     * Returning true keeps the whole gesture coming to this listener.
     */
    @Override
    public boolean onTouch(View v, MotionEvent event) {
        boolean clicked = false;

        float x = event.getX();
        float y = event.getY();
        int action = event.getAction();

        if (action == MotionEvent.ACTION_UP) {
            if (!QBookApplication.getInstance().isPhoneLayout() &&
                    !QBookApplication.getInstance().isSignLanguageMode()) {
                if (getActivity() instanceof QBookActivityInterface) {
                    ((QBookActivityInterface) getActivity()).showToolbar();
                }
            }
            Log.i("PageFragment", "Touch coordinates : " + String.valueOf(event.getX()) + "x" + String.valueOf(event.getY()) + ", View: " + v.getClass().getName());

            for (View.OnClickListener cl : mClickListeners) {
                View tempView = (View) cl;
                // Bounds are strict on all sides. For example, a view at x 100 with width 50 is
                // hit only for 100 < x < 150, and overlapping listeners all fire.
                if (x > tempView.getX() && x < (tempView.getWidth() + tempView.getX())
                        && y > tempView.getY() && y < (tempView.getHeight() + tempView.getY())) {
                    cl.onClick(tempView);
                    clicked = true;
                }
            }

            //hide soft keyboard
            View view = getActivity().getCurrentFocus();
            if (view != null) {
                InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
            }

        }
        handleTouchEvent(v, event, clicked);

        return true;
    }

    /**
     * Returns a task that stops all block playback when run, for callers that schedule the stop
     * themselves.
     */
    public Runnable createStopAudioTask() {
        return new Runnable() {
            @Override
            public void run() {
                stopAudioPlayback();
            }
        };
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.i("MAIN", "onCreate");
        Bundle args = getArguments();
        mPage = (Page) (args != null ? args.getSerializable("Page") : null);
        // Made here on the main thread, so the loader's posts run on the UI thread.
        mHandler = new Handler();
    }

    /**
     * Enables and colors the share and delete buttons when the element's recording exists, and
     * grays and disables them when it does not. Without the recording directory both buttons keep
     * their current state.
     */
    public void updateRecordButtons(int elementId, Button deletePopupButton, Button sharePopupButton) {
        String file_path = getContext().getExternalFilesDir(null).getAbsolutePath() + "/recording/";
        File dir = new File(file_path);
        if (dir.exists()) {
            File file = new File(dir, recordingFileName(elementId));
            if (file.exists()) {
                deletePopupButton.setEnabled(true);
                sharePopupButton.setEnabled(true);
                deletePopupButton.setTextColor(Color.parseColor("#ff453c"));
                sharePopupButton.setTextColor(Color.parseColor("#FFFFFF"));
            } else {
                //Disable and change color
                deletePopupButton.setTextColor(Color.parseColor("#939395"));
                sharePopupButton.setTextColor(Color.parseColor("#939395"));

                deletePopupButton.setEnabled(false);
                sharePopupButton.setEnabled(false);
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        mWidth = 0;
        mHeight = 0;
        // Visible size is the base size times scale: 768 by 1024 in portrait, rounded, and 1028 by
        // 768 in landscape, truncated. For example, scale 1.25 in portrait gives 960 by 1280.
        int orientation = getResources().getConfiguration().orientation;

        if (orientation == Configuration.ORIENTATION_PORTRAIT) {
            mWidth = (int) Math.round(mPage.getScale() * 768.0);
            mHeight = (int) Math.round(mPage.getScale() * 1024.0);
        } else {
            mWidth = (int) (mPage.getScale() * 1028.0);
            mHeight = (int) (mPage.getScale() * 768.0);
        }


        Log.i("KIWA_I_F", "onCreateView");

        mContext = container.getContext();
        FrameLayout.LayoutParams contentParams = new FrameLayout.LayoutParams((int) mPage.getWidth(), (int) mPage.getHeight());


        int maxHeight = 0;

        Iterator<Page> pageIterator = mPage.getPageSize().getPages().iterator();

        // find the tallest page of the book
        while (true) {
            Page page;
            do {
                if (!pageIterator.hasNext()) {
                    int maxHeightUsed = maxHeight;

                    DisplayMetrics metrics = new DisplayMetrics();

                    android.view.Display display = getActivity().getWindowManager().getDefaultDisplay();
                    display.getMetrics(metrics);

                    int resolutionHeight = metrics.heightPixels;

                    if (maxHeight > resolutionHeight) {
                        maxHeightUsed = resolutionHeight;
                    }

                    final FrameLayout.LayoutParams paramsNew = new FrameLayout.LayoutParams(mWidth, maxHeightUsed);

                    if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
                        paramsNew.gravity = Gravity.CENTER;
                    } else {
                        paramsNew.gravity = Gravity.CENTER_VERTICAL;
                    }

                    FrameLayout frame = new FrameLayout(container.getContext());

                    if (QBookApplication.getInstance().isSignLanguageMode()) {
                        frame.setBackgroundColor(Color.BLACK);
                    } else {
                        frame.setBackgroundColor(Color.WHITE);
                    }

                    String pageBackground;
                    pageBackground = QBookApplication.getInstance().getPageBackgroundColor();

                    // A non-empty page color from the application replaces the black or white
                    // default.
                    if (!pageBackground.isEmpty())
                        frame.setBackgroundColor(Color.parseColor(pageBackground));

                    scrollViewH = new HorizontalScrollView(container.getContext());

                    mScrollView = new PageScrollView(container.getContext());

                    contentLayer = new FrameLayout(container.getContext());
                    contentLayer.setOnTouchListener(this);
                    contentLayer.setBackgroundColor(Color.TRANSPARENT);

                    // The horizontal scroller is added only when the page is wider than the
                    // visible width; otherwise the page scroller sits in the frame directly.
                    if (mPage.getWidth() > mWidth) {
                        frame.addView(scrollViewH, paramsNew);
                        scrollViewH.addView(mScrollView, paramsNew);
                    } else {
                        frame.addView(mScrollView, paramsNew);
                    }

                    // contentLayer takes the page's own size, which can be larger than the
                    // scrolling frame.
                    mScrollView.addView(contentLayer, contentParams);

                    if (!isPageOversized()) mScrollView.setScrollingEnabled(false);

                    startWord = null;
                    startTouched = null;
                    endWord = null;
                    endTouched = null;


                    // PageChanged stops the video unless the pager is on this page; pager items
                    // count from 0 and page numbers from 1. AutoPlayTurnedOn scrolls to the top
                    // and locks scrolling. AutoPlayTurnedOff cancels all queued autoplay work and
                    // unlocks scrolling.
                    pageReceiver = new BroadcastReceiver() {
                        @Override
                        public void onReceive(Context context, Intent intent) {

                            if (intent.getAction().equals("QBookNotification.action.PageChanged")) {
                                int viewPagerCurrentPage = ((QBookActivityInterface) getActivity()).pager.getCurrentItem();
                                if (viewPagerCurrentPage + 1 != mPage.getPageNumber()) {
                                    if (mediaPlayer != null) {
                                        mediaPlayer.stop();
                                    }
                                }
                                if (audioPlayer != null) {
                                    audioPlayer.c();
                                }
                            }

                            if (intent.getAction().equals("QBookNotification.action.AutoPlayTurnedOn")) {
                                mScrollView.scrollTo(0, 0);
                                mScrollView.setScrollingEnabled(false);
                            }

                            if (intent.getAction().equals("QBookNotification.action.AutoPlayTurnedOff")) {
                                mAutoPlayOn = false;

                                _autoPlayHandler.removeCallbacksAndMessages(null);

                                mScrollView.setScrollingEnabled(true);

                            } else {
                                int pageNumber = intent.getIntExtra("QBookNotification.param.PageNumber", 0);
                                mAutoPlayOn = intent.getBooleanExtra("QBookNotification.param.IsAutoPlayOn", false);
                                Log.i("PageFragment", "isAutoplay " + mAutoPlayOn);

                                if (mAutoPlayOn) {
                                    if (mPage.getPageNumber() == pageNumber) {
                                        stopAnimations();
                                        if (mPage.getAnimations() != null) {
                                            for (final Anim anim : mPage.getAnimations()) {
                                                Log.d("AnimDebug", "Animation scheduled: " + anim.getName() + " at: " + anim.getTime());
                                                _autoPlayHandler.postDelayed(new Runnable() {
                                                    @Override
                                                    public void run() {
                                                        playAnimation(anim.getName());
                                                    }
                                                }, anim.getTime());
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    };

                    LocalBroadcastManager manager = LocalBroadcastManager.getInstance(container.getContext());
                    // The same receiver is registered once per action; the single
                    // unregisterReceiver in onDestroyView removes all three.
                    manager.registerReceiver(pageReceiver, new IntentFilter("QBookNotification.action.AutoPlayTurnedOn"));
                    manager.registerReceiver(pageReceiver, new IntentFilter("QBookNotification.action.PageChanged"));
                    manager.registerReceiver(pageReceiver, new IntentFilter("QBookNotification.action.AutoPlayTurnedOff"));

                    restoreScreenshot();
                    return frame;
                }

                page = pageIterator.next();
            } while (maxHeight != 0 && !(page.getHeight() > maxHeight));

            maxHeight = (int) page.getHeight();
        }
    }

    /**
     * Cancels any running load, stops listening for broadcasts, stops animations, releases text
     * blocks and the player, and empties the layer. The lists are cleared by the next build.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();

        setLoadingDone(true);
        LocalBroadcastManager manager = LocalBroadcastManager.getInstance(mContext);
        manager.unregisterReceiver(pageReceiver);
        pageReceiver = null;

        for (AnimationView animationView : mAnimationViews) {
            animationView.stop();
        }

        for (TextBlockView textBlockView : mTextBlocks) {
            textBlockView.release();
        }
        // The player also belongs to the next build, which releases it again before it builds a
        // new one.
        releasePlayer();

        contentLayer.removeAllViews();
    }

    private void releasePlayer() {
        if (mediaPlayer != null) {
            mediaPlayer.release();
            mediaPlayer = null;
        }
    }

    /**
     * Only blocks already added to the layer; getAllTextBlocks also includes blocks still waiting
     * to be added.
     */
    public ArrayList<TextBlockView> getTextBlocks() {
        return mTextBlocks;
    }

    /**
     * Draws the view's background, or white when it has none, and then the view into an ARGB_8888
     * bitmap of the view's size. For example, 768 by 1024 takes 3,145,728 bytes. A view with zero
     * width or height makes createBitmap throw.
     */
    public Bitmap captureView(View view) {
        Bitmap screenshot;
        screenshot = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(screenshot);
        Drawable bgDrawable = view.getBackground();

        if (bgDrawable != null) {
            bgDrawable.draw(canvas);
        } else {
            canvas.drawColor(Color.WHITE);
        }

        view.draw(canvas);
        return screenshot;

    }

    /**
     * Holds only type 600 boxes; the multi-line type 50001 boxes are not added here.
     */
    public ArrayList<EditText> getTextBoxes() {
        return textBoxes;
    }
}
