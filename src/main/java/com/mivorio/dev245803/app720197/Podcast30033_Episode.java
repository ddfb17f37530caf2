package com.mivorio.dev245803.app720197;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.res.Resources;
import android.graphics.Color;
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

import com.mivorio.dev245803.app720197.MivorioActivity.ParentChecker;
import com.mivorio.dev245803.app720197.AudioService.PlaybackState;
import com.mivorio.dev245803.app720197.CacheItem.CacheState;

import java.util.Date;

/**
 * 
 * @description The detail view for a single Podcast Audio track.
 * 
 */
public class Podcast30033_Episode extends MivorioActivity
{
	/*--------------------------------------------------------------------------
	Constants
	--------------------------------------------------------------------------*/
	private static final String RESOURCE_PREFIX = "com.mivorio.dev245803.app720197";
	// Request a file from the given URI from the cache.
	private static final String ACTION_DOWNLOAD = RESOURCE_PREFIX + ".AudioCache.action.DOWNLOAD";
	private static final String ACTION_CACHE_START = RESOURCE_PREFIX + ".AudioCache.action.START";
	private static final String ACTION_SAVE_CACHE = RESOURCE_PREFIX + ".AudioCache.action.SAVE_CACHE";
	private static final String PARAM_FROM_URI = RESOURCE_PREFIX + ".extra.FROM_URI";
	private static final String PARAM_AUTOPLAY = RESOURCE_PREFIX + ".extra.AUTOPLAY";
	private static final String PARAM_FILENAME = RESOURCE_PREFIX + ".extra.FILENAME";
	private static final String PARAM_FILE = RESOURCE_PREFIX + ".extra.FILE";
	private static final String PARAM_STATUS = RESOURCE_PREFIX + ".extra.STATUS";
	private static final String PARAM_ERROR_MESSAGE = RESOURCE_PREFIX + ".extra.ERROR_MESSAGE";
	private static final String PARAM_PROGRESS_BYTES = RESOURCE_PREFIX + ".extra.PROGRESS_BYTES";
	private static final String PARAM_TOTAL_BYTES = RESOURCE_PREFIX + ".extra.TOTAL_BYTES";
	private static final String ACTION_PLAY = RESOURCE_PREFIX + ".audio.action.PLAY";
	private static final String ACTION_PAUSE = RESOURCE_PREFIX + ".audio.action.PAUSE";
	private static final String ACTION_STOP = RESOURCE_PREFIX + ".audio.action.STOP";
	private static final String ACTION_START = RESOURCE_PREFIX + ".audio.action.START";
	private static final String PARAM_TRACK_INDEX = RESOURCE_PREFIX + ".extra.TRACK_INDEX";
	private static final String PARAM_PLAYER_TYPE = RESOURCE_PREFIX + ".extra.PLAYER_TYPE";
	private static final String PARAM_SEEK_TO = RESOURCE_PREFIX + ".extra.SEEK_TO";
	private static final String PARAM_STATE = RESOURCE_PREFIX + ".extra.STATE";
	private static final String PARAM_CURRENT_ITEM = RESOURCE_PREFIX + ".extra.CURRENT_ITEM";
	private static final String PARAM_SEEK_POSITION = RESOURCE_PREFIX + ".extra.SEEK_POSITION";
	// Broadcasts sent by the audio service.
	private static final String STATE_CHANGED_ACTION = RESOURCE_PREFIX + ".broadcast.STATE_CHANGED";
	private static final String NOW_PLAYING_TEXT_CHANGED_ACTION = RESOURCE_PREFIX + ".broadcast.NOW_PLAYING_TEXT_CHANGED";
	private static final String POSITION_CHANGED_ACTION = RESOURCE_PREFIX + ".broadcast.POSITION_CHANGED";
	private static final String TRACK_CHANGED_ACTION = RESOURCE_PREFIX + ".broadcast.TRACK_CHANGED";
	private static final String AUDIO_ERROR_ACTION = RESOURCE_PREFIX + ".broadcast.ERROR";
	// Broadcasts sent by the file downloader.
	private static final String DOWNLOADER_DOWNLOADED_ACTION = RESOURCE_PREFIX + ".FileDownloader.broadcast.DOWNLOADED";
	private static final String DOWNLOADER_PROGRESS_ACTION = RESOURCE_PREFIX + ".FileDownloader.broadcast.PROGRESS";
	private static final String DOWNLOADER_CANCELLED_ACTION = RESOURCE_PREFIX + ".FileDownloader.broadcast.CANCELLED";
	private static final String DOWNLOADER_ERROR_ACTION = RESOURCE_PREFIX + ".FileDownloader.broadcast.ERROR";
	// Broadcasts sent by the audio cache service.
	private static final String CACHE_LOADED_ACTION = RESOURCE_PREFIX + ".AudioCache.broadcast.LOADED";
	private static final String CACHE_DOWNLOADING_ACTION = RESOURCE_PREFIX + ".AudioCache.broadcast.DOWNLOADING";
	private static final String CACHE_DOWNLOADED_ACTION = RESOURCE_PREFIX + ".AudioCache.broadcast.DOWNLOADED";
	private static final String CACHE_STATUS_CHANGE_ACTION = RESOURCE_PREFIX + ".AudioCache.broadcast.STATUS_CHANGE";
	private static final String CACHE_ALREADY_IN_CACHE_ACTION = RESOURCE_PREFIX + ".AudioCache.broadcast.ALREADY_IN_CACHE";
	private static final String CACHE_DELETED_ACTION = RESOURCE_PREFIX + ".AudioCache.broadcast.DELETED";
	private static final String CACHE_CANCELLED_ACTION = RESOURCE_PREFIX + ".AudioCache.broadcast.CANCELLED";
	private static final String CACHE_ERROR_ACTION = RESOURCE_PREFIX + ".AudioCache.broadcast.ERROR";
	// Extra key of the track index in the intent that opens this activity.
	private static final String INTENT_TRACK_INDEX = "TRACK_INDEX";
	// Player type used by this activity when talking to the audio service.
	private static final int PLAYER_TYPE_PODCAST = 2;
	// Duration to display status messages for before the last message is displayed.
	private static final long STATUS_HOLD_DURATION = 4500L;
	private static final String ACTION_DELETE = "com.mivorio.dev245803.app720197.AudioCache.action.DELETE";
	/**
	 * This cache file is loaded on bind and saved in onStop.
	 */
	private static final String CACHE_FILENAME = "Podcast30033_cache.dat";
	/**
	 * The flag is static, so its value is shared by every instance of this activity.
	 */
	private static boolean downloadAllowed = true; 
	private static ParentChecker themeChecker = new ParentChecker();
	
	/*--------------------------------------------------------------------------
	Fields
	--------------------------------------------------------------------------*/
	int activityId = -1;
	private int trackIndex = -1;
	private boolean shareEnabled = false;
	private MenuItem gotoTrackItem;
	private MenuItem downloadItem;
	private MenuItem deleteItem;
	private MenuItem cancelDownloadItem;
	private PlayClickListener playClickListener;
	private PauseClickListener pauseClickListener;
	// Set to true once the service is bound.
	private boolean audioBound;
	// Set to true once we make a bind request to the service.
	private boolean audioBindRequested;
	// Reference to the service when bound.
	private AudioService audioService;
	private boolean cacheBound;
	private boolean cacheBindRequested;
	private AudioCacheService audioCacheService;
	private Playlist playlist;
	private SeekBar seekBar;
	private int toolbarSwatchColor;
	private TextView totalTimeText;
	private TextView currentTimeText;
	private PlaybackMode playbackMode = PlaybackMode.STREAM;
	private TextView statusText;
	private ProgressBar downloadProgress;
	private ImageButton playButton;
	private View buttonsView;
	private ImageButton pauseButton;
	private AudioServiceReceiver audioServiceReceiver;
	private FileDownloaderReceiver fileDownloaderReceiver;
	private AudioCacheServiceReceiver audioCacheServiceReceiver;
	private final Handler uiHandler = new Handler();
	private boolean blinkOn;
	// The tint color to restore back to when the pause and play controls become 
	// unselected.
	private int tintColor = 0xdfffffff;
	
	/*--------------------------------------------------------------------------
	Constructors
	--------------------------------------------------------------------------*/
	public Podcast30033_Episode()
	{
		playClickListener = new PlayClickListener();
		pauseClickListener = new PauseClickListener();
	}
	
	/*--------------------------------------------------------------------------
	Based on android.app.Activity Class
	--------------------------------------------------------------------------*/
	
	/* (non-Javadoc)
	 * @see com.mivorio.dev245803.app720197.MivorioActivity#onCreate(android.os.Bundle)
	 */
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		setToolbarTitle(R.string.Podcast30033_activity_title);

		if (playButton == null)
			playButton = findViewById(R.id.play);
			
		if (playButton != null)
		{
			playButton.setOnClickListener(playClickListener);
			// Registering for context menus makes a long press on play, pause or the button area
			// open the playback menu.
			registerForContextMenu(playButton);
		}
		
		if (pauseButton == null)
			pauseButton = findViewById(R.id.pause);
		
		if (pauseButton != null)
		{
			pauseButton.setOnClickListener(pauseClickListener);
			registerForContextMenu(pauseButton);
		}

		if (buttonsView == null)
			buttonsView = findViewById(R.id.buttons);
		
		if (buttonsView != null)
			registerForContextMenu(buttonsView);
		
		if (activityId == -1)
			activityId = ActivityIds.getActivityId(this, "com.mivorio.dev245803.app720197.Podcast30033");
		
