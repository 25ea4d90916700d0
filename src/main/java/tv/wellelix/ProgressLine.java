/*
 * Thin horizontal progress bar: a translucent track across the full width, a filled part up to
 * progress, and a round knob at the fill's end. The bar is max(1.5, 22% of height) thick, e.g. 4.4
 * px for a 20 px view, and the knob's radius is half the height. progress is used as a fraction of
 * the width, so 0.5 on a 200 px view fills to x = 100.
 */
package tv.wellelix;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

public final class ProgressLine extends View {
    public final Paint paint;
    public float progress;
    public int fillColor;

    public ProgressLine(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        this.fillColor = -1754827;
    }

    @Override public final void onDraw(Canvas canvas) {
        float height = ((float)this.getHeight());
        float width = ((float)this.getWidth());
        float centerY = height / 2f;
        float barHeight = Math.max(1.5f, height * 0.22f);
        Paint paint = this.paint;
        paint.setColor(0x55FFFFFF);
        canvas.drawRect(0f, centerY - barHeight / 2f, width, centerY + barHeight / 2f, paint);
        paint.setColor(this.fillColor);
        canvas.drawRect(0f, centerY - barHeight / 2f, width * this.progress, centerY + barHeight / 2f, paint);
        canvas.drawCircle(width * this.progress, centerY, centerY, paint);
    }
}
