package app.state;

import org.json.JSONException;
import org.json.JSONObject;

public final class SeatState {
    public String userId = "";
    public int seatIndex;
    public String nickname = "";
    public String statSummary = "";
    public String statRaw = "";
    public long statUpdatedAt;
    public boolean statFromCache;
    public String liveAdvice = "";
    public String liveAction = "";
    public int liveAmount;
    public long liveUpdatedAt;

    public SeatState() {
    }

    public SeatState copy() {
        SeatState seat = new SeatState();
        seat.userId = userId;
        seat.seatIndex = seatIndex;
        seat.nickname = nickname;
        seat.statSummary = statSummary;
        seat.statRaw = statRaw;
        seat.statUpdatedAt = statUpdatedAt;
        seat.statFromCache = statFromCache;
        seat.liveAdvice = liveAdvice;
        seat.liveAction = liveAction;
        seat.liveAmount = liveAmount;
        seat.liveUpdatedAt = liveUpdatedAt;
        return seat;
    }

    public JSONObject toJson() throws JSONException {
        JSONObject json = new JSONObject();
        json.put("userId", userId);
        json.put("seatIndex", seatIndex);
        json.put("nickname", nickname);
        json.put("statSummary", statSummary);
        json.put("statRaw", statRaw);
        json.put("statUpdatedAt", statUpdatedAt);
        json.put("statFromCache", statFromCache);
        json.put("liveAdvice", liveAdvice);
        json.put("liveAction", liveAction);
        json.put("liveAmount", liveAmount);
        json.put("liveUpdatedAt", liveUpdatedAt);
        return json;
    }

    public static SeatState fromJson(JSONObject json) {
        if (json == null || json.optString("userId", "").length() == 0) return null;
        SeatState seat = new SeatState();
        seat.userId = json.optString("userId", "");
        seat.seatIndex = json.optInt("seatIndex", 0);
        seat.nickname = json.optString("nickname", "");
        seat.statSummary = json.optString("statSummary", "");
        seat.statRaw = json.optString("statRaw", "");
        seat.statUpdatedAt = json.optLong("statUpdatedAt", 0L);
        seat.statFromCache = json.optBoolean("statFromCache", false);
        seat.liveAdvice = json.optString("liveAdvice", "");
        seat.liveAction = json.optString("liveAction", "");
        seat.liveAmount = json.optInt("liveAmount", 0);
        seat.liveUpdatedAt = json.optLong("liveUpdatedAt", 0L);
        return seat;
    }
}
