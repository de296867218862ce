package app.hud;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class LineConfigResult {
    public final List lines;
    public final boolean bridgeEnabled;
    public final boolean captureEnabled;
    public final boolean rawFrameCaptureEnabled;
    public final List supportedBuilds;

    /**
     * Lines and builds are copied into unmodifiable lists. Later changes to the caller's lists do
     * not affect this result, and readers cannot modify it.
     */
    public LineConfigResult(ArrayList lines, boolean enabled, boolean capture, boolean raw, ArrayList builds) {
        this.lines = Collections.unmodifiableList(new ArrayList(lines));
        this.bridgeEnabled = enabled;
        this.captureEnabled = capture;
        this.rawFrameCaptureEnabled = raw;
        this.supportedBuilds = Collections.unmodifiableList(new ArrayList(builds));
    }
}
