/*
 * Builds the section list at startup: each class name from the resource array that loads in this
 * build is kept, its title looked up, and a tap starts the class at that list position.
 */
package com.mivorio.dev245803.app720197;

import android.content.Intent;
import android.os.Bundle;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.List;

/**
 * Start screen: lists the podcast sections of R.array.activity_000_classes that are in the build,
 * by their titles, and starts the one chosen.
 */
public class MainActivity extends MivorioActivity {
    /**
     * Kept in the same order as the titles, so one list position indexes both.
     */
    private final List<String> sectionClassNames = new ArrayList<>();

    @Override
    protected void setContentView() {
        setContentView(R.layout.activity_main);
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setToolbarTitle(R.string.app_name);
        com.flurry.android.a.a(new AppLaunchListener());

        final List<String> titles = new ArrayList<>();
        for (final String name : getParentClassNamesArray()) {
            // Names whose class cannot be found are left out of both lists, keeping them in step.
            if (isInBuild(name)) {
                sectionClassNames.add(name);
                titles.add(ActivityIds.getActivityTitle(this, ActivityIds.getActivityId(this, name)));
            }
        }
        final ListView sectionList = findViewById(R.id.section_list);
        sectionList.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, titles));
        // The intent names the class explicitly within this app.
        sectionList.setOnItemClickListener((parent, view, position, id) ->
                startActivity(new Intent().setClassName(this, sectionClassNames.get(position))));
    }

    private static boolean isInBuild(final String className) {
        try {
            // Class.forName also initialises the class when it is found.
            Class.forName(className);
            return true;
        } catch (ClassNotFoundException e) {
            return false;
        }
    }
}
