package app.hud2;

import java.util.Comparator;

import app.state.SeatState;

/**
 * Ascending seatIndex. mode 0 breaks ties on userId; mode 1 puts seats without an index last.
 */
public final class SeatComparator implements Comparator<SeatState> {
    public final int mode;

    public SeatComparator(int mode) {
        this.mode = mode;
    }

    @Override
    public int compare(SeatState a, SeatState b) {
        int left = a.seatIndex;
        int right = b.seatIndex;
        if (mode == 1) {
            if (left <= 0) left = Integer.MAX_VALUE;
            if (right <= 0) right = Integer.MAX_VALUE;
        }
        int result = Integer.compare(left, right);
        if (result != 0 || mode != 0) return result;
        return a.userId.compareTo(b.userId);
    }
}
