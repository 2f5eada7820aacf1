/*
 * Holds a video's id, titles, URLs, type and two integer timing limits.
 */
package torvito.backend.model;

public class YoutubeVideoInfo {
    public String id;
    public String title;
    public String channel_title;
    public String ourl;
    public String url;
    public String type;
    public int max_error_time;
    public int min_watch_time;
}
