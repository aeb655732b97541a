package com.welbebex.android.qbook.views;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.Typeface;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.Looper;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.util.TypedValue;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.welbebex.android.qbook.activities.QBookActivityInterface;
import com.welbebex.android.qbook.storage.Asset;
import com.welbebex.android.qbook.storage.Element;
import com.welbebex.android.qbook.storage.FontFile;
import com.welbebex.android.qbook.storage.Word;
import com.welbebex.android.qbook.storage.WordTiming;

import java.util.ArrayList;
import java.util.List;

/**
 * A type 300 text block that reads its words aloud from its audio asset. Words of a selection
 * take the highlight colour (colour mode 0), the word that sounds the reading colour.
 * The event block of a page plays whole when autoplay is on for its page, and then reports
 * TextBlockFinishedPlaying.
 */
public class TextBlockView extends TextView {
    static final String HIGHLIGHT_COLOR = "#d32f2f";
    static final String READING_COLOR = "#1565c0";
    public final Element element;
    public final List<ClickHandler> clickHandlers = new ArrayList<>();
    public int colorMode = 0;
    private final boolean isEvent;
    private boolean autoPlayOn;
    private final Spannable text;
    private final List<ForegroundColorSpan> spans = new ArrayList<>();
    private final Handler handler = new Handler(Looper.getMainLooper());
    private MediaPlayer player;
    private boolean playing = false;

