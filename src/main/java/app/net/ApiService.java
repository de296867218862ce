package app.net;

import android.content.Context;

import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import app.state.HudState;

// Backend calls.
public final class ApiService {
    private static final int TIMEOUT_MS = 12000;

    public static String baseUrl() {
        return HudState.normalizeBaseUrl(HudState.INSTANCE.backendBaseUrl);
    }

    public static Map<String, String> authHeaders(String token) {
        HashMap<String, String> headers = new HashMap<>();
        headers.put("x-app", "wepoker");
        if (token != null && token.length() > 0) headers.put("Authorization", "Bearer " + token);
        return headers;
    }

    public static HashMap<String, String> signedHeaders(HudState s, String timestampMillis) {
        HashMap<String, String> headers = (HashMap<String, String>) authHeaders(s.loginToken);
        String deviceId = s.account.devId != null && s.account.devId.length() > 0 ? s.account.devId : HttpUtil.md5(s.loginAccount);
        headers.put("x-device-id", deviceId);
        headers.put("x-timestamp", timestampMillis);
        headers.put("x-sign", HttpUtil.md5(deviceId + ":" + timestampMillis + ":" + s.loginToken));
        return headers;
    }

    // A code other than 0/200 throws the server's msg
    public static void checkResponse(String json) throws Exception {
        JSONObject root = new JSONObject(json);
        int code = root.optInt("code", 200);
        if (code != 0 && code != 200) {
            throw new Exception(root.optString("msg", "请求失败 (" + code + ")"));
        }
    }

    private static String checked(String json) throws Exception {
        checkResponse(json);
        return json;
    }

    public static JSONObject buildAccountJson(String username, String password, String code, String uuid) throws JSONException {
        JSONObject body = new JSONObject();
        body.put("username", username);
        body.put("password", password);
        body.put("code", code == null ? "" : code);
        body.put("uuid", uuid == null ? "" : uuid);
        return body;
    }

    public static String parseToken(String json) {
        try {
            JSONObject root = new JSONObject(json);
            String token = root.optString("token", "");
            JSONObject data = root.optJSONObject("data");
            if (token.length() == 0 && data != null) token = data.optString("token", "");
            return token;
        } catch (Exception e) {
            return "";
        }
    }

    public static String login(String username, String password, String deviceId, String deviceType) throws Exception {
        JSONObject body = new JSONObject();
        body.put("username", username);
        body.put("password", password);
        body.put("deviceId", deviceId);
        body.put("deviceType", deviceType);
        return checked(HttpUtil.postJson(baseUrl() + "/prod-api/login", body.toString(), authHeaders(""), TIMEOUT_MS));
    }

    public static String register(String username, String password) throws Exception {
        JSONObject body = new JSONObject();
        body.put("username", username);
        body.put("password", password);
        return checked(HttpUtil.postJson(baseUrl() + "/prod-api/register", body.toString(), authHeaders(""), TIMEOUT_MS));
    }

    public static String fetchAccountInfo(String token) throws Exception {
        return checked(HttpUtil.get(baseUrl() + "/prod-api/getInfo", authHeaders(token)));
    }

    public static String changePassword(String token, String newPassword, String confirmPassword) throws Exception {
        JSONObject body = new JSONObject();
        body.put("newPassword", newPassword);
        body.put("confirmPassword", confirmPassword);
        return checked(HttpUtil.postJson(baseUrl() + "/prod-api/updatePwd", body.toString(), authHeaders(token), TIMEOUT_MS));
    }

    public static String fetchStats(HudState s) throws Exception {
        StringBuilder ids = new StringBuilder();
        synchronized (s) {
            for (String id : s.seats.keySet()) {
                if (ids.length() > 0) ids.append(',');
                ids.append(id);
            }
        }
        String ts = String.valueOf(System.currentTimeMillis() / 1000L * 1000L);
        return checked(HttpUtil.get(baseUrl() + "/prod-api/wepoker/games/stats/batch?seatUserIds=" + enc(ids.toString()), signedHeaders(s, ts)));
    }

