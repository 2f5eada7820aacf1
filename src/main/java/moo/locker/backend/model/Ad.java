package moo.locker.backend.model;

/**
 * One offer of the ad platform (AdsResponse.ads). coin is text as sent and read as a number where
 * it is credited.
 */
public class Ad {
	public String ad_id;
	public String tracking_link;
	public String campaign_name;
	public String app_id;
	public String title;
	public String icon;
	public String size;
	public String coin;
}
