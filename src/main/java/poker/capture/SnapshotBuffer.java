package poker.capture;

/**
 * Holds the newest table snapshot waiting for upload; a newer one replaces an older one.
 */
public final class SnapshotBuffer {
    public String pending = "";
}
