/*
 * Holds the app's configuration notice as public fields: flags that allow or block features,
 * version and migration strings, timing values and one AdItem per ad or reward source. It has no
 * logic; callers read the fields directly.
 */
package torvito.backend.model;

public class NoticeResponse {
    public String migrate;
    public int retention_coin_delay;
    public int coin_delay;
    /**
     * Boxed Boolean, so unlike the primitive boolean fields it can hold null as well as true or
     * false.
     */
    public Boolean force_migrate;
    public int fb_interval;
    public boolean in_store;
    public String[] uninstall;
    public String[] force_notification_screenshot;
    public String upgrade;
    public boolean force_upgrade;
    public String[] moocash_id;
    public String[] moobucks_id;
    public AdItem fb;
    public AdItem code;
    public AdItem torvito;
    public AdItem ironsource;
    public AdItem adcolony_video;
    public AdItem aerserv_video;
    public AdItem hyprmx_video;
    public AdItem fyber_video;
    public AdItem leadbolt_video;
    public AdItem mopub_video;
    public AdItem supersonic_video;
    public AdItem video;
    public AdItem pollfish;
    public AdItem gig;
    public AdItem community;
    public AdItem cashback;
    public AdItem referral;
    public AdItem daily_gem;
    public AdItem trialpay;
    /**
     * A top-level interval kept apart from the passive_video_interval field inside each AdItem.
     */
    public int passive_video_interval;
    public FailPostbackGem fail_postback_gem;
    public LuckyDrawBonusGem lucky_draw_bonus_gem;
    public String update;
    public boolean allow_vpn;
    public boolean allow_root;
    public boolean allow_emulator;
    public boolean allow_fb_ads;
    public boolean allow_gambling_ads;
    public int moo_exchange;
    public String version;
    public String app_key;
    public String requested_with;
    public boolean is_staff;
    public boolean is_police;
    public String app;
    public boolean allow_invite;
    public boolean allow_lockscreen_app_priority;
    public int lockscreen_app_priority;
    public boolean allow_daily_gem;
    public String[] lockscreen_priority;
    public String[] lockscreen_ad_priority;
    /**
     * Further AdItem sources sit here and at the end of the class, apart from the main group
     * above.
     */
    public AdItem adscendmedia;
    public boolean allow_avocarrot;
    public boolean webview_app_click;
    public int migrate_coin_reward;
    public int bg_click_min;
    public int bg_click_max;
    public int bg_click_duration;
    public boolean shutdown;
    public AdItem peanutlab;
}
