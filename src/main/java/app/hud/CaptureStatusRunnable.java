package app.hud;

import android.graphics.Color;

import com.wehud.web.WebGameActivity;

import org.json.JSONObject;

public final class CaptureStatusRunnable implements Runnable {
    public final boolean success;
    public final JSONObject response;
    public final JSONObject event;
    public final boolean probeSession;
    public final String errorMessage;
    public final CaptureContext holder;

    public CaptureStatusRunnable(
            CaptureContext holder,
            boolean success,
            JSONObject response,
            JSONObject event,
            boolean probeSession,
            String errorMessage
    ) {
        this.success = success;
        this.response = response;
        this.event = event;
        this.probeSession = probeSession;
        this.errorMessage = errorMessage;
        this.holder = holder;
    }

    @Override
    public void run() {
        WebGameActivity activity = holder.activity;
        if (!activity.gameVisible || activity.isFinishing()) return;
        if (success) {
            JSONObject data = response == null ? null : response.optJSONObject("data");
            boolean statsEligible = data != null && data.optBoolean("statsEligible", false);
            String eventType = event.optString("eventType", "");
            boolean frameOnly = "capture.frame_batch".equals(eventType);
            activity.setStatus(probeSession
                            ? "德扑之星探针会话已登记"
                            : frameOnly
                                ? "德扑之星协议帧已隔离保存，等待协议映射"
                                : statsEligible
                                ? "德扑之星完整手牌已进入 V3 统计"
                                : "德扑之星事件已隔离保存，尚未进入统计",
                    WebGameActivity.ACCENT);
        } else {
            activity.setStatus("德扑之星 V3 上报失败: ".concat(errorMessage), Color.rgb(255, 120, 120));
        }
    }
}
