package app.beltevo;

import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

/**
 * Counts, per seat key of the current room, the showdown rounds in a row in which a known seat
 * was missing. A seat is removed once its count reaches batchSize (only one seat arrived) or
 * retryLimit (otherwise).
 */
public final class StatBuffer {
    public String key = "";
    public final Map<String, Integer> entries = new HashMap<>();
    public int batchSize = 3;
    public int retryLimit = 2;

    public synchronized void reset() {
        entries.clear();
        key = "";
    }

    public static HashSet<String> copyNonEmpty(Collection<String> values) {
        HashSet<String> result = new HashSet<>();
        if (values == null) return result;
        for (String value : values) {
            if (value != null && value.length() > 0) result.add(value);
        }
        return result;
    }
}
