/*
 * Holds a server notice reply as plain public fields: version and upgrade details, feature flags,
 * per-network ad settings as AdItem values, and lockscreen priority lists.
 */
package moo.locker.backend.model;

import torvito.backend.model.AdItem;

public class NoticeResponse {
	public String version;
	public boolean in_store;
	public String update;
	public String upgrade;
	public String app;
	public boolean force_upgrade;
	public boolean allow_invite;
	public boolean is_police;
	public boolean is_staff;
	public String app_key;
	public String[] uninstall;
	public AdItem video;
	public AdItem code;
	public AdItem fb;
	public AdItem gig;
	public AdItem trialpay;
	public AdItem mopub_video;
	public AdItem supersonic_video;
	public AdItem adcolony_video;
	public AdItem leadbolt_video;
	public AdItem aerserv_video;
	public AdItem cashback;
	public AdItem peanutlab;
	public AdItem torvito;
	public AdItem adscendmedia;
	public AdItem fyber_video;
	public String[] moocash_id;
	public String[] moobucks_id;
	public String[] lockscreen_priority;
	public String[] lockscreen_ad_priority;
	public String migrate;
	/**
	 * Boxed, so an absent value stays null instead of defaulting to false like the primitive
	 * flags.
	 */
	public Boolean force_migrate;
	public int migrate_coin_reward;
	public boolean allow_lockscreen_app_priority;
	public int lockscreen_app_priority;
	public boolean shutdown;
	/**
	 * When true, Ad.trackTorvitoAd does not open the rewritten tracking link in a browser.
	 */
	public boolean webview_app_click;
	public int coin_delay;

	public int bg_click_min;
	public int bg_click_max;
	public int bg_click_duration;
}
