/*
 * Applies a mode 0 LineLoadTask result on the handler: it stores the new lines and probes, updates
 * the bridge or capture flags for the current platform, rebuilds the WebView when a relevant flag
 * changed, and reopens the line picker.
 */
package app.hud;

import com.wehud.web.WebGameActivity;

import java.util.List;
import java.util.Map;

public final class LineRefreshTask implements Runnable {
    public final LineLoadTask owner;
    public final long generation;
    public final String configJson;
    public final boolean bridgeEnabled;
    public final List lines;
    public final Map probes;
    public final boolean captureEnabled;
    public final boolean rawFrameCaptureEnabled;

    public LineRefreshTask(LineLoadTask owner, long generation, String configJson, boolean bridgeEnabled, List lines, Map probes, boolean captureEnabled, boolean rawFrameCaptureEnabled) {
        this.owner = owner;
        this.generation = generation;
        this.configJson = configJson;
        this.bridgeEnabled = bridgeEnabled;
        this.lines = lines;
        this.probes = probes;
        this.captureEnabled = captureEnabled;
        this.rawFrameCaptureEnabled = rawFrameCaptureEnabled;
    }

    @Override
    public final void run() {
        WebGameActivity activity = owner.activity;
        // Results are dropped when a newer request bumped the generation, e.g. a confirmed line
        // choice, or when the game is hidden or the activity finishing.
        if (generation != activity.lineRequestGeneration
                || !activity.gameVisible
                || activity.isFinishing()) {
            return;
        }
        activity.applyLineResults(activity.linePreferences(), configJson, bridgeEnabled, lines, probes);
        // Changes are measured against the activity's values before they are overwritten below.
        boolean bridgeChanged = !activity.isDpzx() && activity.wpkBridgeRemoteEnabled != bridgeEnabled;
        boolean captureChanged = activity.isDpzx() && activity.dpzxCaptureEnabled != captureEnabled;
        // A capture change counts as a raw-frame change too, so toggling capture alone also
        // rebuilds the WebView.
        boolean rawChanged = activity.isDpzx()
                && (captureChanged
                || activity.dpzxRawFrameCaptureEnabled != rawFrameCaptureEnabled);
        if (activity.isDpzx()) {
            activity.dpzxCaptureEnabled = captureEnabled;
            activity.dpzxRawFrameCaptureEnabled = rawFrameCaptureEnabled;
            if (captureChanged) {
                activity.resetDpzxCoordinator(captureEnabled);
            }
        } else {
            activity.wpkBridgeRemoteEnabled = bridgeEnabled;
        }
        // A rebuild happens only when a WebView exists and a line is active.
        if ((bridgeChanged || rawChanged) && activity.webView != null && activity.activeLine != null) {
            activity.createAndLoadWebView();
        }
        activity.showLinePicker();
    }
}
