package torvito.backend.model;

/**
 * One offer (an app to install) as the ads and history endpoints send it; also the JSON kept in
 * SyncTable rows.
 */
public class Ad {
    public String ad_id;
    public String app_id;
    public String pid;
    public String uniqid;
    public String title;
    public String icon;
    public String campaign_name;
    public String country_name;
    public String tracking_link;
    public String gem_url;
    public String coin;
    public int coins;
    public Integer gems;
    public int timestamp;
    public int day_left;
    public int day_total;
    public boolean opened;
    public boolean postback;
    public boolean unqualified;
    public boolean low_performance;
    public boolean double_bonus;
    public boolean retention;
    public boolean retention_active;
    public int retention_coin;
    public int retention_d7_coin;
    public int retention_gem;
    public int retention_day_total;
}
