/*
 * Follow-up on the UI thread to LoginTask's password change. Both modes end the page's loading
 * state and restore the save-button label; mode 0 then shows the success message, and any other
 * mode shows the error text on the password page. The activity comes from the LoginTask that
 * posted this runnable, so that task must have been built with a MainActivity.
 */
package app.hud3;

import com.wp.hook.MainActivity;

public final class PasswordPageUpdater implements Runnable {
    public final int mode;
    public final String message;

    public final LoginTask loginTask;

    public PasswordPageUpdater(LoginTask loginTask, String message, int mode) {
        this.mode = mode;
        this.message = message;
        this.loginTask = loginTask;
    }

    @Override
    public final void run() {
        switch (mode) {
            case 0:
                MainActivity activity = (MainActivity) this.loginTask.activity;
                activity.setPasswordPageLoading(false, "保存新密码");
                activity.showUpdatePasswordSuccess(this.message);
                return;
            default:
                MainActivity mainActivity = (MainActivity) this.loginTask.activity;
                mainActivity.setPasswordPageLoading(false, "保存新密码");
                mainActivity.showPasswordPageMessage(this.message);
                return;
        }
    }
}
