/*
 * Holds one CacheItem per episode URL behind the instance lock and moves the whole set two ways:
 * write and read for the file that AudioCacheSaver and AudioCacheLoader handle, and Parcelable for
 * intent extras between services. Put methods create a missing entry on first use, and get methods
 * answer defaults for unknown keys. State changes reach the single listener after the lock is
 * released. File names in the cache directory come from a SHA-1 of the URL.
 */
package com.mivorio.dev245803.app720197;

import android.os.Environment;
import android.os.Parcel;
import android.os.Parcelable;
import android.webkit.URLUtil;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.Map;

/**
 * The audio cache of one section, keyed by episode URL. isDownloaded(url) asks whether the file
 * is downloaded; getInt/putInt hold the saved playback position, getString and
 * putString the local file path, getUrl the download target path and getName the cache directory.
 */
public class AudioCacheMap implements CacheStore, Parcelable {
    /** Placeholder that a service replaces with a map of its own. */
    public static final AudioCacheMap EMPTY = new AudioCacheMap();
    /**
     * Written first by write() and checked by read(); a file with any other number is rejected, so
     * the loader falls back to an empty map.
     */
    private static final int VERSION = 1;

    /**
     * The key is the episode URL; all access goes through synchronized methods or blocks on this.
     */
    private final Map<String, CacheItem> items = new HashMap<>();
    /**
     * Starts at the default path below external storage; read() and the parcel creator overwrite
     * it with the stored value.
     */
    private String directory;
    /**
     * At most one listener: setting another replaces it, and null turns notification off.
     */
    private Listener listener;

    public AudioCacheMap() {
        directory = new File(Environment.getExternalStorageDirectory(),
                "Android/data/com.mivorio.dev245803.app720197/files/audio_cache").getAbsolutePath();
    }

    /**
     * Lazily creates and stores the entry, so after any put contains(key) is true; every caller
     * already holds the lock.
     */
    private CacheItem entry(final String key) {
        CacheItem item = items.get(key);
        if (item == null) {
            item = new CacheItem();
            items.put(key, item);
        }
        return item;
    }

    @Override
    public synchronized boolean contains(final String key) {
        return items.containsKey(key);
    }

    @Override
    public synchronized void setListener(final Listener listener) {
        this.listener = listener;
    }

    /** Whether the file of key is downloaded. */
    @Override
    public synchronized boolean isDownloaded(final String key) {
        final CacheItem item = items.get(key);
        return item != null && item.downloaded;
    }

    @Override
    public synchronized void putInt(final String key, final int number) {
        entry(key).position = number;
    }

    @Override
    public synchronized String getName() {
        return directory;
    }

    @Override
    public void putTyped(final String key, final int number, final CacheItem.CacheState state) {
        // The listener is picked inside the lock but called outside it, so it runs without this
        // map's monitor held. It is called only when the state really changes, e.g. QUEUED to
        // DOWNLOADING, not QUEUED to QUEUED.
        final Listener notify;
        synchronized (this) {
            final CacheItem item = entry(key);
            item.position = number;
            notify = item.state != state ? listener : null;
            item.state = state;
        }
        if (notify != null) {
            notify.onItemChanged(key, state);
        }
    }

    @Override
    public void putItem(final String key, final CacheItem.CacheState state) {
        // Same as putTyped, but it leaves the saved position untouched.
        final Listener notify;
        synchronized (this) {
            final CacheItem item = entry(key);
            notify = item.state != state ? listener : null;
            item.state = state;
        }
        if (notify != null) {
            notify.onItemChanged(key, state);
        }
    }

    @Override
    public synchronized void putString(final String key, final String value) {
        entry(key).path = value;
    }

    @Override
    public synchronized void putBoolean(final String key, final boolean value) {
        entry(key).downloaded = value;
    }

    @Override
    public synchronized String getString(final String key) {
        final CacheItem item = items.get(key);
        // Unknown keys and entries without a path both give an empty string, never null.
        return item == null || item.path == null ? "" : item.path;
    }

    @Override
    public synchronized int getInt(final String key) {
        final CacheItem item = items.get(key);
        // -1 for a key that has no entry.
        return item == null ? -1 : item.position;
    }

    /** The download target: an absolute path in the cache directory. */
    @Override
    public String getUrl(final String key) {
        // Goes through getName() so the directory is read under the lock; the file need not exist
        // yet.
        return new File(getName(), getFileName(key)).getAbsolutePath();
    }

