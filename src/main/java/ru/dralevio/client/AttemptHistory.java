/*
 * Keeps the last eight connection attempts as "family:outcome" rows, where family is
 * role/transport. `begin` appends a STARTING row, `complete` overwrites the newest row, and
 * `report` renders each row as a line "attempt_N=...". Every method is synchronized.
 */
package ru.dralevio.client;

import java.util.ArrayList;
import java.util.List;

final class AttemptHistory {
    enum Outcome {
        STARTING,
        VERIFIED,
        UPSTREAM_ONLY,
        FAILED,
        TIMEOUT,
        START_FAILED,
        USER_NEXT,
        NETWORK_CHANGED
    }

    private final List<String> rows = new ArrayList<>();
    private String family = "standard/tcp";

    synchronized void begin(Subscription.Node node) {
        // Unrecognised roles fall back to standard and unrecognised transports to tcp; a reserve
        // node on ws gives "reserve/ws".
        family = ("reserve".equals(node.role) ? "reserve" : "standard") + "/" +
                ("ws".equals(node.transport) ? "ws" : "xhttp".equals(node.transport) ? "xhttp" : "tcp");
        // Keeps eight rows by dropping the oldest before appending the ninth.
        if (rows.size() == 8) rows.remove(0);
        rows.add(family + ":" + Outcome.STARTING);
    }

    synchronized void complete(Outcome outcome) {
        // Ignored before any `begin`; it reuses the family of the latest `begin`.
        if (!rows.isEmpty()) rows.set(rows.size() - 1, family + ":" + outcome);
    }

    synchronized String report() {
        StringBuilder out = new StringBuilder();
        for (int i = 0; i < rows.size(); i++) {
            out.append("\nattempt_").append(i + 1).append('=').append(rows.get(i));
        }
        return out.toString();
    }
}
