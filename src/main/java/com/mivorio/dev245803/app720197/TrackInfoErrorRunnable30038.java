/*
 * Ends a failed Podcast30038 lookup with a long toast. removeDialog also discards the managed copy
 * of dialog 3.
 */
package com.mivorio.dev245803.app720197;

import android.widget.Toast;

final class TrackInfoErrorRunnable30038 implements Runnable {
    final Podcast30038 activity;

    TrackInfoErrorRunnable30038(Podcast30038 podcast) {
        this.activity = podcast;
    }

    @Override
    public final void run() {
        this.activity.removeDialog(3);
        Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
