/*
 * Preference screen for podcast settings that shows the chosen entry of each list preference as
 * its summary. It listens to the default SharedPreferences only between onResume and onPause. On
 * resume it refreshes the play-mode summary; after that, each changed list preference's summary is
 * updated as the change comes in.
 */
package com.mivorio.dev245803.app720197;

import android.content.SharedPreferences;
import android.support.v7.preference.ListPreference;
import android.support.v7.preference.Preference;
import android.support.v7.preference.PreferenceFragmentCompat;
import android.support.v7.preference.PreferenceScreen;

public class PodcastPreferencesFragment extends PreferenceFragmentCompat implements SharedPreferences.OnSharedPreferenceChangeListener {
	private ListPreference playModePreference;

	/**
	 * Must run after super.onCreate, or it throws. It builds a screen with a_4.a(d_3, a_4.c); when
	 * that differs from the screen in c, it calls l() on the old one, stores the new one, sets b
	 * and may queue message 1 on e. It then caches the DEFAULT_PLAY_MODE preference for onResume.
	 */
	@Override
	public final void a() {
		if (a_4 == null) {
            throw new RuntimeException("This should be called after super.onCreate.");
        }
		
		PreferenceScreen preferenceScreen = null;

		preferenceScreen = a_4.a(d_3, a_4.c);
		
		// replace the current preference screen and schedule binding if it changed
		android.support.v7.preference.PreferenceManager preferenceManager = a_4;
		boolean changed;
		
		if (preferenceScreen != preferenceManager.c) {
			if (preferenceManager.c != null) {
				preferenceManager.c.l();
			}
			preferenceManager.c = preferenceScreen;
			changed = true;
		}
		else {
			changed = false;
		}
		
		if (changed && preferenceScreen != null) {
			b = true;
			// Message 1 is queued only when c_3 is set, and the hasMessages check stops repeated
			// calls from queueing it twice.
			if (c_3 && !e.hasMessages(1)) {
				e.obtainMessage(1).sendToTarget();
			}
		}
		
		playModePreference = (ListPreference) a_4.c.findPreference("DEFAULT_PLAY_MODE");
	}
	
	@Override
	public void onPause() {
		super.onPause();
		
		SharedPreferences prefs = android.support.v7.preference.PreferenceManager.getDefaultSharedPreferences(getActivity());
		
		if (prefs != null)
			prefs.unregisterOnSharedPreferenceChangeListener(this);
	}
	
	@Override
	public void onResume() {
		super.onResume();
        
		// Changes made while paused were not heard by the listener, so the summary is refreshed
		// here before listening starts again.
		playModePreference.setSummary((CharSequence) playModePreference.getEntry().toString());
		
		SharedPreferences prefs = android.support.v7.preference.PreferenceManager.getDefaultSharedPreferences(getActivity());
		
		if (prefs != null)
			prefs.registerOnSharedPreferenceChangeListener(this);
	}
	
	@Override
    public void onSharedPreferenceChanged(final SharedPreferences sharedPreferences, final String key) {
        final Preference pref = a(key);
 
        // Only list preferences get their summary replaced by the selected entry's label; other
        // results of a(key) are left alone.
        if (pref instanceof ListPreference) {
			ListPreference listPref = (ListPreference) pref;
			pref.setSummary(listPref.getEntry());
        }
    }
}
