package app.hud;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class LineConfigResult {
    public final List lines;
    public final boolean bridgeEnabled;
    public final boolean captureEnabled;
    public final boolean rawFrameCaptureEnabled;

    /**
     * Lines are copied into an unmodifiable list. Later changes to the caller's list do not affect
     * this result, and readers cannot modify it.
     */
    public LineConfigResult(ArrayList lines, boolean enabled, boolean capture, boolean raw, ArrayList builds) {
        this.lines = Collections.unmodifiableList(new ArrayList(lines));
        this.bridgeEnabled = enabled;
        this.captureEnabled = capture;
        this.rawFrameCaptureEnabled = raw;
        Collections.unmodifiableList(new ArrayList(builds));
    }
}