		if (savedInstanceState != null)
		{
			// Bundle.getInt returns 0, not -1, when the key is missing. The "Track" key must match
			// onSaveInstanceState.
			trackIndex = savedInstanceState.getInt("Track");
			if (playlist != null && trackIndex != -1)
				showTrack(trackIndex);
		}

		if (playlist != null && trackIndex == -1)
		{
			Intent intent = getIntent();
			if (intent != null)
			{
				int index = intent.getIntExtra(INTENT_TRACK_INDEX, -1);
				playlist = Podcast30033_PlaylistManager.getCurrentPlaylist();
				showTrack(index);
			}
		}

		LinearLayout adLayout = findViewById(R.id.contentAdLayout);
		AdLoader.loadBanner(this, adLayout);
		
		// Map hardware volume buttons to media stream.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		
		// Ensure content is properly colored (which may default if no swatch available).
		applyColors(Color.WHITE);
	}

	private SeekBar getSeekBar()
	{
		if (seekBar == null)
			seekBar = findViewById(R.id.seekbar);
		return seekBar;
	}

	/* (non-Javadoc)
	 * @see com.mivorio.dev245803.app720197.MivorioActivity#isToolbarEnabled()
	 */
	@Override
	protected boolean isToolbarEnabled()
	{
		return true;
	}

	/* (non-Javadoc)
	 * @see com.mivorio.dev245803.app720197.MivorioActivity#getHandleCustomWindowColor()
	 */
	@Override
	protected boolean getHandleCustomWindowColor()
	{
		// Disable window flags and color management.
		return false;
	}

	/* (non-Javadoc)
	 * @see com.mivorio.dev245803.app720197.MivorioActivity#getActivityTitleForAnalytics()
	 */
	@Override
	protected String getActivityTitleForAnalytics()
	{
		return getString(R.string.Podcast30033_activity_title);
	}
	
	/* (non-Javadoc)
	 * @see com.mivorio.dev245803.app720197.MivorioActivity#getActivityTypeForAnalytics()
	 */
	@Override
	protected String getActivityTypeForAnalytics()
	{
		return "Podcast Episode";
	}
	
	@Override
	public String[] getParentClassNamesArray()
	{
		Resources localResources = getResources();
		return localResources.getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isDetailActivity()
	{
		return true;
	}

	@Override
	protected boolean isParentReachable()
	{
		return themeChecker.isParentReachable(this, "material");
	}

	/* (non-Javadoc)
	 * @see com.mivorio.dev245803.app720197.MivorioActivity#setContentView()
	 */
	@Override
	protected void setContentView()
	{
		setContentView(R.layout.audio_episode_main);
	}

	/**
	 * Apply the supplied color to the playback controls and the header texts.
	 * @param headerForegroundColor  The foreground color to use, or Color.WHITE (-1) to take 
	 * the color from the toolbar_theme item in this activity's theme.
	 */
	private void applyColors(int headerForegroundColor)
	{
		// Color.WHITE (-1) acts as a sentinel, so an explicit white is never applied and the theme
		// colour is used instead. If the theme has no toolbar_theme, tintColor keeps its previous
		// value.
		if (headerForegroundColor == Color.WHITE)
		{
			// Fetch the toolbar theme reference for this theme.
			int toolbarThemeRef = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
			if (toolbarThemeRef != 0)
				tintColor = ThemeUtils.resolveColor(ThemeUtils.resolveThemeValue(this, toolbarThemeRef));
		}
		else
			tintColor = headerForegroundColor;

		ImageView playIcon = findViewById(R.id.play);
		if (playIcon != null)
			playIcon.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
		ImageView pauseIcon = findViewById(R.id.pause);
		if (pauseIcon != null)
			pauseIcon.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
		
		TextView time = findViewById(R.id.time_current);
		if (time != null)
			time.setTextColor(tintColor);
		TextView status = findViewById(R.id.status_text);
		if (status != null)
			status.setTextColor(tintColor);
		time = findViewById(R.id.time_total);
		if (time != null)
			time.setTextColor(tintColor);
		time = findViewById(R.id.track_text);
		if (time != null)
			time.setTextColor(tintColor);
		time = findViewById(R.id.date_text);
		if (time != null)
			time.setTextColor(tintColor);
	}
	
	/**
	 * Called when the toolbar swatch color is ready.
	 * @param swatchColor  The swatch color, or -1 if there is none.
	 * @param headerForegroundColor  The foreground color to use for the header.
	 */
	@Override
	protected void onToolbarSwatchReady(int swatchColor, int headerForegroundColor)
	{
		// -1 means no swatch, so the backgrounds keep their layout colours while the foreground
		// colour is still applied.
		if (swatchColor != -1)
		{
			toolbarSwatchColor = swatchColor;

			LinearLayout controls = findViewById(R.id.music_controls);
			if (controls != null)
				controls.setBackgroundColor(toolbarSwatchColor);

			controls = findViewById(R.id.episode_header);
			if (controls != null)
				controls.setBackgroundColor(toolbarSwatchColor);
		}
		
		applyColors(headerForegroundColor);
	}

	/* (non-Javadoc)
	 * @see android.app.Activity#onNewIntent(android.content.Intent)
	 */
	@Override
	protected void onNewIntent(Intent intent)
	{
		if (intent != null)
		{
			// setIntent lets onStart and later getIntent calls read the new index. An index of -1
			// keeps the current track.
			setIntent(intent);
			
			Playlist list = Podcast30033_PlaylistManager.getCurrentPlaylist();
			if (list != null)
				playlist = list;
			int index = intent.getIntExtra(INTENT_TRACK_INDEX, -1);
			if (index != -1)
				showTrack(index);
		}
	}

	/* (non-Javadoc)
	 * @see android.app.Activity#onPause()
	 */
	@Override
	protected void onPause()
	{
		super.onPause();
	}

	/* (non-Javadoc)
	 * @see android.app.Activity#onResume()
	 */
	@Override
	protected void onResume()
	{
		super.onResume();
	}

	/* (non-Javadoc)
	 * @see android.app.Activity#onDestroy()
	 */
	@Override
	protected void onDestroy()
	{
		super.onDestroy();
	}

	/* (non-Javadoc)
	 * @see android.app.Activity#onRestoreInstanceState(android.os.Bundle)
	 */
	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState)
	{
		super.onRestoreInstanceState(savedInstanceState);
	}

	/* (non-Javadoc)
	 * @see android.app.Activity#onSaveInstanceState(android.os.Bundle)
	 */
	@Override
	public void onSaveInstanceState(Bundle savedInstanceState)
	{
		super.onSaveInstanceState(savedInstanceState);
		// This key is read back in onCreate.
		savedInstanceState.putInt("Track", trackIndex);
	}

	/* (non-Javadoc)
	 * @see android.app.Activity#onCreateContextMenu(android.view.ContextMenu, android.view.View, android.view.ContextMenu.ContextMenuInfo)
	 */
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo)
	{
		super.onCreateContextMenu(menu, v, menuInfo);
		
		if (menu != null)
		{		
			menu.setHeaderTitle(R.string.audio_context_menu_title);

			// When either the cache service or the playlist is missing, the menu gets only its
			// title.
			if (audioCacheService != null && playlist != null)
			{
				AudioItem item = playlist.getItem(trackIndex);
				// Track is not in cache?  Show Download options.
				if (item != null && item.isRemote() && !audioCacheService.isDownloaded(getCurrentUri()))
				{
					// While downloadAllowed is false, neither download entry is offered.
					if (downloadAllowed && canDownload(getCurrentUri()))
					{
						addMenuItem(menu, CM_DOWNLOADANDPLAY, R.string.audio_context_menu_download_and_play);
						addMenuItem(menu, CM_DOWNLOAD, R.string.audio_context_menu_download);
					}
					
					// You can only cancel when it is already downloading.
					if (isDownloading(getCurrentUri()))
						addMenuItem(menu, CM_CANCELDOWNLOAD, R.string.audio_context_menu_cancel_download);
				
					// Offer streaming unless the track is already streaming, downloading or playing.
					String uri = getCurrentUri();
					CacheState state = audioCacheService.getType(uri);
					if (state != CacheState.STREAMING && state != CacheState.DOWNLOADING && state != CacheState.DOWNLOADED
							&& state != CacheState.PLAYING && state != CacheState.PAUSED)
						addMenuItem(menu, CM_STREAMPLAY, R.string.audio_context_menu_stream);
						
					// isPlayingCurrentTrack() implies audioService is non-null, which guards the
					// calls after it.
					if (isPlayingCurrentTrack() && audioService.isPlaying())
						addMenuItem(menu, CM_PAUSE, R.string.audio_context_menu_pause);
					
					if (isPlayingCurrentTrack() && (audioService.isPlaying() || audioService.isPaused()))
						addMenuItem(menu, CM_STOP, R.string.audio_context_menu_stop);
				}
				else
				{
					// Not a download candidate: offer the plain playback controls.
					if (audioService != null)
					{
						if (!isPlayingCurrentTrack() || !audioService.isPlaying())
							addMenuItem(menu, CM_PLAY, R.string.audio_context_menu_play);
						
						if (isPlayingCurrentTrack() && audioService.isPlaying())
							addMenuItem(menu, CM_PAUSE, R.string.audio_context_menu_pause);
						
						if (isPlayingCurrentTrack() && (audioService.isPlaying() || audioService.isPaused()))
							addMenuItem(menu, CM_STOP, R.string.audio_context_menu_stop);
					}
					else if (!isPlayingCurrentTrack() || !audioService.isPlaying())
					{
						addMenuItem(menu, CM_PLAY, R.string.audio_context_menu_play);
					}
				}	
	
				// Rewind is offered only once the bar has moved past zero.
				if (seekBar != null && seekBar.getProgress() > 0)
					addMenuItem(menu, CM_REWIND, R.string.audio_context_menu_rewind);
	
				if (audioCacheService.isDownloaded(getCurrentUri()))
					addMenuItem(menu, CM_DELETE, R.string.audio_context_menu_delete);
			}	
		}
	}
	
	private static void addMenuItem(ContextMenu menu, int id, int stringId)
	{
		// An id already in the menu is skipped, so each action is listed at most once.
		if (menu.findItem(id) == null)
			menu.add(Menu.NONE, id, 0, stringId);
	}
	
	/**
	 * Ids 11 to 19 are dispatched in onContextItemSelected, and any other id goes to the
	 * superclass. These ids must stay distinct from those the superclass handles.
	 */
	static final int CM_DOWNLOADANDPLAY = 11;
	static final int CM_DOWNLOAD = 12;
	static final int CM_CANCELDOWNLOAD = 13;
	static final int CM_STREAMPLAY = 14;
	static final int CM_PLAY = 15;
	static final int CM_PAUSE = 16;
	static final int CM_STOP = 17;
	static final int CM_REWIND = 18;
	static final int CM_DELETE = 19;
	
	/* (non-Javadoc)
	 * @see android.app.Activity#onContextItemSelected(android.view.MenuItem)
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		switch (item.getItemId())
		{
			case CM_PLAY:
				playTrack(playbackMode);
				getActivityTitleForAnalytics();
				return true;

			case CM_STREAMPLAY:
				playTrack(PlaybackMode.STREAM);
				getActivityTitleForAnalytics();
				return true;

			case CM_STOP:
				// Stop and rewind require only that the service is playing this playlist, not this
				// particular track.
				if (isPlaylistPlaying())
				{
					Intent i = new Intent(ACTION_STOP, null, getApplicationContext(), AudioService.class);
					startService(i);
				}
				return true;
				
			case CM_PAUSE:
				if (isPlayingCurrentTrack())
					pausePlayback();
				return true;
				
			case CM_REWIND:
				if (isPlaylistPlaying())
				{
					// This rewinds the service's current track, which may differ from the track
					// shown.
					audioService.seekTo(0);
					// Update the cache to indicate that this current track has no offset.
					if (audioCacheService != null && playlist != null)
					{
						AudioItem i = playlist.getCurrentItem();
						if (i != null)
							audioCacheService.putInt(i.uri, 0);
					}

					if (getSeekBar() != null)
					{
						// Only alter the progress bar if this track is currently playing.
						if (isPlayingCurrentTrack())
						{
							seekBar.setProgress(0);
							setCurrentTime("0:00");
						}
					}
				}
				return true;
	
			case CM_DOWNLOADANDPLAY:
				// With no bound cache service, the request goes by intent. Its PARAM_AUTOPLAY
				// mirrors the third download argument.
				if (audioCacheService != null)
					audioCacheService.download(getCurrentUri(), false, true);
				else
				{
					// Start the service and wait for it to indicate it has loaded.
					Intent i = new Intent(Podcast30033_Episode.ACTION_DOWNLOAD, null, getApplicationContext(), AudioCacheService.class);
					i.putExtra(Podcast30033_Episode.PARAM_FROM_URI, getCurrentUri());
					i.putExtra(Podcast30033_Episode.PARAM_AUTOPLAY, true);
					startService(i);
				}
				getActivityTitleForAnalytics();
				return true;
	
				
			case CM_DOWNLOAD:
				if (audioCacheService != null)
					audioCacheService.download(getCurrentUri(), false, false);
				else
				{
					// Start the service and wait for it to indicate it has loaded.
					Intent i = new Intent(Podcast30033_Episode.ACTION_DOWNLOAD, null, getApplicationContext(), AudioCacheService.class);
					i.putExtra(Podcast30033_Episode.PARAM_FROM_URI, getCurrentUri());
					i.putExtra(Podcast30033_Episode.PARAM_AUTOPLAY, false);
					startService(i);
				}
				return true;
	
			case CM_CANCELDOWNLOAD:
				if (audioCacheService != null)
					audioCacheService.cancelDownload(getCurrentUri());
				return true;
	
			case CM_DELETE:
				if (audioCacheService != null)
					audioCacheService.deleteItem(getCurrentUri());
				else
				{
					// Start the service and wait for it to indicate it has loaded.
					Intent i = new Intent(Podcast30033_Episode.ACTION_DELETE, null, getApplicationContext(), AudioCacheService.class);
					i.putExtra(Podcast30033_Episode.PARAM_FROM_URI, getCurrentUri());
					startService(i);
				}
				return true;
		}
		
		return super.onContextItemSelected(item);
	}

	/* (non-Javadoc)
	 * @see android.app.Activity#onCreateOptionsMenu(android.view.Menu)
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.podcast_episode_options_menu, menu);

		// These references let updateMenuItems and onPrepareOptionsMenu toggle visibility outside
		// menu creation.
		gotoTrackItem = menu.findItem(R.id.goto_current_track);
		downloadItem = menu.findItem(R.id.download);
		cancelDownloadItem = menu.findItem(R.id.cancel_download);
		deleteItem = menu.findItem(R.id.delete);

		if (shareEnabled)
		{
			MenuItem item = menu.findItem(R.id.share);
			if (item != null)
			{
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (item != null)
				{
					item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					item.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}
		else
			menu.removeItem(R.id.share);	
		
		return super.onCreateOptionsMenu(inflater, menu, true);
	}

	/* (non-Javadoc)
	 * @see android.app.Activity#onOptionsItemSelected(android.view.MenuItem)
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		switch (item.getItemId())
		{
			case R.id.preferences:
				Intent preferencesIntent = new Intent(this, PodcastPreferences.class);
				startActivity(preferencesIntent);
				return true;
				
			case R.id.share:
				{
					// The text is the title, then artist, album and short date in parentheses
					// where present, then the uri, all wrapped in listening_to. For example, title
					// T with only artist A gives "T (A) uri". With a playlist but no item at
					// trackIndex the text stays empty; with no playlist the window title is used.
					String shareText = "";
					String default_msg = getTitle().toString();
					
					if (playlist != null)
					{
						AudioItem item2 = playlist.getItem(trackIndex);
						if (item2 != null)
						{
							shareText = item2.title;
							String artist = item2.artist;
							String album = item2.album;
							String date = item2.pubDate;
							boolean haveArtist = artist != null && artist.length() > 0;
							boolean haveAlbum = album != null && album.length() > 0;
							boolean haveDate = date != null && date.length() > 0;
							if (haveArtist || haveAlbum || haveDate)
							{
								shareText += " (";
								if (haveArtist)
								{
									shareText += artist;
									if (haveAlbum)
										shareText += ", " + album;
									if (haveDate)
									{
										Date d = DateParser.parse(date);
										if (d != null)
											shareText += ", " + DateUtils.formatDateTime(this, d.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
									}
								}
								else if (haveAlbum)
								{
									shareText += album;
									if (haveDate)
									{
										Date d = DateParser.parse(date);
										if (d != null)
											shareText += ", " + DateUtils.formatDateTime(this, d.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
									}
								}
								else if (haveDate)
								{
									Date d = DateParser.parse(date);
									if (d != null)
										shareText += DateUtils.formatDateTime(this, d.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
								}
								shareText += ")";
							}
							shareText += " ";
							shareText += item2.uri;
						}
					}
					else
						shareText = default_msg;
					Intent sendIntent = new Intent();
					sendIntent.setAction(Intent.ACTION_SEND);
					sendIntent.setType("text/plain");
					shareText = getString(R.string.listening_to, shareText);
					sendIntent.putExtra(Intent.EXTRA_TEXT, shareText);
					startActivity(sendIntent);
					return true;
				}

			case R.id.stop:
				if (isPlaylistPlaying())
				{
					Intent i = new Intent(ACTION_STOP, null, getApplicationContext(), AudioService.class);
					startService(i);
				}
				return true;

			case R.id.download:
				{
					if (audioCacheService != null)
						audioCacheService.download(getCurrentUri(), false, false);
					else
					{
						// Start the service and wait for it to indicate it has loaded.
						Intent i = new Intent(ACTION_DOWNLOAD, null, getApplicationContext(), AudioCacheService.class);
						i.putExtra(PARAM_FROM_URI, getCurrentUri());
						i.putExtra(PARAM_AUTOPLAY, false);
						startService(i);
					}
					return true;
				}
				
			case R.id.cancel_download:
				{
					if (audioCacheService != null)
						audioCacheService.cancelDownload(getCurrentUri());
					return true;
				}

			case R.id.goto_current_track:
				{
					if (playlist != null)
					{
						int index = playlist.getCurrentIndex();
						if (index != -1)
							showTrack(index);
						else
							Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
					}
					else
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					return true;
				}
				
			case R.id.rewind:

				if (isPlaylistPlaying())
				{
					audioService.seekTo(0);
					// Update the cache to indicate that this current track has no offset.
					if (audioCacheService != null && playlist != null)
					{
						AudioItem i = playlist.getCurrentItem();
						if (i != null)
							audioCacheService.putInt(i.uri, 0);
					}

					if (getSeekBar() != null)
					{
						// Only alter the progress bar if this track is currently playing.
						if (isPlayingCurrentTrack())
						{
							seekBar.setProgress(0);
							setCurrentTime("0:00");
						}
					}
				}
				return true;
	
			case R.id.delete:
				{
					if (audioCacheService != null)
						audioCacheService.deleteItem(getCurrentUri());
					else
					{
						// Start the service and wait for it to indicate it has loaded.
						Intent i = new Intent(Podcast30033_Episode.ACTION_DELETE, null, getApplicationContext(), AudioCacheService.class);
						i.putExtra(Podcast30033_Episode.PARAM_FROM_URI, getCurrentUri());
						startService(i);
					}
					return true;
				}
		}

		return super.onOptionsItemSelected(item);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		if (gotoTrackItem != null)
		{
			if (playlist != null && audioService != null)
			{
				boolean isCorrectPlaylist = playlist.isSameAs(audioService.getPlaylist());
				int index = playlist.getCurrentIndex();
				// The goto item shows only when the service plays this playlist, has a current
				// track, and that track is not the one shown.
				gotoTrackItem.setVisible(isCorrectPlaylist && index != -1 && index != trackIndex);
			}
			else
				gotoTrackItem.setVisible(false);
		}
		
		// While downloadAllowed is false, all three download items stay hidden.
		if (downloadAllowed && audioCacheService != null && playlist != null)
		{
			String uri = getCurrentUri();
			boolean downloadable = false;
			AudioItem item = playlist.getItem(trackIndex);
			// Track is not in cache?  Show Download option.
			if (item != null && item.isRemote() && !audioCacheService.isDownloaded(uri))
			{
				downloadable = true;
			}
			
			if (downloadItem != null)
				downloadItem.setVisible(downloadable && canDownload(uri));
			if (cancelDownloadItem != null)
				cancelDownloadItem.setVisible(downloadable && isDownloading(uri));
			if (deleteItem != null)
				deleteItem.setVisible(item != null && item.isRemote() && audioCacheService.isDownloaded(uri));
		}
		else
		{
			if (downloadItem != null)
				downloadItem.setVisible(false);
			if (cancelDownloadItem != null)
				cancelDownloadItem.setVisible(false);
			if (deleteItem != null)
				deleteItem.setVisible(false);
		}
		
		return super.onPrepareOptionsMenu(menu);
	}
	
	private boolean canDownload(String uri)
	{
		// Without the cache service this is always false. It is also false while the track is
		// queued, downloading, downloaded or playing.
		if (audioCacheService != null)
		{
			CacheState state = audioCacheService.getType(uri);
			return state != CacheState.QUEUED && state != CacheState.DOWNLOADING && state != CacheState.DOWNLOADED
					&& state != CacheState.PLAYING;
		}
		
		return false;
	}

	private boolean isDownloading(String uri)
	{
		if (audioCacheService != null)
		{
			CacheState state = audioCacheService.getType(uri);
			// QUEUED counts as downloading, so cancel is offered before the transfer itself
			// starts.
			return state == CacheState.QUEUED || state == CacheState.DOWNLOADING;
		}
		
		return false;
	}

	private String getCurrentUri()
	{
		// Without a playlist this returns the empty string, which every uri comparison here
		// rejects through its length check.
		AudioItem item = playlist != null ? playlist.getItem(trackIndex) : null;
		return item != null ? item.uri : "";
	}
	
	/* (non-Javadoc)
	 * @see android.app.Activity#onStart()
	 */
	@Override
	protected void onStart()
	{
		super.onStart();

		if (playlist == null)
		{
			playlist = Podcast30033_PlaylistManager.getCurrentPlaylist();
			playlist = Podcast30033_PlaylistManager.getCurrentPlaylist();
		}

		if (playlist != null)
		{
			if (trackIndex != -1)
				showTrack(trackIndex);
			else
			{
				Intent intent = getIntent();
				if (intent != null)
				{
					int index = intent.getIntExtra(INTENT_TRACK_INDEX, -1);
					if (index != -1)
						showTrack(index);
				}
			}
		}

		// This is re-read on every start so a change made in PodcastPreferences applies on return.
		playbackMode = PodcastPreferences.getDefaultPlayMode(this);

		// The requested flag stops a second bind while the first is still pending. Both flags are
		// cleared only in onStop, and only after a bind completed.
		if (!audioBound && !audioBindRequested)
		{
			audioBindRequested = true;
			Intent intent = new Intent(ACTION_START, null, getApplicationContext(), AudioService.class);
			intent.putExtra(PARAM_PLAYER_TYPE, PLAYER_TYPE_PODCAST);
			bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
		}
		
		if (!cacheBound && !cacheBindRequested)
		{	
			cacheBindRequested = true;
			Intent intent = new Intent(ACTION_CACHE_START, null, getApplicationContext(), AudioCacheService.class);
			bindService(intent, cacheConnection, Context.BIND_AUTO_CREATE);
		}
		
		// Each receiver is created once per start and nulled in onStop, so every start registers
		// exactly one of each.
		if (audioServiceReceiver == null)
		{ 
			IntentFilter filter = new IntentFilter(STATE_CHANGED_ACTION);
			filter.addAction(NOW_PLAYING_TEXT_CHANGED_ACTION);
			filter.addAction(POSITION_CHANGED_ACTION);
			filter.addAction(TRACK_CHANGED_ACTION);
			filter.addAction(AUDIO_ERROR_ACTION);
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			// Create and register the broadcast receiver.
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null)
				registerReceiver(audioServiceReceiver, filter);
		}
		
		if (fileDownloaderReceiver == null)
		{
			IntentFilter filter = new IntentFilter(DOWNLOADER_DOWNLOADED_ACTION);
			filter.addAction(DOWNLOADER_PROGRESS_ACTION);
			filter.addAction(DOWNLOADER_CANCELLED_ACTION);
			filter.addAction(DOWNLOADER_ERROR_ACTION);
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			// Create and register the broadcast receiver.
			fileDownloaderReceiver = new FileDownloaderReceiver();
			if (fileDownloaderReceiver != null)
				registerReceiver(fileDownloaderReceiver, filter);
		}
		
		if (audioCacheServiceReceiver == null)
		{
			IntentFilter filter = new IntentFilter(CACHE_DOWNLOADED_ACTION);
			filter.addAction(CACHE_LOADED_ACTION);
			filter.addAction(CACHE_DOWNLOADING_ACTION);
			filter.addAction(CACHE_STATUS_CHANGE_ACTION);
			filter.addAction(CACHE_ALREADY_IN_CACHE_ACTION);
			filter.addAction(CACHE_DELETED_ACTION);
			filter.addAction(CACHE_CANCELLED_ACTION);
			filter.addAction(CACHE_ERROR_ACTION);
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			// Create and register the broadcast receiver.
			audioCacheServiceReceiver = new AudioCacheServiceReceiver();
			if (audioCacheServiceReceiver != null)
				registerReceiver(audioCacheServiceReceiver, filter);
		}
		
		syncPlaybackUi();
	}

	/* (non-Javadoc)
	 * @see android.app.Activity#onStop()
	 */
	@Override
	protected void onStop()
	{
		super.onStop();

		// Persist the cache, through the service if it is bound.
		if (audioCacheService != null)
			audioCacheService.saveCache(CACHE_FILENAME);
		else
		{
			// Without a bound cache service, the save is requested by intent instead.
			Intent intent = new Intent(ACTION_SAVE_CACHE, null, getApplicationContext(), AudioCacheService.class);
			intent.putExtra(PARAM_FILENAME, CACHE_FILENAME);
			startService(intent);
		}

		// Unbinding comes after the save because the save needs audioCacheService before it is
		// cleared. Resetting the requested flag lets the next onStart bind again.
		if (audioBound)
		{
			unbindService(audioConnection);
			audioBound = false;
			audioBindRequested = false;
			audioService = null;
		}

		if (cacheBound)
		{
			unbindService(cacheConnection);
			cacheBound = false;
			cacheBindRequested = false;
			audioCacheService = null;
		}

		if (audioServiceReceiver != null)
		{
			unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}

		if (fileDownloaderReceiver != null)
		{
			unregisterReceiver(fileDownloaderReceiver);
			fileDownloaderReceiver = null;
		}

		if (audioCacheServiceReceiver != null)
		{
			unregisterReceiver(audioCacheServiceReceiver);
			audioCacheServiceReceiver = null;
		}

		// Clearing seekBar also makes a pending progressUpdater return without rescheduling. Both
		// views are looked up again on the next start.
		statusText = null;
		seekBar = null;
	}
	
	private void syncPlaybackUi()
	{
		seekBar = findViewById(R.id.seekbar);
		if (seekBar == null)
			return;
		
		// Nothing is synchronised until the audio service is bound. For the service's prepared
		// current track the bar follows the service; any other track shows its cached position, or
		// 0:00.
		if (audioService != null)
		{
			// Is this the track that's currently playing?
			boolean isCurrentTrack = playlist != null && playlist.isSameAs(audioService.getPlaylist()) &&
				audioService.currentTrackIndex == trackIndex;

			// Synchronize the current playback state with this track.
			if (audioService.isPrepared() && isCurrentTrack)
			{
				seekBar.setMax(audioService.getDuration());
				int pos = audioService.getPosition();
				if (pos > 0)
				{
					seekBar.setProgress(pos);
					setCurrentTime(FormatUtils.formatMillis(pos));
				}
				else
				{
					seekBar.setProgress(0);
					setCurrentTime("0:00");
				}
				int duration = audioService.getDuration();
				if (duration > 0)
					setTotalTime(FormatUtils.formatMillis(duration));
				else
					setTotalTime("0:00");
				// This starts the one-second progressUpdater loop, which reschedules itself while
				// playback continues.
				if (audioService.isPlaying())
					seekBar.postDelayed(progressUpdater, 1000);
			}
			else
			{
				// Get the local copy of the track index.
				AudioItem newItem;
				if (playlist != null)
					newItem = playlist.getItem(trackIndex);
				else
					newItem = null;
				
				if (audioCacheService != null && newItem != null)
				{
					int pos = audioCacheService.getInt(newItem.uri);
					if (pos > 0)
					{
						seekBar.setProgress(pos);
						setCurrentTime(FormatUtils.formatMillis(pos));
					}
					else
					{
						seekBar.setProgress(0);
						setCurrentTime("0:00");
					}
				}
				else
					seekBar.setProgress(0);
			}
			
			// The listener is replaced on every sync. Only user drags act on it, so setProgress
			// calls from code never seek.
			seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
			{
				@Override
				public void onStopTrackingTouch(SeekBar seekBar)
				{
				}
				
				@Override
				public void onStartTrackingTouch(SeekBar seekBar)
				{
				}
				
				@Override
				public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
				{
					// Dragging on a track that is not the service's current one does not seek. The
					// position is only shown and cached, and playTrack later passes the seek bar
					// position as the start point.
					if (fromUser && audioService != null)
					{
						// Only seek when this track is being modified.
						boolean isCurrentTrack = playlist != null && playlist.isSameAs(audioService.getPlaylist()) &&
							audioService.currentTrackIndex == trackIndex;
						if (isCurrentTrack)
							audioService.seekTo(progress);
						// Update the UI. 
						setCurrentTime(FormatUtils.formatMillis(progress));
						// Update the cache with the last seek position for this track (which might not be playing).
						if (audioCacheService != null)
							audioCacheService.putInt(getCurrentUri(), progress);
					}
				}
			});
			// Show the pause button while this track is playing, else the play button.
			updatePlayButtons(audioService.isPlaying() && isCurrentTrack);
		}
	}
	
	private void resetProgress()
	{
		if (seekBar == null)
			seekBar = findViewById(R.id.seekbar); 
		if (seekBar != null)
			seekBar.setProgress(0);
		// Progress is reset even when no seek bar can be found, so the time text always returns to
		// 0:00.
		setCurrentTime("0:00");
	}
	
	private final class PlayClickListener implements View.OnClickListener
	{
		@Override
		public void onClick(View v)
		{
			playTrack(playbackMode);
			getActivityTitleForAnalytics();
		}
	}

	private final class PauseClickListener implements View.OnClickListener
	{
		@Override
		public void onClick(View v)
		{
			pausePlayback();
		}
	}

	private Runnable progressUpdater = new Runnable()
	{
		@Override
		public void run()
		{
			// The loop ends once onStop clears the seek bar, the service is gone, or the service
			// is neither playing nor paused.
			if (seekBar == null || audioService == null || (!audioService.isPlaying() && !audioService.isPaused()))
				return;

			boolean isCorrectPlaylist = playlist != null && playlist.isSameAs(audioService.getPlaylist());
			boolean isCurrentTrack = isCorrectPlaylist && audioService.currentTrackIndex == trackIndex;
			if (isCurrentTrack)
			{
				int pos = audioService.getPosition();
				if (pos > 0)
				{
					seekBar.setProgress(pos);
					setCurrentTime(FormatUtils.formatMillis(pos));
				}
				else
				{
					seekBar.setProgress(0);
					setCurrentTime("0:00");
				}
			}
			// This reposts every 1000 ms only while playing. A paused service gets one last
			// refresh, and the loop stays stopped until syncPlaybackUi restarts it.
			if (audioService.isPlaying())
				seekBar.postDelayed(progressUpdater, 1000);
		}
	};

	private boolean isPlaylistPlaying()
	{
		return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
	}
	
	private boolean isPlayingCurrentTrack()
	{
		return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()) &&
			audioService.currentTrackIndex == trackIndex;
	}
	
	private boolean isCurrentFile(String file)
	{
		return file != null && file.length() > 0 && file.equals(getCurrentUri());
	}

	private void pausePlayback()
	{
		if (audioService != null)
		{
			boolean isCorrectPlaylist = playlist != null && playlist.isSameAs(audioService.getPlaylist());
			boolean isCurrentTrack = isCorrectPlaylist && audioService.currentTrackIndex == trackIndex;
			// Only the shown track is paused. The PAUSED state is stored in the cache before the
			// pause intent goes out.
			if (isCurrentTrack)
			{
				// Persist that we paused this track so that we're correctly initialized on a later restart.
				if (audioCacheService != null)
					audioCacheService.putItem(getCurrentUri(), CacheState.PAUSED);

				Intent i = new Intent(ACTION_PAUSE, null, getApplicationContext(), AudioService.class);
				startService(i);
			}
		}
	}

	/**
	 * This receiver is registered in onStart and unregistered in onStop, so service broadcasts are
	 * missed while the activity is stopped.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			
			if (STATE_CHANGED_ACTION.equals(action))
			{
				String state = intent.getStringExtra(PARAM_STATE);
				int type = intent.getIntExtra(PARAM_PLAYER_TYPE, 0);
				AudioItem item = intent.getParcelableExtra(PARAM_CURRENT_ITEM);

				// Only follow the state of this player type when it concerns the track shown here.
				if (type == PLAYER_TYPE_PODCAST && playlist != null && item != null && playlist.getCurrentIndex() == trackIndex && item.isSameAs(playlist.getCurrentItem()))
				{
					// Only podcast-player changes for the track shown here update the controls.
					// Any other change falls to the else branch, which resets progress and shows
					// the play button.
					updatePlayButtons(AudioService.PlaybackState.valueOf(state) == AudioService.PlaybackState.Playing);

					if (AudioService.PlaybackState.valueOf(state) == AudioService.PlaybackState.Playing)
					{
						syncPlaybackUi();
						startBlinking();
						showCacheStatus(resolveCacheState(getCurrentUri(), CacheState.PLAYING));
					}
					else if (AudioService.PlaybackState.valueOf(state) == AudioService.PlaybackState.Paused)
					{
						// Paused is the only state that stops the blinker; playing, stopped and
						// preparing all start it.
						stopBlinking();
						showCacheStatus(CacheState.PAUSED);
					}
					else if (AudioService.PlaybackState.valueOf(state) == AudioService.PlaybackState.Stopped)
					{
						resetProgress();
						startBlinking();
						showCacheStatus(resolveCacheState(getCurrentUri(), CacheState.STOPPED));
					}
					else if (AudioService.PlaybackState.valueOf(state) == AudioService.PlaybackState.Preparing)
					{
						startBlinking();
						if (playlist != null)
						{
							AudioItem currentItem = playlist.getItem(trackIndex);
							if (currentItem != null)
							{
								// Show buffering while a track that is not cached is being prepared.
								if (currentItem.isRemote())
								{
									boolean isCached = audioCacheService != null && audioCacheService.isDownloaded(currentItem.uri);
									if (!isCached)
										setStatusMessage(getString(R.string.buffering));
								}
							}
						}
					}
					
					if (AudioService.PlaybackState.valueOf(state) == AudioService.PlaybackState.Playing)
						updateGotoMenuItem();
				}
				else
				{
					resetProgress();
					updatePlayButtons(false);
					startBlinking();
				}
			}
			else if (POSITION_CHANGED_ACTION.equals(action))
			{
				String uri = intent.getStringExtra(PARAM_FILE);
				// Position updates for other files are ignored. A missing or empty file extra
				// never matches, because isCurrentFile rejects it.
				if (isCurrentFile(uri))
				{
					int seekTo = intent.getIntExtra(PARAM_SEEK_POSITION, 0);
					if (getSeekBar() != null)
					{
						seekBar.setProgress(seekTo);
						setCurrentTime(FormatUtils.formatMillis(seekTo));
					}
					// Update the cache with the last seek position.
					if (audioCacheService != null)
						audioCacheService.putInt(uri, seekTo);
				}
			}
			else if (NOW_PLAYING_TEXT_CHANGED_ACTION.equals(action))
			{
				// The now playing text is not shown here.
			}
			else if (TRACK_CHANGED_ACTION.equals(action))
			{
				int newTrackIndex = intent.getIntExtra(PARAM_TRACK_INDEX, -1);
				// Following the index keeps this page on the track the service moved to.
				if (newTrackIndex != trackIndex)
				{
					// Cause the view to load the new item.
					showTrack(newTrackIndex);
				}
			}
			else if (AUDIO_ERROR_ACTION.equals(action))
			{
				// Show error status if the service is still bound.
				if (audioService != null)
					showCacheStatus(CacheState.ERROR);
			}
		}
	}
	
	private void stopBlinking()
	{
		if (blinker != null)
			blinker.stop();
	}

	private void startBlinking()
	{
		// Blinking starts only once setCurrentTime has looked up currentTimeText. The time is
		// forced visible so a blink cycle never starts hidden.
		if (blinker != null && currentTimeText != null)
		{
			blinker.start();
			currentTimeText.setVisibility(View.VISIBLE);
		}
	}
	
	private Blinker blinker = new Blinker(new Runnable()
	{
		@Override
		public void run()
		{
			// Make the current time visible or invisible, depending on blinkOn.
			if (currentTimeText != null)
			{
				if (blinkOn)
					currentTimeText.setVisibility(View.VISIBLE);
				else
					currentTimeText.setVisibility(View.INVISIBLE);
				// Each run flips the current time between visible and invisible.
				blinkOn = !blinkOn;
			}
		}
	});
	
	public class AudioCacheServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if (CACHE_LOADED_ACTION.equals(action))
			{
				// For the main application, update only downloadable file state.
				String filename = intent.getStringExtra(PARAM_FILENAME);
				if (filename != null && filename.equals(CACHE_FILENAME))
				{
					updateMenuItems();
				}
			}
			else if (CACHE_DOWNLOADING_ACTION.equals(action))
			{
				String uri = intent.getStringExtra(PARAM_FROM_URI);
				if (uri != null && uri.length() > 0 && uri.equals(getCurrentUri()))
				{
					updateMenuItems();
				}
			}
			else if (CACHE_DOWNLOADED_ACTION.equals(action) ||
					CACHE_ALREADY_IN_CACHE_ACTION.equals(action))
			{
				String uri = intent.getStringExtra(PARAM_FROM_URI);
				if (uri != null && uri.length() > 0 && uri.equals(getCurrentUri()))
				{
					if (downloadProgress == null)
						downloadProgress = findViewById(R.id.download_progress);
	
					if (downloadProgress != null)
						downloadProgress.setVisibility(View.GONE);
					updateMenuItems();
	
					// With autoplay, the track is recorded as PLAYING and played at trackIndex;
					// otherwise it is recorded as DOWNLOADED.
					boolean shouldPlay = intent.getBooleanExtra(PARAM_AUTOPLAY, false);
					if (shouldPlay)
					{
						Intent i = new Intent(ACTION_PLAY, null, getApplicationContext(), AudioService.class);
						
						showCacheStatus(CacheState.PLAYING);
						// Persist that we just played this track.
						if (audioCacheService != null && playlist != null)
						{
							// -1 means the audio service is not on this track, in which case the
							// state is stored without a position.
							int pos = isPlayingCurrentTrack() ? audioService.getPosition() : -1;
							if (pos != -1)
								audioCacheService.putTyped(uri, pos, CacheState.PLAYING);
							else
								audioCacheService.putItem(uri, CacheState.PLAYING);
						}
						i.putExtra(Podcast30033_Episode.PARAM_TRACK_INDEX, trackIndex);
						i.putExtra(Podcast30033_Episode.PARAM_PLAYER_TYPE, PLAYER_TYPE_PODCAST);
						startAudioService(i);
					}
					else
					{
						showCacheStatus(CacheState.DOWNLOADED);
						// Persist that this track is now downloaded.
						if (audioCacheService != null && playlist != null)
						{
							int pos = isPlayingCurrentTrack() ? audioService.getPosition() : -1;
							if (pos != -1)
								audioCacheService.putTyped(uri, pos, CacheState.DOWNLOADED);
							else
								audioCacheService.putItem(uri, CacheState.DOWNLOADED);
						}
					}
				}
			}
			else if (CACHE_DELETED_ACTION.equals(action))
			{
				String uri = intent.getStringExtra(PARAM_FROM_URI);
				if (uri != null && uri.length() > 0 && uri.equals(getCurrentUri()))
				{
					// The deleted message stays for STATUS_HOLD_DURATION (4500 ms). After that the
					// label reverts to playing, paused or the track's cache state.
					setStatusMessage(context.getString(R.string.status_deleted));
					if (uiHandler != null)
					{
						uiHandler.postDelayed(new Runnable()
						{
							@Override
							public void run()
							{
								// Display current file cache state in the label.
								if (audioService != null)
								{
									if (audioService.isPlaying())
										showCacheStatus(CacheState.PLAYING);
									else if (audioService.isPaused())
										showCacheStatus(CacheState.PAUSED);
									else if (audioCacheService != null)
										showCacheStatus(audioCacheService.getType(getCurrentUri()));
								}
								else if (audioCacheService != null)
									showCacheStatus(audioCacheService.getType(getCurrentUri()));
								updateMenuItems();
							}
						}, STATUS_HOLD_DURATION);
					}
					Toast.makeText(Podcast30033_Episode.this, context.getString(R.string.downloaded_file_deleted), Toast.LENGTH_LONG).show();
				}
			}
			else if (CACHE_CANCELLED_ACTION.equals(action))
			{
				String uri = intent.getStringExtra(PARAM_FROM_URI);
				// Only display the message if this is the current track.
				if (uri != null && uri.length() > 0 && uri.equals(getCurrentUri()))
				{
					showCacheStatus(CacheState.CANCELLED);
					updateMenuItems();
				}
			}
			else if (CACHE_ERROR_ACTION.equals(action))
			{
				String uri = intent.getStringExtra(PARAM_FROM_URI);
				// Only display the message if this is the current track.
				if (uri != null && uri.length() > 0 && uri.equals(getCurrentUri()))
				{
					String status = intent.getStringExtra(PARAM_ERROR_MESSAGE);
					if (status != null && status.length() > 0)
						setStatusMessage(context.getString(R.string.error_message, status));
					else
						showCacheStatus(CacheState.ERROR);
					updateMenuItems();
				}
			}
			else if (CACHE_STATUS_CHANGE_ACTION.equals(action))
			{
				String file = intent.getStringExtra(PARAM_FILE);
				// Only display the message if this is the current track.
				if (file != null && file.length() > 0 && file.equals(getCurrentUri()))
				{
					String status = intent.getStringExtra(PARAM_STATUS);
					if (status != null)
					{
						// The status extra must be the exact name of a CacheState constant, since
						// valueOf parses it.
						CacheState value = CacheState.valueOf(status);
						showCacheStatus(value);
						updateMenuItems();
					}
				}
			}
		}
	}
	
	private void setStatusMessage(String message)
	{
		if (statusText == null)
			statusText = findViewById(R.id.status_text);
		if (statusText != null)
			statusText.setText(message);
	}
	
	private CacheState resolveCacheState(String uri, CacheState fallback)
	{
		// When the cache service is missing or reports NONE, the caller's fallback state is shown.
		CacheState v = audioCacheService != null ? audioCacheService.getType(uri) : CacheState.NONE;
		if (v == CacheState.NONE)
			v = fallback;
		return v;
	}

	private void showCacheStatus(CacheState status)
	{
		if (statusText == null)
			statusText = findViewById(R.id.status_text);
		if (statusText != null)
		{
			// STOPPED and READY clear the label rather than showing a state name.
			if (status == CacheState.STOPPED || status == CacheState.READY)
				statusText.setText("");
			else
				statusText.setText(status.getLabel(this));
		}
	}
	
	/**
	 * Every branch acts only on broadcasts for the shown track's uri.
	 */
	public class FileDownloaderReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if (DOWNLOADER_PROGRESS_ACTION.equals(action))
			{
				String uri = intent.getStringExtra(PARAM_FROM_URI);
				// Only display the message if this is the current track.
				if (uri != null && uri.length() > 0 && uri.equals(getCurrentUri()))
				{
					// A total of 0 or less means the size is unknown. Only the byte count is
					// shown, and the progress bar is left as it was.
					long value = intent.getLongExtra(PARAM_PROGRESS_BYTES, 0);
					long total = intent.getLongExtra(PARAM_TOTAL_BYTES, 0);
					if (total > 0)
					{
						setStatusMessage(FormatUtils.formatDownloadProgress(context, value, total, context.getString(R.string.downloading_x_of_y_bytesize)));
						
						// Byte counts are converted to kilobytes because ProgressBar takes int
						// values; counts above Integer.MAX_VALUE (about 2 GB) would not fit.
						int progress = FormatUtils.toKilobytes(value);
						int max = FormatUtils.toKilobytes(total);
						
						if (downloadProgress == null)
							downloadProgress = findViewById(R.id.download_progress);
						if (downloadProgress != null)
						{
							// The max is set before the progress so the new progress is not
							// clamped to an older, smaller max.
							downloadProgress.setMax(max);
							downloadProgress.setProgress(progress);
							// Hide the download progress if progress is now at the end.
							downloadProgress.setVisibility(progress < max ? View.VISIBLE : View.GONE);
						}
					}
					else
						setStatusMessage(FormatUtils.formatDownloadedBytes(context, value, context.getString(R.string.downloading_x_bytesize)));
					updateMenuItems();
				}
			}
			else if (DOWNLOADER_CANCELLED_ACTION.equals(action))
			{
				String uri = intent.getStringExtra(PARAM_FROM_URI);
				// Only display the message if this is the current track.
				if (uri != null && uri.length() > 0 && uri.equals(getCurrentUri()))
				{
					showCacheStatus(CacheState.CANCELLED);
					
					if (downloadProgress == null)
						downloadProgress = findViewById(R.id.download_progress);
					// Hide download progress on cancel.
					if (downloadProgress != null)
						downloadProgress.setVisibility(View.GONE);
					updateMenuItems();
				}
			}
			else if (DOWNLOADER_ERROR_ACTION.equals(action))
			{
				String uri = intent.getStringExtra(PARAM_FROM_URI);
				// Only display the message if this is the current track.
				if (uri != null && uri.length() > 0 && uri.equals(getCurrentUri()))
				{
					String status = intent.getStringExtra(PARAM_ERROR_MESSAGE);
					if (status != null && status.length() > 0)
						setStatusMessage(context.getString(R.string.error_message, status));
					else
						showCacheStatus(CacheState.ERROR);
					
					if (downloadProgress == null)
						downloadProgress = findViewById(R.id.download_progress);
					if (downloadProgress != null)
						downloadProgress.setVisibility(View.GONE);
					updateMenuItems();
				}
			}
		}
	}
	
	private void setTotalTime(String text)
	{
		if (totalTimeText == null)
			totalTimeText = findViewById(R.id.time_total);
		
		if (totalTimeText != null)
			totalTimeText.setText(text);
	}

	private void setCurrentTime(String text)
	{
		if (currentTimeText == null)
			currentTimeText = findViewById(R.id.time_current);

		if (currentTimeText != null)
			currentTimeText.setText(text);
	}

	/**
	 * Fetch the seek bar progress value or zero if the seek bar isn't available.
	 * @return  The current seek bar progress.
	 */
	private int getSeekPosition()
	{
		return getSeekBar() != null ? seekBar.getProgress() : 0;
	}
	
	private void playTrack(PlaybackMode mode)
	{
		// Nothing happens unless trackIndex is valid for the playlist.
		if (playlist != null && playlist.isValidIndex(trackIndex))
		{
			if (audioService != null)
			{
				// The service receives this playlist and the podcast player type before any play
				// intent, so PARAM_TRACK_INDEX is resolved against this playlist.
				audioService.setPlaylist(playlist);
				audioService.playerType = PLAYER_TYPE_PODCAST;
				audioService.setActive(true);
			}
			
			AudioItem item = playlist.getItem(trackIndex);
			if (item != null)
			{
				// Track is local?  Ignore the Stream vs. Download playback mode.
				if (item.isLocalFile() || item.isLiveStream())
				{
					Intent intent = new Intent(ACTION_PLAY, null, getApplicationContext(), AudioService.class);
					intent.putExtra(Podcast30033_Episode.PARAM_TRACK_INDEX, trackIndex);
					intent.putExtra(Podcast30033_Episode.PARAM_PLAYER_TYPE, PLAYER_TYPE_PODCAST);
					// The seek bar position becomes both the playback start point and the cached
					// offset for the track.
					int seekTo = getSeekPosition();
					intent.putExtra(Podcast30033_Episode.PARAM_SEEK_TO, seekTo);
					if (audioCacheService != null)
						audioCacheService.putInt(item.uri, seekTo);
					showCacheStatus(CacheState.PLAYING);
					startAudioService(intent);
				}
				// Track may be downloaded?  Let's try.
				else if (!item.isStreamOnly() && item.isRemote())
				{
					if (audioCacheService != null)
					{
						// Already downloaded?  Play it now.
						if (audioCacheService.isDownloaded(item.uri))
						{
							Intent intent = new Intent(ACTION_PLAY, null, getApplicationContext(), AudioService.class);
							intent.putExtra(Podcast30033_Episode.PARAM_TRACK_INDEX, trackIndex);
							intent.putExtra(Podcast30033_Episode.PARAM_PLAYER_TYPE, PLAYER_TYPE_PODCAST);
							int seekTo = getSeekPosition();
							intent.putExtra(Podcast30033_Episode.PARAM_SEEK_TO, seekTo);
							audioCacheService.putInt(item.uri, seekTo);
							// The label shows streaming only when the service is already streaming
							// this same file.
							if (audioService != null && isCurrentFile(audioService.getCurrentItem().uri) && audioService.isStreaming())
								showCacheStatus(CacheState.STREAMING);
							else
								showCacheStatus(CacheState.PLAYING);

							startAudioService(intent);
						}
						else if (mode == PlaybackMode.STREAM)
						{
							Intent intent = new Intent(ACTION_PLAY, null, getApplicationContext(), AudioService.class);
							intent.putExtra(Podcast30033_Episode.PARAM_TRACK_INDEX, trackIndex);
							intent.putExtra(Podcast30033_Episode.PARAM_PLAYER_TYPE, PLAYER_TYPE_PODCAST);
							int seekTo = getSeekPosition();
							intent.putExtra(Podcast30033_Episode.PARAM_SEEK_TO, seekTo);
							audioCacheService.putInt(item.uri, seekTo);
							// The label shows playing instead of streaming when the service
							// already holds this file cached.
							if (audioService != null && isCurrentFile(audioService.getCurrentItem().uri) && audioService.isPlayingFromCache())
								showCacheStatus(CacheState.PLAYING);
							else
								showCacheStatus(CacheState.STREAMING);

							startAudioService(intent);
						}
						// Else download the media first.
						else if (canDownload(item.uri))
						{
							String uri = item.uri;
							if (uri != null && uri.length() > 0)
							{
								// Downloading needs external storage. The third argument true
								// matches the autoplay path used by the download-and-play menu
								// entry.
								if (StorageUtils.isStorageWritable())
								{
									audioCacheService.putInt(item.uri, getSeekPosition());
									boolean success = audioCacheService.download(uri, false, true);
									if (!success)
										Toast.makeText(this, R.string.error_unable_to_start_download, Toast.LENGTH_LONG).show();
								}
								else
									Toast.makeText(this, R.string.error_external_storage_not_available, Toast.LENGTH_LONG).show();
							}
						}
					}
					else
						Toast.makeText(this, R.string.error_unable_to_access_cache, Toast.LENGTH_LONG).show();
				}
			}
		}
	}

	private void startAudioService(Intent intent)
	{
		startService(intent);
		// The service is started before binding so it keeps running after onStop unbinds. When
		// already bound, no connection callback follows, so the UI is synced directly.
		if (!audioBound)
		{
			audioBindRequested = true;
			bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
		}
		else
			syncPlaybackUi();
	}

	private void updatePlayButtons(boolean playing)
	{
		if (playButton == null)
			playButton = findViewById(R.id.play);
		if (pauseButton == null)
			pauseButton = findViewById(R.id.pause);
		if (buttonsView == null)
			buttonsView = findViewById(R.id.buttons);
		
		if (buttonsView != null)
			buttonsView.setOnClickListener(playing ? pauseClickListener : playClickListener);
		if (playButton != null)
			playButton.setVisibility(playing ? View.GONE : View.VISIBLE);
		if (pauseButton != null)
			pauseButton.setVisibility(playing ? View.VISIBLE : View.GONE);
	}
	
	/**
	 * Update the visibility of the download related menu items and invalidate the 
	 * options menu when one of them changed.
	 */
	private void updateMenuItems()
	{
		// Each item is compared with its current visibility, and the menu is invalidated only when
		// one changed. This avoids a rebuild on every progress broadcast.
		boolean dirty = false;
		
		if (audioCacheService != null && playlist != null)
		{
			String uri = getCurrentUri();
			boolean downloadable = false;
			AudioItem item = playlist.getItem(trackIndex);
			// Track is not in cache?  Show Download option.
			if (item != null && item.isRemote() && !audioCacheService.isDownloaded(uri))
			{
				downloadable = true;
			}

			if (downloadItem != null)
			{
				boolean visible = downloadItem.isVisible();
				boolean shouldBeVisible = downloadable && canDownload(uri);
				if (visible != shouldBeVisible)
				{
					downloadItem.setVisible(shouldBeVisible);
					dirty = true;
				}
			}
	
			if (cancelDownloadItem != null)
			{
				boolean visible = cancelDownloadItem.isVisible();
				boolean shouldBeVisible = downloadable && audioCacheService.getType(uri) == CacheState.DOWNLOADING;
				if (visible != shouldBeVisible)
				{
					cancelDownloadItem.setVisible(shouldBeVisible);
					dirty = true;
				}
			}
			
			if (deleteItem != null)
			{
				boolean visible = deleteItem.isVisible();
				boolean shouldBeVisible = item != null && item.isRemote() && audioCacheService.isDownloaded(uri);
				if (visible != shouldBeVisible)
				{
					deleteItem.setVisible(shouldBeVisible);
					dirty = true;
				}
			}
		}
		else
		{
			if (downloadItem != null && downloadItem.isVisible())
			{
				downloadItem.setVisible(false);
				dirty = true;
			}
			if (cancelDownloadItem != null && cancelDownloadItem.isVisible())
			{
				cancelDownloadItem.setVisible(false);
				dirty = true;
			}
			if (deleteItem != null && deleteItem.isVisible())
			{
				deleteItem.setVisible(false);
				dirty = true;
			}
		}
		
		if (dirty)
			supportInvalidateOptionsMenu();
	}

	/**
	 * Display the information for the track at the given index and update the playback 
	 * state shown for it from the service.
	 */
	private void showTrack(int index)
	{
		if (playlist == null)
			return;
		
		AudioItem item = playlist.getItem(index);
		if (item == null)
			return;
		
		// trackIndex changes only once an item is found, so an index with no item leaves the
		// current track shown.
		trackIndex = index;

		String title = item.title;
		String description = item.description;
		String date = "";
		// A date DateParser can parse is shown as a span relative to now, in minute steps. An
		// unparseable date is shown as the raw string.
		if (item.pubDate != null && item.pubDate.length() > 0)
		{
			Date d = DateParser.parse(item.pubDate);
			Date now = new Date();
			if (d != null)
				date = DateUtils.getRelativeTimeSpanString(d.getTime(), now.getTime(), DateUtils.MINUTE_IN_MILLIS, DateUtils.FORMAT_ABBREV_RELATIVE | DateUtils.FORMAT_ABBREV_MONTH).toString();
			else
				date = item.pubDate;
		}
		final String trackName = "";

		TextView text = findViewById(R.id.title_text);
		if (text != null)
			text.setText(title);

		TextView trackText = findViewById(R.id.track_text);
		// The count is shown one-based: index 0 in a 12-item playlist passes 1 and 12 to x_of_y.
		String trackCount = trackIndex != -1 && playlist != null ? getString(R.string.x_of_y, trackIndex + 1, playlist.size()) : null;
		if (trackCount != null)
		{
			if (trackText != null)
			{
				trackText.setText(trackCount);
				trackText.setVisibility(View.VISIBLE);
			}
		}
		else
		{
			if (trackText != null)
				trackText.setVisibility(View.GONE);
		}

		TextView dateText = findViewById(R.id.date_text);
		if (date != null && date.length() > 0)
		{
			if (dateText != null)
			{
				dateText.setText(date);
				dateText.setVisibility(View.VISIBLE);
			}
		}
		else
		{
			if (dateText != null)
				dateText.setVisibility(View.GONE);
		}
		
		TextView descriptionText = findViewById(R.id.description_text);
		if (descriptionText != null)
		{
			if (description != null)
				descriptionText.setText(description);
			else
				descriptionText.setText(getString(R.string.no_description));
		}
		
		TextView artistHeading = findViewById(R.id.artist_heading);
		View artistLine = findViewById(R.id.artist_line);
		TextView artistText = findViewById(R.id.artist_text);
		if (trackName.length() > 0)
		{
			if (artistHeading != null)
				artistHeading.setVisibility(View.VISIBLE);
			if (artistLine != null)
				artistLine.setVisibility(View.VISIBLE);
			if (artistText != null)
			{
				artistText.setText(trackName);
				artistText.setVisibility(View.VISIBLE);
			}
		}
		else
		{
			if (artistHeading != null)
				artistHeading.setVisibility(View.GONE);
			if (artistLine != null)
				artistLine.setVisibility(View.GONE);
			if (artistText != null)
				artistText.setVisibility(View.GONE);
		}
		
		// Display current file cache state in the label.
		updateCacheStatus(item.uri);
		// Update the seek bar to show where playback left off for this track in the cache.
		restoreProgress(item.uri);

		// The duration is multiplied by 1000 for the seek bar maximum, so 90 gives 90000. Service
		// positions and getDuration() go on the same bar unscaled. A duration of 0 or less leaves
		// the previous maximum and total text.
		if (item.durationSeconds > 0)
		{
			setTotalTime(FormatUtils.formatSeconds(item.durationSeconds));
			if (getSeekBar() != null)
				seekBar.setMax(item.durationSeconds * 1000);
		}

		// Invalidate the options menu for items depending on the new track.
		updateGotoMenuItem();
		updateMenuItems();

		// Update playback state, if needed.
		if (audioService != null)
		{
			updatePlayButtons(audioService.isPlaying());
			PlaybackState state = audioService.getPlaybackState();
			// This mapping of playback state to blinker and label mirrors AudioServiceReceiver and
			// should change with it.
			if (state == PlaybackState.Playing)
			{
				syncPlaybackUi();
				startBlinking();
				showCacheStatus(resolveCacheState(getCurrentUri(), CacheState.PLAYING));
			}
			else if (state == PlaybackState.Paused)
			{
				stopBlinking();
				showCacheStatus(CacheState.PAUSED);
			}
			else if (state == PlaybackState.Stopped)
			{
				resetProgress();
				startBlinking();
				showCacheStatus(resolveCacheState(getCurrentUri(), CacheState.STOPPED));
			}
			else if (state == PlaybackState.Preparing)
			{
				startBlinking();
				if (playlist != null)
				{
					AudioItem currentItem = playlist.getItem(trackIndex);
					if (currentItem != null)
					{
						// Show buffering while a track that is not cached is being prepared.
						if (currentItem.isRemote())
						{
							boolean isCached = audioCacheService != null && audioCacheService.isDownloaded(currentItem.uri);
							if (!isCached)
								setStatusMessage(getString(R.string.buffering));
						}
					}
				}
			}
		}
		
		getActivityTitleForAnalytics();
		new StringBuilder("Podcast (").append(ActivityIds.getActivityTitle(this, activityId)).append(")");
	}
	
	private void updateGotoMenuItem()
	{
		if (gotoTrackItem != null)
		{
			// The menu is invalidated only when visibility actually flips.
			boolean shouldBeVisible = audioService != null && trackIndex != -1 && isPlaylistPlaying() &&
					!(playlist != null && playlist.getCurrentIndex() == trackIndex);
			if (gotoTrackItem.isVisible() != shouldBeVisible)
			{
				gotoTrackItem.setVisible(shouldBeVisible);
				supportInvalidateOptionsMenu();
			}
		}
	}

	/**
	 * Update the seek bar in this activity for the given media file.
	 * @param file  The media file whose current position is to be updated.
	 */
	private void restoreProgress(String file)
	{
		if (audioCacheService != null)
		{
			// Get the last saved position in the cache.
			int position = audioCacheService.getInt(file);
			// If played before, update the seek bar appropriately.
			if (position > 0 && getSeekBar() != null)
			{
				seekBar.setProgress(position);
				setCurrentTime(FormatUtils.formatMillis(position));
			}
		}
	}
	
	/**
	 * Update the status label to display the state of the file in the cache. Does nothing if 
	 * the service is not available.
	 * @param file  The file whose state is to be displayed in the label.
	 */
	private void updateCacheStatus(String file)
	{
		if (audioCacheService != null)
		{
			// Display current file cache state in the label.
			showCacheStatus(audioCacheService.getType(file));
		}
	}

	@Override
	public void onBackPressed()
	{
		finish();
		
		super.onBackPressed();
	}

	/**
	 * Defines callbacks for binding to the audio service, passed to bindService().
	 */
	private ServiceConnection audioConnection = new ServiceConnection()
	{
		/**
		 * Sent when a connection with the service has been established, to deliver the binder object.
		 * @param className  The ComponentName of the service which has been connected.
		 * @param binder  The IBinder that is the communication channel to the service.
		 */
		@Override
		public void onServiceConnected(ComponentName name, IBinder binder)
		{
			// Get the service instance held by the binder.
			audioService = (AudioService)((ServiceBinder)binder).serviceReference.get();
			
			if (audioService != null)
			{
				audioBound = true;

				// This runs before the playlist is reconciled, so it reflects the playlist this
				// activity held at connect time.
				syncPlaybackUi();

				if (playlist != null)
				{
					// Take the opportunity to reset the file listing and possibly begin playback.
					Playlist oldPlaylist = audioService.getPlaylist();
					// A null or empty service playlist is replaced by this one. A different
					// non-empty one is replaced only when it is not preparing, playing or paused,
					// so playback started elsewhere keeps running.
					if (oldPlaylist != null && oldPlaylist.size() != 0)
					{
						// Are these two playlists the same?
						if (playlist.isSameAs(oldPlaylist))
						{
							// Adopting the service's own instance keeps getCurrentIndex() and the
							// item comparisons below in step with what the service is playing.
							playlist = oldPlaylist;
						}
						else
						{
							// Should the service continue to play its loaded playlist?
							if (!(oldPlaylist.playbackState == PlaybackState.Preparing || oldPlaylist.playbackState == PlaybackState.Playing || oldPlaylist.playbackState == PlaybackState.Paused))
							{
								audioService.setPlaylist(playlist);
								audioService.playerType = PLAYER_TYPE_PODCAST;
							}
						}
					}
					else
					{
						audioService.setPlaylist(playlist);
						audioService.playerType = PLAYER_TYPE_PODCAST;
					}
				
					supportInvalidateOptionsMenu();

					// Are we viewing the page of a paused track?
					if (audioService != null && playlist.getCurrentIndex() == trackIndex)
					{
						// A paused current track stops the blinker, matching the Paused handling
						// in showTrack and in AudioServiceReceiver.
						if (audioService.playbackState == PlaybackState.Paused)
						{
							// Is the item on screen equal to the one in the service?
							AudioItem currentItem = playlist.getCurrentItem();
							if (currentItem != null && currentItem.isSameAs(audioService.getCurrentItem()))
								stopBlinking();
						}
					}
				}
				else
				{
					// No playlist yet: take over the service's playlist if it belongs to this activity.
					Playlist list = audioService.getPlaylist();
					
					// With no playlist of its own, the activity takes the service's playlist only
					// for the podcast player type. The playlist must also name this class, either
					// exactly or as a substring of the class name, and then the service's current
					// track is shown.
					if (list != null && list.size() > 0 && audioService.getPlayerType() == PLAYER_TYPE_PODCAST)
					{
						// Does the playlist reference this activity's class name?
						String className = Podcast30033_Episode.this.getClass().getName();
						if (className.equals(list.activityClassName) || className.contains(list.classNameFragment))
						{
							playlist = list;
							// Get the local copy of the track index.
							int index = playlist.getCurrentIndex();
							showTrack(index);
						}
					}
				}
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName className)
		{
			// Called when the connection with the service has been unexpectedly lost.
			audioBound = false;
			audioService = null;
		}
	};

	/**
	 * Defines callbacks for binding to the audio cache service, passed to bindService().
	 */
	private ServiceConnection cacheConnection = new ServiceConnection()
	{
		/**
		 * Sent when a connection with the service has been established, to deliver the binder object.
		 * @param className  The ComponentName of the service which has been connected.
		 * @param binder  The IBinder that is the communication channel to the service.
		 */
		@Override
		public void onServiceConnected(ComponentName className, IBinder binder)
		{
			// Get the service instance held by the binder.
			audioCacheService = (AudioCacheService)((ServiceBinder)binder).serviceReference.get();
			// cacheBound is set even when the binder yields no service, so onStop still unbinds.
			cacheBound = true;
			
			if (audioCacheService != null)
			{
				// Load this activity's cache file.
				audioCacheService.play(CACHE_FILENAME);
				
				// Now that we've bound to the storage service, force loading of the current track.
				if (playlist != null)
				{
					AudioItem item = playlist.getItem(trackIndex);
					if (item != null)
					{
						updateCacheStatus(item.uri);
						boolean isCurrentTrack = audioService != null && playlist.isSameAs(audioService.getPlaylist()) && 
							audioService.currentTrackIndex == trackIndex;
						// Update the seek bar to show where playback left off for this track in the cache (but only if not the currently playing 
						// track, as the progressUpdater will do that for us).
						if (!isCurrentTrack)
							restoreProgress(item.uri);
					}
					// Download items can only be judged once cache state is readable, so they are
					// refreshed here.
					updateMenuItems();
				}
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName className)
		{
			// Called when the connection with the service has been unexpectedly lost.
			cacheBound = false;
			audioCacheService = null;
		}
	};

}