    public static String buyVip(String token, long packageId, String payType) throws Exception {
        JSONObject body = new JSONObject();
        body.put("packageId", packageId);
        body.put("payType", payType);
        return checked(HttpUtil.postJson(baseUrl() + "/prod-api/api/vip/orders", body.toString(), authHeaders(token), TIMEOUT_MS));
    }

    public static String fetchQrCode() throws Exception {
        return checked(HttpUtil.get(baseUrl() + "/prod-api/api/customer/qrcode", null));
    }

    public static String fetchVersionInfo(String packageName, int versionCode, String token) throws Exception {
        return HttpUtil.get(baseUrl() + "/prod-api/api/app/version?packageName=" + enc(packageName) + "&versionCode=" + versionCode, authHeaders(token));
    }

    public static String fetchWebLines(String gamePlatform) throws Exception {
        return HttpUtil.get(baseUrl() + "/prod-api/" + enc(gamePlatform) + "/web-lines", authHeaders(HudState.INSTANCE.loginToken));
    }

    public static String fetchWebSafety(String gamePlatform) throws Exception {
        return checked(HttpUtil.get(baseUrl() + "/prod-api/api/web-safety?gamePlatform=" + enc(gamePlatform), authHeaders(HudState.INSTANCE.loginToken)));
    }

    public static String fetchPlayerSummary(HudState s, String userId, String requestId, String gamePlatform) throws Exception {
        JSONObject body = new JSONObject();
        body.put("userId", userId);
        body.put("requestId", requestId);
        body.put("gamePlatform", gamePlatform);
        return checked(HttpUtil.postJson(baseUrl() + "/prod-api/ai/summary", body.toString(), authHeaders(s.loginToken), TIMEOUT_MS));
    }

    public static String fetchSavedSummary(HudState s, String userId, String gamePlatform) throws Exception {
        return checked(HttpUtil.get(baseUrl() + "/prod-api/ai/summary/latest?userId=" + enc(userId) + "&gamePlatform=" + enc(gamePlatform), authHeaders(s.loginToken)));
    }

    // The caller reads code/msg itself, so a non-success answer is returned as is
    public static String requestDecisionAdvice(HudState s, String userId) throws Exception {
        String ts = String.valueOf(System.currentTimeMillis() / 1000L * 1000L);
        return HttpUtil.get(baseUrl() + "/prod-api/ai/decision?userId=" + enc(userId), signedHeaders(s, ts));
    }

    public static String fetchDpzxStats(String userId) throws Exception {
        return checked(HttpUtil.get(baseUrl() + "/prod-api/dpzx/games/stats?seatUserId=" + enc(userId), authHeaders(HudState.INSTANCE.loginToken)));
    }

    public static String forwardRoomData(HudState s, String json) throws Exception {
        String ts = String.valueOf(System.currentTimeMillis() / 1000L * 1000L);
        return checked(HttpUtil.postJson(baseUrl() + "/prod-api/wepoker/games/roomData", json, signedHeaders(s, ts), TIMEOUT_MS));
    }

    public static String submitSnapshot(HudState s, String gamePlatform, String snapshotJson) throws Exception {
        JSONObject body = new JSONObject();
        body.put("gamePlatform", gamePlatform);
        body.put("snapshot", new org.json.JSONTokener(snapshotJson).nextValue());
        return checked(HttpUtil.postJson(baseUrl() + "/prod-api/api/hud/snapshots", body.toString(), authHeaders(s.loginToken), TIMEOUT_MS));
    }

    public static String uploadCaptureEvent(HudState s, String eventJson) throws Exception {
        return checked(HttpUtil.postJson(baseUrl() + "/prod-api/dpzx/capture/events", eventJson, authHeaders(s.loginToken), TIMEOUT_MS));
    }

    // Refuses to run inside any package other than the app's own
    public static void verifyIntegrity(Context ctx) {
        if (!"com.game.ai".equals(ctx.getPackageName())) {
            throw new SecurityException("package mismatch: " + ctx.getPackageName());
        }
    }

    private static String enc(String value) throws Exception {
        return URLEncoder.encode(value == null ? "" : value, "UTF-8");
    }
}
