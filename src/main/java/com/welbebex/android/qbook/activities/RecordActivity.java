package com.welbebex.android.qbook.activities;

import android.app.Activity;

/**
 * Records the reader's voice for a record_audio element. TODO (reader)
 */
public class RecordActivity extends Activity {
}
