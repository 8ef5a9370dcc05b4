package ru.dralevio.client;

// Empty holder for a compiler-generated backport class.
public final class PrivateAppUpdater$$ExternalSyntheticBackportWithForwarding0 {
}