    /** A name unique to the URL, since hosts reuse names such as audio.mp3. */
    @Override
    public String getFileName(final String key) {
        // guessFileName supplies only the extension. For a URL ending in audio.mp3 the extension
        // is .mp3, and the result is the 40 hex digits of the 20-byte digest followed by .mp3;
        // with no dot the name is the bare hex.
        final String guessed = URLUtil.guessFileName(key, null, null);
        final int dot = guessed.lastIndexOf('.');
        final String extension = dot >= 0 ? guessed.substring(dot) : "";
        try {
            final StringBuilder hex = new StringBuilder();
            for (final byte b : MessageDigest.getInstance("SHA-1").digest(key.getBytes(StandardCharsets.UTF_8))) {
                // %02x keeps the leading zero of small bytes, so every byte gives exactly two
                // digits.
                hex.append(String.format("%02x", b));
            }
            return hex + extension;
        } catch (NoSuchAlgorithmException e) {
            // Every Java platform must provide SHA-1, so this is not expected to be reached.
            throw new IllegalStateException(e);
        }
    }

    @Override
    public synchronized CacheItem getItem(final String key) {
        final CacheItem item = items.get(key);
        // Unknown keys get CacheItem.empty(), which is not put into the map.
        return item == null ? CacheItem.empty() : item;
    }

    @Override
    public synchronized CacheItem.CacheState getType(final String key) {
        final CacheItem item = items.get(key);
        return item == null ? CacheItem.CacheState.NONE : item.state;
    }

    /** Writes the directory and every entry, states by name. */
    synchronized void write(final DataOutputStream out) throws IOException {
        // Field order here must match read() exactly; changing it means changing read() and
        // VERSION together.
        out.writeInt(VERSION);
        out.writeUTF(directory);
        out.writeInt(items.size());
        for (final Map.Entry<String, CacheItem> entry : items.entrySet()) {
            out.writeUTF(entry.getKey());
            // States are stored by enum name, so renaming a constant makes old entries read as
            // NONE, while reordering the constants is harmless.
            out.writeUTF(entry.getValue().state.name());
            out.writeInt(entry.getValue().position);
            // writeUTF cannot take null, so a missing path is stored as an empty string and comes
            // back as one.
            out.writeUTF(entry.getValue().path == null ? "" : entry.getValue().path);
            out.writeBoolean(entry.getValue().downloaded);
        }
    }

    /**
     * Reads what write() wrote. An unknown state reads as NONE, and an interrupted download as
     * QUEUED, so that it resumes.
     */
    static AudioCacheMap read(final DataInputStream in) throws IOException {
        if (in.readInt() != VERSION) {
            throw new IOException("Unknown cache file version");
        }
        final AudioCacheMap map = new AudioCacheMap();
        map.directory = in.readUTF();
        // A count of zero or less reads no entries.
        for (int n = in.readInt(); n > 0; n--) {
            final String key = in.readUTF();
            final CacheItem item = new CacheItem();
            try {
                item.state = CacheItem.CacheState.valueOf(in.readUTF());
            } catch (IllegalArgumentException e) {
                item.state = CacheItem.CacheState.NONE;
            }
            if (item.state == CacheItem.CacheState.DOWNLOADING) {
                item.state = CacheItem.CacheState.QUEUED;
            }
            item.position = in.readInt();
            item.path = in.readUTF();
            item.downloaded = in.readBoolean();
            map.items.put(key, item);
        }
        return map;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public synchronized void writeToParcel(final Parcel out, final int flags) {
        // Order must match createFromParcel. Unlike write(), a null path is written as null and
        // comes back null.
        out.writeString(directory);
        out.writeInt(items.size());
        for (final Map.Entry<String, CacheItem> entry : items.entrySet()) {
            out.writeString(entry.getKey());
            out.writeString(entry.getValue().state.name());
            out.writeInt(entry.getValue().position);
            out.writeString(entry.getValue().path);
            out.writeInt(entry.getValue().downloaded ? 1 : 0);
        }
    }

    public static final Parcelable.Creator<AudioCacheMap> CREATOR = new Parcelable.Creator<AudioCacheMap>() {
        @Override
        public AudioCacheMap createFromParcel(final Parcel in) {
            final AudioCacheMap map = new AudioCacheMap();
            map.directory = in.readString();
            for (int n = in.readInt(); n > 0; n--) {
                final String key = in.readString();
                final CacheItem item = new CacheItem();
                // Unlike read(), there is no fallback here: an unknown state name makes valueOf
                // throw IllegalArgumentException.
                item.state = CacheItem.CacheState.valueOf(in.readString());
                item.position = in.readInt();
                item.path = in.readString();
                // Booleans travel as an int, where nonzero means true.
                item.downloaded = in.readInt() != 0;
                map.items.put(key, item);
            }
            return map;
        }

        @Override
        public AudioCacheMap[] newArray(final int size) {
            return new AudioCacheMap[size];
        }
    };
}
