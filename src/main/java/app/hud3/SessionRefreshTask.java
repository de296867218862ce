/*
 * Two outcomes on screen after a member check, reached through the MemberAuthTask's owner, which
 * must be a MainActivity. Mode 0 shows the profile and, unless usesEmbeddedWpk is true, starts the
 * HUD service only when VIP is active and the overlay isn't hidden, and stops it otherwise. Any
 * other mode handles an account that has logged in on another device: it stops the service,
 * returns to the login screen, clears the submitting state and shows the login error.
 */
package app.hud3;

import com.wp.hook.MainActivity;

import app.hud.MemberAuthTask;
import app.state.HudState;

public final class SessionRefreshTask implements Runnable {
    public final int mode;
    public final MemberAuthTask holder;

    public SessionRefreshTask(MemberAuthTask holder, int mode) {
        this.mode = mode;
        this.holder = holder;
    }

    @Override
    public final void run() {
        switch (mode) {
            case 0:
                MainActivity activity = (MainActivity) this.holder.owner;
                activity.setContentView(activity.buildProfileContent());
                if (!activity.usesEmbeddedWpk()) {
                    HudState state = HudState.INSTANCE;
                    if (state.vipActive && !state.overlayHidden) {
                        activity.startHudService();
                        return;
                    } else {
                        activity.stopHudService();
                        return;
                    }
                }
                return;
            default:
                MainActivity mainActivity = (MainActivity) this.holder.owner;
                mainActivity.stopHudService();
                mainActivity.setContentView(mainActivity.buildLoginContent());
                mainActivity.setAuthSubmitting(false, null);
                mainActivity.showLoginErrorDialog("登录失败", "当前账号已在其他设备登录，请重新登录。");
                return;
        }
    }
}
