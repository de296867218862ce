package app.hud;

import android.app.Activity;
import android.app.AlertDialog;
import android.graphics.Color;
import android.widget.Toast;

import app.base.TaskRunnable;
import app.hud3.AuthTask;
import app.hud3.MainActionTask;
import app.hud3.RedeemTask;
import app.beltevo.IndexedName;
import app.beltevo.LocalHttpServer;
import app.net.ApiService;
import app.state.HudState;
import app.ui.UpdateInfo;
import app.ui.UpdateResultRunnable;
import com.wehud.web.WebGameActivity;
import com.wp.hook.MainActivity;
import com.wp.ui.userdetail.UserDetailActivity;
import userdetail.async.UserDetailLoader;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;

import org.json.JSONObject;

public final class DispatchTask implements Runnable {
    public final int kind;
    public final Object payload;
    public final Object target;

    public DispatchTask(Activity activity, AlertDialog alertDialog) {
        this.kind = 9;
        this.payload = activity;
        this.target = alertDialog;
    }

    public DispatchTask(Object target, Object payload, int kind) {
        this.kind = kind;
        this.payload = payload;
        this.target = target;
    }

    @Override
    public final void run() {
        switch (this.kind) {
            case 0: {
                LineConfigResult lineConfigResult = (LineConfigResult) this.payload;
                boolean bridgeEnabled = lineConfigResult.bridgeEnabled;
                boolean rawFrameCaptureEnabled = lineConfigResult.rawFrameCaptureEnabled;
                boolean captureEnabled = lineConfigResult.captureEnabled;
                WebGameActivity webGameActivity = ((WebSafetyTask) this.target).activity;
                if (webGameActivity.gameVisible && !webGameActivity.isFinishing()) {
                    if (webGameActivity.isDpzx()) {
                        boolean captureChanged = webGameActivity.dpzxCaptureEnabled != captureEnabled;
                        if (captureChanged || webGameActivity.dpzxRawFrameCaptureEnabled != rawFrameCaptureEnabled) {
                            webGameActivity.dpzxCaptureEnabled = captureEnabled;
                            webGameActivity.dpzxRawFrameCaptureEnabled = rawFrameCaptureEnabled;
                            if (captureChanged) {
                                webGameActivity.resetDpzxCoordinator(captureEnabled);
                            }
                            Toast.makeText(webGameActivity, captureEnabled ? rawFrameCaptureEnabled ? "德扑之星采集与原始帧已启用" : "德扑之星结构化采集已启用" : "德扑之星采集已由安全开关暂停", Toast.LENGTH_SHORT).show();
                            if (webGameActivity.webView != null && webGameActivity.activeLine != null) {
                                webGameActivity.createAndLoadWebView();
                                break;
                            }
                        }
                    } else {
                        webGameActivity.linePreferences().edit().putBoolean("cached_bridge_enabled", bridgeEnabled).apply();
                        if (webGameActivity.wpkBridgeRemoteEnabled != bridgeEnabled) {
                            webGameActivity.wpkBridgeRemoteEnabled = bridgeEnabled;
                            Toast.makeText(webGameActivity, bridgeEnabled ? "WPK 实时事件桥已恢复" : "WPK 实时事件桥已由安全开关暂停", Toast.LENGTH_SHORT).show();
                            if (webGameActivity.webView != null && webGameActivity.activeLine != null) {
                                webGameActivity.createAndLoadWebView();
                                break;
                            }
                        }
                    }
                }
                break;
            }
            case 1:
                ((WebGameActivity) this.target).setStatus("事件解析失败: " + WebGameActivity.friendlyMessage((Exception) this.payload), Color.rgb(255, 120, 120));
                break;
            case 2:
                ((WebSafetyTask) this.target).activity.showLogin("登录状态已失效: " + WebGameActivity.friendlyMessage((Exception) this.payload));
                break;
            case 3: {
                MainActivity mainActivity = ((MainActionTask) this.target).activity;
                mainActivity.vipPlans.clear();
                mainActivity.vipPlans.addAll((List) this.payload);
                if (mainActivity.vipPlanListContainer != null) {
                    mainActivity.addVipPlanList(mainActivity.vipPlanListContainer, mainActivity.vipPlans);
                    break;
                }
                break;
            }
            case 4: {
                MainActivity mainActivity = ((AuthTask) this.target).activity;
                mainActivity.passwordInput.setText((String) this.payload);
                mainActivity.authSubmitting = false;
                mainActivity.setAuthMode(false);
                mainActivity.loginAndCheckMember();
                break;
            }
            case 5: {
                MainActivity mainActivity = ((AuthTask) this.target).activity;
                mainActivity.setPasswordPageLoading(false, "重置密码");
                mainActivity.showPasswordPageMessage((String) this.payload);
                break;
            }
            case 6: {
                MainActivity mainActivity = (MainActivity) ((TaskRunnable) this.target).target;
                if (mainActivity.memberMessageView != null) {
                    mainActivity.memberMessageView.setText((String) this.payload);
                    break;
                }
                break;
            }
            case 7:
                ((RedeemTask) this.target).activity.showRedeemFailure((String) this.payload);
                break;
            case 8: {
                LocalHttpServer localHttpServer = (LocalHttpServer) this.target;
                Socket socket = (Socket) this.payload;
                try {
                    socket.setSoTimeout(10000);
                    BufferedInputStream bufferedInputStream = new BufferedInputStream(socket.getInputStream());
                    ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
                    // Read until the blank line (CRLF CRLF) that ends the request headers, or end of stream.
                    int state = 0;
                    while (true) {
                        int read = bufferedInputStream.read();
                        if (read == -1) {
                            break;
                        }
                        byteArrayOutputStream.write(read);
                        int next = (state == 0 && read == '\r') ? 1 : (state == 1 && read == '\n') ? 2 : (state == 2 && read == '\r') ? 3 : (state == 3 && read == '\n') ? 4 : 0;
                        if (next == 4) {
                            break;
                        }
                        state = next;
                    }
                    String header = byteArrayOutputStream.toString("UTF-8");
                    if (header.length() == 0) {
                        socket.close();
                        break;
                    }
                    String[] lines = header.split("\r\n");
                    String[] requestLine = lines[0].split(" ");
                    String method = requestLine.length > 0 ? requestLine[0] : "GET";
                    String path = requestLine.length > 1 ? requestLine[1] : "/";
                    LinkedHashMap headers = LocalHttpServer.parseHeaders(lines);
                    int contentLength = 0;
                    for (int index = 1; index < lines.length; index++) {
                        int colon = lines[index].indexOf(':');
                        if (colon > 0 && "content-length".equals(lines[index].substring(0, colon).trim().toLowerCase(Locale.US))) {
                            contentLength = Integer.parseInt(lines[index].substring(colon + 1).trim());
                        }
                    }
                    if (!socket.getInetAddress().isLoopbackAddress()) {
                        OutputStream outputStream = socket.getOutputStream();
                        byte[] bytes = "{\"code\":403,\"msg\":\"loopback only\"}".getBytes(StandardCharsets.UTF_8);
                        outputStream.write(("HTTP/1.1 403 OK\r\nContent-Type: application/json; charset=utf-8\r\nContent-Length: " + bytes.length + "\r\nConnection: close\r\n\r\n").getBytes(StandardCharsets.UTF_8));
                        outputStream.write(bytes);
                        outputStream.flush();
                    } else if (contentLength < 0 || contentLength > 524288) {
                        OutputStream outputStream = socket.getOutputStream();
                        byte[] bytes = "{\"code\":413,\"msg\":\"request body too large\"}".getBytes(StandardCharsets.UTF_8);
                        outputStream.write(("HTTP/1.1 413 OK\r\nContent-Type: application/json; charset=utf-8\r\nContent-Length: " + bytes.length + "\r\nConnection: close\r\n\r\n").getBytes(StandardCharsets.UTF_8));
                        outputStream.write(bytes);
                        outputStream.flush();
                    } else {
                        byte[] body = new byte[contentLength];
                        int offset = 0;
                        while (offset < contentLength) {
                            int count = bufferedInputStream.read(body, offset, contentLength - offset);
                            if (count < 0) {
                                break;
                            }
                            offset += count;
                        }
                        IndexedName route = localHttpServer.route(method, path, new String(body, StandardCharsets.UTF_8), headers);
                        LocalHttpServer.writeResponse(socket.getOutputStream(), route);
                    }
                } catch (Exception e) {
                    try {
                        String message = e.getMessage();
                        if (message == null) {
                            message = "";
                        }
                        String json = "{\"code\":500,\"msg\":\"" + message.replace("\\", "\\\\").replace("\"", "\\\"") + "\"}";
                        LocalHttpServer.writeResponse(socket.getOutputStream(), new IndexedName(json, 500));
                    } catch (Exception ignored) {
                    }
                    HudState.INSTANCE.log(localHttpServer.context, "HTTP 处理异常: " + e.getMessage());
                } finally {
                    try {
                        socket.close();
                    } catch (Exception ignored) {
                    }
                }
                break;
            }
            case 9: {
                AlertDialog alertDialog = (AlertDialog) this.target;
                Activity activity = (Activity) this.payload;
                try {
                    int versionCode = activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0).versionCode;
                    JSONObject response = new JSONObject(ApiService.fetchVersionInfo(activity.getPackageName(), versionCode, HudState.INSTANCE.loginToken));
                    int code = response.optInt("code", 200);
                    if (code != 0 && code != 200) {
                        throw new Exception(response.optString("msg", "检查更新失败"));
                    }
                    UpdateInfo updateInfo = UpdateInfo.fromJson(response.optJSONObject("data"));
                    activity.runOnUiThread(new UpdateResultRunnable(alertDialog, activity, updateInfo));
                    break;
                } catch (Exception e) {
                    activity.runOnUiThread(new BackgroundTask(alertDialog, activity, e, 7));
                    break;
                }
            }
            default: {
                UserDetailActivity userDetailActivity = ((UserDetailLoader) this.target).activity;
                String message = (String) this.payload;
                if (!userDetailActivity.renderRemote(message, true)) {
                    userDetailActivity.refreshLocal();
                    if (!message.startsWith("刷新失败")) {
                        message = "暂无可展示的玩家分析数据";
                    }
                    userDetailActivity.statusView.setText(message);
                    break;
                }
                break;
            }
        }
    }
}
