package torvito.backend.model;

public class RedeemResponse {
    public boolean redeem;
}
