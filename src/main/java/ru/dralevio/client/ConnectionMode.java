/*
 * Parses and applies the user's node-selection preference, with a display label for each mode.
 */
package ru.dralevio.client;

/** Node-selection preference; unknown or missing values read as AUTO. */
public enum ConnectionMode {
    AUTO("Авто"), STANDARD("Обычное"), RESERVE("Резервное");
    public final String label;
    ConnectionMode(String label) { this.label = label; }
    static ConnectionMode read(String value) {
        try { return valueOf(value); } catch (Exception ignored) { return AUTO; }
    }
    boolean accepts(Subscription.Node node) {
        // RESERVE accepts only role "reserve"; STANDARD accepts every other role, including null.
        return this == AUTO || (this == RESERVE) == "reserve".equals(node.role);
    }
}
