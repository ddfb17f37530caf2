/*
 * Holds a section's episode list and builds it in three ways: PlaylistExpander reads the resource
 * arrays, or on a worker thread fetches each RSS feed entry and replaces it by its episodes;
 * PlaylistFile saves a playlist as JSON and reads it back. The track list is fixed at
 * construction, while the current index and the shuffle and repeat modes drive next() and
 * previous(). PlaylistExpander and PlaylistFile share one TaskState life cycle, PENDING, RUNNING,
 * then COMPLETED, FAILED or CANCELLED, with a cancel signalled from another thread through a
 * volatile field.
 */
package com.mivorio.dev245803.app720197;

import android.content.Context;
import android.text.TextUtils;
import android.util.Xml;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;

/**
 * A section's tracks with the current position, play order and the metadata that travels with
 * it. The track list does not change once built.
 */
public class Playlist {
    public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    /** MANUAL is a user's next or previous; AUTOMATIC is the advance at the end of a track. */
    public enum AdvanceType { MANUAL, AUTOMATIC }

    /** MANUAL keeps the order of the resource arrays, each feed's episodes at its entry. */
    public enum OrderMode { MANUAL }

    /**
     * One generator shared by every playlist for shuffle picks.
     */
    private static final Random RANDOM = new Random();

    /**
     * These fields are copied by PlaylistExpander.build(), PlaylistFile.save() and
     * PlaylistFile.toPlaylist(); a new field must be added to all three to survive a rebuild or a
     * save.
     */
    public String id;
    public String title;
    public String description;
    public String link;
    public String author;
    public String imageUrl;
    public String folder;
    public String category;
    public String filterWords;
    public String replacedText;
    public String fetchTurl;
    public String podType;
    public String baseUrl;
    public String fileName;
    public String mode;
    public long lastUpdated;
    public OrderMode orderMode = OrderMode.MANUAL;
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    public RepeatMode repeatMode = RepeatMode.OFF;
    /** A copy of the audio service's state; not stored. */
    public AudioService.PlaybackState playbackState = AudioService.PlaybackState.Stopped;
    public String activityClassName;
    /** Part of the episode screen's class name, never null or empty. */
    public String classNameFragment;

    /**
     * Copied into an unmodifiable list, so later changes to the caller's list do not show here,
     * and any add or remove throws.
     */
    private final List<AudioItem> items;
    /**
     * Either -1, meaning no track, or a valid index; setCurrentIndex(), next() and previous() keep
     * it so.
     */
    private int currentIndex = -1;

    Playlist(final List<AudioItem> items) {
        this.items = Collections.unmodifiableList(new ArrayList<>(items));
    }

    public int size() {
        return items.size();
    }

    public AudioItem getItem(final int index) {
        // Out-of-range indexes, -1 included, give null.
        return isValidIndex(index) ? items.get(index) : null;
    }

    public boolean isValidIndex(final int index) {
        return index >= 0 && index < items.size();
    }

    public int getCurrentIndex() {
        return currentIndex;
    }

    /** Values other than -1 and a valid index are ignored. */
    public void setCurrentIndex(final int index) {
        if (index == -1 || isValidIndex(index)) {
            currentIndex = index;
        }
    }

    public boolean isCurrentIndex(final int index) {
        // -1 never counts as current, even while no track is selected.
        return index != -1 && index == currentIndex;
    }

    public AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    public String getUri(final int index) {
        final AudioItem item = getItem(index);
        return item == null ? null : item.uri;
    }

    public int indexOfUri(final String uri) {
        // Returns the first track with an equal URI; a null URI or no match gives -1.
        if (uri != null) {
            for (int i = 0; i < items.size(); i++) {
                if (uri.equals(items.get(i).uri)) {
                    return i;
                }
            }
        }
        return -1;
    }

