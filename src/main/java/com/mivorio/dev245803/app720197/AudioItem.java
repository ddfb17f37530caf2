/*
 * A Parcelable value for one playlist track, which AudioService passes in intents, e.g. as its
 * CURRENT_ITEM extra. The uri decides where the track is opened from, through isRemote and
 * isAsset, and trackType decides streaming and expansion. Sameness for playback uses only uri,
 * title and type.
 */
package com.mivorio.dev245803.app720197;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import java.util.Locale;

/**
 * One track of a playlist: an asset name relative to the playlist folder, a device path, a
 * file: or content: URI, or an http(s) URL.
 */
public class AudioItem implements Parcelable {
    public enum TrackType {
        AUDIO, STREAM, PODCAST;

        public boolean isLiveStream() {
            return this == STREAM;
        }

        /** A podcast entry is a feed that expands into its episodes. */
        public boolean isExpandable() {
            return this == PODCAST;
        }

        /** "stream" and "podcast" (trimmed, any case); anything else is AUDIO. */
        public static TrackType fromString(final String s) {
            // Example: " Podcast " becomes PODCAST, while null or "music" becomes AUDIO. Locale.US
            // keeps lower-casing independent of the device language.
            final String type = s == null ? "" : s.trim().toLowerCase(Locale.US);
            if (type.equals("stream")) {
                return STREAM;
            }
            return type.equals("podcast") ? PODCAST : AUDIO;
        }
    }

    public String uri;
    public String title;
    public String description;
    public String pubDate;
    public int durationSeconds;
    public String artist;
    public String album;
    /**
     * Defaults to AUDIO, so items built without a type, including empty(), are plain audio.
     */
    public TrackType trackType = TrackType.AUDIO;

    AudioItem() {
    }

    public boolean isRemote() {
        final String lower = uri == null ? "" : uri.toLowerCase(Locale.US);
        return lower.startsWith("http://") || lower.startsWith("https://");
    }

    public boolean isLocalFile() {
        // True for everything else, including assets, device paths, content: URIs and an empty
        // uri.
        return !isRemote();
    }

    /** A relative name with no scheme, opened from the playlist's asset folder. */
    public boolean isAsset() {
        return !TextUtils.isEmpty(uri) && !uri.contains(":") && !uri.startsWith("/");
    }

    public boolean isLiveStream() {
        return trackType.isLiveStream();
    }

    /** Never downloaded or cached. */
    public boolean isStreamOnly() {
        return trackType.isLiveStream();
    }

    public boolean isSameAs(final AudioItem other) {
        // Description, date, duration, artist and album are ignored.
        return other != null && TextUtils.equals(uri, other.uri) && TextUtils.equals(title, other.title)
                && trackType == other.trackType;
    }

    public static boolean areSame(final AudioItem a, final AudioItem b) {
        // Two nulls count as the same; one null and one item do not.
        return a == null ? b == null : a.isSameAs(b);
    }

    /** A placeholder that is the same as no real item. */
    public static AudioItem empty() {
        // Its uri and title are null, so isSameAs matches it only to an item whose uri and title
        // are also null and whose type is AUDIO.
        return new AudioItem();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(final Parcel out, final int flags) {
        // Field order here must match createFromParcel.
        out.writeString(uri);
        out.writeString(title);
        out.writeString(description);
        out.writeString(pubDate);
        out.writeInt(durationSeconds);
        out.writeString(artist);
        out.writeString(album);
        out.writeString(trackType.name());
    }

    public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(final Parcel in) {
            final AudioItem item = new AudioItem();
            item.uri = in.readString();
            item.title = in.readString();
            item.description = in.readString();
            item.pubDate = in.readString();
            item.durationSeconds = in.readInt();
            item.artist = in.readString();
            item.album = in.readString();
            // The type goes by enum name and is read back with valueOf.
            item.trackType = TrackType.valueOf(in.readString());
            return item;
        }

        @Override
        public AudioItem[] newArray(final int size) {
            return new AudioItem[size];
        }
    };
}
