/*
 * Shows one podcast episode from a shared playlist and controls its playback and download through
 * two bound services: AudioService plays audio and AudioCacheService tracks download state and
 * saved positions per file uri. onStart takes the playlist from Podcast30031_PlaylistManager,
 * shows the track, binds both services and registers three broadcast receivers; onStop saves the
 * cache file, unbinds and unregisters, so all service use falls between those calls. The
 * connection callbacks reconcile this activity's playlist with the one the service holds, and
 * restore the seekbar position from the service or from the cache. Play, pause, context-menu and
 * options-menu actions either call the bound services directly or send them intents. The receivers
 * then push service state changes back into the play/pause buttons, status text, seekbar and menu
 * items.
 */
package com.mivorio.dev245803.app720197;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.util.Date;

/**
 * Most methods read the shared fields playlist, trackIndex, audioService and audioCacheService,
 * and each one checks the services for null because either can be unbound when it runs.
 */
public class Podcast30031_Episode extends MivorioActivity {
   // Context menu item ids
   private static final int MENU_DOWNLOAD_AND_PLAY = 11;
   private static final int MENU_DOWNLOAD = 12;
   private static final int MENU_CANCEL_DOWNLOAD = 13;
   private static final int MENU_STREAM = 14;
   private static final int MENU_PLAY = 15;
   private static final int MENU_PAUSE = 16;
   private static final int MENU_STOP = 17;
   private static final int MENU_REWIND = 18;
   private static final int MENU_DELETE = 19;

   /**
    * Static, so one checker is shared by every instance of this activity; isParentReachable passes
    * it the key "material".
    */
   private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();
   /**
    * Static flag that gates the download entries in both the context menu and
    * onPrepareOptionsMenu.
    */
   private static boolean canDownload = true;
   /**
    * Stays -1 until onCreate looks it up through ActivityIds by this podcast's class name.
    */
   int podcastId = -1;
   /**
    * Index into playlist of the episode on screen; -1 means none. showTrack sets it only once the
    * item exists, and onSaveInstanceState stores it under "Track".
    */
   private int trackIndex = -1;
   private boolean shareEnabled = false;
   /**
    * Set in onServiceConnected and cleared on disconnect and in onStop, so it is non-null only
    * while the activity is started and bound.
    */
   private AudioService audioService;
   private ImageButton pauseButton;
   /**
    * Marks a bindService call still waiting for its connection, so that onStart does not bind a
    * second time before onServiceConnected fires. onStop resets it together with
    * cacheServiceBound.
    */
   private boolean cacheServiceBindRequested;
   private int toolbarSwatchColor;
   private AudioCacheService audioCacheService;
   private boolean audioBindRequested;
   /**
    * Flipped on each Blinker tick to alternate the current-time text between shown and hidden.
    */
   private boolean blinkVisible;
   private View buttonsView;
   private MenuItem deleteItem;
   private int themeColor;
   private TextView totalTimeText;
   private MenuItem cancelDownloadItem;
   private MenuItem downloadItem;
   private FileDownloaderReceiver fileDownloaderReceiver;
   private boolean audioServiceBound;
   private MenuItem gotoCurrentTrackItem;
   /**
    * The playlist this screen walks through. When the service already holds an equal playlist, the
    * connection callback swaps this for the service's own instance so both share one current index
    * and state.
    */
   private Playlist playlist;
   private boolean cacheServiceBound;
   private SeekBar seekBar;
   private ProgressBar downloadProgress;
   private ImageButton playButton;
   private TextView statusText;
   private TextView currentTimeText;
   private AudioServiceReceiver audioServiceReceiver;
   private AudioCacheServiceReceiver audioCacheServiceReceiver;
   /**
    * Used for plain play clicks and MENU_PLAY. onStart replaces it with the preference value each
    * time.
    */
   private PlaybackMode playbackMode = PlaybackMode.STREAM;
   /**
    * Created on the thread that builds the activity, normally the main thread, so the delayed
    * status restore after a delete runs where views may be touched.
    */
   private final Handler handler = new Handler();
   private Blinker blinkController;

   public Podcast30031_Episode() {
      // Starting tint for the controls. applyColorTheme replaces it with the toolbar theme's color
      // or with the swatch text color.
      themeColor = -536870913;
      // The listeners and connections are built in the constructor so they exist before onCreate
      // registers them on views and onStart binds.
      playClickListener = new PlayClickListener();
      pauseClickListener = new PauseClickListener();
      
      // Runs once the AudioService binding completes; it merges this activity's playlist with
      // whatever the service is already holding.
      audioConnection = new ServiceConnection() {
          public void onServiceConnected(ComponentName className,
                  IBinder rawBinder) {
              ServiceBinder binder =
                      ((ServiceBinder) rawBinder);
              audioService = (AudioService) binder.serviceReference.get();
              if (audioService != null) {
                  audioServiceBound = true;
                  syncPlaybackUi();
                  if (playlist != null) {
                      Playlist currentPlaylist = audioService.getPlaylist();
                      // A service with no playlist, or an empty one, simply takes this activity's
                      // playlist and player type 2.
                      if ((currentPlaylist == null) ||
                              (currentPlaylist.size() == 0)) {
                          // If no playlist set yet, set the current playlist
                          audioService.setPlaylist(playlist);
                          audioService.playerType = 2;
                      } else {
                          if (playlist.isSameAs(currentPlaylist)) {
                              // Use the service's playlist if it is the same one
                              playlist = currentPlaylist;
                          } else {
                              // Replace the service's playlist if it is not preparing, playing or paused
                              if ((currentPlaylist.playbackState != AudioService.PlaybackState.Preparing) &&
                                      (currentPlaylist.playbackState != AudioService.PlaybackState.Playing) &&
                                      (currentPlaylist.playbackState != AudioService.PlaybackState.Paused)) {
                                  audioService.setPlaylist(playlist);
                                  audioService.playerType = 2;
                              }
                          }
                      }

                      // Forces onPrepareOptionsMenu to run again now that audioService is set, so
                      // the goto-current-track entry can appear.
                      supportInvalidateOptionsMenu();

                      // If service is currently paused, and on this playlist, and the same track, then make the current time blink
                      if (audioService != null) {
                          // Blinking starts only when the service is paused on the very track
                          // shown here; index and item must both match.
                          if ((playlist.getCurrentIndex() == trackIndex) &&
                                  (audioService.playbackState == AudioService.PlaybackState.Paused)) {
                              AudioItem playingItem = playlist.getCurrentItem();
                              if ((playingItem != null) && (playingItem.isSameAs(audioService.getCurrentItem()))) {
                                  startStatusBlink();
                              }
                          }
                      }
                  } else {

                      // If playlist not set, see if one is available that matches this activity.  If so, use it.
                      Playlist currentPlaylist = audioService.getPlaylist();
                      // Without a playlist of its own, the activity adopts the service's playlist
                      // if it has player type 2 and was recorded for this activity class, by exact
                      // class name or by class name fragment.
                      if ((currentPlaylist != null) && (currentPlaylist.size() > 0) &&
                              (audioService.getPlayerType() == 2)) {
                          String name = Podcast30031_Episode.this.getClass().getName();
                          if (name.equals(currentPlaylist.activityClassName) || name.contains(currentPlaylist.classNameFragment)) {
                              playlist = currentPlaylist;
                              showTrack(playlist.getCurrentIndex());
                          }
                      }
                  }
              }
          }

          // Called when the service process goes away unexpectedly; later calls fall back to
          // intents or skip service work.
          public void onServiceDisconnected(ComponentName classname) {
              audioServiceBound = false;
              audioService = null;
          }
      };
      
      // Runs once AudioCacheService binds; it loads this podcast's cache file and then refreshes
      // status, position and menus for the shown track.
      cacheConnection = new ServiceConnection() {
          public void onServiceConnected(ComponentName className,
                  IBinder rawBinder) {
              ServiceBinder binder =
                      ((ServiceBinder) rawBinder);
              audioCacheService = (AudioCacheService) binder.serviceReference.get();

              cacheServiceBound = true;

              if (audioCacheService != null) {
                  // The same file name is passed to saveCache in onStop and is matched against the
                  // FILENAME extra of the LOADED broadcast.
                  audioCacheService.play("Podcast30031_cache.dat");
                  
                  if (playlist != null) {
                      AudioItem item = playlist.getItem(trackIndex);
                      if (item != null) {
                          updateCacheStatus(item.uri);

                          // If different file uri currently playing, reset the position to the last known position,
                          // else let the audio service provide the position
                          boolean currentlyPlaying = false;
                          if (audioService != null) {
                              Playlist currentPlaylist = audioService.getPlaylist();
                              if (playlist.isSameAs(currentPlaylist) &&
                                      (audioService.currentTrackIndex == trackIndex)) {
                                  currentlyPlaying = true;
                              }
                          }
                          // The cached position is used only when the service is not on this
                          // playlist and track; otherwise syncPlaybackUi and positionUpdater take
                          // the live position from the service.
                          if (!currentlyPlaying) {
                              // Restore the last known position
                              restoreCachedProgress(item.uri);
                          }
                      }                      
                      refreshDownloadMenuItems();
                  }
              }
          }

          public void onServiceDisconnected(ComponentName classname) {
              cacheServiceBound = false;
              audioCacheService = null;
          }
      };
      
      // Each tick of the Blinker runs this toggle; stopStatusBlink makes the text visible again so
      // it never stays hidden after blinking ends.
      blinkController = new Blinker(new Runnable() {
          public void run() {
              if (currentTimeText != null) {
                  if (blinkVisible) {
                      currentTimeText.setVisibility(View.VISIBLE);
                  } else {
                      currentTimeText.setVisibility(View.INVISIBLE);
                  }
                  blinkVisible = !blinkVisible;
              }
          }
      });
      
      // Polls the service position once a second while it plays. It updates the seekbar only when
      // the service is on this playlist and track, so another episode's progress never shows here.
      positionUpdater = new Runnable() {
          public void run() {
              SeekBar seekbar = seekBar;
              if ((seekbar != null) && (audioService != null) &&
                      (audioService.isPlaying() || audioService.isPaused())) {
                  boolean isCurrent = false;
                  if (playlist != null) {
                      Playlist currentPlaylist = audioService.getPlaylist();
                      if (playlist.isSameAs(currentPlaylist) &&
                              (audioService.currentTrackIndex == trackIndex)) {
                          isCurrent = true;
                      }
                  }

                  if (isCurrent) {
                      int position = audioService.getPosition();
                      // A position of 0 or less is shown as 0 and "0:00".
                      if (position > 0) {
                          seekbar.setProgress(position);
                          setCurrentTimeText(FormatUtils.formatMillis(position));
                      } else {
                          seekbar.setProgress(0);
                          setCurrentTimeText("0:00");
                      }
                  }
                  
                  if (audioService.isPlaying()) {
                      // It reposts only while playing, so the chain ends by itself on pause or
                      // stop; syncPlaybackUi starts it again when playback resumes.
                      seekBar.postDelayed(positionUpdater, 1000);
                  }
              }
          }
      };
   }

