package tv.wellelix;

import android.animation.ValueAnimator;

/** Slides a ToggleView's thumb: each frame stores the animated value in thumbPosition and redraws. */
public final class ToggleAnimatorListener implements ValueAnimator.AnimatorUpdateListener {
    public final ToggleView toggleView;

    public ToggleAnimatorListener(ToggleView toggleView) {
        this.toggleView = toggleView;
    }

    @Override
    public final void onAnimationUpdate(ValueAnimator anim) {
        toggleView.thumbPosition = (Float) anim.getAnimatedValue();
        toggleView.invalidate();
    }
}
