// Stand-in for EasingInterpolator (not served by the registry): an Interpolator that follows the given Ease curve.
package com.daasuu.ei;

import android.view.animation.Interpolator;

public class EasingInterpolator implements Interpolator {
    /** How far a back curve overshoots (about 10 %). */
    private static final float BACK_OVERSHOOT = 1.70158f;

    private final Ease ease;

    public EasingInterpolator(Ease ease) {
        this.ease = ease;
    }

    public Ease getEase() {
        return ease;
    }

    @Override
    public float getInterpolation(float input) {
        switch (ease) {
            case BACK_OUT: {
                // runs past 1 and settles back on it
                float t = input - 1f;
                return t * t * ((BACK_OVERSHOOT + 1f) * t + BACK_OVERSHOOT) + 1f;
            }
            case LINEAR:
            default:
                return input;
        }
    }
}
