/*
 * Runs one of three account jobs chosen by mode, and reads account and secret differently in each.
 * Mode 0 registers the account and, on success, posts a DispatchTask carrying the secret to the
 * activity handler. Mode 1 posts a password reset to the backend and, on success, posts a
 * BackgroundTask with the account and new password. Any other mode shows an error dialog at once,
 * using account as the raw error text and secret as the title. Modes 0 and 1 make network calls,
 * while the default mode builds a dialog and so needs the UI thread.
 */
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
        switch (mode) {
            case 0:
                try {
                    ApiService.register(account, secret);
                    activity.handler.post(new DispatchTask(this, secret, 4));
                } catch (Exception error) {
                    // When registration fails, the submitting state is cleared first and then the
                    // exception message is shown under the registration-failed title.
                    activity.setAuthSubmitting(false, null);
                    activity.showLoginErrorDialog("注册失败", error.getMessage());
                }
                return;
            case 1:
                try {
                    // The reset body comes from the account JSON builder with its last two fields
                    // empty. It is sent without auth headers and with a 12000 timeout, and
                    // checkResponse turns a rejected reply into an exception so the success post
                    // is skipped.
                    JSONObject resetJson = ApiService.buildAccountJson(account, secret, "", "");
                    String resetQuery = ApiService.baseUrl().concat("/prod-api/resetPwd");
                    String resetResponse = HttpUtil.postJson(resetQuery, resetJson.toString(), null, 12000);
                    ApiService.checkResponse(resetResponse);
                    activity.handler.post(new BackgroundTask(this, account, secret, 3, false));
                } catch (Exception error) {
                    // The failure text goes through userFriendlyErrorMessage, gets the
                    // reset-failed prefix and is passed to the UI thread as a DispatchTask in mode
                    // 5.
                    String message = "重置失败: " + activity.userFriendlyErrorMessage(error.getMessage());
                    activity.handler.post(new DispatchTask(this, message, 5));
                }
                return;
            default:
                // In this mode account holds the raw error message and secret holds the dialog
                // title.
                String rawMessage = this.account;
                String userMessage = activity.userFriendlyErrorMessage(rawMessage);
                AlertDialog.Builder dialog = new AlertDialog.Builder(activity);
                String dialogTitle = this.secret;
                // A null or empty title falls back to the default login-failed title.
                if (dialogTitle == null || dialogTitle.length() == 0) {
                    dialogTitle = "登录失败";
                }
                dialog.setTitle(dialogTitle).setMessage(userMessage).setPositiveButton("确定", null).show();
                return;
        }
    }
}
