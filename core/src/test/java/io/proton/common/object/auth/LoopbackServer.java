package io.proton.common.object.auth;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.time.OffsetDateTime;
import java.time.format.DateTimeFormatter;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedDeque;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * An HTTP server on 127.0.0.1 and an ephemeral port that gives the queued answers in turn, the
 * last one again and again, and records each request as "METHOD /path?query" and its headers.
 */
public final class LoopbackServer implements AutoCloseable {
    private final HttpServer server;
    /**
     * Each entry is {Integer status, String body}, cast as such when answering.
     */
    private final ConcurrentLinkedDeque<Object[]> answers = new ConcurrentLinkedDeque<>();
    public final List<String> requests = new CopyOnWriteArrayList<>();
    public final Map<String, String> headers = new ConcurrentHashMap<>();

    /** Pairs of status and body. */
    public LoopbackServer(Object... statusAndBody) throws IOException {
        // Needs an even argument count; an odd one fails on statusAndBody[i + 1].
        for (int i = 0; i < statusAndBody.length; i += 2) {
            answers.add(new Object[]{statusAndBody[i], statusAndBody[i + 1]});
        }
        // Port 0 picks a free ephemeral port; backlog 0 uses the system default.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", ex -> {
            requests.add(ex.getRequestMethod() + " " + ex.getRequestURI());
            // Names are lowercased and only their first value is kept; later requests overwrite
            // earlier ones.
            ex.getRequestHeaders().forEach((k, v) -> headers.put(k.toLowerCase(), v.get(0)));
            // Polls while more than one is left, so the last answer stays and repeats. With no
            // answers, a is null.
            Object[] a = answers.size() > 1 ? answers.poll() : answers.peek();
            byte[] body = ((String) a[1]).getBytes(StandardCharsets.UTF_8);
            // -1 sends no body; 0 would mean a chunked body of unknown length.
            ex.sendResponseHeaders((Integer) a[0], body.length == 0 ? -1 : body.length);
            try (OutputStream out = ex.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
    }

    public String hostPort() {
        return "127.0.0.1:" + server.getAddress().getPort();
    }

    public String url() {
        return "http://" + hostPort();
    }

    /** A time {@code seconds} from now in the services' form, e.g. 2024-01-01T08:00:00+08:00. */
    public static String timeIn(long seconds) {
        // XXX gives an offset such as +08:00, or Z at UTC.
        return OffsetDateTime.now().plusSeconds(seconds).format(DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ssXXX"));
    }

    /** The JSON of temporary keys as the metadata service, the sidecar and STS give them. */
    public static String keys(String ak, long ttlSeconds) {
        // The secret is always "sk" and the session token always "st"; tests check "st".
        return String.format("{\"AccessKeyId\":\"%s\",\"SecretAccessKey\":\"sk\",\"SessionToken\":\"st\","
            + "\"ExpiredTime\":\"%s\",\"CurrentTime\":\"%s\"}", ak, timeIn(ttlSeconds), timeIn(0));
    }

    @Override
    public void close() {
        server.stop(0);
    }
}
