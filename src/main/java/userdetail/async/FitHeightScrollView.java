/*
 * Scroll view that reads its activity's display metrics on every measure and passes the parent's
 * width spec through unchanged.
 */
package userdetail.async;

import android.util.DisplayMetrics;
import android.widget.ScrollView;

import com.wp.ui.userdetail.UserDetailActivity;

public final class FitHeightScrollView extends ScrollView {
    public final UserDetailActivity activity;
	public FitHeightScrollView(UserDetailActivity activity, UserDetailActivity context) {
		super(context);
		this.activity = activity;
	}
	@Override
	public final void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
			DisplayMetrics metrics = new DisplayMetrics();
            activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);
            // 高度上限按屏幕高度减去 16dp 计算，至少 240dp
            int maxHeight = Math.max(activity.dp(240.0F), metrics.heightPixels - activity.dp(16.0F));
            // AT_MOST lets shorter content stay short. For example, if dp returns 480 and 32 on a
            // screen 1600 px high, the cap is max(480, 1568) = 1568 px.
            super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(maxHeight, MeasureSpec.AT_MOST));
		}
}
