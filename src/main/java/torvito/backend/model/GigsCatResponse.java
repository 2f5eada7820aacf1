package torvito.backend.model;

/**
 * A gig category: open is "page" when url opens as a page.
 */
public class GigsCatResponse {
    public String title;
    public String icon;
    public int max_coin;
    public String open;
    public String url;
}
