package torvito.backend.model;

/**
 * What the web page's app-usage check gets back: whether usage access is granted, and the app's
 * install time and foreground time.
 */
public class AppUsageResponse {
    public boolean enabled;
    public long appInstalledTime;
    public long appUsageTime;
}
