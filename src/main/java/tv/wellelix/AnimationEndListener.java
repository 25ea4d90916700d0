package tv.wellelix;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;

/** Ends a stage rect animation: clears the activity's {@code animating} flag, then runs onDone. */
public final class AnimationEndListener extends AnimatorListenerAdapter {
    public final MainActivity activity;
    public final Runnable onDone;

    public AnimationEndListener(MainActivity activity, Runnable onDone) {
        this.activity = activity;
        this.onDone = onDone;
    }

    @Override
    public final void onAnimationEnd(Animator animation) {
        // Keys are dropped while animating is set, so it is cleared before onDone moves focus.
        activity.animating = false;
        if (onDone != null) {
            onDone.run();
        }
    }
}
