/*
 * Maps a screen to its section number by finding its class name in the activity_000_classes string
 * array, and maps a section number to its title through a fixed array of ten string resources.
 * getActivityId(Context) looks up the calling screen itself, and getActivityTitle expects a number
 * that came from that lookup.
 */
package com.mivorio.dev245803.app720197;

import android.content.Context;

/**
 * A section's id is its index in R.array.activity_000_classes; its title is the matching
 * activity title string.
 */
public final class ActivityIds {
    static final int[] TITLE_RES_IDS = {
            R.string.Podcast30029_activity_title, R.string.Podcast30030_activity_title,
            R.string.Podcast30031_activity_title, R.string.Podcast30032_activity_title,
            R.string.Podcast30033_activity_title, R.string.Podcast30034_activity_title,
            R.string.Podcast30035_activity_title, R.string.Podcast30036_activity_title,
            R.string.Podcast30037_activity_title, R.string.Podcast30038_activity_title,
    };

    private ActivityIds() {
    }

    public static int getActivityId(final Context context) {
        // Uses the runtime class, so a subclass gets the index of its own name, not its parent's.
        return getActivityId(context, context.getClass().getName());
    }

    /** The index of className in the sections array, or -1. */
    public static int getActivityId(final Context context, final String className) {
        final String[] names = context.getResources().getStringArray(R.array.activity_000_classes);
        // A linear scan; if a name appears twice, the first match wins.
        for (int i = 0; i < names.length; i++) {
            if (names[i].equals(className)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * activityId must lie in 0..9; -1, which getActivityId returns for an unknown class, throws
     * ArrayIndexOutOfBoundsException here.
     */
    public static String getActivityTitle(final Context context, final int activityId) {
        return context.getString(TITLE_RES_IDS[activityId]);
    }
}
