package app.hud;

import android.app.Activity;
import android.app.AlertDialog;
import android.graphics.Bitmap;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.wehud.web.WebGameActivity;
import com.wp.hook.HudService;
import com.wp.hook.MainActivity;
import com.wp.ui.common.CustomerQRCodeActivity;
import com.wp.ui.userdetail.UserDetailActivity;

import org.json.JSONObject;

import app.beltevo.ApiResponse;
import app.beltevo.LocalHttpServer;
import app.hud3.AuthTask;
import app.net.ApiService;
import app.state.HudState;
import app.ui.Updater;
import userdetail.async.UserDetailLoader;

// thirdArg 是构造参数 #1（任务的所有者），firstArg/secondArg 是其后的两个参数。
// mode 0 网页登录失败，1 主界面刷新，2 服务会员复核，3 密码重置成功，5 设备注册，
// 6 roomData 转发，7 检查更新失败，8 客服二维码展示，9 决策快照结果。
public final class BackgroundTask implements Runnable {
    public final Object thirdArg;
    public final Object firstArg;
    public final Object secondArg;
    public final int mode;
    public final boolean flag;

    public BackgroundTask(Object owner, Object firstArg, Object secondArg, int mode, boolean flag) {
        this.thirdArg = owner;
        this.firstArg = firstArg;
        this.secondArg = secondArg;
        this.mode = mode;
        this.flag = flag;
    }

    public BackgroundTask(Object owner, Object firstArg, Exception error, int mode) {
        this(owner, firstArg, error, mode, false);
    }

    @Override
    public void run() {
        switch (mode) {
            case 0: {
                ((Button) thirdArg).setEnabled(true);
                ((TextView) firstArg).setText("登录失败: " + WebGameActivity.friendlyMessage((Exception) secondArg));
                break;
            }
            case 1: {
                MainActivity activity = (MainActivity) thirdArg;
                activity.handler.post(new ActionRunnable(this, 6));
                break;
            }
            case 2: {
                HudService service = (HudService) thirdArg;
                HudState state = (HudState) firstArg;
                String reason = (String) secondArg;
                try {
                    String response = ApiService.fetchAccountInfo(state.loginToken);
                    state.lastBackendResponse = response;
                    state.applyServerData(new JSONObject(response), System.currentTimeMillis());
                    state.save(service);
                    if (!state.isVipActive()) service.stopForMembership(reason + ": 会员未生效或已到期");
                } catch (Exception e) {
                    String message = e.getMessage();
                    if (HudService.isSessionExpired(message)) {
                        service.stopForMembership(reason + ": 登录状态已失效");
                    } else {
                        synchronized (state) {
                            state.vipCheckFailureCount++;
                        }
                        state.save(service);
                        // Network failures retry every minute until no check has passed for 24 h.
                        if (System.currentTimeMillis() - state.lastVipCheckMillis > HudService.VIP_CHECK_MAX_STALE_MS) {
                            service.stopForMembership(reason + ": 会员长时间未能复核");
                        } else {
                            state.log(service, reason + "失败，稍后重试: " + message);
                            service.handler.postDelayed(new ActionRunnable(this, 2), HudService.VIP_CHECK_RETRY_MS);
                        }
                    }
                } finally {
                    service.membershipCheckRunning = false;
                }
                break;
            }
            case 3: {
                MainActivity activity = ((AuthTask) thirdArg).activity;
                activity.setPasswordPageLoading(false, "重置密码");
                if (activity.isFinishing()) return;
                new AlertDialog.Builder(activity)
                        .setTitle("密码已重置")
                        .setMessage("新密码已生效，请使用新密码登录。")
                        .setCancelable(false)
                        .setPositiveButton("去登录",
                                new DialogClickHandler(activity, (String) firstArg, secondArg, 1))
                        .show();
                break;
            }
            case 5: {
                LocalHttpServer server = (LocalHttpServer) thirdArg;
                try {
                    LocalHttpServer.registerDevice(server, HudState.INSTANCE, (String) firstArg, (String) secondArg, "");
                } catch (Exception e) {
                    HudState.INSTANCE.log(server.context, "设备注册失败: " + e.getMessage());
                }
                break;
            }
            case 6: {
                LocalHttpServer server = (LocalHttpServer) thirdArg;
                ApiResponse parsed = (ApiResponse) secondArg;
                try {
                    // The decoded room data goes out: the parsed body, or the decoded text with its actions.
                    JSONObject payload = parsed.body;
                    if (payload == null) {
                        payload = new JSONObject();
                        payload.put("decodedText", parsed.message != null ? parsed.message : "");
                        payload.put("extractedActions", parsed.items);
                    }
                    ApiService.forwardRoomData(HudState.INSTANCE, payload.toString());
                } catch (Exception e) {
                    HudState.INSTANCE.log(server.context, "roomData 转发失败: " + e.getMessage());
                }
                LocalHttpServer.triggerBatchStats(server);
                break;
            }
            case 7: {
                Activity activity = (Activity) firstArg;
                Updater.dismissSafely((AlertDialog) thirdArg);
                if (activity.isFinishing()) return;
                Toast.makeText(activity, "检查更新失败: " + ((Exception) secondArg).getMessage(),
                        Toast.LENGTH_LONG).show();
                break;
            }
            case 8: {
                CustomerQRCodeActivity activity =
                        (CustomerQRCodeActivity) ((ActionRunnable) thirdArg).target;
                if (activity.isFinishing()) return;
                activity.showCustomerSupport((Bitmap) firstArg, (String) secondArg);
                break;
            }
            case 9: {
                UserDetailActivity activity = ((UserDetailLoader) thirdArg).activity;
                String err = (String) secondArg;
                if (firstArg != null) activity.decisionData = (JSONObject) firstArg;
                if (activity.decisionButton != null) {
                    activity.decisionButton.setEnabled(true);
                    activity.decisionButton.setText("决策快照");
                }
                if (err != null && err.length() > 0) activity.statusView.setText(err);
                if (activity.renderedData != null) activity.renderRemoteDataOnly();
                break;
            }
            default:
                break;
        }
    }
}
