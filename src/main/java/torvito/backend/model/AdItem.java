/*
 * Holds one ad or reward source's settings as public fields with no behaviour; NoticeResponse
 * nests one per source.
 */
package torvito.backend.model;

public class AdItem {
    public boolean enable;
    public String blog;
    public int interval;
    public int limit;
    public int gem;
    public int coin;
    public int coin_estimate;
    public int per_gem;
    public int receive_coin_interval;
    public boolean video_webview_control;
    public int passive_video_interval;
    public boolean double_video;
}
