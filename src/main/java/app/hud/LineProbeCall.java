/*
 * Callable that returns the activity's probeLine result for one line, so each line's probe can run
 * as a separate task.
 */
package app.hud;

import com.wehud.web.WebGameActivity;

import java.util.concurrent.Callable;

public final class LineProbeCall implements Callable {
    public final LineDescriptor line;
    public final WebGameActivity activity;

    public LineProbeCall(WebGameActivity activity, LineDescriptor line) {
        this.activity = activity;
        this.line = line;
    }

    @Override
    public final Object call() {
        return activity.probeLine(line);
    }
}
