/*
 * Holds one video task reply: success flag, id, coin amount, the video's details and HTML, and a
 * touch flag.
 */
package torvito.backend.model;

public class YoutubeGigsResponse {
    public boolean success;
    public String gid;
    public int coin;
    public boolean continuous;
    public String video_type;
    public YoutubeVideoInfo video_info;
    public String video_html;
    public int ts;
    public boolean enable_touch;
}
