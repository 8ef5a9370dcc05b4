/*
 * Empty final class with no fields or methods, so it carries no state.
 */
package ru.dralevio.client;

public final class DebugRoutingTests$$ExternalSyntheticBackport1 {
}
