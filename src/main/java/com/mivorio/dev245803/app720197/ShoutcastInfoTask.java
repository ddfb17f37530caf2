/*
 * Fetches and parses the SHOUTcast status page of the server a stream address points to, on
 * AsyncTask's background thread. doInBackground rebuilds the address to /7.html, reads roughly
 * MAX_PAGE_CHARS characters, and splits the body into six integers and a title. Every failure goes
 * through fail, which records a code and returns the shared empty TrackInfo. On the main thread,
 * onPostExecute first reports a nonzero code to a DownloadCallback and then always hands over the
 * result, unless the task was cancelled.
 */
package com.mivorio.dev245803.app720197;

import android.os.AsyncTask;
import android.text.Html;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/**
 * Reads a live stream's SHOUTcast v1 status page (/7.html on the stream's server): listeners,
 * status, peak, maximum, unique listeners, bitrate and the song title. A failure goes to a
 * DownloadCallback's onError first, then the empty result follows in every case.
 */
final class ShoutcastInfoTask extends AsyncTask<String, Void, TrackInfo> implements TrackInfoTask {
    /** No usable status page: unmappable address, a status other than 200, or not text. */
    static final int ERROR_NO_STATUS_PAGE = -1;
    /** Network error or time-out. */
    static final int ERROR_NETWORK = -2;
    /** A page came, but its body is not the seven-field line. */
    static final int ERROR_BAD_HTML = -3;
    /**
     * The limit is checked before each read, so the body can pass it by up to 1023 characters.
     * ISO-8859-1 gives one char per byte.
     */
    private static final int MAX_PAGE_CHARS = 8192;

    interface DownloadCallback extends TrackInfoCallback {
        void onError(String url, int code);
    }

    private TrackInfoCallback callback;
    private String url;
    /**
     * Stays 0 until fail sets it; onPostExecute treats 0 as success.
     */
    private int errorCode;

    ShoutcastInfoTask(final TrackInfoCallback callback) {
        this.callback = callback;
    }

    @Override
    protected TrackInfo doInBackground(final String... params) {
        url = params[0];
        final URL page;
        try {
            final URL stream = new URL(url);
            page = new URL(stream.getProtocol(), stream.getHost(), stream.getPort(), "/7.html");
        } catch (MalformedURLException | NullPointerException e) {
            return fail(ERROR_NO_STATUS_PAGE);
        }
        final String body;
        try {
            final HttpURLConnection connection = (HttpURLConnection) page.openConnection();
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(10000);
            try {
                final String type = connection.getContentType();
                // The finally block still runs connection.disconnect on this early return.
                if (connection.getResponseCode() != HttpURLConnection.HTTP_OK || type == null
                        || !type.toLowerCase().startsWith("text/")) {
                    return fail(ERROR_NO_STATUS_PAGE);
                }
                final StringBuilder text = new StringBuilder();
                try (InputStream in = connection.getInputStream()) {
                    final byte[] buffer = new byte[1024];
                    for (int n; text.length() < MAX_PAGE_CHARS && (n = in.read(buffer)) != -1; ) {
                        text.append(new String(buffer, 0, n, StandardCharsets.ISO_8859_1));
                    }
                }
                body = text.toString();
            } finally {
                connection.disconnect();
            }
        } catch (IOException e) {
            return fail(ERROR_NETWORK);
        }
        final String lower = body.toLowerCase();
        final int start = lower.indexOf("<body>");
        final int end = lower.indexOf("</body>");
        // Only a bare "<body>" tag matches, so "<body bgcolor=...>" takes the tag-stripping
        // branch. The 6 is the length of "<body>".
        final String content = start >= 0 && end > start ? body.substring(start + 6, end) : body.replaceAll("<[^>]*>", "");
        // The limit of 7 keeps commas inside the title: "12,1,30,100,25,128,A, B" gives fields[6]
        // = "A, B". An empty page yields one field and fails.
        final String[] fields = content.trim().split(",", 7);
        if (fields.length < 7) {
            return fail(ERROR_BAD_HTML);
        }
        final int[] numbers = new int[6];
        try {
            for (int i = 0; i < 6; i++) {
                // The order is current, status, peak, max, unique, bitrate, matching the builder
                // calls below. A non-number or an int overflow fails with ERROR_BAD_HTML.
                numbers[i] = Integer.parseInt(fields[i].trim());
            }
        } catch (NumberFormatException e) {
            return fail(ERROR_BAD_HTML);
        }
        // Html.fromHtml turns entities such as &amp; in the title back into characters.
        return new TrackInfo.Builder().currentListeners(numbers[0]).streamStatus(numbers[1]).peakListeners(numbers[2])
                .maxListeners(numbers[3]).uniqueListeners(numbers[4]).bitrate(numbers[5])
                .title(Html.fromHtml(fields[6]).toString().trim()).build();
    }

    private TrackInfo fail(final int code) {
        errorCode = code;
        return TrackInfo.empty();
    }

    @Override
    protected void onCancelled() {
        // With callback null, onPostExecute delivers nothing even if it still runs.
        callback = null;
    }

    @Override
    protected void onPostExecute(final TrackInfo info) {
        if (!isCancelled() && callback != null) {
            // A plain TrackInfoCallback gets only the empty result. onError always comes before
            // onTrackInfo.
            if (errorCode != 0 && callback instanceof DownloadCallback) {
                ((DownloadCallback) callback).onError(url, errorCode);
            }
            callback.onTrackInfo(info);
        }
    }
}
