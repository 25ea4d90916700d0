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
        // 1 is Paint.ANTI_ALIAS_FLAG.
        this.paint = new Paint(1);
        this.fillColor = -1754827;
    }

    @Override public final void onDraw(Canvas canvas) {
        float v0 = ((float)this.getHeight());
        float v3 = ((float)this.getWidth());
        float v6 = v0 / 2f;
        // The bar is 22% of the height, never under 1.5 px. A 20 px view gives 4.4 px.
        float v7 = Math.max(1.5f, v0 * 0.22f);
        Paint paint = this.paint;
        paint.setColor(0x55FFFFFF);
        canvas.drawRect(0f, v6 - v7 / 2f, v3, v6 + v7 / 2f, paint);
        paint.setColor(this.fillColor);
        // progress is a fraction of the width, so 0.5 fills half. It is not clamped here.
        canvas.drawRect(0f, v6 - v7 / 2f, v3 * this.progress, v6 + v7 / 2f, paint);
        // The knob radius is half the height, so the knob spans the full view height.
        canvas.drawCircle(v3 * this.progress, v6, v6, paint);
    }
}
