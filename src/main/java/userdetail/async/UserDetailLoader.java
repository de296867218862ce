/*
 * Loads data for the user detail screen, choosing by kind between decision advice, a seat
 * statistics refresh and the remaining AI quota. Each branch makes its network call on the calling
 * thread. It then posts the result to the activity's handler, passing itself as owner of the
 * posted task.
 */
package userdetail.async;

import app.hud.BackgroundTask;
import app.hud.DispatchTask;
import app.net.ApiService;
import app.net.HttpUtil;
import app.state.HudState;

import com.wp.ui.userdetail.UserDetailActivity;

import java.util.HashMap;

import org.json.JSONObject;

/**
 * 决策快照 / 刷新 / 获取剩余分析次数
 */
public final class UserDetailLoader implements Runnable {
    public final int kind;
	public final UserDetailActivity activity;
	public UserDetailLoader(UserDetailActivity activity, int kind) {
		this.kind = kind;
		this.activity = activity;
	}
	@Override
	public final void run() {
        switch (kind) {
            case 0: {
                JSONObject decisionData = null;
                String err = "";
				try {
					String raw = ApiService.requestDecisionAdvice(HudState.INSTANCE, activity.userId);
					JSONObject root = new JSONObject(raw);
                    // A response without a code counts as 200, so a missing code is read as
                    // success. A mode 9 BackgroundTask is posted either way, carrying either the
                    // data or the error text.
                    int code = root.optInt("code", 200);
                    if (code == 200) {
                        decisionData = root.optJSONObject("data");
                    } else {
                        err = root.optString("msg", "决策快照读取失败");
                    }
                } catch (Exception e) {
					err = "决策快照读取失败: " + e.getMessage();
				}
                activity.handler.post(new BackgroundTask(this, decisionData, err, 9, false));
                break;
            }
            case 1: {
                // 成功时传递原始统计结果，失败时传递错误信息
                String raw;
				try {
                    if (activity.isDpzx()) {
                        raw = ApiService.fetchDpzxStats(activity.userId);
                    } else {
                        // The timestamp is whole seconds expressed in milliseconds; for example,
                        // 1234567 becomes 1234000.
                        HashMap headers = ApiService.signedHeaders(HudState.INSTANCE, String.valueOf(System.currentTimeMillis() / 1000L * 1000L));
                        raw = HttpUtil.get(ApiService.baseUrl() + "/prod-api/wepoker/games/stats?seatUserId=" + activity.userId, headers);
                    }
                    // The stats are stored in HudState before the handler is told. If the request
                    // or this store throws, raw is replaced by the error text, so mode 10 of
                    // DispatchTask receives either stats or a message.
                    HudState.INSTANCE.updateSeatStat(activity, activity.stateUserId(), "", "", raw);
                } catch (Exception e) {
					raw = "刷新失败: " + e.getMessage();
				}
                activity.handler.post(new DispatchTask(this, raw, 10));
                break;
            }
            default: {
                try {
                    String raw = HttpUtil.get(ApiService.baseUrl().concat("/prod-api/ai/quota"), ApiService.authHeaders(HudState.INSTANCE.loginToken));
                    JSONObject root = new JSONObject(raw);
                    JSONObject data = root.optJSONObject("data");
                    JSONObject quota = data == null ? null : data.optJSONObject("quota");
                    // The value -1 marks an unknown count. If the request or parsing throws,
                    // nothing is posted and the count stays unchanged.
                    int remaining = quota == null ? -1 : quota.optInt("remaining", -1);
                    activity.handler.post(new UiUpdateTask(this, remaining, 0));
                } catch (Exception ignored) {
                }
                break;
            }
        }
	}
}
