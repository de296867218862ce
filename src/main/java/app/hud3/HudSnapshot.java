package app.hud3;

public final class HudSnapshot {
    public final String[][] rows;
    public final boolean highlighted;
    public final boolean warning;

    public HudSnapshot(String[][] rows, boolean highlighted, boolean warning) {
        this.rows = rows;
        this.highlighted = highlighted;
        this.warning = warning;
    }
}
