package torvito.backend.model;

/**
 * The double-coin promotion of the profile: countdown is in seconds.
 */
public class DoubleBonusResponse {
    public boolean available;
    public int countdown;
    public int max_coin;
    public String start_link;
}
