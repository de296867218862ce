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
    public final long generation;
    public final int mode;

    public LineLoadTask(WebGameActivity activity, long generation, int mode) {
        this.mode = mode;
        this.generation = generation;
        this.activity = activity;
    }

    /**
     * Does the network fetch and probing here, then posts the results to the activity handler.
     */
    @Override
    public final void run() {
        switch (mode) {
            default: {
                // First load. Sources apply in rising precedence: built-in line, cached config,
                // then online config. A later source replaces the lines only when it parses to a
                // non-empty list, but its flags apply even when its line list is empty.
                WebGameActivity activity = this.activity;
                List fallbackLines;
                if (!"dpzx".equals(activity.gamePlatform)) {
                    fallbackLines = LineDescriptor.builtinLines();
                } else {
                    ArrayList hosts = new ArrayList();
                    hosts.add("h5.dpzx.com");
                    ArrayList dpzxFallback = new ArrayList();
                    dpzxFallback.add(new LineDescriptor("dpzx-builtin-1", "dpzx", "dpzx-laya-v1", "德扑之星线路1", "https://h5.dpzx.com/", hosts, hosts));
                    fallbackLines = dpzxFallback;
                }
                WebGameActivity activity2 = this.activity;
                boolean bridgeEnabled = activity2.wpkBridgeRemoteEnabled;
                boolean captureEnabled = activity2.dpzxCaptureEnabled;
                boolean rawFrameCaptureEnabled = activity2.dpzxRawFrameCaptureEnabled;
                List lines = fallbackLines;
                boolean bridgeEnabled2 = bridgeEnabled;
                boolean captureEnabled2 = captureEnabled;
                boolean rawFrameCaptureEnabled2 = rawFrameCaptureEnabled;
                SharedPreferences preferences = activity2.linePreferences();
                String configJson = "";
                String configJson2 = preferences.getString("cached_config", "");
                // A cache that fails to parse is ignored, and the fallback is kept.
                if (configJson2.length() > 0) {
                    try {
                        LineConfigResult cached = activity2.isDpzx()
                                ? LineDescriptor.parseDpzxConfig(configJson2, activity2.gamePlatform)
                                : LineDescriptor.parseWpkConfig(configJson2);
                        if (!cached.lines.isEmpty()) {
                            lines = cached.lines;
                        }
                        if (activity2.isDpzx()) {
                            captureEnabled2 = cached.captureEnabled;
                            rawFrameCaptureEnabled2 = cached.rawFrameCaptureEnabled;
                        } else {
                            bridgeEnabled2 = cached.bridgeEnabled;
                        }
                    } catch (Exception ignored) {}
                }
                // For wpk, the separately stored bridge flag overrides the value parsed from the
                // cached config.
                if (!activity2.isDpzx() && preferences.contains("cached_bridge_enabled")) {
                    bridgeEnabled2 = preferences.getBoolean("cached_bridge_enabled", true);
                }
                try {
                    String online = activity2.isDpzx()
                            ? ApiService.fetchWebLines(activity2.gamePlatform)
                            : HttpUtil.get(ApiService.baseUrl().concat("/prod-api/wpk/web-lines"), ApiService.authHeaders(HudState.INSTANCE.loginToken));
                    LineConfigResult result = activity2.isDpzx()
                            ? LineDescriptor.parseDpzxConfig(online, activity2.gamePlatform)
                            : LineDescriptor.parseWpkConfig(online);
                    // configJson is set only when the online response yields lines, so a config
                    // without lines is never passed on.
                    if (!result.lines.isEmpty()) {
                        lines = result.lines;
                        configJson = online;
                    }
                    if (activity2.isDpzx()) {
                        captureEnabled2 = result.captureEnabled;
                        rawFrameCaptureEnabled2 = result.rawFrameCaptureEnabled;
                    } else {
                        bridgeEnabled2 = result.bridgeEnabled;
                    }
                } catch (Exception ignored) {}
                // Probing and initial selection happen here, before posting, so the main thread
                // only applies the results.
                Map probes = activity2.probeLines(lines);
                LineDescriptor selectedLine = activity2.selectInitialLine(lines, probes, preferences);
                List finalLines = lines;
                String finalConfigJson = configJson;
                boolean finalBridgeEnabled = bridgeEnabled2;
                Map finalProbes = probes;
                boolean finalCaptureEnabled = captureEnabled2;
                boolean finalRawFrameCaptureEnabled = rawFrameCaptureEnabled2;
                LineDescriptor finalSelectedLine = selectedLine;
                // The generation captured when this task was created is passed on with the
                // results.
                activity2.handler.post(new LineApplyTask(this, generation, finalLines, finalConfigJson, preferences, finalBridgeEnabled, finalProbes, finalCaptureEnabled, finalRawFrameCaptureEnabled, finalSelectedLine));
                return;
            }
            case 0: {
                WebGameActivity activity = this.activity;
                // A refresh starts from a copy of the current lines and flags and, unlike first
                // load, does not read the cache. If the fetch fails, the current lines are probed
                // again.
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
                List lines = fallbackLines;
                String configJson2 = configJson;
                Map probes = activity.probeLines(fallbackLines);
                // LineRefreshTask drops these results if lineRequestGeneration has moved on in the
                // meantime.
                activity.handler.post(new LineRefreshTask(this, generation, configJson2, bridgeEnabled, lines, probes, captureEnabled, rawFrameCaptureEnabled));
            }
        }
    }
}
