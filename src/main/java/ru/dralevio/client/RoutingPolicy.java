/*
 * Holds an immutable routing choice: either all traffic goes through the tunnel, or only a set of
 * service ids drawn from RoutingCatalog.SERVICES. Every change goes through toggleFull or
 * toggleService, which return a new instance, and every instance is built by the private
 * constructor, so the catalog filter always applies.
 */
package ru.dralevio.client;

import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;

public final class RoutingPolicy {
    public final boolean full;
    public final Set<String> services;

    /**
     * Keeps only ids present in the catalog, in catalog order rather than input order: with
     * catalog a, b and input {x, b, a}, the result is {a, b}. In full mode the set stays empty.
     */
    private RoutingPolicy(boolean full, Set<String> services) {
        this.full = full;
        LinkedHashSet<String> valid = new LinkedHashSet<>();
        if (!full) {
            for (RoutingCatalog.Service service : RoutingCatalog.SERVICES) {
                if (services.contains(service.id)) {
                    valid.add(service.id);
                }
            }
        }
        this.services = Collections.unmodifiableSet(valid);
    }

    public static RoutingPolicy full() {
        return new RoutingPolicy(true, Collections.emptySet());
    }

    public static RoutingPolicy selected(Set<String> services) {
        return new RoutingPolicy(false, services);
    }

    /**
     * A selection with no services cannot connect, so the caller must pick at least one.
     */
    public boolean canConnect() {
        return full || !services.isEmpty();
    }

    /**
     * Turning full off drops any earlier selection and starts from an empty set, so canConnect is
     * false until a service is enabled.
     */
    public RoutingPolicy toggleFull(boolean value) {
        return value ? full() : selected(Collections.emptySet());
    }

    /**
     * Enabling a service on a full policy starts from its empty set, so the result is a selection
     * holding just that id.
     */
    public RoutingPolicy toggleService(String id, boolean enabled) {
        boolean known = false;
        for (RoutingCatalog.Service service : RoutingCatalog.SERVICES) {
            if (service.id.equals(id)) {
                known = true;
            }
        }
        if (!known) {
            throw new IllegalArgumentException("Unknown service");
        }
        LinkedHashSet<String> next = new LinkedHashSet<>(services);
        if (enabled) {
            next.add(id);
        } else {
            next.remove(id);
        }
        return selected(next);
    }

    /**
     * Joins service names with " · " in catalog order, whatever order they were added in.
     */
    public String summary() {
        if (full) return "Весь интернет через VPN";
        if (services.isEmpty()) return "Выберите хотя бы один сервис";
        StringBuilder text = new StringBuilder();
        for (RoutingCatalog.Service service : RoutingCatalog.SERVICES) {
            if (services.contains(service.id)) {
                if (text.length() > 0) text.append(" · ");
                text.append(service.name);
            }
        }
        return text.toString();
    }
}