   /**
    * Lazy lookup of the seekbar; onStop clears the field, so the next call finds the view again.
    */
   private SeekBar getSeekBar() {
      if (seekBar == null) {
          seekBar = ((SeekBar) findViewById(R.id.seekbar));
      }
      return seekBar;
   }

   /**
    * Prefers the cache service's state for the uri and uses seenState when the service is unbound
    * or reports NONE. For example, a downloaded episode that starts playing shows DOWNLOADED,
    * while an unknown uri shows the PLAYING passed in.
    */
   private CacheItem.CacheState resolveCacheState(String fileUri, CacheItem.CacheState seenState) {
      CacheItem.CacheState ret = CacheItem.CacheState.NONE;
      if (audioCacheService != null) {
          ret = audioCacheService.getType(fileUri);
      }
      
      if (ret == CacheItem.CacheState.NONE) {
          ret = seenState;
      }
      
      return ret;
   }

   /**
    * An argument of -1 means no swatch color, so the color comes from the toolbar_theme attribute;
    * if that attribute is absent, the current themeColor is kept. The play and pause images are
    * tinted with SRC_IN, which keeps their shapes and replaces their color.
    */
   private void applyColorTheme(int toolbarSwatchTextColor) {
       if (toolbarSwatchTextColor == -1) {
           int toolbarTheme = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
           if (toolbarTheme != 0) {
               int resolvedStyle = ThemeUtils.resolveThemeValue(this, toolbarTheme);
               themeColor = ThemeUtils.resolveColor(resolvedStyle);
           }
       } else {
           themeColor = toolbarSwatchTextColor;
       }

       ImageView imageView = ((ImageView) findViewById(R.id.play));
       if (imageView != null) {
           imageView.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
       }
       imageView = ((ImageView) findViewById(R.id.pause));
       if (imageView != null) {
           imageView.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
       }

       TextView textView = ((TextView) findViewById(R.id.time_current));
       if (textView != null) {
           textView.setTextColor(themeColor);
       }

       textView = ((TextView) findViewById(R.id.status_text));
       if (textView != null) {
           textView.setTextColor(themeColor);
       }

       textView = ((TextView) findViewById(R.id.time_total));
       if (textView != null) {
           textView.setTextColor(themeColor);
       }
       
       textView = ((TextView) findViewById(R.id.track_text));
       if (textView != null) {
           textView.setTextColor(themeColor);
       }
       
       textView = ((TextView) findViewById(R.id.date_text));
       if (textView != null) {
           textView.setTextColor(themeColor);
       }
   }

   /**
    * The service is started as well as bound, so under Android's rules it is not destroyed just
    * because this activity unbinds in onStop. If a binding already exists, only the UI is synced.
    */
   private void startPlaybackService(Intent intent) {
      startService(intent);

      if (!audioServiceBound) {
          audioBindRequested = true;
          bindService(intent, audioConnection,
                  Context.BIND_AUTO_CREATE);
      } else {
          syncPlaybackUi();
      }
   }

   /**
    * Adds only if no item with this id is already in the menu, so no entry appears twice.
    */
   private static void addMenuItemIfAbsent(ContextMenu menu, int id, int nameId) {
      MenuItem menuItem = menu.findItem(id);
      if (menuItem == null) {
          menu.add(Menu.NONE, id, 0, nameId);
      }
   }

   /**
    * STOPPED and READY blank the status line; every other state shows its label from
    * CacheState.getLabel.
    */
   private void updateStatus(CacheItem.CacheState state) {
      TextView textView = getStatusText();
      if (textView != null) {
          if ((state == CacheItem.CacheState.STOPPED) || (state == CacheItem.CacheState.READY)) {
              textView.setText("");
          } else {
              textView.setText(state.getLabel(this));
          }
      }
   }

   /**
    * Picks how to play the shown track. Local files and live streams play directly. Remote files
    * play from the cache if downloaded; otherwise they stream when mode is STREAM, or start a
    * download when the file is downloadable. Stream-only items that are not local or live do
    * nothing here, and an invalid trackIndex does nothing at all.
    */
   private void startPlayback(PlaybackMode mode) {
      if ((playlist != null) && (playlist.isValidIndex(trackIndex))) {
          // The playlist and player type are handed over before the PLAY intent, because its
          // TRACK_INDEX is read against the service's playlist.
          if (audioService != null) {
              audioService.setPlaylist(playlist);
              audioService.playerType = 2;
              audioService.setActive(true);
          }

          AudioItem item = playlist.getItem(trackIndex);
          if (item != null) {
              if (item.isLocalFile() || item.isLiveStream()) {
                  // Local files and live streams always play
                  Intent intent = new Intent("com.mivorio.dev245803.app720197.audio.action.PLAY", null,
                          getApplicationContext(), AudioService.class);
                  intent.putExtra("com.mivorio.dev245803.app720197.extra.TRACK_INDEX", trackIndex);
                  intent.putExtra("com.mivorio.dev245803.app720197.extra.PLAYER_TYPE", 2);
                  // The seekbar works in milliseconds (see showTrack), so a thumb at 90000 sends
                  // SEEK_TO 90000, that is 1.5 minutes in.
                  int seekPosition = getSeekPosition();
                  intent.putExtra("com.mivorio.dev245803.app720197.extra.SEEK_TO", seekPosition);

                  // Save the position before playing
                  if (audioCacheService != null) {
                      // Storing the start position under the uri lets restoreCachedProgress and
                      // syncPlaybackUi show it again later.
                      audioCacheService.putInt(item.uri, seekPosition);
                  }

                  updateStatus(CacheItem.CacheState.PLAYING);

                  startPlaybackService(intent);
              } else if (!item.isStreamOnly()) {
                  if (item.isRemote()) {
                      if (audioCacheService != null) {
                          if (audioCacheService.isDownloaded(item.uri)) {
                              // Already in the cache
                              Intent intent = new Intent("com.mivorio.dev245803.app720197.audio.action.PLAY", null,
                                      getApplicationContext(), AudioService.class);
                              intent.putExtra("com.mivorio.dev245803.app720197.extra.TRACK_INDEX", trackIndex);
                              intent.putExtra("com.mivorio.dev245803.app720197.extra.PLAYER_TYPE", 2);
                              int seekPosition = getSeekPosition();
                              intent.putExtra("com.mivorio.dev245803.app720197.extra.SEEK_TO", seekPosition);

                              // Save the position before playing
                              audioCacheService.putInt(item.uri, seekPosition);

                              if ((audioService != null) && isCurrentFile(audioService.getCurrentItem().uri) &&
                                      audioService.isPlayingFromCache()) {
                                  updateStatus(CacheItem.CacheState.STREAMING);
                              } else {
                                  updateStatus(CacheItem.CacheState.PLAYING);
                              }

                              startPlaybackService(intent);
                          } else {
                              // Not yet in the cache: STREAM mode plays from the network, and any
                              // other mode falls through to a download.
                              if (mode == PlaybackMode.STREAM) {
                                  // Stream
                                  Intent intent = new Intent("com.mivorio.dev245803.app720197.audio.action.PLAY", null,
                                          getApplicationContext(), AudioService.class);
                                  intent.putExtra("com.mivorio.dev245803.app720197.extra.TRACK_INDEX", trackIndex);
                                  intent.putExtra("com.mivorio.dev245803.app720197.extra.PLAYER_TYPE", 2);
                                  int seekPosition = getSeekPosition();
                                  intent.putExtra("com.mivorio.dev245803.app720197.extra.SEEK_TO", seekPosition);

                                  // Save the position before playing
                                  audioCacheService.putInt(item.uri, seekPosition);

                                  if ((audioService != null) && isCurrentFile(audioService.getCurrentItem().uri) &&
                                          audioService.isStreaming()) {
                                      updateStatus(CacheItem.CacheState.PLAYING);
                                  } else {
                                      updateStatus(CacheItem.CacheState.STREAMING);
                                  }

                                  startPlaybackService(intent);
                              } else if (isDownloadable(item.uri)) {
                                  // Download
                                  String fileUri = item.uri;
                                  if ((fileUri != null) && (fileUri.length() > 0)) {
                                      if (StorageUtils.isStorageWritable()) {
                                          audioCacheService.putInt(item.uri, getSeekPosition());
                                          if (!audioCacheService.download(fileUri, false, true)) {
                                              Toast.makeText(this,
                                                      R.string.error_unable_to_start_download,
                                                      Toast.LENGTH_LONG).show();
                                          }
                                      } else {
                                          Toast.makeText(this,
                                                  R.string.error_external_storage_not_available,
                                                  Toast.LENGTH_LONG).show();
                                      }
                                  }
                              }
                          }
                      } else {
                          // Remote, non-stream-only items need the bound cache service; without it
                          // the user gets a toast and nothing starts.
                          Toast.makeText(this, R.string.error_unable_to_access_cache,
                                  Toast.LENGTH_LONG).show();
                      }
                  }
              }
          }
      }
   }

   /**
    * Shows exactly one of play or pause. It also points the whole buttons container at the
    * matching listener, so a tap anywhere on it pauses while playing and plays otherwise.
    */
   private void updatePlayPauseButtons(boolean playing) {
       if (playButton == null) {
           playButton = findViewById(R.id.play);
       }
       if (pauseButton == null) {
           pauseButton = findViewById(R.id.pause);
       }

       if (buttonsView == null) {
           buttonsView = findViewById(R.id.buttons);
       }
       if (buttonsView != null) {
           buttonsView.setOnClickListener(playing ? pauseClickListener : playClickListener);
       }

       if (playButton != null) {
           playButton.setVisibility(playing ? View.GONE : View.VISIBLE);
       }
       if (pauseButton != null) {
           pauseButton.setVisibility(playing ? View.VISIBLE : View.GONE);
       }
   }

