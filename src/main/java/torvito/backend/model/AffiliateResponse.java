package torvito.backend.model;

/**
 * The affiliate offer the play tab shows in its dialog.
 */
public class AffiliateResponse extends Response {
    public String title;
    public String disclaimer;
    public String logo;
    public String[] benefits;
    public String url;
}
