/*
 * On each animation frame it reads the animated fraction and asks the supplier for the target
 * again, so a target that moves mid-animation is followed. Each edge is interpolated from
 * startRect into outRect, which is reused every frame, and the result is passed to positionStage.
 */
package tv.wellelix;

import android.animation.ValueAnimator;
import android.graphics.Rect;

import java.util.function.Supplier;

/** Moves the stage frame from the start rect toward the supplied rect as the animation runs. */
public final class RectAnimatorListener implements ValueAnimator.AnimatorUpdateListener {
    public final MainActivity activity;
    public final Supplier rectSupplier;
    public final Rect outRect;
    public final Rect startRect;

    public RectAnimatorListener(MainActivity activity, Supplier rectSupplier, Rect outRect, Rect startRect) {
        this.activity = activity;
        this.rectSupplier = rectSupplier;
        this.outRect = outRect;
        this.startRect = startRect;
    }

    @Override
    public final void onAnimationUpdate(ValueAnimator anim) {
        Rect r;
        MainActivity activity = this.activity;
        float f = (Float) anim.getAnimatedValue();
        Rect target = (Rect) rectSupplier.get();
        Rect start = startRect;
        r = outRect;
        // Edges are rounded to the nearest pixel; for example, start left 0, target left 100 and
        // fraction 0.25 give a left edge of 25.
        r.set(Math.round(start.left + (target.left - start.left) * f),
                Math.round(start.top + (target.top - start.top) * f),
                Math.round(start.right + (target.right - start.right) * f),
                Math.round(start.bottom + (target.bottom - start.bottom) * f));
        activity.positionStage(r);
    }
}
