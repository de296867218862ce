package app.hud;

import android.graphics.Color;
import android.widget.TextView;

import com.wehud.web.WebGameActivity;
import com.wp.hook.MainActivity;

import org.json.JSONObject;

import app.hud3.SessionRefreshTask;
import app.net.ApiService;
import app.state.HudState;

public final class MemberAuthTask implements Runnable {
    public final int kind;
    public final boolean flag;
    public final Object payload;
    public final Object owner;

    public MemberAuthTask(MainActivity mainActivity, HudState hudState, boolean flag) {
        this.kind = 2;
        this.payload = hudState;
        this.flag = flag;
        this.owner = mainActivity;
    }

    public MemberAuthTask(Object owner, boolean flag, String payload, int kind) {
        this.kind = kind;
        this.flag = flag;
        this.payload = payload;
        this.owner = owner;
    }

    @Override
    public final void run() {
        switch (this.kind) {
            case 0: {
                WebGameActivity webGameActivity = (WebGameActivity) ((ApiCallTask) this.owner).payload;
                webGameActivity.setStatus(this.flag ? "牌局数据已回传，HUD正在刷新" : "回传失败: " + ((String) this.payload), this.flag ? WebGameActivity.ACCENT : Color.rgb(255, 120, 120));
                return;
            }
            case 1: {
                String message = (String) this.payload;
                MainActivity mainActivity = (MainActivity) ((MemberAuthTask) this.owner).owner;
                if (this.flag) {
                    mainActivity.stopHudService();
                    if (mainActivity.memberMessageView != null) {
                        mainActivity.memberMessageView.setText(message);
                        return;
                    }
                    return;
                }
                mainActivity.stopHudService();
                if (mainActivity.memberMessageView != null) {
                    mainActivity.memberMessageView.setText(message);
                    return;
                }
                mainActivity.setContentView(mainActivity.buildLoginContent());
                mainActivity.setAuthSubmitting(false, null);
                mainActivity.showLoginErrorDialog("登录失败", message);
                return;
            }
            case 2: {
                HudState hudState = (HudState) this.payload;
                MainActivity mainActivity = (MainActivity) this.owner;
                try {
                    String fetchAccountInfo = ApiService.fetchAccountInfo(hudState.loginToken);
                    hudState.lastBackendResponse = fetchAccountInfo;
                    hudState.applyServerData(new JSONObject(fetchAccountInfo), System.currentTimeMillis());
                    hudState.save(mainActivity);
                    mainActivity.handler.post(new SessionRefreshTask(this, 0));
                    return;
                } catch (Exception e) {
                    String message = e.getMessage();
                    String errorText = "会员校验失败: " + mainActivity.userFriendlyErrorMessage(message);
                    if (mainActivity.isSessionExpired(message)) {
                        mainActivity.clearLocalLoginState();
                        mainActivity.handler.post(new SessionRefreshTask(this, 1));
                        return;
                    } else {
                        mainActivity.handler.post(new MemberAuthTask(this, this.flag, errorText, 1));
                        return;
                    }
                }
            }
            default: {
                String label = (String) this.payload;
                MainActivity mainActivity = (MainActivity) this.owner;
                mainActivity.authSubmitting = this.flag;
                if (mainActivity.authPrimaryButton != null) {
                    TextView textView = mainActivity.authPrimaryButton;
                    if (this.flag) {
                        if (label == null || label.length() == 0) {
                            label = "处理中...";
                        }
                    } else if (mainActivity.registerMode) {
                        label = "注册并登录";
                    } else {
                        label = "登录";
                    }
                    textView.setText(label);
                }
                mainActivity.updateAuthPrimaryButtonState();
                return;
            }
        }
    }
}
