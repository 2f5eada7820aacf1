/*
 * Static logging hooks that Http calls; both bodies are empty, so nothing is recorded.
 */
package torvito.core;

public class Logger {
    public static void logMessage(final String text) {
    }

    public static void logUrl(String message) {
    }
}
