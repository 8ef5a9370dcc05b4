/*
 * Persists whether a connection was requested, and until which elapsed time it may be restored, in
 * a private SharedPreferences file. start marks a request with no expiry, accepted sets a positive
 * expiry only while a request is pending, restorable checks both, and stop forgets everything. A
 * static lock serializes all instances, and writes use commit, so each boolean reports whether the
 * write was persisted.
 */
package ru.dralevio.client;

import android.content.Context;
import android.content.SharedPreferences;

/** Stores whether the user requested a connection and until when it may be restored. */
final class ConnectionIntentStore {
    private static final Object LOCK = new Object();

    private final Context context;
    private final String preferenceName;
    private SharedPreferences prefs;

    ConnectionIntentStore(Context context) {
        this(context, "connection_recovery_intent");
    }

    ConnectionIntentStore(Context context, String preferenceName) {
        this.context = context;
        this.preferenceName = preferenceName;
        prefs = context.getSharedPreferences(preferenceName, Context.MODE_PRIVATE);
    }

    boolean requested() {
        synchronized (LOCK) { return prefs.getBoolean("requested", false); }
    }

    long expiryMillis() {
        synchronized (LOCK) { return prefs.getLong("expiry_ms", 0L); }
    }

    boolean start() {
        synchronized (LOCK) { return prefs.edit().putBoolean("requested", true)
                .putLong("expiry_ms", 0L).commit(); }
    }

    /**
     * A zero or negative expiry, or no pending request, returns false without writing anything.
     */
    boolean accepted(long expiryElapsed) {
        synchronized (LOCK) { return expiryElapsed > 0
                && prefs.getBoolean("requested", false)
                && prefs.edit().putLong("expiry_ms", expiryElapsed).commit(); }
    }

    /** Prefer clearing; if that fails, delete the whole preference file. */
    boolean stop() {
        synchronized (LOCK) {
            try { if (prefs.edit().clear().commit()) return true; }
            catch (RuntimeException ignored) {}
            try {
                if (!context.deleteSharedPreferences(preferenceName)) return false;
                // Reopens the file so later calls read the recreated, empty file rather than the
                // deleted instance.
                prefs = context.getSharedPreferences(preferenceName, Context.MODE_PRIVATE);
                return true;
            } catch (RuntimeException ignored) { return false; }
        }
    }

    /**
     * The expiry must be strictly later: expiry 10_000 is restorable at 9_999 but not at 10_000.
     * After start the expiry is 0, so nothing is restorable until accepted.
     */
    boolean restorable(long nowElapsed) {
        synchronized (LOCK) { return prefs.getBoolean("requested", false)
                && prefs.getLong("expiry_ms", 0L) > nowElapsed; }
    }
}
