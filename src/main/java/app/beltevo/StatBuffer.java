package app.beltevo;

import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

/**
 * Counts, per seat key of the current room, the showdown rounds in a row in which a known seat
 * was missing. A seat is removed once its count reaches singleSeatMissLimit (only one seat arrived)
 * or missLimit (otherwise).
 */
public final class StatBuffer {
    public String roomId = "";
    public final Map<String, Integer> entries = new HashMap<>();
    public int singleSeatMissLimit = 3;
    public int missLimit = 2;

    public synchronized void reset() {
        entries.clear();
        roomId = "";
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
