/*
 * Shows a podcast's episode list in a RecyclerView and drives playback, downloads and per-track
 * actions through two bound services: one for audio and one for a file cache. The episode list
 * lives in a Playlist that the activity, the list adapter, the audio service and the static
 * Podcast30029_PlaylistManager can all share. The list is either built directly from resource
 * arrays or loaded and expanded by the manager service, which reports back by broadcast. onStart
 * binds both services and registers four receivers, and onStop undoes both after saving an
 * expandable playlist. Context-menu entries carry the row position as item id and the action code
 * as group id.
 */
package com.mivorio.dev245803.app720197;

import android.Manifest;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.mivorio.dev245803.app720197.AudioService.PlaybackState;
import com.mivorio.dev245803.app720197.CacheItem.CacheState;
import com.mivorio.dev245803.app720197.Playlist.AdvanceType;
import com.mivorio.dev245803.app720197.Playlist.OrderMode;
import com.mivorio.dev245803.app720197.Playlist.RepeatMode;
import com.mivorio.dev245803.app720197.Playlist.ShuffleMode;

import java.io.File;
import java.io.IOException;
import java.util.Date;

/**
 * The activity is its own transport-button listener, row-selection listener and context-menu
 * builder for EpisodeListAdapter. This is why refreshAdapter passes this three times when it
 * creates the adapter.
 */
