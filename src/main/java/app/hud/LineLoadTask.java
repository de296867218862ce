/*
 * Fetches and parses line config, probes the resulting lines, then posts the outcome to the
 * activity's handler. The default mode starts from built-in lines, then a cached config, then the
 * online config, each layer replacing the lines only when it parses and has lines, and ends with a
 * LineApplyTask carrying the chosen initial line. Mode 0 starts from the activity's current lines,
 * skips the cache and ends with a LineRefreshTask. The generation travels with the result so the
 * handler side can drop it if a newer request was made.
 */
package app.hud;

import android.content.SharedPreferences;

import app.net.ApiService;
import app.net.HttpUtil;
import app.state.HudState;

import com.wehud.web.WebGameActivity;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

// mode 0 刷新线路配置并重新检测，其余为首次加载线路。
public final class LineLoadTask implements Runnable {
    public final WebGameActivity activity;
    /**
     * Generation this request belongs to; LineRefreshTask drops its result when it no longer
     * equals the activity's lineRequestGeneration.
     */
    public final long generation;
    public final int mode;

    public LineLoadTask(WebGameActivity activity, long generation, int mode) {
        this.mode = mode;
        this.generation = generation;
        this.activity = activity;
    }

    @Override
    public final void run() {
        switch (mode) {
            default: {
                List fallbackLines;
                // Every platform other than dpzx falls back to builtinLines.
                if (!"dpzx".equals(activity.gamePlatform)) {
                    fallbackLines = LineDescriptor.builtinLines();
                } else {
                    ArrayList hosts = new ArrayList();
                    hosts.add("h5.dpzx.com");
                    ArrayList dpzxFallback = new ArrayList();
                    dpzxFallback.add(new LineDescriptor("dpzx-builtin-1", "dpzx", "dpzx-laya-v1", "德扑之星线路1", "https://h5.dpzx.com/", hosts, hosts));
                    fallbackLines = dpzxFallback;
                }
                // Flags start from the activity's current values, so a failed cache read and fetch
                // leave them unchanged.
                boolean bridgeEnabled = activity.wpkBridgeRemoteEnabled;
                boolean captureEnabled = activity.dpzxCaptureEnabled;
                boolean rawFrameCaptureEnabled = activity.dpzxRawFrameCaptureEnabled;
                List lines = fallbackLines;
                SharedPreferences preferences = activity.linePreferences();
                String configJson = "";
                String cachedConfig = preferences.getString("cached_config", "");
                // A cached config that fails to parse is ignored; one that parses but has no lines
                // still updates the flags.
                if (cachedConfig.length() > 0) {
                    try {
                        LineConfigResult cached = activity.isDpzx()
                                ? LineDescriptor.parseDpzxConfig(cachedConfig, activity.gamePlatform)
                                : LineDescriptor.parseWpkConfig(cachedConfig);
                        if (!cached.lines.isEmpty()) {
                            lines = cached.lines;
                        }
                        if (activity.isDpzx()) {
                            captureEnabled = cached.captureEnabled;
                            rawFrameCaptureEnabled = cached.rawFrameCaptureEnabled;
                        } else {
                            bridgeEnabled = cached.bridgeEnabled;
                        }
                    } catch (Exception ignored) {}
                }
                // For non-dpzx, a stored cached_bridge_enabled overrides the flag from the cached
                // config, and a successful online result below overrides both.
                if (!activity.isDpzx() && preferences.contains("cached_bridge_enabled")) {
                    bridgeEnabled = preferences.getBoolean("cached_bridge_enabled", true);
                }
                // Any failure in the request or parsing leaves the cached or built-in values in
                // place.
                try {
                    String online = activity.isDpzx()
                            ? ApiService.fetchWebLines(activity.gamePlatform)
                            : HttpUtil.get(ApiService.baseUrl().concat("/prod-api/wpk/web-lines"), ApiService.authHeaders(HudState.INSTANCE.loginToken));
                    LineConfigResult result = activity.isDpzx()
                            ? LineDescriptor.parseDpzxConfig(online, activity.gamePlatform)
                            : LineDescriptor.parseWpkConfig(online);
                    if (!result.lines.isEmpty()) {
                        lines = result.lines;
                        // configJson stays empty unless the online config gave lines.
                        configJson = online;
                    }
                    if (activity.isDpzx()) {
                        captureEnabled = result.captureEnabled;
                        rawFrameCaptureEnabled = result.rawFrameCaptureEnabled;
                    } else {
                        bridgeEnabled = result.bridgeEnabled;
                    }
                } catch (Exception ignored) {}
                // Probing and initial selection happen here, before posting, so the handler task
                // only applies the results.
                Map probes = activity.probeLines(lines);
                LineDescriptor selectedLine = activity.selectInitialLine(lines, probes, preferences);
                activity.handler.post(new LineApplyTask(this, generation, lines, configJson, preferences, bridgeEnabled, probes, captureEnabled, rawFrameCaptureEnabled, selectedLine));
                return;
            }
            case 0: {
                // Copied so the fallback is not the activity's own list object.
                List fallbackLines = new ArrayList(activity.wpkLines);
                boolean bridgeEnabled = activity.wpkBridgeRemoteEnabled;
                boolean captureEnabled = activity.dpzxCaptureEnabled;
                boolean rawFrameCaptureEnabled = activity.dpzxRawFrameCaptureEnabled;
                String configJson = "";
                try {
                    String online = activity.isDpzx()
                            ? ApiService.fetchWebLines(activity.gamePlatform)
                            : HttpUtil.get(ApiService.baseUrl().concat("/prod-api/wpk/web-lines"), ApiService.authHeaders(HudState.INSTANCE.loginToken));
                    LineConfigResult result = activity.isDpzx()
                            ? LineDescriptor.parseDpzxConfig(online, activity.gamePlatform)
                            : LineDescriptor.parseWpkConfig(online);
                    // As in the first load, an empty line list keeps the current lines while the
                    // flags still take the online values.
                    if (!result.lines.isEmpty()) {
                        fallbackLines = result.lines;
                        configJson = online;
                    }
                    if (activity.isDpzx()) {
                        captureEnabled = result.captureEnabled;
                        rawFrameCaptureEnabled = result.rawFrameCaptureEnabled;
                    } else {
                        bridgeEnabled = result.bridgeEnabled;
                    }
                } catch (Exception ignored) {}
                Map probes = activity.probeLines(fallbackLines);
                // No line is selected here; LineRefreshTask applies the results and reopens the
                // picker.
                activity.handler.post(new LineRefreshTask(this, generation, configJson, bridgeEnabled, fallbackLines, probes, captureEnabled, rawFrameCaptureEnabled));
            }
        }
    }
}
