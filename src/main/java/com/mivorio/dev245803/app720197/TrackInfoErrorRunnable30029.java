/*
 * Failure path of a Podcast30029 lookup, in which no info dialog opens. removeDialog also drops
 * the activity's managed copy of dialog 3, so a later showDialog(3) builds it anew.
 */
package com.mivorio.dev245803.app720197;

import android.widget.Toast;

/**
 * Closes dialog 3 and shows a toast.
 */
final class TrackInfoErrorRunnable30029 implements Runnable {

        final Podcast30029 owner;

        TrackInfoErrorRunnable30029(final Podcast30029 owner) {
            this.owner = owner;
        }

        @Override
        public final void run() {
            this.owner.removeDialog(3);
            Toast.makeText(this.owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
        }
    }
