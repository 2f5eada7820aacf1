package torvito.backend.model;

public class LuckDrawWonResponse {
    public String content;
    public String link;
    public String provablyFairLink;
    public int totalTicket;
    public boolean enablePayment;
}
