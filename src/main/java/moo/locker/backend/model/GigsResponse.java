package moo.locker.backend.model;

/**
 * One gig card of LockscreenGigsResponse. open is "page" or "video" for the host screen that a
 * click opens.
 */
public class GigsResponse {
	public int id;
	public String title;
	public String icon;
	public String url;
	public String open;
	public int max_coin;
}
