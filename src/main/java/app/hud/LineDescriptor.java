/*
 * Describes one game line, an https entry URL plus the hosts it may navigate to and the hosts
 * allowed to use the bridge, and turns line-config JSON into validated lists of them. parseLines
 * does the shared work: it checks the response code, walks data.lines, drops entries with bad ids,
 * URLs or hosts and duplicates, and keeps at most 20. parseWpkConfig and parseDpzxConfig wrap its
 * result in a LineConfigResult with their own flags. isNavigationUri and isBridgeUri then test
 * page URIs against the stored host lists using the same https and host normalization rules.
 */
package app.hud;

import android.net.Uri;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

public final class LineDescriptor {
    /**
     * Caps applied while parsing: lines kept, hosts in each navigation or bridge set, and distinct
     * build names.
     */
    private static final int MAX_LINES = 20;
    private static final int MAX_BRIDGE_HOSTS = 12;
    private static final int MAX_SUPPORTED_BUILDS = 40;

    public final String id;
    public final String platform;
    public final String adapterId;
    public final String name;
    public final String url;
    public final int priority;
    /**
     * Unmodifiable lists of normalized hosts; for lines from parseLines, navigationHosts always
     * includes the URL's own host.
     */
    public final List navigationHosts;
    public final List bridgeHosts;
    /**
     * hasAvailable tells whether the config reported availability at all; available is false when
     * it did not, and latencyMs stays -1 unless the line is reported available.
     */
    public final boolean hasAvailable;
    public final boolean available;
    public final long latencyMs;
    public final String message;

    public LineDescriptor(String id, String platform, String adapterId, String name, String url, ArrayList navigationHosts, ArrayList bridgeHosts) {
        // Short form: priority 10, no availability data, latency -1 and an empty message.
        this(id, platform, adapterId, name, url, 10, navigationHosts, bridgeHosts, false, false, -1L, "");
    }

    public LineDescriptor(String id, String platform, String adapterId, String name, String url, int priority, ArrayList navigationHosts, ArrayList bridgeHosts, boolean hasAvailable, boolean available, long latencyMs, String message) {
        this.id = id;
        this.platform = platform;
        this.adapterId = adapterId;
        this.name = name;
        this.url = url;
        this.priority = priority;
        // Host lists are copied, so later changes to the caller's lists do not reach this line; a
        // null message becomes empty.
        this.navigationHosts = Collections.unmodifiableList(new ArrayList(navigationHosts));
        this.bridgeHosts = Collections.unmodifiableList(new ArrayList(bridgeHosts));
        this.hasAvailable = hasAvailable;
        this.available = available;
        this.latencyMs = latencyMs;
        this.message = message == null ? "" : message;
    }

    /**
     * Fallback that LineLoadTask uses for non-dpzx platforms: one line whose two hosts serve as
     * both navigation and bridge hosts.
     */
    public static ArrayList builtinLines() {
        ArrayList hosts = new ArrayList();
        hosts.add("h5.wpk.com");
        hosts.add("h5.sxkxys.com");
        ArrayList lines = new ArrayList();
        lines.add(new LineDescriptor("builtin-1", "wpk", "wpk-hmf-v2", "线路1", "https://h5.wpk.com/", 10, hosts, hosts, false, false, -1L, ""));
        return lines;
    }

    public static String normalizeHost(String host) {
        // Null becomes empty; e.g. " H5.Example.COM.. " is trimmed and lower-cased, and the loop
        // strips both trailing dots to give "h5.example.com".
        String value = host == null ? "" : host.trim().toLowerCase(Locale.US);
        while (value.endsWith(".")) {
            value = value.substring(0, value.length() - 1);
        }
        return value;
    }

    public static boolean isValidHost(String host) {
        // The host must not be null and should come from normalizeHost, since any uppercase letter
        // fails the character test below; it needs a dot that is not the first character.
        if (host.length() < 3 || host.length() > 253 || host.indexOf('.') <= 0
                || host.contains("/") || host.contains(":") || host.contains("@")
                || host.startsWith(".") || host.endsWith(".")) {
            return false;
        }
        String[] labels = host.split("\\.");
        for (String label : labels) {
            // Each dot-separated label must be 1 to 63 chars, not start or end with '-', and use
            // only a-z, 0-9 and '-'; e.g. "a..b" passes the checks above but fails on its empty
            // middle label.
            if (label.length() == 0 || label.length() > 63
                    || label.charAt(0) == '-' || label.charAt(label.length() - 1) == '-') {
                return false;
            }
            for (int i = 0; i < label.length(); i++) {
                char c = label.charAt(i);
                if (!(c >= 'a' && c <= 'z') && !(c >= '0' && c <= '9') && c != '-') {
                    return false;
                }
            }
        }
        return true;
    }

