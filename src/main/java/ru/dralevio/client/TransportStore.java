/*
 * Keeps the user's transport settings and per-endpoint failure times in one private
 * SharedPreferences file. Failure times live both in the in-memory failures map, filled when the
 * store is built from keys with the failed. prefix, and in preferences. failed() writes both, and
 * prune() removes from both every endpoint no longer live, together with a stale last_good.
 */
package ru.dralevio.client;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

/** Transport choices of the user, and the service's memory of failed and good endpoints. */
final class TransportStore {
    private static final String FAILED = "failed.";

    private final SharedPreferences preferences;
    private final Map<String, Long> failures = new HashMap<>();

    TransportStore(Context context) {
        preferences = context.getSharedPreferences("dralevio_transport", Context.MODE_PRIVATE);
        // Only Long values under the failed. prefix are loaded; any other key or value type is
        // skipped.
        for (Map.Entry<String, ?> entry : preferences.getAll().entrySet()) {
            if (entry.getKey().startsWith(FAILED) && entry.getValue() instanceof Long) {
                failures.put(entry.getKey().substring(FAILED.length()), (Long) entry.getValue());
            }
        }
    }

    boolean compatibility() {
        return preferences.getBoolean("compatibility", false);
    }

    boolean save(boolean compatibility) {
        // commit() reports a failed write, so the screen can revert its switch.
        return preferences.edit().putBoolean("compatibility", compatibility).commit();
    }

    ConnectionMode mode() {
        return ConnectionMode.read(preferences.getString("mode", null));
    }

    boolean mode(ConnectionMode mode) {
        return preferences.edit().putString("mode", mode.name()).commit();
    }

    /** The live map: the service updates it in place and prune() trims it. */
    Map<String, Long> failures() {
        return failures;
    }

    void failed(String endpointId, long at) {
        failures.put(endpointId, at);
        // apply() writes in the background, so unlike the settings above a lost write is not
        // reported; the map already holds the value.
        preferences.edit().putLong(FAILED + endpointId, at).apply();
    }

    void good(String endpointId) {
        preferences.edit().putString("last_good", endpointId).apply();
    }

    String lastGood() {
        return preferences.getString("last_good", null);
    }

    /**
     * Example: with failures for a and b and live ids {b}, a leaves both the map and its
     * preference key. An empty set clears every failure.
     */
    void prune(Set<String> liveEndpointIds) {
        SharedPreferences.Editor editor = preferences.edit();
        failures.keySet().removeIf(endpointId -> {
            boolean gone = !liveEndpointIds.contains(endpointId);
            if (gone) editor.remove(FAILED + endpointId);
            return gone;
        });
        // last_good is removed only when it names an endpoint outside the live set.
        if (lastGood() != null && !liveEndpointIds.contains(lastGood())) editor.remove("last_good");
        editor.apply();
    }
}
