// Stand-in for the MoPub SDK (ad network; replaced here by a stand-in that fills only when a test asks).
package com.mopub.common;

public class MoPubReward {
    private final String label;
    private final int amount;

    public MoPubReward(String label, int amount) {
        this.label = label;
        this.amount = amount;
    }

    public boolean isSuccessful() {
        return amount > 0;
    }

    public String getLabel() {
        return label;
    }

    public int getAmount() {
        return amount;
    }
}
