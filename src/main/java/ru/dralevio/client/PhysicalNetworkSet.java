/*
 * Keeps the known physical networks, keyed by handle, and which one is current. capabilities adds
 * or updates a network and changes the current one only if none is selected or on a move from
 * cellular to validated Wi-Fi. lost removes a network and, if it was current, picks the best
 * remaining one by score. Both methods return the current selection, or null when none is
 * selected.
 */
package ru.dralevio.client;

import java.util.LinkedHashMap;
import java.util.Map;

/** Thread-safe table of physical networks that tracks the currently selected one. */
final class PhysicalNetworkSet {
  static final class Selection {
    final long handle;
    final NetworkChangePolicy.Kind kind;
    final boolean validated;

    Selection(long handle, NetworkChangePolicy.Kind kind, boolean validated) {
      this.handle = handle;
      this.kind = kind;
      this.validated = validated;
    }
  }

  private final Map<Long, Selection> available = new LinkedHashMap<>();
  private long current;

  synchronized Selection capabilities(
      long handle, NetworkChangePolicy.Kind kind, boolean validated) {
    // Handle 0 marks a network with no identity; it is not stored.
    if (handle == 0) return selected();
    Selection next = new Selection(handle, kind, validated);
    available.put(handle, next);
    Selection prior = selected();
    if (prior == null) current = handle;
    // Switch from cellular to a validated Wi-Fi network.
    else if (prior.kind == NetworkChangePolicy.Kind.CELLULAR
        && kind == NetworkChangePolicy.Kind.WIFI
        && validated) current = handle;
    return selected();
  }

  synchronized Selection lost(long handle) {
    available.remove(handle);
    if (current == handle) {
      // 0 means no selection, so selected() returns null if nothing remains.
      current = 0;
      Selection best = null;
      for (Selection candidate : available.values()) {
        // Only a strictly higher score replaces the best so far, so ties keep the earliest
        // inserted network; for example, validated cellular scores 11 and beats unvalidated Wi-Fi
        // at 2.
        if (best == null || score(candidate) > score(best)) best = candidate;
      }
      if (best != null) current = best.handle;
    }
    return selected();
  }

  private Selection selected() {
    return available.get(current);
  }

  private static int score(Selection candidate) {
    return (candidate.validated ? 10 : 0)
        + (candidate.kind == NetworkChangePolicy.Kind.WIFI
                || candidate.kind == NetworkChangePolicy.Kind.ETHERNET
            ? 2
            : 1);
  }
}