   /**
    * True only for a uri the cache reports as not downloaded, downloading, queued or playing;
    * false whenever the cache service is unbound.
    */
   private boolean isDownloadable(String fileUri) {
      boolean ret = false;
      if (audioCacheService != null) {
          CacheItem.CacheState state = audioCacheService.getType(fileUri);
          boolean isDownloaded = (state == CacheItem.CacheState.DOWNLOADED);

          boolean isDownloading =
                  (state == CacheItem.CacheState.DOWNLOADING) ||
                  (state == CacheItem.CacheState.QUEUED);
          boolean isCurrentlyPlaying =
                  (state == CacheItem.CacheState.PLAYING);

          if (!isDownloaded && !isDownloading && !isCurrentlyPlaying) {
              ret = true;
          }
      }

      return ret;
   }

   /**
    * Fills every episode field for index which. An index with no item leaves trackIndex and the
    * screen unchanged. After the text fields it refreshes cache status, saved position, duration,
    * menus and the playback-dependent controls.
    */
   private void showTrack(int which) {
      if (playlist != null) {
          AudioItem item = playlist.getItem(which);
          if (item != null) {
              trackIndex = which;
              String title = item.title;
              String description = item.description;

              String date = "";
              if (item.pubDate != null && item.pubDate.length() > 0) {
                  Date itemDate = DateParser.parse(item.pubDate);
                  long now = new Date().getTime();
                  if (itemDate != null) {
                      // The date is shown relative to now at minute resolution with abbreviated
                      // units and month; a pubDate that DateParser cannot read is shown as the raw
                      // string.
                      date = DateUtils.getRelativeTimeSpanString(itemDate.getTime(), now, DateUtils.MINUTE_IN_MILLIS, DateUtils.FORMAT_ABBREV_RELATIVE | DateUtils.FORMAT_ABBREV_MONTH).toString();
                  } else {
                      date = item.pubDate;
                  }
              }

              TextView textView = ((TextView) findViewById(R.id.title_text));
              if (textView != null) {
                  textView.setText(title);
              }

              textView = ((TextView) findViewById(R.id.track_text));
              if ((trackIndex != -1) && (playlist != null)) {
                  // The count is 1-based: trackIndex 0 in a 12-item playlist passes 1 and 12 to
                  // x_of_y.
                  String trackText = getString(R.string.x_of_y, trackIndex + 1, playlist.size());
                  if (textView != null) {
                      textView.setText(trackText);
                      textView.setVisibility(View.VISIBLE);
                  }
              } else {
                  if (textView != null) {
                      textView.setVisibility(View.GONE);
                  }
              }
              
              textView = ((TextView) findViewById(R.id.date_text));
              if ((date != null) && (date.length() > 0)) {
                  if (textView != null) {
                      textView.setText(date);
                      textView.setVisibility(View.VISIBLE);
                  }
              } else {
                  if (textView != null) {
                      textView.setVisibility(View.GONE);
                  }
              }

              textView = ((TextView) findViewById(R.id.description_text));
              if (textView != null) {
                  if (description != null) {
                      textView.setText(description);
                  } else {
                      // A null description shows the no_description text; an empty one is shown as
                      // is.
                      textView.setText(getString(R.string.no_description));
                  }
              }

              TextView artistLabel = findViewById(R.id.artist_heading);
              View artistLine = findViewById(R.id.artist_line);
              textView = ((TextView) findViewById(R.id.artist_text));
              int artistPresent = "".length();
              if (artistPresent > 0) {
                  if (artistLabel != null) {
                      artistLabel.setVisibility(View.VISIBLE);
                  }
                  if (artistLine != null) {
                      artistLine.setVisibility(View.VISIBLE);
                  }
                  if (textView != null) {
                      textView.setText("");
                      textView.setVisibility(View.VISIBLE);
                  }
              } else {
                  if (artistLabel != null) {
                      artistLabel.setVisibility(View.GONE);
                  }
                  if (artistLine != null) {
                      artistLine.setVisibility(View.GONE);
                  }
                  if (textView != null) {
                      textView.setVisibility(View.GONE);
                  }
              }

              // Cache status and saved position come before duration, so an episode with no
              // durationSeconds keeps the previous seekbar max.
              updateCacheStatus(item.uri);
              restoreCachedProgress(item.uri);

              if (item.durationSeconds > 0) {
                  setTotalTimeText(FormatUtils.formatSeconds(item.durationSeconds));

                  SeekBar seekbar = getSeekBar();
                  if (seekbar != null) {
                      // Seconds are scaled to milliseconds to match the service positions:
                      // durationSeconds 1800 gives a max of 1800000.
                      seekbar.setMax(item.durationSeconds * 1000);
                  }
              }
      
              updateGotoTrackItem();
              refreshDownloadMenuItems();
              
              // Mirrors the service's current state into buttons, blink and status, in the same
              // way as the STATE_CHANGED broadcast handler.
              if (audioService != null) {
                  updatePlayPauseButtons(audioService.isPlaying());

                  AudioService.PlaybackState state = audioService.getPlaybackState();
                  if (state == AudioService.PlaybackState.Playing) {
                      syncPlaybackUi();
                      stopStatusBlink();
                      updateStatus(resolveCacheState(getCurrentFileUri(), CacheItem.CacheState.PLAYING));
                  } else if (state == AudioService.PlaybackState.Paused) {
                      startStatusBlink();
                      updateStatus(CacheItem.CacheState.PAUSED);
                  } else if (state == AudioService.PlaybackState.Stopped) {
                      resetSeekBar();
                      stopStatusBlink();
                      updateStatus(resolveCacheState(getCurrentFileUri(), CacheItem.CacheState.STOPPED));
                  } else if (state == AudioService.PlaybackState.Preparing) {
                      stopStatusBlink();

                      Playlist playlist = this.playlist;
                      if (playlist != null) {
                          AudioItem currentItem = playlist.getItem(trackIndex);
                          if ((currentItem != null) && (currentItem.isRemote())) {
                              if ((audioCacheService == null) || (!audioCacheService.isDownloaded(currentItem.uri))) {
                                  // "Buffering" is shown only for a remote item that is not yet in
                                  // the cache, or when the cache cannot be asked.
                                  setStatusText(getString(R.string.buffering));
                              }
                          }
                      }
                  }
              }

              getActivityTitleForAnalytics();

              new StringBuilder().append("Podcast (").append(ActivityIds.getActivityTitle(this, podcastId)).append(")");
          }
      }
   }

   /**
    * True when the service is playing from this activity's playlist, whatever track it is on.
    */
   private boolean isPlaylistActive() {
      return (audioService != null && playlist != null &&
              playlist.isSameAs(audioService.getPlaylist()));
   }

   /**
    * True for QUEUED or DOWNLOADING; false when the cache service is unbound.
    */
   private boolean isDownloadPending(String fileUri) {
      boolean ret = false;
      if (audioCacheService != null) {
          CacheItem.CacheState state = audioCacheService.getType(fileUri);
          ret =
                  (state == CacheItem.CacheState.QUEUED) ||
                  (state == CacheItem.CacheState.DOWNLOADING);
      }

      return ret;
   }

   /**
    * Narrower than isPlaylistActive: the service must also be on the shown trackIndex.
    */
   private boolean isCurrentTrackActive() {
      return ((audioService != null) && (playlist != null) &&
              playlist.isSameAs(audioService.getPlaylist()) &&
              (audioService.currentTrackIndex == trackIndex));
   }

   /**
    * Empty or null input never matches, so the empty uri that getCurrentFileUri returns with no
    * item cannot match a broadcast.
    */
   private boolean isCurrentFile(String file) {
      return ((file != null) && (file.length() > 0) && (file.equals(getCurrentFileUri())));
   }

    /**
     * Pauses only when the service is on this playlist and track, so pausing from this screen
     * cannot stop another episode. The cache entry is marked PAUSED before the PAUSE intent is
     * sent.
     */
    private void pausePlayback() {
        if (audioService != null && playlist != null) {
            boolean sendPause = isPlaylistActive() && isCurrentTrackActive();

            if (sendPause) {
                if (audioCacheService != null) {
                    audioCacheService.putItem(getCurrentFileUri(), CacheItem.CacheState.PAUSED);
                }

                startService(new Intent("com.mivorio.dev245803.app720197.audio.action.PAUSE", null,
                        getApplicationContext(), AudioService.class));
            }
        }
    }

   private void setStatusText(String string) {
      TextView textView = getStatusText();
      if (textView != null) {
          textView.setText(string);
      }
   }

   /**
    * getSeekBar fills the seekBar field, so the field read after it is non-null; with no seekbar
    * the position is 0.
    */
   private int getSeekPosition() {
      return (getSeekBar() != null) ? seekBar.
                getProgress() : 0;
   }

   /**
    * Does nothing while the cache service is unbound, leaving the status text as it was.
    */
   private void updateCacheStatus(String fileUri) {
        if (audioCacheService != null) {
            CacheItem.CacheState state = audioCacheService.getType(fileUri);
            updateStatus(state);
        }
   }

   /**
    * Returns an empty string when there is no playlist or no item at trackIndex. Callers that
    * compare against it then match only an empty uri.
    */
   private String getCurrentFileUri() {
      AudioItem item = (playlist != null) ? playlist.getItem(trackIndex) : null;
      return ((item != null) ? item.uri : "");
   }

   /**
    * Only a positive saved position is applied; 0 or a missing entry leaves the seekbar where it
    * is. A saved 125000 puts the thumb at 125000 and sets the time text from
    * FormatUtils.formatMillis(125000).
    */
   private void restoreCachedProgress(String fileUri) {
      if (audioCacheService != null) {
          // Restore last position played
          int resumePosition = audioCacheService.getInt(fileUri);
          if ((resumePosition > 0) && (getSeekBar() != null)) {
              seekBar.setProgress(resumePosition);
              setCurrentTimeText(FormatUtils.formatMillis(resumePosition));
          }
      }
   }

