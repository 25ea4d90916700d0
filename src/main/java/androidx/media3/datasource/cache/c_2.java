package androidx.media3.datasource.cache;

import java.util.Comparator;

import tv.wellelix.Programme;

/** Comparator selected by kind; kind 2 orders programmes by start time. */
public final class c_2 implements Comparator {
    public final int kind;

    public c_2(int kind) {
        this.kind = kind;
    }

    @Override
    public final int compare(Object a, Object b) {
        switch (kind) {
            default:
                return Long.compare(((Programme) a).start, ((Programme) b).start);
        }
    }
}
