package com.welbebex.android.qbook.views;

import com.welbebex.android.qbook.storage.Word;
import com.welbebex.android.qbook.storage.WordTiming;

/**
 * A timed word of a text block; a tap on the word plays it.
 */
public class ClickHandler {
    public Word target;
    private final WordTiming timing;

    public ClickHandler(Word target, WordTiming timing) {
        this.target = target;
        this.timing = timing;
    }

    public void onClick(TextBlockView view) {
        view.playRange(timing, timing);
    }
}
