/*
 * Holds a downloaded subscription: an expiry instant and a copied, unmodifiable list of nodes.
 * Each Node exposes display and routing fields publicly but keeps connection credentials
 * package-private, and neither toString prints them.
 */
package ru.dralevio.client;

import java.time.Instant;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class Subscription {
    public final Instant expiresAt;
    public final List<Node> nodes;

    public Subscription(Instant expiresAt, List<Node> nodes) {
        this.expiresAt = expiresAt;
        this.nodes = Collections.unmodifiableList(new ArrayList<>(nodes));
    }

    /**
     * The check is strict: a subscription expiring exactly at now counts as inactive.
     */
    public boolean isActive(Instant now) {
        return expiresAt.isAfter(now);
    }

    @Override
    public String toString() {
        return "Subscription[credentials redacted]";
    }

    public static final class Node {
        public final String name;
        public final String host;
        public final int port;
        public final String endpointId;
        public final String role;

        /**
         * Package-private connection parameters, readable only inside this package.
         */
        final String id;
        final String serverName;
        final String publicKey;
        final String shortId;
        final String transport;
        final String path;

        /**
         * Fills defaults for nodes that lack transport data: "tcp", an empty path, role
         * "standard", and an endpoint id built from host and port, e.g. host a.b with port 443
         * gives "legacy-a.b-443".
         */
        Node(String name, String host, int port, String id, String serverName, String publicKey, String shortId) {
            this(name, host, port, id, serverName, publicKey, shortId, "tcp", "", "legacy-" + host + "-" + port, "standard");
        }

        Node(String name, String host, int port, String id, String serverName,
             String publicKey, String shortId, String transport, String path, String endpointId, String role) {
            this.name = name;
            this.host = host;
            this.port = port;
            this.id = id;
            this.serverName = serverName;
            this.publicKey = publicKey;
            this.shortId = shortId;
            this.transport = transport;
            this.path = path;
            this.endpointId = endpointId;
            this.role = role;
        }

        /**
         * Keeps every connection parameter and replaces only the endpoint id, role and display
         * name.
         */
        Node catalog(String endpointId, String role, String name) {
            return new Node(name, host, port, id, serverName, publicKey, shortId, transport, path, endpointId, role);
        }

        @Override
        public String toString() { return name; }
    }
}
