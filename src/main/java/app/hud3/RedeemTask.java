/*
 * Redeems a VIP card code or shows a login message, depending on mode. Mode 0 posts the code with
 * auth headers from the stored token, checks the reply, applies the returned data to HudState and
 * saves it, then posts ActionRunnable mode 4; any failure posts DispatchTask mode 7 with the
 * exception message. Other modes treat code as message text and put it in the login message view,
 * and do nothing when that view is absent.
 */
package app.hud3;

import com.wp.hook.MainActivity;

import org.json.JSONObject;

import java.util.Map;

import app.hud.ActionRunnable;
import app.hud.DispatchTask;
import app.net.ApiService;
import app.net.HttpUtil;
import app.state.HudState;

public final class RedeemTask implements Runnable {
    public final int mode;
    public final String code;
    public final MainActivity activity;

    public RedeemTask(MainActivity activity, String code, int mode) {
        this.mode = mode;
        this.code = code;
        this.activity = activity;
    }

    @Override
    public final void run() {
        switch (mode) {
            case 0:
                MainActivity activity = this.activity;
                try {
                    HudState state = HudState.INSTANCE;
                    String loginToken = state.loginToken;
                    String cardCode = this.code;
                    JSONObject body = new JSONObject();
                    // The body is a JSON object with one field, so a code of ABC gives
                    // {"code":"ABC"}; it is posted with a 12000 timeout.
                    body.put("code", cardCode);
                    String redeemBase = ApiService.baseUrl();
                    String redeemQuery = redeemBase.concat("/prod-api/api/vip/cards/redeem");
                    String redeemPayload = body.toString();
                    Map<String, String> redeemHeaders = ApiService.authHeaders(loginToken);
                    String response = HttpUtil.postJson(redeemQuery, redeemPayload, redeemHeaders, 12000);
                    // checkResponse runs before any state changes, so a rejected redeem leaves
                    // HudState as it was.
                    ApiService.checkResponse(response);
                    // The raw reply is kept and its data applied with the current time, then
                    // saved, all before the UI is told of the success.
                    state.lastBackendResponse = response;
                    JSONObject responseJson = new JSONObject(response);
                    state.applyServerData(responseJson, System.currentTimeMillis());
                    state.save(activity);
                    activity.handler.post(new ActionRunnable(this, 4));
                } catch (Exception error) {
                    activity.handler.post(new DispatchTask(this, error.getMessage(), 7));
                }
                return;
            default:
                MainActivity activity2 = this.activity;
                if (activity2.loginMessageView != null) {
                    activity2.loginMessageView.setText(this.code);
                    return;
                }
                return;
        }
    }
}