    private final BroadcastReceiver autoPlayReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getBooleanExtra("QBookNotification.param.IsAutoPlayOn", false)
                    && intent.getIntExtra("QBookNotification.param.PageNumber", 0) == element.getPage().getPageNumber()) {
                playAll();
            } else {
                stopPlayback();
            }
        }
    };

    public TextBlockView(Context context, Element element, boolean isEvent, boolean autoPlayOn) {
        super(context);
        this.element = element;
        this.isEvent = isEvent;
        this.autoPlayOn = autoPlayOn;
        this.text = new SpannableString(element.getText());
        for (FontFile f : FontFile.fontsById.values()) {
            if (f.getFontName().equals(element.getFontName())) {
                try {
                    setTypeface(Typeface.createFromFile(f.getFilePath()));
                } catch (RuntimeException e) {
                    Log.w("TextBlockView", "No font " + f.getFilePath() + ": " + e);
                }
            }
        }
        setTextSize(TypedValue.COMPLEX_UNIT_PX, (float) (element.getFontSize() * element.getScale()));
        if (element.getTextColor() != null) setTextColor(Color.parseColor(element.getTextColor()));
        for (WordTiming t : getTimings()) {
            for (Word w : element.getWords()) {
                if (t.getStart() == w.getTextStart() && t.getLength() == w.getTextLength()) {
                    clickHandlers.add(new ClickHandler(w, t));
                }
            }
        }
        refreshText();
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (!isEvent) return;
        IntentFilter filter = new IntentFilter("QBookNotification.action.AutoPlayTurnedOn");
        filter.addAction("QBookNotification.action.PageChanged");
        LocalBroadcastManager.getInstance(getContext()).registerReceiver(autoPlayReceiver, filter);
        // Built while autoplay is on: it plays at once when its page is the one shown.
        if (autoPlayOn && getContext() instanceof QBookActivityInterface
                && ((QBookActivityInterface) getContext()).getCurrentPageNumber() == element.getPage().getPageNumber()) {
            playAll();
        }
        autoPlayOn = false;
    }

    @Override
    protected void onDetachedFromWindow() {
        release();
        super.onDetachedFromWindow();
    }

    public boolean isBusy() {
        return playing;
    }

    /** Words can be selected when the block has timings. */
    public boolean isSelectionEnabled() {
        return !getTimings().isEmpty();
    }

    public List<WordTiming> getTimings() {
        return element.getTimings();
    }

    public Spannable getSpannableText() {
        return text;
    }

    /** Colour mode 0 is the selection's highlight, any other the colour of the word that sounds. */
    public String getWordColor(WordTiming timing, int colorMode) {
        return colorMode == 0 ? HIGHLIGHT_COLOR : READING_COLOR;
    }

    public void addSpan(ForegroundColorSpan span) {
        spans.add(span);
    }

    public Runnable createRemoveSpanTask(final ForegroundColorSpan span) {
        return () -> {
            text.removeSpan(span);
            spans.remove(span);
            refreshText();
        };
    }

    public void refreshText() {
        setText(text);
    }

    /** Takes every colour off the words. */
    public void resetHighlight() {
        for (ForegroundColorSpan span : spans) text.removeSpan(span);
        spans.clear();
        refreshText();
    }

    /** Colours the words of this block from start to end (by time) in the highlight colour. */
    public void highlightRange(WordTiming start, WordTiming end) {
        if (!getTimings().contains(start)) return;
        resetHighlight();
        for (WordTiming wt : getTimings()) {
            if (wt.getTime() >= start.getTime() && wt.getTime() <= end.getTime()) {
                colour(wt, getWordColor(wt, colorMode));
            }
        }
        refreshText();
    }

    /**
     * Plays this block's audio from start's time to the end of end, each word in the reading
     * colour while it sounds. Timings of another block play nothing here.
     */
    public void playRange(WordTiming start, WordTiming end) {
        if (!getTimings().contains(start)) return;
        play(start.getTime(), end.getTime() + end.getDuration(), false);
    }

    /** Plays the whole block (its audio's duration); at its end TextBlockFinishedPlaying goes out for its page. */
    private void playAll() {
        double end = 0;
        for (Asset a : element.getAssets()) {
            if (a.getType().contains("audio")) end = Math.max(end, a.getDuration());
        }
        for (WordTiming wt : getTimings()) end = Math.max(end, wt.getTime() + wt.getDuration());
        play(0, end, true);
    }

    private void play(double from, double to, final boolean finishEvent) {
        stopPlayback();
        playing = true;
        final long fromMs = Math.round(from * 1000.0);
        player = ButtonView.openAudio(getContext(), element);
        if (player != null) {
            player.seekTo((int) fromMs);
            player.start();
        }
        for (final WordTiming wt : getTimings()) {
            if (wt.getTime() < from || wt.getTime() >= to) continue;
            final ForegroundColorSpan span = new ForegroundColorSpan(Color.parseColor(getWordColor(wt, 1)));
            handler.postDelayed(() -> {
                colour(wt, span);
                refreshText();
            }, Math.round(wt.getTime() * 1000.0) - fromMs);
            handler.postDelayed(createRemoveSpanTask(span), Math.round((wt.getTime() + wt.getDuration()) * 1000.0) - fromMs);
        }
        handler.postDelayed(() -> {
            stopPlayback();
            if (finishEvent) {
                Intent intent = new Intent("QBookNotification.action.TextBlockFinishedPlaying");
                intent.putExtra("QBookNotification.param.PageNumber", element.getPage().getPageNumber());
                LocalBroadcastManager.getInstance(getContext()).sendBroadcast(intent);
            }
        }, Math.round(to * 1000.0) - fromMs);
    }

    private void colour(WordTiming wt, String color) {
        colour(wt, new ForegroundColorSpan(Color.parseColor(color)));
    }

    private void colour(WordTiming wt, ForegroundColorSpan span) {
        addSpan(span);
        text.setSpan(span, wt.getStart(), wt.getStart() + wt.getLength(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
    }

    /** Stops the audio and takes every colour off the words. */
    public void stopPlayback() {
        handler.removeCallbacksAndMessages(null);
        if (player != null) {
            player.release();
            player = null;
        }
        playing = false;
        resetHighlight();
    }

    public void release() {
        stopPlayback();
        LocalBroadcastManager.getInstance(getContext()).unregisterReceiver(autoPlayReceiver);
    }
}
