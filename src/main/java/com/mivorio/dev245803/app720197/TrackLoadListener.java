package com.mivorio.dev245803.app720197;

final class TrackLoadListener implements TrackInfoFetchTask.DownloadCallback {
	final AudioItem item;
	final Podcast30032 outer;
	
	TrackLoadListener(Podcast30032 outer, AudioItem item) {
		this.outer = outer;
		this.item = item;
	}
	
	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		outer.processTrackInfo(item, trackInfo);
	}
	
	@Override
	public final void onStatus(String trackID, int statusCode) {
		// Codes -3 and -1 record the track id as failed in outer. Other codes are ignored.
		switch (statusCode) {
			case -3:
			case -1: {
				outer.failedTrackId = trackID;
				break;
			}
			default: {
				break;
			}
		}
	}
}
