/*
 * Supplies the rect an animation should end on: the current channel's card rect when that card is
 * found, otherwise the fallback rect passed through shrinkToCenter.
 */
package tv.wellelix;

import android.graphics.Rect;

import java.util.function.Supplier;

public final class FocusedRectSupplier implements Supplier {

    public final MainActivity activity;
    public final Rect fallbackRect;

    public FocusedRectSupplier(MainActivity activity, Rect fallbackRect) {
        this.activity = activity;
        this.fallbackRect = fallbackRect;
    }

    @Override
    public final Object get() {
        CardView card = activity.findCard(activity.currentChannel);
        return card != null ? activity.cardRect(card) : MainActivity.shrinkToCenter(fallbackRect);
    }
}