    public int indexOfItem(final AudioItem item) {
        for (int i = 0; i < items.size(); i++) {
            // Compared with AudioItem.isSameAs rather than by reference; the first match wins.
            if (items.get(i).isSameAs(item)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Moves to the next track: a random other one when shuffling, else the following one. The end
     * wraps for a manual advance and for repeat all; an automatic advance stops there with repeat
     * off and stays put with repeat one. Returns whether a track is selected.
     */
    public boolean next(final AdvanceType type) {
        final int size = items.size();
        if (size == 0) {
            return false;
        }
        // With repeat one, an automatic advance keeps a valid current track and reports it
        // selected; a manual advance moves on as usual.
        if (type == AdvanceType.AUTOMATIC && repeatMode == RepeatMode.ONE_TRACK && isValidIndex(currentIndex)) {
            return true;
        }
        // Shuffling with two or more tracks never reaches an end, so it returns true whatever the
        // repeat mode; a single track falls through to the sequential rules.
        if (shuffleMode == ShuffleMode.SHUFFLE && size > 1) {
            int index;
            do {
                index = RANDOM.nextInt(size);
            } while (index == currentIndex);
            currentIndex = index;
            return true;
        }
        // From -1 this selects track 0.
        if (currentIndex + 1 < size) {
            currentIndex++;
            return true;
        }
        // With three tracks at index 2: a manual advance or repeat all goes to 0; an automatic
        // advance with repeat off returns false and leaves the index at 2.
        if (type == AdvanceType.MANUAL || repeatMode == RepeatMode.ALL_TRACKS) {
            currentIndex = 0;
            return true;
        }
        return false;
    }

    /** Moves back one track, from the first to the last, and from none to the first. */
    public boolean previous() {
        final int size = items.size();
        if (size == 0) {
            return false;
        }
        // With four tracks, -1 goes to 0, 0 goes to 3 and 2 goes to 1; shuffle and repeat are not
        // consulted.
        currentIndex = currentIndex == -1 ? 0 : currentIndex == 0 ? size - 1 : currentIndex - 1;
        return true;
    }

    /** Same content, possibly another instance. */
    public boolean isSameAs(final Playlist other) {
        // Only the id and the tracks, in order, are compared; title, modes, current index and
        // other metadata may differ.
        if (other == null || !TextUtils.equals(id, other.id) || other.size() != size()) {
            return false;
        }
        for (int i = 0; i < items.size(); i++) {
            if (!items.get(i).isSameAs(other.items.get(i))) {
                return false;
            }
        }
        return true;
    }

    public boolean isSameInstance(final Object other) {
        return this == other;
    }

    /** Made before each identity check; a playlist holds no shared state to check. */
    public static void checkState() {
    }

    /** Whether some entry of the arrays is a feed with an http(s) address. */
    public static boolean isExpandable(final Context context, final int trackTypesResId, final int trackFilesResId) {
        final String[] types = context.getResources().getStringArray(trackTypesResId);
        final String[] files = context.getResources().getStringArray(trackFilesResId);
        // Entries are paired by index up to the shorter array; a throwaway AudioItem is built only
        // to ask isRemote() about the file.
        for (int i = 0; i < types.length && i < files.length; i++) {
            final AudioItem probe = new AudioItem();
            probe.uri = files[i];
            if (AudioItem.TrackType.fromString(types[i]).isExpandable() && probe.isRemote()) {
                return true;
            }
        }
        return false;
    }

    private static String classNameFragment(final String id, final String activityClassName) {
        // The part before the first slash of the id, or the whole id when it has no slash or
        // starts with one; news/daily gives news.
        if (!TextUtils.isEmpty(id)) {
            final int slash = id.indexOf('/');
            return slash > 0 ? id.substring(0, slash) : id;
        }
        if (!TextUtils.isEmpty(activityClassName)) {
            // Without an id, the simple name after the last dot, as a.b.EpisodeActivity gives
            // EpisodeActivity; without either, the full name of Playlist, so the result is never
            // empty.
            return activityClassName.substring(activityClassName.lastIndexOf('.') + 1);
        }
        return Playlist.class.getName();
    }

    /**
     * Builds a playlist: from the resource arrays on the main thread, or on a worker thread by
     * expanding each feed entry into its episodes.
     */
    public static class PlaylistExpander {
        /**
         * Mirrors the Playlist fields and is set by the caller before build(); readFeed() also
         * fills description, link, imageUrl and author where they are still null.
         */
        public String id;
        public String title;
        public String description;
        public String link;
        public String author;
        public String imageUrl;
        public String folder;
        public String category;
        public String filterWords;
        public String replacedText;
        public String fetchTurl;
        public String podType;
        public String baseUrl;
        public String fileName;
        public String mode;
        public long lastUpdated;
        public OrderMode orderMode = OrderMode.MANUAL;
        public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;
        public String detailActivityClassName;

        /**
         * Tracks collected by fromResources() and expand(); both append, so calling both, or one
         * twice, gives the lists in call order.
         */
        private final List<AudioItem> items = new ArrayList<>();
        /**
         * Set by either filler; build() then stamps lastUpdated with the current time instead of
         * the field.
         */
        private boolean tracksAdded;
        /**
         * Volatile because cancel() writes it from another thread while expand() runs.
         */
        private volatile PlaylistFile.TaskState state = PlaylistFile.TaskState.PENDING;
        /**
         * The feed connection currently open, kept so cancel() can disconnect it from another
         * thread.
         */
        private volatile HttpURLConnection connection;

        /**
         * The context is not used; every field keeps its default.
         */
        public PlaylistExpander(final Context context) {
        }

        public PlaylistExpander(final String id, final String title) {
            this.id = id;
            this.title = title;
        }

        public PlaylistExpander fromResources(final Context context, final int filesResId, final int titlesResId,
                final int descriptionsResId, final int trackTypesResId) {
            // Runs on the calling thread without checking or changing state, and adds feed entries
            // as they are, without fetching them.
            final String[] files = context.getResources().getStringArray(filesResId);
            for (int i = 0; i < files.length; i++) {
                // The other arrays are read from resources again for each entry.
                items.add(entry(i, files, context.getResources().getStringArray(titlesResId),
                        context.getResources().getStringArray(descriptionsResId),
                        context.getResources().getStringArray(trackTypesResId)));
            }
            tracksAdded = true;
            return this;
        }

        /** Like fromResources, but every feed entry is fetched and replaced by its episodes. */
        public PlaylistExpander expand(final String[] files, final String[] titles, final String[] descriptions,
                final String[] trackTypes) {
            // Only a PENDING expander runs; a second call, or one after cancel(), returns at once
            // with the items unchanged.
            if (state != PlaylistFile.TaskState.PENDING) {
                return this;
            }
            state = PlaylistFile.TaskState.RUNNING;
            try {
                // Set before the loop, so build() stamps the time even when the arrays are empty.
                tracksAdded = true;
                // A cancel is noticed between entries, and inside readFeed() during both the
                // download and the parse.
                for (int i = 0; i < files.length && !isCancelled(); i++) {
                    final AudioItem item = entry(i, files, titles, descriptions, trackTypes);
                    if (item.trackType.isExpandable()) {
                        // The feed entry itself is not kept: its episodes take its place, in feed
                        // order, so an empty feed leaves nothing for that entry.
                        readFeed(item.uri, item.title);
                    } else {
                        items.add(item);
                    }
                }
                // A cancel during the loop has already set CANCELLED, which must not be
                // overwritten by COMPLETED.
                if (state == PlaylistFile.TaskState.RUNNING) {
                    state = PlaylistFile.TaskState.COMPLETED;
                }
            } catch (IOException | XmlPullParserException | RuntimeException e) {
                // One bad feed fails the whole expansion, and build() then returns null even
                // though earlier items remain in the list. A cancel reaches here as an IOException
                // from the disconnected stream, so CANCELLED is kept.
                if (state != PlaylistFile.TaskState.CANCELLED) {
                    state = PlaylistFile.TaskState.FAILED;
                }
            }
            return this;
        }

        private static AudioItem entry(final int i, final String[] files, final String[] titles,
                final String[] descriptions, final String[] trackTypes) {
            final AudioItem item = new AudioItem();
            item.uri = files[i];
            // Index i must be valid for files; a shorter titles or descriptions array leaves that
            // field null.
            item.title = i < titles.length ? titles[i] : null;
            item.description = i < descriptions.length ? descriptions[i] : null;
            item.trackType = AudioItem.TrackType.fromString(i < trackTypes.length ? trackTypes[i] : null);
            return item;
        }

        private void readFeed(final String url, final String entryTitle) throws IOException, XmlPullParserException {
            // The connection goes into the field before the read so cancel() can break it off;
            // connect timeout 30 s, read timeout 60 s, default user agent.
            connection = HttpHelper.openConnection(url, "application/rss+xml, application/xml, text/xml, */*", null, 30000, 60000);
            final byte[] body;
            try (InputStream in = connection.getInputStream()) {
                final ByteArrayOutputStream buffer = new ByteArrayOutputStream();
                final byte[] chunk = new byte[8192];
                // The whole body is buffered in memory first; a cancel ends the read early and the
                // partial body is dropped at the check below.
                for (int n; (n = in.read(chunk)) != -1 && !isCancelled(); ) {
                    buffer.write(chunk, 0, n);
                }
                body = buffer.toByteArray();
            } finally {
                connection.disconnect();
            }
            if (isCancelled()) {
                return;
            }
            final XmlPullParser parser = Xml.newPullParser();
            // With namespaces on, getNamespace() returns the namespace URI, or an empty string for
            // plain RSS tags, so any URI containing itunes marks the iTunes tags.
            parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, true);
            parser.setInput(new java.io.ByteArrayInputStream(body), null);
            String channelTitle = null;
            String channelAuthor = null;
            AudioItem episode = null;
            String summary = null;
            final List<AudioItem> episodes = new ArrayList<>();
            for (int event = parser.next(); event != XmlPullParser.END_DOCUMENT && !isCancelled(); event = parser.next()) {
                if (event == XmlPullParser.START_TAG) {
                    final String name = parser.getName();
                    final boolean itunes = parser.getNamespace().contains("itunes");
                    if (!itunes && name.equals("item")) {
                        // A new item starts a fresh episode and forgets the previous item's
                        // summary.
                        episode = new AudioItem();
                        summary = null;
                    } else if (episode == null) {
                        // Tags outside an item are channel data, including those that come after
                        // the items; only the first plain title is kept.
                        if (!itunes && name.equals("title") && channelTitle == null) {
                            channelTitle = parser.nextText().trim();
                        } else if (itunes && name.equals("author")) {
                            // The last iTunes author outside an item wins.
                            channelAuthor = parser.nextText().trim();
                        } else if (!itunes && name.equals("description") && description == null) {
                            // These are the expander's own fields, so values set before expand()
                            // or by an earlier feed are kept.
                            description = parser.nextText().trim();
                        } else if (!itunes && name.equals("link") && link == null) {
                            link = parser.nextText().trim();
                        } else if (itunes && name.equals("image") && imageUrl == null) {
                            imageUrl = parser.getAttributeValue(null, "href");
                        }
                    } else if (!itunes && name.equals("enclosure")) {
                        // Only the enclosure URL is read; a later enclosure in the same item
                        // replaces an earlier one.
                        episode.uri = parser.getAttributeValue(null, "url");
                    } else if (!itunes && name.equals("title")) {
                        episode.title = parser.nextText().trim();
                    } else if (!itunes && name.equals("description")) {
                        episode.description = parser.nextText().trim();
                    } else if (itunes && name.equals("summary")) {
                        // Kept aside and used only when the item has no plain description.
                        summary = parser.nextText().trim();
                    } else if (!itunes && name.equals("pubDate")) {
                        episode.pubDate = parser.nextText().trim();
                    } else if (itunes && name.equals("duration")) {
                        episode.durationSeconds = parseDuration(parser.nextText());
                    } else if (itunes && name.equals("author")) {
                        episode.artist = parser.nextText().trim();
                    }
                } else if (event == XmlPullParser.END_TAG && episode != null && parser.getName().equals("item")) {
                    // An item without an enclosure URL is dropped.
                    if (!TextUtils.isEmpty(episode.uri)) {
                        if (episode.description == null) {
                            episode.description = summary;
                        }
                        episodes.add(episode);
                    }
                    episode = null;
                }
            }
            // Runs after the whole feed, so a channel author placed after the items still fills
            // episodes that have none; album is the channel title, else the resource entry's
            // title.
            for (final AudioItem item : episodes) {
                if (item.artist == null) {
                    item.artist = channelAuthor;
                }
                item.album = channelTitle != null ? channelTitle : entryTitle;
            }
            // A preset author, or one from an earlier feed, is kept.
            if (author == null) {
                author = channelAuthor;
            }
            // Reached after a cancel during the parse too, but build() then returns null.
            items.addAll(episodes);
        }

        /** H:MM:SS, MM:SS or seconds; 0 when invalid. */
        static int parseDuration(final String text) {
            // Each colon-separated part shifts the total by 60: "1:02:03" gives (1×60+2)×60+3 =
            // 3723 and "90" gives 90; any non-number, an empty string included, gives 0, and a
            // negative total becomes 0.
            int seconds = 0;
            try {
                for (final String part : text.trim().split(":")) {
                    seconds = seconds * 60 + Integer.parseInt(part.trim());
                }
            } catch (NumberFormatException e) {
                return 0;
            }
            return Math.max(seconds, 0);
        }

        /** Null only when expand() failed or was cancelled. */
        public Playlist build() {
            // A PENDING expander, filled only by fromResources(), builds normally.
            if (state == PlaylistFile.TaskState.FAILED || state == PlaylistFile.TaskState.CANCELLED) {
                return null;
            }
            final Playlist playlist = new Playlist(items);
            playlist.id = id;
            playlist.title = title;
            playlist.description = description;
            playlist.link = link;
            playlist.author = author;
            playlist.imageUrl = imageUrl;
            // A null folder falls back to the id.
            playlist.folder = folder != null ? folder : id;
            playlist.category = category;
            playlist.filterWords = filterWords;
            playlist.replacedText = replacedText;
            playlist.fetchTurl = fetchTurl;
            playlist.podType = podType;
            playlist.baseUrl = baseUrl;
            playlist.fileName = fileName;
            playlist.mode = mode;
            playlist.lastUpdated = tracksAdded ? System.currentTimeMillis() : lastUpdated;
            playlist.orderMode = orderMode;
            playlist.shuffleMode = shuffleMode;
            playlist.repeatMode = repeatMode;
            playlist.activityClassName = detailActivityClassName;
            // Never null or empty, as classNameFragment() guarantees.
            playlist.classNameFragment = classNameFragment(id, detailActivityClassName);
            return playlist;
        }

        /** Callable from any thread; stops a running fetch. */
        public void cancel() {
            // State is set before disconnecting so the read that fails on the closed connection is
            // seen as a cancel, not a failure. Called before expand(), it makes expand() do
            // nothing and build() return null.
            state = PlaylistFile.TaskState.CANCELLED;
            // Read into a local once, since the field is volatile and written by the expanding
            // thread.
            final HttpURLConnection open = connection;
            if (open != null) {
                open.disconnect();
            }
        }

        public boolean isCancelled() {
            return state == PlaylistFile.TaskState.CANCELLED;
        }

        public boolean isPending() {
            return state == PlaylistFile.TaskState.PENDING;
        }

        public boolean isRunning() {
            return state == PlaylistFile.TaskState.RUNNING;
        }
    }

    /**
     * A playlist saved as JSON in the app's private files, with the time its tracks were built.
     */
    public static class PlaylistFile {
        /**
         * Life cycle shared with PlaylistExpander.
         */
        public enum TaskState { PENDING, RUNNING, COMPLETED, FAILED, CANCELLED }

        /**
         * Public and volatile so another thread can set CANCELLED; load() and save() check it
         * between steps.
         */
        public volatile TaskState state = TaskState.PENDING;
        /** When the saved tracks were built, in ms since the epoch. */
        public long lastModified;

        /**
         * Null for the loading constructor; save() needs a playlist.
         */
        private final Playlist playlist;
        /**
         * Set only by a load() that parsed the file; null until then.
         */
        private JSONObject json;

        public PlaylistFile() {
            this(null);
        }

        public PlaylistFile(final Playlist playlist) {
            this.playlist = playlist;
        }

        public void load(final Context context, final String filename) throws IOException {
            // A cancelled file stays cancelled: load() returns without reading.
            if (isCancelled()) {
                return;
            }
            state = TaskState.RUNNING;
            final String text;
            // openFileInput reads from the app's private files directory and throws
            // FileNotFoundException when the file is absent; read errors pass to the caller.
            try (InputStream in = context.openFileInput(filename)) {
                final ByteArrayOutputStream buffer = new ByteArrayOutputStream();
                final byte[] chunk = new byte[8192];
                for (int n; (n = in.read(chunk)) != -1; ) {
                    // Checked for each chunk; a cancel returns with the state left at CANCELLED
                    // and json untouched.
                    if (isCancelled()) {
                        return;
                    }
                    buffer.write(chunk, 0, n);
                }
                text = buffer.toString(StandardCharsets.UTF_8.name());
            }
            if (isCancelled()) {
                return;
            }
            try {
                json = new JSONObject(text);
                lastModified = json.optLong("lastUpdated");
                // A missing or zero lastUpdated falls back to the file's modification time.
                if (lastModified == 0) {
                    lastModified = context.getFileStreamPath(filename).lastModified();
                }
                state = TaskState.COMPLETED;
            } catch (JSONException e) {
                // Malformed JSON sets FAILED without throwing; json keeps its old value, so
                // toPlaylist() must not be called.
                state = TaskState.FAILED;
            }
        }

        public Playlist toPlaylist(final Context context) {
            // Needs a load() that reached COMPLETED; before that json is null.
            final JSONArray array = json.optJSONArray("items");
            final List<AudioItem> items = new ArrayList<>();
            for (int i = 0; array != null && i < array.length(); i++) {
                final JSONObject o = array.optJSONObject(i);
                final AudioItem item = new AudioItem();
                item.uri = string(o, "uri");
                item.title = string(o, "title");
                item.description = string(o, "description");
                item.pubDate = string(o, "pubDate");
                // A missing duration reads as 0.
                item.durationSeconds = o.optInt("durationSeconds");
                item.artist = string(o, "artist");
                item.album = string(o, "album");
                item.trackType = AudioItem.TrackType.fromString(o.optString("trackType"));
                items.add(item);
            }
            final Playlist p = new Playlist(items);
            p.id = string(json, "id");
            p.folder = string(json, "folder");
            p.title = string(json, "title");
            p.description = string(json, "description");
            p.link = string(json, "link");
            p.author = string(json, "author");
            p.imageUrl = string(json, "imageUrl");
            p.category = string(json, "category");
            p.lastUpdated = json.optLong("lastUpdated");
            p.filterWords = string(json, "filterWords");
            p.replacedText = string(json, "replacedText");
            p.fetchTurl = string(json, "fetchTurl");
            p.podType = string(json, "podType");
            p.baseUrl = string(json, "baseUrl");
            p.fileName = string(json, "fileName");
            p.mode = string(json, "mode");
            // valueOf throws IllegalArgumentException for a stored name that matches no constant.
            p.orderMode = OrderMode.valueOf(json.optString("orderMode", OrderMode.MANUAL.name()));
            p.shuffleMode = ShuffleMode.valueOf(json.optString("shuffleMode", ShuffleMode.SEQUENTIAL.name()));
            p.repeatMode = RepeatMode.valueOf(json.optString("repeatMode", RepeatMode.OFF.name()));
            p.activityClassName = string(json, "activityClassName");
            // Files without the key get the fragment derived again from the id and activity class
            // name.
            p.classNameFragment = json.isNull("classNameFragment") ? classNameFragment(p.id, p.activityClassName)
                    : json.optString("classNameFragment");
            return p;
        }

        private static String string(final JSONObject o, final String key) {
            // Missing keys and JSON nulls both read back as null, not as an empty string or
            // "null".
            return o.isNull(key) ? null : o.optString(key);
        }

        /** Writes a temporary file and renames it over the old one; a cancel keeps the old file. */
        public void save(final Context context, final String filename) throws IOException {
            // Unlike load(), a cancelled save is reported by throwing.
            if (isCancelled()) {
                throw new IOException("Playlist save cancelled: " + filename);
            }
            state = TaskState.RUNNING;
            final File target = context.getFileStreamPath(filename);
            // Written beside the target first, so a crash or cancel during the write leaves the
            // old file whole.
            final File temp = new File(target.getPath() + ".tmp");
            try {
                final JSONObject o = new JSONObject();
                o.put("version", 1);
                // put() with a null value leaves the key out, so null fields are absent and read
                // back as null by string().
                o.put("id", playlist.id).put("folder", playlist.folder).put("title", playlist.title)
                        .put("description", playlist.description).put("link", playlist.link)
                        .put("author", playlist.author).put("imageUrl", playlist.imageUrl)
                        .put("category", playlist.category).put("lastUpdated", playlist.lastUpdated)
                        .put("filterWords", playlist.filterWords).put("replacedText", playlist.replacedText)
                        .put("fetchTurl", playlist.fetchTurl).put("podType", playlist.podType)
                        .put("baseUrl", playlist.baseUrl).put("fileName", playlist.fileName).put("mode", playlist.mode)
                        .put("orderMode", playlist.orderMode.name()).put("shuffleMode", playlist.shuffleMode.name())
                        .put("repeatMode", playlist.repeatMode.name())
                        .put("activityClassName", playlist.activityClassName)
                        .put("classNameFragment", playlist.classNameFragment);
                final JSONArray array = new JSONArray();
                // Tracks are stored in list order; the current index and playback state are not
                // saved.
                for (final AudioItem item : playlist.items) {
                    array.put(new JSONObject().put("uri", item.uri).put("title", item.title)
                            .put("description", item.description).put("pubDate", item.pubDate)
                            .put("durationSeconds", item.durationSeconds).put("artist", item.artist)
                            .put("album", item.album).put("trackType", item.trackType.name()));
                }
                o.put("items", array);
                // The stream is closed before the rename, so the temporary file is complete when
                // it replaces the target.
                try (OutputStream out = new FileOutputStream(temp)) {
                    out.write(o.toString().getBytes(StandardCharsets.UTF_8));
                }
            } catch (JSONException e) {
                state = TaskState.FAILED;
                throw new IOException(e);
            }
            // A cancel that arrived during the write still discards the new file and keeps the old
            // one.
            if (isCancelled() || !temp.renameTo(target)) {
                temp.delete();
                throw new IOException("Playlist not saved: " + filename);
            }
            state = TaskState.COMPLETED;
        }

        public boolean isPending() {
            return state == TaskState.PENDING;
        }

        public boolean isRunning() {
            return state == TaskState.RUNNING;
        }

        public boolean isCancelled() {
            return state == TaskState.CANCELLED;
        }

        public boolean isFailed() {
            return state == TaskState.FAILED;
        }
    }
}
