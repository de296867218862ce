package app.hud3;

import android.app.AlertDialog;

import com.wp.hook.MainActivity;

import org.json.JSONObject;

import app.hud.DispatchTask;
import app.hud.BackgroundTask;
import app.net.ApiService;
import app.net.HttpUtil;

public final class AuthTask implements Runnable {
    public final String account;

    public final int mode;
    public final String secret;
    public final MainActivity activity;

    public AuthTask(MainActivity activity, String account, String secret, int mode) {
        this.mode = mode;
        this.account = account;
        this.secret = secret;
        this.activity = activity;
    }

    @Override
    public final void run() {
        String str;
        switch (mode) {
            case 0:
                String username = this.account;
                String password = this.secret;
                MainActivity activity = this.activity;
                try {
                    ApiService.register(username, password);
                    activity.handler.post(new DispatchTask(this, password, 4));
                } catch (Exception error) {
                    activity.setAuthSubmitting(false, null);
                    activity.showLoginErrorDialog("注册失败", error.getMessage());
                }
                return;
            case 1:
                String password2 = this.secret;
                String username2 = this.account;
                MainActivity activity2 = this.activity;
                try {
                    JSONObject resetJson = ApiService.buildAccountJson(username2, password2, "", "");
                    String resetQuery = ApiService.baseUrl().concat("/prod-api/resetPwd");
                    String resetResponse = HttpUtil.postJson(resetQuery, resetJson.toString(), null, 12000);
                    ApiService.checkResponse(resetResponse);
                    activity2.handler.post(new BackgroundTask(this, username2, password2, 3, false));
                } catch (Exception error) {
                    str = "重置失败: " + activity2.userFriendlyErrorMessage(error.getMessage());
                    activity2.handler.post(new DispatchTask(this, str, 5));
                }
                return;
            default:
                String rawMessage = this.account;
                MainActivity activity3 = this.activity;
                String userMessage = activity3.userFriendlyErrorMessage(rawMessage);
                AlertDialog.Builder dialog = new AlertDialog.Builder(activity3);
                String dialogTitle = this.secret;
                if (dialogTitle == null || dialogTitle.length() == 0) {
                    dialogTitle = "登录失败";
                }
                dialog.setTitle(dialogTitle).setMessage(userMessage).setPositiveButton("确定", null).show();
                return;
        }
    }
}
