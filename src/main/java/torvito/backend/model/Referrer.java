package torvito.backend.model;

/**
 * An invited member of the history lists.
 */
public class Referrer {
    public String r_name;
}
