package tv.wellelix;

import java.util.LinkedHashMap;
import java.util.Map;

// Access-ordered LinkedHashMap that evicts its eldest entry once it grows past
// the bound selected by the variant (0: 64 entries, otherwise 300).
public final class LruMap extends LinkedHashMap {
    /**
     * Selects the bound: 0 keeps at most 64 entries, and any other value keeps at most 300.
     */
    public final int variant;

    public LruMap(int initialCapacity, float loadFactor, boolean accessOrder, int variant) {
        super(initialCapacity, loadFactor, accessOrder);
        this.variant = variant;
    }

    /**
     * LinkedHashMap calls this after each insert, and returning true drops the eldest entry, so
     * the size never stays above the bound.
     */
    @Override
    public final boolean removeEldestEntry(Map.Entry eldest) {
        switch (variant) {
            case 0:
                return size() > 64;
            default:
                return size() > 300;
        }
    }
}
