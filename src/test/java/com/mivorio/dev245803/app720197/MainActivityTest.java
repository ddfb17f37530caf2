/*
 * Checks that the start screen lists exactly the section classes that load in this build, in the
 * order of the activity_000_classes array. Each row must show the title ActivityIds gives for its
 * class, and clicking the row must start that class. The window title is checked against the app
 * name at the end.
 */
package com.mivorio.dev245803.app720197;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    @Test
    public void listsTheSectionsInTheBuildAndStartsTheChosenOne() {
        final MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        final List<String> inBuild = new ArrayList<>();
        // Names whose class fails to load are left out, so the expected count follows what is
        // compiled in.
        for (final String name : activity.getResources().getStringArray(R.array.activity_000_classes)) {
            try {
                Class.forName(name);
                inBuild.add(name);
            } catch (ClassNotFoundException e) {
                // not in the build yet
            }
        }
        final ListView list = activity.findViewById(R.id.section_list);
        assertEquals(inBuild.size(), list.getAdapter().getCount());
        for (int i = 0; i < inBuild.size(); i++) {
            assertEquals(ActivityIds.getActivityTitle(activity, ActivityIds.getActivityId(activity, inBuild.get(i))),
                    list.getAdapter().getItem(i));
            // Robolectric records the start instead of launching it; getNextStartedActivity takes
            // it off the queue, so each iteration sees only its own click.
            list.performItemClick(null, i, i);
            final Intent started = shadowOf(activity).getNextStartedActivity();
            assertEquals(inBuild.get(i), started.getComponent().getClassName());
        }
        assertEquals(activity.getString(R.string.app_name), activity.getTitle().toString());
    }
}
