/*
 * Runs an HTTP server on a loopback port the OS picks and points the JVM's http proxy properties
 * at it, so every plain-http URL the code under test opens arrives here, with the absolute URL as
 * the request URI. Tests register canned answers for full URLs through serve before they trigger
 * any request. The handler counts each request, looks it up in the shared map and streams the body
 * in 4096-byte chunks, with an optional pause after each one. feed builds RSS documents to serve,
 * and close stops the server and removes the proxy host and port.
 */
package com.mivorio.dev245803.app720197;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Answers the app's http requests on this machine: the JVM's proxy setting sends every URL there,
 * and each absolute URL gets the answer registered for it (404 for the rest).
 */
final class LocalServer implements AutoCloseable {
    /**
     * One canned response; a delayPerChunkMs of 0 or less sends the body without pauses, and a
     * positive value makes a slow download that a test can interrupt part way.
     */
    static final class Answer {
        final int status;
        final String contentType;
        final byte[] body;
        final long delayPerChunkMs;

        Answer(final int status, final String contentType, final byte[] body, final long delayPerChunkMs) {
            this.status = status;
            this.contentType = contentType;
            this.body = body;
            this.delayPerChunkMs = delayPerChunkMs;
        }
    }

    private final HttpServer server;
    /**
     * Keyed by the full request URI string; a ConcurrentHashMap because the server's thread reads
     * it while the test thread writes to it.
     */
    private final Map<String, Answer> answers = new ConcurrentHashMap<>();
    /**
     * Counts every request, matched or not; tests compare it before and after an action to tell
     * whether a fetch happened.
     */
    final AtomicInteger requests = new AtomicInteger();

    LocalServer() throws IOException {
        // Port 0 lets the OS choose a free port; a backlog of 0 takes the system default.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            requests.incrementAndGet();
            final Answer answer = answers.get(exchange.getRequestURI().toString());
            try (OutputStream out = exchange.getResponseBody()) {
                if (answer == null) {
                    // A length of -1 tells the exchange that no body follows.
                    exchange.sendResponseHeaders(404, -1);
                    return;
                }
                exchange.getResponseHeaders().add("Content-Type", answer.contentType);
                // With the exact length declared, the response carries a Content-Length; for an
                // empty body the length is 0, which the JDK server treats as chunked encoding with
                // nothing written.
                exchange.sendResponseHeaders(answer.status, answer.body.length);
                // A 40000-byte body goes out as ten writes, nine of 4096 bytes and a last one of
                // 3136, with the pause after each.
                for (int i = 0; i < answer.body.length; i += 4096) {
                    out.write(answer.body, i, Math.min(4096, answer.body.length - i));
                    // Flushing puts each chunk on the wire before the sleep, so the client sees
                    // the download progress during a slow answer.
                    out.flush();
                    if (answer.delayPerChunkMs > 0) {
                        Thread.sleep(answer.delayPerChunkMs);
                    }
                }
            } catch (IOException | InterruptedException e) {
                // the client went away
            }
        });
        server.start();
        // Only the http proxy is set, so only plain http URLs come here; the empty nonProxyHosts
        // leaves no host that bypasses the proxy.
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(server.getAddress().getPort()));
        System.setProperty("http.nonProxyHosts", "");
    }

    LocalServer serve(final String url, final String contentType, final byte[] body) {
        // Shorthand for a 200 answer with no delay.
        return serve(url, new Answer(200, contentType, body, 0));
    }

    LocalServer serve(final String url, final Answer answer) {
        // A later call for the same URL replaces the earlier answer; returning this allows chained
        // calls.
        answers.put(url, answer);
        return this;
    }

    /**
     * One item per URL, numbered from 1: index 0 gives title Episode 1, description About 1, a
     * pubDate day of 01 and duration 1:00 (60 seconds); index 1 gives Episode 2 and 1:01.
     */
    static String feed(final String channel, final String... episodeUrls) {
        final StringBuilder xml = new StringBuilder("<?xml version=\"1.0\"?><rss version=\"2.0\" "
                + "xmlns:itunes=\"http://www.itunes.com/dtds/podcast-1.0.dtd\"><channel><title>" + channel
                + "</title><itunes:author>Host</itunes:author>");
        for (int i = 0; i < episodeUrls.length; i++) {
            xml.append("<item><title>Episode ").append(i + 1).append("</title><description>About ").append(i + 1)
                    .append("</description><pubDate>Mon, 0").append(i + 1)
                    .append(" Jun 2026 10:00:00 GMT</pubDate><itunes:duration>1:0").append(i)
                    .append("</itunes:duration><enclosure url=\"").append(episodeUrls[i])
                    .append("\" type=\"audio/mpeg\"/></item>");
        }
        // The closing item has no enclosure, so a two-URL feed still yields a two-item playlist in
        // the tests.
        return xml.append("<item><title>No audio</title></item></channel></rss>").toString();
    }

    @Override
    public void close() {
        // stop(0) waits for no open exchange to finish.
        server.stop(0);
        System.clearProperty("http.proxyHost");
        System.clearProperty("http.proxyPort");
    }
}