   /**
    * Visible when the service plays this playlist at an index other than the shown one. The menu
    * is invalidated only when visibility actually changes, which avoids needless redraws on every
    * state broadcast.
    */
   private void updateGotoTrackItem() {
      if (gotoCurrentTrackItem != null) {
          boolean visible = gotoCurrentTrackItem.isVisible();
          boolean shouldBeVisible = ((audioService != null) && (trackIndex != -1) &&
                  isPlaylistActive() && ((playlist != null) && (playlist.getCurrentIndex() != trackIndex)));
          if (visible != shouldBeVisible) {
              gotoCurrentTrackItem.setVisible(shouldBeVisible);
              supportInvalidateOptionsMenu();
          }
      }
   }

   private void setTotalTimeText(String s) {
      TextView totalTime = getTotalTimeText();
      if (totalTime != null) {
          totalTime.setText(s);
      }
   }

   private TextView getTotalTimeText() {
      if (totalTimeText == null) {
          totalTimeText = findViewById(R.id.time_total);
      }
      return totalTimeText;
   }

   /**
    * Each visibility is computed inside its comparison and applied only when it differs from the
    * current one; one invalidate at the end covers all changes.
    */
   private void refreshDownloadMenuItems() {
      boolean changed = false;

      if ((audioCacheService != null) && (playlist != null)) {
          String fileUri = getCurrentFileUri();
          AudioItem item = playlist.getItem(trackIndex);
          boolean canBeDownloaded =
                  ((item != null) && (item.isRemote()) &&
                          (!audioCacheService.isDownloaded(fileUri)));
          if (downloadItem != null) {
              boolean downloadable = false;
              if (downloadItem.isVisible() != (downloadable = ((canBeDownloaded) && (isDownloadable(fileUri))))) {
                  downloadItem.setVisible(downloadable);
                  changed = true;
              }
          }

          if (cancelDownloadItem != null) {
              boolean cancelable = false;
              // Cancel shows only in state DOWNLOADING here, while onPrepareOptionsMenu also
              // counts QUEUED through isDownloadPending.
              if (cancelDownloadItem.isVisible() != (cancelable = ((canBeDownloaded) && ((audioCacheService != null) && (audioCacheService.getType(fileUri) == CacheItem.CacheState.DOWNLOADING))))) {
                  cancelDownloadItem.setVisible(cancelable);
                  changed = true;
              }
          }

          if (deleteItem != null) {
              boolean deletable = false;
              // Delete applies only to remote items that are already in the cache.
              if (deleteItem.isVisible() != (deletable = ((item != null) && (item.isRemote()) && (audioCacheService.isDownloaded(fileUri))))) {
                  deleteItem.setVisible(deletable);
                  changed = true;
              }
          }
      } else {
          // With no cache service or no playlist, all three download entries are hidden.
          if ((downloadItem != null) && (downloadItem.isVisible())) {
              downloadItem.setVisible(false);
              changed = true;
          }

          if ((cancelDownloadItem != null) && (cancelDownloadItem.isVisible())) {
              cancelDownloadItem.setVisible(false);
              changed = true;
          }

          if ((deleteItem != null) && (deleteItem.isVisible())) {
              deleteItem.setVisible(false);
              changed = true;
          }
      }

      if (changed) {
          supportInvalidateOptionsMenu();
      }
   }

   private TextView getCurrentTimeText() {
      if (currentTimeText == null) {
          currentTimeText = findViewById(R.id.time_current);
      }
      return currentTimeText;
   }

   private void setCurrentTimeText(String s) {
      TextView currentTime = getCurrentTimeText();
      if (currentTime != null) {
          currentTime.setText(s);
      }
   }

   private TextView getStatusText() {
      if (statusText == null) {
          statusText = findViewById(R.id.status_text);
      }
      return statusText;
   }

   /**
    * Puts the seekbar and time text back to zero, used when the service stops or moves to another
    * track.
    */
   private void resetSeekBar() {
      SeekBar seekbar = getSeekBar();
      if (seekbar != null) {
          seekbar.setProgress(0);
      }
      setCurrentTimeText("0:00");
   }

