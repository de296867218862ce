package app.ui;

import org.json.JSONObject;

// 版本接口 data 字段；data 为空时没有可用更新。
public final class UpdateInfo {
    public int versionCode;
    public String versionName = "";
    public String downloadUrl = "";
    public String changelog = "";
    public boolean forceUpdate;

    public static UpdateInfo fromJson(JSONObject data) {
        if (data == null) return null;
        UpdateInfo info = new UpdateInfo();
        info.versionCode = data.optInt("versionCode", 0);
        info.versionName = data.optString("versionName", "");
        info.downloadUrl = data.optString("url", "");
        info.changelog = data.optString("changelog", "");
        info.forceUpdate = data.optBoolean("forceUpdate", false);
        return info;
    }
}