public class Podcast30029

    extends MivorioActivity

    implements View.OnClickListener, EpisodeListAdapter.TrackSelectListener, EpisodeListAdapter.ContextMenuBuilder
{
    /**
     * Gates the download entries in the item context menu. Being static, the value is shared by
     * every instance of this activity.
     */
    private static boolean offlineEnabled = true;
    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();

    /**
     * Set only while the refresh entry is in the menu. While it is null, startRefreshAnimation
     * records its request in progressPending.
     */
    private MenuItem refreshMenuItem;
    /**
     * True when a refresh animation was requested before refreshMenuItem existed.
     * onCreateOptionsMenu starts the animation once the item is found, and the flag is saved
     * across recreation.
     */
    private boolean progressPending;
    /**
     * Decides whether the options menu keeps its refresh entry. It is set to true only for
     * expandable playlists, in onCreate.
     */
    private boolean refreshNeeded;
    /**
     * Result of Playlist.isExpandable on the track resources. It chooses between loading through
     * the manager service and building from resources, and it controls whether onStop saves and
     * onRestart reloads.
     */
    private boolean playlistExpandable;
    private int toolbarColor;
    private int toolbarTextColor = -536870913;
    private int toolbarIconColor = -536870913;

    /**
     * Created on the main thread with the activity, so the runnables posted by showTrackInfo and
     * onPrepareDialog run there, where dialogs may be shown and removed.
     */
    private final Handler handler = new Handler();

    /**
     * Cleared in onStop. While it is null, progress updates go to updateProgressDisplay instead.
     */
    private SeekBar seekBar;
    /**
     * Looked up lazily by setCurrentTimeText the first time a time is shown.
     */
    private TextView currentTimeView;
    /**
     * Looked up lazily by showStatus. Resetting it to null, as playTrack and onStop do, forces a
     * fresh lookup.
     */
    private TextView trackTitleView;
    /**
     * The last status message shown. It is saved and restored so that a recreated activity shows
     * it again.
     */
    private String statusText;
    /**
     * The visibility the blinker applies on its next tick, before it flips the flag.
     */
    private boolean timeVisible = false;

    @Override
    protected boolean isParentReachable()
    {
        return parentChecker.isParentReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }

    //////////////////////////////////////////////////////////////////
    //
    // Options menu
    //
    //////////////////////////////////////////////////////////////////

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    /**
     * Trims the inflated menu to the current state. Share is pinned to the action bar only when
     * shareActionShown is set and is removed otherwise. Refresh is kept only when refreshNeeded is
     * true. A refresh animation requested earlier starts here, because only now does
     * refreshMenuItem exist. The base class receives the inflater, the menu and true.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.podcast_list_options_menu, menu);
        if (shareActionShown)
        {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null)
            {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                shareItem.setIcon(R.drawable.ic_share_black_24dp);
            }
        }
        else
        {
            menu.removeItem(R.id.share);
        }
        if (refreshNeeded)
        {
            // Kept so that startRefreshAnimation and stopRefreshAnimation can expand and collapse
            // this item later.
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressPending)
            {
                startRefreshAnimation();
            }
        }
        else
        {
            // Cleared so that later animation calls do not touch an item that is no longer in the
            // menu.
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    /**
     * Shows go-to-current-track only when the service plays a list that is the same as this one
     * and that list has a current track. With either the playlist or the service missing, the item
     * is hidden. Example: the same playlist with current index 4 makes the item visible, while
     * index -1 hides it.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        MenuItem item = menu.findItem(R.id.goto_current_track);
        if (item != null)
        {
            boolean gotoEnabled = false;
            if (playlist != null && audioService != null)
            {
                boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
                int trackIndex = playlist.getCurrentIndex();
                gotoEnabled = samePlaylist && trackIndex != -1;
            }
            item.setVisible(gotoEnabled);
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Shuffle and repeat entries count as handled only when a playlist exists. Anything not
     * consumed here goes on to the base class, including those entries when there is no playlist.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean consumed = false;

        switch (item.getItemId())
        {
            case R.id.shuffle_mode_on:
            {
                if (playlist != null)
                {
                    // A null message means no toast for mode changes made from the menu, unlike
                    // the indicator buttons in onClick.
                    setShuffleMode(ShuffleMode.SHUFFLE, null);
                    consumed = true;
                }
                break;
            }
            case R.id.shuffle_mode_off:
            {
                if (playlist != null)
                {
                    setShuffleMode(ShuffleMode.SEQUENTIAL, null);
                    consumed = true;
                }
                break;
            }

            case R.id.share:
                // The menu share describes whatever the service is playing, while the context-menu
                // share describes one row.
                onShareClicked();
                consumed = true;
                break;

            case R.id.repeat_mode_off:
                if (playlist != null)
                {
                    setRepeatMode(RepeatMode.OFF, null);
                    consumed = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null)
                {
                    setRepeatMode(RepeatMode.ONE_TRACK, null);
                    consumed = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null)
                {
                    setRepeatMode(RepeatMode.ALL_TRACKS, null);
                    consumed = true;
                }
                break;
            case R.id.preferences:
                onPreferencesClicked();
                consumed = true;
                break;
            case R.id.goto_current_track:
                onGotoCurrentTrackClicked();
                consumed = true;
                break;
            case R.id.refresh:
                onRefreshClicked();
                consumed = true;
                break;

            case R.id.stop:
                onStopClicked();
                consumed = true;
                break;
        }

        if (!consumed)
        {
            consumed = super.onOptionsItemSelected(item);
        }
        return consumed;
    }

    //////////////////////////////////////////////////////////////////
    //
    // Shuffle/repeat
    //
    //////////////////////////////////////////////////////////////////

    private ShuffleMode currentPlayOrder()
    {
        // Takes the shuffle mode from this activity's playlist first, then from the bound audio
        // service, and falls back to SEQUENTIAL when neither is available.
        ShuffleMode result = null;
        if (result == null)
        {
            if (playlist != null)
            {
                result = playlist.shuffleMode;
            }
            else if (audioService != null)
            {
                result = audioService.getShuffleMode();
            }
            else
            {
                result = ShuffleMode.SEQUENTIAL;
            }
        }
        return result;
    }

    /**
     * One toast is reused by both mode setters, so quick taps replace the message text instead of
     * queueing new toasts.
     */
    private Toast toast = null;

    /**
     * Applies the repeat mode to the service and to this playlist, either of which may be absent.
     * It then stores the mode in a private preferences file. commit writes synchronously on the
     * calling thread. A null or empty message skips the toast.
     */
    private void setRepeatMode(RepeatMode repeat, String message)
    {
        if (audioService != null)
        {
            audioService.setRepeatMode(repeat);
        }
        if (playlist != null)
        {
            playlist.repeatMode = repeat;
        }

        // The preferences file name is a fixed string, so every activity that opens the same name
        // reads and writes the same REPEAT_MODE entry.
        SharedPreferences prefs = getSharedPreferences("com.mivorio.dev245803.app720197.SoundBoardActivity", MODE_PRIVATE);
        if (prefs != null)
        {
            final SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                // Stored by enum name, e.g. ALL_TRACKS, so reading it back needs
                // RepeatMode.valueOf with the same constant names.
                editor.putString("REPEAT_MODE", repeat.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0)
        {
            if (message != null && message.length() > 0)
            {
                if (toast == null)
                {
                    // Created once with empty text. Later calls only replace the text and show the
                    // toast again.
                    toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
                }
                if (toast != null)
                {
                    toast.setText(message);
                    toast.show();
                }
            }
        }
    }

    // The repeat mode used when a playlist is (re)loaded
    private static RepeatMode getRepeatMode()
    {
        return RepeatMode.OFF;
    }

    // Applies the shuffle mode to the activity's playlist and shows a non-empty message
    private void setShuffleMode(ShuffleMode shuffle, String message)
    {
        // Unlike setRepeatMode, nothing is sent to the audio service or stored in preferences. The
        // mode lives only in this playlist object.
        if (playlist != null)
        {
            playlist.shuffleMode = shuffle;
        }
        if (message != null && message.length() > 0)
        {
            if (toast == null)
            {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            toast.setText(message);
            toast.show();
        }
    }

    //////////////////////////////////////////////////////////////////
    //
    // Share functions
    //
    //////////////////////////////////////////////////////////////////

    private String describeTrack(AudioItem item)
    {
        // Builds share text as the title, then an optional part in parentheses, then the URI, and
        // wraps the result in the listening_to string. Example: title Ep 1, artist A, no album, a
        // pubDate formatted as D and URI u give Ep 1 (A, D) u. Without a title only the URI is
        // used. A null item leaves an empty suffix.
        String result = "";

        if (item != null)
        {
            String name = item.title;
            if (name == null || name.length() == 0)
            {
                // An untitled item is described by its URI alone. No part in parentheses and no
                // date are added.
                name = item.uri;
                if (name != null && name.length() > 0)
                {
                    result = item.uri;
                }
            }
            else
            {
                String artist = item.artist;
                String album = item.album;
                String year = item.pubDate;

                // A field counts as present only when it is non-null and non-empty.
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;

                String fullName = name;
                if (hasArtist || hasAlbum || hasYear)
                {
                    // The first present field gets no leading comma, and each later one gets a
                    // comma and a space. Example: album Alb with no artist or date gives (Alb).
                    fullName += " (";
                    if (hasArtist)
                    {
                        fullName += artist;
                        if (hasAlbum)
                        {
                            fullName += ", " + album;
                        }
                        if (hasYear)
                        {
                            // pubDate is parsed by DateParser and formatted by DateUtils as a date
                            // only, with names abbreviated.
                            Date date = DateParser.parse(year);
                            final int flags = DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL;
                            fullName += ", " + DateUtils.formatDateTime(this, date.getTime(), flags);
                        }
                    }
                    else if (hasAlbum)
                    {
                        fullName += album;
                        if (hasYear)
                        {
                            Date date = DateParser.parse(year);
                            final int flags = DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL;
                            fullName += ", " + DateUtils.formatDateTime(this, date.getTime(), flags);
                        }
                    }
                    else if (hasYear)
                    {
                        Date date = DateParser.parse(year);
                        final int flags = DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL;
                        fullName += DateUtils.formatDateTime(this, date.getTime(), flags);
                    }
                    fullName += ")";
                }

                // In this branch fullName always starts with a non-empty title, so the space
                // before the URI is always added.
                if (fullName.length() > 0)
                {
                    fullName += " ";
                }
                fullName += item.uri;
                result = fullName;
            }
        }

        String suffix = result;
        // listening_to is a format string that takes the description as its single argument.
        result = getString(R.string.listening_to, suffix);

        return result;
    }

    /**
     * Chooses the share text in this order: the service's now-playing text plus the current item's
     * URI when a track is loaded, else a description of this playlist's current item, else the
     * app's title. Whatever is chosen goes out as a plain-text ACTION_SEND intent.
     */
    private void onShareClicked()
    {
        String text = "";

        if (audioService != null && audioService.hasCurrentTrack())
        {
            String name = audioService.getNowPlayingText();
            // The no_track placeholder is treated like an empty name, so only the URI is shared in
            // that case.
            if (name != null && name.length() > 0 && !name.equals(getString(R.string.no_track)))
            {
                text = getString(R.string.listening_to, name);
            }
            AudioItem item = audioService.getCurrentItem();
            if (item != null)
            {
                if (text.length() > 0)
                {
                    text += " ";
                }
                text += item.uri;
            }
        }
        else if (playlist != null && playlist.getCurrentIndex() != -1)
        {
            AudioItem item = playlist.getCurrentItem();
            text = describeTrack(item);
        }

        // Reached when no track is known, or when the service branch found neither text nor an
        // item.
        if (text.length() == 0)
        {
            // The title is looked up for this activity's theme colour.
            String appName = ActivityIds.getActivityTitle(this, themeColor);
            text = getString(R.string.listening_to, appName);
        }

        Intent sendIntent = new Intent();
        sendIntent.setAction(Intent.ACTION_SEND);
        sendIntent.setType("text/plain");
        sendIntent.putExtra(Intent.EXTRA_TEXT, text);
        startActivity(sendIntent);
    }


    //////////////////////////////////////////////////////////////////
    //
    // OnCreate
    //
    //////////////////////////////////////////////////////////////////

    protected RecyclerView recyclerView;
    /**
     * Kept so that savePreferences and refreshAdapter can read and restore the first visible row.
     */
    protected LinearLayoutManager layoutManager;

    /**
     * Sets up the list, restores dialog and menu state from the bundle, then obtains the playlist.
     * When the manager holds no playlist yet, an expandable one is requested from the manager
     * service and arrives later by broadcast, while a plain one is built here from resource
     * arrays. A playlist the manager already holds is reused as it is.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setToolbarTitle(R.string.Podcast30029_activity_title);

        recyclerView = findViewById(R.id.recycler);
        // Declares that content changes never change the RecyclerView's own size.
        recyclerView.setHasFixedSize(true);

        // use a linear layout manager
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // -1 means no theme colour has been set yet, so the activity id from ActivityIds is used.
        if (themeColor == -1)
        {
            themeColor = ActivityIds.getActivityId(this);
        }

        boolean waitingForTrackInfo = false;

        // The keys read here match those written in onSaveInstanceState. A missing key gives
        // false, null or the default 0.
        if (savedInstanceState != null)
        {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrackItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            // Either a pending lookup or an open info dialog counts as waiting, which changes the
            // load timeout below.
            waitingForTrackInfo = pendingTrackItem != null || showingTrackInfo;
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            // A saved status message is shown again at once.
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null)
            {
                showStatus(statusText);
            }

            // The menu flags are restored before the menu is built, so onCreateOptionsMenu sees
            // them.
            progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        refreshPending = false;

        // The manager's static playlist outlives the activity, so null here means no earlier
        // instance has loaded one.
        if (Podcast30029_PlaylistManager.getPlaylist() == null)
        {
            //
            // First time in
            //

            boolean canExpand = Playlist.isExpandable(this,
                                                      R.array.Podcast30029_track_types,
                                                      R.array.Podcast30029_track_files);
            playlistExpandable = canExpand;
            if (playlistExpandable)
            {
                refreshNeeded = true;
                // 24*3600*1000 = 86,400,000 ms, which is one day. The value fits in an int before
                // it is widened to long.
                long timeoutMS = 24*3600*1000;
                if (showingTrackInfo || waitingForTrackInfo)
                {
                    // With track info showing or pending, the load is requested with a maximum age
                    // of 0 instead of one day.
                    timeoutMS = 0;
                }
                loadPlaylist(timeoutMS);
            }
            else
            {
                // The non-expandable case builds the playlist synchronously from the four resource
                // arrays, so the adapter can be filled at once.
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                builder.id = "Podcast30029/podcast_playlist_720197_245803_30029";
                Playlist.PlaylistExpander expander = builder.fromResources(this,
                                                                  R.array.Podcast30029_track_files,
                                                                  R.array.Podcast30029_track_titles,
                                                                  R.array.Podcast30029_track_descriptions,
                                                                  R.array.Podcast30029_track_types);
                // These are the same order, repeat and detail-activity settings that
                // expandPlaylist uses, so both paths give equally configured playlists.
                expander.orderMode = OrderMode.MANUAL;
                expander.shuffleMode = currentPlayOrder();
                expander.repeatMode = RepeatMode.OFF;
                expander.detailActivityClassName = "com.mivorio.dev245803.app720197.Podcast30029_Episode";
                this.playlist = expander.build();

                // Filled here because no broadcast follows for a list built in place.
                refreshAdapter();
            }
        }
        else
        {
            // Reuses the manager's instance, so the list, its cursor and its modes survive
            // recreation.
            this.playlist = Podcast30029_PlaylistManager.getPlaylist();
            refreshAdapter();
            // Only a fresh start recomputes expandability. After recreation, the flags restored
            // from the bundle are kept.
            if (savedInstanceState == null)
            {
                playlistExpandable = Playlist.isExpandable(this, R.array.Podcast30029_track_types, R.array.Podcast30029_track_files);
                refreshNeeded = playlistExpandable;
            }
            // An expansion still running in the manager service restarts the animation. If the
            // menu item does not exist yet, the start is deferred to onCreateOptionsMenu.
            if (Podcast30029_PlaylistManager.isLoadingOrExpanding(this))
            {
                startRefreshAnimation();
            }
        }

        // The hardware volume keys adjust the music stream while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        //
        // Ads
        //

        LinearLayout layout = findViewById(R.id.contentAdLayout);
        // Banner loading is left to AdLoader, with this layout as its container.
        AdLoader.loadBanner(this, layout);

        //
        // Orientation
        //

        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null)
        {
            lastRotation = display.getRotation();
        }
    }

    //////////////////////////////////////////////////////////////////
    //
    // Analytics
    //
    //////////////////////////////////////////////////////////////////

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Podcast30029_activity_title);
    }

    /**
     * Gives podcast_event: the type name in lower case with _event appended.
     */
    private static String buildEventName()
    {
        return "Podcast".toLowerCase() + "_event";
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Podcast";
    }

    //////////////////////////////////////////////////////////////////
    //
    // Playlist management
    //
    //////////////////////////////////////////////////////////////////

    private static final int PERMISSION_SET_AS_RINGTONE     = 1;
    /**
     * The values 1 to 3 also serve as the requestCode of the storage permission request, so
     * onRequestPermissionsResult can tell which sound to set. 50 is the requestCode of the
     * write-settings screen.
     */
    private static final int PERMISSION_SET_AS_NOTIFICATION = 2;
    private static final int PERMISSION_SET_AS_ALARM_SOUND  = 3;
    private static final int PERMISSION_WRITE_SETTINGS      = 50;

    /**
     * Hold the sound type and the row between asking for a permission and getting the answer. -1
     * marks that nothing is pending, and every ending path resets both fields.
     */
    private int pendingPermissionType = -1;
    private int pendingTrackIndex = -1;

    @Override
    public String[] getParentClassNamesArray()
    {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * Builds the menu for one row. For remote tracks not yet downloaded, the download, cancel,
     * stream, pause, stop and rewind entries depend on the cache state. Other tracks get play,
     * pause, stop, rewind and delete according to playback state. Share and sound entries follow
     * when their flags allow, and info is always added.
     */
    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int position)
    {
        // Rows outside the playlist get no menu entries.
        if (playlist != null && playlist.isValidIndex(position))
        {
            AudioItem item = playlist.getItem(position);
            if (item != null)
            {
                menu.setHeaderTitle(item.title);
            }
            else
            {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (audioCacheService != null)
            {
                // True for an item that is remote, not a local file and not yet downloaded
                // according to the cache.
                boolean notInCache = (item != null) &&
                                     (item.isRemote()) &&
                                     (!item.isLocalFile()) &&
                                     (!audioCacheService.isDownloaded(item.uri));
                if (notInCache)
                {
                    if (offlineEnabled)
                    {
                        String fromUri = item.uri;
                        boolean canDownload = false;
                        if (audioCacheService != null)
                        {
                            CacheState state = audioCacheService.getType(fromUri);
                            // Download is offered only when the item is not queued, downloading,
                            // downloaded or playing. Download-and-play is also withheld while the
                            // item streams. Example: a STREAMING item gets only the plain download
                            // entry.
                            canDownload = state != CacheState.QUEUED &&
                                          state != CacheState.DOWNLOADING &&
                                          state != CacheState.DOWNLOADED &&
                                          state != CacheState.PLAYING;
                        }
                        if (canDownload)
                        {
                            if (audioCacheService.getType(item.uri) != CacheState.STREAMING)
                            {
                                menu.add(11, position, 0, R.string.audio_context_menu_download_and_play);
                            }
                            menu.add(12, position, 0, R.string.audio_context_menu_download);
                        }
                    }

                    String fromUri = item.uri;
                    boolean downloading = audioCacheService != null &&
                                          audioCacheService.getType(fromUri) == CacheState.DOWNLOADING;
                    // Cancel is offered only while the cache reports DOWNLOADING.
                    if (downloading)
                    {
                        menu.add(13, position, 0, R.string.audio_context_menu_cancel_download);
                    }

                    String fromUri2 = item.uri;
                    boolean canStream = false;
                    if (audioCacheService != null)
                    {
                        CacheState state = audioCacheService.getType(fromUri2);
                        // Streaming is offered in any state other than streaming, downloading,
                        // downloaded or playing. For example, a QUEUED item gets the stream entry
                        // but no download entry.
                        canStream = state != CacheState.STREAMING &&
                                    state != CacheState.DOWNLOADING &&
                                    state != CacheState.DOWNLOADED &&
                                    state != CacheState.PLAYING;
                    }
                    if (canStream)
                    {
                        menu.add(14, position, 0, R.string.audio_context_menu_stream);
                    }

                    // Current means the service plays a list that is the same as this one and this
                    // row is that list's current index.
                    boolean trackIsCurrent = audioService != null && playlist.isSameAs(audioService.getPlaylist()) &&
                                             playlist.isCurrentIndex(position);
                    // In this branch, pause appears only when the service reports playing, not
                    // while it is only paused.
                    if (trackIsCurrent && (audioService.isPlaying()))
                    {
                        menu.add(16, position, 0, R.string.audio_context_menu_pause);
                    }
                    if (trackIsCurrent && (audioService.isPlaying() || audioService.isPaused()))
                    {
                        menu.add(17, position, 0, R.string.audio_context_menu_stop);
                        // For the current track, the live service position decides whether rewind
                        // is offered.
                        if (audioService != null && audioService.getPosition() > 0)
                        {
                            menu.add(18, position, 0, R.string.audio_context_menu_rewind);
                        }
                    }
                    else if (audioCacheService.getInt(item.uri) > 0)
                    {
                        // Other tracks offer rewind when the cache holds a saved position above 0
                        // for their URI. This is the same value that playTrack sends as SEEK_TO.
                        menu.add(18, position, 0, R.string.audio_context_menu_rewind);
                    }
                }
                else
                {
                    boolean trackIsCurrent = audioService != null && playlist.isSameAs(audioService.getPlaylist()) &&
                                             playlist.isCurrentIndex(position);
                    // This branch reads playbackState from the playlist, which syncServicePlaylist
                    // copies from the service when a list is loaded.
                    PlaybackState state = playlist.playbackState;
                    // Play is offered unless this row is current and already playing. A Preparing
                    // track gets both play and pause.
                    if (!trackIsCurrent || (state != PlaybackState.Playing))
                    {
                        menu.add(15, position, 0, R.string.audio_context_menu_play);
                    }
                    if (trackIsCurrent)
                    {
                        if ((state == PlaybackState.Playing) || (state == PlaybackState.Preparing))
                        {
                            menu.add(16, position, 0, R.string.audio_context_menu_pause);
                        }
                        if (state != PlaybackState.Stopped)
                        {
                            menu.add(17, position, 0, R.string.audio_context_menu_stop);
                        }
                        if (audioService != null && audioService.getPosition() > 0)
                        {
                            menu.add(18, position, 0, R.string.audio_context_menu_rewind);
                        }
                    }
                    else if (audioCacheService.getInt(item.uri) > 0)
                    {
                        menu.add(18, position, 0, R.string.audio_context_menu_rewind);
                    }

                    // Delete appears only for items the cache reports as downloaded.
                    if ((item != null) && audioCacheService.isDownloaded(item.uri))
                    {
                        menu.add(19, position, 0, R.string.audio_context_menu_delete);
                    }
                }
            }
            if (shareEnabled)
            {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
            // The sound and info entries open the flows that onContextItemSelected handles.
            if (ringtoneEnabled)
            {
                menu.add(1, position, 0, R.string.audio_context_menu_set_ringtone);
            }
            if (notificationEnabled)
            {
                menu.add(2, position, 0, R.string.audio_context_menu_set_notification);
            }
            if (alarmEnabled)
            {
                menu.add(3, position, 0, R.string.audio_context_menu_set_alarm);
            }
            // Info has no flag and is added for every valid row.
            menu.add(6, position, 0, R.string.audio_context_menu_info);
        }
    }

    /**
     * Dispatches on the group id, with the row position taken from the item id. Unknown groups and
     * an item id of -1 go to the base class. Every case handled here returns true, even when a
     * precondition such as a missing playlist stops the action.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        Intent intent = null;
        boolean consumed = true;
        int position = item.getItemId();
        if (position != -1)
        {
            switch (item.getGroupId())
            {
                case 1: // Ringtone
                {
                    if (ringtoneEnabled)
                    {
                        // Setting a system sound needs write-settings access first. When access is
                        // already granted, the flow goes straight to the storage permission;
                        // otherwise the user is asked to open the settings screen.
                        if (canWriteSettings())
                        {
                            requestSavePermission(PERMISSION_SET_AS_RINGTONE, position);
                        }
                        else
                        {
                            requestSettingsPermission(PERMISSION_SET_AS_RINGTONE, position);
                        }
                    }
                    break;
                }

                case 2: // Notification sound
                {
                    if (notificationEnabled)
                    {
                        if (canWriteSettings())
                        {
                            requestSavePermission(PERMISSION_SET_AS_NOTIFICATION, position);
                        }
                        else
                        {
                            requestSettingsPermission(PERMISSION_SET_AS_NOTIFICATION, position);
                        }
                    }
                    break;
                }

                case 3: // Alarm sound
                {
                    if (alarmEnabled)
                    {
                        if (canWriteSettings())
                        {
                            requestSavePermission(PERMISSION_SET_AS_ALARM_SOUND, position);
                        }
                        else
                        {
                            requestSettingsPermission(PERMISSION_SET_AS_ALARM_SOUND, position);
                        }
                    }
                    break;
                }

                // Shares one row's description rather than the now-playing text that the menu
                // share uses.
                case 4: // Share
                {
                    if (shareEnabled)
                    {
                        if (playlist != null)
                        {
                            AudioItem audioItem = playlist.getItem(position);
                            if (audioItem != null)
                            {
                                String text = describeTrack(audioItem);
                                if (text.length() == 0)
                                {
                                    String appName = ActivityIds.getActivityTitle(this, themeColor);
                                    text = getString(R.string.listening_to, appName);
                                }

                                intent = new Intent();
                                intent.setAction(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, text);
                            }
                            else
                            {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        }
                        else
                        {
                            // A toast reports a missing item or playlist, and the share intent is
                            // started only when it was built.
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if (intent != null)
                        {
                            startActivity(intent);
                        }
                    }
                    break;
                }

                case 6: // Info
                {
                    if (playlist != null)
                    {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null)
                        {
                            audioItem.trackType.isLiveStream();
                            // The item is kept in pendingTrackItem because showDialog leads to
                            // onPrepareDialog, which starts the lookup for it.
                            pendingTrackItem = audioItem;
                            showDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                    break;
                }

                case 11: // Download and play
                {
                    if (playlist != null)
                    {
                        AudioItem item2 = playlist.getItem(position);
                        if (item2 != null)
                        {
                            // Local items and live streams are not downloaded, so the request is
                            // dropped for them.
                            if (item2.isRemote() && !item2.trackType.isLiveStream())
                            {
                                // With the cache service bound, the call is direct. Otherwise a
                                // DOWNLOAD intent starts the service, with the URI and the
                                // autoplay flag as extras.
                                if (audioCacheService != null)
                                {
                                    audioCacheService.download(item2.uri, false /* not stream */, true /* autoplay */);
                                }
                                else
                                {
                                    Intent intent2 = new Intent("com.mivorio.dev245803.app720197.AudioCache.action.DOWNLOAD",
                                                                null,
                                                                getApplicationContext(),
                                                                AudioCacheService.class);
                                    intent2.putExtra("com.mivorio.dev245803.app720197.extra.FROM_URI", item2.uri);
                                    intent2.putExtra("com.mivorio.dev245803.app720197.extra.AUTOPLAY", true);
                                    startService(intent2);
                                }
                                buildEventName();
                                getActivityTitleForAnalytics();
                            }
                        }
                    }
                    break;
                }

                case 12: // Download
                {
                    if (playlist != null)
                    {
                        AudioItem item2 = playlist.getItem(position);
                        if (item2 != null)
                        {
                            if (item2.isRemote() && !item2.trackType.isLiveStream())
                            {
                                if (audioCacheService != null)
                                {
                                    audioCacheService.download(item2.uri, false /* not stream */, false /* no autoplay */);
                                }
                                else
                                {
                                    Intent intent2 = new Intent("com.mivorio.dev245803.app720197.AudioCache.action.DOWNLOAD",
                                                                null,
                                                                getApplicationContext(),
                                                                AudioCacheService.class);
                                    intent2.putExtra("com.mivorio.dev245803.app720197.extra.FROM_URI", item2.uri);
                                    intent2.putExtra("com.mivorio.dev245803.app720197.extra.AUTOPLAY", false);
                                    startService(intent2);
                                }
                            }
                        }
                    }
                    break;
                }

                case 13: // Cancel download
                {
                    // Cancelling needs the bound cache service; while it is unbound the choice has
                    // no effect.
                    if (playlist != null && audioCacheService != null)
                    {
                        AudioItem item2 = playlist.getItem(position);
                        if (item2 != null)
                        {
                            audioCacheService.cancelDownload(item2.uri);
                        }
                    }
                    break;
                }

                case 14: // Stream
                {
                    // Stream and play both go through playTrack.
                    playTrack(position);
                    buildEventName();
                    getActivityTitleForAnalytics();
                    break;
                }

                case 15: // Play
                {
                    playTrack(position);
                    buildEventName();
                    getActivityTitleForAnalytics();
                    break;
                }

                case 16: // Pause
                {
                    // Pause and stop act only on the current track of the list the service is
                    // playing. For any other row the choice has no effect.
                    if (audioService != null && playlist != null &&
                        playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position))
                    {
                        // The player type and the active flag are set on the service object before
                        // the pause intent is sent.
                        audioService.playerType = 2;
                        audioService.setActive(true);

                        String action = audioService.getPauseAction();
                        Intent intent2 = new Intent(action, null, this, audioService.getClass());
                        startService(intent2);
                    }
                    break;
                }

                case 17: // Stop
                {
                    if (audioService != null && playlist != null &&
                        playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position))
                    {
                        audioService.playerType = 2;
                        audioService.setActive(true);

                        String action = audioService.getStopAction();
                        Intent intent2 = new Intent(action, null, this, audioService.getClass());
                        startService(intent2);
                    }
                    break;
                }

                case 18: // Rewind
                {
                    // Rewind on the current track seeks the player to 0 and clears the saved
                    // position. On any other track only the saved position is cleared, which needs
                    // the cache service. The list is then redrawn with the new position.
                    if (audioService != null && playlist != null)
                    {
                        boolean updated = false;
                        boolean isCurrent = playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position);
                        if (isCurrent)
                        {
                            audioService.playerType = 2;
                            audioService.setActive(true);
                            // The saved position for this URI is reset as well, or the next
                            // playTrack would send it as SEEK_TO and jump back.
                            audioService.seekTo(0);
                            if (audioCacheService != null)
                            {
                                audioCacheService.putInt(playlist.getUri(position), 0);
                            }
                            updated = true;
                        }
                        else if (audioCacheService != null)
                        {
                            audioCacheService.putInt(playlist.getUri(position), 0);
                            updated = true;
                        }
                        if (updated)
                        {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null)
                            {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                }

                case 19: // Delete
                {
                    if (playlist != null)
                    {
                        AudioItem item2 = playlist.getItem(position);
                        if (item2 != null)
                        {
                            // Deletion goes through the bound service or, while it is unbound,
                            // through a DELETE intent that carries the URI. The DELETED broadcast
                            // later shows a toast.
                            if (audioCacheService != null)
                            {
                                audioCacheService.deleteItem(item2.uri);
                            }
                            else
                            {
                                Intent intent2 = new Intent("com.mivorio.dev245803.app720197.AudioCache.action.DELETE",
                                                            null,
                                                            getApplicationContext(),
                                                            AudioCacheService.class);
                                intent2.putExtra("com.mivorio.dev245803.app720197.extra.FROM_URI", item2.uri);
                                startService(intent2);
                            }
                        }
                    }
                    break;
                }

                default:
                {
                    consumed = super.onContextItemSelected(item);
                }
            }
        }
        else
        {
            consumed = super.onContextItemSelected(item);
        }
        return consumed;
    }

    private boolean canWriteSettings()
    {
        boolean result = true;
        // Before API 23 there is no runtime check for this access, so true is returned.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
        {
            result = Settings.System.canWrite(this);
        }
        return result;
    }

    private void showConfirmDialog(String message,
                                   DialogInterface.OnClickListener listener,
                                   DialogInterface.OnCancelListener cancelListener)
    {
        new android.support.v7.app.AlertDialog.Builder(this).b(message).a(listener).b(listener).a(cancelListener).b().show();
    }

    /**
     * Records the pending request, then asks the user to open the system write-settings screen for
     * this package. The positive button starts that screen with request code 50, and
     * onActivityResult continues the flow. Any other button, or cancelling the dialog, drops the
     * request by resetting both fields to -1.
     */
    private void requestSettingsPermission(final int permissionType, final int trackIndex)
    {
        pendingPermissionType = permissionType;
        pendingTrackIndex = trackIndex;
        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                switch (which)
                {
                    case DialogInterface.BUTTON_POSITIVE:
                    {
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        // The package: URI opens the settings screen on this app's own entry.
                        intent.setData(Uri.parse("package:com.mivorio.dev245803.app720197"));
                        startActivityForResult(intent, PERMISSION_WRITE_SETTINGS);
                        break;
                    }

                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                    {
                        // The negative button, the neutral button and any unknown button all drop
                        // the request.
                        pendingPermissionType = -1;
                        pendingTrackIndex = -1;
                    }
                }
            }
        };
        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener()
        {
            @Override
            public void onCancel(DialogInterface dialog)
            {
                pendingPermissionType = -1;
                pendingTrackIndex = -1;
            }
        };
        String message = getString(R.string.write_settings_permission_request);
        showConfirmDialog(message, listener, cancelListener);
    }

    /**
     * Second step of setting a sound: checks WRITE_EXTERNAL_STORAGE. When it is granted, the sound
     * is set at once and the pending fields are cleared. Otherwise the method shows a rationale
     * dialog or requests the permission directly, with the sound type as the request code. The
     * pending fields then stay set until onRequestPermissionsResult reads and clears them.
     */
    private void requestSavePermission(final int permissionType, final int trackIndex)
    {
        pendingPermissionType = permissionType;
        pendingTrackIndex = trackIndex;
        int permissionCheck = ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);

        if (permissionCheck != PackageManager.PERMISSION_GRANTED)
        {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        switch (which)
                        {
                            case DialogInterface.BUTTON_POSITIVE:
                            {
                                // Reads pendingPermissionType at click time; it was set to
                                // permissionType above.
                                ActivityCompat.requestPermissions(Podcast30029.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingPermissionType);
                                break;
                            }

                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                            {
                                pendingPermissionType = -1;
                                pendingTrackIndex = -1;
                            }
                        }
                    }
                };
                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        pendingPermissionType = -1;
                        pendingTrackIndex = -1;
                    }
                };
                String message = getString(R.string.file_save_permission_request);
                showConfirmDialog(message, listener, cancelListener);
            }
            else
            {
                // No explanation needed; request the permission
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        permissionType);
            }
        }
        else
        {
            // With the permission already held, the type maps straight to a RingtoneManager type.
            // An unknown type sets nothing.
            switch (permissionType)
            {
                case PERMISSION_SET_AS_RINGTONE:
                    setAsSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;

                case PERMISSION_SET_AS_NOTIFICATION:
                    setAsSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case PERMISSION_SET_AS_ALARM_SOUND:
                    setAsSound(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;

                default:
                {
                }
            }
            // Cleared only on this path. The request paths clear the fields in
            // onRequestPermissionsResult or in the dialog listeners.
            pendingPermissionType = -1;
            pendingTrackIndex = -1;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // Only the write-settings request code is handled here. The result code is not used;
        // canWriteSettings is checked again instead. When access was granted, a pending request
        // continues into requestSavePermission; otherwise it is dropped. Every result still
        // reaches the base class.
        if (requestCode == PERMISSION_WRITE_SETTINGS)
        {
            if (canWriteSettings())
            {
                if (pendingPermissionType != -1)
                {
                    // Both fields must still be set, so a request dropped in the meantime does not
                    // resume.
                    if (pendingTrackIndex != -1)
                    {
                        requestSavePermission(pendingPermissionType, pendingTrackIndex);
                    }
                }
            }
            else
            {
                pendingPermissionType = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults)
    {
        // Maps the request code back to a sound type and sets that sound for pendingTrackIndex
        // when the first result is a grant. An empty results array counts as denied. Both pending
        // fields are cleared afterwards for every code, including codes passed on to the base
        // class.
        switch (requestCode)
        {
            case PERMISSION_SET_AS_RINGTONE:
            {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }

            case PERMISSION_SET_AS_NOTIFICATION:
            {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }

            case PERMISSION_SET_AS_ALARM_SOUND:
            {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            }

            default:
            {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            }
        }
        pendingPermissionType = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Names a RingtoneManager type for error toasts. Any other value throws
     * IllegalArgumentException, so callers pass only the three types used here.
     */
    private String soundTypeName(int type)
    {
        String result;
        switch (type)
        {
            case RingtoneManager.TYPE_RINGTONE:
            {
                result = getString(R.string.ringtone);
                break;
            }
            case RingtoneManager.TYPE_NOTIFICATION:
            {
                result = getString(R.string.notification_sound);
                break;
            }
            case RingtoneManager.TYPE_ALARM:
            {
                result = getString(R.string.alarm_sound);
                break;
            }
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return result;
    }

    /**
     * Checks in turn that external storage is mounted, that a playlist exists, that the row is
     * valid and not a live stream, and that a ringtone is not being set on a device without
     * telephony. Each failure shows a toast. On success SetRingtoneService is started with the
     * item, the playlist folder and the type, and its outcome comes back as a broadcast to
     * SetRingtoneReceiver.
     */
    private void setAsSound(int position, int type)
    {
        String state = Environment.getExternalStorageState();
        if (!Environment.MEDIA_MOUNTED.equals(state))
        {
            // SD card cannot be written
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, soundTypeName(type)), Toast.LENGTH_LONG).show();
            return;
        }

        if (playlist != null)
        {
            AudioItem item = null;
            if (playlist.isValidIndex(position))
            {
                item = playlist.getItem(position);
            }

            if (item != null)
            {
                if (item.trackType.isLiveStream())
                {
                    Toast.makeText(this, getString(R.string.unable_to_set_live_stream, soundTypeName(type)), Toast.LENGTH_LONG).show();
                }
                else
                {
                    TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
                    // A missing TelephonyManager does not count as having no phone. Only
                    // PHONE_TYPE_NONE blocks ringtones, and notification and alarm sounds pass
                    // either way.
                    boolean noPhone = telephonyManager != null && telephonyManager.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE;
                    if (noPhone && (type == RingtoneManager.TYPE_RINGTONE))
                    {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    }
                    else
                    {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.mivorio.dev245803.app720197.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.mivorio.dev245803.app720197.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.mivorio.dev245803.app720197.SetRingtoneService.RINGTONE_TYPE", type);
                        startService(intent);
                    }
                }
            }
            else
            {
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }
        }
        else
        {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Asks the manager service to load the saved JSON playlist, passing the maximum age allowed
     * for the saved copy. The outcome arrives as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED
     * broadcast.
     */
    private void loadPlaylist(long freshnessTimeoutMS)
    {
        String action = "com.mivorio.dev245803.app720197.Podcast30029.PlaylistManager.action.LOAD";
        Intent intent = new Intent(action, null, Podcast30029.this, Podcast30029_PlaylistManager.class);
        // savePlaylist and expandPlaylist use the same file name, so load, save and expand all
        // work on one file.
        intent.putExtra("com.mivorio.dev245803.app720197.PlaylistManager.extra.FILENAME", "Podcast30029_playlist.json");
        intent.putExtra("com.mivorio.dev245803.app720197.PlaylistManager.extra.MAX_AGE_MILLISECS", freshnessTimeoutMS);
        startService(intent);
    }

    /**
     * Gives the manager a playlist that carries only the id, order, shuffle, repeat and
     * detail-class settings. It then asks the manager service to expand it from the four resource
     * arrays and to save it to the same JSON file. A PLAYLIST_EXPANDED or ERROR broadcast stops
     * the refresh animation started here.
     */
    private void expandPlaylist()
    {
        String action = "com.mivorio.dev245803.app720197.Podcast30029.PlaylistManager.action.EXPAND";
        Intent intent = new Intent(action, null, getApplicationContext(), Podcast30029_PlaylistManager.class);

        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        builder.id = "Podcast30029/podcast_playlist_720197_245803_30029";
        builder.orderMode = OrderMode.MANUAL;
        builder.shuffleMode = currentPlayOrder();
        builder.repeatMode = RepeatMode.OFF;
        builder.detailActivityClassName = "com.mivorio.dev245803.app720197.Podcast30029_Episode";

        // Set before startService, so the playlist is in place before the EXPAND request goes out.
        Podcast30029_PlaylistManager.setPlaylist(builder.build());

        intent.putExtra("com.mivorio.dev245803.app720197.PlaylistManager.extra.FILES_RES_ID", R.array.Podcast30029_track_files);
        intent.putExtra("com.mivorio.dev245803.app720197.PlaylistManager.extra.TITLES_RES_ID", R.array.Podcast30029_track_titles);
        intent.putExtra("com.mivorio.dev245803.app720197.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Podcast30029_track_descriptions);
        intent.putExtra("com.mivorio.dev245803.app720197.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Podcast30029_track_types);
        intent.putExtra("com.mivorio.dev245803.app720197.PlaylistManager.extra.FILENAME", "Podcast30029_playlist.json");
        intent.putExtra("com.mivorio.dev245803.app720197.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshAnimation();
    }

    /**
     * Creates the EpisodeListAdapter on the first call. Later calls only swap in the current
     * playlist and, if it is bound, the cache service. Each call also scrolls to the row saved by
     * savePreferences, so a reload keeps the reader's place. An auto-start request plays track 0
     * when the service is stopped, or paused on another list, and is cleared once a playlist and a
     * service are present.
     */
    private void refreshAdapter()
    {
        if (recyclerView != null)
        {
            if (recyclerView.getAdapter() == null)
            {
                int rowLayoutId = R.layout.podcast_list_row_podcast30029;
                EpisodeListAdapter adapter =
                                new EpisodeListAdapter(this, this, this, playlist, audioCacheService, rowLayoutId);
                recyclerView.setAdapter(adapter);
            }
            else
            {
                EpisodeListAdapter adapter = (EpisodeListAdapter) recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.setPlaylist(playlist);
                    if (audioCacheService != null)
                    {
                        adapter.setCacheStore(audioCacheService);
                    }
                }
            }

            // Restore the saved list position
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            // getPreferences is private to this activity class. Row 0 is used when nothing was
            // saved yet.
            if (prefs != null)
            {
                int listIndex = prefs.getInt("listIndex", 0);
                if (layoutManager != null)
                {
                    layoutManager.scrollToPosition(listIndex);
                }
            }

            // Auto start
            if (refreshPending && playlist != null && audioService != null)
            {
                boolean isSamePlaylist = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !isSamePlaylist))
                {
                    playTrack(0);
                }
                refreshPending = false;
            }

        }
    }

    /**
     * Stores the first fully visible row, the playback state name and the current track index in
     * this activity's private preferences. NO_POSITION, for example on an empty list, is stored as
     * 0. Nothing is written before the layout manager exists.
     */
    private void savePreferences()
    {

        if (layoutManager != null)
        {
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == RecyclerView.NO_POSITION)
            {
                // No row completely visible
                listIndex = 0;
            }

            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null)
            {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null)
                {
                    editor.putInt("listIndex", listIndex);
                    if (playlist != null)
                    {
                        // The state is stored by enum name. The index is -1 when no track is
                        // current.
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }

    }

    // Copies the service's current position and state into a newly loaded playlist
    private void syncServicePlaylist(Playlist newPlaylist)
    {
        if (audioService != null && newPlaylist != null)
        {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null)
            {
                Playlist.checkState();
                // When the service already holds this very playlist object, its index is already
                // right. Only a different instance has its index carried over, and only if it is
                // the same list as the new one; otherwise the method returns early and leaves the
                // service unchanged.
                if (!servicePlaylist.isSameInstance(playlist))
                {
                    if (!servicePlaylist.isSameAs(newPlaylist))
                    {
                        return;
                    }
                    int position = servicePlaylist.getCurrentIndex();
                    // The service's index is used only if it still points at the item the service
                    // is playing. Otherwise that item is searched for in the new list, first as an
                    // item and then by URI. Example: service index -1 while playing URI u, with u
                    // at index 2 of newPlaylist, gives current index 2.
                    if (position == -1 ||
                        !AudioItem.areSame(servicePlaylist.getItem(position), audioService.getCurrentItem()))
                    {
                        AudioItem item = audioService.getCurrentItem();
                        if (item != null)
                        {
                            position = newPlaylist.indexOfItem(item);
                            if (position == -1)
                            {
                                position = newPlaylist.indexOfUri(item.uri);
                            }
                        }
                        else
                        {
                            position = -1;
                        }
                    }
                    // An index of -1 or one out of range leaves the new list's current index as it
                    // was.
                    if (newPlaylist.isValidIndex(position))
                    {
                        newPlaylist.setCurrentIndex(position);
                    }
                }
                // The playback state is copied whenever the service has a playlist, even when it
                // is the same instance.
                newPlaylist.playbackState = audioService.getPlaybackState();
            }
            // Also reached when the service had no playlist, so a first load hands the new list to
            // the service.
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 2;
        }
    }


    //////////////////////////////////////////////////////////////////
    //
    // Buttons
    //
    //////////////////////////////////////////////////////////////////

    private boolean refreshPending;
    /**
     * Set during a configuration-change retention and reset on every pause.
     */
    private boolean retainingConfig;

    @Override
    protected void onPause()
    {
        // The list position is saved on every pause so that refreshAdapter can restore it when the
        // activity returns or is recreated.
        super.onPause();

        savePreferences();

        // Any pause resets the flag. onRetainCustomNonConfigurationInstance sets it again during a
        // configuration change.
        retainingConfig = false;
    }

    private void onRefreshClicked()
    {
        // The scroll position is saved before expanding, because refreshAdapter scrolls back to it
        // when the expanded list arrives.
        savePreferences();

        expandPlaylist();
        buildEventName();
        getActivityTitleForAnalytics();
    }

    private void onPreferencesClicked()
    {
        Intent intent = new Intent(this, PodcastPreferences.class);
        startActivity(intent);
    }

    private void onStopClicked()
    {
        // Sends the service's own stop action to the service class. With no bound service the
        // click has no effect.
        if (audioService != null)
        {
            String action = audioService.getStopAction();
            Intent intent = new Intent(action, null, this, audioService.getClass());
            startService(intent);
        }
    }

    private void onGotoCurrentTrackClicked()
    {
        // Opens the episode screen for the playing track. The playlist goes through the manager's
        // static field, while the intent carries only TRACK_INDEX. CLEAR_TOP reuses an episode
        // screen already in the task instead of stacking another one.
        if (playlist != null && audioService != null)
        {
            boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
            int currentTrack = playlist.getCurrentIndex();
            if (!samePlaylist || (currentTrack == -1))
            {
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            }
            else
            {
                Intent intent = new Intent(this, Podcast30029_Episode.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                intent.putExtra("TRACK_INDEX", currentTrack);
                Podcast30029_PlaylistManager.setPlaylist(playlist);
                startActivity(intent);
            }
        }
        else
        {
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
        }
    }

    private boolean isPlayerActive()
    {
        // True only when the bound service plays a list that is the same as this one. The
        // transport buttons and the service broadcasts use it to choose between driving the
        // service and driving the local list.
        boolean result = false;
        if (audioService != null && playlist != null)
        {
            boolean playlistsMatch = playlist.isSameAs(audioService.getPlaylist());
            result = playlistsMatch;
        }
        return result;
    }

    @Override
    protected void onUserLeaveHint()
    {
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        // Writes the keys that onCreate reads back. The pending item is written only while a
        // lookup runs, and a missing key restores as null. The dialog's scroll offset is written
        // only while the info dialog shows, so onCreate otherwise falls back to 0.
        super.onSaveInstanceState(outState);

        if (pendingTrackItem != null)
        {
            outState.putParcelable("GettingTrackInfo", pendingTrackItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null)
        {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null)
            {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);

        outState.putBoolean("StartProgressWhenActionReady", progressPending);
        outState.putBoolean("NeedRefreshAction", refreshNeeded);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        outState.putString("StatusText", statusText);
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        // Marks that a configuration change is retaining state. The retained object itself comes
        // from the base class.
        retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    // Toggles the visibility of the current time text on each tick
    private Blinker timeBlinker = new Blinker(new Runnable()
    {
        @Override
        public void run()
        {
            if (currentTimeView != null)
            {
                // The flag is applied before it flips, so starting from false the first tick hides
                // the time and the second tick shows it.
                if (timeVisible)
                {
                    currentTimeView.setVisibility(View.VISIBLE);
                }
                else
                {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                timeVisible = !timeVisible;
            }
        }
    });

    /**
     * Copies the service position to the seek bar and the time text, then reposts itself one
     * second later while the service is playing. The loop therefore ends once playback stops. A
     * position of -1 shows 0:00. Without a seek bar it calls updateProgressDisplay and does not
     * repost.
     */
    private Runnable progressRunnable =
            new Runnable()
            {
                @Override
                public void run()
                {
                    if (audioService != null)
                    {
                        if (seekBar != null)
                        {
                            // Update the progress bar
                            int playerPosition = audioService.getPosition();
                            if (playerPosition != -1)
                            {
                                seekBar.setProgress(playerPosition);
                                setCurrentTimeText(formatTime(playerPosition));
                            }
                            else
                            {
                                seekBar.setProgress(playerPosition);
                                setCurrentTimeText("0:00");
                            }

                            // Repeat again in 1 second
                            if (audioService.isPlaying())
                            {
                                // Posted on the seek bar, so the next run happens on the main
                                // thread without the handler.
                                seekBar.postDelayed(progressRunnable, 1000L);
                            }
                        }
                        else
                        {
                            updateProgressDisplay();
                        }
                    }
                }
            };

    private void setCurrentTimeText(String text)
    {
        // The view is looked up once and then reused until the activity clears it.
        if (currentTimeView == null)
        {
            currentTimeView = findViewById(R.id.time_current);
        }
        if (currentTimeView != null)
        {
            currentTimeView.setText(text);
        }
    }

    private static String formatTime(int position)
    {
        // Formats a position in milliseconds through FormatUtils.
        return FormatUtils.formatMillis(position);
    }

    // Display hooks; they do no work in this activity and return fixed values
    private static boolean updateProgressDisplay()
    {
        return false;
    }

    private static boolean updateNowPlayingText()
    {
        return false;
    }

    private static boolean updateDisplay()
    {
        // Returns true, which callers pass straight into audioService.setActive.
        return true;
    }

    private static boolean updateListIndex()
    {
        return false;
    }

    @Override
    protected void setContentView()
    {
        // Supplies the layout that the base activity inflates. It must contain the recycler view
        // that onCreate configures.
        setContentView(R.layout.audio_main);
    }

    @Override
    public void onClick(View v)
    {
        // Routes the transport and mode buttons. Play hands this playlist to the service and asks
        // it to play the list's current index; pause and stop go to the service directly. Previous
        // and next use the service when it plays this list, and otherwise only move this list's
        // cursor and redraw.
        if (v != null)
        {
            int id = v.getId();

            if (id == R.id.play)
            {
                if (audioService != null)
                {
                    // Play always hands this playlist to the service, even if the service was
                    // playing another list.
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;

                    String action = audioService.getPlayAction();
                    Intent intent = new Intent(action, null, this, audioService.getClass());
                    // With no playlist, the service is told to start at index 0.
                    int trackIndex = playlist != null ? playlist.getCurrentIndex() : 0;
                    intent.putExtra("com.mivorio.dev245803.app720197.extra.TRACK_INDEX", trackIndex);
                    intent.putExtra("com.mivorio.dev245803.app720197.extra.PLAYER_TYPE", 2);
                    startService(intent);
                    buildEventName();
                    getActivityTitleForAnalytics();
                }
            }
            else if (id == R.id.pause)
            {
                if (audioService != null)
                {
                    String action = audioService.getPauseAction();
                    Intent intent = new Intent(action, null, this, audioService.getClass());
                    startService(intent);
                }
            }
            else if (id == R.id.stop)
            {
                if (audioService != null)
                {
                    String action = audioService.getStopAction();
                    Intent intent = new Intent(action, null, this, audioService.getClass());
                    startService(intent);
                }
            }
            else if (id == R.id.prev)
            {
                if (isPlayerActive())
                {
                    String action = audioService.getPreviousAction();
                    Intent intent = new Intent(action, null, this, audioService.getClass());
                    startService(intent);
                }
                else if (playlist != null)
                {
                    // Without an active player, previous and next only move the local cursor;
                    // nothing starts playing.
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                    {
                        adapter.notifyDataSetChanged();
                    }
                }
                else
                {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }

            }
            else if (id == R.id.next)
            {
                if (isPlayerActive())
                {
                    String action = audioService.getNextAction();
                    Intent intent = new Intent(action, null, this, audioService.getClass());
                    startService(intent);
                }
                else if (playlist != null)
                {
                    playlist.next(AdvanceType.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                    {
                        adapter.notifyDataSetChanged();
                    }
                }
                else
                {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            else if (id == R.id.indicator_shuffle)
            {
                // Shuffle toggles between SEQUENTIAL and SHUFFLE. Any mode other than SEQUENTIAL
                // counts as on.
                if (currentPlayOrder() == ShuffleMode.SEQUENTIAL)
                {
                    setShuffleMode(ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                }
                else
                {
                    setShuffleMode(ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            }
            else if (id == R.id.indicator_repeat)
            {
                // Repeat cycles through OFF, ONE_TRACK, ALL_TRACKS and back to OFF. A missing
                // playlist or mode counts as OFF, so the first tap gives ONE_TRACK.
                RepeatMode repeat = (playlist != null && playlist.repeatMode != null) ? playlist.repeatMode : RepeatMode.OFF;
                switch (repeat)
                {
                    case OFF:
                        setRepeatMode(RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;

                    case ONE_TRACK:
                        setRepeatMode(RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;

                    case ALL_TRACKS:
                        setRepeatMode(RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;

                    default:
                        break;
                }
            }
        }
    }

    @Override
    public void onItemClick(int position)
    {
        // Opens the episode screen for the tapped row and hands the playlist over through the
        // manager's static field. AdLoader.runAfterAd decides when IntentLauncher fires the
        // intent. Negative positions are ignored.
        if (position >= 0)
        {
            Intent intent = new Intent(this, Podcast30029_Episode.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intent.putExtra("TRACK_INDEX", position);
            Podcast30029_PlaylistManager.setPlaylist(playlist);
            AdLoader.runAfterAd(this, new IntentLauncher(this, intent));
        }
    }

    private void playTrack(int itemPosition)
    {
        // Moves this list's cursor to the row. Then, when the adapter yields an item and the
        // service is bound, it hands the list to the service and sends PLAY with the index. The
        // cache's saved position for the URI goes along as SEEK_TO, so playback resumes where it
        // stopped. A saved 0 is sent too and starts from the beginning.
        if (playlist != null)
        {
            playlist.setCurrentIndex(itemPosition);
        }

        EpisodeListAdapter adapter = (EpisodeListAdapter) recyclerView.getAdapter();
        // The item comes from the adapter. A null adapter or item stops the method before anything
        // is sent.
        AudioItem item = adapter != null ? (AudioItem) adapter.getItem(itemPosition) : null;

        if (item != null && audioService != null)
        {
            audioService.setPlaylist(playlist);
            audioService.playerType = 2;
            audioService.setActive(true);

            String action = audioService.getPlayAction();
            Intent intent = new Intent(action, null, this, audioService.getClass());
            intent.putExtra("com.mivorio.dev245803.app720197.extra.TRACK_INDEX", itemPosition);

            if (audioCacheService != null)
            {
                String fromUri = item.uri;
                int seekPosition = audioCacheService.getInt(fromUri);
                if (seekPosition >= 0)
                {
                    intent.putExtra("com.mivorio.dev245803.app720197.extra.SEEK_TO", seekPosition);
                }
            }
            startService(intent);

            // Force check of display to show correct status
            trackTitleView = null;

            // The PLAY intent is also used to bind when no binding exists yet, so
            // onServiceConnected later syncs the list.
            if (!audioBound)
            {
                audioBindRequested = true;
                bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
            }
        }
    }

    private void showStatus(String status)
    {
        // Keeps the text for onSaveInstanceState and shows it in the track title view when the
        // layout has one.
        statusText = status;
        if (trackTitleView == null)
        {
            trackTitleView = findViewById(R.id.track_title);
        }
        if (trackTitleView != null)
        {
            trackTitleView.setText(status);
        }
    }

    //////////////////////////////////////////////////////////////////
    //
    // Cache service
    //
    //////////////////////////////////////////////////////////////////

    private AudioCacheService audioCacheService;
    private CacheStore cacheSource;
    /**
     * The running sync task, which onStop cancels.
     */
    private CacheSyncTask cacheSyncTask;
    /**
     * Together with cacheBound, keeps onStart from binding again while a bind is still pending.
     */
    private boolean cacheBindRequested;
    private boolean cacheBound;

    private void startCacheSync()
    {
        // Runs a new CacheSyncTask and keeps it in cacheSyncTask so that onStop can cancel it.
        cacheSyncTask = new CacheSyncTask();
        if (cacheSyncTask != null)
        {
            cacheSyncTask.execute();
        }
    }

    private boolean isCachedFilePresent(String audioId)
    {
        // Treats the string the cache stores for the URI as a file path and checks that the file
        // exists. A null or empty id, or a missing cache service, gives false.
        return audioCacheService != null && audioId != null && audioId.length() > 0 &&
               new File(audioCacheService.getString(audioId)).exists();
    }

    // Brings the cache states in line with the playlist and the player
    final class CacheSyncTask
            extends AsyncTask
    {
        public CacheSyncTask()
        {
        }

        @Override
        protected final Object doInBackground(Object... params)
        {
            boolean changed = false;
            if (playlist != null && audioCacheService != null)
            {
                boolean checkFiles = StorageUtils.isStorageReadable();
                boolean downloadInBackground = StorageUtils.isStorageWritable();
                if (audioService != null)
                {
                    // Audio service is bound, so compare items
                    boolean isCurrentPlaylist = playlist.isSameAs(audioService.getPlaylist());
                    // Outside the service's list, AudioItem.empty() is compared against instead of
                    // a current track.
                    AudioItem currentTrack = isCurrentPlaylist ? audioService.getCurrentItem() : AudioItem.empty();

                    int limit = playlist.size();
                    for (int i = 0; (i < limit) && !isCancelled(); i++)
                    {
                        AudioItem audioItem = playlist.getItem(i);
                        if (audioItem != null)
                        {
                            String audioId = audioItem.uri;
                            boolean isCurrentItem = audioItem.isSameAs(currentTrack);

                            if (audioCacheService.contains(audioId))
                            {
                                CacheItem cachedItem = audioCacheService.getItem(audioId);
                                // A downloaded flag is cleared when its file is gone, and also
                                // whenever storage is unreadable, because a false checkFiles makes
                                // the test true. Example: a downloaded item, readable storage and
                                // a missing file give !(true && false), which is true, so the flag
                                // is cleared.
                                if (cachedItem.downloaded && !(checkFiles && isCachedFilePresent(audioId)))
                                {
                                    audioCacheService.putBoolean(audioId, false);
                                    changed = true;
                                }

                                CacheState cacheState = cachedItem.state;

                                // Resume downloads
                                if (downloadInBackground && (cacheState == CacheState.QUEUED))
                                {
                                    // Queued entries resume only for remote items that are not
                                    // live streams.
                                    if (audioItem.isRemote() && !audioItem.trackType.isLiveStream())
                                    {
                                        audioCacheService.download(audioItem.uri, false, false);
                                    }
                                }
                                else if ((cacheState == CacheState.PLAYING) ||
                                         (cacheState == CacheState.STREAMING))
                                {
                                    // Only the service's current item in this same list may keep a
                                    // playing or streaming mark.
                                    if (!isCurrentPlaylist || !isCurrentItem)
                                    {
                                        audioCacheService.putItem(audioId, CacheState.STOPPED);
                                        changed = true;
                                    }
                                }
                            }

                            // A current item that is neither playing nor paused keeps whatever
                            // state the cache holds.
                            if (isCurrentPlaylist && isCurrentItem)
                            {
                                if (audioService.isPlaying())
                                {
                                    if (audioService.isStreaming())
                                    {
                                        audioCacheService.putItem(audioId, CacheState.STREAMING);
                                        changed = true;
                                    }
                                    else
                                    {
                                        audioCacheService.putItem(audioId, CacheState.PLAYING);
                                        changed = true;
                                    }
                                }
                                else if (audioService.isPaused())
                                {
                                    audioCacheService.putItem(audioId, CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                }
                else
                {
                    // Audio service is not bound, so only check the downloaded files

                    int limit = playlist.size();
                    for (int i = 0; (i < limit) && !isCancelled(); i++)
                    {
                        AudioItem audioItem = playlist.getItem(i);
                        if (audioItem != null)
                        {
                            String audioId = audioItem.uri;
                            if (audioCacheService.contains(audioId) &&
                                audioCacheService.getItem(audioId).downloaded &&
                                !(checkFiles && isCachedFilePresent(audioId)))
                            {
                                audioCacheService.putBoolean(audioId, false);
                                changed = true;
                            }
                        }
                    }
                }
            }
            else
            {
                if (playlist != null)
                {
                    AudioCacheService service = audioCacheService;
                }
                changed = false;
            }
            return new Boolean(changed);
        }

        @Override
        protected final void onCancelled()
        {
        }

        @Override
        protected final void onPostExecute(Object result)
        {
            // Runs on the main thread. A cancelled or unchanged sync leaves the list alone.
            Boolean changed = (Boolean) result;
            if (!isCancelled() && changed && recyclerView != null)
            {
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    //////////////////////////////////////////////////////////////////
    //
    // Audio service bindings
    //
    //////////////////////////////////////////////////////////////////

    // Defines callbacks for service binding, passed to bindService()
    private ServiceConnection audioConnection = new ServiceConnection() {

        @Override
        public final void onServiceConnected(ComponentName className, IBinder binder) {
            // Gets the service instance from the binder's reference. If the service already holds
            // a non-empty list that is the same as this one, the activity adopts the service's
            // instance, so both share one cursor and one state. A service holding no list gets
            // this playlist, and a non-empty different list is left alone. A cache sync follows,
            // and the menu is rebuilt because the go-to item depends on the binding.
            audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
            audioBound = true;
            updateProgressDisplay();

            if (playlist != null && audioService != null)
            {
                Playlist currentPlaylist = audioService.getPlaylist();
                if (currentPlaylist != null && currentPlaylist.size() != 0)
                {
                    // Service already has a track list. Just copy its playing state
                    if (playlist.isSameAs(currentPlaylist))
                    {
                        playlist = currentPlaylist;
                        audioService.playerType = 2;
                        // updateDisplay returns true, so the service is marked active.
                        audioService.setActive(updateDisplay());
                        updateDisplay();

                        EpisodeListAdapter adapter = (EpisodeListAdapter) recyclerView.getAdapter();
                        if (adapter != null)
                        {
                            adapter.setPlaylist(currentPlaylist);
                        }
                    }
                }
                else
                {
                    // Audio service is empty. Give it the current playlist
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                    audioService.setActive(updateDisplay());
                }
                updateDisplay();

                // The sync runs after the list is settled, so the current-item states match the
                // service.
                startCacheSync();

                if (refreshPending)
                {
                    playTrack(0);
                    refreshPending = false;
                }
            }

            // Refresh options menu, in case it depends on bindings
            supportInvalidateOptionsMenu();
        }

        @Override
        public final void onServiceDisconnected(ComponentName arg0) {
            // Only the flag is cleared here; the audioService field is reset in onDestroy.
            audioBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection()
    {

        @Override
        public final void onServiceConnected(ComponentName className, IBinder binder)
        {
            // Stores the service, has it open this activity's cache file, and passes it to the
            // adapter. The LOADED broadcast for that file name later runs another sync. The sync
            // started here brings the list in line with what the cache already holds.
            audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
            cacheBound = true;

            audioCacheService.play("Podcast30029_cache.dat");
            updateDisplay();
            if (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()))
            {
                // The service is marked active only when it plays this activity's list.
                audioService.setActive(true);
            }

            EpisodeListAdapter adapter = (EpisodeListAdapter) recyclerView.getAdapter();
            if (adapter != null)
            {
                adapter.setCacheStore(audioCacheService);
            }

            // Bring the display into line with the cache
            startCacheSync();
        }

        @Override
        public final void onServiceDisconnected(ComponentName arg0)
        {
            // The adapter's cache store is dropped, so rows stop reading from the disconnected
            // service.
            cacheBound = false;
            cacheSource = null;
            updateDisplay();

            EpisodeListAdapter adapter = (EpisodeListAdapter) recyclerView.getAdapter();
            if (adapter != null)
            {
                adapter.setCacheStore((CacheStore) null);
            }
        }
    };

    private void bindAudioService()
    {
        // Binds once. The requested flag blocks repeated binds until onStop clears it, and
        // BIND_AUTO_CREATE creates the service if needed. The START intent carries player type 2,
        // the value this activity sets on the service everywhere else.
        if (!audioBound && !audioBindRequested)
        {
            audioBindRequested = true;
            Intent audioServiceInitialiser = new Intent("com.mivorio.dev245803.app720197.audio.action.START",
                                                        null,
                                                        this,
                                                        AudioService.class);
            audioServiceInitialiser.putExtra("com.mivorio.dev245803.app720197.extra.PLAYER_TYPE", 2);
            bindService(audioServiceInitialiser, audioConnection, Context.BIND_AUTO_CREATE);
        }
    }

    private PlaybackMode playerType = PlaybackMode.STREAM;
    private boolean audioBound = false;
    private boolean audioBindRequested = false;
    private AudioService audioService;

    @Override
    protected void onStart()
    {
        // Reads the default play mode, binds the audio and cache services, and registers the four
        // receivers. Each receiver is registered only when its field is null, and onStop nulls
        // each field after unregistering, so every start and stop pair registers each receiver
        // once.
        super.onStart();

        // Read on every start, so a changed preference takes effect when the user returns to this
        // screen.
        playerType = PodcastPreferences.getDefaultPlayMode(this);

        bindAudioService();

        if (!cacheBound && !cacheBindRequested)
        {
            cacheBindRequested = true;

            Intent audioCacheServiceInitialiser = new Intent("com.mivorio.dev245803.app720197.AudioCache.action.START",
                                                             null,
                                                             this,
                                                             AudioCacheService.class);
            bindService(audioCacheServiceInitialiser, cacheConnection, Context.BIND_AUTO_CREATE);
        }

        if (audioCacheReceiver == null)
        {
            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction("com.mivorio.dev245803.app720197.AudioCache.broadcast.DOWNLOADED");
            intentFilter.addAction("com.mivorio.dev245803.app720197.AudioCache.broadcast.STATUS_CHANGE");
            intentFilter.addAction("com.mivorio.dev245803.app720197.AudioCache.broadcast.ALREADY_IN_CACHE");
            intentFilter.addAction("com.mivorio.dev245803.app720197.AudioCache.broadcast.DELETED");
            intentFilter.addAction("com.mivorio.dev245803.app720197.AudioCache.broadcast.LOADED");
            intentFilter.addAction("com.mivorio.dev245803.app720197.AudioCache.broadcast.CANCELLED");
            intentFilter.addAction("com.mivorio.dev245803.app720197.AudioCache.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            audioCacheReceiver = new AudioCacheServiceReceiver();
            if (audioCacheReceiver != null)
            {
                registerReceiver(audioCacheReceiver, intentFilter);
            }
        }

        if (audioServiceReceiver == null)
        {
            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction("com.mivorio.dev245803.app720197.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.mivorio.dev245803.app720197.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.mivorio.dev245803.app720197.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.mivorio.dev245803.app720197.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.mivorio.dev245803.app720197.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null)
            {
                registerReceiver(audioServiceReceiver, intentFilter);
            }
        }

        if (ringtoneReceiver == null)
        {
            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction("com.mivorio.dev245803.app720197.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.mivorio.dev245803.app720197.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null)
            {
                registerReceiver(ringtoneReceiver, intentFilter);
            }
        }
        if (playlistReceiver == null)
        {
            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction("com.mivorio.dev245803.app720197.Podcast30029.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.mivorio.dev245803.app720197.Podcast30029.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.mivorio.dev245803.app720197.Podcast30029.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.mivorio.dev245803.app720197.Podcast30029.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.mivorio.dev245803.app720197.Podcast30029.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null)
            {
                registerReceiver(playlistReceiver, intentFilter);
            }
        }
    }

    private void savePlaylist()
    {
        // Hands the current playlist to the manager through its static field, then asks the
        // manager service to write it to the JSON file. PLAYLIST_SAVED reports completion.
        Intent intent = new Intent("com.mivorio.dev245803.app720197.Podcast30029.PlaylistManager.action.SAVE",
                                    null,
                                    this,
                                    Podcast30029_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev245803.app720197.PlaylistManager.extra.FILENAME", "Podcast30029_playlist.json");
        Podcast30029_PlaylistManager.setPlaylist(playlist);
        startService(intent);
    }

    private void stopRefreshAnimation()
    {
        // Collapses the refresh action view and drops any deferred start, so a menu rebuilt later
        // does not restart the animation.
        if (refreshMenuItem != null)
        {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        progressPending = false;
    }

    private void startRefreshAnimation()
    {
        // Expands the refresh item's action view when the item exists. Otherwise the request is
        // kept in progressPending for onCreateOptionsMenu.
        if (refreshMenuItem != null)
        {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            progressPending = false;
        }
        else
        {
            // Started once the menu item exists
            progressPending = true;
        }
    }

    @Override
    protected void onDestroy()
    {
        // Cancels any running track-info lookup with interruption and forgets the pending item, so
        // a lookup does not outlive the activity. The audio service reference is dropped as well.
        super.onDestroy();

        if (trackInfoTask != null)
        {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackItem = null;

        audioService = null;
    }

    @Override
    protected void onStop()
    {
        // Saves an expandable playlist unless the manager reports it SAVED. It then cancels the
        // cache sync, unbinds both services and unregisters all four receivers. The adapter loses
        // its cache store before the cache service is unbound. Resetting the requested flags lets
        // the next onStart bind again.
        super.onStop();

        // Non-expandable lists are rebuilt from resources and never saved here.
        if (playlistExpandable && Podcast30029_PlaylistManager.getStatus(this) != PlaylistStatus.SAVED)
        {
            savePlaylist();
        }

        if (cacheSyncTask != null)
        {
            // Cancelled with interruption, so onPostExecute skips the list refresh.
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        if (audioBound)
        {
            unbindService(audioConnection);
            audioBound = false;
            audioBindRequested = false;
        }

        EpisodeListAdapter adapter = (EpisodeListAdapter) recyclerView.getAdapter();
        if (adapter != null)
        {
            adapter.setCacheStore((CacheStore) null);
        }
        if (cacheBound)
        {
            unbindService(cacheConnection);
            cacheBound = false;
            cacheBindRequested = false;
        }

        if (audioCacheReceiver != null)
        {
            unregisterReceiver(audioCacheReceiver);
            audioCacheReceiver = null;
        }

        if (audioServiceReceiver != null)
        {
            unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (ringtoneReceiver != null)
        {
            unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null)
        {
            unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // These views are looked up again the next time they are needed.
        trackTitleView = null;
        seekBar = null;

        stopRefreshAnimation();
    }

    /**
     * This is a broadcast receiver, which will pick up changes
     * in the state of the audio service
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {

        // Receives intents we're interested in and updates the UI accordingly.
        @Override
        public void onReceive(Context context, Intent intent)
        {
            // Broadcasts about a list other than this one are ignored. State changes redraw the
            // list, position changes move the seek bar and the time text, and errors show their
            // message as status.
            String action = intent.getAction();
            if (isPlayerActive())
            {
                if ("com.mivorio.dev245803.app720197.broadcast.STATE_CHANGED".equals(action))
                {
                    intent.getStringExtra("com.mivorio.dev245803.app720197.extra.STATE");
                    intent.getIntExtra("com.mivorio.dev245803.app720197.extra.PLAYER_TYPE", 0);

                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                    {
                        adapter.notifyDataSetChanged();
                    }
                }
                else if ("com.mivorio.dev245803.app720197.broadcast.POSITION_CHANGED".equals(action))
                {
                    if (seekBar != null)
                    {
                        int seekPosition = intent.getIntExtra("com.mivorio.dev245803.app720197.extra.SEEK_POSITION", 0);
                        // The same value drives the bar and, formatted as milliseconds, the time
                        // text.
                        seekBar.setProgress(seekPosition);
                        setCurrentTimeText(formatTime(seekPosition));
                    }
                    else
                    {
                        updateProgressDisplay();
                    }
                }
                else if ("com.mivorio.dev245803.app720197.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
                {
                    updateNowPlayingText();
                }
                else if ("com.mivorio.dev245803.app720197.broadcast.TRACK_CHANGED".equals(action))
                {
                }
                else if ("com.mivorio.dev245803.app720197.broadcast.ERROR".equals(action))
                {
                    String msg = intent.getStringExtra("com.mivorio.dev245803.app720197.extra.ERROR_MESSAGE");
                    if (msg != null)
                    {
                        showStatus(msg);
                    }
                }
            }
        }
    }

    /**
     * This is a broadcast receiver, which will pick up changes
     * in the status of the audio file system cache
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {

        // Receives intents we're interested in and updates the UI accordingly.
        @Override
        public void onReceive(Context context, Intent intent)
        {
            // updateDisplay runs first for every cache broadcast, whatever its action.
            updateDisplay();
            String action = intent.getAction();
            if ("com.mivorio.dev245803.app720197.AudioCache.broadcast.STATUS_CHANGE".equals(action))
            {
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("com.mivorio.dev245803.app720197.AudioCache.broadcast.DOWNLOADED".equals(action) ||
                     "com.mivorio.dev245803.app720197.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action))
            {
                // Both a finished download and an item already in the cache can autoplay when the
                // request asked for it.
                String fromUri = intent.getStringExtra("com.mivorio.dev245803.app720197.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0)
                {
                    int position = -1;
                    if (playlist != null)
                    {
                        position = playlist.indexOfUri(fromUri);
                    }
                    if (position != -1)
                    {
                        // Autoplay sends PLAY for the row to the audio service and makes sure the
                        // service is bound, even if it was not bound when the download finished.
                        if (intent.getBooleanExtra("com.mivorio.dev245803.app720197.extra.AUTOPLAY", false))
                        {
                            if (audioService != null)
                            {
                                audioService.setPlaylist(playlist);
                                audioService.playerType = 2;
                                audioService.setActive(updateDisplay());
                            }
                            String action2 = "com.mivorio.dev245803.app720197.audio.action.PLAY";
                            Intent intent2 = new Intent(action2, null, Podcast30029.this, AudioService.class);
                            intent2.putExtra("com.mivorio.dev245803.app720197.extra.TRACK_INDEX", position);
                            intent2.putExtra("com.mivorio.dev245803.app720197.extra.PLAYER_TYPE", 2);
                            startService(intent2);
                            bindAudioService();
                        }
                    }
                }
            }
            else if ("com.mivorio.dev245803.app720197.AudioCache.broadcast.DELETED".equals(action))
            {
                String fromUri = intent.getStringExtra("com.mivorio.dev245803.app720197.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0)
                {
                    if (playlist != null)
                    {
                        // Only deletions of items in this list show a toast.
                        int position = playlist.indexOfUri(fromUri);
                        if (position != -1)
                        {
                            Toast.makeText(Podcast30029.this, R.string.downloaded_file_deleted, Toast.LENGTH_LONG).show();
                        }
                    }
                }
            }
            else if ("com.mivorio.dev245803.app720197.AudioCache.broadcast.LOADED".equals(action))
            {
                String filename = intent.getStringExtra("com.mivorio.dev245803.app720197.extra.FILENAME");
                // Only a LOADED broadcast for this activity's cache file, the one opened in
                // cacheConnection, starts a sync.
                if (filename != null && filename.equals("Podcast30029_cache.dat"))
                {
                    startCacheSync();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                    {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
            else if ("com.mivorio.dev245803.app720197.AudioCache.broadcast.CANCELLED".equals(action))
            {
            }
            else if ("com.mivorio.dev245803.app720197.AudioCache.broadcast.ERROR".equals(action))
            {
                String errorMessage = intent.getStringExtra("com.mivorio.dev245803.app720197.extra.ERROR_MESSAGE");
                if (errorMessage != null && errorMessage.length() > 0)
                {
                    // Errors without a message are not shown.
                    Toast.makeText(Podcast30029.this, errorMessage, Toast.LENGTH_LONG).show();
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver
    {

        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if (!"com.mivorio.dev245803.app720197.SetRingtoneService.RINGTONE_SET".equals(action))
            {
                "com.mivorio.dev245803.app720197.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    public class PlaylistManagerReceiver extends BroadcastReceiver
    {

        // Receives intents we're interested in and updates the UI accordingly.
        @Override
        public void onReceive(Context context, Intent intent)
        {
            // Reacts to the manager service. LOADED and EXPANDED both adopt the manager's playlist
            // with repeat OFF and the current shuffle mode, sync it with the service and refill
            // the adapter. Only LOADED saves the list again, and only EXPANDED stops the refresh
            // animation. NOT_LOADED falls back to expanding from resources, and an ERROR_EXPANDING
            // status stops the animation.
            String action = intent.getAction();
            if ("com.mivorio.dev245803.app720197.Podcast30029.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                // Worked out before the playlist is replaced. It is true when a service exists and
                // either holds no list or holds one that is the same as the old activity list.
                // Example: a service holding another podcast's list gives false, so that list
                // stays with the service.
                boolean updateAudioService = !(audioService == null ||
                                               (audioService.getPlaylist() != null &&
                                                !audioService.getPlaylist().isSameAs(playlist)));

                RepeatMode repeatMode = getRepeatMode();
                // Read before the swap, so the shuffle mode carries over from the old list.
                ShuffleMode shuffleMode = currentPlayOrder();

                Playlist currentPlaylist = Podcast30029_PlaylistManager.getPlaylist();
                if (currentPlaylist != null)
                {
                    playlist = currentPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);

                    refreshAdapter();

                    // Written back so that the saved file holds the adopted list with its new
                    // modes.
                    savePlaylist();

                    if (updateAudioService)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }

                    updateListIndex();
                    updateProgressDisplay();
                    updateDisplay();

                    supportInvalidateOptionsMenu();
                }
            }
            else if ("com.mivorio.dev245803.app720197.Podcast30029.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
                // When the load fails, the list is built by expansion instead.
                expandPlaylist();
            }
            else if ("com.mivorio.dev245803.app720197.Podcast30029.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                boolean updateAudioService = !(audioService == null ||
                                               (audioService.getPlaylist() != null &&
                                                !audioService.getPlaylist().isSameAs(playlist)));

                RepeatMode repeatMode = getRepeatMode();
                ShuffleMode shuffleMode = currentPlayOrder();

                Playlist currentPlaylist = Podcast30029_PlaylistManager.getPlaylist();
                if (currentPlaylist != null)
                {
                    playlist = currentPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);

                    refreshAdapter();

                    if (updateAudioService)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }

                    updateDisplay();

                    supportInvalidateOptionsMenu();
                }

                // The animation stops even when the manager held no playlist.
                stopRefreshAnimation();
            }
            else if ("com.mivorio.dev245803.app720197.Podcast30029.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
            {
            }
            else if ("com.mivorio.dev245803.app720197.Podcast30029.PlaylistManager.broadcast.ERROR".equals(action))
            {
                String statusString = intent.getStringExtra("com.mivorio.dev245803.app720197.PlaylistManager.extra.STATUS");
                if (statusString != null)
                {
                    // valueOf throws IllegalArgumentException for a name that is not a
                    // PlaylistStatus constant.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);
                    switch (status)
                    {
                        case ERROR_EXPANDING:
                            // Stop animation
                            stopRefreshAnimation();
                            break;

                        default:
                    }
                }
            }
        }

    }

    // Receivers

    private PlaylistManagerReceiver playlistReceiver;
    private AudioServiceReceiver audioServiceReceiver;
    private AudioCacheServiceReceiver audioCacheReceiver;
    private SetRingtoneReceiver ringtoneReceiver;

    private int lastRotation = -1;

    //////////////////////////////////////////////////////////////////
    //
    // Track info dialog
    //
    //////////////////////////////////////////////////////////////////

    private final static int DIALOG_TRACK_INFO = 2;
    /**
     * Ids of the managed dialogs: 2 shows the result and 3 shows progress while the lookup runs.
     */
    private final static int DIALOG_GETTING_TRACK_INFO = 3;

    /**
     * The info dialog's scroll offset. It is saved across recreation and reapplied after layout in
     * onPrepareDialog.
     */
    int trackInfoScrollY;
    View trackInfoView;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * True while the info dialog is open. Its button or a cancel clears it.
     */
    boolean showingTrackInfo;
    /**
     * The item whose info is being fetched. It is kept in the saved state so that the progress
     * dialog can restart the lookup after recreation.
     */
    AudioItem pendingTrackItem;
    TrackInfoTask trackInfoTask;
    /**
     * Compared against URIs by isNewHtml and kept across recreation under the LastBad7Html key.
     */
    volatile String lastBadHtml;

    private boolean isNewHtml(String html)
    {
        // True for any non-null value other than lastBadHtml. A null lastBadHtml makes every
        // non-null URI count as new.
        return html != null && !html.equals(lastBadHtml);
    }

    @Override
    protected Dialog onCreateDialog(int id)
    {
        // Creates each managed dialog once; onPrepareDialog refreshes its content every time it is
        // shown. Cancelling the progress dialog cancels a running lookup and removes the dialog.
        Dialog dialog;
        switch (id)
        {
            case DIALOG_TRACK_INFO:

                final LayoutInflater inflater = LayoutInflater.from(this);
                int layoutId = R.layout.audio_track_info;
                // The inflated view is kept in trackInfoView so that onPrepareDialog and
                // onSaveInstanceState can reach its children.
                trackInfoView = inflater.inflate(layoutId, null);

                dialog = new android.support.v7.app.AlertDialog.Builder(this)
                        .a()
                        .a(trackInfoView)
                        .a(new DialogInterface.OnClickListener()
                        {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i)
                            {
                                showingTrackInfo = false;
                            }
                        })
                        .a(new DialogInterface.OnCancelListener()
                        {
                            @Override
                            public void onCancel(DialogInterface dialog)
                            {
                                showingTrackInfo = false;
                            }
                        })
                        .b();
                break;

            case DIALOG_GETTING_TRACK_INFO:

                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                // Indeterminate, because the lookup reports no progress.
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        if (trackInfoTask != null)
                        {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackItem = null;
                            // Removing the dialog rather than dismissing it discards the managed
                            // instance, so the next showDialog builds a new one.
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                });
                break;

            default:
                dialog = super.onCreateDialog(id);
        }
        return dialog;
    }

    private void fillTrackInfo(AudioItem item, TrackInfo info)
    {
        // Fills the info fields from the item and the fetched info. A real result puts the song
        // title under the item title after a blank line and builds a five-line station summary of
        // status, listeners, peak, maximum and bitrate. An empty or null result gives the item
        // title alone and no summary. Artist, album and year are always emptied, so
        // onPrepareDialog hides those sections.
        if (info != null && info != TrackInfo.empty())
        {
            String crlf = System.getProperty("line.separator");
            if (info.getSongTitle().length() > 0)
            {
                // Example: title Ep 1 and song title Live give Ep 1, an empty line, then Live.
                trackInfoTitle = item.title + crlf + crlf + info.getSongTitle();
            }
            else
            {
                trackInfoTitle = item.title;
            }
            // Any non-zero streamStatus counts as online.
            trackInfoShoutcast = (info.streamStatus != 0 ? getString(R.string.metadata_status_online)
                    : getString(R.string.metadata_status_offline)) + crlf +
                                 getString(R.string.metadata_current_listeners, info.currentListeners,
                                           info.uniqueListeners) + crlf +
                                 getString(R.string.metadata_peak_listeners, info.peakListeners) + crlf +
                                 getString(R.string.metadata_max_listeners, info.maxListeners) + crlf +
                                 getString(R.string.metadata_bitrate, info.bitrate);
        }
        else
        {
            trackInfoTitle = item.title;
            // Station data is cleared, so an earlier result does not show.
            trackInfoShoutcast = "";
        }
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        // The description comes from the item in both cases.
        trackInfoDescription = item.description;
    }

    /**
     * Ends the lookup: the task and the pending item are cleared, as showTrackInfo does first.
     */
    void clearTrackInfoLookup()
    {
        trackInfoTask = null;
        pendingTrackItem = null;
    }

    /**
     * Nothing to do here: showDialog(2) follows, and onPrepareDialog fills the views from the
     * trackInfo fields.
     */
    void updateTrackInfoViews()
    {
    }

    /**
     * The next info dialog opens at the top.
     */
    void prepareTrackInfoDialog()
    {
        trackInfoScrollY = 0;
    }

    void showTrackInfo(final AudioItem item, final TrackInfo info)
    {
        // Callback target of the lookup tasks. The task fields are cleared at once, and the dialog
        // work is posted to the handler, which runs it on the main thread. The scroll offset is
        // reset there so every new result opens at the top.
        trackInfoTask = null;
        pendingTrackItem = null;

        if (handler != null)
        {
            handler.post(new Runnable()
            {
                @Override
                public void run()
                {
                    // The progress dialog is removed, not dismissed, so a later lookup gets a
                    // fresh one.
                    removeDialog(DIALOG_GETTING_TRACK_INFO);

                    fillTrackInfo(item, info);

                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);

                    isNewHtml(item.uri);
                }
            });
        }
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        // For the info dialog, each section is shown only when its text is non-empty and is set to
        // GONE otherwise, so empty headings take no space. For the progress dialog, the lookup for
        // pendingTrackItem starts here: live streams fetch station data, assets are read through a
        // file descriptor, and other items go through a URL task. Each of them reports to
        // showTrackInfo.
        super.onPrepareDialog(id, dialog);

        switch (id)
        {
            case DIALOG_TRACK_INFO:

                // Skipped unless the dialog is meant to be showing and its view exists.
                if (showingTrackInfo && trackInfoView != null)
                {
                    TextView titleText = trackInfoView.findViewById(R.id.title_text);
                    if (titleText != null)
                    {
                        // An empty title shows the track_has_no_title text instead.
                        if (trackInfoTitle != null && trackInfoTitle.length() > 0)
                        {
                            titleText.setText(trackInfoTitle);
                        }
                        else
                        {
                            titleText.setText(getString(R.string.track_has_no_title));
                        }
                    }

                    // The artist, album and year sections follow one pattern: with text, the
                    // heading, line and text become VISIBLE; without text, all three become GONE.
                    View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                    View artistLine = trackInfoView.findViewById(R.id.artist_line);
                    TextView artistText = trackInfoView.findViewById(R.id.artist_text);
                    boolean artistInfo = false;
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0)
                    {
                        artistInfo = true;
                        if (artistHeading != null)
                        {
                            artistHeading.setVisibility(View.VISIBLE);
                        }
                        if (artistLine != null)
                        {
                            artistLine.setVisibility(View.VISIBLE);
                        }
                        if (artistText != null)
                        {
                            artistText.setText(trackInfoArtist);
                            artistText.setVisibility(View.VISIBLE);
                        }
                    }
                    if (!artistInfo)
                    {
                        if (artistHeading != null)
                        {
                            artistHeading.setVisibility(View.GONE);
                        }
                        if (artistLine != null)
                        {
                            artistLine.setVisibility(View.GONE);
                        }
                        if (artistText != null)
                        {
                            artistText.setVisibility(View.GONE);
                        }
                    }

                    View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                    View albumLine = trackInfoView.findViewById(R.id.album_line);
                    TextView albumText = trackInfoView.findViewById(R.id.album_text);
                    boolean albumInfo = false;
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
                    {
                        albumInfo = true;
                        if (albumHeading != null)
                        {
                            albumHeading.setVisibility(View.VISIBLE);
                        }
                        if (albumLine != null)
                        {
                            albumLine.setVisibility(View.VISIBLE);
                        }
                        if (albumText != null)
                        {
                            albumText.setText(trackInfoAlbum);
                            albumText.setVisibility(View.VISIBLE);
                        }
                    }
                    if (!albumInfo)
                    {
                        if (albumHeading != null)
                        {
                            albumHeading.setVisibility(View.GONE);
                        }
                        if (albumLine != null)
                        {
                            albumLine.setVisibility(View.GONE);
                        }
                        if (albumText != null)
                        {
                            albumText.setVisibility(View.GONE);
                        }
                    }

                    View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                    View yearLine = trackInfoView.findViewById(R.id.year_line);
                    TextView yearText = trackInfoView.findViewById(R.id.year_text);
                    boolean yearInfo = false;
                    if (trackInfoYear != null && trackInfoYear.length() > 0)
                    {
                        yearInfo = true;
                        if (yearHeading != null)
                        {
                            yearHeading.setVisibility(View.VISIBLE);
                        }
                        if (yearLine != null)
                        {
                            yearLine.setVisibility(View.VISIBLE);
                        }
                        if (yearText != null)
                        {
                            yearText.setText(trackInfoYear);
                            yearText.setVisibility(View.VISIBLE);
                        }
                    }
                    if (!yearInfo)
                    {
                        if (yearHeading != null)
                        {
                            yearHeading.setVisibility(View.GONE);
                        }
                        if (yearLine != null)
                        {
                            yearLine.setVisibility(View.GONE);
                        }
                        if (yearText != null)
                        {
                            yearText.setVisibility(View.GONE);
                        }
                    }

                    // The station section uses the same pattern with the summary text from
                    // fillTrackInfo.
                    View headLine = trackInfoView.findViewById(R.id.shoutcast_heading);
                    View separator2 = trackInfoView.findViewById(R.id.shoutcast_line);
                    TextView messageText = trackInfoView.findViewById(R.id.shoutcast_text);
                    boolean shoutcastInfo = false;
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
                    {
                        shoutcastInfo = true;
                        if (headLine != null)
                        {
                            headLine.setVisibility(View.VISIBLE);
                        }
                        if (separator2 != null)
                        {
                            separator2.setVisibility(View.VISIBLE);
                        }
                        if (messageText != null)
                        {
                            messageText.setText(trackInfoShoutcast);
                            messageText.setVisibility(View.VISIBLE);
                        }
                    }
                    if (!shoutcastInfo)
                    {
                        if (headLine != null)
                        {
                            headLine.setVisibility(View.GONE);
                        }
                        if (separator2 != null)
                        {
                            separator2.setVisibility(View.GONE);
                        }
                        if (messageText != null)
                        {
                            messageText.setVisibility(View.GONE);
                        }
                    }

                    View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                    View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                    TextView descriptionText = trackInfoView.findViewById(R.id.description_text);
                    boolean descriptionInfo = false;
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0)
                    {
                        descriptionInfo = true;
                        if (descriptionHeading != null)
                        {
                            descriptionHeading.setVisibility(View.VISIBLE);
                        }
                        if (descriptionLine != null)
                        {
                            descriptionLine.setVisibility(View.VISIBLE);
                        }
                        if (descriptionText != null)
                        {
                            descriptionText.setText(trackInfoDescription);
                            descriptionText.setVisibility(View.VISIBLE);
                            final ScrollView scrollView = trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null)
                            {
                                // Posted so that the scroll runs after layout, when the new text's
                                // height allows the saved offset.
                                scrollView.post(new Runnable()
                                {
                                    @Override
                                    public void run()
                                    {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    }
                    if (!descriptionInfo)
                    {
                        if (descriptionHeading != null)
                        {
                            descriptionHeading.setVisibility(View.GONE);
                        }
                        if (descriptionLine != null)
                        {
                            descriptionLine.setVisibility(View.GONE);
                        }
                        if (descriptionText != null)
                        {
                            descriptionText.setVisibility(View.GONE);
                        }
                    }
                }
                break;

            case DIALOG_GETTING_TRACK_INFO:

                // Captured in a final local so that the callbacks below report the item this
                // lookup was started for.
                final AudioItem item = pendingTrackItem;
                if (item != null)
                {
                    if (item.trackType.isLiveStream())
                    {
                        // A URI equal to lastBadHtml is not fetched again; the dialog shows the
                        // item without station data instead.
                        boolean fetch = isNewHtml(item.uri);

                        if (fetch)
                        {
                            pendingTrackItem = item;
                            TrackInfoCallback listener = new TrackInfoCallback()
                            {
                                @Override
                                public void onTrackInfo(TrackInfo info)
                                {
                                    showTrackInfo(item, info);
                                }
                            };
                            ShoutcastInfoTask task = new ShoutcastInfoTask(listener);
                            trackInfoTask = task;
                            task.execute(new String[]{item.uri});
                        }
                        else
                        {
                            showTrackInfo(item, TrackInfo.empty()); // Also removes the pending progress dialog
                        }
                    }
                    else
                    {
                        pendingTrackItem = item;
                        final TrackInfoCallback listener = new TrackInfoCallback()
                        {
                            @Override
                            public void onTrackInfo(TrackInfo info)
                            {
                                showTrackInfo(item, info);
                            }
                        };
                        // Assets are opened by path, with the playlist folder as prefix when the
                        // folder is non-empty. Example: folder audio and URI ep1.mp3 give
                        // audio/ep1.mp3.
                        if (item.isAsset())
                        {
                            AssetInfoTask task = new AssetInfoTask(listener);
                            trackInfoTask = task;
                            try
                            {
                                String fromUri = item.uri;
                                String folder = playlist.folder;
                                String path = folder != null && !"".equals(folder) ? folder + "/" + fromUri : fromUri;
                                task.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                            }
                            catch (IOException e)
                            {
                                e.printStackTrace();
                                // If the asset cannot be opened, an empty result is posted, so the
                                // progress dialog is still replaced by the info dialog.
                                trackInfoTask = null;
                                pendingTrackItem = null;
                                if (handler != null)
                                {
                                    handler.post(new Runnable()
                                    {
                                        @Override
                                        public void run()
                                        {
                                            showTrackInfo(item, TrackInfo.empty());
                                        }
                                    });
                                }
                            }
                        }
                        else
                        {
                            // Items that are neither assets nor live streams are looked up by URI
                            // on a background task.
                            TrackInfoUrlTask task = new TrackInfoUrlTask(listener);
                            trackInfoTask = task;
                            task.execute(new String[]{item.uri});
                        }
                    }
                }
                else if (handler != null)
                {
                    // With no pending item there is nothing to fetch, so the progress dialog is
                    // removed in a posted runnable.
                    handler.post(new Runnable()
                                 {
                                     @Override
                                     public void run()
                                     {
                                         removeDialog(DIALOG_GETTING_TRACK_INFO);
                                     }
                                 }
                    );
                }
                break;
        }
    }

    //////////////////////////////////////////////////////////////////
    //
    // Settings and playlist
    //
    //////////////////////////////////////////////////////////////////

    private boolean alarmEnabled = true;
    /**
     * Feature flags for the context menu. All four default to enabled, while the share action in
     * the toolbar is off by default.
     */
    private boolean notificationEnabled = true;
    private boolean ringtoneEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareActionShown = false;

    /**
     * -1 until onCreate sets it from ActivityIds. It selects the activity title used in share
     * text.
     */
    int themeColor = -1;

    /**
     * The list the adapter shows. It is replaced by the service's instance on bind and by the
     * manager's instance on load or expand.
     */
    private Playlist playlist;


    @Override
    protected void onResume()
    {
        super.onResume();
    }

    @Override
    protected void onRestart()
    {
        // Only expandable playlists are refreshed. An EXPANDED status runs the expansion again,
        // and a SAVED status reloads the saved file with a one-day maximum age. Any other status
        // leaves the current list as it is.
        super.onRestart();

        if (playlistExpandable)
        {
            AdLoader.onActivityRestart();
            PlaylistStatus status = Podcast30029_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED)
            {
                expandPlaylist();
            }
            else if (status == PlaylistStatus.SAVED)
            {
                long timeoutMS = 1*24*3600*1000;
                loadPlaylist(timeoutMS);
            }
        }
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    @Override
    protected void onToolbarSwatchReady(int color, int textColor)
    {
        // A colour of -1 leaves toolbarColor unchanged.
        if (color != -1)
        {
            toolbarColor = color;
        }
    }
}
