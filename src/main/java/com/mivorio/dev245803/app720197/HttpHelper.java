/*
 * Opens HTTP connections by following redirects by hand, so a caller gets a connected 2xx
 * response; it can then check the media type and stream the body to a file through a .part file
 * while reporting progress to a listener that may stop it.
 */
package com.mivorio.dev245803.app720197;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collection;
import java.util.Locale;

/**
 * HTTP downloads: opening a connection that follows redirects, checking its content type and
 * saving its body to a file.
 */
public final class HttpHelper {
    private static final int MAX_REDIRECTS = 5;
    /**
     * Progress is reported once 64 KiB more have arrived or 500 ms have passed since the last
     * report, whichever comes first.
     */
    private static final int PROGRESS_STEP_BYTES = 64 * 1024;
    private static final long PROGRESS_STEP_MILLIS = 500;

    public interface ProgressListener {
        /** Returns true when the download should stop. */
        boolean onProgress(long loadedBytes);

        void addTotalBytes(long totalBytes);
    }

    private HttpHelper() {
    }

    /**
     * A connected GET with a 2xx answer; redirects are followed, across http and https too.
     * Never null: any other outcome throws.
     */
    public static HttpURLConnection openConnection(final String url, final String accept, final String userAgent,
            final int connectTimeoutMs, final int readTimeoutMs) throws IOException {
        URL current = new URL(url);
        for (int redirects = 0; ; redirects++) {
            final HttpURLConnection connection = (HttpURLConnection) current.openConnection();
            // Redirects are followed here rather than by HttpURLConnection, which does not follow
            // a redirect that switches between http and https.
            connection.setInstanceFollowRedirects(false);
            connection.setConnectTimeout(connectTimeoutMs);
            connection.setReadTimeout(readTimeoutMs);
            if (accept != null) {
                connection.setRequestProperty("Accept", accept);
            }
            connection.setRequestProperty("User-Agent", userAgent != null ? userAgent : "Mozilla/5.0 (Linux; Android)");
            // getResponseCode sends the request and waits for the answer, so both timeouts apply
            // here.
            final int status = connection.getResponseCode();
            final String location = connection.getHeaderField("Location");
            // A 3xx without Location, or a sixth 3xx after five redirects, falls through to the
            // error branch and throws.
            if (status >= 300 && status < 400 && location != null && redirects < MAX_REDIRECTS) {
                connection.disconnect();
                // A relative Location is resolved against the address just requested, so a
                // Location of /b sends the next request to /b on that same host.
                current = new URL(current, location);
            } else if (status >= 200 && status < 300) {
                return connection;
            } else {
                connection.disconnect();
                throw new IOException("HTTP " + status + " for " + current);
            }
        }
    }

    /** Whether the response's media type is one of mimeTypes; false without a content type. */
    public static boolean matchesContentType(final HttpURLConnection connection, final Collection<String> mimeTypes) {
        final String contentType = connection.getContentType();
        if (contentType == null) {
            return false;
        }
        // Parameters are dropped and case is ignored: "Audio/MPEG; charset=x" compares as
        // audio/mpeg.
        final String mediaType = contentType.split(";", 2)[0].trim().toLowerCase(Locale.US);
        for (final String mimeType : mimeTypes) {
            if (mediaType.equals(mimeType.toLowerCase(Locale.US))) {
                return true;
            }
        }
        return false;
    }

    /**
     * Streams the body into a temporary file that replaces out only once complete. A listener that
     * asks to stop ends it without an error and without touching out.
     */
    public static void saveToFile(final HttpURLConnection connection, final File out, final ProgressListener listener)
            throws IOException {
        final File temp = new File(out.getPath() + ".part");
        try {
            // -1 when the server sends no length, in which case the listener gets no total.
            final long length = connection.getContentLengthLong();
            if (length > 0) {
                listener.addTotalBytes(length);
            }
            long loaded = 0;
            long reported = 0;
            long reportedAt = System.currentTimeMillis();
            boolean stopped = false;
            try (InputStream in = connection.getInputStream(); OutputStream os = new FileOutputStream(temp)) {
                final byte[] buffer = new byte[8192];
                for (int n; (n = in.read(buffer)) != -1; ) {
                    os.write(buffer, 0, n);
                    loaded += n;
                    final long now = System.currentTimeMillis();
                    // Checked only after a read returns, so a stalled stream reports nothing until
                    // data arrives or the read timeout fires.
                    if (loaded - reported >= PROGRESS_STEP_BYTES || now - reportedAt >= PROGRESS_STEP_MILLIS) {
                        reported = loaded;
                        reportedAt = now;
                        if (listener.onProgress(loaded)) {
                            stopped = true;
                            break;
                        }
                    }
                }
            }
            // A final report with the full count is always made, and its answer can still discard
            // the finished file.
            if (stopped || listener.onProgress(loaded)) {
                temp.delete();
            } else if (!temp.renameTo(out)) {
                // This exception is caught below, so the temporary file is removed in this case
                // too.
                throw new IOException("Unable to write " + out);
            }
        } catch (IOException e) {
            temp.delete();
            throw e;
        } finally {
            // Runs on every path, a stop and a failure included.
            connection.disconnect();
        }
    }
}
