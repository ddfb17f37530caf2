/*
 * Connects a ShoutcastInfoTask to Podcast30030 for one AudioItem. The task calls onError before
 * onTrackInfo, so on those errors lastBadHtml is set before showTrackInfo runs.
 */
package com.mivorio.dev245803.app720197;

/**
 * Download callback for one item. Metadata goes to the owner together with the item.
 */
final class TrackInfoDownloadCallback30030 implements ShoutcastInfoTask.DownloadCallback {

        final Podcast30030 owner;
        final AudioItem item;

        TrackInfoDownloadCallback30030(final Podcast30030 podcast, final AudioItem audioItem) {
            this.owner = podcast;
            this.item = audioItem;
        }

        @Override
        public final void onTrackInfo(final TrackInfo trackMetadata) {
            this.owner.showTrackInfo(this.item, trackMetadata);
        }

        @Override
        public final void onError(final String lastBadHtml, final int code) {
            // Only codes -1 and -3 keep lastBadHtml on the owner. Every other code is ignored.
            switch (code) {
                default: {
                    break;
                }
                // -1 is ERROR_NO_STATUS_PAGE and -3 is ERROR_BAD_HTML, so a network error (-2)
                // leaves lastBadHtml unchanged. The string is the stream address the task was
                // given.
                case -1:
                case -3: {
                    this.owner.lastBadHtml = lastBadHtml;
                }
            }
        }
    }
