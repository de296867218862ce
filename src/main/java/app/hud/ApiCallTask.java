package app.hud;

import android.content.Context;
import android.content.SharedPreferences;

import com.wp.hook.MainActivity;

import org.json.JSONArray;
import org.json.JSONObject;

import app.hud3.BackendRequest;
import app.hud3.BackendRunner;
import app.hud3.MainActionTask;
import app.net.ApiService;
import app.net.HttpUtil;
import app.state.HudState;

public final class ApiCallTask implements BackendRequest {
	    public final int taskType;
	    public final Object payload;

	    public ApiCallTask(Context context) {
	        this.taskType = 1;
	        this.payload = context.getSharedPreferences("wehud_dpzx_capture_outbox", Context.MODE_PRIVATE);
	    }

	    public JSONArray loadOutbox() {
	        try {
	            return new JSONArray(((SharedPreferences) payload).getString("finalized_events_v1", "[]"));
	        } catch (Exception ignored) {
	            return new JSONArray();
	        }
	    }

	    public static String eventKey(JSONObject event) {
	        return event.optString("sessionId", "") + "|" + event.optString("eventId", "");
	    }

	    public synchronized void removeFinalized(JSONObject finalEvent) {
	        JSONArray outbox = loadOutbox();
	        JSONArray remaining = new JSONArray();
	        String finalKey = eventKey(finalEvent);
	        for (int i = 0; i < outbox.length(); i++) {
	            JSONObject item = outbox.optJSONObject(i);
	            if (item != null && !finalKey.equals(eventKey(item))) remaining.put(item);
	        }
	        SharedPreferences.Editor editor = ((SharedPreferences) payload).edit();
	        if (remaining.length() == 0) editor.remove("finalized_events_v1");
	        else editor.putString("finalized_events_v1", remaining.toString());
	        editor.apply();
	    }

	    @Override
	    public String call() throws Exception {
	        switch (taskType) {
            case 2: {
                String uuid = (String) payload;
                return HttpUtil.get(ApiService.baseUrl() + "/prod-api/captcha/image?uuid=" + uuid,
                        null);
            }
            case 3: {
                MainActivity a = ((MainActionTask) payload).activity;
                JSONObject body = ApiService.buildAccountJson(
                        a.text(a.usernameInput), a.text(a.passwordInput),
                        a.text(a.codeInput), HudState.INSTANCE.captchaUuid);
                return HttpUtil.postJson(ApiService.baseUrl() + "/prod-api/login", body.toString(),
                        null, 12000);
            }
            case 4: {
                MainActivity a = ((MainActionTask) payload).activity;
                java.util.LinkedHashMap<String, String> fields =
                        new java.util.LinkedHashMap<>();
                fields.put("phone", a.text(a.usernameInput));
                fields.put("code", a.text(a.codeInput));
                fields.put("uuid", HudState.INSTANCE.captchaUuid);
                java.util.Map<String, String> headers = new java.util.HashMap<>();
                headers.put("x-app", "wepoker");
                return HttpUtil.sendForm("POST", ApiService.baseUrl() + "/prod-api/sms/login",
                        fields, headers);
            }
            case 5: {
                MainActivity a = ((MainActionTask) payload).activity;
                String username = a.text(a.usernameInput);
                String password = a.text(a.passwordInput);
                a.text(a.nicknameInput);
                return ApiService.register(username, password);
            }
            case 6: {
                MainActivity a = ((MainActionTask) payload).activity;
                String phone = a.text(a.usernameInput);
                JSONObject body = new JSONObject();
                body.put("phone", phone);
                body.put("type", "RESET_PWD");
                return HttpUtil.postJson(ApiService.baseUrl() + "/prod-api/email",
                        body.toString(), null, 12000);
            }
            case 7: {
                MainActivity a = ((MainActionTask) payload).activity;
                String username = a.text(a.usernameInput);
                String password = a.text(a.passwordInput);
                a.text(a.emailInput);
                JSONObject body = ApiService.buildAccountJson(username, password,
                        a.text(a.codeInput), HudState.INSTANCE.captchaUuid);
                String res = HttpUtil.postJson(ApiService.baseUrl() + "/prod-api/resetPwd",
                        body.toString(), null, 12000);
                ApiService.checkResponse(res);
                return res;
            }
            case 8: {
                String token = HudState.INSTANCE.loginToken;
                MainActivity a = ((MainActionTask) payload).activity;
                long courseId = a.parseLong(a.text(a.idInput));
                return HttpUtil.get(
                        ApiService.baseUrl() + "/prod-api/api/courses/" + courseId + "/chapters",
                        ApiService.authHeaders(token));
            }
            case 9: {
                String token = HudState.INSTANCE.loginToken;
                MainActivity a = ((BackendRunner) payload).activity;
                long packageId = a.parseLong(a.text(a.idInput));
                return ApiService.buyVip(token, packageId, "ALIPAY");
            }
            case 10: {
                String token = HudState.INSTANCE.loginToken;
                MainActivity a = ((BackendRunner) payload).activity;
                String orderNo = a.text(a.idInput);
                return HttpUtil.get(
                        ApiService.baseUrl() + "/prod-api/api/vip/orders/" + orderNo,
                        ApiService.authHeaders(token));
            }
            default: {
                MainActivity a = ((BackendRunner) payload).activity;
                String token = HudState.INSTANCE.loginToken;
                return ApiService.changePassword(token, a.text(a.codeInput), a.text(a.passwordInput));
            }
        }
	    }

    public ApiCallTask(Object payload, int taskType) {
        this.taskType = taskType;
        this.payload = payload;
    }
}
