package tv.wellelix;

import android.view.animation.Interpolator;

/** Decelerating curve for slides and zooms: 1 − (1 − t)³, fast at the start, easing into the end. */
public final class EaseOutInterpolator implements Interpolator {
    public EaseOutInterpolator() {
    }

    @Override
    public final float getInterpolation(float t) {
        float rest = 1f - t;
        return 1f - rest * rest * rest;
    }
}
