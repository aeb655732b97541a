package com.welbebex.android.qbook.views;

import android.widget.VideoView;

/**
 * The sign language video's overlay. TODO (views)
 */
public class VideoOverlay {
	public void attach(VideoView videoView, String command) { }
}
