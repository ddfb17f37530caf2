package com.mivorio.dev245803.app720197;

import android.widget.Toast;

final class Podcast30038$18 implements Runnable {
    final Podcast30038 activity;

    Podcast30038$18(Podcast30038 podcast) {
        this.activity = podcast;
    }

    @Override
    public final void run() {
        this.activity.removeDialog(3);
        Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
