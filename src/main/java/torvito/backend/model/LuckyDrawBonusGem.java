package torvito.backend.model;

public class LuckyDrawBonusGem {
    public int min;
    public int gem_per_1k_coin;
}
