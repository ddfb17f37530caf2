/*
 * Relays one item's track-info fetch to outer: a result goes to showTrackInfo with that item, and
 * an error with status -1 or -3 stores the track id in lastBadHtml, other codes being dropped.
 */
package com.mivorio.dev245803.app720197;

final class TrackLoadListener implements ShoutcastInfoTask.DownloadCallback {
	final AudioItem item;
	final Podcast30032 outer;
	
	TrackLoadListener(Podcast30032 outer, AudioItem item) {
		this.outer = outer;
		this.item = item;
	}
	
	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		outer.showTrackInfo(item, trackInfo);
	}
	
	@Override
	public final void onError(String trackID, int statusCode) {
		switch (statusCode) {
			case -3:
			case -1: {
				outer.lastBadHtml = trackID;
				break;
			}
			default: {
				break;
			}
		}
	}
}
