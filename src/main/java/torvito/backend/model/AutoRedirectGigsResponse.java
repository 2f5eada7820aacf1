package torvito.backend.model;

public class AutoRedirectGigsResponse {
    public boolean success;
    public String gid;
    public int ts;
    public YoutubeVideoInfo page_info;
}
