package app.base;

import com.wp.hook.MainActivity;

import org.json.JSONObject;

import app.hud.ActionRunnable;
import app.hud.DispatchTask;
import app.net.ApiService;
import app.net.HttpUtil;
import app.state.HudState;

// Buys a VIP plan: creates the order and follows it until it is paid.
public final class TaskRunnable implements Runnable {
    private static final int POLLS = 20;
    private static final long POLL_INTERVAL_MS = 3000L;
    public final Object target;
    public final long vipId;

    public TaskRunnable(MainActivity target, long vipId) {
        this.target = target;
        this.vipId = vipId;
    }

    @Override
    public void run() {
        MainActivity activity = (MainActivity) target;
        String token = HudState.INSTANCE.loginToken;
        try {
            JSONObject root = new JSONObject(ApiService.buyVip(token, vipId, "ALIPAY"));
            JSONObject order = root.optJSONObject("data");
            if (order == null) order = root;
            String orderNo = order.optString("orderNo", "");
            if (orderNo.length() == 0) throw new Exception(root.optString("msg", "下单失败，未返回订单号"));
            for (int i = 0; i < POLLS && !activity.isDestroyed(); i++) {
                String raw = HttpUtil.get(ApiService.baseUrl() + "/prod-api/api/vip/orders/" + orderNo,
                        ApiService.authHeaders(token));
                ApiService.checkResponse(raw);
                JSONObject status = new JSONObject(raw);
                JSONObject data = status.optJSONObject("data");
                if (data == null) data = status;
                if (data.optBoolean("paid", false) || "PAID".equalsIgnoreCase(data.optString("status", ""))) {
                    activity.handler.post(new ActionRunnable(this, 3));
                    return;
                }
                activity.handler.post(new DispatchTask(this,
                        "订单 " + orderNo + " 待支付，完成支付后将自动开通会员...", 6));
                Thread.sleep(POLL_INTERVAL_MS);
            }
            activity.handler.post(new DispatchTask(this,
                    "订单 " + orderNo + " 未支付。支付完成后可点击“复核会员”刷新会员状态。", 6));
        } catch (Exception e) {
            activity.handler.post(new DispatchTask(this,
                    "购买失败: " + activity.userFriendlyErrorMessage(e.getMessage()), 6));
        }
    }
}
