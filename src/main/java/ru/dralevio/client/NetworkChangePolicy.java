package ru.dralevio.client;

/** Tracks the underlying network identity and reports when it changes. */
final class NetworkChangePolicy {
  enum Kind {
    UNKNOWN,
    WIFI,
    CELLULAR,
    ETHERNET,
    OTHER
  }

  private long previous;
  private boolean known;
  private Kind kind = Kind.UNKNOWN;

  /**
   * Records the latest known underlying network and returns whether its identity changed.
   * Observations of a VPN network or without an identity are ignored.
   */
  synchronized boolean observe(long networkHandle, Kind networkKind, boolean includesVpn) {
    // VPN networks and handle 0 never change the stored identity.
    if (includesVpn || networkHandle == 0) return false;
    // The first accepted observation never reports a change. Only a later, different handle does.
    boolean changed = known && previous != networkHandle;
    previous = networkHandle;
    known = true;
    kind = networkKind;
    return changed;
  }

  synchronized Kind kind() {
    return kind;
  }
}
