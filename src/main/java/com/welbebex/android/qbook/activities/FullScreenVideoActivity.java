package com.welbebex.android.qbook.activities;

import android.app.Activity;

/**
 * Plays a page's video full screen. TODO (reader)
 */
public class FullScreenVideoActivity extends Activity {
}
