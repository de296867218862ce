package app.hud;

import android.graphics.Bitmap;

import com.wehud.web.WebGameActivity;
import com.wp.hook.HudService;
import com.wp.hook.MainActivity;
import com.wp.ui.common.CustomerQRCodeActivity;

import org.json.JSONObject;

import app.base.TaskRunnable;
import app.hud3.LoginTask;
import app.hud3.RedeemTask;
import app.net.ApiService;
import app.net.HttpUtil;

public final class ActionRunnable implements Runnable {
	    public final int action;
	    public final Object target;

	    public ActionRunnable(Object target, int action) {
	        this.action = action;
	        this.target = target;
	    }

	    @Override
	    public void run() {
	        switch (action) {
	            case 0:
	                ((WebSafetyTask) target).activity.showGame();
	                break;
	            case 1:
	                ((WebGameActivity) ((LoginTask) target).activity).showGame();
	                break;
	            case 2:
	                ((HudService) ((BackgroundTask) target).thirdArg)
	                        .verifyMembershipAsync("会员复核重试", true);
	                break;
	            case 3: {
	                MainActivity activity = (MainActivity) ((TaskRunnable) target).target;
	                if (activity.memberMessageView != null) {
	                    activity.memberMessageView.setText("订单已完成，正在重新校验会员...");
	                }
	                activity.verifyMembership(true);
	                break;
	            }
	            case 4: {
	                MainActivity activity = ((RedeemTask) target).activity;
	                if (activity.memberMessageView != null) {
	                    activity.memberMessageView.setText("");
	                }
	                activity.showRedeemSuccess();
	                break;
	            }
	            case 5:
	                try {
	                    HttpUtil.postJson(
	                            ApiService.baseUrl() + "/prod-api/logout",
	                            "{}",
	                            ApiService.authHeaders((String) target),
	                            12000
	                    );
	                } catch (Exception ignored) {
	                }
	                break;
	            case 6:
	                ((MainActivity) ((BackgroundTask) target).thirdArg).refresh();
	                break;
	            default: {
	                CustomerQRCodeActivity activity = (CustomerQRCodeActivity) target;
	                try {
	                    JSONObject root = new JSONObject(ApiService.fetchQrCode());
	                    JSONObject data = root.optJSONObject("data");
	                    String imageUrl = data == null ? "" : data.optString("imageUrl", "");
	                    String wechatId = data == null ? "" : data.optString("wechatId", "");
	                    String updatedAt = data == null ? "" : data.optString("updatedAt", "");
	                    if (imageUrl.length() == 0 && wechatId.length() == 0) return;
	                    Bitmap bmp = null;
	                    String resolvedUrl = "";
	                    if (imageUrl.length() > 0) {
	                        resolvedUrl = activity.normalizeImageUrl(imageUrl);
	                        bmp = activity.downloadBitmap(resolvedUrl);
	                    }
	                    if (bmp != null || wechatId.length() != 0) {
	                        activity.cacheCustomerSupport(resolvedUrl, wechatId, updatedAt, bmp);
	                        activity.runOnUiThread(
	                                new BackgroundTask(this, bmp, wechatId, 8, false));
	                    }
	                } catch (Exception ignored) {
	                }
	                break;
	            }
	        }
	    }
}
