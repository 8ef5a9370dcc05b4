/*
 * Picks which subscription endpoints to try, allowing at most four distinct endpoint ids.
 * `refresh` rebuilds the queue from accepted, untried nodes ordered by rank. `next` prefers the
 * first queued node whose transport has not been tried yet. The tried sets survive each `refresh`,
 * so a new subscription never re-offers an endpoint.
 */
package ru.dralevio.client;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

final class AutoSelector {
    static final int MAX_ATTEMPTS = 4;
    static final long COOLDOWN_MS = 120_000;

    private final List<Subscription.Node> queue = new ArrayList<>();
    private final Set<String> tried = new HashSet<>();
    private final Set<String> triedTransports = new HashSet<>();
    private final ConnectionMode mode;
    /**
     * Held by reference and read on every `refresh`, so failures the caller records later affect
     * the next ordering.
     */
    private final Map<String, Long> failed;

    AutoSelector(Subscription sub, ConnectionMode mode, String lastGood,
                 Map<String, Long> failed, long now) {
        this.mode = mode;
        this.failed = failed;
        refresh(sub, lastGood, now);
    }

    void refresh(Subscription sub, String lastGood, long now) {
        queue.clear();
        for (Subscription.Node node : sub.nodes) {
            if (mode.accepts(node) && !tried.contains(node.endpointId)) queue.add(node);
        }
        // Ranks are 0 for the last good endpoint, 1 for standard and 2 for reserve nodes. A node
        // that failed less than two minutes before `now` gets 10, even if it was last good; a
        // failure time after `now` is ignored. `List.sort` is stable, so nodes of equal rank keep
        // subscription order.
        queue.sort(Comparator.comparingInt(node -> {
            Long lastFailure = failed.get(node.endpointId);
            if (lastFailure != null && lastFailure <= now && now - lastFailure < COOLDOWN_MS) return 10;
            if (node.endpointId.equals(lastGood)) return 0;
            return "reserve".equals(node.role) ? 2 : 1;
        }));
    }

    Subscription.Node next() {
        // The cap counts distinct endpoints handed out, e.g. after four `next` calls the fifth
        // returns null.
        if (tried.size() >= MAX_ATTEMPTS || queue.isEmpty()) return null;
        int selected = 0;
        // When every queued transport has been tried already, the head of the queue (index 0) is
        // taken.
        for (int i = 0; i < queue.size(); i++) {
            if (!triedTransports.contains(queue.get(i).transport)) {
                selected = i;
                break;
            }
        }
        Subscription.Node node = queue.remove(selected);
        tried.add(node.endpointId);
        triedTransports.add(node.transport);
        return node;
    }

    int attempts() {
        return tried.size();
    }
}
