package com.welbebex.android.qbook.views;

import android.content.Context;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.widget.TextView;

import com.welbebex.android.qbook.storage.Element;
import com.welbebex.android.qbook.storage.WordTiming;

import java.util.ArrayList;
import java.util.List;

/**
 * A type 300 text block that reads its words aloud. TODO (views)
 */
public class TextBlockView extends TextView {
	public final Element element;
	public final List<ClickHandler> clickHandlers = new ArrayList<>();
	public int colorMode = 0;
	private final Spannable text;

	public TextBlockView(Context context, Element element, boolean isEvent, boolean autoPlayOn) {
		super(context);
		this.element = element;
		this.text = new SpannableString(element.getText());
	}

	public boolean isBusy() { return false; }
	public boolean isSelectionEnabled() { return true; }
	public void resetHighlight() { }
	public void highlightRange(WordTiming start, WordTiming end) { }
	public void playRange(WordTiming start, WordTiming end) { }
	public List<WordTiming> getTimmings() { return element.getTimings(); }
	public Spannable getSpannableText() { return text; }
	public String getWordColor(WordTiming timing, int colorMode) { return "#ff0000"; }
	public void addSpan(ForegroundColorSpan span) { }
	public Runnable createRemoveSpanTask(ForegroundColorSpan span) { return () -> { }; }
	public void refreshText() { setText(text); }
	public void stopPlayback() { }
	public void release() { }
}
