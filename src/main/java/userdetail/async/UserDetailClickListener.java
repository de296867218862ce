/*
 * Sends a click to one activity action, chosen by the action code fixed at construction, so one
 * listener class serves several buttons.
 */
package userdetail.async;

import android.view.View;

import com.wp.ui.userdetail.UserDetailActivity;

/**
 * 页面按钮事件分发器
 */
public final class UserDetailClickListener implements View.OnClickListener {
    public final int action;
	public final UserDetailActivity activity;
	public UserDetailClickListener(UserDetailActivity activity, int action) {
		this.action = action;
		this.activity = activity;
	}
	@Override
	public final void onClick(View v) {
        switch (action) {
            case 0:
                activity.fetchRemote();
                break;
            case 1: {
                activity.requestAiSummary();
                break;
            }
            case 2:
                activity.finish();
                break;
            case 3:
                activity.showPoolTable("srp");
                break;
            // Any code other than 0 to 3 opens the 3bp pool table, so an unexpected code lands
            // here rather than being ignored.
            default:
                activity.showPoolTable("3bp");
                break;
        }
	}
}
