/*
 * Runs three login-related jobs chosen by mode, and casts the general control and view fields
 * differently in each. Mode 0 logs in from MainActivity with a device id and vendor string, stores
 * the token and server data in HudState and saves them, then starts the remote text fetch and
 * checks membership. Mode 1 changes the password using a token and posts a PasswordPageUpdater
 * with the result. The default mode logs in from WebGameActivity, also fetches account info, and
 * posts success only when VIP is active; failures go to a BackgroundTask given the button and
 * status view.
 */
package app.hud3;

import android.app.Activity;
import android.os.Build;
import android.provider.Settings;
import android.widget.Button;
import android.widget.TextView;

import com.wehud.web.WebGameActivity;
import com.wp.hook.MainActivity;

import org.json.JSONObject;

import app.base.RemoteTextLoader;
import app.hud.ActionRunnable;
import app.hud.BackgroundTask;
import app.net.ApiService;
import app.state.HudState;

public final class LoginTask implements Runnable {
    public final int mode;
    public final String user;
    public final String password;
    public final Object control;
    public final Object view;
    public final Activity activity;

    /**
     * control and view hold strings in modes 0 and 1 but a Button and a TextView in the default
     * mode, so callers must pass the matching types or the casts in run fail.
     */
    public LoginTask(Activity activity, String user, String password, Object control, Object view, int mode) {
        this.mode = mode;
        this.user = user;
        this.password = password;
        this.control = control;
        this.view = view;
        this.activity = activity;
    }

    @Override
    public final void run() {
        switch (mode) {
            case 0:
                String username = this.user;
                String password = this.password;
                MainActivity activity = (MainActivity) this.activity;
                try {
                    String deviceId = (String) this.control;
                    String vendor = (String) this.view;
                    String response = ApiService.login(username, password, deviceId, vendor);
                    String receivedToken = ApiService.parseToken(response);
                    // An empty token counts as a failure even though the login call returned
                    // normally, so nothing is stored.
                    if (receivedToken.length() == 0) {
                        throw new Exception("登录失败，未返回 token");
                    }
                    // State is filled in a fixed order: first account and token, then the server
                    // fields from the login reply stamped with the current time, then the raw
                    // reply, and only then is it saved.
                    HudState state = HudState.INSTANCE;
                    state.loginAccount = username;
                    state.loginToken = receivedToken;
                    state.applyServerData(new JSONObject(response), System.currentTimeMillis());
                    state.lastBackendResponse = response;
                    state.save(activity);
                    // The text fetch and the membership check come after the save, so they start
                    // only once the new login is stored.
                    RemoteTextLoader.startTextFetch();
                    activity.verifyMembership(false);
                } catch (Exception error) {
                    // Every failure, including a missing token or a bad cast, clears the
                    // submitting state and shows the exception message under the login-failed
                    // title.
                    activity.setAuthSubmitting(false, null);
                    activity.showLoginErrorDialog("登录失败", error.getMessage());
                }
                return;
            case 1:
                String token = this.user;
                String newPassword = this.password;
                MainActivity mainActivity = (MainActivity) this.activity;
                try {
                    // In this mode user holds the token, control holds the confirmation password
                    // and view holds the message to show on success.
                    String confirmPassword = (String) this.control;
                    ApiService.changePassword(token, newPassword, confirmPassword);
                    // PasswordPageUpdater in mode 0 shows the success message; in mode 1 it shows
                    // the error text.
                    mainActivity.handler.post(new PasswordPageUpdater(this, (String) this.view, 0));
                } catch (Exception error) {
                    String message = "修改失败: " + mainActivity.userFriendlyErrorMessage(error.getMessage());
                    mainActivity.handler.post(new PasswordPageUpdater(this, message, 1));
                }
                return;
            default:
                String appUsername = this.user;
                String appPassword = this.password;
                WebGameActivity webActivity = (WebGameActivity) this.activity;
                try {
                    // The device id is the Android secure id with a fixed prefix, and the device
                    // type is the model name; for example, an id of abc123 gives wehudweb-abc123.
                    String androidId = Settings.Secure.getString(webActivity.getContentResolver(), "android_id");
                    String webDeviceId = "wehudweb-" + androidId;
                    String webDeviceType = Build.MODEL;
                    String loginResponse = ApiService.login(appUsername, appPassword, webDeviceId, webDeviceType);
                    String webToken = ApiService.parseToken(loginResponse);
                    if (webToken.length() == 0) {
                        throw new Exception("服务端未返回登录 token");
                    }
                    HudState state2 = HudState.INSTANCE;
                    state2.loginAccount = appUsername;
                    state2.loginToken = webToken;
                    JSONObject loginJson = new JSONObject(loginResponse);
                    state2.applyServerData(loginJson, System.currentTimeMillis());
                    // A second request uses the new token to fetch account info. Its data is
                    // applied on top of the login data, and its reply becomes lastBackendResponse.
                    String infoResponse = ApiService.fetchAccountInfo(webToken);
                    JSONObject infoJson = new JSONObject(infoResponse);
                    state2.applyServerData(infoJson, System.currentTimeMillis());
                    state2.lastBackendResponse = infoResponse;
                    // State is saved before the VIP check, so an expired membership still leaves
                    // the login stored while the attempt is reported as a failure.
                    state2.save(webActivity);
                    if (!state2.isVipActive()) {
                        throw new Exception("会员未生效或已到期");
                    }
                    webActivity.handler.post(new ActionRunnable(this, 1));
                } catch (Exception loginError) {
                    // The error goes back to the UI thread together with the button and status
                    // view passed in as control and view.
                    webActivity.handler.post(
                            new BackgroundTask((Button) this.control, (TextView) this.view, loginError, 0));
                }
                return;
        }
    }
}
