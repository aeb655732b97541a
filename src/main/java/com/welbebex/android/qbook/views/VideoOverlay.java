package com.welbebex.android.qbook.views;

import android.widget.VideoView;

/**
 * The sign language video's overlay: the video is drawn above the page and its other videos.
 */
public class VideoOverlay {
    public void attach(VideoView videoView, String command) {
        videoView.setZOrderMediaOverlay(true);
        videoView.bringToFront();
    }
}
