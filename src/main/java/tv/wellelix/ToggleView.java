/*
 * Focusable on/off switch drawn on a canvas. setChecked stores the state and moves thumbPosition
 * between 0 (off end) and 1 (on end), directly or with a 160 ms animation that starts from the
 * current value, so reversing mid-slide continues from where the thumb is. onDraw colours the
 * track by checked, adds a ring while focused, and draws the thumb at thumbPosition.
 */
package tv.wellelix;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

/**
 * A D-pad friendly toggle switch whose thumb slides between off and on. The knob carries two
 * vertical bars.
 */
public final class ToggleView extends View {
    public static final int STATE_OFF;
    static {
        STATE_OFF = 0;
    }
    public final RectF trackRect;
    public final Paint paint;
    public boolean checked;
    public float thumbPosition;
    public ValueAnimator animator;

    public ToggleView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.trackRect = new RectF();
        this.paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        this.setFocusable(true);
    }

    public final void setChecked(boolean on, boolean animate) {
        this.checked = on;
        // A running slide is stopped, so it no longer writes thumbPosition.
        if (this.animator != null)
            this.animator.cancel();
        // Target position: 1 for on, 0 for off.
        float v = 0.0f;
        if(!animate) {
            if(on) {
                v = 1.0f;
            }

            this.thumbPosition = v;
            this.invalidate();
        }
        else {
            if(on) {
                v = 1.0f;
            }

            ValueAnimator va = ValueAnimator.ofFloat(new float[]{this.thumbPosition, v});
            va.setDuration(160L);
            ToggleAnimatorListener listener = new ToggleAnimatorListener(this);
            va.addUpdateListener(listener);
            va.start();
            // Kept so the next call can cancel this slide.
            this.animator = va;
        }
    }

    @Override public final void onDraw(Canvas canvas) {
        int w = this.getWidth();
        float height = (float)this.getHeight();
        float radius = height / 2.0f;
        this.trackRect.set(0.0f, 0.0f, (float)w, height);
        this.paint.setStyle(Paint.Style.FILL);
        this.paint.setColor(this.checked ? 0xFF2D6A4F : 0xFF2A2E36);
        canvas.drawRoundRect(this.trackRect, radius, radius, this.paint);
        if(this.isFocused()) {
            this.paint.setStyle(Paint.Style.STROKE);
            // Ring width is 9% of the height.
            this.paint.setStrokeWidth(height * 0.09f);
            this.paint.setColor(0xFF38BDF8);
            canvas.drawRoundRect(this.trackRect, radius, radius, this.paint);
            this.paint.setStyle(Paint.Style.FILL);
        }

        // Example: a 80 x 40 view has radius 20 and thumb radius 14.4; thumbPosition 0 puts the
        // centre at x = 20, 1 at x = 60.
        float thumb_radius = radius - height * 0.14f;
        float cx = ((float)w - radius * 2.0f) * this.thumbPosition + radius;
        this.paint.setColor(this.checked ? 0xFF4ADE80 : 0xFFE5E7EB);
        canvas.drawCircle(cx, radius, thumb_radius, this.paint);
        float bar_halfheight = thumb_radius * 0.5f;
        this.paint.setColor(this.checked ? 0xFF0B0C10 : 0xFF6B7280);
        // The two bars sit between 25% and 80% of bar_halfheight on each side of the centre.
        canvas.drawRect(cx - bar_halfheight * 0.8f, radius - bar_halfheight, cx - bar_halfheight * 0.25f, radius + bar_halfheight, this.paint);
        canvas.drawRect(cx + bar_halfheight * 0.25f, radius - bar_halfheight, cx + bar_halfheight * 0.8f, radius + bar_halfheight, this.paint);
    }

    @Override public final void onFocusChanged(boolean gainFocus, int direction, Rect previouslyFocusedRect) {
        super.onFocusChanged(gainFocus, direction, previouslyFocusedRect);
        // Redraws so the focus ring appears or disappears.
        this.invalidate();
    }
}
