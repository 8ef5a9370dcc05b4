/*
 * Counts consecutive health-check failures: before any success one failure is fatal, after one it
 * takes two; recovery polls every 10 s, otherwise 30 s.
 */
package ru.dralevio.client;

final class HealthResilience {
  private boolean accepted;
  private int failures;

  void candidate() {
    accepted = false;
    failures = 0;
  }

  void success() {
    accepted = true;
    failures = 0;
  }

  boolean failed() {
    failures++;
    return !accepted || failures >= 2;
  }

  long intervalMs() {
    return failures > 0 && accepted ? 10_000 : 30_000;
  }

  int failures() {
    return failures;
  }
}
