package tv.wellelix;

import java.util.Comparator;

/** Comparator selected by kind; kind 2 orders programmes by start time. */
public final class ProgrammeComparator implements Comparator {
    public final int kind;

    public ProgrammeComparator(int kind) {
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
