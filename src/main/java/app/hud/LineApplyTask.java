package app.hud;

import android.content.SharedPreferences;

import com.wehud.web.WebGameActivity;

import java.util.List;
import java.util.Map;

/**
 * Applies the results of the first line load on the main thread, after LineLoadTask has fetched
 * and probed.
 */
public final class LineApplyTask implements Runnable {
    public final LineLoadTask owner;
    public final long generation;
    public final List lines;
    public final String configJson;
    public final SharedPreferences preferences;
    public final boolean bridgeEnabled;
    public final Map probes;
    public final boolean captureEnabled;
    public final boolean rawFrameCaptureEnabled;
    public final LineDescriptor selectedLine;

    public LineApplyTask(LineLoadTask owner, long generation, List lines, String configJson, SharedPreferences preferences, boolean bridgeEnabled, Map probes, boolean captureEnabled, boolean rawFrameCaptureEnabled, LineDescriptor selectedLine) {
        this.owner = owner;
        this.generation = generation;
        this.lines = lines;
        this.configJson = configJson;
        this.preferences = preferences;
        this.bridgeEnabled = bridgeEnabled;
        this.probes = probes;
        this.captureEnabled = captureEnabled;
        this.rawFrameCaptureEnabled = rawFrameCaptureEnabled;
        this.selectedLine = selectedLine;
    }

    @Override
    public final void run() {
        WebGameActivity activity = owner.activity;
        if (generation != activity.lineRequestGeneration
                || !activity.gameVisible
                || activity.isFinishing()) {
            return;
        }
        activity.applyLineResults(preferences, configJson, bridgeEnabled, lines, probes);
        if (activity.isDpzx()) {
            boolean captureChanged = activity.dpzxCaptureEnabled != captureEnabled;
            activity.dpzxCaptureEnabled = captureEnabled;
            activity.dpzxRawFrameCaptureEnabled = rawFrameCaptureEnabled;
            if (captureChanged) {
                activity.resetDpzxCoordinator(captureEnabled);
            }
        } else {
            activity.wpkBridgeRemoteEnabled = bridgeEnabled;
        }
        activity.activeLine = selectedLine;
        if (selectedLine == null) {
            activity.showAutomaticLineUnavailable();
        } else {
            activity.createAndLoadWebView();
        }
    }
}
