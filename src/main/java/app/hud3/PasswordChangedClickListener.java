/*
 * Dialog button handler run after a password change: it clears the stored login, stops the HUD
 * service, switches back to the login screen, fills in the username and shows a notice to log in
 * again. The username input is filled only after setContentView has set the fresh login content.
 */
package app.hud3;

import android.content.DialogInterface;

import com.wp.hook.MainActivity;

public final class PasswordChangedClickListener implements DialogInterface.OnClickListener {
    public final String username;

    public final MainActivity activity;

    public PasswordChangedClickListener(MainActivity activity, String username) {
        this.username = username;
        this.activity = activity;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        activity.clearLocalLoginState();
        activity.stopHudService();
        activity.setContentView(activity.buildLoginContent());
        activity.usernameInput.setText(this.username);
        activity.showLoginMessage("密码已修改，请重新登录。");
    }
}
