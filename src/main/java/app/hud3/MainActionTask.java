package app.hud3;

import com.wp.hook.MainActivity;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.UUID;

import app.hud.ApiCallTask;
import app.hud.DispatchTask;
import app.net.ApiService;
import app.state.HudState;

// Main screen jobs. 0-6 hand ApiCallTask 2-8 to runBackend (UI thread), 7 loads the VIP plans
// (worker), 8 runs a runBackend job and shows its answer (worker), 9 shows a member message.
public final class MainActionTask implements Runnable {
    public final MainActivity activity;
    public final int mode;
    public final String label;
    public final Object job;

    public MainActionTask(MainActivity activity, int mode) {
        this(activity, mode, null, null);
    }

    public MainActionTask(MainActivity activity, int mode, String label, Object job) {
        this.activity = activity;
        this.mode = mode;
        this.label = label;
        this.job = job;
    }

    @Override
    public void run() {
        switch (mode) {
            case 0: {
                String uuid = UUID.randomUUID().toString().replace("-", "");
                HudState.INSTANCE.captchaUuid = uuid;
                activity.runBackend("captcha", new ApiCallTask(uuid, 2));
                return;
            }
            case 1:
                activity.runBackend("captchaLogin", new ApiCallTask(this, 3));
                return;
            case 2:
                activity.runBackend("smsLogin", new ApiCallTask(this, 4));
                return;
            case 3:
                activity.runBackend("register", new ApiCallTask(this, 5));
                return;
            case 4:
                activity.runBackend("sendResetCode", new ApiCallTask(this, 6));
                return;
            case 5:
                activity.runBackend("resetPwd", new ApiCallTask(this, 7));
                return;
            case 6:
                activity.runBackend("chapters", new ApiCallTask(this, 8));
                return;
            case 7:
                try {
                    String raw = new BackendCall(2).call();
                    ApiService.checkResponse(raw);
                    JSONObject root = new JSONObject(raw);
                    JSONArray items = root.optJSONArray("data");
                    JSONObject data = root.optJSONObject("data");
                    if (items == null && data != null) {
                        items = data.optJSONArray("list") != null ? data.optJSONArray("list") : data.optJSONArray("rows");
                    }
                    ArrayList<JSONObject> plans = new ArrayList<>();
                    for (int i = 0; items != null && i < items.length(); i++) {
                        JSONObject plan = items.optJSONObject(i);
                        if (plan != null) plans.add(plan);
                    }
                    activity.handler.post(new DispatchTask(this, plans, 3));
                    activity.vipPlansLoading = false;
                } catch (Exception e) {
                    activity.vipPlansLoading = false;
                    activity.handler.post(new MainActionTask(activity, 9, null,
                            "会员套餐加载失败: " + activity.userFriendlyErrorMessage(e.getMessage())));
                }
                return;
            case 8: {
                String text;
                try {
                    text = label + ": " + ((BackendRequest) job).call();
                } catch (Exception e) {
                    text = label + " 失败: " + activity.userFriendlyErrorMessage(e.getMessage());
                }
                activity.showBackendResult(text);
                return;
            }
            default:
                if (activity.memberMessageView != null) activity.memberMessageView.setText((String) job);
        }
    }
}
