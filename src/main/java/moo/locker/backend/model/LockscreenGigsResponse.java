/*
 * Bundles the featured gigs and gig category listings of one lockscreen reply.
 */
package moo.locker.backend.model;

public class LockscreenGigsResponse extends Response {
	public GigsResponse featured_gigs;
	public GigsResponse gig_category;

}
