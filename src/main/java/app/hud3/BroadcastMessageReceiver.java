package app.hud3;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.wp.hook.HudService;
import com.wp.hook.MainActivity;

import org.json.JSONObject;

import app.state.HudState;

/**
 * mode 0: "action_to_service" in HudService. Extra "data" is JSON {"type": "refresh" | "show" |
 * "hide" | "stop"}; anything else refreshes the overlay.
 * mode 1: "action_to_main" in MainActivity. Extra "data" is JSON {"type": 6, "content": line}.
 */
public final class BroadcastMessageReceiver extends BroadcastReceiver {
    public final HudService service;
    public final int mode;
    public MainActivity activity;

    public BroadcastMessageReceiver(HudService service, int mode) {
        this.service = service;
        this.mode = mode;
    }

    public BroadcastMessageReceiver(MainActivity activity, int mode) {
        this.service = null;
        this.mode = mode;
        this.activity = activity;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        switch (mode) {
            case 1: {
                try {
                    JSONObject json = new JSONObject(intent.getStringExtra("data"));
                    if (json.optInt("type") == 6) activity.appendLog(json.optString("content", ""));
                } catch (Exception ignored) {
                }
                break;
            }
            case 0: {
                String type = "";
                try {
                    String data = intent.getStringExtra("data");
                    if (data != null && data.length() > 0) type = new JSONObject(data).optString("type", "");
                } catch (Exception ignored) {
                }
                HudState state = HudState.INSTANCE;
                if ("stop".equals(type)) {
                    service.stopSelf();
                    break;
                }
                if ("show".equals(type) || "hide".equals(type)) {
                    state.overlayHidden = "hide".equals(type);
                    state.save(service);
                }
                service.safeRefreshOverlay("刷新悬浮窗");
                break;
            }
        }
    }
}
