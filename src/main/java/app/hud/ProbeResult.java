package app.hud;

/**
 * Result of probing one line: whether it answered, how long it took and a short label.
 */
public final class ProbeResult {
    public final boolean available;
    public final long latencyMs;
    public final String message;

    public ProbeResult(boolean available, long latencyMs, String message) {
        this.available = available;
        this.latencyMs = latencyMs;
        this.message = message == null ? "" : message;
    }
}
