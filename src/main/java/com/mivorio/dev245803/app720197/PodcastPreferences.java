/*
 * Settings activity that hosts PodcastPreferencesFragment in a layout container under a toolbar
 * used as the action bar; the up arrow closes it. getDefaultPlayMode reads the play mode that the
 * fragment edits from the default SharedPreferences.
 */
package com.mivorio.dev245803.app720197;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;

public class PodcastPreferences extends AppCompatActivity {
	protected Toolbar toolbar;
	
	/**
	 * Returns STREAM when nothing is stored; a stored value must be a PlaybackMode constant name
	 * for valueOf to accept it, so the list preference's values have to be those names.
	 */
	public static PlaybackMode getDefaultPlayMode(final Context ctx) {
		PlaybackMode playbackMode = PlaybackMode.STREAM;
		
		final SharedPreferences prefs = android.support.v7.preference.PreferenceManager.getDefaultSharedPreferences(ctx);
		
		if (prefs != null)
			playbackMode = PlaybackMode.valueOf(prefs.getString("DEFAULT_PLAY_MODE", PlaybackMode.STREAM.name()));
		
		return playbackMode;
	}

	@Override
	protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        setContentView(R.layout.podcast_preferences_layout);
        
        // replace rather than add leaves exactly one fragment in the container, even when onCreate
        // runs again.
        getSupportFragmentManager().beginTransaction().replace(R.id.podcast_pref_content, new PodcastPreferencesFragment()).commit();
        
        toolbar = findViewById(R.id.toolbar);
        
        if (toolbar != null) {
            setSupportActionBar(toolbar);
        }
		
		ActionBar ab = getSupportActionBar();

		if (ab != null) {
            ab.a();
			ab.c(false);
			ab.b();
            ab.setDisplayHomeAsUpEnabled(true);
            ab.setHomeButtonEnabled(true);
            ab.setTitle(R.string.options_menu_preferences);
		}
    }
	
	@Override
    public boolean onOptionsItemSelected(final MenuItem menuItem) {
        switch (menuItem.getItemId()) {
            // The up arrow enabled in onCreate finishes this activity.
            case android.R.id.home:
                finish();
                break;
        }
		
        return super.onOptionsItemSelected(menuItem);
    }
	
	@Override
    protected void onStart() {
        super.onStart();
    }
	
	@Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onStop() {
        super.onStop();
		
		AdLoader.c(this);
    }
}
