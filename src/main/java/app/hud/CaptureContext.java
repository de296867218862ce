package app.hud;

import com.wehud.web.WebGameActivity;

import org.json.JSONObject;

public final class CaptureContext {
    public final JSONObject payload;
    public final boolean isSuccess;
    public final WebGameActivity activity;

    public CaptureContext(WebGameActivity activity, JSONObject payload, boolean isSuccess) {
        this.payload = payload;
        this.isSuccess = isSuccess;
        this.activity = activity;
    }
}
