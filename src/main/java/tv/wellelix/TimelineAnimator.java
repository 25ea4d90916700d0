package tv.wellelix;

import android.animation.ValueAnimator;

/** Interpolates the timeline's scroll position while an animation runs. */
public final class TimelineAnimator implements ValueAnimator.AnimatorUpdateListener {
    /**
     * The G pair drives channelScroll and the H pair drives timeScroll.
     */
    public final float endG;
    public final float endH;
    public final float startG;
    public final float startH;
    public final TimelineView timeline;

    public TimelineAnimator(TimelineView timeline, float startH, float endH, float startG, float endG) {
        this.timeline = timeline;
        this.startH = startH;
        this.endH = endH;
        this.startG = startG;
        this.endG = endG;
    }

    @Override
    public final void onAnimationUpdate(ValueAnimator animation) {
        TimelineView timeline = this.timeline;
        timeline.getClass();
        // The animated value serves as the fraction, so it must be a Float from 0 to 1. Any other
        // range overshoots the end points.
        float animatedFraction = (Float) animation.getAnimatedValue();
        timeline.timeScroll = (endH - startH) * animatedFraction + startH;
        timeline.channelScroll = (endG - startG) * animatedFraction + startG;
        timeline.invalidate();
    }
}