   /**
    * The seekbar is looked up again on each call because onStop clears the field. Nothing happens
    * until audioService is bound; onServiceConnected calls this again once it is.
    */
   private void syncPlaybackUi() {
      seekBar = ((SeekBar) findViewById(R.id.seekbar));
      if ((seekBar != null) && (audioService != null)) {
          boolean isCurrent = ((playlist != null) &&
                  playlist.isSameAs(audioService.getPlaylist()) &&
                  (audioService.currentTrackIndex == trackIndex));
          // With a prepared player on this exact track, duration and position come live from the
          // service; otherwise the last position saved in the cache for the item is shown.
          if ((audioService.isPrepared()) && isCurrent) {
              seekBar.setMax(audioService.getDuration());
              int position = audioService.getPosition();
              if (position > 0) {
                  seekBar.setProgress(position);
                  setCurrentTimeText(FormatUtils.formatMillis(position));
              } else {
                  seekBar.setProgress(0);
                  setCurrentTimeText("0:00");
              }

              int duration = audioService.getDuration();
              if (duration > 0) {
                  setTotalTimeText(FormatUtils.formatMillis(duration));
              } else {
                  setTotalTimeText("0:00");
              }

              // Starts the one-second positionUpdater chain only while playing.
              if (audioService.isPlaying()) {
                  seekBar.postDelayed(positionUpdater, 1000);
              }
          } else {
              // Otherwise show the last known position from the cache
              AudioItem item = null;
              if (playlist != null) {
                  item = playlist.getItem(trackIndex);
              }
              // Without the cache service or an item, the seekbar is set to 0 but the time text is
              // left as it was.
              if ((audioCacheService != null) && (item != null)) {
                  int savedPosition = audioCacheService.getInt(item.uri);
                  if (savedPosition > 0) {
                      seekBar.setProgress(savedPosition);
                      setCurrentTimeText(FormatUtils.formatMillis(savedPosition));
                  } else {
                      seekBar.setProgress(0);
                      setCurrentTimeText("0:00");
                  }
              } else {
                  seekBar.setProgress(0);
              }
          }

          // Only user drags count. A drag seeks the service only when it is on this track, but the
          // new position is always stored for the shown uri, so a later play starts there.
          seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
              public void onStopTrackingTouch(SeekBar seekBar) {
              }

              public void onStartTrackingTouch(SeekBar seekBar) {
              }

              public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                  if ((fromUser) && (audioService != null)) {
                      boolean isCurrent = ((playlist != null) &&
                              playlist.isSameAs(audioService.getPlaylist()) &&
                              (audioService.currentTrackIndex == trackIndex));
                      if (isCurrent) {
                          audioService.seekTo(progress);
                      }
                      setCurrentTimeText(FormatUtils.formatMillis(progress));

                      // Save last position
                      if (audioCacheService != null) {
                          audioCacheService.putInt(getCurrentFileUri(), progress);
                      }
                  }
              }
          });
          // Pause shows only when the service is playing this very track; playback of any other
          // track shows play.
          updatePlayPauseButtons((audioService.isPlaying() && isCurrent));
      }
   }

   /**
    * Starts the Blinker that toggles currentTimeText, used while the service is paused on this
    * track.
    */
   private void startStatusBlink() {
      if (blinkController != null) {
          blinkController.start();
      }
   }

   private void stopStatusBlink() {
      // Stopping also forces the time text visible, in case blinking stopped during its hidden
      // phase.
      if ((blinkController != null) && (currentTimeText != null)) {
          blinkController.stop();
          currentTimeText.setVisibility(View.VISIBLE);
      }
   }

   /**
    * Reads the activity title from resources.
    */
   protected String getActivityTitleForAnalytics() {
      return getString(R.string.Podcast30031_activity_title);
   }
   
   /**
    * Fixed type label for this screen.
    */
   protected String getActivityTypeForAnalytics() {
      return "Podcast Episode";
   }
   
   /**
    * False: this screen does not handle a custom window color itself.
    */
   protected boolean getHandleCustomWindowColor() {
      return false;
   }
   
   /**
    * Parent class names come from the activity_000_classes string array.
    */
   public String[] getParentClassNamesArray() {
	   return getResources().getStringArray(R.array.activity_000_classes);
   }

   /**
    * True, marking this as a detail screen.
    */
   protected boolean isDetailActivity() {
	   return true;
   }
   
   /**
    * Delegates to the shared static checker with key "material".
    */
   protected boolean isParentReachable() {
      return parentChecker.isParentReachable(this, "material");
   }
   
   /**
    * True: the toolbar is shown.
    */
   protected boolean isToolbarEnabled() {
	   return true;
   }
   
   public void onBackPressed() {
	   finish();
	   super.onBackPressed();
   }
   
   /**
    * Runs a context-menu choice. Download and delete call the bound cache service when present,
    * otherwise they send it an intent with the uri as FROM_URI, so the action still happens while
    * unbound.
    */
   public boolean onContextItemSelected(MenuItem item) {
      boolean ret = true;
      switch (item.getItemId()) {
      case MENU_DOWNLOAD_AND_PLAY:
          if (audioCacheService != null) {
              audioCacheService.download(getCurrentFileUri(), false, true);
          } else {
              Intent intent = new Intent("com.mivorio.dev245803.app720197.AudioCache.action.DOWNLOAD", null,
                      getApplicationContext(), AudioCacheService.class);
              intent.putExtra("com.mivorio.dev245803.app720197.extra.FROM_URI", getCurrentFileUri());
              // AUTOPLAY true asks for playback once the download ends; the DOWNLOADED handler
              // reads this extra.
              intent.putExtra("com.mivorio.dev245803.app720197.extra.AUTOPLAY", true);
              startService(intent);
          }

          getActivityTitleForAnalytics();
          break;
      case MENU_DOWNLOAD:
          if (audioCacheService != null) {
              audioCacheService.download(getCurrentFileUri(), false, false);
          } else {
              Intent intent = new Intent("com.mivorio.dev245803.app720197.AudioCache.action.DOWNLOAD", null,
                      getApplicationContext(), AudioCacheService.class);
              intent.putExtra("com.mivorio.dev245803.app720197.extra.FROM_URI", getCurrentFileUri());
              intent.putExtra("com.mivorio.dev245803.app720197.extra.AUTOPLAY", false);
              startService(intent);
          }
          break;
      case MENU_CANCEL_DOWNLOAD:
          if (audioCacheService != null) {
              audioCacheService.cancelDownload(getCurrentFileUri());
          }
          break;
      // Rewind seeks the service to 0 and zeroes the saved position of the playlist's current
      // item, which may differ from the shown track. The seekbar is reset only when the shown
      // track is the one playing.
      case MENU_REWIND:
          if (isPlaylistActive()) {
              audioService.seekTo(0);

              if ((audioCacheService != null) && (playlist != null)) {
                  AudioItem currentItem = playlist.getCurrentItem();
                  if (currentItem != null) {
                      audioCacheService.putInt(currentItem.uri, 0);
                  }
              }

              if ((getSeekBar() != null) && (isCurrentTrackActive())) {
                  seekBar.setProgress(0);
                  setCurrentTimeText("0:00");
              }
          }
          break;
      case MENU_STREAM:
          startPlayback(PlaybackMode.STREAM);
          getActivityTitleForAnalytics();
          break;
      case MENU_PLAY:
          startPlayback(playbackMode);
          getActivityTitleForAnalytics();
          break;
      case MENU_PAUSE:
          // Pause is offered only for the shown track, so it is checked again in case the state
          // changed after the menu opened.
          if (isCurrentTrackActive()) {
              pausePlayback();
          }
          break;
      case MENU_STOP:
          // Stop is sent only while the service plays this playlist.
          if (isPlaylistActive()) {
              startService(new Intent("com.mivorio.dev245803.app720197.audio.action.STOP", null,
                      getApplicationContext(), AudioService.class));
          }
          break;
      case MENU_DELETE:
          if (audioCacheService != null) {
              audioCacheService.deleteItem(getCurrentFileUri());
          } else {
              Intent intent = new Intent("com.mivorio.dev245803.app720197.AudioCache.action.DELETE", null,
                      getApplicationContext(), AudioCacheService.class);
              intent.putExtra("com.mivorio.dev245803.app720197.extra.FROM_URI", getCurrentFileUri());
              startService(intent);
          }
          break;
      default:
          ret = super.onContextItemSelected(item);
      }
      return ret;
   }

   /**
    * Wires the play, pause and container views to click listeners and the context menu, resolves
    * podcastId, restores the track index, loads the banner and applies the theme color.
    */
   @Override
   public void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);

	  setToolbarTitle(R.string.Podcast30031_activity_title);

	  if (playButton == null) {
		  playButton = findViewById(R.id.play);
	  }
	  if (playButton != null) {
		  playButton.setOnClickListener(playClickListener);
		  registerForContextMenu(playButton);
	  }

	  if (pauseButton == null) {
		  pauseButton = findViewById(R.id.pause);
	  }
	  if (pauseButton != null) {
		  pauseButton.setOnClickListener(pauseClickListener);
		  registerForContextMenu(pauseButton);
	  }

	  if (buttonsView == null) {
		  buttonsView = findViewById(R.id.buttons);
	  }
	  if (buttonsView != null) {
		  registerForContextMenu(buttonsView);
	  }
      if (podcastId == -1) {
          podcastId = ActivityIds.getActivityId(this, "com.mivorio.dev245803.app720197.Podcast30031");
      }

      // The index is read back under the same "Track" key that onSaveInstanceState writes.
      if (savedInstanceState != null) {
          trackIndex = savedInstanceState.getInt("Track");
          if ((playlist != null) && (trackIndex != -1)) {
              showTrack(trackIndex);
          }
      }
      
      if ((playlist != null) && (trackIndex == -1)) {
          Intent intent = getIntent();
          if (intent != null) {
              // Opened from a list, the episode index arrives as the TRACK_INDEX extra, with -1
              // when absent.
              int which = intent.getIntExtra("TRACK_INDEX", -1);
              playlist = Podcast30031_PlaylistManager.getCurrentPlaylist();
              showTrack(which);
          }
      }

      // AdLoader fills the contentAdLayout container with a banner.
      LinearLayout adLayout = ((LinearLayout) findViewById(R.id.contentAdLayout));
      AdLoader.loadBanner(this, adLayout);
      
      // Makes the hardware volume keys adjust the music stream while this screen is in front.
      setVolumeControlStream(AudioManager.STREAM_MUSIC);

      // -1 selects the toolbar theme color until onToolbarSwatchReady supplies a swatch.
      applyColorTheme(-1);
   }

   /**
    * Builds the long-press menu from the cache state and playback state of the shown track; it
    * needs both the cache service and a playlist, and adds nothing otherwise.
    */
   public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
      super.onCreateContextMenu(menu, v, menuInfo);

      if (menu != null) {
          menu.setHeaderTitle(R.string.audio_context_menu_title);

          if ((audioCacheService != null) && (playlist != null)) {
              AudioItem item = playlist.getItem(trackIndex);
              // Remote files not yet in the cache can be downloaded, cancelled or streamed; local
              // or cached files go to the branches below, which offer play.
              if ((item != null) && (item.isRemote()) && (!audioCacheService.isDownloaded(getCurrentFileUri()))) {
                  if (canDownload && isDownloadable(getCurrentFileUri())) {
                      addMenuItemIfAbsent(menu, MENU_DOWNLOAD_AND_PLAY,
                              R.string.audio_context_menu_download_and_play);
                      addMenuItemIfAbsent(menu, MENU_DOWNLOAD,
                              R.string.audio_context_menu_download);
                  }
                  if (isDownloadPending(getCurrentFileUri())) {
                      addMenuItemIfAbsent(menu, MENU_CANCEL_DOWNLOAD,
                              R.string.audio_context_menu_cancel_download);
                  }
                  
                  CacheItem.CacheState state = CacheItem.CacheState.NONE;
                  String fileUri = getCurrentFileUri();
                  if (audioCacheService != null) {
                      state = audioCacheService.getType(fileUri);
                  }
                  // Streaming is offered only when the cache reports none of STREAMING,
                  // DOWNLOADING, DOWNLOADED, PLAYING or PAUSED for the uri.
                  boolean isStreamable =
                          (state != CacheItem.CacheState.STREAMING) && 
                          (state != CacheItem.CacheState.DOWNLOADING) &&
                          (state != CacheItem.CacheState.DOWNLOADED) &&
                          (state != CacheItem.CacheState.PLAYING) &&
                          (state != CacheItem.CacheState.PAUSED);
                  if (isStreamable) {
                      addMenuItemIfAbsent(menu, MENU_STREAM,
                              R.string.audio_context_menu_stream);
                  }
                  if ((isCurrentTrackActive() && (audioService.isPlaying()))) {
                      addMenuItemIfAbsent(menu, MENU_PAUSE,
                              R.string.audio_context_menu_pause);
                  }
                  if (isCurrentTrackActive() && ((audioService.isPlaying()) ||
                          (audioService.isPaused()))) {
                      addMenuItemIfAbsent(menu, MENU_STOP,
                              R.string.audio_context_menu_stop);
                  }
              } else if (audioService != null) {
                  // Play is offered unless the service is already playing this track.
                  if ((!isCurrentTrackActive()) || (!audioService.isPlaying())) {
                      addMenuItemIfAbsent(menu, MENU_PLAY,
                              R.string.audio_context_menu_play);
                  }
                  if ((isCurrentTrackActive()) && (audioService.isPlaying())) {
                      addMenuItemIfAbsent(menu, MENU_PAUSE,
                              R.string.audio_context_menu_pause);
                  }
                  if ((isCurrentTrackActive()) && ((audioService.isPlaying()) || (audioService.isPaused()))) {
                      addMenuItemIfAbsent(menu, MENU_STOP,
                              R.string.audio_context_menu_stop);
                  }
              } else {
                  if ((!isCurrentTrackActive()) || (!audioService.isPlaying())) {
                      addMenuItemIfAbsent(menu, MENU_PLAY,
                              R.string.audio_context_menu_play);
                  }
              }
              
              // Rewind appears only when the seekbar is past 0.
              if ((seekBar != null) && (seekBar.getProgress() > 0)) {
                  addMenuItemIfAbsent(menu, MENU_REWIND,
                          R.string.audio_context_menu_rewind);
              }
              // Delete appears for any file in the cache, whichever branch ran above.
              if (audioCacheService.isDownloaded(getCurrentFileUri())) {
                  addMenuItemIfAbsent(menu, MENU_DELETE,
                          R.string.audio_context_menu_delete);
              }
          }
      }
   }

   /**
    * Keeps references to the goto, download, cancel and delete items so refreshDownloadMenuItems
    * and onPrepareOptionsMenu can toggle them later; share is forced into the toolbar or removed.
    */
   public boolean onCreateOptionsMenu(Menu menu) {
      MenuInflater inflater = getMenuInflater();
      inflater.inflate(R.menu.podcast_episode_options_menu, menu);

      gotoCurrentTrackItem = menu.findItem(R.id.goto_current_track);
      downloadItem = menu.findItem(R.id.download);
      cancelDownloadItem = menu.findItem(R.id.cancel_download);
      deleteItem = menu.findItem(R.id.delete);

      if (shareEnabled) {
          MenuItem item = menu.findItem(R.id.share);
          if (item != null) {
              item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
      		  if (item != null) {
                  item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                  item.setIcon(R.drawable.ic_share_black_24dp);
      		  }
          }
      } else {
          menu.removeItem(R.id.share);
      }

      return super.onCreateOptionsMenu(inflater, menu, true);
   }

   protected void onDestroy() {
      super.onDestroy();
   }

   /**
    * A new TRACK_INDEX reuses this instance: the manager's current playlist replaces the held one
    * if present, and the track is shown only for an index other than -1.
    */
   protected void onNewIntent(Intent intent) {
      if (intent != null) {
          setIntent(intent);
          Playlist currentPlaylist = Podcast30031_PlaylistManager.getCurrentPlaylist();
          if (currentPlaylist != null) {
              playlist = currentPlaylist;
          }
          int trackIndex = intent.getIntExtra("TRACK_INDEX", -1);
          if (trackIndex != -1) {
              showTrack(trackIndex);
          }
      }
   }

   /**
    * Handles the toolbar actions; stop, download, cancel, rewind and delete follow the same rules
    * as their context-menu entries.
    */
   public boolean onOptionsItemSelected(MenuItem item) {
      boolean ret;
      switch (item.getItemId()) {
      case R.id.preferences:
          startActivity(new Intent(this, PodcastPreferences.class));
          ret = true;
          break;
      // Builds "title (artist, album, date) uri". For title T, artist A, album B and no date the
      // text is "T (A, B) " followed by the uri, then placed into the listening_to string. If only
      // a date is present and it fails to parse, the parentheses stay empty.
      case R.id.share: {
          String text = "";
          String title = getTitle().toString();

          if (playlist != null) {
              AudioItem currentItem = playlist.getItem(trackIndex);
              if (currentItem != null) {
                  title = currentItem.title;

                  String artist = currentItem.artist;
                  String album = currentItem.album;
                  String itemDate = currentItem.pubDate;
                  
                  boolean artistIsValid =
                          (artist != null) && (artist.length() > 0);
                  boolean albumIsValid =
                          (album != null) && (album.length() > 0);
                  boolean dateIsValid =
                          (itemDate != null) && (itemDate.length() > 0);

                  if (artistIsValid || albumIsValid || dateIsValid) {
                      text = title + " (";
                      if (artistIsValid) {
                          text += artist;

                          if (albumIsValid) {
                              text += ", " + album;
                          }
                          
                          if (dateIsValid) {
                              Date parsedDate = DateParser.parse(itemDate);
                              if (parsedDate != null) {
                                  text += ", " + DateUtils.formatDateTime(this, parsedDate.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                              }
                          }
                      } else if (albumIsValid) {
                          text += album;

                          if (dateIsValid) {
                              Date parsedDate = DateParser.parse(itemDate);
                              if (parsedDate != null) {
                                  text += ", " + DateUtils.formatDateTime(this, parsedDate.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                              }
                          }
                      } else if (dateIsValid) {
                          Date parsedDate = DateParser.parse(itemDate);
                          if (parsedDate != null) {
                              text += DateUtils.formatDateTime(this, parsedDate.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                          }
                      }
                      title = text + ")";
                  }
                  
                  text = title + " ";
                  text += currentItem.uri;
              }
          } else {
              // Without a playlist, only the activity title is shared.
              text = title;
          }

          Intent intent = new Intent(android.content.Intent.ACTION_SEND);
          intent.setType("text/plain");
          intent.putExtra(android.content.Intent.EXTRA_TEXT, getString(R.string.listening_to, text));
          startActivity(intent);
          ret = true;
          break;
      }
      case R.id.stop:
          if (isPlaylistActive()) {
              startService(new Intent("com.mivorio.dev245803.app720197.audio.action.STOP", null,
                      getApplicationContext(), AudioService.class));
          }

          ret = true;
          break;
      case R.id.download:
          if (audioCacheService != null) {
              audioCacheService.download(getCurrentFileUri(), false, false);
          } else {
              Intent intent = new Intent("com.mivorio.dev245803.app720197.AudioCache.action.DOWNLOAD", null,
                      getApplicationContext(), AudioCacheService.class);
              intent.putExtra("com.mivorio.dev245803.app720197.extra.FROM_URI", getCurrentFileUri());
              intent.putExtra("com.mivorio.dev245803.app720197.extra.AUTOPLAY", false);
              startService(intent);
          }
          ret = true;
          break;
      case R.id.cancel_download:
          if (audioCacheService != null) {
              audioCacheService.cancelDownload(getCurrentFileUri());
          }
          ret = true;
          break;
      // Jumps the screen to the playlist's current index; -1 means nothing is current and shows a
      // toast.
      case R.id.goto_current_track:
          if (playlist != null) {
              int playlistIndex = playlist.getCurrentIndex();
              if (playlistIndex != -1) {
                  showTrack(playlistIndex);
              } else {
                  Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
              }
          } else {
              Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
          }
          ret = true;
          break;
      case R.id.rewind:
          if (isPlaylistActive()) {
              audioService.seekTo(0);

              if ((audioCacheService != null) && (playlist != null)) {
                  AudioItem currentItem = playlist.getCurrentItem();
                  if (currentItem != null) {
                      audioCacheService.putInt(currentItem.uri, 0);
                  }
              }

              if ((getSeekBar() != null) && (isCurrentTrackActive())) {
                  seekBar.setProgress(0);
                  setCurrentTimeText("0:00");
              }
          }
          ret = true;
          break;
      case R.id.delete:
          if (audioCacheService != null) {
              audioCacheService.deleteItem(getCurrentFileUri());
          } else {
              Intent intent = new Intent("com.mivorio.dev245803.app720197.AudioCache.action.DELETE", null,
                      getApplicationContext(), AudioCacheService.class);
              intent.putExtra("com.mivorio.dev245803.app720197.extra.FROM_URI", getCurrentFileUri());
              startService(intent);
          }
          ret = true;
          break;
      default:
          ret = super.onOptionsItemSelected(item);
      }
      return ret;
   }

   protected void onPause() {
      super.onPause();
   }

   /**
    * Recomputes the goto and download entries each time the menu is prepared; goto is shown only
    * when the service holds this playlist at an index other than the shown one.
    */
   public boolean onPrepareOptionsMenu(Menu menu) {
      if (gotoCurrentTrackItem != null) {
          if ((playlist != null) && (audioService != null)) {
              boolean isValidPlaylist = playlist.isSameAs(audioService.getPlaylist());
              int playlistIndex = playlist.getCurrentIndex();

              gotoCurrentTrackItem.setVisible(
                      (isValidPlaylist) &&
                      ((playlistIndex != -1) && (playlistIndex != trackIndex)));
          } else {
              gotoCurrentTrackItem.setVisible(false);
          }
      }

      if (canDownload && (audioCacheService != null) && (playlist != null)) {
          String fileUri = getCurrentFileUri();
          AudioItem item = playlist.getItem(trackIndex);
          boolean canBeDownloaded =
                  (item != null) && (item.isRemote()) &&
                          (!audioCacheService.isDownloaded(fileUri));

          if (downloadItem != null) {
              downloadItem.setVisible((canBeDownloaded ) && (isDownloadable(fileUri)));
          }
          if (cancelDownloadItem != null) {
              // Unlike refreshDownloadMenuItems, cancel here also covers QUEUED downloads.
              cancelDownloadItem.setVisible((canBeDownloaded) && (isDownloadPending(fileUri)));
          }
          if (deleteItem != null) {
              deleteItem.setVisible((item != null) && (item.isRemote()) && (audioCacheService.isDownloaded(fileUri)));
          }
      } else {
          if (downloadItem != null) {
              downloadItem.setVisible(false);
          }
          if (cancelDownloadItem != null) {
              cancelDownloadItem.setVisible(false);
          }
          if (deleteItem != null) {
              deleteItem.setVisible(false);
          }
      }

      return super.onPrepareOptionsMenu(menu);
   }

   protected void onRestoreInstanceState(Bundle savedInstanceState) {
      super.onRestoreInstanceState(savedInstanceState);
   }

   protected void onResume() {
      super.onResume();
   }

   /**
    * Stores trackIndex under "Track" so onCreate can restore the shown episode.
    */
   public void onSaveInstanceState(Bundle outState) {
      super.onSaveInstanceState(outState);
      outState.putInt("Track", trackIndex);
   }

   /**
    * Order matters: the playlist and track are settled first, then both services are bound
    * (asynchronously) and the receivers registered, and syncPlaybackUi runs last.
    */
   protected void onStart() {
      super.onStart();
	  
	  if (playlist == null) {
         playlist = Podcast30031_PlaylistManager.getCurrentPlaylist();
         playlist = Podcast30031_PlaylistManager.getCurrentPlaylist();
      }

      if (playlist != null) {
          // A track already known from onCreate or an earlier start wins over the launch intent's
          // TRACK_INDEX.
          if (trackIndex != -1) {
              showTrack(trackIndex);
          } else {
              Intent intent = getIntent();
              if (intent != null) {
                  int which = intent.getIntExtra("TRACK_INDEX", -1);
                  if (which != -1) {
                      showTrack(which);
                  }
              }
          }
      }

      // Read again on each start so a change in PodcastPreferences takes effect on return.
      playbackMode = PodcastPreferences.getDefaultPlayMode(this);

      // Binding happens only once per start cycle; the requested flag covers the window before
      // onServiceConnected sets the bound flag.
      if (!audioServiceBound) {
          if (!audioBindRequested) {
              audioBindRequested = true;

              Intent intent = new Intent("com.mivorio.dev245803.app720197.audio.action.START", null,
                      getApplicationContext(), AudioService.class);
              intent.putExtra("com.mivorio.dev245803.app720197.extra.PLAYER_TYPE", 2);
              bindService(intent, audioConnection,
                              Context.BIND_AUTO_CREATE);
          }
      }
      if (!cacheServiceBound) {
          if (!cacheServiceBindRequested) {
              cacheServiceBindRequested = true;

              bindService(new Intent("com.mivorio.dev245803.app720197.AudioCache.action.START", null,
                              getApplicationContext(), AudioCacheService.class),
                      cacheConnection,
                      Context.BIND_AUTO_CREATE);
          }
      }

      // Each receiver is registered only while its field is null; onStop unregisters it and nulls
      // the field, so registrations stay paired.
      if (audioServiceReceiver == null) {
          IntentFilter f = new IntentFilter("com.mivorio.dev245803.app720197.broadcast.STATE_CHANGED");
          f.addAction("com.mivorio.dev245803.app720197.broadcast.NOW_PLAYING_TEXT_CHANGED");
          f.addAction("com.mivorio.dev245803.app720197.broadcast.POSITION_CHANGED");
          f.addAction("com.mivorio.dev245803.app720197.broadcast.TRACK_CHANGED");
          f.addAction("com.mivorio.dev245803.app720197.broadcast.ERROR");
          f.addCategory(Intent.CATEGORY_DEFAULT);

          audioServiceReceiver = new AudioServiceReceiver();
          if (audioServiceReceiver != null) {
              registerReceiver(audioServiceReceiver, f);
          }
      }

      if (fileDownloaderReceiver == null) {
          IntentFilter f = new IntentFilter("com.mivorio.dev245803.app720197.FileDownloader.broadcast.DOWNLOADED");
          f.addAction("com.mivorio.dev245803.app720197.FileDownloader.broadcast.PROGRESS");
          f.addAction("com.mivorio.dev245803.app720197.FileDownloader.broadcast.CANCELLED");
          f.addAction("com.mivorio.dev245803.app720197.FileDownloader.broadcast.ERROR");
          f.addCategory(Intent.CATEGORY_DEFAULT);

          fileDownloaderReceiver = new FileDownloaderReceiver();
          if (fileDownloaderReceiver != null) {
              registerReceiver(fileDownloaderReceiver, f);
          }
      }

      if (audioCacheServiceReceiver == null) {
          IntentFilter f = new IntentFilter("com.mivorio.dev245803.app720197.AudioCache.broadcast.DOWNLOADED");
          f.addAction("com.mivorio.dev245803.app720197.AudioCache.broadcast.LOADED");
          f.addAction("com.mivorio.dev245803.app720197.AudioCache.broadcast.DOWNLOADING");
          f.addAction("com.mivorio.dev245803.app720197.AudioCache.broadcast.STATUS_CHANGE");
          f.addAction("com.mivorio.dev245803.app720197.AudioCache.broadcast.ALREADY_IN_CACHE");
          f.addAction("com.mivorio.dev245803.app720197.AudioCache.broadcast.DELETED");
          f.addAction("com.mivorio.dev245803.app720197.AudioCache.broadcast.CANCELLED");
          f.addAction("com.mivorio.dev245803.app720197.AudioCache.broadcast.ERROR");
          f.addCategory(Intent.CATEGORY_DEFAULT);

          audioCacheServiceReceiver = new AudioCacheServiceReceiver();
          if (audioCacheServiceReceiver != null) {
              registerReceiver(audioCacheServiceReceiver, f);
          }
      }

      // Does nothing while audioService is unbound, which is typical right after bindService; the
      // connection callback repeats it.
      syncPlaybackUi();
   }

   /**
    * Saves the cache file through the bound service or an intent, then unbinds and unregisters
    * everything and clears the flags, so the next onStart binds and registers again.
    */
   protected void onStop() {
      super.onStop();

      if (audioCacheService != null) {
          audioCacheService.saveCache("Podcast30031_cache.dat");
      } else {
          Intent intent = new Intent("com.mivorio.dev245803.app720197.AudioCache.action.SAVE_CACHE", null,
                  getApplicationContext(), AudioCacheService.class);
          intent.putExtra("com.mivorio.dev245803.app720197.extra.FILENAME", "Podcast30031_cache.dat");
          startService(intent);
      }

      if (audioServiceBound) {
          unbindService(audioConnection);
          audioServiceBound = false;
          audioBindRequested = false;
          audioService = null;
      }

      if (cacheServiceBound) {
          unbindService(cacheConnection);
          cacheServiceBound = false;
          cacheServiceBindRequested = false;
          audioCacheService = null;
      }

      if (audioServiceReceiver != null) {
          unregisterReceiver(audioServiceReceiver);
          audioServiceReceiver = null;
      }

      if (fileDownloaderReceiver != null) {
          unregisterReceiver(fileDownloaderReceiver);
          fileDownloaderReceiver = null;
      }

      if (audioCacheServiceReceiver != null) {
          unregisterReceiver(audioCacheServiceReceiver);
          audioCacheServiceReceiver = null;
      }
      
      // Cached views are dropped so the next lookups find them again.
      statusText = null;
      seekBar = null;
   }
   
   /**
    * A backgroundColor of -1 leaves the control and header backgrounds alone; the title text color
    * always goes to applyColorTheme, where -1 again means the theme color.
    */
   protected void onToolbarSwatchReady(int backgroundColor, int titleTextColor) {
	  if (backgroundColor != -1) {
          toolbarSwatchColor = backgroundColor;
          LinearLayout linearLayout = findViewById(R.id.music_controls);
          if (linearLayout != null) {
              linearLayout.setBackgroundColor(toolbarSwatchColor);
          }
          linearLayout = findViewById(R.id.episode_header);
          if (linearLayout != null) {
              linearLayout.setBackgroundColor(toolbarSwatchColor);
          }
	  }
      applyColorTheme(titleTextColor);
   }
   
   /**
    * Inflates the audio_episode_main layout that every findViewById here relies on.
    */
   protected void setContentView() {
      setContentView(R.layout.audio_episode_main);
   }

    /**
     * A tap on play starts the shown track using the preferred playbackMode.
     */
    private final class PlayClickListener implements View.OnClickListener {
        public final void onClick(View view) {
            startPlayback(playbackMode);
            getActivityTitleForAnalytics();
        }
    }

    /**
     * A tap on pause pauses only if the service is on this track, per pausePlayback.
     */
    private final class PauseClickListener implements View.OnClickListener {
        public final void onClick(View view) {
            pausePlayback();
        }
    }

    /**
     * Assigned in the constructor; posted on the seekbar so it runs on the UI thread.
     */
    private Runnable positionUpdater;
   private PlayClickListener playClickListener;
   private PauseClickListener pauseClickListener;
   private ServiceConnection audioConnection;
   private ServiceConnection cacheConnection;

   /**
    * Takes the AudioService broadcasts and reflects them on this screen only when they concern the
    * shown track.
    */
   public class AudioServiceReceiver extends BroadcastReceiver {
       public AudioServiceReceiver() {
       }
       
       public void onReceive(Context context, Intent intent) {
          String action = intent.getAction();
          if ("com.mivorio.dev245803.app720197.broadcast.STATE_CHANGED".equals(action)) {
              String stateName = intent.getStringExtra("com.mivorio.dev245803.app720197.extra.STATE");
              int activePlayer = intent.getIntExtra("com.mivorio.dev245803.app720197.extra.PLAYER_TYPE", 0);

              AudioItem currentItem = (AudioItem) intent.getParcelableExtra("com.mivorio.dev245803.app720197.extra.CURRENT_ITEM");
              // State updates apply only for player type 2 and only when the playlist's current
              // index is the shown track and its item equals the broadcast's item.
              if ((activePlayer == 2) &&
                      (playlist != null) && (currentItem != null) &&
                      (playlist.getCurrentIndex() == trackIndex) &&
                      currentItem.isSameAs(playlist.getCurrentItem())) {
                  // If on the same playlist that is playing, play pause icon is displayed respective to playing or not
                  AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
                  updatePlayPauseButtons(state == AudioService.PlaybackState.Playing);

                  if (state == AudioService.PlaybackState.Playing) {
                      syncPlaybackUi();
                      stopStatusBlink();
                      updateStatus(resolveCacheState(getCurrentFileUri(), CacheItem.CacheState.PLAYING));
                  } else if (state == AudioService.PlaybackState.Paused) {
                      startStatusBlink();
                      updateStatus(CacheItem.CacheState.PAUSED);
                  } else if (state == AudioService.PlaybackState.Stopped) {
                      resetSeekBar();
                      stopStatusBlink();
                      updateStatus(resolveCacheState(getCurrentFileUri(), CacheItem.CacheState.STOPPED));
                  } else if (state == AudioService.PlaybackState.Preparing) {
                      stopStatusBlink();

                      if (playlist != null) {
                          AudioItem item = playlist.getItem(trackIndex);
                          if ((item != null) && (item.isRemote())) {
                              if ((audioCacheService == null) || (!audioCacheService.isDownloaded(item.uri))) {
                                  setStatusText(getString(R.string.buffering));
                              }
                          }
                      }
                  }

                  // The goto-current-track entry is refreshed only on the Playing state.
                  if (AudioService.PlaybackState.valueOf(stateName) == AudioService.PlaybackState.Playing) {
                      updateGotoTrackItem();
                  }
              } else {
                  // If a different playlist or another track on the current playlist is playing,
                  // go back to the original display state.
                  resetSeekBar();
                  updatePlayPauseButtons(false);
                  stopStatusBlink();
              }
          } else if ("com.mivorio.dev245803.app720197.broadcast.POSITION_CHANGED".equals(action)) {
              String fileUri = intent.getStringExtra("com.mivorio.dev245803.app720197.extra.FILE");
              if (isCurrentFile(fileUri)) {
                  int progress = intent.getIntExtra("com.mivorio.dev245803.app720197.extra.SEEK_POSITION", 0);

                  SeekBar seekbar = getSeekBar();
                  if (seekbar != null) {
                      seekBar.setProgress(progress);
                      setCurrentTimeText(FormatUtils.formatMillis(progress));
                  }

                  // Save last position
                  if (audioCacheService != null) {
                      audioCacheService.putInt(fileUri, progress);
                  }
              }
          } else if ("com.mivorio.dev245803.app720197.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
              // Nothing to update
          } else if ("com.mivorio.dev245803.app720197.broadcast.TRACK_CHANGED".equals(action)) {
              // When the service moves to another track, the screen follows it; the same index is
              // ignored to avoid redrawing.
              int trackNumber = intent.getIntExtra("com.mivorio.dev245803.app720197.extra.TRACK_INDEX", -1);
              if (trackNumber != trackIndex) {
                  showTrack(trackNumber);
              }
          } else if ("com.mivorio.dev245803.app720197.broadcast.ERROR".equals(action)) {
              // A playback error is shown only while bound to the service.
              if (audioService != null) {
                  updateStatus(CacheItem.CacheState.ERROR);
              }
          }
       }
   }

   /**
    * Takes the AudioCacheService broadcasts; each acts only when its FROM_URI or FILE extra is the
    * shown uri, except LOADED, which checks the cache file name.
    */
   public class AudioCacheServiceReceiver extends BroadcastReceiver {
       public AudioCacheServiceReceiver() {
       }
       
       public void onReceive(final Context context, Intent intent) {
          String action = intent.getAction();
          if ("com.mivorio.dev245803.app720197.AudioCache.broadcast.LOADED".equals(action)) {
              String filename = intent.getStringExtra("com.mivorio.dev245803.app720197.extra.FILENAME");
              // Only loading of this podcast's own cache file refreshes the menu items.
              if ((filename != null) && (filename.equals("Podcast30031_cache.dat"))) {
                  refreshDownloadMenuItems();
              }
          } else if ("com.mivorio.dev245803.app720197.AudioCache.broadcast.DOWNLOADING".equals(action)) {
              String fileUri = intent.getStringExtra("com.mivorio.dev245803.app720197.extra.FROM_URI");
              if ((fileUri != null) && (fileUri.length() > 0) && fileUri.equals(getCurrentFileUri())) {
                  refreshDownloadMenuItems();
             }
          } else if ("com.mivorio.dev245803.app720197.AudioCache.broadcast.DOWNLOADED".equals(action) ||
                  "com.mivorio.dev245803.app720197.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
              String fileUri = intent.getStringExtra("com.mivorio.dev245803.app720197.extra.FROM_URI");
              if ((fileUri != null) && (fileUri.length() > 0) && fileUri.equals(getCurrentFileUri())) {
                  // Hides the download progress bar once the file is available.
                  if (downloadProgress == null) {
                      downloadProgress = findViewById(R.id.download_progress);
                  }
                  if (downloadProgress != null) {
                      downloadProgress.setVisibility(View.GONE);
                  }

                  refreshDownloadMenuItems();

                  // When AUTOPLAY is set, the state is written before PLAY is sent. The service's
                  // position is stored along with it. -1 marks "service not on this track", and
                  // then only the state is stored.
                  if (intent.getBooleanExtra("com.mivorio.dev245803.app720197.extra.AUTOPLAY", false)) {
                      Intent startIntent = new Intent("com.mivorio.dev245803.app720197.audio.action.PLAY",
                              null, getApplicationContext(), AudioService.class);
                      updateStatus(CacheItem.CacheState.PLAYING);

                      // Save the position and state of the downloaded file before playing
                      if ((fileUri != null) && (audioCacheService != null) && (playlist != null)) {
                          int seekPosition = -1;
                          if (isCurrentTrackActive()) {
                              seekPosition = audioService.getPosition();
                          }
                          if (seekPosition != -1) {
                              audioCacheService.putTyped(fileUri, seekPosition, CacheItem.CacheState.PLAYING);
                          } else {
                              audioCacheService.putItem(fileUri, CacheItem.CacheState.PLAYING);
                          }
                      }

                      // The index sent is this activity's trackIndex; no SEEK_TO extra is added,
                      // unlike startPlayback.
                      startIntent.putExtra("com.mivorio.dev245803.app720197.extra.TRACK_INDEX", trackIndex);
                      startIntent.putExtra("com.mivorio.dev245803.app720197.extra.PLAYER_TYPE", 2);
                      
                      startPlaybackService(startIntent);
                  } else {
                      // Without AUTOPLAY, the file is marked DOWNLOADED and nothing starts
                      // playing.
                      updateStatus(CacheItem.CacheState.DOWNLOADED);
                      
                      // Save the position and state of the downloaded file without playing
                      if ((fileUri != null) && (audioCacheService != null) && (playlist != null)) {
                          int seekPosition = -1;
                          if (isCurrentTrackActive()) {
                              seekPosition = audioService.getPosition();
                          }
                          if (seekPosition != -1) {
                              audioCacheService.putTyped(fileUri, seekPosition, CacheItem.CacheState.DOWNLOADED);
                          } else {
                              audioCacheService.putItem(fileUri, CacheItem.CacheState.DOWNLOADED);
                          }
                      }
                  }
              }
          } else if ("com.mivorio.dev245803.app720197.AudioCache.broadcast.DELETED".equals(action)) {
              // "Deleted" shows at once; 4500 ms later the status goes back to the playback state
              // or the cache state, and the menu items are refreshed.
              String fileUri = intent.getStringExtra("com.mivorio.dev245803.app720197.extra.FROM_URI");
              if ((fileUri != null) && (fileUri.length() > 0) && fileUri.equals(getCurrentFileUri())) {
                  setStatusText(context.getString(R.string.status_deleted));

                  if (handler != null) {
                      handler.postDelayed(new Runnable() {
                          public void run() {
                              if (audioService != null) {
                                  if (audioService.isPlaying()) {
                                      updateStatus(CacheItem.CacheState.PLAYING);
                                  } else if (audioService.isPaused()) {
                                      updateStatus(CacheItem.CacheState.PAUSED);
                                  } else if (audioCacheService != null) {
                                      updateStatus(audioCacheService.getType(getCurrentFileUri()));
                                  }
                              } else {
                                  if (audioCacheService != null) {
                                      updateStatus(audioCacheService.getType(getCurrentFileUri()));
                                  }
                              }
                              refreshDownloadMenuItems();
                          }
                      }, 4500);
                  }
                  
                  // Also confirms the deletion with a long toast.
                  Toast.makeText(Podcast30031_Episode.this, context.getString(R.string.downloaded_file_deleted), Toast.LENGTH_LONG).show();
              }
          } else if ("com.mivorio.dev245803.app720197.AudioCache.broadcast.CANCELLED".equals(action)) {
              String fileUri = intent.getStringExtra("com.mivorio.dev245803.app720197.extra.FROM_URI");
              // A cancelled download shows CANCELLED, and the download entries are refreshed.
              if ((fileUri != null) && (fileUri.length() > 0) && fileUri.equals(getCurrentFileUri())) {
                  updateStatus(CacheItem.CacheState.CANCELLED);
                  refreshDownloadMenuItems();
              }
          } else if ("com.mivorio.dev245803.app720197.AudioCache.broadcast.ERROR".equals(action)) {
              String fileUri = intent.getStringExtra("com.mivorio.dev245803.app720197.extra.FROM_URI");
              if ((fileUri != null) && (fileUri.length() > 0) && fileUri.equals(getCurrentFileUri())) {
                  String errorMessage = intent.getStringExtra("com.mivorio.dev245803.app720197.extra.ERROR_MESSAGE");
                  // A non-empty error message from the cache is shown in full; otherwise the
                  // generic ERROR label.
                  if ((errorMessage != null) && (errorMessage.length() > 0)) {
                      setStatusText(context.getString(R.string.error_message, errorMessage));
                  } else {
                      updateStatus(CacheItem.CacheState.ERROR);
                  }
                  refreshDownloadMenuItems();
              }
          } else if ("com.mivorio.dev245803.app720197.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
              // This broadcast names the file in the FILE extra, not FROM_URI, and its STATUS
              // string is turned back into a CacheState.
              String fileUri = intent.getStringExtra("com.mivorio.dev245803.app720197.extra.FILE");
              if ((fileUri != null) && (fileUri.length() > 0) && fileUri.equals(getCurrentFileUri())) {
                  String state = intent.getStringExtra("com.mivorio.dev245803.app720197.extra.STATUS");
                  if (state != null) {
                      CacheItem.CacheState status = CacheItem.CacheState.valueOf(state);
                      updateStatus(status);
                      refreshDownloadMenuItems();
                  }
              }
          }
       }
   }

   /**
    * Takes FileDownloader broadcasts for the shown uri and drives the status text and the download
    * progress bar.
    */
   public class FileDownloaderReceiver extends BroadcastReceiver {
       public FileDownloaderReceiver() {
       }
       
       public void onReceive(final Context context, Intent intent) {
          String action = intent.getAction();
          if ("com.mivorio.dev245803.app720197.FileDownloader.broadcast.PROGRESS".equals(action)) {
              String fileUri = intent.getStringExtra("com.mivorio.dev245803.app720197.extra.FROM_URI");
              if ((fileUri != null) && (fileUri.length() > 0) && fileUri.equals(getCurrentFileUri())) {
                  long progress = intent.getLongExtra("com.mivorio.dev245803.app720197.extra.PROGRESS_BYTES", 0);
                  long total = intent.getLongExtra("com.mivorio.dev245803.app720197.extra.TOTAL_BYTES", 0);
                  
                  // With a known total, both counts are passed through FormatUtils.toKilobytes
                  // before going to the ProgressBar, whose max and progress are ints. The bar
                  // hides once the converted progress reaches the converted total.
                  if (total > 0) {
                      setStatusText(FormatUtils.formatDownloadProgress(context, progress, total, context.getString(R.string.downloading_x_of_y_bytesize)));
                      
                      int decimateProgress = FormatUtils.toKilobytes(progress);
                      int decimateTotal = FormatUtils.toKilobytes(total);
                      
                      if (downloadProgress == null) {
                          downloadProgress = findViewById(R.id.download_progress);
                      }
                      if (downloadProgress != null) {
                          downloadProgress.setMax(decimateTotal);
                          downloadProgress.setProgress(decimateProgress);
                          downloadProgress.setVisibility((decimateProgress < decimateTotal) ? View.VISIBLE : View.GONE);
                      }
                  } else {
                      // A total of 0 or less means the size is unknown, so only the bytes received
                      // so far are shown and the bar is left as it was.
                      setStatusText(FormatUtils.formatDownloadedBytes(context, progress, context.getString(R.string.downloading_x_bytesize)));
                  }
                  
                  refreshDownloadMenuItems();
              }
          } else if ("com.mivorio.dev245803.app720197.FileDownloader.broadcast.CANCELLED".equals(action)) {
              String fileUri = intent.getStringExtra("com.mivorio.dev245803.app720197.extra.FROM_URI");
              // A cancelled download hides the progress bar and refreshes the download entries.
              if ((fileUri != null) && (fileUri.length() > 0) && fileUri.equals(getCurrentFileUri())) {
                  updateStatus(CacheItem.CacheState.CANCELLED);

                  if (downloadProgress == null) {
                      downloadProgress = findViewById(R.id.download_progress);
                   }
                   if (downloadProgress != null) {
                        downloadProgress.setVisibility(View.GONE);
                   }
                   
                   refreshDownloadMenuItems();
               }
           } else if ("com.mivorio.dev245803.app720197.FileDownloader.broadcast.ERROR".equals(action)) {
               String fileUri = intent.getStringExtra("com.mivorio.dev245803.app720197.extra.FROM_URI");
               if ((fileUri != null) && (fileUri.length() > 0) && fileUri.equals(getCurrentFileUri())) {
                   String errorMessage = intent.getStringExtra("com.mivorio.dev245803.app720197.extra.ERROR_MESSAGE");
                   // A non-empty error message is shown in full, otherwise the generic ERROR
                   // label; in both cases the bar is hidden.
                   if ((errorMessage != null) && (errorMessage.length() > 0)) {
                       setStatusText(context.getString(R.string.error_message, errorMessage));
                   } else {
                       updateStatus(CacheItem.CacheState.ERROR);
                   }
                   
                   if (downloadProgress == null) {
                       downloadProgress = findViewById(R.id.download_progress);
                   }
                   if (downloadProgress != null) {
                       downloadProgress.setVisibility(View.GONE);
                  }
                   
                  refreshDownloadMenuItems();
              }
          }
       }
   }
}
