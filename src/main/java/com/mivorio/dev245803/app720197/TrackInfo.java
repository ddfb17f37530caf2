/*
 * Immutable result of a track-info lookup, made only through Builder. The private constructor
 * copies the builder's values and turns any null string into "", so readers need no null checks;
 * ints default to 0. EMPTY is built once at class load from an untouched builder and handed out by
 * empty(), which ShoutcastInfoTask returns on every failure.
 */
package com.mivorio.dev245803.app720197;

/**
 * What a track-info fetch found: the tags of a file, or the status-page figures of a live stream.
 * Strings are never null; empty() is one shared instance, compared by reference.
 */
final class TrackInfo {
    /**
     * All strings are "" and all ints 0. A Builder built with no setters gives equal content but a
     * different object, so a reference check against empty() does not match it.
     */
    private static final TrackInfo EMPTY = new Builder().build();

    final String artist;
    final String album;
    final String year;
    final String genre;
    final String duration;
    /** 0 when the stream is offline. */
    final int streamStatus;
    final int currentListeners;
    final int uniqueListeners;
    final int peakListeners;
    final int maxListeners;
    final int bitrate;
    /**
     * Private behind getSongTitle; filled from Builder.title.
     */
    private final String songTitle;

    private TrackInfo(final Builder b) {
        // Strings are copied through text and numbers as they are, so later setter calls on the
        // same builder leave an instance already built unchanged.
        songTitle = text(b.title);
        artist = text(b.artist);
        album = text(b.album);
        year = text(b.year);
        genre = text(b.genre);
        duration = text(b.duration);
        streamStatus = b.streamStatus;
        currentListeners = b.currentListeners;
        uniqueListeners = b.uniqueListeners;
        peakListeners = b.peakListeners;
        maxListeners = b.maxListeners;
        bitrate = b.bitrate;
    }

    private static String text(final String s) {
        // For example, text(null) gives "" and text("Rock") gives "Rock".
        return s == null ? "" : s;
    }

    /** The stream's song title or the file's tag title; "" when none. */
    String getSongTitle() {
        return songTitle;
    }

    static TrackInfo empty() {
        return EMPTY;
    }

    /**
     * Mutable and reusable; each setter stores its value and returns the builder for chaining.
     * Unset strings stay null until build turns them into "". For example, new
     * Builder().bitrate(128).build() has bitrate 128 and title "".
     */
    static final class Builder {
        private String title;
        private String artist;
        private String album;
        private String year;
        private String duration;
        private String genre;
        private int streamStatus;
        private int currentListeners;
        private int uniqueListeners;
        private int peakListeners;
        private int maxListeners;
        private int bitrate;

        public Builder() {
        }

        Builder title(final String value) {
            title = value;
            return this;
        }

        Builder artist(final String value) {
            artist = value;
            return this;
        }

        Builder album(final String value) {
            album = value;
            return this;
        }

        Builder year(final String value) {
            year = value;
            return this;
        }

        Builder duration(final String value) {
            duration = value;
            return this;
        }

        Builder genre(final String value) {
            genre = value;
            return this;
        }

        Builder streamStatus(final int value) {
            streamStatus = value;
            return this;
        }

        Builder currentListeners(final int value) {
            currentListeners = value;
            return this;
        }

        Builder uniqueListeners(final int value) {
            uniqueListeners = value;
            return this;
        }

        Builder peakListeners(final int value) {
            peakListeners = value;
            return this;
        }

        Builder maxListeners(final int value) {
            maxListeners = value;
            return this;
        }

        Builder bitrate(final int value) {
            bitrate = value;
            return this;
        }

        /** Always a new instance, never empty(). */
        TrackInfo build() {
            return new TrackInfo(this);
        }
    }
}
