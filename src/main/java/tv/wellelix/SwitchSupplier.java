/*
 * Supplies a rect chosen by kind: kind 0 returns the stored Rect unchanged, and any other kind
 * reads screenRect from the stored MainActivity at each get call.
 */
package tv.wellelix;

import android.graphics.Rect;

import java.util.function.Supplier;

public final class SwitchSupplier implements Supplier {
    public final int kind;
    public final Object value;

    public SwitchSupplier(Object value, int kind) {
        this.kind = kind;
        this.value = value;
    }

    @Override
    public final Object get() {
        Object value = this.value;
        switch (kind) {
            case 0:
                return ((Rect) value);
            default:
                return ((MainActivity) value).screenRect();
        }
    }
}
