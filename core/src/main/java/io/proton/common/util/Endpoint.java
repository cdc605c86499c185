package io.proton.common.util;

import io.proton.shaded.com.google.common.base.Preconditions;

import java.util.Objects;

/**
 * A host and port of a server; equal endpoints share pooled connections, so equality uses both.
 * toString gives "host:port", the form {@link #of(String)} parses.
 */
public final class Endpoint {
    /**
     * Stands for a server whose address is not known yet.
     */
    public static final Endpoint UNKNOWN = new Endpoint("unknown", -1);

    private final String host;
    private final int port;

    private Endpoint(String host, int port) {
        this.host = host;
        this.port = port;
    }

    public static Endpoint of(String host, int port) {
        // The host is trimmed, so " h " and "h" give equal endpoints. Port 0 is accepted, while
        // UNKNOWN's -1 can only come from the private constructor.
        Preconditions.checkArgument(host != null && !host.trim().isEmpty(), "Host cannot be empty");
        Preconditions.checkArgument(port >= 0 && port <= 65535, "Invalid port %s of host %s", port, host);
        return new Endpoint(host.trim(), port);
    }

    /**
     * Parses "host:port"; the last colon splits them, so "[::1]:80" keeps its brackets as host.
     */
    public static Endpoint of(String address) {
        Preconditions.checkArgument(address != null, "Address cannot be null");
        String addr = address.trim();
        int idx = addr.lastIndexOf(':');
        // No colon gives -1 and ":80" gives 0, both rejected as an empty host. "h:" is rejected as
        // an empty port.
        Preconditions.checkArgument(idx > 0 && idx < addr.length() - 1,
                "Address %s should be in the form host:port", address);
        int port;
        try {
            // parseInt accepts a sign, but a negative port such as "h:-1" then fails the range
            // check in of(host, port).
            port = Integer.parseInt(addr.substring(idx + 1));
        } catch (NumberFormatException e) {
            throw new IllegalArgumentException(String.format("Invalid port in address %s", address), e);
        }
        return of(addr.substring(0, idx), port);
    }

    public String host() {
        return host;
    }

    public int port() {
        return port;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof Endpoint)) {
            return false;
        }
        Endpoint that = (Endpoint) o;
        // Host comparison is case-sensitive, so "Host" and "host" are different endpoints.
        return port == that.port && host.equals(that.host);
    }

    @Override
    public int hashCode() {
        return Objects.hash(host, port);
    }

    @Override
    public String toString() {
        return host + ":" + port;
    }
}
