package app.state;

import org.json.JSONException;
import org.json.JSONObject;

public final class SessionInfo {
    public String devId = "";
    public String userId = "";
    public String lang = "";
    public String deviceType = "";
    public String idfa = "";
    public String platform = "";
    public String channel = "";
    public String userToken = "";
    public String registrationId = "";

    public SessionInfo() {
    }

    public JSONObject toJson() throws JSONException {
        JSONObject json = new JSONObject();
        json.put("devId", devId);
        json.put("userId", userId);
        json.put("lang", lang);
        json.put("deviceType", deviceType);
        json.put("idfa", idfa);
        json.put("platform", platform);
        json.put("channel", channel);
        json.put("userToken", userToken);
        json.put("registrationId", registrationId);
        return json;
    }

    public void fillFromJson(JSONObject json) {
        if (json == null) return;
        devId = json.optString("devId", devId);
        userId = json.optString("userId", userId);
        lang = json.optString("lang", lang);
        deviceType = json.optString("deviceType", deviceType);
        idfa = json.optString("idfa", idfa);
        platform = json.optString("platform", platform);
        channel = json.optString("channel", channel);
        userToken = json.optString("userToken", userToken);
        registrationId = json.optString("registrationId", registrationId);
    }
}
