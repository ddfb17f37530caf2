package com.mivorio.dev245803.app720197;

final class TrackInfoDownloadCallback implements TrackInfoFetchTask.DownloadCallback {
    final Podcast30036 podcast;
	final AudioItem item;

	TrackInfoDownloadCallback(Podcast30036 podcast, AudioItem item) {
    	this.podcast = podcast;
    	this.item =item;
    }
		
    @Override
    public final void onTrackInfoFetched(FetchedTrackInfo info) {
    	podcast.showTrackInfo(item, info);
    }
    
	@Override
	public final void onHtmlResult(String html, int type) {
    	// Only result types -1 and -3 keep their HTML. Other types leave lastBad7Html unchanged.
    	switch (type) {
    	case -1:
        case -3:
        	// Stash a copy of the HTML for these result codes
        	podcast.lastBad7Html = html;
        	break;
        }
    }
}
