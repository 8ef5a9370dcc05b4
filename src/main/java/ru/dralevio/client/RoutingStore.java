/*
 * Persists a RoutingPolicy in private SharedPreferences, under a "full" flag and a "services"
 * string set.
 */
package ru.dralevio.client;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.Collections;

final class RoutingStore {
    private final SharedPreferences preferences;

    RoutingStore(Context context) {
        preferences = context.getSharedPreferences("routing_policy", Context.MODE_PRIVATE);
    }

    RoutingPolicy read() {
        // A missing flag means nothing was saved yet, so the default is full routing.
        if (!preferences.contains("full")) {
            return RoutingPolicy.full();
        }
        boolean full = preferences.getBoolean("full", false);
        return full
                ? RoutingPolicy.full()
                : RoutingPolicy.selected(preferences.getStringSet("services", Collections.emptySet()));
    }

    /**
     * Uses commit, so the write is synchronous and the boolean reports whether it succeeded. A
     * full policy stores an empty services set.
     */
    boolean save(RoutingPolicy value) {
        return preferences.edit()
                .putBoolean("full", value.full)
                .putStringSet("services", value.services)
                .commit();
    }
}