    public static boolean isHttpsUri(Uri uri) {
        if (uri == null || !"https".equalsIgnoreCase(uri.getScheme()) || uri.getHost() == null) {
            return false;
        }
        if (uri.getUserInfo() != null && uri.getUserInfo().length() > 0) {
            return false;
        }
        int port = uri.getPort();
        return port == -1 || port == 443;
    }

    public static LineConfigResult parseWpkConfig(String json) throws Exception {
        JSONObject root = new JSONObject(json);
        // A missing code counts as 200; any code other than 0 or 200 throws with the server's msg
        // or a default message.
        int code = root.optInt("code", 200);
        if (code != 0 && code != 200) {
            throw new Exception(root.optString("msg", "线路配置请求失败"));
        }
        JSONObject data = root.optJSONObject("data");
        // With no data object the bridge stays enabled; otherwise the bridgeEnabled key defaults
        // to true.
        boolean bridgeEnabled = data == null || data.optBoolean("bridgeEnabled", true);
        if (data != null) {
            data.optString("recommendedLineId", "").getClass();
        }
        // This format always reports both capture flags false and no builds; the JSON is parsed
        // again inside parseLines.
        return new LineConfigResult(parseLines(json), bridgeEnabled, false, false, new ArrayList());
    }

    public static LineConfigResult parseDpzxConfig(String json, String gamePlatform) throws Exception {
        JSONObject root = new JSONObject(json);
        int code = root.optInt("code", 200);
        if (code != 0 && code != 200) {
            throw new Exception(root.optString("msg", "线路配置请求失败"));
        }
        JSONObject data = root.optJSONObject("data");
        ArrayList parsed = parseLines(json);
        ArrayList lines = new ArrayList();
        // Any platform other than dpzx keeps only wpk lines, matching how parseLines folds unknown
        // platforms into wpk.
        String expectedPlatform = "dpzx".equals(gamePlatform)
                ? "dpzx"
                : "wpk";
        for (Object item : parsed) {
            LineDescriptor line = (LineDescriptor) item;
            if (expectedPlatform.equals(line.platform)) {
                lines.add(line);
            }
        }
        ArrayList builds = new ArrayList();
        JSONArray rawBuilds = data == null ? null : data.optJSONArray("supportedBuilds");
        // Builds are trimmed and lower-cased, blanks and repeats skipped, stopping at 40 distinct
        // values; e.g. [" V1 ", "v1", ""] yields ["v1"].
        for (int i = 0; rawBuilds != null && i < rawBuilds.length() && builds.size() < MAX_SUPPORTED_BUILDS; i++) {
            String build = rawBuilds.optString(i, "").trim().toLowerCase(Locale.US);
            if (build.length() > 0 && !builds.contains(build)) {
                builds.add(build);
            }
        }
        // This format always enables the bridge; capture flags default to false when data or the
        // key is missing.
        return new LineConfigResult(lines, true,
                data != null && data.optBoolean("captureEnabled", false),
                data != null && data.optBoolean("rawFrameCaptureEnabled", false),
                builds);
    }

