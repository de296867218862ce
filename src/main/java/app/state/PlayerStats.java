package app.state;

import org.json.JSONException;
import org.json.JSONObject;

public final class PlayerStats {
    public String userId = "";
    public String nickname = "";
    public String statSummary = "";
    public String statRaw = "";
    public long updatedAt;

    public PlayerStats() {
    }

    public JSONObject toJson() throws JSONException {
        JSONObject json = new JSONObject();
        json.put("userId", userId);
        json.put("nickname", nickname);
        json.put("statSummary", statSummary);
        json.put("statRaw", statRaw);
        json.put("updatedAt", updatedAt);
        return json;
    }

    public static PlayerStats fromJson(JSONObject json) {
        if (json == null || json.optString("userId", "").length() == 0) return null;
        PlayerStats stats = new PlayerStats();
        stats.userId = json.optString("userId", "");
        stats.nickname = json.optString("nickname", "");
        stats.statSummary = json.optString("statSummary", "");
        stats.statRaw = json.optString("statRaw", "");
        stats.updatedAt = json.optLong("updatedAt", 0L);
        return stats;
    }
}
