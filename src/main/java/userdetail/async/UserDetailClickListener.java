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
				UserDetailActivity a = activity;
        switch (action) {
            case 0:
                a.fetchRemote();
                break;
            case 1: {
                a.requestAiSummary();
                break;
            }
            case 2:
                a.finish();
                break;
            case 3:
                a.showPoolTable("srp");
                break;
            default:
                a.showPoolTable("3bp");
                break;
        }
	}
}
