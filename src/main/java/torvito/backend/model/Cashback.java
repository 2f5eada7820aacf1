package torvito.backend.model;

/**
 * A cashback entry of the history lists.
 */
public class Cashback {
    public String id;
    public String name;
}
