package app.hud;

import com.wehud.web.WebGameActivity;

import app.net.ApiService;
import app.net.HttpUtil;
import app.state.HudState;
import poker.capture.SnapshotBuffer;

import org.json.JSONObject;

public final class WebSafetyTask implements Runnable {
    public final int kind;
    public final WebGameActivity activity;

    public WebSafetyTask(WebGameActivity webGameActivity, int kind) {
        this.kind = kind;
        this.activity = webGameActivity;
    }

    @Override
    public final void run() {
        WebGameActivity webGameActivity;
        switch (this.kind) {
            case 0:
                webGameActivity = this.activity;
                String response;
                try {
                    response = ApiService.fetchWebSafety(webGameActivity.gamePlatform);
                } catch (Exception e) {
                    try {
                        if (webGameActivity.isDpzx()) {
                            throw e;
                        }
                        response = HttpUtil.get(ApiService.baseUrl().concat("/prod-api/wpk/web-safety"), ApiService.authHeaders(HudState.INSTANCE.loginToken));
                    } catch (Exception fallbackError) {
                        return;
                    }
                }
                try {
                    LineConfigResult config;
                    if (webGameActivity.isDpzx()) {
                        config = LineDescriptor.parseDpzxConfig(response, webGameActivity.gamePlatform);
                    } else {
                        config = LineDescriptor.parseWpkConfig(response);
                    }
                    webGameActivity.handler.post(new DispatchTask(this, config, 0));
                    return;
                } catch (Exception ignored) {
                    return;
                }
            case 1:
                webGameActivity = this.activity;
                SnapshotBuffer snapshotBuffer = webGameActivity.snapshotUploadBuffer;
                String snapshot;
                synchronized (snapshotBuffer) {
                    snapshot = snapshotBuffer.pending;
                    snapshotBuffer.pending = "";
                }
                if (snapshot.length() != 0) {
                    webGameActivity.submitSnapshot(snapshot);
                    return;
                }
                return;
            case 2:
                webGameActivity = this.activity;
                if (webGameActivity.gameVisible && !webGameActivity.isFinishing()) {
                    webGameActivity.refreshRemoteSafetyState();
                    webGameActivity.handler.postDelayed(this, 60000L);
                    return;
                }
                return;
            default:
                webGameActivity = this.activity;
                try {
                    HudState instance = HudState.INSTANCE;
                    String fetchAccountInfo = ApiService.fetchAccountInfo(instance.loginToken);
                    instance.applyServerData(new JSONObject(fetchAccountInfo), System.currentTimeMillis());
                    instance.lastBackendResponse = fetchAccountInfo;
                    instance.save(webGameActivity);
                    if (instance.isVipActive()) {
                        webGameActivity.handler.post(new ActionRunnable(this, 0));
                        return;
                    }
                    throw new Exception("会员未生效或已到期");
                } catch (Exception e) {
                    webGameActivity.handler.post(new DispatchTask(this, e, 2));
                    return;
                }
        }
    }
}