    /**
     * Returns at most 20 lines in config order; a bad entry is skipped rather than failing the
     * parse, so only a bad code or malformed root JSON throws.
     */
    public static ArrayList parseLines(String json) throws Exception {
        JSONObject root = new JSONObject(json);
        int code = root.optInt("code", 200);
        if (code != 0 && code != 200) {
            throw new Exception(root.optString("msg", "线路配置请求失败"));
        }
        JSONObject data = root.optJSONObject("data");
        JSONArray rawLines = data == null ? null : data.optJSONArray("lines");
        ArrayList lines = new ArrayList();
        Set ids = new LinkedHashSet();
        Set urls = new LinkedHashSet();
        for (int i = 0; rawLines != null && i < rawLines.length() && lines.size() < MAX_LINES; i++) {
            JSONObject obj = rawLines.optJSONObject(i);
            if (obj == null) {
                continue;
            }
            String id = obj.optString("id", "").trim();
            String name = obj.optString("name", "").trim();
            String rawUrl = obj.optString("url", "");
            // The URL is kept only if it is https on the default port with a valid host; otherwise
            // it becomes empty and the entry is skipped below.
            Uri uri = Uri.parse(rawUrl == null ? "" : rawUrl.trim());
            String url = isHttpsUri(uri) && isValidHost(normalizeHost(uri.getHost()))
                    ? uri.toString() : "";
            // A missing priority defaults by position, e.g. the third entry (i = 2) gets 30.
            int priority = obj.optInt("priority", (i + 1) * 10);
            // Checks short-circuit, so an id is recorded only after its length and URL pass, and a
            // URL only once its id is new; a repeat of either drops the entry.
            if (id.length() == 0 || id.length() > 64 || url.length() == 0
                    || !ids.add(id) || !urls.add(url)) {
                continue;
            }
            // Default names number from the count kept so far, so skipped entries leave no gaps;
            // longer names are cut to 32 chars.
            if (name.length() == 0) {
                name = "线路" + (lines.size() + 1);
            } else if (name.length() > 32) {
                name = name.substring(0, 32);
            }
            Uri parsedUrl = Uri.parse(url);
            Set allowed = new LinkedHashSet();
            String defaultHost = normalizeHost(parsedUrl.getHost());
            if (defaultHost.length() == 0) {
                continue;
            }
            allowed.add(defaultHost);
            // navigationHosts is preferred over allowedHosts; invalid names are dropped, and the
            // set stops growing at 12 including the URL's host.
            JSONArray hosts = obj.optJSONArray("navigationHosts");
            if (hosts == null) {
                hosts = obj.optJSONArray("allowedHosts");
            }
            for (int j = 0; hosts != null && j < hosts.length() && allowed.size() < MAX_BRIDGE_HOSTS; j++) {
                String host = normalizeHost(hosts.optString(j, ""));
                if (isValidHost(host)) {
                    allowed.add(host);
                }
            }
            Set bridgeAllowed = new LinkedHashSet();
            JSONArray bridgeHosts = obj.optJSONArray("bridgeHosts");
            // Listed bridge hosts must already be navigation hosts; without a bridgeHosts key
            // every navigation host is a bridge host, while an empty or non-matching list leaves
            // the set empty and drops the line.
            if (bridgeHosts != null) {
                for (int j = 0; j < bridgeHosts.length() && bridgeAllowed.size() < MAX_BRIDGE_HOSTS; j++) {
                    String host = normalizeHost(bridgeHosts.optString(j, ""));
                    if (allowed.contains(host)) {
                        bridgeAllowed.add(host);
                    }
                }
            } else {
                bridgeAllowed.addAll(allowed);
            }
            if (bridgeAllowed.isEmpty()) {
                continue;
            }
            String platform = obj.optString("gamePlatform", "wpk").trim().toLowerCase(Locale.US);
            // Unknown platforms fold into wpk, which also picks the default adapterId.
            if (!"dpzx".equals(platform)) {
                platform = "wpk";
            }
            String adapterId = obj.optString("adapterId",
                    "dpzx".equals(platform)
                            ? "dpzx-laya-v1"
                            : "wpk-hmf-v2").trim();
            boolean hasAvailable = obj.has("available");
            boolean available = hasAvailable && obj.optBoolean("available", false);
            // E.g. available true with latencyMs -5 gives 0; with available missing, hasAvailable
            // is false and latency is -1.
            long latencyMs = available ? Math.max(0L, obj.optLong("latencyMs", 0L)) : -1L;
            String message = obj.optString("message", "").trim();
            lines.add(new LineDescriptor(id, platform, adapterId, name, url, priority,
                    new ArrayList(allowed), new ArrayList(bridgeAllowed),
                    hasAvailable, available, latencyMs, message));
        }
        return lines;
    }

    public final boolean isNavigationUri(Uri uri) {
        if (!isHttpsUri(uri)) {
            return false;
        }
        String host = normalizeHost(uri.getHost());
        return host.length() > 0 && navigationHosts.contains(host);
    }

    /**
     * For lines from parseLines bridge hosts are a subset of navigation hosts, so a URI passing
     * this check also passes isNavigationUri.
     */
    public final boolean isBridgeUri(Uri uri) {
        if (!isHttpsUri(uri)) {
            return false;
        }
        String host = normalizeHost(uri.getHost());
        return host.length() > 0 && bridgeHosts.contains(host);
    }
}
