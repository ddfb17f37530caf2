package com.mivorio.dev245803.app720197;

final class TrackInfoDownloadCallback implements ShoutcastInfoTask.DownloadCallback {
    final Podcast30036 podcast;
	final AudioItem item;

	TrackInfoDownloadCallback(Podcast30036 podcast, AudioItem item) {
    	this.podcast = podcast;
    	this.item =item;
    }
		
    @Override
    public final void onTrackInfo(TrackInfo info) {
    	podcast.showTrackInfo(item, info);
    }
    
	@Override
	public final void onError(String html, int type) {
    	// Only result types -1 and -3 keep their status-page address. Other types leave lastBad7Html unchanged.
    	switch (type) {
    	case -1:
        case -3:
        	// Keep the address of the unusable status page for these result codes
        	podcast.lastBad7Html = html;
        	break;
        }
    }
}
