/*
 * Update listener that moves both timeline scroll offsets from their start values to their end
 * values in step with the animator, then redraws.
 */
package tv.wellelix;

import android.animation.ValueAnimator;

/** Interpolates the timeline's scroll position while an animation runs. */
public final class TimelineAnimator implements ValueAnimator.AnimatorUpdateListener {
    public final float endChannelScroll;
    public final float endTimeScroll;
    public final float startChannelScroll;
    public final float startTimeScroll;
    public final TimelineView timeline;

    public TimelineAnimator(TimelineView timeline, float startTimeScroll, float endTimeScroll, float startChannelScroll, float endChannelScroll) {
        this.timeline = timeline;
        this.startTimeScroll = startTimeScroll;
        this.endTimeScroll = endTimeScroll;
        this.startChannelScroll = startChannelScroll;
        this.endChannelScroll = endChannelScroll;
    }

    @Override
    public final void onAnimationUpdate(ValueAnimator animation) {
        TimelineView timeline = this.timeline;
        timeline.getClass();
        // The animated value must be a Float and is used as the blend fraction. Example: time
        // scroll 100 to 300 at 0.25 gives 150.
        float animatedFraction = (Float) animation.getAnimatedValue();
        timeline.timeScroll = (endTimeScroll - startTimeScroll) * animatedFraction + startTimeScroll;
        timeline.channelScroll = (endChannelScroll - startChannelScroll) * animatedFraction + startChannelScroll;
        timeline.invalidate();
    }
}
