package torvito.backend.model;

public class Affiliate {
    public String id;
    public String name;
    public String image;
    public String click_url;
    public String instructions;
}
